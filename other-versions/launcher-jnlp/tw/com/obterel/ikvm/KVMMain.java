/*
 * Starts a remote KVM session from command-line arguments. The constructor parses flags and
 * credentials, taken either from the arguments or from a temporary file that it then deletes; it
 * also loads native libraries that match the tunnel version and CPU width, and fills an
 * InfoRepository. main runs the constructor on the calling thread, then queues run on the Swing
 * event thread. run polls the connection, checks the user and opens a Viewer. On failure, the
 * tunnel process in stunnelFolder and the BMCSecurity temp folder may be stopped and removed, and
 * the message shown depends on the OS and on admin rights.
 */
package tw.com.obterel.ikvm;

import com.supermicro.ipmi.algo.AES_CBC_128;
import com.supermicro.ipmi.algo.ByteUtility;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.Arrays;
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
import tw.com.obterel.ikvm.util.Converter;

public class KVMMain implements Runnable {
	private InfoRepository infoRepository;
	/**
	 * The title later shown by the viewer: the text after --BMCIP plus " SSL", or else the
	 * converted IP.
	 */
	String BMCIP = "";
	/**
	 * A folder name relative to the temp directory, from --stunnelFolder-; any non-blank value
	 * sets needRemoveStunnel.
	 */
	String stunnelFolder = "";
	boolean isStunnel = false;
	boolean needRemoveStunnel = false;
	boolean isReadbyFile = false;
	public static boolean isKeepStunnelFolder = false;
	public static final String STUNNEL_Folder = "BMCSecurity";

	public void LoadNativeLibrary(int stunnelVer)
	{

		// Versions 0, 5 and 9 map to 0; every other value maps to 11. For example, 15 on a 64-bit
		// JVM loads "iKVM_v11_64" and then "SharedLibrary_v11_64".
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
		}

		UIManager.getSystemLookAndFeelClassName();
		String osArch = System.getProperty("os.arch");

		try {
			// Any os.arch containing "64", such as amd64 or aarch64, selects the 64-bit library
			// names.
			if (osArch.indexOf("64") != -1) {
				if (stunnelVer == 11) {
					System.out.println("iKVM_v" + stunnelVer + "_".concat("64"));
					System.out.println("SharedLibrary_v" + stunnelVer + "_".concat("64"));
					System.loadLibrary("iKVM_v" + stunnelVer + "_".concat("64"));
					System.loadLibrary("SharedLibrary_v" + stunnelVer + "_".concat("64"));
				}
				else {
					System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("64"));
					System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("64"));
				}
			}
			else {
				if (stunnelVer == 11) {
					System.loadLibrary("iKVM_v" + stunnelVer + "_".concat("32"));
					System.loadLibrary("SharedLibrary_v" + stunnelVer + "_".concat("32"));
				}
				else {
					System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("32"));
					System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("32"));
				}
			}

			// init is reached only after both libraries load; an UnsatisfiedLinkError shows its
			// message and exits with status 1.
			RMConnection.init(ConnInfo.class, UserInfo.class);
		} catch (UnsatisfiedLinkError ule) {
			JOptionPane.showMessageDialog(null, ule.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			System.exit(1);
		}

	}

	public KVMMain(String[] args) {
		int stunnelVer = 0;

		// Each argument is tested against every prefix with startsWith. For example, "--BMCIPhost"
		// gives BMCIP "host SSL", and "--stunnelVer-15" gives 15.
		for(int i = 0; i < args.length; i++)
		{
			if(args[i].startsWith("--BMCIP"))
			{
				BMCIP = args[i].substring(7) + " SSL";
				isStunnel = true;
			}
			if(args[i].startsWith("--stunnelFolder-"))
			{
				stunnelFolder = args[i].substring(16) ;
				if (!"".equalsIgnoreCase(stunnelFolder.trim())) {
					needRemoveStunnel = true;
				}
			}
			if(args[i].startsWith("--FR"))
			{
				isReadbyFile = true;
			}
			if(args[i].startsWith("--stunnelVer-"))
			{
				stunnelVer = Integer.parseInt(args[i].substring("--stunnelVer-".length()));
			}
			if(args[i].startsWith("--keepStunnel"))
			{
				isKeepStunnelFolder = true;
			}
		}

		// When --BMCIP was given, the last argument is dropped before the positional reads, so
		// those reads assume the flag came last.
		if (!"".equals(BMCIP)) {
			args = Arrays.copyOf(args, args.length - 1);
		}

		// args[0] is both converted to the connection IP and kept as the base name of the
		// credentials file.
		String ip = Converter.toIP(args[0]);
		String fileName = args[0];
		if ("".equals(BMCIP)) {
			BMCIP = ip;
		}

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
				// Removes the four-character " SSL" suffix, so "host SSL" reads the file
				// "host.temp" in the temp directory.
				fileName = BMCIP.substring(0, BMCIP.length() - 4);
			}

			String tmpPath =  getTmpDir();
			File f = new File(tmpPath + fileName + ".temp");
			String line;
			if(!f.exists())
			{
				JOptionPane.showMessageDialog(null, "File missing, can not open KVM", "Error", JOptionPane.ERROR_MESSAGE);

			}
			try {
				BufferedReader bufferreader = new BufferedReader(new FileReader(tmpPath+ fileName + ".temp"));
				line = bufferreader.readLine();
				while(line != null)
				{
					// Keys are tested in this order and the first match wins. Each substring skips
					// the key plus one character; for example, "ID: admin" yields "admin".
					if(line.contains("ID:")){
						userName = line.substring(4);
					}
					else if(line.contains("Password:")){
						passwd = line.substring(10);
					}
					else if(line.contains("Port:")){
						port = line.substring(6);
					}
					else if (line.contains("Vm:")) {
						String vm = line.substring(4);
						companyId = Integer.parseInt(vm);
					}
					else if (line.contains("Vm_port:")) {
						vm_port = line.substring("Vm_port:".length() + 1);
					}
					else if(line.contains("Version:")){
						stunnelVer = Integer.parseInt(line.substring(9));
					}

					line = bufferreader.readLine();
				}
				bufferreader.close();
			} catch (IOException e) {
			}

			try {
				// The file is deleted only after a fixed five-second pause, then with up to five
				// attempts one second apart.
				Thread.sleep(5000);
			} catch (InterruptedException e1) {
				e1.printStackTrace();
			}
			if(f.exists()){
				// Retry deleting the credentials file a few times
				for (int i = 0; i < 5; i++) {
					if (!f.delete()) {
						try {
							Thread.sleep(1000);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
					} else break;
				}
			}
		} else {
			// Positions 1 to 4 are required, and main ensures there are at least five arguments
			// here; positions 5 to 8 fall back to defaults when absent.
			userName = args[1];
			passwd = args[2];
			hostName = args[3];
			port = args[4];
			vm_port = args.length > 5 ? args[5] : "623" ;
			companyId = args.length > 6 ? Integer.parseInt(args[6]) : 0;
			boardId = args.length > 7 ? Integer.parseInt(args[7]) : 0;
			lang = args.length > 8 ?  args[8] : "ENG";

		}
		// The libraries load only after parsing, because a "Version:" line in the file can change
		// stunnelVer.
		LoadNativeLibrary(stunnelVer);

		infoRepository = new InfoRepository();
		infoRepository.getConnInfo().setIp(ip);
		// An empty or non-numeric port, for example when the file has no "Port:" line, makes
		// parseInt throw NumberFormatException.
		infoRepository.getConnInfo().setPort(Integer.parseInt(port));
		infoRepository.getConnInfo().setHostName(hostName);
		infoRepository.getUserInfo().setUserName(userName);
		infoRepository.getUserInfo().setPassword(passwd);
		infoRepository.getUserInfo().setLanguage(lang);
		infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(vm_port));
		infoRepository.getVirtualUsbInfo().setIP(ip);
		infoRepository.getPlatformInfo().setCompanyId(companyId);
		infoRepository.getPlatformInfo().setBoardId(boardId);
	}

	public static void main(final String[] args) {
		// Without --FR the constructor reads up to args[4].
		if (args.length < 4 || (args.length < 5 && !Arrays.asList(args).contains("--FR"))) {
			JOptionPane.showMessageDialog(null, "Usage: IP USER_NAME PASSWORD PORT", "Error", JOptionPane.ERROR_MESSAGE);
			return;
		}

		KVMMain main = new KVMMain(args);

		// run executes on the event dispatch thread, so its retry sleeps and the Viewer
		// construction block that thread.
		SwingUtilities.invokeLater(main);
	}

	@Override
	public void run() {
		int retry = 0;
		int maxRetry = 10;

		boolean isSSLInstalled = false;
		String sslLogPath = System.getProperty("java.io.tmpdir") + STUNNEL_Folder +  File.separator + "sslLog.txt";

		// isSSLInstalled is true only when the sslLog.txt marker exists in the BMCSecurity temp
		// folder; without --BMCIP it stays false.
		if(isStunnel)
		{
			File tempFile = new File(sslLogPath);
			if(tempFile.exists()){
				isSSLInstalled = true;
			}
			else{
				isSSLInstalled = false;
			}
		}

		// Trace: each failure sleeps one second and increments retry. The check after the tenth
		// sleep sees retry equal to 10, shows the error and breaks, so keepActive runs at most
		// eleven times.
		while (!RMConnection.keepActive(infoRepository.getConnInfo())) {
			if (retry == maxRetry) {
				String msg = "Connection failed ";
				String title = "Error";
				if (needRemoveStunnel) {
					stopStunnel();
				}
				else {
					// The message is refined step by step. Admin rights give a plain message, and
					// so does a non-Windows OS. If the marker is absent, a non-empty result from
					// cleanBMCSecurity replaces both the message and the title.
					msg = "Administrator privilege is required to launch KVM" + "  \n" +
							"or Connection failed ";
					if (isAdmin()) {
						msg = "Connection failed";
					}

					String OS = checkOS();
					if(OS.indexOf("Windows") == -1)
					{
						msg = "Connection failed ";
					}

					if (!isSSLInstalled) {
						String returnMsg = cleanBMCSecurity();
						if (!"".equals(returnMsg)) {
							msg = returnMsg;
							title = "Please run the program as administrator";
						}
					}
				}

				JOptionPane.showMessageDialog(null, msg, title, JOptionPane.ERROR_MESSAGE);
				break;
			}

			try {
				Thread.sleep(1000);
			} catch (InterruptedException ex) {
				// Restoring the interrupt flag makes each later sleep throw at once, so the
				// remaining retries run without pausing.
				Thread.currentThread().interrupt();
			}

			retry++;
			System.out.println("Retry =" + retry);
		}

		// The session continues only while retry stays below maxRetry; after the error break, it
		// equals maxRetry.
		if(retry < maxRetry)
		{
			if (!RMConnection.checkValidUser(infoRepository.getUserInfo())) {
				if (needRemoveStunnel) {
					stopStunnel();
				}

				String msg = "Authentication failed";
				JOptionPane.showMessageDialog(null, msg, "Error", JOptionPane.ERROR_MESSAGE);
			}
			else{
				String OS = checkOS();
				// The marker is written only on Windows after a successful login, so later
				// failures there skip cleanBMCSecurity.
				if(!isSSLInstalled && (OS.indexOf("Windows") > -1))
				{
					writeLog(sslLogPath, "SSL Installed");
				}

				KVMInfoRepository repository = new KVMInfoRepository();
				System.setProperty("sun.java2d.opengl", "true");
				Viewer viewer = new Viewer(infoRepository, repository);
				// The Viewer constructor shows the frame and starts the video before it returns,
				// so the title and folder are set on a running session.
				viewer.getRemoteVideo().setTitleLabel(BMCIP);

				if(needRemoveStunnel){
					viewer.getRemoteVideo().setStunnleFolder(stunnelFolder);
				}
			}
		}
	}

	/**
	 * Returns "" on non-Windows or without --BMCIP. Otherwise it runs stop and then uninstall,
	 * waiting for each, deletes the folder, and returns a message chosen by isAdmin.
	 */
	public String cleanBMCSecurity() {
		String msg = "";

		String OS = checkOS();
		if(OS.indexOf("Windows") == -1)
		{
			return msg;
		}

		if(isStunnel)
		{
			String tempDIR = System.getProperty("java.io.tmpdir") + STUNNEL_Folder ;
			File tempFile = new File(tempDIR);
			if(tempFile.exists())
			{
				String absolutePath = tempFile + File.separator + "stunnel.exe -stop -quiet" ;
				File file = new File(absolutePath);
				String cmd = file.toString();

				try {

					// Runtime.exec splits the string on whitespace, so the text after the
					// executable path becomes its arguments.
					Process p = Runtime.getRuntime().exec(cmd);
					p.waitFor();
				} catch (Exception e)
				{
					e.printStackTrace();
				}

				absolutePath = tempFile + File.separator + "stunnel.exe -uninstall -quiet" ;
				file = new File(absolutePath);
				cmd = file.toString();

				try {

					Process p = Runtime.getRuntime().exec(cmd);
					p.waitFor();
				} catch (Exception e)
				{
					e.printStackTrace();
				}
			}

			deleteDirectory(tempFile);

			if (isAdmin()) {
				return "Connection failed";
			}

			return "Administrator privilege is required to launch KVM" + "  \n" + "or Connection fail";

		}

		return msg;
	}

	public static String checkOS() {
		// The result has the form "name:arch", so later tests for "Windows" or "64" can match
		// either part.
		return System.getProperty("os.name") + ":" + System.getProperty("os.arch");

	}

	/**
	 * Deletes children depth-first and ignores their results. The return value reflects only the
	 * final delete of the directory itself, which is false when it is missing or still holds
	 * files.
	 */
	public static boolean deleteDirectory(File directory) {
		if (directory.exists()) {
			File[] files = directory.listFiles();
			if (null != files) {
				for (int i = 0; i < files.length; i++) {
					if (files[i].isDirectory()) {
						deleteDirectory(files[i]);
					}
					else {
						files[i].delete();
					}
				}
			}
		}
		return (directory.delete());
	}

	/**
	 * Appends without a newline and ignores I/O errors.
	 */
	public static void writeLog(String filename, String msg) {
		FileWriter outs;
		try {
			outs = new FileWriter(filename, true);
			// appends new data to file
			outs.write(msg);
			outs.close();
		} catch (IOException e) {
		}
	}

	/**
	 * Converts the text with ByteUtility.toBinArray, decrypts it with AES-CBC-128 using the fixed
	 * IV and key, and builds a String with the platform default charset.
	 */
	public String decrypt(String cipherText) {

		byte[] initVector = { 0x01, 0x02, 0x03, 0x04, 0x05, 0x06, 0x07, 0x08, 0x09, 0x0A, 0x0B, 0x0C, 0x0D, 0x0E, 0x0F, 0x10 };

		byte[] key = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00};

		byte[] binArray = ByteUtility.toBinArray(cipherText);
		AES_CBC_128 algorithm = new AES_CBC_128();
		byte[] decryptedByte = algorithm.decrypt(initVector, key, binArray);
		String plainText = new String(decryptedByte);
		return plainText;
	}

	/**
	 * Probes write access by putting, removing and flushing a throwaway key in the system
	 * preferences root; any exception counts as not admin.
	 */
	public static boolean isAdmin() {
		Preferences prefs = Preferences.systemRoot();
		try {
			prefs.put("foo", "bar");
			prefs.remove("foo");
			prefs.flush();
			return true;
		}
		catch (Exception e) {
			return false;
		}
	}

	public void stopStunnel() {
		if (isKeepStunnelFolder) {
			return;
		}

		String tmp =  getTmpDir();
		// Paths are plain concatenations, so stunnelFolder must end with a separator for the
		// executable path to fall inside the folder.
		String stunnelFolderDir = tmp + stunnelFolder;
		File file = new File(stunnelFolderDir);
		String OS = checkOS();
		String stunnel="stunnel.exe";
		if(OS.indexOf("Windows")> -1)
		{
			stunnel = "stunnel.exe";
			if( file.exists() ) {

				File stunnelFile = new File(stunnelFolderDir + stunnel);
				if(stunnelFile.exists()) {
					// On Windows the process is told to exit, and after a fixed three-second wait
					// the folder is deleted; if the folder remains, this is tried once more.
					String execCmd = stunnelFolderDir + stunnel  + " -exit -quiet";
					System.out.println(execCmd);
					 try {

					Process process = Runtime.getRuntime().exec(execCmd);
					Thread.sleep(3000);

					deleteDir(file);
					if(file.exists())
					{
						 process = Runtime.getRuntime().exec(execCmd);
						 Thread.sleep(3000);
						 deleteDir(file);
					}
				 }
				 catch (Exception e) {
					e.printStackTrace();
				 }
				}
			}

			File tempDirectory = new File(tmp);
			// Every out-process*.dat file in the temp directory is removed on Windows, whether or
			// not the folder existed.
			for (File f: tempDirectory.listFiles()) {
				if (f.getName().startsWith("out-process") && f.getName().endsWith(".dat")) {
					f.delete();
				}
			}
		}
		else {

			// The executable name is "stunnel" on macOS; otherwise it depends on whether "64"
			// appears anywhere in "name:arch".
			if (OS.toLowerCase().indexOf("mac") > -1){
				stunnel = "stunnel";
			}
			else if(OS.indexOf("64") > -1)
			{
				stunnel = "stunnel64";
			}
			else{
				stunnel = "stunnel32";
			}

			 try {

				 if( file.exists() ) {

					 File stunnelFile = new File(stunnelFolderDir + stunnel);
					 if(stunnelFile.exists()) {

						 try {
						 // pkill matches the full path; killall runs only if the folder survived
						 // that attempt, and hints are printed if the folder still exists
						 // afterwards.
						 ProcessBuilder builder = new ProcessBuilder("pkill", "-f",  stunnelFolderDir +   stunnel);
						 System.out.println("pkill -f " + stunnelFolderDir +   stunnel);
						 builder.redirectErrorStream(true);

						 Process process = builder.start();

						 process.waitFor();
						 Thread.sleep(3000);
						 deleteDir(file);
						 }
							catch (Exception e1) {
								e1.printStackTrace();
							}

							 try {
								 if (file.exists()) {
								 	ProcessBuilder builder = new ProcessBuilder("killall", stunnelFolderDir + stunnel);
								 	System.out.println("killall " +  stunnelFolderDir + stunnel);
									builder.redirectErrorStream(true);
									Process process = builder.start();

									process.waitFor();
									Thread.sleep(3000);
									deleteDir(file);
								 }
							 }
							 catch (Exception e1) {
								 e1.printStackTrace();
							 }

						 if (file.exists()) {
							 System.out.println("1. Please install 'killall' command for stopping stunnel correctly.");
							 System.out.println("2. Make sure you have the right to kill process and delete files.");

						 }
					 }
				 }
			 }
			 catch (Exception e) {
					e.printStackTrace();
			 }
		}
	}

	public String getTmpDir() {
		String tempDIR = System.getProperty("java.io.tmpdir");
		// Ensures a trailing separator; for example, "/tmp" becomes "/tmp/".
		if (!File.separator.equals(tempDIR.substring(tempDIR.length()-1, tempDIR.length()))){
			 tempDIR += File.separator;
		}
		return tempDIR;
	}

	void deleteDir(File file) {
		// listFiles returns null for a plain file or a missing path, so the recursion stops there;
		// delete results are ignored.
		File[] contents = file.listFiles();
		if (contents != null) {
			for (File f : contents) {
				deleteDir(f);
			}
		}
		file.delete();
	}

}
