import br.com.melnevia.biometria.Biometria;

import java.applet.AppletContext;
import java.applet.AppletStub;
import java.awt.Frame;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.lang.reflect.Proxy;
import java.net.URL;

/**
 * Faz a parte do navegador para o applet Biometria: dá a ele o code base e o parâmetro filesTarget,
 * mostra-o numa janela e chama init() e start().
 * Uso: java -Dos.arch=i386 -cp <jar> examples/ExemploApplet.java <URL do code base> <pasta de destino>
 */
public class ExemploApplet {
	public static void main(String[] args) throws Exception {
		// A code base without a trailing slash would make names resolved against it land in its
		// parent folder instead of inside it.
		final URL codeBase = new URL(args[0].endsWith("/") ? args[0] : args[0] + "/");
		final String filesTarget = args[1];
		// One proxy serves as both stub and context, so getAppletContext returns the proxy itself.
		// Methods not listed answer null.
		Object navegador = Proxy.newProxyInstance(ExemploApplet.class.getClassLoader(),
				new Class<?>[] { AppletStub.class, AppletContext.class }, (proxy, metodo, argumentos) -> {
					switch (metodo.getName()) {
					case "getCodeBase":
					case "getDocumentBase":
						return codeBase;
					case "getParameter":
						return "filesTarget".equals(argumentos[0]) ? filesTarget : null;
					case "getAppletContext":
						return proxy;
					case "showStatus":
						System.out.println("[status] " + argumentos[0]);
						return null;
					// isActive returns a primitive boolean, so a null from the default branch
					// would throw here.
					case "isActive":
						return true;
					default:
						return null;
					}
				});
		Biometria applet = new Biometria();
		applet.setStub((AppletStub) navegador);
		Frame janela = new Frame("Biometria");
		janela.add(applet);
		janela.setSize(600, 120);
		janela.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.exit(0);
			}
		});
		janela.setVisible(true);
		// setStub must come first: getParameter and getCodeBase inside init go through the stub.
		applet.init();
		applet.start();
		// init adds the status label after the frame is shown, so the layout is redone here.
		janela.validate();
	}
}
