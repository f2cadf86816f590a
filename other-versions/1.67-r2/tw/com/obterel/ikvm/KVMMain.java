/*
 * Starts a remote KVM viewer from command-line arguments. A static initializer loads the native
 * libraries that match the JVM's architecture and initializes RMConnection with the bean classes.
 * main checks the argument count, and the constructor copies the arguments into an InfoRepository.
 * run then executes on the Swing event thread: it checks the connection and the login, then opens
 * a Viewer with that repository and a new KVMInfoRepository.
 */
package tw.com.obterel.ikvm;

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
   * Filled once by the constructor and only read afterwards by run.
   */
  private InfoRepository infoRepository;

  static {
    UIManager.getSystemLookAndFeelClassName();
    String osArch = System.getProperty("os.arch");
    try {
      // Load the native libraries matching the JVM's architecture
      if (osArch.indexOf("64") != -1) {
        // For example, an os.arch of "amd64" contains "64", so "iKVM64" and "SharedLibrary64" are
        // loaded; any other value takes the 32 suffix.
        System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("64"));
        System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("64"));
      } else {
        System.loadLibrary(KVMParam.IKVM_LIBRARY.concat("32"));
        System.loadLibrary(KVMParam.VSTORAGE_LIBRARY.concat("32"));
      }
      // If a load or this init throws UnsatisfiedLinkError, a dialog shows and the process exits
      // with status 1, so no later RMConnection call runs without the native code.
      RMConnection.init(ConnInfo.class, UserInfo.class);
    } catch (UnsatisfiedLinkError e) {
      JOptionPane.showMessageDialog(null, e.getLocalizedMessage(), "Error", JOptionPane.ERROR_MESSAGE);
      System.exit(1);
    }
  }

  /**
   * Integer.parseInt on the port and the optional numbers throws NumberFormatException for
   * non-numeric text, on the calling thread.
   */
  public KVMMain(String[] args) {
    String ip = Converter.toIP(args[0]);
    String userName = args[1];
    String password = args[2];
    String port = args[3];
    // With exactly four arguments the defaults apply: virtual USB port 623, company and board id
    // 0, and language "ENG".
    String virtualUsbPort = (args.length > 4 ? args[4] : "623");
    int companyId = (args.length > 5 ? Integer.parseInt(args[5]) : 0);
    int boardId = (args.length > 6 ? Integer.parseInt(args[6]) : 0);
    String language = (args.length > 7 ? args[7] : "ENG");
    infoRepository = new InfoRepository();
    infoRepository.getConnInfo().setIp(ip);
    infoRepository.getConnInfo().setPort(Integer.parseInt(port));
    infoRepository.getUserInfo().setUserName(userName);
    infoRepository.getUserInfo().setPassword(password);
    infoRepository.getUserInfo().setLanguage(language);
    infoRepository.getVirtualUsbInfo().setPort(Integer.parseInt(virtualUsbPort));
    infoRepository.getPlatformInfo().setCompanyId(companyId);
    infoRepository.getPlatformInfo().setBoardId(boardId);
  }

  public static void main(String[] args) {
    if (args.length < 4) {
      JOptionPane.showMessageDialog(null, "Usage: IP USER_NAME PASSWORD PORT", "Error", JOptionPane.ERROR_MESSAGE);
    } else {
      // The constructor runs on the main thread; only run is deferred to the event dispatch
      // thread.
      SwingUtilities.invokeLater(new KVMMain(args));
    }
  }

  @Override
  public void run() {
    // The user check runs only after the connection check succeeds; each failure shows one dialog
    // and opens no viewer.
    if (!RMConnection.keepActive(infoRepository.getConnInfo())) {
      JOptionPane.showMessageDialog(null, "Connection failed", "Error", JOptionPane.ERROR_MESSAGE);
    } else if (!RMConnection.checkValidUser(infoRepository.getUserInfo())) {
      JOptionPane.showMessageDialog(null, "Authentication failed", "Error", JOptionPane.ERROR_MESSAGE);
    } else {
      KVMInfoRepository repository = new KVMInfoRepository();
      System.setProperty("sun.java2d.opengl", "true");
      new Viewer(infoRepository, repository);
    }
  }
}
