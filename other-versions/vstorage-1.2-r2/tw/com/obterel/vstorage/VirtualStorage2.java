/*
 * Builds a Swing window with tabs for three virtual storage devices and an image upload tab, and
 * connects it to native methods that list devices and plug or unplug images. Button and combo box
 * listeners take a reusable VSBtnEventInfo from vsbtnEventPool and put it on eventQueue. A single
 * EventThread takes each event, reads the matching device's widgets, makes the native call and
 * returns the object to the pool. The public NF methods work in the other direction: they enable
 * controls from a packed state word, append status lines and store the library version. The
 * constructor's fixed order (native init, widgets, pool and threads, combo lists, device threads,
 * SetVSInfo) is what the other methods rely on.
 */
package tw.com.obterel.vstorage;

import java.awt.Color;
import java.awt.Font;
import java.awt.Rectangle;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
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
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.ikvm.ui.Viewer;
import tw.com.obterel.ikvm.util.FullScreenFileChooser;
import tw.com.obterel.vstorage.bean.VSBtnEventInfo;

public class VirtualStorage2 extends JFrame {
	
	public static String vmStatus = "";

	private static final long serialVersionUID = 1L;
	/**
	 * Set to this right after initialize. The close handler, the upload OK button, ShowVSUI and
	 * the directory chooser's parent all go through it.
	 */
	private VirtualStorage2 pthis = null;
	private InfoRepository infoRepository = null;
	/**
	 * Read once in the constructor. Together with password, ipaddr and port it is sent to native
	 * code in SetVSInfo, and with password it forms the HMAC key in GetDataIntegrity.
	 */
	private String id = null;
	private String password = null;
	private String ipaddr = null;
	/**
	 * Appended to every window title, by changeTitle and by changeUILanguage, and returned by
	 * GetVSVersion.
	 */
	private static String vm_java_version = "1.2 r2";
	private static String vm_lib_version = "1.1 r1";
	private int port = 0;
	/**
	 * Holds 100 reusable event objects. Each listener removes one and EventThread adds it back
	 * after handling, so at most 100 events can be outstanding at once; one more would make
	 * removeFirst throw NoSuchElementException.
	 */
	private LinkedList<VSBtnEventInfo> vsbtnEventPool;
	/**
	 * Bounded to EVENT_CAPACITY (200). Only pool objects are ever queued, so it never holds more
	 * than the pool's 100 and add never reaches the bound.
	 */
	private BlockingQueue<Object> eventQueue;
	private PlatformInfo platformInfo;
	/**
	 * Decides which tabs SetVSInfo removes and which string positions changeUILanguage uses. The
	 * constructor stores an incoming 0x59 as 0x58.
	 */
	private int platformVer;
	private Viewer parent;
	/**
	 * Language index for which VMStatusString was last loaded. Starting at 0xff makes the first
	 * SetLangIdxToVM call load the table, unless the repository itself reports 0xff.
	 */
	private int org_lang_idx=0xff;

	int companyId;
	int boardId;
		
	private static final int EVENT_CAPACITY = 200;
	  
	/**
	 * Device numbers kept in queued events are 1-based. The native calls EventThread makes for
	 * them use 0-based indices: DEVICE1 maps to 0, DEVICE2 to 1 and DEVICE3 to 2.
	 */
	private static final int DEVICE1 = 1;
	private static final int DEVICE2 = 2;
	private static final int DEVICE3 = 3;
	private static final int UPLOAD  = 4;

	/**
	 * Action codes stored with a device number in each VSBtnEventInfo and dispatched by the switch
	 * statements in EventThread.
	 */
	private static final int REFRESH = 1;
	private static final int PLUGIN = 2;
	private static final int PLUGOUT = 3;
	private static final int OPIMGFILE = 4;
	private static final int UPLOADIMG = 5;
	private static final int PLUGOUTIMG = 6;
	private static final int CB_SELECT = 7;

	/**
	 * Values of the top three bits of a state word or message id, naming the device it refers to.
	 * They are compared after masking with 0xE0000000.
	 */
	private static final int GUI_OBJ_DEV1 = 0x00000000;
	private static final int GUI_OBJ_DEV2 = 0x20000000;
	private static final int GUI_OBJ_DEV3 = 0x40000000;
	
	/**
	 * Flag bits in the state word read by NFChangeGUIObject. PLUGIN, PLUGOUT, REFRESH and CB
	 * enable the matching control, and FILE_PATH_FIELD enables Open Image. SET_CB_IDX requests a
	 * combo selection, and OPEN_DEV_FILE_MF_EN switches Open Image to a directory chooser.
	 */
	private static final int GUI_OBJ_PLUGIN = 0x00000001;
	private static final int GUI_OBJ_PLUGOUT = 0x00000002;
	private static final int GUI_OBJ_REFRESH = 0x00000004;	
	private static final int GUI_OBJ_OPEN_DEV_FILE_MF_EN = 0x00000200;
	private static final int GUI_OBJ_OK = 0x00000008;
	private static final int GUI_OBJ_CB = 0x00000010;
	private static final int GUI_OBJ_FILE_PATH_FIELD = 0x00000020;
	private static final int GUI_OBJ_OPEN_DEV_FILE = 0x00000040;
	private static final int GUI_OBJ_SET_CB_IDX =  0x00000080; 
	private static final int GUI_OBJ_DEV_NAME = 0x00000100; 

	/**
	 * Bits 23 to 28 of the state word carry a combo box index from 0 to 63, read by shifting right
	 * by 23. These bits lie between the flag bits and the three device bits, so they never overlap
	 * either.
	 */
	private static final int MASK_CB_IDX = 0x1F800000;
	/**
	 * Length, 512, of every string array handed to RefreshDevCBContents. Entries are read only
	 * until the first null, so a list shows at most 512 names.
	 */
	private static final int MAX_CB_IDX = 0x200;
	
	private final static String newline = "\n";
	
	private JPanel jvsuiContentPane = null;
	private JTabbedPane jAllDevTPane = null;
	private JPanel jDevHealthPanel = null;
	private JScrollPane jMsgScreenScrollPane = null;
	private JTextArea jMsgScreenTextArea = null;
	private String s_gui_mt="Plug In";
	private String s_gui_unmt="Plug Out";
	private String s_gui_refresh = "Refresh";
	private String s_gui_ok = "OK";
	private String s_gui_name_dev1="Device 1";
	private String s_gui_name_dev2="Device 2";
	private String s_gui_name_dev3="Device 3";
	
	/**
	 * Set to 1 when the last NFChangeGUIObject state had GUI_OBJ_OPEN_DEV_FILE_MF_EN, otherwise 0.
	 * EventThread reads it when handling OPIMGFILE. It is one field shared by all three devices,
	 * so the most recent state word of any device decides the chooser mode.
	 */
	private int MountFolder_en = 0;
// for DEVICE1	
	private JButton jBtOpFileDev1 = null;
	private JButton jBtRefreshDev1 = null;
	private JButton jBtPlugInDev1 = null;
	private JButton jBtPlugOutDev1 = null;
	private JButton jBtOKDev1 = null;
	private JComboBox jCBDev1 = null;
	private JLabel jLabDevHealthHeaderDev1 = null;
	private JLabel jLabPicDev1 = null;
	private JLabel jLabLDTSelHeaderDev1 = null;  
	
	private JLabel jLabFileHeaderDev1 = null;  
	private JPanel jDevPanelDev1 = null;
	private JPanel jSetPanelDev1 = null;
	private JTextField jTFDev1 = null;
// for DEVICE2	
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
// for DEVICE3	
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

	private JButton jBtOpFileUpload = null;
	private JButton jBtIMAUpload = null;
	private JButton jBtPlugOutUpload = null;
	private JButton jBtOKUpload = null;
	private JLabel jLabFileHeaderUpload = null;  
	private JPanel jUploadPanel = null;
	private JPanel jSetUploadPanel = null;
	private JTextField jTFUpload = null;
	
	private Thread dev1thread;
	private Thread dev2thread;
	private Thread dev3thread;
	private Thread eventThread; 
	private Thread showmsgThread;
	private Thread ChangeGUIObjectThread;
	private Thread CheckDevExistThread;
	
	/**
	 * Status texts indexed by the low 29 bits of a message id in NFGetMsgID. SetLangIdxToVM
	 * replaces the array when the language changes; VMUIString only keeps the last table given to
	 * changeUILanguage.
	 */
	String[] VMStatusString;
	String[] VMUIString;
	
	/**
	 * The dev_idx arguments passed from this class are 0, 1 and 2. RefreshDevCBContents gets mode
	 * 1 from the constructor's first load and mode 0 from a Refresh button.
	 */
	public native void RefreshDevCBContents(int dev_idx, int mode, String[] dev_info); 
	public native void VUSPlugIn(int dev_idx, String opstring,int cb_idx,String cb_str);
	public native void VUSPlugOut(int dev_idx,int cb_idx);
	public native void ChangeCBSelect (int dev_idx,int cb_idx);	
	public native void JThterminate();
	public native void JASWInit(int pv, int companyId, int boardId);
	public native void JASetUNamePwdIPPort(String uname, String pwd, String ipaddr, int port);
	public native void StartDev1Thread();
	public native void StartDev2Thread();
	public native void StartDev3Thread();
	public native void StartShowMsgThread();
	public native void StartChangeGUIObjectThread();
	public native void StartCheckDevExistThread();
	public native void StartGetDevHealthStatusThread();
	public native void ResetLANDisconnect();
	
	private static final String HMAC_SHA1 ="HmacSHA1";
	/**
	 * Returns the HMAC-SHA1, a 20-byte result, of the first myArray_len bytes of myArray. The key
	 * is the bytes of id followed by password in the platform default charset. The copy trims the
	 * input to exactly that length. A length above the array size makes arraycopy throw
	 * IndexOutOfBoundsException, and a negative length makes the allocation throw
	 * NegativeArraySizeException.
	 */
	public byte[] GetDataIntegrity(int myArray_len, byte[] myArray) throws InvalidKeyException, NoSuchAlgorithmException{
		String key_str = id + password;
		byte[] key = key_str.getBytes();
		byte[] myArray2 = new byte[myArray_len]; 
		System.arraycopy(myArray, 0 ,myArray2,0,myArray_len);
		
		SecretKeySpec signingKey = new SecretKeySpec(key,HMAC_SHA1 ); 
	      Mac mac = Mac.getInstance(HMAC_SHA1); 
	      mac.init(signingKey); 
	      byte[] result = mac.doFinal(myArray2);
	      return result;

	}
	/**
	 * vm_lib_version is static, so this changes the value seen by every instance of the class.
	 */
	public void NFFillVMVersion (String vm_lib_ver)
	{
		vm_lib_version = vm_lib_ver;
	}
	
	public void  NFGetVMCount(int VMCount){
		
	}
	/**
	 * Turns one packed state word into enabled states for one device's Open Image, Plug In, Plug
	 * Out and Refresh buttons and its combo box. Example: 0x22800095 has top bits 0x20000000, so
	 * device 2. Bit 0x01 enables Plug In, 0x04 enables Refresh, 0x10 enables the combo box and
	 * 0x80 selects entry 0x02800000 >> 23 = 5. Bits 0x02 and 0x20 are clear, which disables Plug
	 * Out and Open Image, and MountFolder_en becomes 0.
	 */
	public void  NFChangeGUIObject(int state){
		JButton jBtOpFile = null;
		JButton jBtPtrPlugIn =null;
		JButton jBtPtrPlugOut =null;
		JButton jBtPtrRefresh =null;
		JComboBox jCBPtrSelDev =null;
	
		// the top three bits select the device
		if(( state & 0xE0000000 )== GUI_OBJ_DEV1){
			jBtOpFile = jBtOpFileDev1;
			jBtPtrPlugIn =jBtPlugInDev1;
			jBtPtrPlugOut =jBtPlugOutDev1;
			jBtPtrRefresh =jBtRefreshDev1;
			jCBPtrSelDev =jCBDev1;
		}else{
			if((state & 0xE0000000) == GUI_OBJ_DEV2){
				jBtOpFile = jBtOpFileDev2;
				jBtPtrPlugIn =jBtPlugInDev2;
				jBtPtrPlugOut =jBtPlugOutDev2;
				jBtPtrRefresh =jBtRefreshDev2;
				jCBPtrSelDev =jCBDev2;
				
			}else if((state & 0xE0000000) == GUI_OBJ_DEV3){
				jBtOpFile = jBtOpFileDev3;
				jBtPtrPlugIn =jBtPlugInDev3;
				jBtPtrPlugOut =jBtPlugOutDev3;
				jBtPtrRefresh =jBtRefreshDev3;
				jCBPtrSelDev =jCBDev3;
			}
		}
		// Only the top-bit values 0x00000000, 0x20000000 and 0x40000000 choose a device. Any other
		// value leaves these references null, and the first setEnabled throws
		// NullPointerException.
		// The Open Image button follows GUI_OBJ_FILE_PATH_FIELD (0x20), not GUI_OBJ_OPEN_DEV_FILE.
		jBtOpFile.setEnabled((state & GUI_OBJ_FILE_PATH_FIELD) == GUI_OBJ_FILE_PATH_FIELD);
		
		jBtPtrPlugIn.setEnabled((state & GUI_OBJ_PLUGIN) == GUI_OBJ_PLUGIN);

		jBtPtrPlugOut.setEnabled((state & GUI_OBJ_PLUGOUT) == GUI_OBJ_PLUGOUT);
		
		jBtPtrRefresh.setEnabled((state & GUI_OBJ_REFRESH) == GUI_OBJ_REFRESH);
		
		jCBPtrSelDev.setEnabled((state & GUI_OBJ_CB) == GUI_OBJ_CB);
		
		// setSelectedIndex throws IllegalArgumentException for an index past the last item, so the
		// index must fit the list already loaded. A change of selection also fires the combo's
		// listener, which queues a CB_SELECT event.
		if((state & GUI_OBJ_SET_CB_IDX) == GUI_OBJ_SET_CB_IDX ){
			int cb_idx = (state & MASK_CB_IDX)>>23;
			jCBPtrSelDev.setSelectedIndex(cb_idx);
		}
		// This flag is kept in a field instead of being applied to a widget, because it takes
		// effect only later, when EventThread handles an OPIMGFILE event.
		MountFolder_en = (state & GUI_OBJ_OPEN_DEV_FILE_MF_EN) == GUI_OBJ_OPEN_DEV_FILE_MF_EN ? 1:0;
	}
	/**
	 * Appends one line to the history area. The line starts with the device's tab name and a colon
	 * when the top three bits name a device, followed by the status text chosen by the low 29
	 * bits; for example 0x40000003 gives device 3 and VMStatusString[3]. SetLangIdxToVM runs first
	 * so the lookup uses the current language. It reads infoRepository, which stays null until
	 * SetVSInfo runs at the end of the constructor.
	 */
	public void NFGetMsgID(int msg_id){
		int vm_status_idx =  msg_id & 0X1fffffff;
		int vm_dev_idx =  msg_id & 0Xe0000000;
		SetLangIdxToVM();
		if(vm_dev_idx == GUI_OBJ_DEV1){
			jMsgScreenTextArea.append(s_gui_name_dev1+ " :");	
		}else if(vm_dev_idx == GUI_OBJ_DEV2){
			jMsgScreenTextArea.append(s_gui_name_dev2 + " :");	
		}else if(vm_dev_idx == GUI_OBJ_DEV3){
			jMsgScreenTextArea.append(s_gui_name_dev3 + " :");	
		}
		// A top-bits value that names no device gives the status text with no prefix.
		jMsgScreenTextArea.append(VMStatusString[vm_status_idx] + "\n");
	    // Moves the caret back into the text just appended, so the scroll pane follows the newest
	    // message.
	    jMsgScreenTextArea.setCaretPosition(jMsgScreenTextArea.getText().length() - VMStatusString[vm_status_idx].length());	  
	}
	
	private class InnerThread extends Thread  {	
		JLabel jLabelPtr = null;
		String colorPic = null;
		InnerThread(String name,JLabel jLabelPtr,String colorPic){
			super(name);
			this.jLabelPtr = jLabelPtr;
			this.colorPic = colorPic;
			start();
		}
		public void run(){
			while(true)	{
				jLabelPtr.setIcon(new ImageIcon(getClass().
						getResource(colorPic)));		
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				try{
					jLabelPtr.setIcon(new ImageIcon(getClass().
							getResource("/res/nocolor.jpg")));		
				}catch(NullPointerException ex){
				}
				try {
					TimeUnit.SECONDS.sleep(1);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}		
	}	
	
	/**
	 * Each device runnable calls its native start method once, and its thread ends when that call
	 * returns; C_DevExistThread works the same way.
	 */
	private class  Dev1Thread implements Runnable {
		public void run()
		{	
			StartDev1Thread();
		}
	}
	private class  Dev2Thread implements Runnable {
		public void run()
		{	
			StartDev2Thread();
		}
	}	
	private class  Dev3Thread implements Runnable {
		public void run()
		{	
			StartDev3Thread();
		}
	}	

	/**
	 * Calls the native method again each time it returns, so the thread never ends on its own.
	 * C_GUIObjectThreadThread loops the same way over its native method.
	 */
	private class ShowMsgThread implements Runnable {
		public void run(){
			while(true){
				StartShowMsgThread();
			}
		}
	}
	
	private class C_GUIObjectThreadThread implements Runnable {
		public void run(){
			while(true){
				StartChangeGUIObjectThread();
			}
		}
	}
	
	private class C_DevExistThread implements Runnable {
		public void run(){
			StartCheckDevExistThread();
		}
	}
	private class GetDevHealthStatusThread implements Runnable {
		public void run(){
			while(true){
				StartGetDevHealthStatusThread();
			}
		}		
	}
	/**
	 * Single consumer of eventQueue, so button actions run one at a time in arrival order. It
	 * exits only when interrupted. Events whose device is UPLOAD match none of the branches, so
	 * nothing handles them; they are added back to vsbtnEventPool all the same.
	 */
	private class EventThread implements Runnable {
		 public void run() {
		        try {
		            while (true) {
		            	// take blocks until a listener queues an event.
		            	Object event = eventQueue.take();
		            	if(event instanceof VSBtnEventInfo){
		            		VSBtnEventInfo vsbtn = (VSBtnEventInfo)event;
		            		if(vsbtn.getDevIdx() == DEVICE1) {
		            			switch(vsbtn.getBtnIdx()){
		            			case REFRESH: 
		            				// A fresh array of 512 nulls each time. The loop below stops
		            				// at the first null, so only the unbroken run of names from
		            				// index 0 reaches the combo box.
		            				String [] stringArray = new String[MAX_CB_IDX];
		            				RefreshDevCBContents(0,0,stringArray);
		            				// Clearing the list and then adding its first item both change
		            				// the selection. Each change fires the combo's listener on
		            				// this thread and queues a CB_SELECT event behind this one.
		            				jCBDev1.removeAllItems();
		            				for(int i=0;i< stringArray.length;i++){
		        						if(stringArray[i]!= null){		            				
		            						jCBDev1.addItem(stringArray[i]);
		            						System.out.print(stringArray[i]+ " ");
		            						// Console output only: a line break is printed after
		            						// the eleventh name and nowhere else.
		            						if(i==10) System.out.println();
		            					}else 
		            						break;
		            				}	
		            				break;
		            			case PLUGIN:
		            				// The path comes from the read-only text field, which only the
		            				// choosers in the OPIMGFILE case fill. With no selection,
		            				// cb_idx is -1 and cb_str is null.
		            				String opstring = jTFDev1.getText();
		            				int cb_idx = jCBDev1.getSelectedIndex();	
		            				String cb_str = (String) jCBDev1.getSelectedItem();
		            				VUSPlugIn(0,opstring,cb_idx,cb_str);
		            			break;
		            			case PLUGOUT:
		            				int cb_idx_out = jCBDev1.getSelectedIndex();
		            				VUSPlugOut(0,cb_idx_out);
		            				break;
		            			case OPIMGFILE:
		            				// The directory chooser is shown on this thread and is modal,
		            				// so no further event is handled until it closes. Cancelling
		            				// leaves the text field as it was.
		            				if(MountFolder_en == 1){
		            					JFileChooser chooser = new JFileChooser();
		            					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		            					int result = chooser.showOpenDialog(pthis);
		            					if(result == JFileChooser.APPROVE_OPTION) {
		            						jTFDev1.setText(chooser.getSelectedFile().getPath());
		            					}
		            					break;
		            				}
		            				// The full-screen chooser runs on the Swing thread through
		            				// invokeLater. This thread moves on at once, and the field is
		            				// set whenever the user finishes, possibly after later events
		            				// have already been handled.
		            				SwingUtilities.invokeLater(new Runnable() {
		            				    public void run() {
		            				        String opstring = FullScreenFileChooser.showOpenDialog(parent, parent, null);
		            				        jTFDev1.setText(opstring);
		            				    }
		            				});
		            				break;
		            			case UPLOADIMG:
		            				break;
		            			case PLUGOUTIMG:
		            				break;
		            			case CB_SELECT:
		            				// Sends the combo's selection as it is now, which may differ
		            				// from the one that fired the event if the list changed while
		            				// the event waited.
		            				int cb_sel_idx =jCBDev1.getSelectedIndex();
		            				ChangeCBSelect(0, cb_sel_idx);
		            				break;
		            			default:
		            				break;
		            			}
		            			// Each handled event must go back to the pool, or the pool shrinks
		            			// and a later removeFirst fails.
		            			vsbtnEventPool.add(vsbtn);
		            		}else if(vsbtn.getDevIdx() == DEVICE2){
		            			switch(vsbtn.getBtnIdx()){
		            			case REFRESH: 
		            				String [] stringArray = new String[MAX_CB_IDX];
		            				// Same handling as DEVICE1, with native device index 1 and the
		            				// second device's widgets.
		            				RefreshDevCBContents(1,0,stringArray);
		            				jCBDev2.removeAllItems();
		            				for(int i=0;i< stringArray.length;i++){
		        						if(stringArray[i]!= null){		            				
		            						jCBDev2.addItem(stringArray[i]);
		            						System.out.print(stringArray[i] +" ");
		            						if(i==10) System.out.println();
		            					}else
		            						break;
		            				}	
		            				break;
		            			case PLUGIN:
		            				String opstring = jTFDev2.getText();
		            				int cb_idx = jCBDev2.getSelectedIndex();
		            				String cb_str = (String) jCBDev2.getSelectedItem();
		            				VUSPlugIn(1,opstring,cb_idx,cb_str);
		            			break;
		            			case PLUGOUT:
		            				int cb_idx_out = jCBDev2.getSelectedIndex();
		            				VUSPlugOut(1,cb_idx_out);
		            				break;
		            			case OPIMGFILE:
		            				if(MountFolder_en == 1){
		            					JFileChooser chooser = new JFileChooser();
		            					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		            					int result = chooser.showOpenDialog(pthis);
		            					if(result == JFileChooser.APPROVE_OPTION) {
		            						jTFDev2.setText(chooser.getSelectedFile().getPath());
		            					}
		            					break;
		            				}
		            				SwingUtilities.invokeLater(new Runnable() {
		            				    public void run() {
		            				        String opstring = FullScreenFileChooser.showOpenDialog(parent, parent, null);
		            				        jTFDev2.setText(opstring);
		            				    }
		            				});
		            				break;
		            			case UPLOADIMG:
		            				break;
		            			case PLUGOUTIMG:
		            				break;
		            			case CB_SELECT:
		            				int cb_sel_idx =jCBDev2.getSelectedIndex();
		            				ChangeCBSelect(1, cb_sel_idx);
		            				break;
		            			default:
		            				break;
		            			}
		            			vsbtnEventPool.add(vsbtn);
		            		}else if(vsbtn.getDevIdx() == DEVICE3){
		            			switch(vsbtn.getBtnIdx()){
		            			case REFRESH: 
		            				String [] stringArray = new String[MAX_CB_IDX];
		            				// Same handling as DEVICE1, with native device index 2 and the
		            				// third device's widgets.
		            				RefreshDevCBContents(2,0,stringArray);
		            				jCBDev3.removeAllItems();
		            				for(int i=0;i< stringArray.length;i++){
		        						if(stringArray[i]!= null){		            				
		            						jCBDev3.addItem(stringArray[i]);
		            						System.out.print(stringArray[i]+ " ");
		            						if(i==10) System.out.println();
		            					}else
		            						break;
		            				}	
		            				break;
		            			case PLUGIN:
		            				String opstring = jTFDev3.getText();
		            				int cb_idx = jCBDev3.getSelectedIndex();
		            				String cb_str = (String) jCBDev3.getSelectedItem();
		            				VUSPlugIn(2,opstring,cb_idx,cb_str);
		            			break;
		            			case PLUGOUT:
		            				int cb_idx_out = jCBDev3.getSelectedIndex();
		            				VUSPlugOut(2,cb_idx_out);
		            				break;
		            			case OPIMGFILE:	
		            				if(MountFolder_en == 1){
		            					JFileChooser chooser = new JFileChooser();
		            					chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		            					int result = chooser.showOpenDialog(pthis);
		            					if(result == JFileChooser.APPROVE_OPTION) {
		            						jTFDev3.setText(chooser.getSelectedFile().getPath());
		            					}
		            					break;
		            				}
		            				SwingUtilities.invokeLater(new Runnable() {
		            				    public void run() {
		            				        String opstring = FullScreenFileChooser.showOpenDialog(parent, parent, null);
		            				        jTFDev3.setText(opstring);
		            				    }
		            				});
		            				break;
		            			case UPLOADIMG:
		            				break;
		            			case PLUGOUTIMG:
		            				break;
		            			case CB_SELECT:
		            				int cb_sel_idx =jCBDev3.getSelectedIndex();
		            				ChangeCBSelect(2, cb_sel_idx);
		            				break;
		            			default:
		            				break;
		            			}
		            			vsbtnEventPool.add(vsbtn);
		            		} else {
		            			vsbtnEventPool.add(vsbtn);
		            		}
		            	}		     		 	
		            	
		            }
		        } catch (InterruptedException e) {
		            // Interruption is the only way out of the loop, and the thread then ends.
		            e.printStackTrace();
		        }		 
		    }
	}
	
	/**
	 * Reads the platform, user and connection data from the repository, initializes the native
	 * side, builds the window, starts the worker threads, loads the three combo boxes and finally
	 * hands the credentials to native code. JASWInit runs before any other native call here.
	 * initialize must build the widgets before anything touches them. SetVSInfo comes last because
	 * it sets infoRepository, which NFGetMsgID needs.
	 */
	public VirtualStorage2(Viewer parent, InfoRepository infoRepository)  {

		this.parent = parent;
		this.platformInfo = infoRepository.getPlatformInfo();
		this.id = infoRepository.getUserInfo().getUserName();
		this.password = infoRepository.getUserInfo().getPassword();
		this.ipaddr = infoRepository.getVirtualUsbInfo().getIP();
		this.port = infoRepository.getVirtualUsbInfo().getPort();
		this.platformVer = platformInfo.getPlatformVer();
		this.companyId = platformInfo.getCompanyId();
		this.boardId = platformInfo.getBoardId();
		
		// A platform value of 0x59 is passed to JASWInit as 0x58 and kept as 0x58 for every later
		// check.
		if(platformVer == 0x59) platformVer = 0x58;
		JASWInit(platformVer, companyId, boardId);
		initialize();
		pthis = this;
		// The pool and queue must exist before the combo boxes are filled further down. Adding the
		// first item to an empty JComboBox selects it and fires its action listener, which takes
		// from vsbtnEventPool and adds to eventQueue.
		vsbtnEventPool = new LinkedList<VSBtnEventInfo>();
		for(int i=0 ;i<100; i++) {
			vsbtnEventPool.add(new VSBtnEventInfo());
		}
		eventQueue = new ArrayBlockingQueue<Object>(EVENT_CAPACITY, false);
		// Started before the combo boxes are filled, so the CB_SELECT events that filling fires
		// are taken as they arrive.
		eventThread = new Thread(new EventThread());
		eventThread.start();
		
		showmsgThread = new Thread(new ShowMsgThread());
		showmsgThread.start();
		
		ChangeGUIObjectThread = new  Thread(new  C_GUIObjectThreadThread());
		ChangeGUIObjectThread.start();
		
		CheckDevExistThread = new  Thread(new C_DevExistThread());
		CheckDevExistThread.start();

		String [] stringArray1 = new String[MAX_CB_IDX];
		String [] stringArray2 = new String[MAX_CB_IDX];
		String [] stringArray3 = new String[MAX_CB_IDX];
		
		// Mode 1 for the first load of each list. As in EventThread, the loop stops at the first
		// null.
		RefreshDevCBContents(0,1,stringArray1);
		jCBDev1.removeAllItems();
		for(int i=0;i< stringArray1.length;i++){
			if(stringArray1[i]!= null){		            				
				jCBDev1.addItem(stringArray1[i]);
				System.out.println(stringArray1[i]);
			}else
				break;
		}

		RefreshDevCBContents(1,1,stringArray2);
		jCBDev2.removeAllItems();
		for(int i=0;i< stringArray2.length;i++){
			if(stringArray2[i]!= null){		            				
				jCBDev2.addItem(stringArray2[i]);
				System.out.println(stringArray2[i]);
			}else
				break;
		}	
		
		RefreshDevCBContents(2,1,stringArray3);
		jCBDev3.removeAllItems();
		System.out.println(stringArray3.length);
		for(int i=0;i< stringArray3.length;i++){
			if(stringArray3[i]!= null){		            				
				jCBDev3.addItem(stringArray3[i]);
				System.out.println(stringArray3[i]);
			}else
				break;
		}		
					
		// The device threads start only after each combo box holds its first list.
		dev1thread = new Thread(new Dev1Thread());
		dev1thread.start();	
		dev2thread = new Thread(new Dev2Thread());
		dev2thread.start();	
		dev3thread = new Thread(new Dev3Thread());
		dev3thread.start();	
		// Sends the credentials and removes the tabs the platform does not use.
		SetVSInfo(infoRepository);
	}
	
	/**
	 * Stores the repository, sends the user name, password, address and port read in the
	 * constructor to native code, and trims the tabs by platform version. For 0x57, 0x58 and 0x60
	 * the Upload IMA tab goes, leaving three device tabs. The credentials are not read again from
	 * the argument.
	 */
	public void SetVSInfo (InfoRepository infoRepository)
	{
		this.infoRepository = infoRepository;
		JASetUNamePwdIPPort(id, password, ipaddr, port);
		
		if(platformVer == 0x57 || platformVer == 0x58 || platformVer == 0x60) {
			// remove is given the panel itself, and the lazy getter returns the panel already
			// built instead of creating a new one.
			jAllDevTPane.remove(getJUploadPanel());
		}else if(platformVer == 0x59){
			jAllDevTPane.remove(getJDevPanelDev3());
			jAllDevTPane.remove(getJUploadPanel());
		}
	}
	
	public static String GetVSVersion()
	{
		return vm_java_version;
	}
	public void ShowVSUI()
	{
		pthis.setVisible(true);
	}
	public void  VS_Terminate(){
		JThterminate();
	}
	
	public void  VSReset_LANDisconnect(){
		ResetLANDisconnect();
	}
	
	/**
	 * Sets a fixed 630 by 360 frame, because every child is placed by absolute bounds. Installing
	 * the content pane builds every widget through the lazy getters, and the bundle texts are
	 * applied last. Closing only hides the window, through both HIDE_ON_CLOSE and the listener, so
	 * the threads keep running and ShowVSUI can show it again.
	 */
	private void initialize() {
		setSize(630, 360); 
		
		setDefaultCloseOperation(JFrame.HIDE_ON_CLOSE);
		setResizable(false);
		setContentPane(getJVSUIContentPane());
		// Replaced by the bundle title as soon as reloadText runs below.
		changeTitle("Virtual Storage");
		addWindowListener(new WindowAdapter() {
			public void windowClosing(WindowEvent e) {
				pthis.setVisible(false);
			}
		});
		// Must follow setContentPane: reloadText uses labels, buttons and panels that exist only
		// after the getters have run.
		reloadText();
	}
	
	private void changeTitle(String title) {
		setTitle(title + " " + vm_java_version);
	}
	
	/**
	 * Null layout: the tab pane and the message pane are placed by their own setBounds, with the
	 * tabs across the top and the history pane below on the right.
	 */
	private JPanel getJVSUIContentPane() {
		if (jvsuiContentPane == null) {		
			jvsuiContentPane = new JPanel();
			jvsuiContentPane.setBorder(BorderFactory.createEmptyBorder(0, 0, 0, 0));
			jvsuiContentPane.setLayout(null);
			jvsuiContentPane.add(getJAllDevTPane(), null);
			jvsuiContentPane.add(getJMsgScreenPanel()	, null);
		
		}				
		return jvsuiContentPane;
	}
	
	/**
	 * Tabs are added in the order device 1, device 2, device 3, Upload IMA. reloadText retitles
	 * tabs 0 to 2 by position and depends on this order.
	 */
	public  JTabbedPane getJAllDevTPane()
	{
		if(jAllDevTPane==null)
		{
			jAllDevTPane =new JTabbedPane();
			jAllDevTPane.setBounds(new Rectangle(10, 11, 602, 174));
			jAllDevTPane.addTab(s_gui_name_dev1, null, getJDevPanelDev1(), null);
			jAllDevTPane.addTab(s_gui_name_dev2, null, getJDevPanelDev2(), null);
			jAllDevTPane.addTab(s_gui_name_dev3, null, getJDevPanelDev3(), null);
			jAllDevTPane.addTab("Upload IMA", null, getJUploadPanel(), null);
		}
		return jAllDevTPane;
	}
	
	private JPanel getJDevHealthPanel() {	//not used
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
			jDevHealthPanel.setBorder(BorderFactory.createTitledBorder(
					null, "Device Health", TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			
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
	 * Both scroll bars are always shown. reloadText replaces the titled border set here with one
	 * built from the bundle.
	 */
	public JScrollPane getJMsgScreenPanel() { 
		if(jMsgScreenScrollPane==null){
			jMsgScreenScrollPane = new JScrollPane();
			jMsgScreenScrollPane.setBounds(new Rectangle(194, 190, 420, 131));						
			jMsgScreenScrollPane.setHorizontalScrollBarPolicy(JScrollPane.HORIZONTAL_SCROLLBAR_ALWAYS);
			jMsgScreenScrollPane.setVerticalScrollBarPolicy(JScrollPane.VERTICAL_SCROLLBAR_ALWAYS);
			jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(
					null, "Connection Status History", TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jMsgScreenScrollPane.setViewportView(getMsgScreenJTextArea());				
		}
		return jMsgScreenScrollPane;
	}
	
	private JTextArea getMsgScreenJTextArea() {
		if(jMsgScreenTextArea==null)
		{
			jMsgScreenTextArea=new JTextArea();
			// Read-only: text arrives only through NFGetMsgID.
			jMsgScreenTextArea.setEditable(false);
		}	
		return jMsgScreenTextArea;
	}
	
	/**
	 * Loads the named ResourceBundle for the default locale and sets the title, panel borders,
	 * labels, buttons and first three tab names from it. ResourceBundle throws
	 * MissingResourceException if the bundle or any key is missing. It also overwrites the device
	 * names NFGetMsgID uses as prefixes. The three set panels must already exist with TitledBorder
	 * borders, which their getters give them.
	 */
	public void reloadText() {			
		final String RESOURCE_BUNDLE_NAME = "tw.com.obterel.ikvm.impl.huawei.bundle.VirtualMediaFrameStrings";
		ResourceBundle bundle = ResourceBundle.getBundle(RESOURCE_BUNDLE_NAME);
		changeTitle(bundle.getString("title"));
		
		((TitledBorder)jSetPanelDev1.getBorder()).setTitle(bundle.getString("panel.dev1"));
		((TitledBorder)jSetPanelDev2.getBorder()).setTitle(bundle.getString("panel.dev2"));
		((TitledBorder)jSetPanelDev3.getBorder()).setTitle(bundle.getString("panel.dev3"));
		jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(
				null, bundle.getString("panel.history"), TitledBorder.DEFAULT_JUSTIFICATION
				, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
				, Font.BOLD, 12), new Color(51, 51, 51)));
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
		// Titles are set by position, which needs the three device tabs at indices 0 to 2 as
		// getJAllDevTPane builds them.
		jAllDevTPane.setTitleAt(0, bundle.getString("tab.dev1"));		
		jAllDevTPane.setTitleAt(1, bundle.getString("tab.dev2"));
		jAllDevTPane.setTitleAt(2, bundle.getString("tab.dev3"));		
		s_gui_name_dev1 = bundle.getString("tab.dev1");
		s_gui_name_dev2 = bundle.getString("tab.dev2");
		s_gui_name_dev3 = bundle.getString("tab.dev3");
	}
	
	/**
	 * Applies a translated string table by fixed positions. For 0x61 only the device 1 and 2
	 * widgets change; for 0x57, 0x58 and 0x60 all three devices change; any other version gets
	 * only a new window title. UIString must reach index 72 for 0x61, 116 for the three-device
	 * versions and 68 in every case, or ArrayIndexOutOfBoundsException is thrown.
	 */
	public void changeUILanguage(String [] UIString){

		VMUIString = UIString;
		 if(platformVer == 0x61){
			jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(
					null, UIString[31], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(
					null, UIString[32], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(
					null, UIString[37], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jLabLDTSelHeaderDev1.setText(UIString[33]);
			jLabLDTSelHeaderDev2.setText(UIString[33]);
			jLabFileHeaderDev1.setText(UIString[39]);
			jLabFileHeaderDev2.setText(UIString[39]);
			jBtPlugInDev1.setText(UIString[35]);
			jBtPlugInDev2.setText(UIString[35]);
			jBtPlugOutDev1.setText(UIString[72]);
			jBtPlugOutDev2.setText(UIString[72]);
			jBtOpFileDev1.setText(UIString[38]);
			jBtOpFileDev2.setText(UIString[38]);
			jBtRefreshDev1.setText(UIString[41]);
			jBtRefreshDev2.setText(UIString[41]);
			jBtOKDev1.setText(UIString[42]);
			jBtOKDev2.setText(UIString[42]);
			// addTab with a component already in the pane removes its old tab first. These calls
			// therefore move the device tabs to the end under their new names instead of
			// duplicating them.
			jAllDevTPane.addTab(UIString[70], null, getJDevPanelDev1(), null);
			jAllDevTPane.addTab(UIString[71], null, getJDevPanelDev2(), null);
			s_gui_name_dev1 = UIString[70]; 
			s_gui_name_dev2 = UIString[71]; 	
		}else if(platformVer == 0x57 || platformVer == 0x58 || platformVer == 0x60){
			jSetPanelDev1.setBorder(BorderFactory.createTitledBorder(
					null, UIString[31], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev2.setBorder(BorderFactory.createTitledBorder(
					null, UIString[32], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev3.setBorder(BorderFactory.createTitledBorder(
					null, UIString[113], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jMsgScreenScrollPane.setBorder(BorderFactory.createTitledBorder(
					null, UIString[37], TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jLabLDTSelHeaderDev1.setText(UIString[33]);
			jLabLDTSelHeaderDev2.setText(UIString[33]);
			jLabLDTSelHeaderDev3.setText(UIString[33]);
			jLabFileHeaderDev1.setText(UIString[39]);
			jLabFileHeaderDev2.setText(UIString[39]);
			jLabFileHeaderDev3.setText(UIString[39]);
			jBtPlugInDev1.setText(UIString[35]);
			jBtPlugInDev2.setText(UIString[35]);
			jBtPlugInDev3.setText(UIString[35]);
			jBtPlugOutDev1.setText(UIString[72]);
			jBtPlugOutDev2.setText(UIString[72]);
			jBtPlugOutDev3.setText(UIString[72]);		
			jBtOpFileDev1.setText(UIString[38]);
			jBtOpFileDev2.setText(UIString[38]);
			jBtOpFileDev3.setText(UIString[38]);
			jBtRefreshDev1.setText(UIString[41]);
			jBtRefreshDev2.setText(UIString[41]);
			jBtRefreshDev3.setText(UIString[41]);
			jBtOKDev1.setText(UIString[42]);
			jBtOKDev2.setText(UIString[42]);	
			jBtOKDev3.setText(UIString[42]);
			// The same remove-then-add behaviour moves all three device tabs to the end. With the
			// Upload IMA tab already removed by SetVSInfo for these versions, they end in their
			// original order.
			jAllDevTPane.addTab(UIString[114], null, getJDevPanelDev1(), null);    
			jAllDevTPane.addTab(UIString[115], null, getJDevPanelDev2(), null);
			jAllDevTPane.addTab(UIString[116], null, getJDevPanelDev3(), null);
			s_gui_name_dev1 = UIString[114]; 
			s_gui_name_dev2 = UIString[115]; 
			s_gui_name_dev3 = UIString[116];
		}
		// Same format as changeTitle, title text followed by vm_java_version, built directly.
		setTitle(UIString[68]+" "+vm_java_version);
		
	}
	/**
	 * Reloads VMStatusString only when the repository's language index differs from the last one
	 * used, so repeated messages in one language reuse the same array. Indices 0 and 7 fetch the
	 * table for that index explicitly. Every other index uses the repository's default getter.
	 */
	public void SetLangIdxToVM(){
		int langIndex =infoRepository.getLangIdx();
		if (org_lang_idx!= langIndex){
			org_lang_idx=langIndex;
			if (langIndex == 0 || langIndex == 7 ){
				VMStatusString=infoRepository.getVMStatusString(langIndex);
			}else{
				VMStatusString=infoRepository.getVMStatusString();
			}	
		}
	}
	
 //For Device1	
	private JPanel getJDevPanelDev1() {
		// Null layout: the settings group sits at the top, with the Refresh, Plug In, Plug Out and
		// OK buttons in one row below it at x 39, 178, 317 and 456.
		if (jDevPanelDev1 == null) {
			jDevPanelDev1= new JPanel();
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
	 * The two header labels are created here and not in getters of their own, so reloadText and
	 * changeUILanguage can use them only after this getter has run.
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
			jSetPanelDev1.setBorder(
					BorderFactory.createTitledBorder(null, "Setting for Device 1", TitledBorder.DEFAULT_JUSTIFICATION
							, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)
							, new Color(51, 51, 51)));
			
			jSetPanelDev1.add(jLabLDTSelHeaderDev1, null);
			jSetPanelDev1.add(jLabFileHeaderDev1, null);
			jSetPanelDev1.add(getJCBDev1(), null);
			jSetPanelDev1.add(getJTFDev1(), null);
			jSetPanelDev1.add(getJBtOpFileDev1(), null);
				
		}
		return jSetPanelDev1;
	}

	/**
	 * Fires on every selection change, including those caused by removeAllItems, addItem and
	 * setSelectedIndex elsewhere in this class. Each change becomes a CB_SELECT event for
	 * EventThread.
	 */
	private JComboBox getJCBDev1() {
		if (jCBDev1 == null) {
			jCBDev1 = new JComboBox();
			jCBDev1.setBounds(new Rectangle(17, 49, 140, 23));
			jCBDev1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE1, CB_SELECT);
					eventQueue.add(vsbtn);			
				}
			});			
		}
		return jCBDev1;
	}

	/**
	 * Disabled and read-only. Only the choosers in EventThread's OPIMGFILE case set the path, and
	 * the PLUGIN case reads it.
	 */
	private JTextField getJTFDev1() {
		if(jTFDev1 == null) {
			jTFDev1 = new JTextField();
			jTFDev1.setBounds(new Rectangle(182, 49, 268, 23));	
			jTFDev1.setEnabled(false);
			jTFDev1.setEditable(false);
		}
		return jTFDev1;
	}
	
	/**
	 * Starts disabled; NFChangeGUIObject enables it through GUI_OBJ_FILE_PATH_FIELD.
	 */
	private JButton getJBtOpFileDev1() {
		if(jBtOpFileDev1 == null)	{
			jBtOpFileDev1 = new JButton();
			jBtOpFileDev1.setBounds(new Rectangle(461, 49, 102, 23));	
			jBtOpFileDev1.setEnabled(false);
			jBtOpFileDev1.setText("Open Image");		
			jBtOpFileDev1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					// Like the other device buttons, the listener only queues an event, so the
					// chooser and native calls run on EventThread instead of the Swing thread.
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE1, OPIMGFILE);
					eventQueue.add(vsbtn);			
				}
			});
			
		}
		return jBtOpFileDev1;
	}
	private JButton getJBTRefreshDev1()
	{
		if (jBtRefreshDev1 == null)
		{
			jBtRefreshDev1 = new JButton();
			jBtRefreshDev1.setBounds(new Rectangle(39, 106, 100, 24));
			// Starts enabled. Its REFRESH event reloads this device's list with mode 0.
			jBtRefreshDev1.setText(s_gui_refresh);
			jBtRefreshDev1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE1, REFRESH);
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtRefreshDev1;
	}
	private JButton getJBTPlugInDev1()
	{
		if (jBtPlugInDev1 == null)
		{
			jBtPlugInDev1 = new JButton();
			// Starts enabled. Its PLUGIN event sends the path field and the current combo
			// selection to native code.
			jBtPlugInDev1.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugInDev1.setText(s_gui_mt);
			jBtPlugInDev1.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE1, PLUGIN);
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtPlugInDev1;
	}
	
    /**
     * Starts disabled. Only a state word with GUI_OBJ_PLUGOUT set enables it.
     */
    private JButton getJBTPlugOutDev1()
	{
    	if (jBtPlugOutDev1 == null)
        {
    		jBtPlugOutDev1 = new JButton();
    		jBtPlugOutDev1.setBounds(new Rectangle(317, 106, 100, 24));
    		jBtPlugOutDev1.setEnabled(false);
    		jBtPlugOutDev1.setText(s_gui_unmt);		 
    		jBtPlugOutDev1.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
    				VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE1, PLUGOUT);
					eventQueue.add(vsbtn);	
    			}
    		});		
        }
		return jBtPlugOutDev1;
	}
    private JButton getJBTOKDev1()
	{
    	if(jBtOKDev1 == null)
		{
    		jBtOKDev1 = new JButton();
    		jBtOKDev1.setBounds(new Rectangle(456, 106, 100, 24));
    		jBtOKDev1.setText(s_gui_ok);		 
    		jBtOKDev1.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
        			// Four getParent steps lead from the tab pane through the content pane,
        			// layered pane and root pane to this frame, which is then hidden just as
        			// closing the window does.
        			jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
    			}
    		});		
		}
		return jBtOKDev1;
	}
//For Device2	
	private JPanel getJDevPanelDev2() {
		if (jDevPanelDev2 == null) {
			jDevPanelDev2= new JPanel();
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
	/**
	 * Like device 1, the header labels are created here, so reloadText needs this getter to have
	 * run.
	 */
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
			jSetPanelDev2.setBorder( BorderFactory.createTitledBorder(null, "Setting for Device 2", 
						TitledBorder.DEFAULT_JUSTIFICATION	, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)
						, new Color(51, 51, 51)));
			jSetPanelDev2.add(jLabLDTSelHeaderDev2, null);
			jSetPanelDev2.add(jLabFileHeaderDev2, null);
			jSetPanelDev2.add(getJCBDev2(), null);
			jSetPanelDev2.add(getJTFDev2(), null);
			jSetPanelDev2.add(getJBtOpFileDev2(), null);
		}
		return jSetPanelDev2;
	}

	/**
	 * Queues CB_SELECT for DEVICE2; EventThread passes native index 1 for it.
	 */
	private JComboBox getJCBDev2() {
		if (jCBDev2 == null) {
			jCBDev2 = new JComboBox();
			jCBDev2.setBounds(new Rectangle(17, 49, 140, 23));
			jCBDev2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE2 , CB_SELECT);
					eventQueue.add(vsbtn);
				}
			});			
		}
		return jCBDev2;
	}

	/**
	 * Disabled and read-only like device 1's field, so only the choosers fill it.
	 */
	private JTextField getJTFDev2() {
		if(jTFDev2 == null) {
			jTFDev2 = new JTextField();
			jTFDev2.setBounds(new Rectangle(182, 49, 268, 23));
			jTFDev2.setEditable(false);
			jTFDev2.setEnabled(false);
		}
		return jTFDev2;
	}
	
	private JButton getJBtOpFileDev2() {
		if(jBtOpFileDev2 == null)	{
			jBtOpFileDev2 = new JButton();
			jBtOpFileDev2.setBounds(new Rectangle(461, 49, 102, 23));
			jBtOpFileDev2.setText("Open Image");	
			jBtOpFileDev2.setEnabled(false);
			jBtOpFileDev2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE2, OPIMGFILE);
					eventQueue.add(vsbtn);					
				}
			});
			
		}
		return jBtOpFileDev2;
	}
	private JButton getJBTRefreshDev2()
	{
		if (jBtRefreshDev2 == null)
		{
			jBtRefreshDev2 = new JButton();
			jBtRefreshDev2.setBounds(new Rectangle(39, 106, 100, 24));
			jBtRefreshDev2.setText(s_gui_refresh);
			jBtRefreshDev2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE2, REFRESH);
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtRefreshDev2;
	}
	private JButton getJBTPlugInDev2()
	{
		if (jBtPlugInDev2 == null)
		{
			jBtPlugInDev2 = new JButton();
			jBtPlugInDev2.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugInDev2.setText(s_gui_mt);
			jBtPlugInDev2.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE2, PLUGIN);
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtPlugInDev2;
	}
	
    private JButton getJBTPlugOutDev2()
	{
    	if (jBtPlugOutDev2 == null)
        {
    		jBtPlugOutDev2 = new JButton();
    		jBtPlugOutDev2.setBounds(new Rectangle(317, 106, 100, 24));
    		jBtPlugOutDev2.setText(s_gui_unmt);
    		jBtPlugOutDev2.setEnabled(false);
    		jBtPlugOutDev2.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE2, PLUGOUT);
					eventQueue.add(vsbtn);			
    			}
    		});		
        }
		return jBtPlugOutDev2;
	}
    private JButton getJBTOKDev2()
	{
    	if(jBtOKDev2 == null)
		{
    		jBtOKDev2 = new JButton();
    		jBtOKDev2.setBounds(new Rectangle(456, 106, 100, 24));
    		jBtOKDev2.setText(s_gui_ok);		 
    		jBtOKDev2.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
        			// Same frame-hiding path as device 1's OK button.
        			jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
    			}
    		});		
		}
		return jBtOKDev2;
	}
//for Device3
	private JPanel getJDevPanelDev3() {
		if (jDevPanelDev3 == null) {
			jDevPanelDev3= new JPanel();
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
			jSetPanelDev3.setBorder(BorderFactory.createTitledBorder(
					null, "Setting for Device 3", TitledBorder.DEFAULT_JUSTIFICATION
					, TitledBorder.DEFAULT_POSITION, new Font("Dialog"
					, Font.BOLD, 12), new Color(51, 51, 51)));
			jSetPanelDev3.add(jLabLDTSelHeaderDev3, null);
			jSetPanelDev3.add(jLabFileHeaderDev3, null);
			jSetPanelDev3.add(getJCBDev3(), null);
			jSetPanelDev3.add(getJTFDev3(), null);
			jSetPanelDev3.add(getJBtOpFileDev3(), null);
		}
		return jSetPanelDev3;
	}

	/**
	 * Queues CB_SELECT for DEVICE3; EventThread passes native index 2 for it.
	 */
	private JComboBox getJCBDev3() {
		if (jCBDev3 == null) {
			jCBDev3 = new JComboBox();
			jCBDev3.setBounds(new Rectangle(17, 49, 140, 23));
			jCBDev3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE3, CB_SELECT);
					eventQueue.add(vsbtn);
				}
			});			
		}
		return jCBDev3;
	}

	private JTextField getJTFDev3() {
		if(jTFDev3 == null) {
			jTFDev3 = new JTextField();
			jTFDev3.setBounds(new Rectangle(182, 49, 268, 23));
			jTFDev3.setEditable(false);
			jTFDev3.setEnabled(false);
		}
		return jTFDev3;
	}
	
	private JButton getJBtOpFileDev3() {
		if(jBtOpFileDev3 == null)	{
			jBtOpFileDev3 = new JButton();
			jBtOpFileDev3.setBounds(new Rectangle(461, 49, 102, 23));
			// Starts disabled; a device 3 state word with GUI_OBJ_FILE_PATH_FIELD enables it.
			jBtOpFileDev3.setEnabled(false);
			jBtOpFileDev3.setText("Open Image");		
			jBtOpFileDev3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE3, OPIMGFILE);
					eventQueue.add(vsbtn);		
				}
			});
			
		}
		return jBtOpFileDev3;
	}
	private JButton getJBTRefreshDev3()
	{
		if (jBtRefreshDev3 == null)
		{
			jBtRefreshDev3 = new JButton();
			jBtRefreshDev3.setBounds(new Rectangle(39, 106, 100, 24));
			jBtRefreshDev3.setText(s_gui_refresh);
			jBtRefreshDev3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE3, REFRESH);
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtRefreshDev3;
	}
	private JButton getJBTPlugInDev3()
	{
		if (jBtPlugInDev3 == null)
		{
			jBtPlugInDev3 = new JButton();
			jBtPlugInDev3.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugInDev3.setText(s_gui_mt);
			jBtPlugInDev3.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE3, PLUGIN);
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtPlugInDev3;
	}
	
    private JButton getJBTPlugOutDev3()
	{
    	if (jBtPlugOutDev3 == null)
        {
    		jBtPlugOutDev3 = new JButton();
    		jBtPlugOutDev3.setBounds(new Rectangle(317, 106, 100, 24));
    		jBtPlugOutDev3.setText(s_gui_unmt);
    		jBtPlugOutDev3.setEnabled(false);
    		jBtPlugOutDev3.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
    				VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(DEVICE3, PLUGOUT);
					eventQueue.add(vsbtn);			
    			}
    		});		
        }
		return jBtPlugOutDev3;
	}
    private JButton getJBTOKDev3()
	{
    	if(jBtOKDev3 == null)
		{
    		jBtOKDev3 = new JButton();
    		jBtOKDev3.setBounds(new Rectangle(456, 106, 100, 24));
    		jBtOKDev3.setText(s_gui_ok);		 
    		jBtOKDev3.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
        			// Same frame-hiding path as device 1's OK button.
        			jAllDevTPane.getParent().getParent().getParent().getParent().setVisible(false);
    			}
    		});		
		}
		return jBtOKDev3;
	}
    

// for Upload IMA	
	private JPanel getJUploadPanel() {
		if (jUploadPanel == null) {
			jUploadPanel= new JPanel();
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
			jSetUploadPanel.setBorder( BorderFactory.createTitledBorder(null, "Upload Image", 
						TitledBorder.DEFAULT_JUSTIFICATION	, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12)
						, new Color(51, 51, 51)));
			jSetUploadPanel.add(jLabFileHeaderUpload, null);
			jSetUploadPanel.add(getJTFUpload(), null);
			jSetUploadPanel.add(getJBtOpFileUpload(), null);
		}
		return jSetUploadPanel;
	}

	/**
	 * Unlike the device path fields, this one is enabled and editable, so a path can be typed in
	 * by hand.
	 */
	private JTextField getJTFUpload() {
		if(jTFUpload == null) {
			jTFUpload = new JTextField();
			jTFUpload.setBounds(new Rectangle(17, 49, 268, 23));
			jTFUpload.setEditable(true);
			jTFUpload.setEnabled(true);
		}
		return jTFUpload;
	}
	
	/**
	 * Queues OPIMGFILE with device number UPLOAD.
	 */
	private JButton getJBtOpFileUpload() {
		if(jBtOpFileUpload == null)	{
			jBtOpFileUpload = new JButton();
			jBtOpFileUpload.setBounds(new Rectangle(296, 49, 102, 23));
			jBtOpFileUpload.setText("Open Image");		
			jBtOpFileUpload.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(UPLOAD, OPIMGFILE );
					eventQueue.add(vsbtn);	
				}
			});
			
		}
		return jBtOpFileUpload;
	}
	/**
	 * Queues UPLOADIMG with device number UPLOAD.
	 */
	private JButton getJBTIMAUpload()
	{
		if (jBtIMAUpload == null)
		{
			jBtIMAUpload = new JButton();
			jBtIMAUpload.setBounds(new Rectangle(39, 106, 100, 24));
			jBtIMAUpload.setText("Upload");
			jBtIMAUpload.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(UPLOAD, UPLOADIMG );
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtIMAUpload;
	}
	/**
	 * Builds the upload tab's Plug Out button, which starts disabled and queues PLUGOUTIMG with
	 * device number UPLOAD.
	 */
	private JButton getJBTPlugOut()
	{
		if (jBtPlugOutUpload == null)
		{
			jBtPlugOutUpload = new JButton();
			jBtPlugOutUpload.setBounds(new Rectangle(178, 106, 100, 24));
			jBtPlugOutUpload.setText(s_gui_unmt);
			jBtPlugOutUpload.setEnabled(false);
			jBtPlugOutUpload.addActionListener(new java.awt.event.ActionListener() {
				public void actionPerformed(java.awt.event.ActionEvent e) {
					VSBtnEventInfo vsbtn = vsbtnEventPool.removeFirst();
					vsbtn.set(UPLOAD, PLUGOUTIMG );
					eventQueue.add(vsbtn);
				}
			});		
		}
		return jBtPlugOutUpload;
	}
    private JButton getJBTOKUpload()
	{
    	if (jBtOKUpload == null)
        {
    		jBtOKUpload = new JButton();
    		jBtOKUpload.setBounds(new Rectangle(317, 106, 100, 24));
    		jBtOKUpload.setText(s_gui_ok);		 
    		jBtOKUpload.addActionListener(new java.awt.event.ActionListener() {
    			public void actionPerformed(java.awt.event.ActionEvent e) {
        			// Hides the frame directly through pthis, with the same effect as the device
        			// tabs' OK buttons.
        			pthis.setVisible(false);
    			}
    		});		
        }
		return jBtOKUpload;
	}
}
