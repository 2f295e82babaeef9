/*
 * Installs native libraries listed in a remote manifest into a local directory, at most once per
 * process. One shared instance is created with the target directory, and setUI must be called
 * before install because status and log messages go through that UI object. install reads the
 * manifest of name;md5 lines and filters the entries by platform. For each remaining entry,
 * copyFile skips the download when the local file's MD5 already matches; otherwise it fetches
 * name.zip, unpacks it beside the target and deletes the archive.
 */
package br.com.melnevia.biometria;

import com.griaule.grfingerjava.GrFingerJavaException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Enumeration;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class AppletInstaller {
	/**
	 * Holds one of the three OS constants, fixed at construction by getOS.
	 */
	private int os;
	private File destDir;
	/**
	 * Set only after every manifest entry is processed without an exception, so a failed install
	 * can be retried by calling install again.
	 */
	private boolean installed = false;
	private static final int WINDOWS_OS = 0;
	private static final int LINUX_OS = 1;
	private static final int UNKNOWN_OS = 2;
	private static AppletInstaller installer = null;
	private Biometria ui;
	/**
	 * Manifest entries as two-element arrays: the file name, then the text after the first
	 * semicolon (the expected MD5). The list is rebuilt on each leInstallFiles call.
	 */
	private Vector<String[]> InstallFiles;

	/**
	 * Only the first call's filesTarget is used; later calls return the same instance and ignore
	 * the argument.
	 */
	public static synchronized AppletInstaller getInstance(String filesTarget) throws IOException {
		if (installer == null) {
			installer = new AppletInstaller(filesTarget);
		}
		return installer;
	}

	private AppletInstaller(String filesTarget) throws IOException {

		os = getOS();
		// Cria o diretório onde as bibliotecas serão instaladas, caso
		// ainda não exista.
		try {
			destDir = new File(filesTarget);
		} catch (Exception e) {
			ui.lblStatus.setText("Diretório de destino inválido! " + ui.filesTarget + ". " + e.getMessage());
			ui.writeLog("Erro no diretório para instalação de biblioteca: " + ui.filesTarget + ". " + e.getMessage());
		}
		if (!destDir.exists()) {
			try {
				// Creates only the last path component of destDir.
				destDir.mkdir();
			} catch (Exception e) {
				ui.lblStatus.setText("Erro ao criar diretório para instalação de biblioteca");
				ui.writeLog("Erro ao criar diretório para instalação de biblioteca: " + destDir.toString());
				ui.showStatus("Erro ao criar diretório para instalação de biblioteca: " + destDir.toString());
			}
		}
	}

	public synchronized void install(URL filesDirectory) throws IOException, UnsupportedOperationException,
			GrFingerJavaException {
		// A instalação somente deve ocorrer uma vez
		if (installed) {
			return;
		}

		leInstallFiles(filesDirectory);

		Enumeration<String[]> e = InstallFiles.elements();

		while (e.hasMoreElements()) {
			String[] el = e.nextElement();
			// The extension check is case-insensitive, so GrFinger.DLL counts as .dll. On Windows
			// everything but .so files is copied, on Linux everything but .dll files; with
			// UNKNOWN_OS neither branch runs, nothing is copied, and installed is still set.
			if (!el[0].toLowerCase().endsWith(".so") && (os == WINDOWS_OS)) {
				this.copyFile(filesDirectory, el[0], el[1]);
			}
			if (!el[0].toLowerCase().endsWith(".dll") && (os == LINUX_OS)) {
				this.copyFile(filesDirectory, el[0], el[1]);
			}
		}
		// Se chegou até aqui, está instalado!
		installed = true;
	}

	private void copyFile(URL filesDirectory, String fileName, String md5Atual) throws IOException {

		File destFile = new File(destDir, fileName);

		// Ignora arquivos que apontem para fora do diretório de destino.
		if (!destFile.getCanonicalPath().startsWith(destDir.getCanonicalPath() + File.separator)) {
			ui.writeLog("Arquivo fora do diretório de instalação ignorado: " + fileName);
			return;
		}

		if (destFile.exists()) {
			try {
				String md5;
				// Keeping the first 32 characters drops a trailing \r from CRLF manifests. A
				// shorter value throws here, is caught below, and the file is downloaded again.
				md5Atual = md5Atual.substring(0, 32);
				md5 = calcMD5(destFile);
				// calcMD5 yields lowercase hex, so a match needs a lowercase hash in the manifest.
				if (md5.equals(md5Atual)) {
					return;
				}
			} catch (Exception e) {
				ui.writeLog("Erro ao calcular MD5 do arquivo: " + fileName);
			}
		}

		// The archive is stored inside destDir so that unzipFile extracts its entries there.
		destFile = new File(destDir, fileName + ".zip");

		ui.showStatus("Copiando arquivo: " + filesDirectory.toString() + fileName + ".");
		// The name is resolved relative to filesDirectory, so that URL needs a trailing slash;
		// without one, its last path segment is replaced.
		InputStream src = new URL(filesDirectory, fileName + ".zip").openStream();
		if (src != null) {
			FileOutputStream dest = new FileOutputStream(destFile);
			int bytesLidos = 0;

			byte[] buffer = new byte[4096];

			try {
				int read = src.read(buffer);
				while (read != -1) {
					bytesLidos = bytesLidos + read;
					ui.showStatus("Copiando arquivo: " + fileName + ". Total de bytes transferidos: "
							+ Integer.toString(bytesLidos));
					try {
						dest.write(buffer, 0, read);
					}

					catch (IOException ioe) {
						ui.lblStatus.setText("Erro ao gravar: " + destFile.toString() + ".");
						ui.writeLog("Erro ao gravar: " + destFile.toString() + ". " + ioe.getMessage());
						throw ioe;
					}

					read = src.read(buffer);
				}
			} finally {
				src.close();
				dest.close();
			}

			try {
				unzipFile(destFile);
			} catch (Exception e) {
				ui.lblStatus.setText("Erro ao descompactar: " + destFile.toString() + ".");
				ui.writeLog("Erro ao descompactar: " + destFile.toString() + ". " + e.getMessage());
				// The status is recorded before rethrowing, so install stops and installed stays
				// false.
				throw e;
			}
		} else {
			ui.lblStatus.setText("Erro acessando: " + filesDirectory.toString() + fileName + ".");
			ui.writeLog("Erro ao gravar: " + filesDirectory.toString() + fileName + ". ");
		}
	}

	private int getOS() {
		String osName = System.getProperty("os.name");
		String arch = System.getProperty("os.arch");

		// Only 32-bit x86 architecture names are recognised, so amd64 on Windows gives UNKNOWN_OS.
		if (arch.equals("x86") || arch.equals("i386") || arch.equals("i486") || arch.equals("i586")
				|| arch.equals("i686")) {
			if (osName.startsWith("Windows")) {
				return WINDOWS_OS;
			} else if (osName.startsWith("Linux")) {
				return LINUX_OS;
			}
		}

		return UNKNOWN_OS;
	}

	public void setUI(Biometria ui) {
		this.ui = ui;
	}

	/**
	 * Feeds the file to the digest in 8 KB chunks and renders the 16-byte sum as lowercase
	 * hexadecimal.
	 */
	public String calcMD5(File arquivo) throws NoSuchAlgorithmException, FileNotFoundException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream is = new FileInputStream(arquivo);
		byte[] buffer = new byte[8192];
		int read = 0;
		String output = "";
		try {
			while ((read = is.read(buffer)) > 0) {
				digest.update(buffer, 0, read);
			}
			byte[] md5sum = digest.digest();
			BigInteger bigInt = new BigInteger(1, md5sum);
			output = bigInt.toString(16);
			// BigInteger drops leading zero digits: a sum starting with byte 0x0f prints 31
			// characters and gets one 0 prepended.
			while (output.length() < 32) {
				output = "0" + output;
			}
		} catch (IOException e) {
			ui.writeLog("Não foi possível calcular MD5 para " + arquivo.toString());
			// Read errors are logged and then rethrown unchecked, which copyFile's catch turns
			// into a fresh download.
			throw new RuntimeException("Não foi possível calcular MD5 para " + arquivo.toString(), e);
		} finally {
			try {
				is.close();
			} catch (IOException e) {
				ui.writeLog("Erro ao fechar arquivo: " + arquivo.toString() + " no cálculo do MD5");
				throw new RuntimeException("Erro ao fechar arquivo: " + arquivo.toString() + " no cálculo do MD5", e);
			}
		}
		return output;
	}

	/**
	 * Extracts every entry of the archive into the archive's own directory, then deletes the
	 * archive.
	 */
	public void unzipFile(File FileNameIn) throws IOException {
		try {
			int BUFFER = 2048;
			BufferedOutputStream dest = null;
			FileInputStream fis = new FileInputStream(FileNameIn.toString());
			ZipInputStream zis = new ZipInputStream(new BufferedInputStream(fis));
			ZipEntry entry;
			while ((entry = zis.getNextEntry()) != null) {
				int count;
				byte[] data = new byte[BUFFER];
				ui.writeLog(FileNameIn.getParent() + File.separatorChar + entry.getName());
				// Ignora entradas que apontem para fora do diretório de destino.
				File outFile = new File(FileNameIn.getParent() + File.separatorChar + entry.getName());
				// Entries whose names resolve outside that directory are skipped with the same
				// prefix test as copyFile.
				if (!outFile.getCanonicalPath().startsWith(
						new File(FileNameIn.getParent()).getCanonicalPath() + File.separator)) {
					continue;
				}
				FileOutputStream fos = new FileOutputStream(FileNameIn.getParent() + File.separatorChar
						+ entry.getName());
				dest = new BufferedOutputStream(fos, BUFFER);
				while ((count = zis.read(data, 0, BUFFER)) != -1) {
					dest.write(data, 0, count);
				}
				dest.flush();
				dest.close();
			}
			zis.close();
			// Runs only after all entries are extracted; an exception leaves the archive on disk.
			FileNameIn.delete();
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}
	}

	/* Lê arquivo InstallFiles.txt para montar array dos arquivos de instalação. */
	public void leInstallFiles(URL filesDirectory) throws IOException {

		if (InstallFiles == null) {
			InstallFiles = new Vector<String[]>();
		} else {
			InstallFiles.clear();
		}

		int oneChar;

		try {
			// The second argument is already absolute, so the result is filesDirectory's text
			// followed by InstallFiles.txt.
			InputStream src = new URL(filesDirectory, filesDirectory.toString() + "InstallFiles.txt").openStream();
			StringBuilder sb = new StringBuilder();

			// A última linha pode não ter quebra de linha.
			while ((oneChar = src.read()) != -1 || sb.length() > 0) {

				if (oneChar == '\n' || oneChar == -1) {
					String[] fileToInstall;
					// Evita gravar linhas em branco no array.
					if (sb.length() > 0 && sb.indexOf(";") > 0) {
						fileToInstall = new String[2];
						String arquivo = sb.substring(0, sb.indexOf(";"));
						String md5 = sb.substring(sb.indexOf(";") + 1);
						fileToInstall[0] = arquivo;
						fileToInstall[1] = md5;
						InstallFiles.add(fileToInstall);
					}
					sb.setLength(0);
				} else {
					// Each byte becomes one char, so only single-byte text reads as written.
					sb.append((char) oneChar);
				}
			}
			src.close();
		} catch (IOException e) {
			throw new IOException("Erro ao ler " + filesDirectory.toString() + "InstallFiles.txt", e);
		}
	}
}
