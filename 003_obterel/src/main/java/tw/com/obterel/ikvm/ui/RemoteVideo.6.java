package tw.com.obterel.ikvm.ui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;
import java.util.TimerTask;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.util.VideoRecorder;
import tw.com.obterel.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

	private int quickCursorRate = 0;
	private boolean isSynPowerStatus = false;

	private Viewer parent;
	private RemoteVideo self;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private VideoRecorder vr;
	
	private int refreshRate;
	private double refreshTime;	

	public boolean adjustSize;
	private boolean noSignal;
	private boolean doDecode;


	private int recordTime;

	private Thread workerThread;
	public ToolBarWindow toolbar;
	public ToolBarWindow toolbar1;
	public VirtualStorage vs;
	public OptionFrame optionDialog;
	private boolean keyboardMouseEnabled;
	private boolean vstorageEnabled;
	private int vmEnalbed = 1;
	
	private class LazyWorker implements Runnable {

		public void run() {

			
			BlockThreadWithAbnormalConnect();
			
			updateInfo();
			
			// Power status 0 is treated as off, so only Power On is offered. Any other value
			// enables off, soft off and reset instead.
			if(isSynPowerStatus) {
				if(getPowerStatus()==0) {
					toolbar.setPowerOnItem.setEnabled(true);
					toolbar.setPowerOffItem.setEnabled(false);
					toolbar.setPowerSoftOffItem.setEnabled(false);
					toolbar.setPowerResetItem.setEnabled(false);
				}
				else {
					toolbar.setPowerOnItem.setEnabled(false);
					toolbar.setPowerOffItem.setEnabled(true);
					toolbar.setPowerSoftOffItem.setEnabled(true);
					toolbar.setPowerResetItem.setEnabled(true);
				}
			}
			
			// Poll the platform version while decoding runs, then build the matching option dialog
			do {
				// Zero means the version is not known yet. The loop retries until a nonzero value
				// arrives or decoding stops. If doDecode is already false, it reads once.
				int i = getPlatVer();
				if(i != 0) {
					infoRepository.getPlatformInfo().setPlatformVer(i);
						switch(i) {
						case 87:
						case 88:
							optionDialog = new AST2050OptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
							break;
							
						case 89:
						case 96:
						case 97:
							optionDialog = new HermonOptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
							break;
						// Versions not listed here leave optionDialog unassigned by this worker.
						default:
							break;
						}
					break;
				}
			} while(doDecode);
			
			// Wakes any thread waiting on workerThread. This happens only after the
			// platform-version loop ends, so waiters see optionDialog chosen when a version was
			// found.
			synchronized(workerThread) {
				workerThread.notifyAll();
			}
			
			vs = new VirtualStorage(parent, infoRepository);

			parent.menuOption.add(toolbar.setHotKeyItem);
			
			parent.menuRecording.add(toolbar1.recStartItem);
			parent.menuRecording.add(toolbar1.recStopItem);

			parent.menuVDevice.add(toolbar.vStorageItem);
			parent.menuVDevice.add(toolbar.vKeyboardItem);
			
			parent.menuOption.add(toolbar.optionItem);
			parent.menuOption.add(toolbar.scaleItem);
			// Index 0 puts Exit at the top of its menu, ahead of anything already there.
			parent.menuExit.add(toolbar.exitItem, 0);
			
			parent.menuPowerCtr.add(toolbar1.setPowerOnItem);
			parent.menuPowerCtr.add(toolbar1.setPowerOffItem);
			parent.menuPowerCtr.add(toolbar1.setPowerSoftOffItem);
			parent.menuPowerCtr.add(toolbar1.setPowerResetItem);
			
			parent.menuPrivilege.add(toolbar.userListItem);
			parent.menuOption.add(toolbar.uiSwitchItem);
			parent.menuOption.add(toolbar.hotPlugItem);

			parent.menuActionMacro.add(toolbar1.holdRightAltItem);
				
			parent.menuActionMacro.add(toolbar1.holdLeftAltItem);
				
			parent.menuActionMacro.add(toolbar1.rightWinKeyItem);
			
			parent.menuActionMacro.add(toolbar1.leftWinKeyItem);
			
			parent.menuActionMacro.add(toolbar1.macrosItem);	
			
			parent.menuCapture.add(toolbar.fullScreenItem);
			
			// VM service is enabled only when it equals vmEnalbed (1). Any other value disables
			// both the storage button and the menu item.
			if(infoRepository.getVirtualUsbInfo().getVMService() == vmEnalbed) {
				vstorageEnabled = true;
			}
			else {
				vstorageEnabled = false;
			}
			
			toolbar.vStorageButton.setEnabled(vstorageEnabled);
			toolbar.vStorageItem.setEnabled(vstorageEnabled);
			
			self.add(toolbar);
			
			
			self.resetToolbarLocation();
			
			syncInfo();	
			parent.setJMenuBar(parent.menuBar);
			
    		parent.getJMenuBar().setVisible(true);
    		

			getScreenUILang();
			// The window is packed while resizable and then locked when auto-resize is on, so that
			// option leaves a fixed-size window.
			parent.setResizable(true);
			
			parent.pack();
			parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());

		}
	}

	/**
	 * Applies pending option changes. It does nothing until the option-changed flag is set, and it
	 * clears that flag after applying them.
	 */
	private class OptionTask extends TimerTask {

		private int level;
		private int qualityMode;
		private int mouseMode;
		private GraphicsEnvironment ge;
		private GraphicsDevice gs;
		
		public void run() {

			OptionInfo optinoInfo = kvmInfoRepository.getOptinoInfo();
			
			if(optinoInfo.isOptionChanged() == true) {						
								
				level = optinoInfo.getImageQuality();
					
				qualityMode = 0;
					
				mouseMode = 0;
					
				switch(optinoInfo.getYuvMode()) {
					case YUV420: qualityMode = 422; break;
					case YUV444: qualityMode = 444; break;
					default:
				}
					
				// Mouse mode codes are 1 absolute, 2 normal and 3 single. An unlisted mode leaves
				// 0.
				switch(optinoInfo.getMouseMode()) {
						case ABSOLUTE:
							mouseMode = 1;
							break;
						case NORMAL:
							mouseMode = 2;
							break;
						case SINGLE:
							mouseMode = 3;
							break;
						default:
							break;
				}
					
					/* ---------------------------------------------------------
					 *  	 AutoResize Feature 
					 * --------------------------------------------------------- */
					
					parent.setResizable(!optinoInfo.isAutoResizeWindow());
					if(optinoInfo.isAutoResizeWindow() == true) {
						
						ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
						gs = ge.getDefaultScreenDevice();            		
										
						// Auto-resize is skipped while any window is in full-screen mode.
						if(gs.getFullScreenWindow() == null) {
							try {
								adjustSize();
								resetToolbarLocation();
							}
							catch (Exception e) {
								e.printStackTrace();
							}
						}
							
					}		
					/* ---------------------------------------------------------
					 *  	 End of AutoResize Feature
					 * --------------------------------------------------------- */

				repaint();
				
				// Image quality is resent only when the image options changed, but the mouse mode
				// is applied on every pass.
				if(kvmInfoRepository.getOptinoInfo().isImageOptionChanged() == true) {
					self.changeScreenInfo(level, qualityMode);
					kvmInfoRepository.getOptinoInfo().setImageOptionChanged(false);
				}
				setMouseMode(mouseMode);
				optinoInfo.setOptionChanged(false);
			}
		}
	}

	/**
	 * Rebuilds the window title from the counters gathered since the last run, then zeroes them so
	 * each title shows one interval.
	 */
	private class ResetTask extends TimerTask {

		public void run() {

			String server =
					"Java iKVM Viewer v1.69.39" +
					" [" +
					infoRepository.getConnInfo().getServerIp() +
					"] " +
					infoRepository.getConnInfo().getHostName();	
			
			String secondSignal = null;
			String recording = null;
			String dot = null;
			
			recordTime++;
			
			if(!keyboardMouseEnabled) {
				
				secondSignal = " - Video Only";
				server += secondSignal;
			}
			// Platform 89 flags resolutions wider than 1280 or taller than 1024. For example, 1600
			// x 900 is flagged.
			if((infoRepository.getPlatformInfo().getPlatformVer() == 89) && ((resWidth>1280)||(resHeight>1024))){
				secondSignal = " - Out of Resolution";
				server += secondSignal;
			}
			
			// The recording dots cycle with each run. For example, recordTime 4 gives 4 % 3 = 1,
			// so "..". If recordTime overflows to negative, the remainder is negative and no dots
			// are shown.
			switch(recordTime%3) {
				case 0: dot = "."; break;
				case 1: dot = ".."; break;
				case 2: dot = "..."; break;
				
				default: 	dot = ""; break;
			}
			
			
			if(noSignal) {
				
				secondSignal = " - No Signal";
				if(toolbar != null)
					toolbar.tipLabel.setText("No Signal");
			}
			else {
				if(quickCursorRate > 0) {
					// Reported FPS is capped by refreshRate. For example, getFPS 30 with
					// refreshRate 24 shows 24.
					secondSignal = " - Resolution " + resWidth + " X " + resHeight + " - FPS " + Math.min(self.getFPS(), refreshRate) +" QuickCursor " + (quickCursorRate) + " - FPS ";
					
				} else {
					secondSignal = " - Resolution " + resWidth + " X " + resHeight + " - FPS " + Math.min(self.getFPS(), refreshRate);
				}
				
			}
			
			if(kvmInfoRepository.getOptinoInfo().isRecording()){
				recording = " - Recording" + dot;
			} else {
				recording = "";
			}
			
			String videoString = server+secondSignal+recording;
			parent.setTitle(videoString);
			
			resetFPS();
			refreshRate = 0;
			refreshTime = 0;
			quickCursorRate = 0;
		}
	}
	
	/**
	 * Ends a recording on a timer. The message dialog is modal, so this timer thread waits until
	 * it is dismissed.
	 */
	private class StopRecordTask extends TimerTask{
		
		public void run(){
			
			vr.stop();
			toolbar1.recStartItem.setEnabled(true);
			toolbar1.recStopItem.setEnabled(false);
			
			kvmInfoRepository.getOptinoInfo().setRecording(false);			
			toolbar.recStopItem.doClick();
			
			JOptionPane.showMessageDialog(null, "Stop recording automatically");
		}
	}

	/**
	 * Holds the toolbar buttons and menu items. LazyWorker later places many of these items into
	 * the parent's menu bar.
	 */
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {

		private JButton moveOSDButton;
		private JButton setHotKeyButton;
		private JButton vStorageButton;
		private JButton vKeyboardButton;
		private JButton optionButton;
		private JButton scaleButton;
		private JButton exitButton;
		private JButton setPowerButton;
		private JButton userListButton;
		private JButton uiSwitchButton;
		private JButton hotPlugButton;
		private JButton macroButton;
		private JButton recButton;

		private JMenuItem setHotKeyItem;
		private JMenuItem vStorageItem;
		private JMenuItem vKeyboardItem;
		private JMenuItem optionItem;
		private JMenuItem scaleItem;
		private JMenuItem exitItem;
		private JMenuItem setPowerOnItem;
		private JMenuItem setPowerOffItem;
		private JMenuItem setPowerSoftOffItem;
		private JMenuItem setPowerResetItem;
		private JMenuItem userListItem;
		private JMenuItem uiSwitchItem;
		private JMenuItem hotPlugItem;
		private JMenuItem recStartItem;
		private JMenuItem recStopItem;
		private JCheckBoxMenuItem holdRightAltItem; 
		private JCheckBoxMenuItem holdLeftAltItem;	
		private JMenu rightWinKeyItem;
		private JCheckBoxMenuItem rightWinHoldItem;	
		private JMenuItem rightWinTypeItem;
		private JMenu leftWinKeyItem;
		private JCheckBoxMenuItem leftWinHoldItem;
		private JMenuItem leftWinTypeItem;
		
		
		private JMenu macrosItem;
		private macroMenuItem CtrlAltDelItem;			
		private macroMenuItem Alt_TabItem;
		private macroMenuItem Alt_EscItem;
		private macroMenuItem Ctrl_EscItem;
		private macroMenuItem Alt_SpaceItem;
		private macroMenuItem Alt_EnterItem;
		private macroMenuItem Alt_HyphenItem;
		private macroMenuItem Alt_F4Item;
		private macroMenuItem Alt_PrntScrnItem;
		private macroMenuItem PrntScrnItem;
		private macroMenuItem F1Item;
		private macroMenuItem Alt_F1Item;
		private macroMenuItem PauseItem;
		
		private JCheckBoxMenuItem keyboardPassThroughItem;
		private JMenuItem softKeyboardItem;
		private JMenuItem fullScreenItem;

		private Icon moveOSDIcon;
		private Icon setHotKeyIcon;
		private Icon vStorageIcon;
		private Icon vKeyboardIcon;
		private Icon optionIcon;
		private Icon exitIcon;
		private Icon powerIcon;
		private Icon scaleIcon;
		private Icon userListIcon;
		private Icon uiSwitchIcon;
		private Icon hotPlugIcon;
		private Icon macroIcon;
		private Icon recIcon;

		private JPopupMenu PowerPopupMenu;
		private JPopupMenu ActionMarcoMenu;
		private JPopupMenu recStartPopupMenu;
		
		public JLabel tipLabel;
		private JLabel ipLabel;

		private int pressedX;
		private int pressedY;
		
		public macroActionListener macroAL;

	}
}
