/*
 * The main viewer window for a remote KVM session. A scrollable RemoteVideo fills the frame, and
 * the constructor starts its video and mouse synchronisation once the frame is visible. Window and
 * focus events are forwarded to RemoteVideo. Activation and deactivation toggle doCatch, and
 * iconify state is mirrored to its open child windows. Focus changes refresh or save the LED
 * state, repack after a resolution change and release held keys. Menu actions switch the UI
 * language and the mouse mode, the latter on a new thread each time.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.Color;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.im.InputContext;
import java.util.Locale;

import javax.swing.ButtonGroup;
import javax.swing.JFrame;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JMenuItem;
import javax.swing.JRootPane;
import javax.swing.JScrollPane;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.KVMMain;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.MouseMode;

/**
 * Viewer 主要的外觀容器
 * 
 */

@SuppressWarnings("serial")
public class Viewer extends JFrame implements WindowListener,FocusListener,ActionListener{	
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private KVMMain main;
	public JScrollPane scrollPane;
	private RemoteVideo remoteVideo;
	public JMenuBar menuBar;
	public JMenu menuSetHotKey;
	public JMenu menuVDevice;
	public JMenu menuOption;
	public JMenu menuExit;
	public JMenu menuScale;
	public JMenu menuPrivilege;
	public JMenu menuRecording;
	public JMenu menuActionMacro;
	public JMenu menuCapture;
	public JMenu menuPowerCtr;
	
	// Virtual Devices
	public JMenu virtualDevMenu;
	private JMenuItem virtualMediaMenuItem;
	private JMenuItem virtualKeyboardMenuItem;
	
	// Virtual Keyboard
	public JMenu virtualKeyMenu;
	public	JMenuItem holdRightAltMenuItem;
	public	JMenuItem holdLeftAltMenuItem;
	public	JMenuItem holdWindowsMenuItem;
	private JMenuItem windowsMenuItem;
	private JMenuItem ctrlAltDelMenuItem;
	private JMenuItem altEnterMenuItem;
	private JMenuItem altTabMenuItem;
	private JMenuItem altEscMenuItem;
	
	// View
	public JMenu viewMenu;
	private JMenuItem captureScreenMenuItem;
	public  JMenuItem recordVideoMenuItem;
	private JMenuItem fullScreenModeMenuItem;
	public  JMenuItem fitWindowNowMenuItem;
	
	// Options
	public JMenu optionsMenu;
	private JMenuItem preferenceMenuItem;
	
	// Language
	public JMenu languageMenu;
	public JMenuItem englishMenuItem;
	public JMenuItem chineseMenuItem;
	private ButtonGroup languageButtonGroup;
	
	// Mouse
	public JMenuItem absoluteMouseMenuItem;
	public JMenuItem relativeMouseMenuItem;
	public JMenuItem singleMouseMenuItem;
	private ButtonGroup mouseButtonGroup;
	private JMenuItem keyboardMouseHotplugMenuItem;
	
	public Viewer(InfoRepository infoRepository, KVMInfoRepository kvmInfoRepository, KVMMain mainframe){
		super("Java Viewer");
		
		this.infoRepository = infoRepository;
		this.kvmInfoRepository = kvmInfoRepository;
		this.main = mainframe;
		
		menuBar = new JMenuBar();
		
		// When the menu bar is shown or hidden, the video is resized, but only once remoteVideo
		// exists and its adjustSize flag is set.
		menuBar.addComponentListener(new ComponentListener(){
			public void componentHidden(ComponentEvent e) {
				if(null != remoteVideo && remoteVideo.adjustSize)
					remoteVideo.adjustSize();
			}
			public void componentMoved(ComponentEvent e) {}
			public void componentResized(ComponentEvent e) {}
			public void componentShown(ComponentEvent e) {
				if(null != remoteVideo && remoteVideo.adjustSize)
					remoteVideo.adjustSize();
			}
		});
		
		menuSetHotKey = new JMenu(" Set Hotkey ");
		menuVDevice = new JMenu(" Virtual Media ");
		menuRecording = new JMenu(" Record ");
		menuActionMacro = new JMenu(" Macro ");		
		menuOption = new JMenu(" Options ");
		menuScale = new JMenu(" Scale ");
		menuExit = new JMenu(" Exit ");
		menuPowerCtr = new JMenu(" Power Control ");		
		menuPrivilege = new JMenu(" User List ");
		menuCapture = new JMenu(" Capture ");	
		
		menuBar.add(menuVDevice);
		menuBar.add(menuRecording);
		menuBar.add(menuActionMacro);
		menuBar.add(menuOption);		
		menuBar.add(menuPrivilege);
		menuBar.add(menuCapture);
		menuBar.add(menuPowerCtr);
		menuBar.add(menuExit);
		
		
		remoteVideo = new RemoteVideo(this, this.infoRepository, this.kvmInfoRepository);
		
		remoteVideo.setBackground(Color.WHITE);
		scrollPane = new JScrollPane(remoteVideo,JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED,JScrollPane.HORIZONTAL_SCROLLBAR_AS_NEEDED);
		
		// The process-wide default Locale follows the user's language: "CHN" selects simplified
		// Chinese and anything else selects English.
		if(infoRepository.getUserInfo().getLanguage().equals("CHN"))
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		else
			Locale.setDefault(Locale.ENGLISH);
		
		add(scrollPane);
		
		// Resizing is allowed only when auto-resize is off; focusGained lifts this briefly in
		// order to repack.
		setResizable(kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()?false:true);
			
		//Init the viewer window size
		setSize(640, 480);
		
		JRootPane rootPane = getRootPane();
		rootPane.setFocusable(false);
		
		
		// Exiting happens after the window listeners run, so windowClosing still gets to close the
		// remote video first.
		setDefaultCloseOperation(EXIT_ON_CLOSE);
		addWindowListener(this);
		remoteVideo.addFocusListener(this);
		setLocationRelativeTo(null);
		
		//Set the viewer be visible and video thread go
		setVisible(true);
		// The video starts and the mouse is synced only after setVisible, so the frame is already
		// showing when they run.
		remoteVideo.go();
		remoteVideo.syncMouse();
	}

	@Override
	public InputContext getInputContext(){
		// Selects the keyboard layout locale from the options on each call, so the current option
		// applies whenever the context is requested.
		InputContext ic = InputContext.getInstance();
		ic.selectInputMethod(kvmInfoRepository.getOptinoInfo().getKbLayout());
		return ic;
	}
	
	public RemoteVideo getVideoPane(){
		return remoteVideo;
	}
	
	public void stopStunnelClient(){
		main.stopStunnlClient();
	}
	
	//===========================WindowListener Implements===========================
	
	public void windowActivated(WindowEvent e) {
		// Activation calls doCatch(1) and deactivation calls doCatch(0). Focus then goes to the
		// video so key events reach it.
		remoteVideo.doCatch(1);
		remoteVideo.requestFocusInWindow();
	}

	public void windowClosed(WindowEvent e) {}

	public void windowClosing(WindowEvent e) {
		remoteVideo.closeRemoteVideo();
	}

	public void windowDeactivated(WindowEvent e) {
		remoteVideo.doCatch(0);
	}

	public void windowDeiconified(WindowEvent e) {		
		// Restores each child window that RemoteVideo tracks. The null checks skip windows not yet
		// created, and userListDialog is a static field of RemoteVideo.
		if(remoteVideo.vs != null){
			remoteVideo.vs.setExtendedState(Frame.NORMAL);
		}
		if(remoteVideo.hotKeyDialog != null){
			remoteVideo.hotKeyDialog.setExtendedState(Frame.NORMAL);
		}
		if(remoteVideo.optionDialog!=null){
			remoteVideo.optionDialog.setExtendedState(Frame.NORMAL);
		}
		if(remoteVideo.kb!=null){
			remoteVideo.kb.setExtendedState(Frame.NORMAL);
		}
		if(RemoteVideo.userListDialog!=null){
			RemoteVideo.userListDialog.setExtendedState(Frame.NORMAL);
		}
	}

	public void windowIconified(WindowEvent e) {
		// Minimises the same set of child windows together with this frame.
		if(remoteVideo.vs != null){
			remoteVideo.vs.setExtendedState(Frame.ICONIFIED);
		}
		if(remoteVideo.hotKeyDialog != null){
			remoteVideo.hotKeyDialog.setExtendedState(Frame.ICONIFIED);
		}
		if(remoteVideo.optionDialog!=null){
			remoteVideo.optionDialog.setExtendedState(Frame.ICONIFIED);
		}
		if(remoteVideo.kb!=null){
			remoteVideo.kb.setExtendedState(Frame.ICONIFIED);
		}
		if(RemoteVideo.userListDialog!=null){
			RemoteVideo.userListDialog.setExtendedState(Frame.ICONIFIED);
		}
	}

	public void windowOpened(WindowEvent e) {
	}

	public void actionPerformed(ActionEvent e) {
		Object obj = e.getSource();
		
		if(obj == englishMenuItem){
			// Each language item passes its own code with a null first argument to SetUILanguage,
			// then changes the default Locale to match.
			remoteVideo.SetUILanguage(null, 0);
			Locale.setDefault(Locale.ENGLISH);
		}
		else if(obj == chineseMenuItem){
			remoteVideo.SetUILanguage(null, 7);
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		}
		
		// Mouse Mode Change
		
		else if(obj == absoluteMouseMenuItem){
			(new Thread(new Runnable(){
				public void run(){
					remoteVideo.changeMouseMode(MouseMode.ABSOLUTE);
				}
			})).start();
		}
		else if(obj == relativeMouseMenuItem){
			(new Thread(new Runnable(){
				public void run(){
					remoteVideo.changeMouseMode(MouseMode.NORMAL);
				}
			})).start();
		}
		else if(obj == singleMouseMenuItem){
			(new Thread(new Runnable(){
				public void run(){
					remoteVideo.changeMouseMode(MouseMode.SINGLE);
				}
			})).start();			
		}
	}

	public void focusGained(FocusEvent event) {
		remoteVideo.setLEDstatus();
		
		// After a resolution change with size adjustment on, resizing is allowed briefly so pack
		// can fit the frame to the video's preferred size. It is then reset to the option's
		// setting, and clearing resolChange makes this happen only once per change.
		if(remoteVideo.isAdjustSize() && remoteVideo.resolChange){
			setResizable(true);
			pack();
			setResizable(kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()?false:true);
			remoteVideo.resolChange = false;
		}
	}

	public void focusLost(FocusEvent event) {
		// The LED status read at focus loss is kept in keyboardled; focusGained calls setLEDstatus
		// when focus returns.
		remoteVideo.keyboardled = remoteVideo.getLEDstatus();
		
		// Check if the focus lost to special component and Force to release single mouse mode
		remoteVideo.CheckAndReleaseSingleMouse();
		
		// Releases any keys still held, so none stay marked as pressed after focus leaves the
		// video.
		remoteVideo.releasePressedKeys();
	}
}
