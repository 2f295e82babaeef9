/*
 * Bridges the fingerprint SDK's callbacks to a shared DadoBiometrico and to its Observers.
 * initializeCapture resets that object and restarts the SDK with this instance as status listener.
 * Plugging a sensor starts capture with this instance as image and finger listener, and extract
 * turns each acquired image into a template whose quality and bytes go into the DadoBiometrico
 * before observers are notified. sensorId tracks the active sensor so destroyFingerprintSDK can
 * stop it before finalizing.
 */
package br.coop.unimed.biometria;

import com.griaule.grfingerjava.FingerprintImage;
import com.griaule.grfingerjava.GrFingerJava;
import com.griaule.grfingerjava.GrFingerJavaException;
import com.griaule.grfingerjava.IFingerEventListener;
import com.griaule.grfingerjava.IImageEventListener;
import com.griaule.grfingerjava.IStatusEventListener;
import com.griaule.grfingerjava.MatchingContext;
import com.griaule.grfingerjava.Template;

import java.io.File;
import java.util.Observable;

import org.apache.log4j.Logger;

public class GriauleDeviceUtil extends Observable
		implements IStatusEventListener, IImageEventListener, IFingerEventListener {
	private final static String APP_ROOT_PATH = new File("").getAbsolutePath();
	private static Logger log = Logger.getLogger(GriauleDeviceUtil.class);
	private MatchingContext matchingContext;
	private DadoBiometrico dadoBiometrico;
	private boolean autoExtract = true;
	private FingerprintImage fingerprint;
	private Template template;
	private boolean consolidation = false;
	private Template templateConsolidation = new Template();
	private String sensorId;
	static {
		log.info("Identificando dlls de biometria no diretorio [" + APP_ROOT_PATH + "]");
		GriauleDeviceUtil.setFingerprintSDKNativeDirectory();
	}

	public GriauleDeviceUtil(DadoBiometrico dadoBiometrico) {
		this.dadoBiometrico = dadoBiometrico;

		try {
			this.matchingContext = new MatchingContext();
		} catch (GrFingerJavaException e) {
			log.error(e);
		}
	}

	public void finalizeCapture() {
		destroyFingerprintSDK();
	}

	public void initializeCapture() {
		// Quality -1 and null data mean nothing has been captured yet. The waiting loop in
		// InicializaCapturaBiometrica polls for non-null data, so an array left from an earlier
		// capture would end the next wait immediately.
		dadoBiometrico.setDado(null);
		dadoBiometrico.setQualidade(-1); 
		dadoBiometrico.setDadoBiometrico(null);
		try {
			// Finalizing first tears down any session left from an earlier request, so each
			// capture starts from a fresh SDK.
			destroyFingerprintSDK();
			GrFingerJava.initializeCapture(this);
			log.info("**Fingerprint SDK Iniciado com Sucesso**");
		} catch (GrFingerJavaException e) {
			log.error(e);
		}
	}

	private void destroyFingerprintSDK() {
		try {
			if (this.sensorId != null) {
				GrFingerJava.stopCapture(this.sensorId);
				// Clearing the id keeps a later call from stopping the same sensor again.
				this.sensorId = null;
			}
			GrFingerJava.finalizeCapture();
		} catch (GrFingerJavaException e) {
			log.error(e);
		}

	}

	@Override
	public void onSensorPlug(String sensor) {
		log.info("Sensor: " + sensor + ". Evento: Plugado.");
		this.sensorId = sensor;
		try {
			GrFingerJava.startCapture(sensor, this, this);
		} catch (GrFingerJavaException e) {
			log.info(e.getMessage());
		}

	}

	@Override
	public void onSensorUnplug(String sensor) {
		log.info("Sensor: " + sensor + ". Evento: Desplugado.");
		// Forgetting the sensor here makes destroyFingerprintSDK skip stopCapture for a device
		// that is gone.
		this.sensorId = null;
		try {
			GrFingerJava.stopCapture(sensor);
		} catch (GrFingerJavaException e) {
			log.info(e.getMessage());
		}

	}

	@Override
	public void onImageAcquired(String sensor, FingerprintImage imagem) {
		log.info("Sensor: " + sensor + ". Evento: Digital Capturada.");
		if (consolidation) {
			try {

				// Enroling consolidation Template
				int i = matchingContext.enroll(imagem, 100, templateConsolidation);
				if (i >= 1) {
					log.info("Bad quality, template will NOT be enroled");
				}
				System.err.println("Retorno: " + i);
				if (i >= 2) {
					// Good quality
					log.info("Good quality, template will be enroled");
					consolidation = false;
				} else {
					log.info("Quality: " + i);
				}
			} catch (GrFingerJavaException e) {
				log.info("Error in consolidation");
			}
		} else {
			fingerprint = imagem;
			if (autoExtract) {
				extract();
			}
		}

	}

	@Override
	public void onFingerDown(String sensor) {
		log.info("Sensor: " + sensor + ". Evento: Dedo colocado no Leitor.");
	}

	@Override
	public void onFingerUp(String sensor) {
		log.info("Sensor: " + sensor + ". Evento: Dedo Retirado do Leitor.");
	}

	public void extract() {
		try {
			template = matchingContext.extract(fingerprint);
			String str = "Template extraído com sucesso. ";
			// Qualities 0, 1 and 2 get a label; any other value leaves the message without one but
			// is still stored.
			switch (template.getQuality()) {
			case 0:
				str += "Qualidade Baixa.";
				break;
			case 1:
				str += "Qualidade Média.";
				break;
			case 2:
				str += "Qualidade Boa.";
				break;
			}
			log.info(str);
			// Quality is written before the data array, and non-null data is what ends the polling
			// wait, so quality is already set when the waiter sees data.
			dadoBiometrico.setQualidade(template.getQuality());
			dadoBiometrico.setDado(template.getData());
			// Without setChanged, notifyObservers does nothing.
			setChanged();
			notifyObservers();
		} catch (GrFingerJavaException e) {
			log.info(e.getMessage());
		}

	}

	/**
	 * Configura os diretórios das dlls nativas e da licença necessárias para
	 * utilização do leitor de digitais.
	 */
	public static void setFingerprintSDKNativeDirectory() {
		// On a 64-bit JVM the libraries come from dlls/64/ under the root path, otherwise from
		// dlls/32/, and the license is read from dlls/ itself.
		String dllArch = System.getProperty("sun.arch.data.model").contains("64") ? "64" : "32";
		final String nativeLibrariesPath = APP_ROOT_PATH + File.separator + "dlls" + File.separator + dllArch + File.separator;
		final String licensePath = APP_ROOT_PATH + File.separator + "dlls" + File.separator;
		log.info("configurando dlls leitor biometrico [" + nativeLibrariesPath + "] [" + dllArch + "x] ");
		log.info("configurando licensa [" + licensePath + "]");
		try {
			GrFingerJava.setNativeLibrariesDirectory(new File(nativeLibrariesPath));
			GrFingerJava.setLicenseDirectory(new File(licensePath));
		} catch (Exception e) {
			log.error(e);
		}
	}

}
