/*
 * Starts a remote KVM viewer session. The constructor reads flags and positional arguments, or
 * reads credentials from a temp file. It then loads the native libraries chosen by stunnel version
 * and CPU word size, and fills an InfoRepository. main checks the argument count, builds the
 * object and queues run on the Swing event thread. run polls RMConnection.keepActive about once a
 * second, then checks the user and opens a Viewer, or shows an error and tries to stop or clean up
 * stunnel. A static log writer receives every debug line and is closed when run ends.
 */
package tw.com.obterel.ikvm;

import com.supermicro.ipmi.algo.AES_CBC_128;
import com.supermicro.ipmi.algo.ByteUtility;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.prefs.Preferences;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import tw.com.obterel.bean.ConnInfo;
import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.UserInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.jni.RMConnection;
import tw.com.obterel.ikvm.ui.Viewer;

public class KVMMain implements Runnable {

	/**
	 * Built at the end of the constructor and only read afterwards by run, which hands it to
	 * RMConnection and the Viewer.
	 */
	private InfoRepository infoRepository;
	/**
	 * Window title and log file base name: the --BMCIP value plus "_SSL", or else args[0]. The log
	 * file name is fixed by whatever this holds at the first printDebugMessage call.
	 */
	String BMCIP = "";
	String stunnelFolder = "";
	boolean isStunnel = false;
	/**
	 * Set only when --stunnelFolder- carries a non-blank value. It decides whether failures call
	 * stopStunnel and whether the Viewer is given the folder.
	 */
	boolean needRemoveStunnel = false;
	/**
	 * Set by --FR, which switches credential input from positional arguments to a temp file.
	 */
	boolean isReadbyFile = false;

	// debug switch
	public static boolean isDebug = true;
	public static boolean isLogToFile = true;
	/**
	 * Static, set by --keepStunnel; makes stopStunnel return at once.
	 */
	public static boolean isKeepStunnelFolder = false;

	public static final String STUNNEL_Folder = "BMCSecurity";

	/**
	 * Opened lazily by printDebugMessage and shared by every instance; run closes the buffered
	 * wrapper when it finishes.
	 */
	static FileWriter debugFileWriter = null;
	static BufferedWriter debugBufferedWriter = null;

	/**
	 * Folds the version to 0 (for 0, 5 or 9) or 11 (for anything else). It then loads two
	 * libraries whose suffix comes from os.arch. Example: version 15 on "amd64" loads
	 * "iKVM_v11_64" and "SharedLibrary_v11_64", while version 0 uses the KVMParam names with "64"
	 * appended and no underscore. A missing library shows its message and exits with status 1.
	 */
	public void LoadNativeLibrary(int stunnelVer) {
		switch (stunnelVer) {
		case 0:
		case 5:
		case 9:
			stunnelVer = 0;
			break;
		case 11:
		case 15:
			stunnelVer = 11;
			break;
		default:
			stunnelVer = 11;
			break;
		}

		printDebugMessage("UIManager.getSystemLookAndFeelClassName");

		UIManager.getSystemLookAndFeelClassName();

		String osArch = System.getProperty("os.arch");

		try {
			if (osArch.indexOf("64") != -1) {
				if (stunnelVer == 11) {
					printDebugMessage("iKVM_v" + stunnelVer + "_".concat("64"));
					printDebugMessage("SharedLibrary_v" + stunnelVer + "_".concat("64"));
					System.loadLibrary("iKVM_v" + stunnelVer + "_".concat("64"));
					System.loadLibrary("SharedLibrary_v" + stunnelVer + "_".concat("64"));
				} else {
					System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("64"));
					System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("64"));
				}
			} else {
				if (stunnelVer == 11) {
					System.loadLibrary("iKVM_v" + stunnelVer + "_".concat("32"));
					System.loadLibrary("SharedLibrary_v" + stunnelVer + "_".concat("32"));
				} else {
					System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("32"));
					System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("32"));
				}
			}

			// Must follow both loads, since RMConnection relies on the native code.
			RMConnection.init(ConnInfo.class, UserInfo.class);

		} catch (final UnsatisfiedLinkError ule) {
			printDebugMessage(ule.getStackTrace().toString());
			JOptionPane.showMessageDialog(null, ule.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}
	}

	public KVMMain(String[] args) {
		// parse args
		String vmIP = "";
		int stunnelVer = 0;
		for (int i = 0; i < args.length; i++) {

			if (args[i].startsWith("--BMCIP")) {
				BMCIP = args[i].substring(7) + "_SSL";
				vmIP = args[i].substring(7);
				isStunnel = true;
				printDebugMessage("KVM title: " + BMCIP);
			}
			if (args[i].startsWith("--stunnelFolder-")) {
				stunnelFolder = args[i].substring(16);
				if (!"".equalsIgnoreCase(stunnelFolder.trim())) {
					needRemoveStunnel = true;
					printDebugMessage("stunnelFolder: " + stunnelFolder);
				}
			}
			if (args[i].startsWith("--FR")) {
				isReadbyFile = true;
			}
			if (args[i].startsWith("--stunnelVer-")) {
				// "--stunnelVer-11" yields 11; a non-numeric suffix throws NumberFormatException
				// out of the constructor.
				stunnelVer = Integer.parseInt(args[i].substring("--stunnelVer-".length()));
				printDebugMessage("stunnelVer: " + stunnelVer);
			}
			if (args[i].startsWith("--keepStunnel")) {
				isKeepStunnelFolder = true;
			}
			if (args[i].startsWith("--debug")) {
				isDebug = true;
				isLogToFile = true;
			}
		}

		// print args to debug, password masked
		String argStr = "args: ";
		for (int i = 0; i < args.length; i++) {
			// Index 2 is the password slot in positional mode, so it is masked; in file mode every
			// argument is printed as given.
			argStr += (!isReadbyFile && i == 2 ? "******" : args[i]) + " ";
		}
		printDebugMessage(argStr);
		printDebugMessage("");
			
		// args[0] serves both as the connection IP and as the default temp file base name.
		String ip = args[0];
		String fileName = args[0];
		if ("".equals(BMCIP)) {
			BMCIP = ip;
		}
		printDebugMessage("ip: " + ip);
		String userName = new String();
		String passwd = new String();
		String port = new String();
		int companyId = 0;
		String hostName = new String();
		
		String vm_port = "623";
		int boardId = 0;
		String lang = "ENG";
		if (isReadbyFile) {
			if (isStunnel) {
				fileName = BMCIP.substring(0, BMCIP.length() - 4);
			}
			String tmpPath = getTmpDir();

			File f = new File(tmpPath + fileName + ".temp");
			// A missing file only shows a dialog. The reader below then fails, its IOException is
			// swallowed, and every field keeps its default.
			if (f.exists() == false)
				JOptionPane.showMessageDialog(null, "File missing, can not open KVM", "Error", JOptionPane.ERROR_MESSAGE);

			try {
				BufferedReader bufferreader = new BufferedReader(new FileReader(tmpPath + fileName + ".temp"));
				String line = bufferreader.readLine();
				// Each line is "Key: value"; substring skips the key and one more character.
				// Example: "Port: 5900" gives "5900". A "Version:" line overrides any --stunnelVer
				// flag.
				while (line != null) {
					if (line.contains("ID:")) {
						userName = line.substring("ID:".length() + 1);
					} else if (line.contains("Password:")) {
						passwd = line.substring("Password:".length() + 1);
					} else if (line.contains("Port:")) {
						port = line.substring("Port:".length() + 1);
					} else if (line.contains("Vm:")) {
						String vm = line.substring("Vm:".length() + 1);
						companyId = Integer.parseInt(vm);
					} else if (line.contains("Vm_port:")) {
						vm_port = line.substring("Vm_port:".length() + 1);
					} else if (line.contains("Version:")) {
						stunnelVer = Integer.parseInt(line.substring("Version:".length() + 1));
					}
					line = bufferreader.readLine();
				}
				bufferreader.close();
			} catch (IOException ex) {

			}
			try {
				// Waits five seconds before removing the credential file, then tries deleting it
				// up to five times, one second apart.
				Thread.sleep(5000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			if (f.exists() == true) {
				for (int i = 0; i < 5; i++) {
					if (f.delete() == false) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else {
						break;
					}
				}
			}
		} else {
			
			// Reads index 4 unconditionally, so this branch needs at least five arguments. Indexes
			// 5 to 8 are optional and fall back to "623", 0, 0 and "ENG".
			userName = args[1];
			printDebugMessage("userName: " + userName);
			passwd = args[2];
			printDebugMessage("passwd: ******");
			hostName = args[3];
			printDebugMessage("hostName: " + hostName);
			port = args[4];
			printDebugMessage("kvm port: " + port);
			vm_port = args.length > 5 ? args[5] : "623";
			printDebugMessage("vm port: " + vm_port);
			try {
				// A bad number is logged and leaves the value at 0.
				companyId = args.length > 6 ? Integer.parseInt(args[6]) : 0;
			} catch (NumberFormatException e) {
				printDebugMessage("Parse error: " + args[6]);
				printDebugMessage(e.getStackTrace().toString());
			}
			printDebugMessage("companyId " + companyId);
			try {
	        	boardId = args.length > 7 ? Integer.parseInt(args[7]) : 0 ;
	        } catch (NumberFormatException e) {
	        	printDebugMessage("Parse error: " + args[7]);
	        	printDebugMessage(e.getStackTrace().toString());
	        }
	        printDebugMessage("boardId: " + boardId);
			lang = args.length > 8 ? args[8]  : "ENG";
		
		}

		// Runs after file reading so that a "Version:" line can still choose the library set.
		LoadNativeLibrary(stunnelVer);
		infoRepository = new InfoRepository();
		infoRepository.getConnInfo().setIp(ip);
		// Both port strings must be decimal integers or parseInt throws here.
		infoRepository.getConnInfo().setPort(Integer.parseInt(port));
		infoRepository.getConnInfo().setHostName(hostName);
		infoRepository.getUserInfo().setUserName(userName);
		infoRepository.getUserInfo().setPassword(passwd);
		infoRepository.getUserInfo().setLanguage(lang);
		infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(vm_port));

		// The --BMCIP address is used for virtual media only with stunnel versions below 11;
		// otherwise the main IP is used.
		if (stunnelVer < 11 && !"".equals(vmIP)) {
			infoRepository.getVirtualUsbInfo().setIP(vmIP);
		} else {
			infoRepository.getVirtualUsbInfo().setIP(ip);
		}
		

		infoRepository.getPlatformInfo().setCompanyId(companyId);
		infoRepository.getPlatformInfo().setBoardId(boardId);

		printDebugMessage("set infoRepository done");
	}

	public static void main(String[] args) {

		if (args.length < 4) {
			JOptionPane.showMessageDialog(null, "Usage: IP USER_NAME PASSWORD PORT", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		KVMMain main = new KVMMain(args);
		// The whole retry loop in run, including its sleeps, executes on the event dispatch
		// thread.
		SwingUtilities.invokeLater(main);

	}

	public void run() {
		int retry = 0;
		int maxRetry = 10;
		boolean isSSLInstalled = false;
		// The presence of this marker file means a previous Windows session succeeded; it is
		// written after the first successful authentication.
		String sslLogPath = System.getProperty("java.io.tmpdir") + STUNNEL_Folder + File.separator + "sslLog.txt";
		printDebugMessage("tempDIR: " + System.getProperty("java.io.tmpdir"));
		if (isStunnel) {
			File tempFile = new File(sslLogPath);
			if (tempFile.exists()) {
				isSSLInstalled = true;
			} else {
				isSSLInstalled = false;
			}
		}

		// Success breaks with retry below maxRetry. After ten failed retries the error branch
		// breaks with retry equal to maxRetry, which skips authentication below. That means up to
		// eleven keepActive calls about one second apart.
		do {
			if (RMConnection.keepActive(infoRepository.getConnInfo()))
				break;

			if (retry == maxRetry) {

				String msg = "Connection failed ";
				String title = "Error";
				// Without a stunnel folder, the message depends on admin rights and OS. A
				// first-time SSL setup that fails also gets cleaned up, and any message it returns
				// replaces msg and the title.
				if (needRemoveStunnel) {
					stopStunnel();
				} else {
					msg = "Administrator privilege is required to launch KVM  " + "\nor Connection failed ";
					if (isAdmin()) {
						msg = "Connection failed";
					}

					String OS = checkOS();
					if (OS.indexOf("Windows") == -1) {
						msg = "Connection failed ";
					}

					if (isSSLInstalled == false) {
						String returnMsg = cleanBMCSecurity();
						if (!"".equals(returnMsg)) {
							msg = returnMsg;
							title = "Please run the program as administrator";
						}
					}
				}

				printDebugMessage("fail tile: " + title);

				printDebugMessage("connect fail: " + msg);
				JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
				printDebugMessage("showMessageDialog ");
				break;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Restores the interrupt flag; later sleeps then throw immediately, so the
				// remaining retries run without delay.
				Thread.currentThread().interrupt();
			}
			retry++;
			printDebugMessage("Retry =" + retry);
		} while (true);

		if (retry < maxRetry) {

			if (RMConnection.checkValidUser(infoRepository.getUserInfo()) == false) {
				if (needRemoveStunnel) {
					stopStunnel();
				}
				String msg = "Authentication failed";
				printDebugMessage("connect fail: " + msg);
				JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
			} else {
				String OS = checkOS();
				// The marker is written only on Windows and only when it was absent.
				if (isSSLInstalled == false && OS.indexOf("Windows") > -1) {
					writeLog(sslLogPath, "SSL Installed");
				}

				KVMInfoRepository repository = new KVMInfoRepository();

				// Set before any Viewer window is created in this method.
				System.setProperty("sun.java2d.opengl", "true");
				printDebugMessage("set sun.java2d.opengl true ");

				Viewer viewer = new Viewer(infoRepository, repository);

				viewer.getRemoteVideo().setTitleLabel(BMCIP);

				printDebugMessage("setup KVM done ");
				if (needRemoveStunnel) {
					viewer.getRemoteVideo().setStunnleFolder(stunnelFolder);
				}
			}
		}

		// Closes the shared log; debugFileWriter stays non-null, so later file writes raise
		// IOException, which is only printed.
		try {
			if (debugBufferedWriter != null) {
				debugBufferedWriter.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns "" off Windows or when not in stunnel mode. Otherwise it runs "stunnel.exe -stop"
	 * then "-uninstall" from the BMCSecurity temp folder, waiting for each. It then deletes the
	 * folder and returns a message based on isAdmin.
	 */
	public String cleanBMCSecurity() {
		String msg = "";

		String OS = checkOS();
		if (OS.indexOf("Windows") == -1) {
			return msg;
		}

		if (isStunnel == true) {

			String tempDIR = System.getProperty("java.io.tmpdir") + STUNNEL_Folder;

			File tempFile = new File(tempDIR);
			if (tempFile.exists()) {
				String absolutePath = tempFile + File.separator + "stunnel.exe" + " -stop" + " -quiet";
				File file = new File(absolutePath);
				String cmd = file.toString();
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					p.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
				absolutePath = tempFile + File.separator + "stunnel.exe" + " -uninstall" + " -quiet";
				file = new File(absolutePath);
				cmd = file.toString();
				try {
					Process p = Runtime.getRuntime().exec(cmd);
					p.waitFor();
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			deleteDirectory(tempFile);

			if (isAdmin()) {

				msg = "Connection failed";
			} else {

				msg = "Administrator privilege is required to launch KVM  " + "\nor Connection fail";
			}
		}
		return msg;
	}

	/**
	 * Produces "name:arch", for example "Windows 10:amd64". Callers search it for "Windows", "mac"
	 * and "64".
	 */
	public static String checkOS() {
		return System.getProperty("os.name") + ":" + System.getProperty("os.arch");
	}

	/**
	 * Recursive delete. The result only reports whether the top directory itself was removed, so
	 * it is false when the directory did not exist.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					} else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}

	/**
	 * Appends msg without a newline; write errors are ignored.
	 */
	public static void writeLog(String filename, String msg) {
		try {
			FileWriter outs = new FileWriter(filename, true);
			outs.write(msg);
			outs.close();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Converts the text with ByteUtility.toBinArray and decrypts it with AES_CBC_128 using the
	 * fixed IV and key. The bytes are decoded with the platform default charset.
	 */
	public String decrypt(String cipherText) {
		byte[] initVector = { 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16 };
		byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

		byte[] binArray = ByteUtility.toBinArray(cipherText);
		AES_CBC_128 myAESEncrypt = new AES_CBC_128();

		byte[] decryptedByte = myAESEncrypt.decrypt(initVector, key, binArray);

		String plainText = new String(decryptedByte);

		return plainText;
	}

	/**
	 * Checks if current user is administrator
	 * 
	 * @return {@code true} if current user is administrator,
	 *         {@code false} otherwise
	 */
	public static boolean isAdmin() {
		// Writing and flushing a throwaway key in the system-wide preference tree needs write
		// access to it; any exception counts as not administrator.
		Preferences prefs = Preferences.systemRoot();
		try {
			prefs.put("foo", "bar");
			prefs.remove("foo");
			prefs.flush();
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * stunnelFolder is appended directly to the temp directory and the executable name directly to
	 * that, so the folder argument must end with a separator. On Windows it sends "-exit", waits
	 * three seconds, deletes the folder, and repeats once if the folder remains. It then removes
	 * out-process*.dat files from the temp directory.
	 */
	public void stopStunnel() {
		if (isKeepStunnelFolder) {
			return;
		}
		String tmp = getTmpDir();
		String stunnelFolderDir = tmp + stunnelFolder;
		File file = new File(stunnelFolderDir);
		String OS = checkOS();
		String stunnel = "stunnel.exe";
		if (OS.indexOf("Windows") > -1) {
			stunnel = "stunnel.exe";
			if (file.exists()) {
				File stunnelFile = new File(stunnelFolderDir + stunnel);

				if (stunnelFile.exists()) {
					String execCmd = stunnelFolderDir + stunnel + " -exit -quiet";
					System.out.println(execCmd);
					try {
						Process process = Runtime.getRuntime().exec(execCmd);
						Thread.sleep(3000);
						deleteDir(file);
						if (file.exists()) {
							process = Runtime.getRuntime().exec(execCmd);
							Thread.sleep(3000);
							deleteDir(file);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
			File tempDirectory = new File(tmp);
			for (File f : tempDirectory.listFiles()) {
				if (f.getName().startsWith("out-process") && f.getName().endsWith(".dat")) {
					f.delete();
				}
			}
		} else {
			// Because checkOS includes os.arch, "Linux:amd64" selects stunnel64, while any name
			// containing "mac" selects plain stunnel.
			if (OS.toLowerCase().indexOf("mac") > -1) {
				stunnel = "stunnel";
			} else if (OS.indexOf("64") > -1) {
				stunnel = "stunnel64";
			} else {
				stunnel = "stunnel32";
			}

			try {

				if (file.exists()) {

					File stunnelFile = new File(stunnelFolderDir + stunnel);
					if (stunnelFile.exists()) {
						try {
							// pkill -f matches the full command line, so only the stunnel running
							// from this folder is targeted. killall is tried next if the folder
							// still exists.
							ProcessBuilder builder = new ProcessBuilder("pkill", "-f", stunnelFolderDir + stunnel);

							System.out.println("pkill -f " + stunnelFolderDir + stunnel);
							builder.redirectErrorStream(true);
							Process process = builder.start();
							process.waitFor();

							Thread.sleep(3000);
							deleteDir(file);
						} catch (Exception e1) {
							e1.printStackTrace();
						}
						try {
							if (file.exists()) {
								ProcessBuilder builder = new ProcessBuilder("killall", stunnelFolderDir + stunnel);

								System.out.println("killall " + stunnelFolderDir + stunnel);
								builder.redirectErrorStream(true);
								Process process = builder.start();
								process.waitFor();

								Thread.sleep(3000);
								deleteDir(file);
							}
						} catch (Exception e1) {
							e1.printStackTrace();
						}

						if (file.exists()) {

							System.out.println("1. Please install 'killall' command for stopping stunnel correctly.");
							System.out.println("2. Make sure you have the right to kill process and delete files.");
						}
					}
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Prints to the console when isDebug is set. When isLogToFile is set, it appends to
	 * "BMCIP.kvmlog" in the working directory, opened on first use, and flushes after each line so
	 * the log survives an abrupt exit.
	 */
	void printDebugMessage(String content) {
		if (isDebug) {
			System.out.println(content);
		}

		

		if (isLogToFile) {
			if (debugFileWriter == null) {
				try {
					
					System.out.println("create log: " + BMCIP + ".kvmlog");
					debugFileWriter = new FileWriter(BMCIP + ".kvmlog", true);
					debugBufferedWriter = new BufferedWriter(debugFileWriter);
				} catch (IOException e1) {
					e1.printStackTrace();
					// no log file: the line is not written
					return;
				}

			}

			try {

				debugBufferedWriter.write(content);
				debugBufferedWriter.newLine();
				debugBufferedWriter.flush();

			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Guarantees a trailing separator, for example "/tmp" becomes "/tmp/", so callers can
	 * concatenate names directly.
	 */
	public String getTmpDir() {
		String tempDIR = System.getProperty("java.io.tmpdir");
		if (!File.separator.equals(tempDIR.substring(tempDIR.length() - 1, tempDIR.length()))) {
			tempDIR = tempDIR + File.separator;
		}

		return tempDIR;
	}

	/**
	 * Recursive delete that ignores every result; listFiles returns null for plain files, which
	 * ends the recursion.
	 */
	void deleteDir(File file) {
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}

		file.delete();
	}

}
