/*
 * Starts a local HTTPS service that runs fingerprint capture on request. main records the process
 * id, then sets Spark's thread pool, TLS keystore, port and loopback address from constants,
 * arguments and ResourceUtils properties, and only then maps the routes. /capturabiometria checks
 * the Origin header and returns the capture singleton's DadoBiometrico as JSON through the shared
 * ObjectMapper. /verificadisponibilidade returns a fixed status with VERSAO.
 */
package br.coop.unimed;

import br.coop.unimed.biometria.InicializaCapturaBiometrica;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.jna.platform.win32.Kernel32;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

import spark.Spark;
import spark.SparkBase;

/**
 *
 * A classe responsável tratar as requisições Http get. 
 */
public class AppController {
	private static final Logger LOG = Logger.getLogger(AppController.class);
	private final static String APP_ROOT_PATH = new File("").getAbsolutePath();
	private final static ObjectMapper mapper = new ObjectMapper();
	private static final int VERSAO = 2;

	public static void main(String[] args) throws IOException {
		final int processId = Kernel32.INSTANCE.GetCurrentProcessId();
		// escrevendo o id
		System.out.print("_PID_SUB" + processId + "_");
		FileWriter pid = new FileWriter("pid");
		pid.write(Integer.toString(processId));
		pid.flush();
		pid.close();
		LOG.info("** Iniciando serviço de captura biometrica PID: " + processId + " **");
		final String keyStoreFile = APP_ROOT_PATH.concat(File.separator).concat(ResourceUtils.getProperty("key_store_name")); 
		// Origins are compared exactly as split on commas, so a space after a comma becomes part
		// of the next entry.
		final List<String> origensPermitidas = Arrays.asList(ResourceUtils.getProperty("origens_permitidas").split(","));
		try {
			/**
			 * Configurando número de threads.
			 */
			int maxThreads = 9000;
			int minThreads = 10;
			int timeOutMillis = 8000;
			LOG.info("configurando maxThreads [" + maxThreads + "] + timeOutMillis [" + TimeUnit.MILLISECONDS.toSeconds(timeOutMillis) + "s]");
			// Spark rejects configuration once routes have been mapped, so thread pool, TLS, port
			// and address must all be set before the first Spark.get.
			SparkBase.threadPool(maxThreads, minThreads, timeOutMillis);

			LOG.info("carregando informações e configurações do diretorio [" + APP_ROOT_PATH + "]");
			LOG.info("configurando certificado digital [" + ResourceUtils.getProperty("key_store_name") + "]");
			// The same keystore file and password serve as both keystore and truststore.
			SparkBase.secure(keyStoreFile, ResourceUtils.getProperty("key_store_pass"), keyStoreFile, ResourceUtils.getProperty("key_store_pass"));

			int porta = AppController.getPortFromArgs(args);
			LOG.info("serviço carregando na porta [" + porta + "]");
			Spark.port(porta);

			LOG.info("configurando acessso para [127.0.0.1/localhost]");
			SparkBase.ipAddress("127.0.0.1");

			/**
			 * Configurando rota para inicialização da captura biométrica.
			 */
			Spark.get("/capturabiometria", (req, res) -> {
				req.session().invalidate();
				LOG.info("request para [/capturabiometria] realizado");
				String origem = req.headers("Origin");
				// A request without Origin skips the check and gets no CORS header but still
				// triggers a capture, while halt ends a disallowed request with 403 before any
				// capture starts.
				if (origem != null) {
					if (!origensPermitidas.contains(origem)) {
						Spark.halt(403, "Origem não permitida: " + origem);
					}
					res.header("Access-Control-Allow-Origin", origem);
				}
				InicializaCapturaBiometrica inicializaCapturaBiometrica = InicializaCapturaBiometrica.getInstance();
				// Jackson reads the getters, so the JSON carries qualidade and the encoded
				// dadoBiometrico string, and the raw byte array is left out by its JsonIgnore.
				return mapper.writeValueAsString(inicializaCapturaBiometrica.lerDadoBiometrico());
				});
			
			/**
			 * Configurando rota para verificação de disponibilidade do serviço.
			 */
			Spark.get("/verificadisponibilidade", (req, res) -> {
				LOG.info("request para [/verificadisponibilidade] realizado");
				res.header("Access-Control-Allow-Origin", "*");
				return "{ \"status\": \"DISPONIVEL\",\"versao\":" + AppController.VERSAO + "}";
			});

		} catch (Throwable t) {
			LOG.info(t);
		}
	}

	private static int getPortFromArgs(String[] arg) {
		if (arg != null && arg.length > 0) {
			try {
				// An argument such as " 8443 " is trimmed and used, and a non-numeric one falls
				// through to the default_port_service property.
				return Integer.parseInt(arg[0].trim());
			} catch (NumberFormatException t) {/* Não faz nada */
			}
		}

		return Integer.parseInt(ResourceUtils.getProperty("default_port_service"));

	}
}
