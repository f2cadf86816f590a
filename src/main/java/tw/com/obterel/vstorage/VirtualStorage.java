/*
 * Builds a Swing window with one tab per virtual device (plus an upload tab) for attaching image
 * files or folders, and links its controls to native methods. Each button or combo-box listener
 * takes a reusable VSBtnEventInfo from a pool of 100, tags it with a device and action code, and
 * puts it on a bounded queue. One EventThread takes these events in order, calls the matching
 * native refresh, plug-in, plug-out or selection routine, and returns the object to the pool.
 * NFChangeGUIObject and NFGetMsgID decode packed integer codes into control enable states, combo
 * selections, the folder-mode flag and lines in the status history. The constructor runs JASWInit,
 * builds the UI, creates the pool and queue, starts the worker threads, fills the combo boxes, and
 * ends with SetVSInfo, in that order.
 */
package tw.com.obterel.vstorage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.LinkedList;
import java.util.ResourceBundle;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import javax.swing.BorderFactory;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.ikvm.ui.Viewer;
import tw.com.obterel.ikvm.util.FullScreenFileChooser;
import tw.com.obterel.vstorage.bean.VSBtnEventInfo;

/**
 * The frame is hidden rather than disposed when closed, so one instance and its running threads
 * outlive each display and ShowVSUI can show it again.
 */
public class VirtualStorage extends JFrame {

  private static final long serialVersionUID = 1L;

  /**
   * Self reference assigned only after initialize returns; windowClosing, ShowVSUI, the upload OK
   * button and the folder chooser use it, and none of them run during initialize.
   */
  private VirtualStorage pthis = null;

  /**
   * Stays null until SetVSInfo runs at the end of the constructor; SetLangIdxToVM reads the
   * language index from it, so NFGetMsgID depends on that call having happened.
   */
  private InfoRepository infoRepository = null;

  /**
   * local information
   */
  private String id = null;
  /**
   * Appended after id to form the HMAC key in GetDataIntegrity, and sent to native code with id,
   * ipaddr and port by SetVSInfo.
   */
  private String password = null;
  private String ipaddr = null;

  /**
   * Static, so every instance shares it; changeTitle and changeUILanguage append it after a space
   * to the window title.
   */
  private static String vm_java_version = "1.2 r2";
  // VM Library version
  private static String vm_lib_version = "1.1 r1";
  private int port = 0;

  /**
   * Free list of reusable event objects, filled with 100 in the constructor; listeners remove the
   * first one and EventThread adds it back after handling. At most 100 events can be outstanding,
   * and LinkedList.removeFirst throws NoSuchElementException when none is left.
   */
  private LinkedList<VSBtnEventInfo> vsbtnEventPool;
  /**
   * Carries pooled events from the listeners to EventThread; its capacity of 200 exceeds the 100
   * pooled objects, so the pool runs out before add could hit the full-queue
   * IllegalStateException.
   */
  private BlockingQueue<Object> eventQueue;

  private PlatformInfo platformInfo;
  private int platformVer;
  private Viewer parent;
  /**
   * Last language index loaded by SetLangIdxToVM; the starting value 0xFF makes the first call
   * load VMStatusString unless the repository also reports 255.
   */
  private int org_lang_idx = 0xFF;


  /**
   * Read from PlatformInfo in the constructor and passed with platformVer and boardId to JASWInit.
   */
  int companyId;
  int boardId;

  /**
   * Fixed queue bound handed to ArrayBlockingQueue; the queue never grows past it.
   */
  private static final int EVENT_CAPACITY = 200;

  /**
   * Device codes in VSBtnEventInfo are 1-based, while EventThread and the constructor pass 0, 1
   * and 2 to the native methods; for example DEVICE2 events become native calls with devIdx 1.
   */
  private static final int DEVICE1 = 1;
  private static final int DEVICE2 = 2;
  private static final int DEVICE3 = 3;
  private static final int UPLOAD = 4;

  /**
   * Action codes stored in each event and switched on by EventThread; REFRESH (1) is also passed
   * as the en argument of RefreshDevCBContents in the constructor, while EventThread passes 0.
   */
  private static final int REFRESH = 1;
  private static final int PLUGIN = 2;
  private static final int PLUGOUT = 3;
  private static final int OPIMGFILE = 4;
  private static final int UPLOADIMG = 5;
  private static final int PLUGOUTIMG = 6;
  private static final int CB_SELECT = 7;

  /**
   * The top three bits of a packed code (mask 0xE0000000) select the device: 0, 0x20000000 or
   * 0x40000000 for devices 1 to 3. NFChangeGUIObject and NFGetMsgID both use this layout.
   */
  private static final int GUI_OBJ_DEV1 = 0x00000000;
  private static final int GUI_OBJ_DEV2 = 0x20000000;
  private static final int GUI_OBJ_DEV3 = 0x40000000;

  /**
   * Low bits are per-control enable flags tested by NFChangeGUIObject. GUI_OBJ_OPEN_DEV_FILE_MF_EN
   * (0x200) switches the open-file action to folder selection.
   */
  private static final int GUI_OBJ_PLUGIN = 0x00000001;
  private static final int GUI_OBJ_PLUGOUT = 0x00000002;
  private static final int GUI_OBJ_REFRESH = 0x00000004;
  private static final int GUI_OBJ_OPEN_DEV_FILE_MF_EN = 0x00000200;
  private static final int GUI_OBJ_OK = 0x00000008;
  private static final int GUI_OBJ_CB = 0x00000010;
  private static final int GUI_OBJ_FILE_PATH_FIELD = 0x00000020;
  private static final int GUI_OBJ_OPEN_DEV_FILE = 0x00000040;
  /**
   * When this bit is set, NFChangeGUIObject also moves the combo selection to the index packed
   * under MASK_CB_IDX.
   */
  private static final int GUI_OBJ_SET_CB_IDX = 0x00000080;

  private static final int GUI_OBJ_DEV_NAME = 0x00000100;

  /**
   * Bits 23 to 28 hold a combo index, giving 0 to 63 after the shift by 23; example: 0x20000000 |
   * (5 << 23) | 0x80 | 0x10 selects item 5 of device 2 and leaves its combo enabled.
   */
  private static final int MASK_CB_IDX = 0x1F800000;
  /**
   * Length of each name array handed to RefreshDevCBContents; filling stops at the first null, so
   * a combo lists at most 512 names.
   */
  private static final int MAX_CB_IDX = 512;

  /**
   * Standard JCA algorithm name for HMAC with SHA-1, used for both the key spec and the Mac
   * instance.
   */
  private static final String HMAC_SHA1 = "HmacSHA1";

  private JPanel jvsuiContentPane = null;
  private JTabbedPane jAllDevTPane = null;

  private JPanel jDevHealthPanel = null;
  private JScrollPane jMsgScreenScrollPane = null;

  private JTextArea jMsgScreenTextArea = null;
  /**
   * Ends each status line in NFGetMsgID; its single character enters the caret arithmetic there.
   */
  private final static String newline = "\n";

  /**
   * Initial captions only: reloadText and changeUILanguage overwrite the visible text, and they
   * also reassign the device-name strings, so NFGetMsgID prefixes messages with the current tab
   * titles.
   */
  private String s_gui_mt = "Plug In";
  private String s_gui_unmt = "Plug Out";
  private String s_gui_refresh = "Refresh";
  private String s_gui_ok = "OK";
  private String s_gui_name_dev1 = "Device 1";
  private String s_gui_name_dev2 = "Device 2";
  private String s_gui_name_dev3 = "Device 3";

  /**
   * 1 when the latest NFChangeGUIObject code had bit 0x200 set, else 0. EventThread reads it on
   * each OPIMGFILE event to choose a folder chooser over an image-file chooser; it is one flag for
   * all devices, and the latest code wins.
   */
  private int MountFolder_en = 0;

  // Device 1 controls
  private JButton jBtOpFileDev1 = null;
  private JButton jBtRefreshDev1 = null;
  private JButton jBtPlugInDev1 = null;
  private JButton jBtPlugOutDev1 = null;
  private JButton jBtOKDev1 = null;
  /**
   * Filled with names from native code; its selected index is what PLUGIN, PLUGOUT and CB_SELECT
   * pass to native methods for device 1.
   */
  private JComboBox jCBDev1 = null;
  private JLabel jLabDevHealthHeaderDev1 = null;
  private JLabel jLabPicDev1 = null;
  private JLabel jLabLDTSelHeaderDev1 = null;
  private JLabel jLabFileHeaderDev1 = null;
  private JPanel jDevPanelDev1 = null;
  private JPanel jSetPanelDev1 = null;
  /**
   * Holds the path that PLUGIN sends to native code; it is filled only by the choosers in
   * EventThread.
   */
  private JTextField jTFDev1 = null;

  // Device 2 controls
  private JButton jBtOpFileDev2 = null;
  private JButton jBtRefreshDev2 = null;
  private JButton jBtPlugInDev2 = null;
  private JButton jBtPlugOutDev2 = null;
  private JButton jBtOKDev2 = null;
  private JComboBox jCBDev2 = null;
  private JLabel jLabDevHealthHeaderDev2 = null;
  private JLabel jLabPicDev2 = null;
  private JLabel jLabLDTSelHeaderDev2 = null;
  private JLabel jLabFileHeaderDev2 = null;
  private JPanel jDevPanelDev2 = null;
  private JPanel jSetPanelDev2 = null;
  private JTextField jTFDev2 = null;

  // Device 3 controls
  private JButton jBtOpFileDev3 = null;
  private JButton jBtRefreshDev3 = null;
  private JButton jBtPlugInDev3 = null;
  private JButton jBtPlugOutDev3 = null;
  private JButton jBtOKDev3 = null;
  private JComboBox jCBDev3 = null;
  private JLabel jLabDevHealthHeaderDev3 = null;
  private JLabel jLabPicDev3 = null;
  private JLabel jLabLDTSelHeaderDev3 = null;
  private JLabel jLabFileHeaderDev3 = null;
  private JPanel jDevPanelDev3 = null;
  private JPanel jSetPanelDev3 = null;
  private JTextField jTFDev3 = null;
  // Image upload controls
  private JButton jBtOpFileUpload = null;
  private JButton jBtIMAUpload = null;
  private JButton jBtPlugOutUpload = null;
  private JButton jBtOKUpload = null;
  private JLabel jLabFileHeaderUpload = null;
  private JPanel jUploadPanel = null;
  private JPanel jSetUploadPanel = null;
  /**
   * The only path field that is editable, so an upload path can be typed as well as chosen.
   */
  private JTextField jTFUpload = null;

  /**
   * Worker threads started in the constructor: the Dev threads each make one native call, while
   * the message and GUI-object threads call their native routines in endless loops.
   */
  private Thread dev1thread;
  private Thread dev2thread;
  private Thread dev3thread;
  private Thread eventThread;
  private Thread showmsgThread;
  private Thread ChangeGUIObjectThread;
  private Thread CheckDevExistThread;
  /**
   * Native: fills names from index 0 for device devIdx (0 to 2); every caller treats the first
   * null entry as the end of the list.
   */
  public native void RefreshDevCBContents(int devIdx, int en, String[] names);
  /**
   * Native: receives the 0-based device, the path from the device's text field, the combo index
   * (named cblen) and the selected item text.
   */
  public native void VUSPlugIn(int devIdx, String path, int cblen, String name);
  public native void VUSPlugOut(int devIdx, int cblen);
  /**
   * Native: receives the 0-based device and the combo's selected index, which is -1 when the combo
   * is empty.
   */
  public native void ChangeCBSelect(int devIdx, int cblen);
  public native void JThterminate();
  /**
   * Native: called first in the constructor, before any component or thread exists.
   */
  public native void JASWInit(int platformVer, int companyID, int boardID);
  /**
   * Native: receives the user name, password, IP and port from SetVSInfo.
   */
  public native void JASetUNamePwdIPPort(String Username, String Pwd, String IP, int port);
  /**
   * Native entry points, each run on its own Java thread through the small Runnable wrappers near
   * the end of the class.
   */
  public native void StartDev1Thread();
  public native void StartDev2Thread();
  public native void StartDev3Thread();
  public native void StartShowMsgThread();
  public native void StartChangeGUIObjectThread();
  public native void StartCheckDevExistThread();
  public native void StartGetDevHealthStatusThread();
  public native void ResetLANDisconnect();


  /**
   * VMStatusString ---> content of connection status message. NFGetMsgID ---> show the corresponding connection status message.
   */
  String[] VMStatusString;
  /**
   * Holds the last array passed to changeUILanguage.
   */
  String[] VMUIString;


  /**
   * Computes HMAC-SHA1 over the first str_len bytes of buf, keyed with the bytes of id followed by
   * password in the platform default charset, and returns the 20-byte digest. Example: str_len 4
   * with a 10-byte buf signs only bytes 0 to 3.
   */
  public byte[] GetDataIntegrity(int str_len, byte[] buf) throws InvalidKeyException, NoSuchAlgorithmException {
    String id_pw = id + password;
    byte[] keyString = id_pw.getBytes();
    // The copy trims buf to exactly str_len bytes; System.arraycopy throws
    // IndexOutOfBoundsException when str_len is negative or larger than buf.length.
    byte[] str = new byte[str_len];
    System.arraycopy(buf, 0, str, 0, str_len);

    SecretKeySpec key = new SecretKeySpec(keyString, HMAC_SHA1);

    // A new Mac per call keeps calls independent; getInstance throws the declared
    // NoSuchAlgorithmException when no provider offers HmacSHA1.
    Mac mac = Mac.getInstance(HMAC_SHA1);
    mac.init(key);
    byte[] digest = mac.doFinal(str);
    return digest;
  }

  /**
   * Overwrites the static vm_lib_version, which every instance shares.
   */
  public void NFFillVMVersion(String ver) {
    vm_lib_version = ver;
  }

  public void NFGetVMCount(int VMCount) {
  }

  /**
   * Decodes one packed code into enable states for one device's open-file, plug-in, plug-out,
   * refresh and combo controls, plus an optional combo selection and the shared folder-mode flag.
   * Each flag enables its control when 1 and disables it when 0, so a code must carry every flag
   * that should stay on: 0x00000005 enables plug-in and refresh of device 1 and disables its other
   * controls and folder mode. The device bits must name one of the three devices, because the
   * chosen controls are then used without a null check.
   */
  public void NFChangeGUIObject(int guiObject) {
    JButton jbt_openfile = null;
    JButton jbt_plugin = null;
    JButton jbt_plugout = null;
    JButton jbt_refresh = null;
    JComboBox jcb = null;

    // Device 1 is the zero value, so any code with its top three bits clear addresses device 1.
    if ((guiObject & 0xE0000000) == GUI_OBJ_DEV1) {
      jbt_openfile = jBtOpFileDev1;
      jbt_plugin = jBtPlugInDev1;
      jbt_plugout = jBtPlugOutDev1;
      jbt_refresh = jBtRefreshDev1;
      jcb = jCBDev1;
    } else if ((guiObject & 0xE0000000) == GUI_OBJ_DEV2) {
      jbt_openfile = jBtOpFileDev2;
      jbt_plugin = jBtPlugInDev2;
      jbt_plugout = jBtPlugOutDev2;
      jbt_refresh = jBtRefreshDev2;
      jcb = jCBDev2;
    } else if ((guiObject & 0xE0000000) == GUI_OBJ_DEV3) {
      jbt_openfile = jBtOpFileDev3;
      jbt_plugin = jBtPlugInDev3;
      jbt_plugout = jBtPlugOutDev3;
      jbt_refresh = jBtRefreshDev3;
      jcb = jCBDev3;
    }

    // The open-file button follows the GUI_OBJ_FILE_PATH_FIELD bit (0x20).
    jbt_openfile.setEnabled((guiObject & GUI_OBJ_FILE_PATH_FIELD) == GUI_OBJ_FILE_PATH_FIELD);
    jbt_plugin.setEnabled((guiObject & GUI_OBJ_PLUGIN) == GUI_OBJ_PLUGIN);
    jbt_plugout.setEnabled((guiObject & GUI_OBJ_PLUGOUT) == GUI_OBJ_PLUGOUT);
    jbt_refresh.setEnabled((guiObject & GUI_OBJ_REFRESH) == GUI_OBJ_REFRESH);
    jcb.setEnabled((guiObject & GUI_OBJ_CB) == GUI_OBJ_CB);

    // The packed index must be below the combo's item count, or JComboBox throws
    // IllegalArgumentException; setting it fires the combo listener, which queues a CB_SELECT that
    // reaches ChangeCBSelect.
    if ((guiObject & GUI_OBJ_SET_CB_IDX) == GUI_OBJ_SET_CB_IDX) {
      jcb.setSelectedIndex((guiObject & MASK_CB_IDX) >> 23);
    }

    // Recomputed on every call, so any code without bit 0x200 turns folder mode off for all
    // devices.
    MountFolder_en = (guiObject & GUI_OBJ_OPEN_DEV_FILE_MF_EN) == GUI_OBJ_OPEN_DEV_FILE_MF_EN ? 1 : 0;
  }

  /**
   * Appends one line to the history: a device-name prefix chosen by the top three bits, then the
   * VMStatusString entry at the index held in the low 29 bits. Example: 0x20000003 writes the
   * device-2 tab name, " :", and entry 3.
   */
  public void NFGetMsgID(int symbol) {
    int msgidx = symbol & 0x1FFFFFFF;
    int deviceidx = symbol & 0xE0000000;

    // Runs first so VMStatusString matches the current language before it is indexed; it reads
    // infoRepository, which SetVSInfo sets.
    SetLangIdxToVM();

    // Codes whose top bits name none of the three devices get no prefix, but their message is
    // still appended.
    if (deviceidx == GUI_OBJ_DEV1) {
      jMsgScreenTextArea.append(s_gui_name_dev1 + " :");
    } else if (deviceidx == GUI_OBJ_DEV2) {
      jMsgScreenTextArea.append(s_gui_name_dev2 + " :");
    } else if (deviceidx == GUI_OBJ_DEV3) {
      jMsgScreenTextArea.append(s_gui_name_dev3 + " :");
    }

    // msgidx must lie inside VMStatusString, or the array access throws
    // ArrayIndexOutOfBoundsException.
    jMsgScreenTextArea.append(VMStatusString[msgidx] + newline);
    // The caret goes to the text length minus the message length, one character past the message
    // start because of the newline: with 20 characters before the message and a 10-character
    // message, the length is 31 and the caret lands at 21, scrolling the newest line into view.
    jMsgScreenTextArea.setCaretPosition(jMsgScreenTextArea.getText().length()-VMStatusString[msgidx].length());
  }

  /**
   * Copies credentials, endpoint and platform identifiers out of the repository, then sets up
   * native state, UI, event plumbing and threads in the order the steps below depend on.
   */
  public VirtualStorage(Viewer parent, InfoRepository _infoRepository) {
    this.parent = parent;

    platformInfo = _infoRepository.getPlatformInfo();
    id = _infoRepository.getUserInfo().getUserName();
    password = _infoRepository.getUserInfo().getPassword();
    ipaddr = _infoRepository.getVirtualUsbInfo().getIP();
    port = _infoRepository.getVirtualUsbInfo().getPort();
    platformVer = platformInfo.getPlatformVer();
    companyId = platformInfo.getCompanyId();
    boardId = platformInfo.getBoardId();

    // Native initialisation comes before the UI is built and before any native thread starts.
    JASWInit(platformVer, companyId, boardId);
    // Builds every component and applies bundle text; pthis is assigned only afterwards, so
    // nothing reached during initialize may go through it.
    this.initialize();
    pthis = this;
    // Pool and queue must exist before the combo boxes are filled below: clearing a JComboBox or
    // adding its first item can change the selection and fire its listener, which draws from the
    // pool and adds to the queue.
    vsbtnEventPool = new LinkedList<VSBtnEventInfo>();

    for (int i = 0; i < 100; i++) {
      vsbtnEventPool.add(new VSBtnEventInfo());
    }

    // The unfair mode is enough because only EventThread takes from the queue.
    eventQueue = new ArrayBlockingQueue<Object>(EVENT_CAPACITY, false);

    // Started before the combo boxes are filled, so the selection events raised by filling are
    // taken from the queue and their pool objects come back.
    eventThread = new Thread(new EventThread());
    eventThread.start();

    showmsgThread = new Thread(new ShowMsgThread());
    showmsgThread.start();

    ChangeGUIObjectThread = new Thread(new C_GUIObjectThreadThread());
    ChangeGUIObjectThread.start();

    CheckDevExistThread = new Thread(new C_DevExistThread());
    CheckDevExistThread.start();

    // One 512-slot array per device; native code writes names from the start and the slots it
    // leaves null end the list.
    String s_names_dev1[] = new String[MAX_CB_IDX];
    String s_names_dev2[] = new String[MAX_CB_IDX];
    String s_names_dev3[] = new String[MAX_CB_IDX];
    int i = 0;

    // Device indexes passed to native code are 0-based here; the en argument is REFRESH (1), while
    // refreshes from EventThread pass 0.
    RefreshDevCBContents(0, REFRESH, s_names_dev1);
    jCBDev1.removeAllItems();

    // Copies names until the first null; a native result with no names leaves the combo empty.
    for (i = 0; i < s_names_dev1.length; i++) {
      if (s_names_dev1[i] != null) {
        jCBDev1.addItem(s_names_dev1[i]);
      } else {
        break;
      }
    }

    RefreshDevCBContents(1, REFRESH, s_names_dev2);
    jCBDev2.removeAllItems();

    for (i = 0; i < s_names_dev2.length; i++) {
      if (s_names_dev2[i] != null) {
        jCBDev2.addItem(s_names_dev2[i]);
      } else {
        break;
      }
    }

    RefreshDevCBContents(2, REFRESH, s_names_dev3);
    jCBDev3.removeAllItems();

    for (i = 0; i < s_names_dev3.length; i++) {
      if (s_names_dev3[i] != null) {
        jCBDev3.addItem(s_names_dev3[i]);
      } else {
        break;
      }
    }

    // Device threads start only after each combo box holds its initial list.
    dev1thread = new Thread(new Dev1Thread());
    dev1thread.start();

    dev2thread = new Thread(new Dev2Thread());
    dev2thread.start();

    dev3thread = new Thread(new Dev3Thread());
    dev3thread.start();

    // Credentials reach native code last, after every thread above is running; this call also
    // removes the tabs that the platform does not use.
    SetVSInfo(_infoRepository);
  }

  /**
   * Keeps the repository for later language lookups, sends id, password, IP and port to native
   * code, and trims tabs by platform: the upload tab goes for both listed groups and the device-3
   * tab only for the first. The lazy getters return the cached panels already in the pane, which
   * remove needs to find them.
   */
  public void SetVSInfo(InfoRepository _infoRepository) {
    infoRepository = _infoRepository;

    JASetUNamePwdIPPort(id, password, ipaddr, port);

    if ((platformVer == PlatformInfo.WPCM450) || (platformVer == 97)) {
      jAllDevTPane.remove(getJDevPanelDev3());
      jAllDevTPane.remove(getJUploadPanel());
    } else if ((platformVer == PlatformInfo.AST2050) || (platformVer == PlatformInfo.AST2100) || (platformVer == 96)) {
      jAllDevTPane.remove(getJUploadPanel());
    }
  }

  /**
   * Static, so callers can read the version without an instance.
   */
  public static String GetVSVersion() {
    return vm_java_version;
  }

  /**
   * Reopens the frame; closing only hid it, so the same components, lists and threads are still in
   * place.
   */
  public void ShowVSUI() {
    pthis.setVisible(true);
  }

  public void VS_Terminate() {
    JThterminate();
  }

  public void VSReset_LANDisconnect() {
    ResetLANDisconnect();
  }

  /**
   * Sets up a fixed 630 by 360 frame whose content pane uses absolute positions, so the bounds set
   * below are in pixels and resizing one component may mean moving others.
   */
  private void initialize() {
    this.setSize(630, 360);
    this.setDefaultCloseOperation(HIDE_ON_CLOSE);
    this.setResizable(false);
    this.setContentPane(getJVSUIContentPane());
    // A placeholder title; reloadText replaces it a few lines later with the bundle's title.
    changeTitle("Virtual Storage");
    // Hides through pthis as well as by HIDE_ON_CLOSE; either way the frame is kept for ShowVSUI.
    this.addWindowListener(new java.awt.event.WindowAdapter() {
      public void windowClosing(java.awt.event.WindowEvent e) {
        pthis.setVisible(false);
      }
    });

    // Must follow setContentPane, because reloadText writes into panels, labels and buttons that
    // the getters create.
    reloadText();
  }

  private void changeTitle(String appName) {
    this.setTitle(appName + " " + vm_java_version);
  }

  /**
   * Lazily builds the root panel once; with a null layout, the tab pane and history pane sit at
   * their own fixed bounds.
   */
  private JPanel getJVSUIContentPane() {
    if (jvsuiContentPane == null) {
      jvsuiContentPane = new JPanel();
      jvsuiContentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      jvsuiContentPane.setLayout(null);

      jvsuiContentPane.add(getJAllDevTPane(), null);
      jvsuiContentPane.add(getJMsgScreenPanel(), null);
    }

    return jvsuiContentPane;
  }

  /**
   * This method initializes jAllDevTPane
   *
   * @return JTabbedPane
   */
  public JTabbedPane getJAllDevTPane() {
    // Tab order matters: reloadText and changeUILanguage set titles by index 0 to 2 for devices 1
    // to 3, with upload at index 3 until SetVSInfo removes tabs.
    if (jAllDevTPane == null) {
      jAllDevTPane = new JTabbedPane();
      jAllDevTPane.setBounds(new Rectangle(10, 11, 602, 174));
      jAllDevTPane.addTab(s_gui_name_dev1, null, getJDevPanelDev1(), null);
      jAllDevTPane.addTab(s_gui_name_dev2, null, getJDevPanelDev2(), null);
      jAllDevTPane.addTab(s_gui_name_dev3, null, getJDevPanelDev3(), null);
      jAllDevTPane.addTab("Upload IMA", null, getJUploadPanel(), null);
    }

    return jAllDevTPane;
  }

  /**
   * This method initializes jDevHealthPanel
   *
   * @return JPanel
   */
  private JPanel getJDevHealthPanel() {
    // Lazily lays out three header labels with an empty icon label beside each, at fixed pixel
    // positions inside a titled panel.
    if (jDevHealthPanel == null) {
      jLabPicDev3 = new JLabel();
      jLabPicDev3.setBounds(new Rectangle(121, 86, 18, 20));
      jLabPicDev3.setText("");
      jLabPicDev2 = new JLabel();
      jLabPicDev2.setBounds(new Rectangle(121, 64, 18, 20));
      jLabPicDev2.setText("");
      jLabPicDev1 = new JLabel();
      jLabPicDev1.setBounds(new Rectangle(121, 41, 18, 20));
      jLabPicDev1.setText("");
      jLabDevHealthHeaderDev3 = new JLabel();
      jLabDevHealthHeaderDev3.setText("Device 3 Health");
      jLabDevHealthHeaderDev3.setBounds(new Rectangle(20, 84, 100, 18));
      jLabDevHealthHeaderDev2 = new JLabel();
      jLabDevHealthHeaderDev2.setText("Device 2 Health");
      jLabDevHealthHeaderDev2.setBounds(new Rectangle(20, 63, 100, 18));
      jLabDevHealthHeaderDev1 = new JLabel();
      jLabDevHealthHeaderDev1.setText("Device 1 Health");
      jLabDevHealthHeaderDev1.setBounds(new Rectangle(20, 44, 100, 18));
      jDevHealthPanel = new JPanel();
      jDevHealthPanel.setLayout(null);
      jDevHealthPanel.setBounds(new Rectangle(10, 189, 177, 132));
      jDevHealthPanel.setBorder(BorderFactory.createTitledBorder(null, "Device Health",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
                java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jDevHealthPanel.add(jLabDevHealthHeaderDev1, null);
      jDevHealthPanel.add(jLabDevHealthHeaderDev2, null);
      jDevHealthPanel.add(jLabDevHealthHeaderDev3, null);
      jDevHealthPanel.add(jLabPicDev1, null);
      jDevHealthPanel.add(jLabPicDev2, null);
      jDevHealthPanel.add(jLabPicDev3, null);
    }

    return jDevHealthPanel;
  }

  /**
   * This method initializes jMsgScreenPanel
   *
   * @return JScrollPane
   */
  public JScrollPane getJMsgScreenPanel() {
    // Both scrollbars always show, and the viewport wraps the text area that NFGetMsgID appends
    // to.
    if (jMsgScreenScrollPane == null) {
      jMsgScreenScrollPane = new JScrollPane();
      jMsgScreenScrollPane.setBounds(new Rectangle(194, 190, 420, 131));
      jMsgScreenScrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS);
      jMsgScreenScrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_ALWAYS);
      jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null,
            "Connection Status History",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jMsgScreenScrollPane.setViewportView(getMsgScreenJTextArea());
    }

    return jMsgScreenScrollPane;
  }

  private JTextArea getMsgScreenJTextArea() {
    if (jMsgScreenTextArea == null) {
      jMsgScreenTextArea = new JTextArea();
      // Read-only, so the history changes only through NFGetMsgID's appends.
      jMsgScreenTextArea.setEditable(false);
    }

    return jMsgScreenTextArea;
  }

  /**
   * This method reloads text from resource bundle, such as title, etc. The method is invoked both in initiation time and the time that reloads.
   */
  public void reloadText() {
    // ResourceBundle.getString throws MissingResourceException for any absent key, which stops the
    // update at that point and leaves later labels unchanged.
    ResourceBundle bundle = ResourceBundle.getBundle("tw.com.obterel.ikvm.impl.huawei.bundle.VirtualMediaFrameStrings");
    changeTitle(bundle.getString("title"));
    ((TitledBorder) jSetPanelDev1.getBorder()).setTitle(bundle.getString("panel.dev1"));
    ((TitledBorder) jSetPanelDev2.getBorder()).setTitle(bundle.getString("panel.dev2"));
    ((TitledBorder) jSetPanelDev3.getBorder()).setTitle(bundle.getString("panel.dev3"));
    // The history pane gets a fresh TitledBorder, while the three settings panels have their
    // existing borders retitled.
    jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null, bundle.getString("panel.history"),
          javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
          javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
            java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
    jLabLDTSelHeaderDev1.setText(bundle.getString("label.devType"));
    jLabLDTSelHeaderDev2.setText(bundle.getString("label.devType"));
    jLabLDTSelHeaderDev3.setText(bundle.getString("label.devType"));
    jLabFileHeaderDev1.setText(bundle.getString("label.filePath"));
    jLabFileHeaderDev2.setText(bundle.getString("label.filePath"));
    jLabFileHeaderDev3.setText(bundle.getString("label.filePath"));
    jBtPlugInDev1.setText(bundle.getString("button.plugin"));
    jBtPlugInDev2.setText(bundle.getString("button.plugin"));
    jBtPlugInDev3.setText(bundle.getString("button.plugin"));
    jBtPlugOutDev1.setText(bundle.getString("button.plugout"));
    jBtPlugOutDev2.setText(bundle.getString("button.plugout"));
    jBtPlugOutDev3.setText(bundle.getString("button.plugout"));
    jBtOpFileDev1.setText(bundle.getString("button.openImage"));
    jBtOpFileDev2.setText(bundle.getString("button.openImage"));
    jBtOpFileDev3.setText(bundle.getString("button.openImage"));
    jBtRefreshDev1.setText(bundle.getString("button.refresh"));
    jBtRefreshDev2.setText(bundle.getString("button.refresh"));
    jBtRefreshDev3.setText(bundle.getString("button.refresh"));
    jBtOKDev1.setText(bundle.getString("button.ok"));
    jBtOKDev2.setText(bundle.getString("button.ok"));
    jBtOKDev3.setText(bundle.getString("button.ok"));
    // Indexes 0 to 2 assume the first three tabs are the device panels, which holds during
    // initialize while all four tabs exist.
    jAllDevTPane.setTitleAt(0, bundle.getString("tab.dev1"));
    jAllDevTPane.setTitleAt(1, bundle.getString("tab.dev2"));
    jAllDevTPane.setTitleAt(2, bundle.getString("tab.dev3"));
    // Copies the tab titles into the strings that NFGetMsgID uses as message prefixes.
    s_gui_name_dev1 = bundle.getString("tab.dev1");
    s_gui_name_dev2 = bundle.getString("tab.dev2");
    s_gui_name_dev3 = bundle.getString("tab.dev3");
  }

  /**
   * Applies captions from a caller-supplied array by fixed indexes: the first branch reads up to
   * index 72, the second up to 116, and the title uses 68, so the array must have at least 73 or
   * 117 entries respectively. Platforms in neither group get only the title change.
   */
  public void changeUILanguage(String strs[]) {
    VMUIString = strs;

    if ((platformVer == PlatformInfo.WPCM450) || (platformVer == 97)) {
      jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(null, strs[31],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(null, strs[32],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null, strs[37],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jLabLDTSelHeaderDev1.setText(strs[33]);
      jLabLDTSelHeaderDev2.setText(strs[33]);
      jLabFileHeaderDev1.setText(strs[39]);
      jLabFileHeaderDev2.setText(strs[39]);
      jBtPlugInDev1.setText(strs[35]);
      jBtPlugInDev2.setText(strs[35]);
      jBtPlugOutDev1.setText(strs[72]);
      jBtPlugOutDev2.setText(strs[72]);
      jBtOpFileDev1.setText(strs[38]);
      jBtOpFileDev2.setText(strs[38]);
      jBtRefreshDev1.setText(strs[41]);
      jBtRefreshDev2.setText(strs[41]);
      jBtOKDev1.setText(strs[42]);
      jBtOKDev2.setText(strs[42]);

      // addTab with a panel already in the pane removes its old tab and appends it again with the
      // new title; the device-3 panel is not added here, so it stays out for this platform group.
      jAllDevTPane.addTab(strs[70], null, getJDevPanelDev1(), null);
      jAllDevTPane.addTab(strs[71], null, getJDevPanelDev2(), null);

      s_gui_name_dev1 = strs[70];
      s_gui_name_dev2 = strs[71];
    } else if ((platformVer == PlatformInfo.AST2050) || (platformVer == PlatformInfo.AST2100) || (platformVer == 96)) {
      jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(null, strs[31],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(null, strs[32],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jSetPanelDev3.setBorder(BorderFactory.createTitledBorder(null, strs[113],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(null, strs[37],
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));
      jLabLDTSelHeaderDev1.setText(strs[33]);
      jLabLDTSelHeaderDev2.setText(strs[33]);
      jLabLDTSelHeaderDev3.setText(strs[33]);
      jLabFileHeaderDev1.setText(strs[39]);
      jLabFileHeaderDev2.setText(strs[39]);
      jLabFileHeaderDev3.setText(strs[39]);
      jBtPlugInDev1.setText(strs[35]);
      jBtPlugInDev2.setText(strs[35]);
      jBtPlugInDev3.setText(strs[35]);
      jBtPlugOutDev1.setText(strs[72]);
      jBtPlugOutDev2.setText(strs[72]);
      jBtPlugOutDev3.setText(strs[72]);
      jBtOpFileDev1.setText(strs[38]);
      jBtOpFileDev2.setText(strs[38]);
      jBtOpFileDev3.setText(strs[38]);
      jBtRefreshDev1.setText(strs[41]);
      jBtRefreshDev2.setText(strs[41]);
      jBtRefreshDev3.setText(strs[41]);
      jBtOKDev1.setText(strs[42]);
      jBtOKDev2.setText(strs[42]);
      jBtOKDev3.setText(strs[42]);

      jAllDevTPane.addTab(strs[114], null, getJDevPanelDev1(), null);
      jAllDevTPane.addTab(strs[115], null, getJDevPanelDev2(), null);
      jAllDevTPane.addTab(strs[116], null, getJDevPanelDev3(), null);
      s_gui_name_dev1 = strs[114];
      s_gui_name_dev2 = strs[115];
      s_gui_name_dev3 = strs[116];
    }

    // Runs for every platform, including those that match neither branch above.
    this.setTitle(strs[68] + " " + vm_java_version);
  }

  /**
   * Reloads VMStatusString only when the repository's language index differs from the cached one,
   * so repeated messages in one language fetch the array once.
   */
  public void SetLangIdxToVM() {
    int lang_idx = infoRepository.getLangIdx();

    if (org_lang_idx != lang_idx) {
      org_lang_idx = lang_idx;

      // Indexes 0 and 7 use the lookup that takes the index; every other value uses the
      // parameterless lookup.
      if ((lang_idx == 0) || (lang_idx == 7)) {
        VMStatusString = infoRepository.getVMStatusString(lang_idx);
      } else {
        VMStatusString = infoRepository.getVMStatusString();
      }
    }
  }

  /**
   * Device tab layout: settings panel on top, then refresh, plug-in, plug-out and OK buttons in a
   * row at y 106, starting at x 39 and spaced 139 pixels apart.
   */
  private JPanel getJDevPanelDev1() {
    if (jDevPanelDev1 == null) {
      jDevPanelDev1 = new JPanel();
      jDevPanelDev1.setLayout(null);
      jDevPanelDev1.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      jDevPanelDev1.add(getJSetPanelDev1(), null);
      jDevPanelDev1.add(getJBTRefreshDev1(), null);
      jDevPanelDev1.add(getJBTPlugInDev1(), null);
      jDevPanelDev1.add(getJBTPlugOutDev1(), null);
      jDevPanelDev1.add(getJBTOKDev1(), null);
    }

    return jDevPanelDev1;
  }

  /**
   * The labels are created before the panel so the panel can add them directly; reloadText and
   * changeUILanguage later replace their text.
   */
  private JPanel getJSetPanelDev1() {
    if (jSetPanelDev1 == null) {
      jLabFileHeaderDev1 = new JLabel();
      jLabFileHeaderDev1.setText("Image Filename and Full Path");
      jLabFileHeaderDev1.setBounds(new Rectangle(216, 27, 228, 18));
      jLabLDTSelHeaderDev1 = new JLabel();
      jLabLDTSelHeaderDev1.setText("Logical Drive Type");
      jLabLDTSelHeaderDev1.setBounds(new Rectangle(17, 27, 168, 18));
      jSetPanelDev1 = new JPanel();
      jSetPanelDev1.setLayout(null);
      jSetPanelDev1.setBounds(new Rectangle(9, 7, 578, 92));
      jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(null, "Setting for Device 1",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));

      jSetPanelDev1.add(jLabLDTSelHeaderDev1, null);
      jSetPanelDev1.add(jLabFileHeaderDev1, null);
      jSetPanelDev1.add(getJCBDev1(), null);
      jSetPanelDev1.add(getJTFDev1(), null);
      jSetPanelDev1.add(getJBtOpFileDev1(), null);
    }

    return jSetPanelDev1;
  }

  private JComboBox getJCBDev1() {
    if (jCBDev1 == null) {
      jCBDev1 = new JComboBox();
      jCBDev1.setBounds(new Rectangle(17, 49, 140, 23));
      // Fires on user selection and also on programmatic changes such as filling the list, each
      // time queuing a CB_SELECT that EventThread turns into ChangeCBSelect(0, index).
      jCBDev1.addActionListener(new ActionListener() { // jCBDev1
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE1, CB_SELECT);

            eventQueue.add(vsbei);
          }
        });
    }

    return jCBDev1;
  }

  private JTextField getJTFDev1() {
    if (jTFDev1 == null) {
      jTFDev1 = new JTextField();
      jTFDev1.setBounds(new Rectangle(182, 49, 268, 23));
      // Disabled and read-only, so the path can change only through the chooser that EventThread
      // opens.
      jTFDev1.setEnabled(false);
      jTFDev1.setEditable(false);
    }

    return jTFDev1;
  }

  private JButton getJBtOpFileDev1() {
    if (jBtOpFileDev1 == null) {
      jBtOpFileDev1 = new JButton();
      jBtOpFileDev1.setBounds(new Rectangle(461, 49, 102, 23));
      // Starts disabled; it becomes usable only when an NFChangeGUIObject code for device 1
      // carries bit 0x20.
      jBtOpFileDev1.setEnabled(false);
      jBtOpFileDev1.setText("Open Image");
      jBtOpFileDev1.addActionListener(new ActionListener() { // jBtOpFileDev1
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            // The listener runs on the event dispatch thread and only queues; EventThread decides
            // between folder and file mode when it handles the event.
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE1, OPIMGFILE);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtOpFileDev1;
  }

  private JButton getJBTRefreshDev1() {
    if (jBtRefreshDev1 == null) {
      jBtRefreshDev1 = new JButton();
      jBtRefreshDev1.setBounds(new Rectangle(39, 106, 100, 24));
      jBtRefreshDev1.setText(s_gui_refresh);
      jBtRefreshDev1.addActionListener(new ActionListener() { // jBtRefreshDev1
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            // Queues a refresh that makes EventThread clear this combo and refill it from native
            // code.
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE1, REFRESH);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtRefreshDev1;
  }

  private JButton getJBTPlugInDev1() {
    if (jBtPlugInDev1 == null) {
      jBtPlugInDev1 = new JButton();
      jBtPlugInDev1.setBounds(new Rectangle(178, 106, 100, 24));
      jBtPlugInDev1.setText(s_gui_mt);
      jBtPlugInDev1.addActionListener(new ActionListener() { // jBtPlugInDev1
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            // EventThread reads the path and combo selection when it handles this event, not at
            // the moment the button is pressed.
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE1, PLUGIN);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugInDev1;
  }

  private JButton getJBTPlugOutDev1() {
    if (jBtPlugOutDev1 == null) {
      jBtPlugOutDev1 = new JButton();
      jBtPlugOutDev1.setBounds(new Rectangle(317, 106, 100, 24));
      // Starts disabled until an NFChangeGUIObject code for device 1 carries the plug-out bit.
      jBtPlugOutDev1.setEnabled(false);
      jBtPlugOutDev1.setText(s_gui_unmt);
      jBtPlugOutDev1.addActionListener(new ActionListener() { // jBtPlugOutDev1
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            // EventThread answers with VUSPlugOut(0, index) using the combo selection at handling
            // time.
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE1, PLUGOUT);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugOutDev1;
  }

  private JButton getJBTOKDev1() {
    if (jBtOKDev1 == null) {
      jBtOKDev1 = new JButton();
      jBtOKDev1.setBounds(new Rectangle(456, 106, 100, 24));
      jBtOKDev1.setText(s_gui_ok);
      jBtOKDev1.addActionListener(new ActionListener() { // jBtOKDev1
          // The four getParent calls climb from the tab pane through the content pane, layered
          // pane and root pane to this frame.
          public void actionPerformed(ActionEvent e) {
            // hides the enclosing frame
            jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
          }
        });
    }

    return jBtOKDev1;
  }

  private JPanel getJDevPanelDev2() {
    if (jDevPanelDev2 == null) {
      jDevPanelDev2 = new JPanel();
      jDevPanelDev2.setLayout(null);
      jDevPanelDev2.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      jDevPanelDev2.add(getJSetPanelDev2(), null);
      jDevPanelDev2.add(getJBTRefreshDev2(), null);
      jDevPanelDev2.add(getJBTPlugInDev2(), null);
      jDevPanelDev2.add(getJBTPlugOutDev2(), null);
      jDevPanelDev2.add(getJBTOKDev2(), null);
    }

    return jDevPanelDev2;
  }

  private JPanel getJSetPanelDev2() {
    if (jSetPanelDev2 == null) {
      jLabFileHeaderDev2 = new JLabel();
      jLabFileHeaderDev2.setBounds(new Rectangle(216, 27, 228, 18));
      jLabFileHeaderDev2.setText("Image Filename and Full Path");
      jLabLDTSelHeaderDev2 = new JLabel();
      jLabLDTSelHeaderDev2.setBounds(new Rectangle(17, 27, 168, 18));
      jLabLDTSelHeaderDev2.setText("Logical Drive Type");
      jSetPanelDev2 = new JPanel();
      jSetPanelDev2.setLayout(null);
      jSetPanelDev2.setBounds(new Rectangle(9, 7, 578, 92));
      jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(null, "Setting for Device 2",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));

      jSetPanelDev2.add(jLabLDTSelHeaderDev2, null);
      jSetPanelDev2.add(jLabFileHeaderDev2, null);
      // Same layout as device 1; the controls differ only in which fields they fill and which
      // device code they queue.
      jSetPanelDev2.add(getJCBDev2(), null);
      jSetPanelDev2.add(getJTFDev2(), null);
      jSetPanelDev2.add(getJBtOpFileDev2(), null);
    }

    return jSetPanelDev2;
  }

  private JComboBox getJCBDev2() {
    if (jCBDev2 == null) {
      jCBDev2 = new JComboBox();
      jCBDev2.setBounds(new Rectangle(17, 49, 140, 23));
      // Same as device 1, but the event maps to native device index 1.
      jCBDev2.addActionListener(new ActionListener() { // jCBDev2
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE2, CB_SELECT);

            eventQueue.add(vsbei);
          }
        });
    }

    return jCBDev2;
  }

  private JTextField getJTFDev2() {
    if (jTFDev2 == null) {
      jTFDev2 = new JTextField();
      jTFDev2.setBounds(new Rectangle(182, 49, 268, 23));
      // Read-only and disabled like the device-1 field; only the chooser fills it.
      jTFDev2.setEditable(false);
      jTFDev2.setEnabled(false);
    }

    return jTFDev2;
  }

  private JButton getJBtOpFileDev2() {
    if (jBtOpFileDev2 == null) {
      jBtOpFileDev2 = new JButton();
      jBtOpFileDev2.setBounds(new Rectangle(461, 49, 102, 23));
      jBtOpFileDev2.setText("Open Image");
      jBtOpFileDev2.setEnabled(false);
      // Queued with DEVICE2, so the chosen path lands in jTFDev2.
      jBtOpFileDev2.addActionListener(new ActionListener() { // jBtOpFileDev2
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE2, OPIMGFILE);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtOpFileDev2;
  }

  private JButton getJBTRefreshDev2() {
    if (jBtRefreshDev2 == null) {
      jBtRefreshDev2 = new JButton();
      jBtRefreshDev2.setBounds(new Rectangle(39, 106, 100, 24));
      jBtRefreshDev2.setText(s_gui_refresh);
      jBtRefreshDev2.addActionListener(new ActionListener() { // jBtRefreshDev2
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE2, REFRESH);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtRefreshDev2;
  }

  private JButton getJBTPlugInDev2() {
    if (jBtPlugInDev2 == null) {
      jBtPlugInDev2 = new JButton();
      jBtPlugInDev2.setBounds(new Rectangle(178, 106, 100, 24));
      jBtPlugInDev2.setText(s_gui_mt);
      // EventThread passes jTFDev2's text and jCBDev2's selection to VUSPlugIn(1, ...).
      jBtPlugInDev2.addActionListener(new ActionListener() { // jBtPlugInDev2
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE2, PLUGIN);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugInDev2;
  }

  private JButton getJBTPlugOutDev2() {
    if (jBtPlugOutDev2 == null) {
      jBtPlugOutDev2 = new JButton();
      jBtPlugOutDev2.setBounds(new Rectangle(317, 106, 100, 24));
      jBtPlugOutDev2.setText(s_gui_unmt);
      jBtPlugOutDev2.setEnabled(false);
      // Results in VUSPlugOut(1, index) with the combo selection at handling time.
      jBtPlugOutDev2.addActionListener(new ActionListener() { // jBtPlugOutDev2
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei;
            vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE2, PLUGOUT);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugOutDev2;
  }

  private JButton getJBTOKDev2() {
    if (jBtOKDev2 == null) {
      jBtOKDev2 = new JButton();
      jBtOKDev2.setBounds(new Rectangle(456, 106, 100, 24));
      jBtOKDev2.setText(s_gui_ok);
      // Hides this frame through the same four-level parent chain as device 1.
      jBtOKDev2.addActionListener(new ActionListener() { // jBtOKDev2
          public void actionPerformed(ActionEvent e) {
            // hides the enclosing frame
            jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
          }
        });
    }

    return jBtOKDev2;
  }

  private JPanel getJDevPanelDev3() {
    if (jDevPanelDev3 == null) {
      jDevPanelDev3 = new JPanel();
      jDevPanelDev3.setLayout(null);
      jDevPanelDev3.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      jDevPanelDev3.add(getJSetPanelDev3(), null);
      jDevPanelDev3.add(getJBTRefreshDev3(), null);
      jDevPanelDev3.add(getJBTPlugInDev3(), null);
      jDevPanelDev3.add(getJBTPlugOutDev3(), null);
      jDevPanelDev3.add(getJBTOKDev3(), null);
    }

    return jDevPanelDev3;
  }

  private JPanel getJSetPanelDev3() {
    if (jSetPanelDev3 == null) {
      jLabFileHeaderDev3 = new JLabel();
      jLabFileHeaderDev3.setBounds(new Rectangle(216, 27, 228, 18));
      jLabFileHeaderDev3.setText("Image Filename and Full Path");
      jLabLDTSelHeaderDev3 = new JLabel();
      jLabLDTSelHeaderDev3.setBounds(new Rectangle(17, 27, 168, 18));
      jLabLDTSelHeaderDev3.setText("Logical Drive Type");
      jSetPanelDev3 = new JPanel();
      jSetPanelDev3.setLayout(null);
      jSetPanelDev3.setBounds(new Rectangle(9, 7, 578, 92));
      jSetPanelDev3.setBorder(BorderFactory.createTitledBorder(null, "Setting for Device 3",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));

      jSetPanelDev3.add(jLabLDTSelHeaderDev3, null);
      jSetPanelDev3.add(jLabFileHeaderDev3, null);
      jSetPanelDev3.add(getJCBDev3(), null);
      jSetPanelDev3.add(getJTFDev3(), null);
      jSetPanelDev3.add(getJBtOpFileDev3(), null);
    }

    return jSetPanelDev3;
  }

  private JComboBox getJCBDev3() {
    if (jCBDev3 == null) {
      jCBDev3 = new JComboBox();
      jCBDev3.setBounds(new Rectangle(17, 49, 140, 23));
      // Same as device 1, but the event maps to native device index 2.
      jCBDev3.addActionListener(new ActionListener() { // jCBDev3
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE3, CB_SELECT);

            eventQueue.add(vsbei);
          }
        });
    }

    return jCBDev3;
  }

  private JTextField getJTFDev3() {
    if (jTFDev3 == null) {
      jTFDev3 = new JTextField();
      jTFDev3.setBounds(new Rectangle(182, 49, 268, 23));
      // Read-only and disabled; only the chooser in EventThread fills it.
      jTFDev3.setEditable(false);
      jTFDev3.setEnabled(false);
    }

    return jTFDev3;
  }

  private JButton getJBtOpFileDev3() {
    if (jBtOpFileDev3 == null) {
      jBtOpFileDev3 = new JButton();
      jBtOpFileDev3.setBounds(new Rectangle(461, 49, 102, 23));
      jBtOpFileDev3.setText("Open Image");
      jBtOpFileDev3.setEnabled(false);
      // Queued with DEVICE3, so the chosen path lands in jTFDev3.
      jBtOpFileDev3.addActionListener(new ActionListener() { // jBtOpFileDev3
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE3, OPIMGFILE);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtOpFileDev3;
  }

  private JButton getJBTRefreshDev3() {
    if (jBtRefreshDev3 == null) {
      jBtRefreshDev3 = new JButton();
      jBtRefreshDev3.setBounds(new Rectangle(39, 106, 100, 24));
      jBtRefreshDev3.setText(s_gui_refresh);
      // Makes EventThread call RefreshDevCBContents(2, 0, ...) and rebuild jCBDev3.
      jBtRefreshDev3.addActionListener(new ActionListener() { // jBtRefreshDev3
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE3, REFRESH);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtRefreshDev3;
  }

  private JButton getJBTPlugInDev3() {
    if (jBtPlugInDev3 == null) {
      jBtPlugInDev3 = new JButton();
      jBtPlugInDev3.setBounds(new Rectangle(178, 106, 100, 24));
      jBtPlugInDev3.setText(s_gui_mt);
      // EventThread passes jTFDev3's text and jCBDev3's selection to VUSPlugIn(2, ...).
      jBtPlugInDev3.addActionListener(new ActionListener() { // jBtPlugInDev3
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE3, PLUGIN);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugInDev3;
  }

  private JButton getJBTPlugOutDev3() {
    if (jBtPlugOutDev3 == null) {
      jBtPlugOutDev3 = new JButton();
      jBtPlugOutDev3.setBounds(new Rectangle(317, 106, 100, 24));
      jBtPlugOutDev3.setText(s_gui_unmt);
      jBtPlugOutDev3.setEnabled(false);
      // Results in VUSPlugOut(2, index) with the combo selection at handling time.
      jBtPlugOutDev3.addActionListener(new ActionListener() { // jBtPlugOutDev3
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(DEVICE3, PLUGOUT);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugOutDev3;
  }

  private JButton getJBTOKDev3() {
    if (jBtOKDev3 == null) {
      jBtOKDev3 = new JButton();
      jBtOKDev3.setBounds(new Rectangle(456, 106, 100, 24));
      jBtOKDev3.setText(s_gui_ok);
      // Hides the frame the same way as the other device OK buttons.
      jBtOKDev3.addActionListener(new ActionListener() { // jBtOKDev3
          public void actionPerformed(ActionEvent e) {
            // hides the enclosing frame
            jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
          }
        });
    }

    return jBtOKDev3;
  }

  /**
   * Built for every platform during initialize; SetVSInfo may then remove it from the tabs.
   */
  private JPanel getJUploadPanel() {
    if (jUploadPanel == null) {
      jUploadPanel = new JPanel();
      jUploadPanel.setLayout(null);
      jUploadPanel.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
      jUploadPanel.add(getJSetUploadPanel(), null);
      jUploadPanel.add(getJBTIMAUpload(), null);
      jUploadPanel.add(getJBTPlugOut(), null);
      jUploadPanel.add(getJBTOKUpload(), null);
    }

    return jUploadPanel;
  }

  private JPanel getJSetUploadPanel() {
    if (jSetUploadPanel == null) {
      jLabFileHeaderUpload = new JLabel();
      jLabFileHeaderUpload.setBounds(new Rectangle(19, 27, 228, 18));
      jLabFileHeaderUpload.setText("IMA Filepath");
      jSetUploadPanel = new JPanel();
      jSetUploadPanel.setLayout(null);
      jSetUploadPanel.setBounds(new Rectangle(9, 7, 578, 92));
      jSetUploadPanel.setBorder(BorderFactory.createTitledBorder(null, "Upload Image",
            javax.swing.border.TitledBorder.DEFAULT_JUSTIFICATION,
            javax.swing.border.TitledBorder.DEFAULT_POSITION, new Font("Dialog",
              java.awt.Font.BOLD, 12), new Color(51, 51, 51)));

      jSetUploadPanel.add(jLabFileHeaderUpload, null);
      jSetUploadPanel.add(getJTFUpload(), null);
      jSetUploadPanel.add(getJBtOpFileUpload(), null);
    }

    return jSetUploadPanel;
  }

  private JTextField getJTFUpload() {
    if (jTFUpload == null) {
      jTFUpload = new JTextField();
      jTFUpload.setBounds(new Rectangle(17, 49, 268, 23));
      // Editable and enabled, unlike the device path fields.
      jTFUpload.setEditable(true);
      jTFUpload.setEnabled(true);
    }

    return jTFUpload;
  }

  private JButton getJBtOpFileUpload() {
    if (jBtOpFileUpload == null) {
      jBtOpFileUpload = new JButton();
      jBtOpFileUpload.setBounds(new Rectangle(296, 49, 102, 23));
      jBtOpFileUpload.setText("Open Image");
      jBtOpFileUpload.addActionListener(new ActionListener() { // jBtOpFileUpload
          public void actionPerformed(ActionEvent e) {
            // Queued like device events, with UPLOAD as the device code.
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(UPLOAD, OPIMGFILE);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtOpFileUpload;
  }

  private JButton getJBTIMAUpload() {
    if (jBtIMAUpload == null) {
      jBtIMAUpload = new JButton();
      jBtIMAUpload.setBounds(new Rectangle(39, 106, 100, 24));
      jBtIMAUpload.setText("Upload");
      jBtIMAUpload.addActionListener(new ActionListener() { // jBtIMAUpload
          public void actionPerformed(ActionEvent e) {
            // Queued with the UPLOADIMG action code; EventThread has no case for it.
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(UPLOAD, UPLOADIMG);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtIMAUpload;
  }

  private JButton getJBTPlugOut() {
    if (jBtPlugOutUpload == null) {
      jBtPlugOutUpload = new JButton();
      jBtPlugOutUpload.setBounds(new Rectangle(178, 106, 100, 24));
      jBtPlugOutUpload.setText(s_gui_unmt);
      // Starts disabled, and NFChangeGUIObject handles only device controls, never this button.
      jBtPlugOutUpload.setEnabled(false);
      jBtPlugOutUpload.addActionListener(new ActionListener() { // jBtPlugOutUpload
          public void actionPerformed(ActionEvent e) {
            VSBtnEventInfo vsbei = vsbtnEventPool.removeFirst();

            vsbei.set(UPLOAD, PLUGOUTIMG);

            eventQueue.add(vsbei);
          }
        });
    }

    return jBtPlugOutUpload;
  }

  private JButton getJBTOKUpload() {
    if (jBtOKUpload == null) {
      jBtOKUpload = new JButton();
      jBtOKUpload.setBounds(new Rectangle(317, 106, 100, 24));
      jBtOKUpload.setText(s_gui_ok);
      jBtOKUpload.addActionListener(new ActionListener() { // jBtOKUpload
          public void actionPerformed(ActionEvent e) {
            // Hides through pthis instead of climbing parents as the device OK buttons do.
            pthis.setVisible(false);
          }
        });
    }

    return jBtOKUpload;
  }

  /**
   * Single consumer that handles events one at a time in queue order, so a slow native call or a
   * modal folder chooser delays every later event.
   */
  private class EventThread implements Runnable {
    public void run() {
      try {
        while (true) {
          // take blocks while the queue is empty, so the thread is idle until a listener queues
          // something.
          Object obj = eventQueue.take();

          // Anything other than a VSBtnEventInfo is dropped without touching the pool.
          if (obj instanceof VSBtnEventInfo) {
            VSBtnEventInfo evt = (VSBtnEventInfo) obj;

            if (evt.getDevIdx() == DEVICE1) {
              String[] s_names = null;
              switch (evt.getBtnIdx()) {
                case REFRESH:
                  s_names = new String[MAX_CB_IDX];
                  // en is 0 here, unlike the constructor's first fill with REFRESH.
                  RefreshDevCBContents(0, 0, s_names);
                  // Clearing and refilling can fire the combo listener, which queues a CB_SELECT
                  // behind this event.
                  jCBDev1.removeAllItems();

                  for (int i = 0; i < s_names.length; i++) {
                    if (s_names[i] != null) {
                      jCBDev1.addItem(s_names[i]);
                    } else {
                      break;
                    }
                  }

                  break;
                case PLUGIN:

                  String file_path = jTFDev1.getText();
                  // With an empty combo, getSelectedIndex gives -1 and getSelectedItem gives null,
                  // and both go to native code as they are.
                  int cb_idx = jCBDev1.getSelectedIndex();
                  String name = (String) jCBDev1.getSelectedItem();
                  // Device 1 maps to native index 0; the path is whatever the text field held when
                  // the event was handled.
                  VUSPlugIn(0, file_path, cb_idx, name);

                  break;
                case PLUGOUT:
                  int cb_idx1 = jCBDev1.getSelectedIndex();
                  // Only the combo index goes to native code for plug-out; the path field is not
                  // read.
                  VUSPlugOut(0, cb_idx1);
                  break;
                case OPIMGFILE:
                  // Folder mode shows JFileChooser modally from this thread, blocking further
                  // events until it closes; cancelling leaves the field unchanged.
                  if (MountFolder_en == 1) {  // pick a folder
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    int returnVal = chooser.showOpenDialog(pthis);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                      jTFDev1.setText(chooser.getSelectedFile().getPath());
                    }
                  } else {  // pick an image file
                    // File mode runs the chooser later on the event dispatch thread, so this
                    // thread moves on at once and the field is set when the dialog returns.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                          String path = FullScreenFileChooser.showOpenDialog(parent, parent, null);
                          jTFDev1.setText(path);
                        }
                      });
                  }

                  break;
                case CB_SELECT:
                  int idx = jCBDev1.getSelectedIndex();
                  // Reports the current selection, so both user choices and programmatic selection
                  // changes reach native code.
                  ChangeCBSelect(0, idx);
                  break;
              }

              // The object goes back only after its switch finishes, so a listener never reuses
              // one that is still being handled.
              vsbtnEventPool.add(evt);
            } else if (evt.getDevIdx() == DEVICE2) {
              String[] s_names = null;
              switch (evt.getBtnIdx()) {
                case REFRESH:
                  s_names = new String[MAX_CB_IDX];
                  // Device 2 refresh: same steps as device 1, with native index 1 and jCBDev2.
                  RefreshDevCBContents(1, 0, s_names);
                  jCBDev2.removeAllItems();

                  for (int i = 0; i < s_names.length; i++) {
                    if (s_names[i] != null) {
                      jCBDev2.addItem(s_names[i]);
                    } else {
                      break;
                    }
                  }

                  break;
                case PLUGIN:
                  String file_path = jTFDev2.getText();
                  int cb_idx = jCBDev2.getSelectedIndex();
                  String name = (String) jCBDev2.getSelectedItem();
                  // Device 2 maps to native index 1.
                  VUSPlugIn(1, file_path, cb_idx, name);
                  break;
                case PLUGOUT:
                  int cb_idx1 = jCBDev2.getSelectedIndex();
                  // Plug-out for device 2 sends only the combo index, with native index 1.
                  VUSPlugOut(1, cb_idx1);
                  break;
                case OPIMGFILE:
                  // Same folder-or-file choice as device 1, writing the result into jTFDev2.
                  if (MountFolder_en == 1) {  // pick a folder
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    int returnVal = chooser.showOpenDialog(pthis);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                      jTFDev2.setText(chooser.getSelectedFile().getPath());
                    }
                  } else {  // pick an image file
                    // Posted to the event dispatch thread; jTFDev2 is filled once the dialog
                    // returns.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                          String path = FullScreenFileChooser.showOpenDialog(parent, parent, null);
                          jTFDev2.setText(path);
                        }
                      });
                  }

                  break;
                case CB_SELECT:
                  int idx = jCBDev2.getSelectedIndex();
                  ChangeCBSelect(1, idx);
                  break;
              }

              vsbtnEventPool.add(evt);
            } else if (evt.getDevIdx() == DEVICE3) {
              String[] s_names = null;
              switch (evt.getBtnIdx()) {
                case REFRESH:
                  s_names = new String[MAX_CB_IDX];
                  // Device 3 refresh: same steps with native index 2 and jCBDev3.
                  RefreshDevCBContents(2, 0, s_names);
                  jCBDev3.removeAllItems();

                  for (int i = 0; i < s_names.length; i++) {
                    if (s_names[i] != null) {
                      jCBDev3.addItem(s_names[i]);
                    } else {
                      break;
                    }
                  }

                  break;
                case PLUGIN:
                  String file_path = jTFDev3.getText();
                  int cb_idx = jCBDev3.getSelectedIndex();
                  String name = (String) jCBDev3.getSelectedItem();
                  // Device 3 maps to native index 2.
                  VUSPlugIn(2, file_path, cb_idx, name);
                  break;
                case PLUGOUT:
                  int cb_idx1 = jCBDev3.getSelectedIndex();
                  // Plug-out for device 3 sends only the combo index, with native index 2.
                  VUSPlugOut(2, cb_idx1);
                  break;
                case OPIMGFILE:
                  if (MountFolder_en == 1) {  // pick a folder
                    JFileChooser chooser = new JFileChooser();
                    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);

                    int returnVal = chooser.showOpenDialog(pthis);

                    if (returnVal == JFileChooser.APPROVE_OPTION) {
                      jTFDev3.setText(chooser.getSelectedFile().getPath());
                    }
                  } else {  // pick an image file
                    // Posted to the event dispatch thread; jTFDev3 is filled once the dialog
                    // returns.
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                          String path = FullScreenFileChooser.showOpenDialog(parent, parent, null);
                          jTFDev3.setText(path);
                        }
                      });
                  }

                  break;
                case CB_SELECT:
                  int idx = jCBDev3.getSelectedIndex();
                  ChangeCBSelect(2, idx);
                  break;
              }

              // Returned after the switch, as in the other device branches.
              vsbtnEventPool.add(evt);
            } else {
              // Upload events are handled by nothing here, but their object goes back as well.
              vsbtnEventPool.add(evt);
            }
          }
        }
      } catch (InterruptedException ex) {
        // An interrupt ends the loop and the thread, after which queued events are no longer
        // handled and their pool objects are not returned.
        ex.printStackTrace();
      }
    }
  }

  /**
   * Each Dev thread makes one native call and ends when that call returns.
   */
  private class Dev1Thread implements Runnable {
    public void run() {
      StartDev1Thread();
    }
  }

  private class Dev2Thread implements Runnable {
    public void run() {
      StartDev2Thread();
    }
  }

  private class Dev3Thread implements Runnable {
    public void run() {
      StartDev3Thread();
    }
  }

  /**
   * Calls the native message routine again every time it returns, with no exit.
   */
  private class ShowMsgThread implements Runnable {
    public void run() {
      while (true) {
        StartShowMsgThread();
      }
    }
  }

  /**
   * Same endless pattern as ShowMsgThread, for the native GUI-object routine.
   */
  private class C_GUIObjectThreadThread implements Runnable {
    public void run() {
      while (true) {
        StartChangeGUIObjectThread();
      }
    }
  }
  
  /**
   * One native call; the thread ends when it returns.
   */
  private class C_DevExistThread implements Runnable {
    public void run() {
      StartCheckDevExistThread();
    }
  }

  /**
   * Loops the native health routine in the same endless way as ShowMsgThread.
   */
  private class GetDevHealthStatusThread implements Runnable {
    public void run() {
      while (true) {
        StartGetDevHealthStatusThread();
      }
    }
  }

  /**
   * Blinks an icon on a label: colorPic for one second, then the nocolor image for one second,
   * repeating with no exit.
   */
  private class InnerThread extends Thread {
    JLabel jLabelPtr = null;
    String colorPic = null;

    InnerThread(String threadName, JLabel jLPtr, String cPic) {
      super(threadName);

      jLabelPtr = jLPtr;
      colorPic = cPic;

      // Starting inside the constructor means creating an instance is enough to begin blinking.
      start();
    }

    @Override
    public void run() {
      while (true) {
        // getResource resolves through the InnerThread class, so a path starting with a slash is
        // read from the classpath root; a missing resource yields null and ImageIcon then throws
        // NullPointerException.
        jLabelPtr.setIcon(new ImageIcon(getClass().getResource(colorPic)));

        try {
          TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }

        try {
          // A NullPointerException here, for example when the nocolor image is absent, is
          // swallowed and the loop goes on.
          jLabelPtr.setIcon(new ImageIcon(getClass().getResource("/res/nocolor.jpg")));
        } catch (NullPointerException npe) {
        }

        try {
          TimeUnit.SECONDS.sleep(1);
        } catch (InterruptedException ex) {
          ex.printStackTrace();
        }
      }
    }
  }
}
