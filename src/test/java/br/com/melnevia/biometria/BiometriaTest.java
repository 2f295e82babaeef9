/*
 * Runs the Biometria applet under a proxy that plays the browser, with its code base set to a
 * temporary folder, and reads the outcome from its status label. A first run with an empty code
 * base must fail. A second run happens after writing zips and an InstallFiles.txt of name;MD5
 * lines, and must replace only the outdated library and write nothing else.
 */
package br.com.melnevia.biometria;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Proxy;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;

public class BiometriaTest {

	/**
	 * Returns the MD5 as lowercase hex, the form used in the InstallFiles.txt lines. Signum 1
	 * keeps the BigInteger positive, and %032x restores the leading zeros it drops.
	 */
	private static String md5(byte[] conteudo) throws Exception {
		return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(conteudo)));
	}

	/**
	 * Writes every entry name with the same bytes, so one zip can also carry an entry such as
	 * ../fora.so that points outside the target.
	 */
	private static void zip(File arquivo, String[] entradas, byte[] conteudo) throws Exception {
		try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(arquivo))) {
			for (String entrada : entradas) {
				zip.putNextEntry(new ZipEntry(entrada));
				zip.write(conteudo);
			}
		}
	}

	private static String instala(URL url, File alvo) {
		// getAppletContext returns the proxy itself, so stub and context calls both land in this
		// one handler; any other method gets null.
		Object navegador = Proxy.newProxyInstance(BiometriaTest.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, metodo, argumentos) -> {
					switch (metodo.getName()) {
					case "getCodeBase":
						return url;
					case "getParameter":
						return "filesTarget".equals(argumentos[0]) ? alvo.getPath() : null;
					case "getAppletContext":
						return proxy;
					default:
						return null;
					}
				});
		String arquitetura = System.getProperty("os.arch");
		System.setProperty("os.arch", "i386"); // getOS() só instala em x86 de 32 bits
		Biometria applet = new Biometria();
		applet.setStub((AppletStub) navegador);
		try {
			applet.init();
		} finally {
			// Restored in finally so the other tests see the real architecture even if init
			// throws.
			System.setProperty("os.arch", arquitetura);
		}
		return applet.lblStatus.getText();
	}

	@Test
	public void instalaBibliotecasDoCodeBase() throws Exception {
		assumeTrue(System.getProperty("os.name").startsWith("Linux"));
		File raiz = Files.createTempDirectory("instalacao").toFile();
		File codeBase = new File(raiz, "codebase");
		File alvo = new File(raiz, "alvo");
		codeBase.mkdir();
		alvo.mkdir();
		URL url = codeBase.toURI().toURL();
		// With no InstallFiles.txt in the code base, init catches the failure, so the label starts
		// with the error prefix followed by the read message.
		assertTrue(instala(url, alvo).startsWith("Erro na instalação das bibliotecas: Erro ao ler " + url));

		byte[] biblioteca = "biblioteca nova".getBytes();
		byte[] igual = "ja instalada".getBytes();
		Files.write(new File(alvo, "libteste.so").toPath(), "antiga".getBytes());
		Files.write(new File(alvo, "igual.so").toPath(), igual);
		zip(new File(codeBase, "libteste.so.zip"), new String[] { "libteste.so", "../fora.so" }, biblioteca);
		zip(new File(codeBase, "teste.dll.zip"), new String[] { "teste.dll" }, biblioteca);
		// igual.so não tem zip no code base: buscá-lo falharia a instalação.
		// A última linha, sem quebra de linha, também é instalada.
		Files.write(new File(codeBase, "InstallFiles.txt").toPath(), ("teste.dll;" + md5(biblioteca) + "\n"
				+ "igual.so;" + md5(igual) + "\nlibteste.so;" + md5(biblioteca)).getBytes());

		assertEquals("Bibliotecas instaladas em " + alvo.getPath(), instala(url, alvo));
		assertArrayEquals(biblioteca, Files.readAllBytes(new File(alvo, "libteste.so").toPath()));
		// The MD5 listed for igual.so matches its current bytes, so the file is left as it was.
		assertArrayEquals(igual, Files.readAllBytes(new File(alvo, "igual.so").toPath()));
		assertFalse(new File(alvo, "teste.dll").exists());
		// The ../fora.so entry must not land beside the target folder, and the downloaded zip must
		// not remain in it.
		assertFalse(new File(raiz, "fora.so").exists());
		assertFalse(new File(alvo, "libteste.so.zip").exists());
	}
}
