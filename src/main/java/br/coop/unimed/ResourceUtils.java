/*
 * Loads system.properties from the classpath once, when the class is first used, and serves its
 * keys to the rest of the program; getProperty returns null for any key the file lacks.
 */
package br.coop.unimed;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

import org.apache.log4j.Logger;

public class ResourceUtils {
	private final static Logger LOG = Logger.getLogger(ResourceUtils.class);
	private static Properties properties = new Properties();

	static {
		try {
			InputStream input = ResourceUtils.class.getClassLoader().getResourceAsStream("system.properties");
			properties.load(input);
			input.close();
		} catch (FileNotFoundException e) {
			LOG.error(e);
		} catch (IOException e) {
			LOG.error(e);
		}
	}

	public static String getProperty(String prop) {
		return properties.getProperty(prop);
	}
}
