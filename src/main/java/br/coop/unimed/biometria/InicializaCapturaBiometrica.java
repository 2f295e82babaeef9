/*
 * Runs one blocking fingerprint capture per call behind a singleton. lerDadoBiometrico claims a
 * busy flag, registers as observer of the device bridge, starts capture and polls every 500 ms
 * until the flag is cleared, data arrives or about 11 seconds pass, then shuts the SDK down. It
 * returns the same instance the bridge writes into, which the next call resets.
 */
package br.coop.unimed.biometria;

import java.util.Observable;
import java.util.Observer;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Essa classe cria as condições necessárias para inicialização da captura biométrica.
 */
public class InicializaCapturaBiometrica implements Observer {
	private static Logger log = Logger.getLogger(InicializaCapturaBiometrica.class);
	private static InicializaCapturaBiometrica inicializaCapturaBiometrica;
	private DadoBiometrico dadoBiometrico = new DadoBiometrico();
	private volatile boolean keepCheckingBio = false;
	/**
	 * Field initializers run in order, so dadoBiometrico exists before it is handed to the bridge.
	 */
	private GriauleDeviceUtil fingerprintGriauleDeviceUtil = new GriauleDeviceUtil(dadoBiometrico);

	private InicializaCapturaBiometrica() {
	
	}

	public static synchronized InicializaCapturaBiometrica getInstance() {
		if (inicializaCapturaBiometrica == null) {
			inicializaCapturaBiometrica = new InicializaCapturaBiometrica();
		}

		return inicializaCapturaBiometrica;
	}

	/**
	 * Metodo responsável por efetuar a captura biometrica
	 */
	public DadoBiometrico lerDadoBiometrico() {
		synchronized (this) {
			if (keepCheckingBio) {
				// A call arriving while another capture runs gets quality 1 and no data instead of
				// waiting.
				return new DadoBiometrico(1, null);
			}
			keepCheckingBio = true;
		}
		// Data Time Inicio
		long timeBefore = System.currentTimeMillis();
		checkAndAddObserver();
		fingerprintGriauleDeviceUtil.initializeCapture();
		while (keepCheckingBio && dadoBiometrico.getDado() == null) {
			try {
				Thread.sleep(500); 
				long timeAfter = System.currentTimeMillis();
				// Timeout, para finalizar a requisição.
				long seconds = TimeUnit.MILLISECONDS.toSeconds(timeAfter - timeBefore);
				log.info("segundos: " + seconds);
				// toSeconds truncates, so 10900 ms elapsed counts as 10 and the loop goes on; the
				// first wake at or past 11000 ms breaks out.
				if (seconds > 10) {
					break;
				}

			} catch (InterruptedException e) {
				log.error(e);
				Thread.currentThread().interrupt();
				break;
			}
		}

		if (fingerprintGriauleDeviceUtil != null) {
			log.info("finalizando captura");
			fingerprintGriauleDeviceUtil.finalizeCapture();
			keepCheckingBio = false;
			log.info("captura finalizada");
		}

		return dadoBiometrico;
	}

	// Biometria Capturada.
	@Override
	public void update(Observable o, Object arg) {
		log.info("Biometria capturada.");
		keepCheckingBio = false;
	}

	/**
	 * Efetua verificação no observador de mensagem.
	 */
	public void checkAndAddObserver(){
		if (fingerprintGriauleDeviceUtil.countObservers() <= 0) {
			// Registering only when none is present keeps repeated calls from making the bridge
			// notify the same object twice.
			fingerprintGriauleDeviceUtil.addObserver(inicializaCapturaBiometrica);
		}
	}

}
