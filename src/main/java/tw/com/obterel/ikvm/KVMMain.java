/*
 * Starts a remote KVM viewer from positional arguments, optionally tunnelling its two connections
 * through a locally launched stunnel client. The static initializer first loads the native
 * libraries for the JVM's bitness and then initializes RMConnection. In tunnel mode, main swaps
 * the port arguments for two free local ports before the constructor stores them. It then extracts
 * the stunnel files to a temp directory, rewrites their configuration and starts stunnel. run, on
 * the Swing event thread, connects, authenticates and opens a Viewer.
 */
package tw.com.obterel.ikvm;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import tw.com.obterel.bean.ConnInfo;
import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.UserInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.jni.RMConnection;
import tw.com.obterel.ikvm.ui.Viewer;
import tw.com.obterel.ikvm.util.Converter;

public class KVMMain implements Runnable {
	/**
	 * Connection, user, virtual USB and platform settings filled by the constructor and read by
	 * run.
	 */
	private InfoRepository infoRepository;
	/**
	 * The single instance, scheduled on the event thread and handed to the Viewer.
	 */
	private static KVMMain main;
	/**
	 * Last process launched by main, first the chmod helper and then stunnel, which
	 * stopStunnlClient destroys on systems other than Mac and Linux.
	 */
	private static Process process;
	/**
	 * A value of 1 enables tunnel mode; main sets it from args[8] before the constructor reads it.
	 */
	private static int stunEnable = 0;
	/**
	 * File name of the extracted stunnel binary, passed to killall on Mac and Linux.
	 */
	private static String stunExecFile;

	static {
		UIManager.getSystemLookAndFeelClassName();
		String arch = System.getProperty("os.arch");
		try {
			// to load iKVM library
			if (arch.indexOf("64") != -1) {
				System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("64"));
				System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("64"));
			} else {
				System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("32"));
				System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("32"));
			}
			// to initial iKVM
			RMConnection.init(ConnInfo.class, UserInfo.class);
		} catch (UnsatisfiedLinkError e) {
			// Nothing works without the native code, so the error is shown and the JVM exits with
			// status 1.
			JOptionPane.showMessageDialog(null, e.getLocalizedMessage(),
					"Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	/**
	 * Does nothing unless tunnel mode is on. Mac and Linux kill by file name, which carries this
	 * launch's timestamp; other systems destroy the stored process handle.
	 */
	public void stopStunnlClient() {
		String OS_str = System.getProperty("os.name");
		if (1 != stunEnable)
			return;

		if (OS_str.startsWith("Mac")) {
			try {
				Runtime.getRuntime().exec("killall -9 " + stunExecFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else if (OS_str.startsWith("Linux")) {
			try {
				Runtime.getRuntime().exec("killall " + stunExecFile);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			process.destroy();
		}
	}

	/**
	 * Any failure, including a name that cannot be resolved, is printed and counts as not IPv6, so
	 * callers fall back to the IPv4 loopback.
	 */
	private static boolean isIPv6(String ip) {
		try {
			InetAddress address = InetAddress.getByName(ip);
			if (address instanceof Inet6Address) {
				return true;
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	/**
	 * Binds port 0 so the OS picks a free ephemeral port, closes the socket so stunnel can bind
	 * that port, and returns -1 if binding fails.
	 */
	private static int findFreePort() {
		ServerSocket sSocket = null;
		try {
			sSocket = new ServerSocket(0);
			sSocket.setReuseAddress(true);
			int port = sSocket.getLocalPort();

			try {
				sSocket.close();
				return port;
			} catch (IOException e) {
			}
		} catch (IOException e) {
		} finally {
			if (sSocket != null) {
				try {
					sSocket.close();
				} catch (IOException e) {
				}
			}
		}

		return -1;
	}

	public static void updateStunConf(String dir, String des_host,
			String ikvm_srv_port, String ikvm_local_port, String vm_srv_port,
			String vm_local_port) {
		BufferedReader rd = null;
		FileReader fileRd = null;
		BufferedWriter wd = null;
		FileWriter fileWr = null;
		StringBuffer buffer = null;
		String line;

		try {
			String section = "";
			fileRd = new FileReader(dir + "stunnel.conf");
			rd = new BufferedReader(fileRd);
			buffer = new StringBuffer();

			while ((line = rd.readLine()) != null) {
				if (line.startsWith("[ikvm]")) {
					section = "ikvm";
				} else if (line.startsWith("[vm]")) {
					section = "vm";
				}
				if (line.startsWith("cert")) {
					line = "cert".concat(" = ").concat(dir + "client.crt");
				} else if (line.startsWith("key")) {
					line = "key".concat(" = ").concat(dir + "client.key");
				} else if (line.startsWith("CAfile")) {
					line = "CAfile".concat(" = ").concat(dir + "server.crt");
				} else if (line.startsWith("accept")) {
					if (isIPv6(des_host)) {
						line = "accept = ::1:";
					} else {
						line = "accept = 127.0.0.1:";
					}

					if (section.matches("ikvm")) {
						line = line.concat(ikvm_local_port);
					} else if (section.matches("vm")) {
						line = line.concat(vm_local_port);
					}
				} else if (line.startsWith("connect")) {
					line = "connect = ";
					if (section.matches("ikvm")) {
						line = line.concat(des_host.concat(":" + ikvm_srv_port));
					} else if (section.matches("vm")) {
						line = line.concat(des_host.concat(":" + vm_srv_port));
					}
				}
				buffer.append(line);
				buffer.append("\r\n");
			}

			rd.close();
			fileRd.close();

			fileWr = new FileWriter(dir + "stunnel.conf");
			wd = new BufferedWriter(fileWr);
			wd.write(buffer.toString());
			wd.close();
			fileWr.close();

		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Copies the stream in 4 MiB chunks until read returns -1, closes both streams and marks the
	 * file for deletion at JVM exit.
	 */
	public static void doCreateTempFile(InputStream is, File output) {
		byte[] buf = new byte[0x400000];
		int bytesRead;
		FileOutputStream fos;

		try {
			fos = new FileOutputStream(output);
			while ((bytesRead = is.read(buf)) > 0) {
				fos.write(buf, 0, bytesRead);
			}
			is.close();
			fos.close();
			output.deleteOnExit();
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	/**
	 * Reads args 0 to 5, optional 6 and 7, then 11 and optional 12 (language, default ENG);
	 * non-numeric ports or ids throw NumberFormatException. In tunnel mode the KVM and virtual USB
	 * address becomes the loopback of the target's address family, while the server IP keeps
	 * args[0].
	 */
	public KVMMain(String[] args) {
		String host = Converter.toIP(args[0]);
		if (1 == stunEnable) {
			if (isIPv6(host)) {
				host = "::1";
			} else {
				host = "127.0.0.1";
			}
		}
		String userName = args[1];
		String password = args[2];
		String hostName = args[3];
		String port = args[4];
		String vUSBPort = args[5];
		int companyId = 0;
		int boardId = 0;
		if (args.length>6) {
			companyId = Integer.parseInt(args[6]);
		}
		if (args.length > 7) {
			boardId = Integer.parseInt(args[7]);
		}
		String vm_service = args[11];
		String language = (args.length>12) ? args[12] : "ENG";

		// fill KVM Information
		infoRepository = new InfoRepository();
		infoRepository.getConnInfo().setIp(host);
		infoRepository.getConnInfo().setServerIp(args[0]);
		infoRepository.getConnInfo().setPort(Integer.parseInt(port));
		infoRepository.getConnInfo().setHostName(hostName);
		infoRepository.getUserInfo().setUserName(userName);
		infoRepository.getUserInfo().setPassword(password);
		infoRepository.getUserInfo().setLanguage(language);
		infoRepository.getVirtualUsbInfo().setIP(host);
		infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(vUSBPort));
		infoRepository.getVirtualUsbInfo().setVMService(Integer.parseInt(vm_service));
		infoRepository.getPlatformInfo().setCompanyId(companyId);
		infoRepository.getPlatformInfo().setBoardId(boardId);
	}

	/**
	 * KVM Main
	 */
	public static void main(String[] args) {
		// The constructor reads up to args[11].
		if (args.length < 12) {
			JOptionPane.showMessageDialog(
					null,
					"Usage: IP USER_NAME PASSWORD PORT", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// args[8] always exists here because 12 arguments were required; any value but 1 leaves
		// the tunnel off.
		stunEnable = (args.length > 8) ? Integer.parseInt(args[8]) : 0;

		if (1 == stunEnable) {
			// These local ports replace args[4] and args[5] before the constructor reads them, so
			// the viewer connects to stunnel's accept ports.
			int port1 = findFreePort();
			int port2 = findFreePort();

			if (port1 == -1 || port2 == -1) {
				JOptionPane.showMessageDialog(
						null,
						"Cannot find a free TCP/IP port in client.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}

			args[4] = Integer.toString(port1);
			args[5] = Integer.toString(port2);
		}

		main = new KVMMain(args);
		Class cls = main.getClass();
		String OS_str = System.getProperty("os.name");
		String OSArch = System.getProperty("os.arch");
		String tmpDir = System.getProperty("java.io.tmpdir");
		File stunPath = null;
		String[] stun_cmd = null;
		InputStream is = null;
		InputStream is2 = null;
		String[] chmod_exec;
		String deacc_port = args[4];
		String vm_deacc_port = args[5];
		String ikvm_srv_port = args[9];
		String vm_srv_port = args[10];

		if (1 == stunEnable) {
			try {
				// The timestamp names both the temp directory and the stunnel binary.
				String token = Long.toString(System.currentTimeMillis());
				File tmpDirFile = Files.createTempDirectory(
						new File(tmpDir).toPath(), token).toFile();
				// deleteOnExit runs in reverse registration order, so the files registered later
				// are deleted before this directory.
				tmpDirFile.deleteOnExit();

				// stunnel temp dir.
				not_found:
				{
			           	// copy client.crt files
			           	is = cls.getResource("/res/client.crt").openStream();
			           	doCreateTempFile(is, new File(tmpDirFile, "client.crt"));

						// copy client.key files
			           	is = cls.getResource("/res/client.key").openStream();
			           	doCreateTempFile(is, new File(tmpDirFile, "client.key"));

						// copy server.crt files
			           	is = cls.getResource("/res/server.crt").openStream();
			           	doCreateTempFile(is, new File(tmpDirFile, "server.crt"));

			           	if (OS_str.startsWith("Windows")) {
							is = cls.getResource(
									"/res/win/stunnel.exe").openStream();
							stunPath = new File(tmpDirFile, token + "_stunnel.exe");
							doCreateTempFile(is, stunPath);

							// copy stunnel.conf files
							is2 = cls.getResource("/res/win/stunnel.conf")
									.openStream();
							File conf = new File(tmpDirFile, "stunnel.conf");
							doCreateTempFile(is2, conf);

							// copy libeay32.dll files
							is = cls.getResource("/res/win/libeay32.dll")
									.openStream();
							doCreateTempFile(is, new File(tmpDirFile,
									"libeay32.dll"));

							// copy ssleay32.dll files
							is = cls.getResource("/res/win/ssleay32.dll")
									.openStream();
							doCreateTempFile(is, new File(tmpDirFile,
									"ssleay32.dll"));

							stun_cmd = new String[] { stunPath.toString(), conf.toString() };
							
			           	} else if (OS_str.startsWith("Linux")) {
			           		if (OSArch.indexOf("64") != -1) {
			           			is = cls.getResource(
								"/res/linux/stunnel64").openStream();
			           		} else { 
							is = cls.getResource(
									"/res/linux/stunnel").openStream();
			           		}

							stunPath = new File(tmpDirFile, token + "_stunnel");
							doCreateTempFile(is, stunPath);

							// copy stunnel.conf files
							is2 = cls.getResource("/res/linux/stunnel.conf")
									.openStream();
							File conf = new File(tmpDirFile, "stunnel.conf");
							doCreateTempFile(is2, conf);

							// Makes the binary executable by its owner and waits for chmod to
							// finish before stunnel is launched.
							chmod_exec = new String[] { "chmod", "700", stunPath.toString() };
							Runtime rt = Runtime.getRuntime();
							process = rt.exec(chmod_exec);
							process.waitFor();
							
							stun_cmd = new String[] { stunPath.toString(), conf.toString() };
			           	} else if (OS_str.startsWith("Mac")) {
			           		is = cls.getResource("/res/mac/stunnel")
									.openStream();
							stunPath = new File(tmpDirFile, token + "_stunnel");
							doCreateTempFile(is, stunPath);

							// copy stunnel.conf files
							is2 = cls.getResource("/res/mac/stunnel.conf")
									.openStream();
							File conf = new File(tmpDirFile, "stunnel.conf");
							doCreateTempFile(is2, conf);

							chmod_exec = new String[] { "chmod", "700", stunPath.toString() };
							Runtime rt = Runtime.getRuntime();
							process = rt.exec(chmod_exec);
							process.waitFor();

							stun_cmd = new String[] { stunPath.toString(), conf.toString() };
			           	} else {
			           		System.out.println("Not support OS type");
			           	}

						stunExecFile = stunPath.getName();

						// Without a launch command, the config rewrite and the stunnel start are
						// skipped.
						if (stun_cmd == null)
							break not_found;

						// The remote host here is the original args[0], not the loopback stored by
						// the constructor; args[9] and args[10] give the server-side ports.
						updateStunConf(tmpDirFile.toString()+File.separator,
							       	args[0], ikvm_srv_port, deacc_port, vm_srv_port, vm_deacc_port);

						Runtime rt = Runtime.getRuntime();
						process = rt.exec(stun_cmd);
				} // end not_found block

				// This thread blocks until stunnel exits and then ends the JVM, so killing stunnel
				// closes the application.
				SwingUtilities.invokeLater(main);
				process.waitFor();
				System.exit(0);
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		} else {
			SwingUtilities.invokeLater(main);
		}
    }

	/**
	 * Calls keepActive up to eleven times, one second apart. On the last failure retry goes from
	 * 10 to 11; the error is shown, the tunnel is stopped and the check below skips
	 * authentication. Example: success on the third call leaves retry at 2. A valid user gets the
	 * OpenGL pipeline property set and a Viewer opened.
	 */
	@Override
	public void run() {
		int retry = 0;
		/* check if KVM ip and port connected */
		while (!RMConnection.keepActive(infoRepository.getConnInfo())) {
			if (retry == 10) {
				retry++;
				JOptionPane.showMessageDialog(null, "Connection failed",
						"Error", JOptionPane.ERROR_MESSAGE);
				stopStunnlClient();
				break;
			}
			try{
            	Thread.sleep(1000);
            } catch (InterruptedException e) {
                // Restores the interrupt flag; the retry count still bounds the loop.
                Thread.currentThread().interrupt();
            }

			retry++;
			System.out.println("Retry =" + retry);
		}

		if (retry <= 10) {
			if (!RMConnection.checkValidUser(infoRepository.getUserInfo())) {
				JOptionPane.showMessageDialog(null, "Authentication failed",
						"Error", JOptionPane.ERROR_MESSAGE);
				stopStunnlClient();
			} else {

				KVMInfoRepository kvmInfoRepository = new KVMInfoRepository();
				System.setProperty("sun.java2d.opengl", "true");

				new Viewer(infoRepository, kvmInfoRepository, main);
			}
		}
	}
}
