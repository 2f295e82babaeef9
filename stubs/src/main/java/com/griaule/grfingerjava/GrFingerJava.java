/*
 * Stand-in do SDK do leitor Griaule (veja README.md, "Stand-ins"). O leitor é uma pasta, dada pela
 * propriedade de sistema grfinger.sensor (padrão: "sensor" na pasta em que o serviço inicia). Uma imagem
 * (PNG, BMP ou JPEG) posta nela é um dedo no leitor. Não carrega biblioteca nativa nem lê licença.
 */
package com.griaule.grfingerjava;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.imageio.ImageIO;

public class GrFingerJava {
	private static final Map<String, Thread> capturas = new ConcurrentHashMap<String, Thread>();

	public static void setNativeLibrariesDirectory(File diretorio) {
	}

	public static void setLicenseDirectory(File diretorio) {
	}

	public static void initializeCapture(IStatusEventListener listener) throws GrFingerJavaException {
		File sensor = new File(System.getProperty("grfinger.sensor", "sensor"));
		if (sensor.isDirectory()) {
			listener.onSensorPlug(sensor.getPath());
		}
	}

	public static void startCapture(final String sensor, final IFingerEventListener dedo,
			final IImageEventListener imagem) throws GrFingerJavaException {
		Thread captura = new Thread(new Runnable() {
			public void run() {
				while (capturas.get(sensor) == Thread.currentThread()) {
					File[] arquivos = new File(sensor).listFiles();
					for (int i = 0; arquivos != null && i < arquivos.length; i++) {
						BufferedImage lida;
						try {
							lida = ImageIO.read(arquivos[i]);
						} catch (IOException e) {
							continue; // ainda sendo gravada, ou não é imagem
						}
						if (lida != null) {
							dedo.onFingerDown(sensor);
							imagem.onImageAcquired(sensor, new FingerprintImage(lida));
							arquivos[i].delete();
							dedo.onFingerUp(sensor);
						}
					}
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		});
		captura.setDaemon(true);
		capturas.put(sensor, captura);
		captura.start();
	}

	public static void stopCapture(String sensor) throws GrFingerJavaException {
		capturas.remove(sensor);
	}

	public static void finalizeCapture() throws GrFingerJavaException {
		capturas.clear();
	}
}
