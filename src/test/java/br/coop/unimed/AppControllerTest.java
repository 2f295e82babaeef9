/*
 * Starts the HTTPS service once on a free local port, with a temporary folder as the fingerprint
 * sensor, then calls its routes over TLS. The tests check the CORS header, the JSON fields and the
 * pid file. They also check capture: an image dropped in the sensor folder is answered with its
 * quality and gray levels, and a second request sent while another waits gets a different reply.
 */
package br.coop.unimed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.lang.management.ManagementFactory;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Random;
import java.util.concurrent.CompletableFuture;

import javax.imageio.ImageIO;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.BeforeClass;
import org.junit.Test;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

public class AppControllerTest {
	private static String base;
	private static SSLContext ssl;
	private static File sensor;

	@BeforeClass
	public static void iniciaServico() throws Exception {
		sensor = Files.createTempDirectory("sensor").toFile();
		// Set before main, since GrFingerJava.initializeCapture reads the sensor folder from this
		// property when capture starts.
		System.setProperty("grfinger.sensor", sensor.getPath());
		int porta;
		// Port 0 makes the system pick a free port; the socket is closed so the service can bind
		// it.
		try (ServerSocket livre = new ServerSocket(0)) {
			porta = livre.getLocalPort();
		}
		AppController.main(new String[] { String.valueOf(porta) });
		base = "https://127.0.0.1:" + porta;
		KeyStore confiaveis = KeyStore.getInstance("JKS");
		try (InputStream in = new FileInputStream(ResourceUtils.getProperty("key_store_name"))) {
			confiaveis.load(in, ResourceUtils.getProperty("key_store_pass").toCharArray());
		}
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(confiaveis);
		ssl = SSLContext.getInstance("TLS");
		// No key managers: the client presents no certificate and only checks the server against
		// the keystore's entries.
		ssl.init(null, tmf.getTrustManagers(), null);
	}

	/**
	 * Retries only on ConnectException, at most 51 attempts 200 ms apart, about 10 s in all.
	 * getResponseCode forces the request, and other errors propagate at once.
	 */
	private static HttpsURLConnection get(String rota, String origem) throws Exception {
		for (int tentativa = 0;; tentativa++) {
			HttpsURLConnection con = (HttpsURLConnection) new URL(base + rota).openConnection();
			con.setSSLSocketFactory(ssl.getSocketFactory());
			if (origem != null) {
				con.setRequestProperty("Origin", origem);
			}
			try {
				con.getResponseCode();
				return con;
			} catch (java.net.ConnectException e) {
				if (tentativa == 50) {
					throw e;
				}
				Thread.sleep(200); // o Jetty ainda está subindo
			}
		}
	}

	private static JsonNode json(String rota) throws Exception {
		return new ObjectMapper().readTree(get(rota, null).getInputStream());
	}

	@Test
	public void verificaDisponibilidade() throws Exception {
		HttpsURLConnection con = get("/verificadisponibilidade", null);
		assertEquals("*", con.getHeaderField("Access-Control-Allow-Origin"));
		JsonNode resposta = new ObjectMapper().readTree(con.getInputStream());
		assertEquals("DISPONIVEL", resposta.get("status").asText());
		assertEquals(2, resposta.get("versao").asInt());
		// The service runs in this JVM, so the pid it writes to the file named pid must equal the
		// number before @ in the runtime name.
		assertEquals(ManagementFactory.getRuntimeMXBean().getName().split("@")[0],
				new String(Files.readAllBytes(new File("pid").toPath())));
	}

	@Test
	public void capturaBiometria() throws Exception {
		// Random gray levels spread widely enough to reach MatchingContext's deviation threshold
		// of 64, which gives quality 2. The expected data are these 48 bytes, row by row, in URL
		// Base64.
		BufferedImage imagem = new BufferedImage(8, 6, BufferedImage.TYPE_BYTE_GRAY);
		byte[] cinza = new byte[8 * 6];
		new Random(1).nextBytes(cinza);
		imagem.getRaster().setDataElements(0, 0, 8, 6, cinza);
		ImageIO.write(imagem, "png", new File(sensor, "dedo.png"));
		// The rejected origin must leave the image in place, since the allowed request that
		// follows still receives it.
		assertEquals(403, get("/capturabiometria", "https://outro.example").getResponseCode());
		HttpsURLConnection permitida = get("/capturabiometria", "https://localhost");
		assertEquals("https://localhost", permitida.getHeaderField("Access-Control-Allow-Origin"));
		JsonNode resposta = new ObjectMapper().readTree(permitida.getInputStream());
		assertEquals(2, resposta.get("qualidade").asInt());
		assertEquals(Base64.getUrlEncoder().encodeToString(cinza), resposta.get("dadoBiometrico").asText());

		CompletableFuture<JsonNode> semDedo = CompletableFuture.supplyAsync(() -> {
			try {
				return json("/capturabiometria");
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		});
		// Gives the first request time to start waiting, so the second arrives while it is still
		// open.
		Thread.sleep(2000);
		JsonNode durante = json("/capturabiometria");
		assertEquals(1, durante.get("qualidade").asInt());
		// textValue() is null here only if the field exists as JSON null or as a non-text node; an
		// absent field would make get() return null and throw.
		assertNull(durante.get("dadoBiometrico").textValue());
		assertEquals(-1, semDedo.get().get("qualidade").asInt());
		assertNull(semDedo.get().get("dadoBiometrico").textValue());
	}
}
