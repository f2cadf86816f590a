/*
 * Starts the KVM client. The static initializer loads the native libraries that match the JVM's
 * bit width. Then main reads the positional arguments and, when argument 18 is 1, sets up a local
 * stunnel client, after which run connects and authenticates before opening the viewer. Static
 * state links these steps: stunEnable must be read in main before the constructor runs, and the
 * constructor builds the shared InfoRepository that run reads later. In tunnel mode main copies
 * the tunnel executable, its config and the CA certificate into a fresh temp directory, rewrites
 * the config with the chosen ports, launches the tunnel, and exits once that process ends.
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
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.bean.UserInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.jni.RMConnection;
import tw.com.obterel.ikvm.ui.Viewer;
import tw.com.obterel.ikvm.util.Converter;

public class KVMMain implements Runnable {

	static private InfoRepository infoRepository;
	static private KVMMain mainInstance;

	static private Process process;
	/**
	 * A value of 1 turns the tunnel on; main sets it once from argument 18 and leaves it 0 when
	 * fewer than 19 arguments are given.
	 */
	static private int stunEnable = 0;
	static private int DEFSTUNNELkVMPORT = 5900;
	static private int DEFSTUNNELVMPORT = 623;
	/**
	 * This holds the name, not the path, of the extracted tunnel executable, which killall uses on
	 * Mac and Linux.
	 */
	static private String stunExecFile;

	/**
	 * Does nothing unless the tunnel is on. On Mac and Linux it kills by process name, with
	 * SIGKILL on Mac and killall's default signal on Linux; elsewhere it destroys the Process held
	 * in process, which main last set to the launched tunnel.
	 */
	public void stopStunnlClient() {
		String osName = System.getProperty("os.name");
		if (1 != stunEnable) {
			return;
		}
		if (osName.startsWith("Mac")) {
			try {
				Runtime rtm = Runtime.getRuntime();
				rtm.exec("killall -9 " + stunExecFile);
			} catch (Exception err) {
				err.printStackTrace();
			}
		} else if (osName.startsWith("Linux")) {
			try {
				Runtime rtm = Runtime.getRuntime();
				rtm.exec("killall " + stunExecFile);
			} catch (Exception err) {
				err.printStackTrace();
			}
		} else {
			process.destroy();
		}
	}

	private static boolean isIPv6(String ip) {
		try {
			InetAddress address = null;
			address = InetAddress.getByName(ip);
			if (address instanceof Inet6Address)
				return true;
			else
				return false;
		} catch (Exception ex) {
			ex.printStackTrace();
			return false;
		}
	}

	/**
	 * Binding port 0 makes the OS pick an unused ephemeral port, which is read before the socket
	 * is closed so the caller can bind it later. A return of -1 means binding or closing failed.
	 * The finally block closes the socket again, which has no effect on a socket that is already
	 * closed.
	 */
	private static int findFreePort() {
		ServerSocket socket = null;

		try {
			socket = new ServerSocket(0);
			socket.setReuseAddress(true);
			int port = socket.getLocalPort();

			try {
				socket.close();
				return port;
			} catch (IOException e) {
			}
		} catch (IOException e) {
		} finally {
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException e) {
				}
			}
		}

		return -1;
	}

	public static void updateStunConf(String path, String ip, String ikvmServerPort, String ikvmClientPort,
			String vmServerPort, String vmClientPort) {
		FileReader fileReader = null;

		try {
			fileReader = new FileReader(path + "stunnel.conf");
			BufferedReader reader = new BufferedReader(fileReader);
			String oneline;
			StringBuffer buf = new StringBuffer();
			int service_type = 0;

			while ((oneline = reader.readLine()) != null) {
				if (oneline.startsWith("[ikvm]")) {
					service_type = 1;
				} else if (oneline.startsWith("[vm]")) {
					service_type = 2;
				}

				// CAfile is pointed at the server.crt that main writes into the same directory.
				if (oneline.startsWith("CAfile")) {
					oneline = "CAfile = ";
					oneline = oneline.concat(path + "server.crt");
				} else if (oneline.startsWith("accept")) {
					// The loopback family follows the server address, so an IPv6 server gives ::1,
					// which matches the address the constructor connects to.
					if (isIPv6(ip)) {
						oneline = "accept = ::1:";
					} else {
						oneline = "accept = 127.0.0.1:";
					}

					if (service_type == 1) {
						oneline = oneline.concat(ikvmClientPort);
					} else if (service_type == 2) {
						oneline = oneline.concat(vmClientPort);
					}
				} else if (oneline.startsWith("connect")) {
					oneline = "connect = ";
					if (service_type == 1) {
						oneline = oneline.concat(ip.concat(":" + ikvmServerPort));
					} else if (service_type == 2) {
						oneline = oneline.concat(ip.concat(":" + vmServerPort));
					}
				}
				buf.append(oneline);
				buf.append("\r\n");
			}
			reader.close();
			fileReader.close();

			FileWriter fw = new FileWriter(path + "stunnel.conf");
			BufferedWriter writer = new BufferedWriter(fw);
			writer.write(buf.toString());
			writer.close();
			fw.close();
		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Copies the stream to the file in 4 MiB chunks until read returns 0 or -1, closes both, and
	 * marks the file for deletion at exit; any failure is printed and can leave a partial file.
	 */
	public static void doCreateTempFile(InputStream in, File file) {
		byte buff[] = new byte[1024 * 1024 * 4];
		int len = 0;
		FileOutputStream fos = null;

		try {
			fos = new FileOutputStream(file);

			while ((len = in.read(buff)) > 0) {
				fos.write(buff, 0, len);
			}
			in.close();
			fos.close();

			file.deleteOnExit();

		} catch (Exception err) {
			err.printStackTrace();
		}
	}

	/**
	 * Reads the positional arguments: 10 is the server address, 11 the user, 12 the password, 13
	 * the host name, 14 the KVM port, 15 the virtual USB port and 21 the base-case port. Indexes
	 * 16 (company id), 17 (board id), 23 (AC-cycle flag) and 24 (language) are optional and fall
	 * back to the PlatformInfo defaults or "ENG" when the array is too short. Any numeric field
	 * that is not a number throws NumberFormatException.
	 */
	public KVMMain(String[] args) {
		String ip = Converter.toIP(args[10]);

		// Through the stunnel client the host is reached on the local loopback
		if (1 == stunEnable) {
			if (isIPv6(ip)) {
				ip = "::1";
			} else {
				ip = "127.0.0.1";
			}
		}

		String userName = args[11];
		String password = args[12];
		String hostname = args[13];
		String port = args[14];
		String vusbPort = args[15];

		int companyId = PlatformInfo.COMPANY_ID_DEFAULT;
		if (args.length > 16) {
			companyId = Integer.parseInt(args[16]);
		}

		int boardId = PlatformInfo.BOARD_ID_DEFAULT;
		if (args.length > 17) {
			boardId = Integer.parseInt(args[17]);
		}

		String basecasePort = args[21];

		int hasACCycle = PlatformInfo.BOARD_ACCYCLE;
		if (args.length > 23) {
			hasACCycle = Integer.parseInt(args[23]);
		}

		String language = "";
		if (args.length > 24) {
			language = args[24];
		} else {
			language = "ENG";
		}

		infoRepository = new InfoRepository();
		infoRepository.getConnInfo().setIp(ip);
		// The original server address is stored separately, because ip may have been replaced by
		// loopback.
		infoRepository.getConnInfo().setServerIp(args[10]);

		infoRepository.getConnInfo().setPort(Integer.parseInt(port));
		infoRepository.getConnInfo().setHostName(hostname);
		infoRepository.getConnInfo().setStrArray(args, args.length);

		infoRepository.getUserInfo().setUserName(userName);
		infoRepository.getUserInfo().setPassword(password);
		infoRepository.getUserInfo().setLanguage(language);

		infoRepository.getVirtualUsbInfo().setIP(ip);
		infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(vusbPort));

		// Virtual USB is enabled unless the base-case port is -1 or 0, so "2000" gives true.
		boolean enPort = ((Integer.parseInt(basecasePort) != -1) && (Integer.parseInt(basecasePort) != 0)) ? true
				: false;
		infoRepository.getVirtualUsbInfo().setEnPort(enPort);

		infoRepository.getPlatformInfo().setCompanyId(companyId);
		infoRepository.getPlatformInfo().setBoardId(boardId);
		infoRepository.getPlatformInfo().setHasACCycle(hasACCycle);

	}

	static {
		// An os.arch containing "64", such as amd64, selects iKVM64 and SharedLibrary64; otherwise
		// the 32 variants load from java.library.path. A load failure shows the message and exits
		// with status 1 before main runs.
		try {
			UIManager.getSystemLookAndFeelClassName();
			String sysStr = "";

			String arch = System.getProperty("os.arch");
			if (arch.indexOf("64") != -1) {
				sysStr = "iKVM".concat("64");
				System.loadLibrary(sysStr);
				sysStr = "SharedLibrary".concat("64");
				System.loadLibrary(sysStr);
			} else {
				sysStr = "iKVM".concat("32");
				System.loadLibrary(sysStr);
				sysStr = "SharedLibrary".concat("32");
				System.loadLibrary(sysStr);
			}
			// RMConnection.init receives the ConnInfo and UserInfo classes after both libraries
			// have loaded and before any connection call.
			RMConnection.init(ConnInfo.class, UserInfo.class);
		} catch (java.lang.UnsatisfiedLinkError err) {
			JOptionPane.showMessageDialog(null, err.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	public static void main(String[] args) {
		if (args.length < 14) {
			JOptionPane.showMessageDialog(null, "Usage: IP USER_NAME PASSWORD PORT", "Error",
					JOptionPane.ERROR_MESSAGE);
			return;
		}

		// This must be set before the constructor runs, because the constructor reads stunEnable.
		stunEnable = args.length > 18 ? Integer.parseInt(args[18]) : 0;

		// Two ephemeral ports become the local ends of the tunnel. They replace arguments 14 and
		// 15, so the constructor stores them as the KVM and virtual USB ports, while the server
		// ends come from arguments 19 and 20.
		if (1 == stunEnable) {
			int ikvmLocalPort = findFreePort();
			int vmLocalPort = findFreePort();
			if ((-1 != ikvmLocalPort) && (-1 != vmLocalPort)) {
				args[14] = Integer.toString(ikvmLocalPort);
				args[15] = Integer.toString(vmLocalPort);
			} else {
				JOptionPane.showMessageDialog(null, "Cannot find a free TCP/IP port in client.", "Error",
						JOptionPane.ERROR_MESSAGE);
				return;
			}
		}

		mainInstance = new KVMMain(args);
		Class c = mainInstance.getClass();
		BufferedWriter file = null;

		String osName = System.getProperty("os.name");
		String osArch = System.getProperty("os.arch");
		String tmpDir = System.getProperty("java.io.tmpdir");
		File jnlpFile = null;
		File stunnelExe = null;
		File stunnelConfFile = null;
		File sslDll = null;
		String[] stunRunCommand = null;
		// The server ports and the CA certificate text are used only in tunnel mode.
		String ikvmServerPort = args[19];
		String vmServerPort = args[20];
		String caFile = args[22];

		// The directory is registered for deletion first, so it is deleted last. deleteOnExit runs
		// in reverse order, after the files inside it. It is made new, readable and writable by
		// this user alone.
		if (1 == stunEnable) {
			try {
				// The millisecond token prefixes both the temp directory and the executable name,
				// so killall matches the executable started by this launch rather than one started
				// at another time.
				String token = Long.toString(System.currentTimeMillis());
				File dir = Files.createTempDirectory(new File(tmpDir).toPath(), token).toFile();
				dir.deleteOnExit();

				File caFileObj = new File(dir, "server.crt");
				file = new BufferedWriter(new FileWriter(caFileObj));
				file.write(caFile);
				file.close();
				caFileObj.deleteOnExit();

				// Each OS branch extracts a bundled executable and config. Windows also extracts
				// two SSL DLLs beside the executable and a JNLP file whose path is stored in
				// ConnInfo.
				if (osName.startsWith("Windows")) {
					InputStream jnlpStream = c.getResource("/res/win/test.jnlp").openStream();
					jnlpFile = new File(dir, "test.jnlp");
					doCreateTempFile(jnlpStream, jnlpFile);
					infoRepository.getConnInfo().setJnlpFileName(jnlpFile.toString());

					InputStream stunnelExeStream = c.getResource("/res/win/stunnel.exe").openStream();
					stunnelExe = new File(dir, token + "_stunnel.exe");
					doCreateTempFile(stunnelExeStream, stunnelExe);

					InputStream stunnelConfStream = c.getResource("/res/win/stunnel.conf").openStream();
					stunnelConfFile = new File(dir, "stunnel.conf");
					doCreateTempFile(stunnelConfStream, stunnelConfFile);

					sslDll = new File(dir, "libeay32.dll");
					InputStream sslDllStream = c.getResource("/res/win/libeay32.dll").openStream();
					doCreateTempFile(sslDllStream, sslDll);

					sslDll = new File(dir, "ssleay32.dll");
					sslDllStream = c.getResource("/res/win/ssleay32.dll").openStream();
					doCreateTempFile(sslDllStream, sslDll);

					stunRunCommand = new String[] { stunnelExe.toString(), stunnelConfFile.toString() };
				} else if (osName.startsWith("Linux")) {
					InputStream stunnelExeStream;

					if (osArch.indexOf("64") != -1) {
						stunnelExeStream = c.getResource("/res/linux/stunnel64").openStream();
					} else {
						stunnelExeStream = c.getResource("/res/linux/stunnel").openStream();
					}

					stunnelExe = new File(dir, token + "_stunnel");
					doCreateTempFile(stunnelExeStream, stunnelExe);

					InputStream stunnelConfStream = c.getResource("/res/linux/stunnel.conf").openStream();
					stunnelConfFile = new File(dir, "stunnel.conf");
					doCreateTempFile(stunnelConfStream, stunnelConfFile);

					// chmod 700 makes the extracted binary executable by this user, and waitFor
					// lets that finish before the binary is launched.
					String[] cmd = { "chmod", "700", stunnelExe.toString() };
					process = Runtime.getRuntime().exec(cmd);
					process.waitFor();

					stunRunCommand = new String[] { stunnelExe.toString(), stunnelConfFile.toString() };
				} else if (osName.startsWith("Mac")) {
					InputStream stunnelExeStream = c.getResource("/res/mac/stunnel").openStream();
					stunnelExe = new File(dir, token + "_stunnel");
					doCreateTempFile(stunnelExeStream, stunnelExe);

					InputStream stunnelConfStream = c.getResource("/res/mac/stunnel.conf").openStream();
					stunnelConfFile = new File(dir, "stunnel.conf");
					doCreateTempFile(stunnelConfStream, stunnelConfFile);

					String[] cmd = { "chmod", "700", stunnelExe.toString() };
					process = Runtime.getRuntime().exec(cmd);
					process.waitFor();

					stunRunCommand = new String[] { stunnelExe.toString(), stunnelConfFile.toString() };
				} else {
					System.out.println("Not support OS type");
				}

				stunExecFile = stunnelExe.getName();
				if (null != stunRunCommand) {
					// The config gets the local ports from arguments 14 and 15 before the tunnel
					// starts, since the tunnel reads it at launch.
					updateStunConf(dir.toString() + File.separator, args[10], ikvmServerPort, args[14], vmServerPort,
							args[15]);
					// Launch stunnel client to build connection.
					process = Runtime.getRuntime().exec(stunRunCommand);
				}

				// run is queued on the event thread while the main thread blocks on the tunnel
				// process. When the tunnel exits, including when stopStunnlClient kills it, the
				// whole JVM exits with status 0 and closes the viewer.
				SwingUtilities.invokeLater(mainInstance);
				process.waitFor();
				System.exit(0);
			} catch (Exception err) {
				err.printStackTrace();
			}
		} else {
			// Without a tunnel, main returns at once and the event thread keeps the application
			// alive.
			SwingUtilities.invokeLater(mainInstance);
		}
	}

	/**
	 * Runs on the Swing event thread and calls keepActive up to eleven times, one second apart.
	 * Each failure adds 1 to failCount, and the eleventh failure, seen with failCount at 10,
	 * reports the error, stops the tunnel and leaves with failCount at 11. A success at a count of
	 * 10 or below goes on to check the user and, if valid, builds the Viewer from the shared
	 * repository and this instance.
	 */
	public void run() {
		int failCount = 0;
		while ((false == RMConnection.keepActive(infoRepository.getConnInfo()))) {
			if (failCount == 10) {
				// push the count past the limit so the user check below is skipped
				failCount++;
				JOptionPane.showMessageDialog(null, "Connection failed", "Error", JOptionPane.ERROR_MESSAGE);
				stopStunnlClient();
				break;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException iex) {
				// Restoring the interrupt flag makes each later sleep throw at once, so the
				// remaining retries run without the one-second wait.
				Thread.currentThread().interrupt();
			}
			failCount++;
			System.out.println("Retry =" + failCount);
		}
		// check valid user
		if (failCount <= 10) {
			if (false == RMConnection.checkValidUser(infoRepository.getUserInfo())) {
				JOptionPane.showMessageDialog(null, "Authentication failed", "Error", JOptionPane.ERROR_MESSAGE);
				stopStunnlClient();
			} else {
				KVMInfoRepository kvmInfoRepository = new KVMInfoRepository();
				System.setProperty("sun.java2d.opengl", "true");
				Viewer viewer = new Viewer(infoRepository, kvmInfoRepository, mainInstance);
			}
		}

	}
}
