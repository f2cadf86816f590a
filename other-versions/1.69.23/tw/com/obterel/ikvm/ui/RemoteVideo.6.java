/*
 * Provides the remote video panel of a KVM viewer window, along with the timer tasks and helper
 * windows it uses. LazyWorker finishes setup: it syncs the power menu states, waits until the
 * platform version is nonzero or doDecode turns false, and picks an option dialog by that version.
 * It then wakes threads waiting on workerThread and moves toolbar menu items into the parent
 * frame's menu bar. OptionTask applies changed OptionInfo settings, ResetTask rewrites the frame
 * title and zeroes the per-interval counters, and StopRecordTask ends a recording; the inner
 * classes share the outer instance's fields.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.TimerTask;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.JProgressBar;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.util.VideoRecorder;
import tw.com.obterel.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener
{
	/**
	 * Count shown in the title only when above zero; ResetTask zeroes it on each run, so it covers
	 * one interval.
	 */
	private int quickCursorRate = 0;
	private boolean isSynPowerStatus = false;
	private Viewer parent;
	private RemoteVideo self;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth;
	private int resHeight;
	private VideoRecorder vr;
	/**
	 * Capped against getFPS() in the title and zeroed by ResetTask after each title update.
	 */
	private int refreshRate;
	private double refreshTime;
	public boolean adjustSize;
	private boolean noSignal;
	/**
	 * Keeps LazyWorker's platform-version wait loop going; when false, the loop can end with a
	 * version of 0.
	 */
	private boolean doDecode;
	/**
	 * Counts ResetTask runs rather than seconds recorded; only its value modulo 3 is used, to pick
	 * the animated dots.
	 */
	private int recordTime;
	/**
	 * Also used as the monitor that LazyWorker notifies once the option dialog is chosen.
	 */
	private Thread workerThread;
	public ToolBarWindow toolbar;
	public ToolBarWindow toolbar1;
	public VirtualStorage vs;
	public OptionFrame optionDialog;
	public boolean stopProgressBar = false;
	private boolean keyboardMouseEnabled;
	private boolean vstorageEnabled;

	private class OptionTask extends TimerTask
	{
		private int level;
		private int qualityMode;
		private int mouseMode;
		private GraphicsEnvironment ge;
		private GraphicsDevice gs;

		/**
		 * Does nothing until isOptionChanged() is true, then applies window, image and mouse
		 * settings in one pass and clears the flag.
		 */
		public void run()
		{
			OptionInfo optionInfo = kvmInfoRepository.getOptinoInfo();
			if (optionInfo.isOptionChanged())
			{
				level = optionInfo.getImageQuality();
				qualityMode = 0;
				mouseMode = 0;
				
				// Turns the YUV mode into the numeric mode passed to changeScreenInfo; any mode
				// not listed leaves it 0.
				switch(optionInfo.getYuvMode())
				{
				case YUV420:
					qualityMode = 422;
					break;
				case YUV444:
					qualityMode = 444;
					break;
				}
				
				// Maps ABSOLUTE to 1, NORMAL to 2 and SINGLE to 3; any other mouse mode stays 0.
				switch(optionInfo.getMouseMode())
				{
				case ABSOLUTE:
					mouseMode = 1;
					break;
				case NORMAL:
					mouseMode = 2;
					break;
				case SINGLE:
					mouseMode = 3;
					break;
				}
				
				// With auto-resize on, the user cannot resize the window, since the size follows
				// the video.
				parent.setResizable(!optionInfo.isAutoResizeWindow());
				if (optionInfo.isAutoResizeWindow())
				{
					ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
					gs = ge.getDefaultScreenDevice();
					// Auto-resizing is skipped while any window is in full-screen mode on the
					// default screen device. A failure is only printed, so the repaint and mouse
					// update below still run.
					if (gs.getFullScreenWindow() == null){
					try
					{		
						adjustSize();
						resetToolbarLocation();
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
					}
				}
				repaint();

				// Apply changed image settings
				if (kvmInfoRepository.getOptinoInfo().isImageOptionChanged())
				{
					// Image settings are applied only when their own flag is set, and that flag is
					// cleared so later runs do not resend them.
					self.changeScreenInfo(level, qualityMode);
					kvmInfoRepository.getOptinoInfo().setImageOptionChanged(false);
				}

				setMouseMode(mouseMode);
				// Cleared last, so the whole block runs once per change.
				optionInfo.setOptionChanged(false);
			}
		}
	}

	private class LazyWorker implements Runnable
	{
		public void run()
		{
			BlockThreadWithAbnormalConnect();
	 		updateInfo();
	 		if (isSynPowerStatus)
	 		{
		 		// A power status of 0 enables only Power On; any other value enables Off, Soft Off
		 		// and Reset instead.
		 		if (getPowerStatus() == 0)
				{
		 			toolbar.setPowerOnItem.setEnabled(true);
		 			toolbar.setPowerOffItem.setEnabled(false);
		 			toolbar.setPowerSoftOffItem.setEnabled(false);
		 			toolbar.setPowerResetItem.setEnabled(false);
				}
				else
				{
					toolbar.setPowerOnItem.setEnabled(false);
		 			toolbar.setPowerOffItem.setEnabled(true);
		 			toolbar.setPowerSoftOffItem.setEnabled(true);
		 			toolbar.setPowerResetItem.setEnabled(true);
				}
		 		
		 		// AC Cycle is enabled only when the platform reports getHasACCycle() equal to 1.
		 		toolbar.setACCycleItem.setEnabled(infoRepository.getPlatformInfo().getHasACCycle() == 1);
	 		}

			//wait JNI to decode version
			int plat;
			
			while ((plat = getPlatVer()) == 0 && doDecode);

			// The version is stored only when nonzero; a 0 here means the wait ended because
			// doDecode became false.
			if (plat != 0)
			{
				infoRepository.getPlatformInfo().setPlatformVer(plat);
			}

			// Versions not listed leave optionDialog unchanged.
			switch(plat)
			{
			case PlatformInfo.AST2050:
			case PlatformInfo.AST2100:
				optionDialog = new AST2050OptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
				break;
			case PlatformInfo.WPCM450:
			case 0x60:
			case 0x61:
				optionDialog = new HermonOptionFrame(parent, infoRepository, kvmInfoRepository.getOptinoInfo(), true, self);
				break;
			}

			//Resume decode thread
			synchronized(workerThread)
			{
				// notifyAll must be called while holding workerThread's monitor, as the
				// synchronized block does, or it throws IllegalMonitorStateException. Any thread
				// waiting on it resumes only after the option dialog is chosen.
				workerThread.notifyAll();
			}

			//Init UI
			vs = new VirtualStorage(parent, infoRepository);

			// A Swing component has one parent, so adding these toolbar items to the frame's menus
			// takes them out of any container they were in before.
			parent.menuOption.add(toolbar.setHotKeyItem);
			parent.menuRecording.add(toolbar1.recStartItem);
			parent.menuRecording.add(toolbar1.recStopItem);

			parent.menuVDevice.add(toolbar.vStorageItem);
			parent.menuVDevice.add(toolbar.vKeyboardItem);

			parent.menuOption.add(toolbar.optionItem);
			parent.menuOption.add(toolbar.scaleItem);
			parent.menuExit.add(toolbar.exitItem, 0);

			parent.menuPowerCtr.add(toolbar1.setPowerOnItem);
			parent.menuPowerCtr.add(toolbar1.setPowerOffItem);
			parent.menuPowerCtr.add(toolbar1.setPowerSoftOffItem);
			parent.menuPowerCtr.add(toolbar1.setPowerResetItem);
			
			// The AC Cycle item joins the power menu under the same getHasACCycle() == 1 test used
			// for enabling it.
			if (infoRepository.getPlatformInfo().getHasACCycle() == 1)
			{
				parent.menuPowerCtr.add(toolbar1.setACCycleItem);
			}

			parent.menuPrivilege.add(toolbar.userListItem);

			parent.menuOption.add(toolbar.uiSwitchItem);
			parent.menuOption.add(toolbar.hotPlugItem);
			
			parent.menuActionMacro.add(toolbar1.holdRightAltItem);
			parent.menuActionMacro.add(toolbar1.holdLeftAltItem);
			parent.menuActionMacro.add(toolbar1.rightWinKeyItem);
			parent.menuActionMacro.add(toolbar1.leftWinKeyItem);
			parent.menuActionMacro.add(toolbar1.macrosItem);
			parent.menuActionMacro.add(toolbar1.pasteTextItem);
			parent.menuCapture.add(toolbar.fullScreenItem);

			// Only turns storage off when the virtual USB port is disabled; otherwise
			// vstorageEnabled keeps its earlier value.
			if(!infoRepository.getVirtualUsbInfo().getEnPort()) {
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
								
			// The frame is made resizable for pack() and then set back to the auto-resize rule
			// that OptionTask also applies.
			parent.setResizable(true);
			parent.pack();
			parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
		}
	}

	private class StopRecordTask extends TimerTask
	{
		public void run()
		{
			// doClick fires the stop item's listeners. The modal message dialog then blocks this
			// timer thread until dismissed, so vr.stop() and the menu updates happen afterwards.
			toolbar.recStopItem.doClick();
			JOptionPane.showMessageDialog(null, "Stop recording automatically");
			vr.stop();
			toolbar1.recStartItem.setEnabled(true);
			toolbar1.recStopItem.setEnabled(false);

			kvmInfoRepository.getOptinoInfo().setRecording(false);
		}
	}

	private class ResetTask extends TimerTask
	{
		/**
		 * Rebuilds the frame title, for example " - Resolution 1024 X 768 - FPS 30", with " -
		 * Video Only" when input is off. Afterwards it clears the FPS and rate counters so the
		 * next run reports a fresh interval.
		 */
		public void run()
		{
			String title = "Java iKVM Viewer v1.69.23";
			String status = "";
			String suffix = "";
			String dots = "";
			
			recordTime++;

			if (!keyboardMouseEnabled)
			{
				suffix += " - Video Only";
			}
			
			// Flags resolutions beyond 1280x1024 on this platform; for example, 1600x900 exceeds
			// the width limit and is flagged.
			if ( (infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450) && (resWidth > 1280 || resHeight > 1024) )
			{
				suffix += " - Out of Resolution";
			}
				
			title += " [" + infoRepository.getConnInfo().getServerIp() + "] " + infoRepository.getConnInfo().getHostName() + suffix;
			
			// Cycles the dots after each increment: recordTime 1 gives "..", 2 gives "..." and 3
			// gives ".".
			switch(recordTime % 3)
			{
			case 0:
				dots = ".";
				break;
			case 1:
				dots = "..";
				break;
			case 2:
				dots = "...";
				break;
			}

			// No Signal replaces the resolution and FPS text; the toolbar tip is updated only once
			// the toolbar exists.
			if (noSignal)
			{
				status = " - No Signal";

				if (toolbar != null)
				{
					toolbar.tipLabel.setText("No Signal");
				}
				
			}
			else
			{
				if (quickCursorRate > 0)
				{
					status = " - Resolution " + resWidth + " X " + resHeight + " - FPS " + Math.min(self.getFPS(), refreshRate) + " QuickCursor " + quickCursorRate + " - FPS ";
				}
				else
				{
					// The FPS shown is the smaller of the decoder's count and refreshRate, so 42
					// frames against a rate of 30 shows 30.
					status = " - Resolution " + resWidth + " X " + resHeight + " - FPS " + Math.min(self.getFPS(), refreshRate);
				}			
			}
			
			if (kvmInfoRepository.getOptinoInfo().isRecording())
			{
				status +=  " - Recording" + dots;
			}

			parent.setTitle(title + status);
			resetFPS();
			refreshRate = 0;
			refreshTime = 0;
			quickCursorRate = 0;
		}
	}

	/**
	 * Modal progress dialog; closing it through the window frame sets the outer stopProgressBar
	 * flag before disposing.
	 */
	class PasteDialog extends JDialog implements WindowListener
	{
		private JProgressBar progressBar;

		public PasteDialog(JFrame parent)
		{
			super(parent, "Pasting ...", true);
			// Progress runs from 0 to 100, and setStringPainted shows the percentage text on the
			// bar.
			progressBar = new JProgressBar(0, 100);
			progressBar.setStringPainted(true);
			getContentPane().add(progressBar);
			setLocationRelativeTo(parent);
			setResizable(false);
			pack();
			addWindowListener(this);
		}

		public JProgressBar getProgressBar()
		{
			return progressBar;
		}

		public void windowActivated(WindowEvent event) 
		{

		}

		public void windowClosed(WindowEvent event) 
		{
			
		}
		
		public void windowClosing(WindowEvent event) 
		{
			// The shared flag is set before dispose() so it is already true when the dialog is
			// gone.
			stopProgressBar = true;
			dispose();
		}

		public void windowDeactivated(WindowEvent event) 
		{
		}

		public void windowDeiconified(WindowEvent event) 
		{
			
		}

		public void windowIconified(WindowEvent event) 
		{
			
		}

		public void windowOpened(WindowEvent event) 
		{
			
		}
	}

	/**
	 * Floating toolbar whose menu items LazyWorker moves into the parent frame's menus; LazyWorker
	 * and the power status code reach these private fields directly from the outer class.
	 */
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener
	{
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
		private JMenuItem setACCycleItem;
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
		private JMenuItem editItem; 
		private JMenuItem pasteTextItem;
	}
}
