package br.com.melnevia.biometria;

import java.applet.Applet;
import java.awt.Label;

/**
 * Applet que instala as bibliotecas nativas do leitor biométrico por meio do {@link AppletInstaller}.
 */
public class Biometria extends Applet {
	Label lblStatus = new Label();
	String filesTarget;

	@Override
	public void init() {
		// The label is added before installing, so error text also shows.
		add(lblStatus);
		filesTarget = getParameter("filesTarget");
		try {
			AppletInstaller installer = AppletInstaller.getInstance(filesTarget);
			installer.setUI(this);
			installer.install(getCodeBase());
			lblStatus.setText("Bibliotecas instaladas em " + filesTarget);
		} catch (Exception e) {
			lblStatus.setText("Erro na instalação das bibliotecas: " + e.getMessage());
			writeLog("Erro na instalação das bibliotecas: " + e);
		}
	}

	/**
	 * Escreve a mensagem no console Java.
	 */
	public void writeLog(String mensagem) {
		System.out.println(mensagem);
	}
}
