/*
 * Runs the main viewer window: it creates the top-level menus, wraps a RemoteVideo in a scroll
 * pane, picks the default locale from the user's language, shows the window and starts the video.
 * Window events are forwarded to the video. Activation and deactivation toggle doCatch, and
 * iconify and deiconify copy the window state onto the video's auxiliary windows. Losing focus
 * stores the LED state and releases the held mouse and keys, while gaining focus repacks after a
 * resolution change. Menu actions switch the UI language or run a mouse-mode change on a new
 * thread.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.Color;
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
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.KVMMain;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.MouseMode;

@SuppressWarnings("serial")
public class Viewer extends JFrame implements WindowListener, FocusListener, ActionListener
{
	public static final String RESOURCE_BUNDLE_NAME = "tw.com.obterel.ikvm.impl.huawei.bundle.MainFrameStrings";

	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private KVMMain main;

	public JScrollPane scrollPane;
	private RemoteVideo remoteVideo;
	
	// Menu Bar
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
	
	public JMenu virtualDevMenu;
	private JMenuItem virtualMediaMenuItem;
	private JMenuItem virtualKeyboardMenuItem;
	
	public JMenu virtualKeyMenu;
	public JMenuItem holdRightAltMenuItem;
	public JMenuItem holdLeftAltMenuItem;
	public JMenuItem holdWindowsMenuItem;
	private JMenuItem windowsMenuItem;
	private JMenuItem ctrlAltDelMenuItem;
	private JMenuItem altEnterMenuItem;
	private JMenuItem altTabMenuItem;
	private JMenuItem altEscMenuItem;

	public JMenu viewMenu;
	private JMenuItem captureScreenMenuItem;
	public JMenuItem recordVideoMenuItem;
	private JMenuItem fullScreenModeMenuItem;
	public JMenuItem fitWindowNowMenuItem;
	
	public JMenu optionsMenu;
	private JMenuItem preferenceMenuItem;
	// Language submenu
	public JMenu languageMenu;
	public JMenuItem englishMenuItem;
	public JMenuItem chineseMenuItem;
	private ButtonGroup languageButtonGroup;
	// Mouse submenu
	public JMenuItem absoluteMouseMenuItem;	
	public JMenuItem relativeMouseMenuItem;	
	public JMenuItem singleMouseMenuItem;
	private ButtonGroup mouseButtonGroup;
	private JMenuItem keyboardMouseHotplugMenuItem;
	
	
	public Viewer(InfoRepository infoRepository, KVMInfoRepository kvmInfoRepository, KVMMain main)
	{
		super("Java Viewer");
		
		this.infoRepository = infoRepository;
		this.kvmInfoRepository = kvmInfoRepository;
		this.main = main;
		    
		// 創建Menu Bar
		menuBar = new JMenuBar();
		// This listener is registered before remoteVideo is created, hence the null checks;
		// showing or hiding the menu bar changes the space left for the video, so the video
		// resizes itself when its adjustSize flag is set.
		this.menuBar.addComponentListener(new ComponentListener()
		{
			
			@Override
			public void componentShown(ComponentEvent e)
			{
				if(null!=remoteVideo && remoteVideo.adjustSize)
					remoteVideo.adjustSize();
			}
			
			@Override
			public void componentResized(ComponentEvent e)
			{
			}
			
			@Override
			public void componentMoved(ComponentEvent e)
			{
			}
			
			@Override
			public void componentHidden(ComponentEvent e)
			{
				if(null!=remoteVideo && remoteVideo.adjustSize)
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
		
		
		
		// Menus appear left to right in this add order.
		menuBar.add(menuVDevice);
		menuBar.add(menuRecording);
		menuBar.add(menuActionMacro);
		menuBar.add(menuOption);
		menuBar.add(menuPrivilege);
		menuBar.add(menuCapture);
		menuBar.add(menuPowerCtr);
		menuBar.add(menuExit);
		
		// RemoteVideo receives this frame, so it is built after the menu fields exist.
		remoteVideo = new RemoteVideo(this, infoRepository, kvmInfoRepository);
		remoteVideo.setBackground(Color.WHITE);
		scrollPane = new JScrollPane(remoteVideo, ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);		
		
		// "CHN" selects simplified Chinese as the default locale; any other value selects English.
		if (infoRepository.getUserInfo().getLanguage().equals("CHN"))
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		else
			Locale.setDefault(Locale.ENGLISH);

		add(scrollPane);
		// The user can resize the window only while automatic resizing is off; focusGained
		// restores this same rule after a repack.
		setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
		setSize(640, 480);
		
		getRootPane().setFocusable(false);
		
		// Window listeners see windowClosing, which closes the video, before this default
		// operation exits the JVM.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(this);
		remoteVideo.addFocusListener(this);
		
		setLocationRelativeTo(null);
		// The frame is made visible before the video starts and the mouse is synchronized.
		setVisible(true);
		remoteVideo.go();		
		remoteVideo.syncMouse();
	}

	@Override
	public InputContext getInputContext()
	{	
		// Every call selects the keyboard layout set in the options on the input context before
		// returning it.
		InputContext ic = InputContext.getInstance();
		ic.selectInputMethod(kvmInfoRepository.getOptinoInfo().getKbLayout());

		return ic;
	}
	
	public RemoteVideo getVideoPane()
	{
		return this.remoteVideo;
	}

	/** Stops the stunnel client thread.
	 */
	public void stopStunnelClient()
	{
		main.stopStunnlClient();
	}

	public void reloadText()
	{
	}

	@Override
	public void windowActivated(WindowEvent e)
	{
		// Activation calls doCatch(1) and deactivation calls doCatch(0); focus is requested so
		// that key input goes to the video.
		remoteVideo.doCatch(1);
		remoteVideo.requestFocusInWindow();
	}

	@Override
	public void windowClosed(WindowEvent e)
	{
	}

	@Override
	public void windowClosing(WindowEvent e)
	{
		remoteVideo.closeRemoteVideo();
	}

	@Override
	public void windowDeactivated(WindowEvent e)
	{
		remoteVideo.doCatch(0);
	}

	@Override
	public void windowDeiconified(WindowEvent e)
	{
		// Each auxiliary window may be null and is skipped if so; userListDialog is static on
		// RemoteVideo, unlike the others.
		if(remoteVideo.vs != null)
			remoteVideo.vs.setExtendedState(JFrame.NORMAL);
		
		if(remoteVideo.hotKeyDialog != null)
			remoteVideo.hotKeyDialog.setExtendedState(JFrame.NORMAL);

		if(remoteVideo.optionDialog != null)
			remoteVideo.optionDialog.setExtendedState(JFrame.NORMAL);
		
		if(remoteVideo.kb != null)
			remoteVideo.kb.setExtendedState(JFrame.NORMAL);
		
		if(RemoteVideo.userListDialog != null)
			RemoteVideo.userListDialog.setExtendedState(JFrame.NORMAL);
	}

	@Override
	public void windowIconified(WindowEvent e)
	{
		// Mirrors windowDeiconified with ICONIFIED, so the auxiliary windows minimize together
		// with the viewer.
		if(remoteVideo.vs != null)
			remoteVideo.vs.setExtendedState(JFrame.ICONIFIED);
		
		if(remoteVideo.hotKeyDialog != null)
			remoteVideo.hotKeyDialog.setExtendedState(JFrame.ICONIFIED);

		if(remoteVideo.optionDialog != null)
			remoteVideo.optionDialog.setExtendedState(JFrame.ICONIFIED);
		
		if(remoteVideo.kb != null)
			remoteVideo.kb.setExtendedState(JFrame.ICONIFIED);
		
		if(RemoteVideo.userListDialog != null)
			RemoteVideo.userListDialog.setExtendedState(JFrame.ICONIFIED);
	}

	@Override
	public void windowOpened(WindowEvent e)
	{
	}


	@Override
	public void actionPerformed(final ActionEvent e)
	{	
		Object src = e.getSource();

		if(src == this.englishMenuItem) {
			// Each language item updates the video's UI strings and then the JVM default locale.
			remoteVideo.SetUILanguage(null, 0);
			Locale.setDefault(Locale.ENGLISH);
			this.reloadText();
		} else if(src == this.chineseMenuItem) {
			remoteVideo.SetUILanguage(null, 7);
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			this.reloadText();
		} else if(src == this.absoluteMouseMenuItem) {
			// changeMouseMode runs on its own thread so the event dispatch thread isn't held while
			// it works.
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					remoteVideo.changeMouseMode(MouseMode.ABSOLUTE);					
				}
			}).start();
		} else if(src == this.relativeMouseMenuItem) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					remoteVideo.changeMouseMode(MouseMode.NORMAL);					
				}
			}).start();
		} else if(src == this.singleMouseMenuItem) {
			new Thread(new Runnable()
			{
				@Override
				public void run()
				{
					remoteVideo.changeMouseMode(MouseMode.SINGLE );					
				}
			}).start();
		}
	
	}

	@Override
	public void focusGained(FocusEvent e)
	{
		// Refreshes the LED status on each focus gain, pairing with the status stored in
		// focusLost.
		remoteVideo.setLEDstatus();
		
		// Repacks only when auto-adjust is on and the resolution has changed; the window is made
		// resizable for the pack, then restored, and the flag is cleared so the next focus gain
		// doesn't repack again.
		if (remoteVideo.isAdjustSize() && remoteVideo.resolChange) 
		{
			this.setResizable(true);
			this.pack();			
			this.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
			remoteVideo.resolChange = false;			
		}
	}

	@Override
	public void focusLost(FocusEvent e)
	{
		// Stores the LED status before focus leaves, then releases single-mouse capture and any
		// pressed keys so none stay held while the video lacks focus.
		remoteVideo.keyboardled = remoteVideo.getLEDstatus();
		
		remoteVideo.CheckAndReleaseSingleMouse();
		remoteVideo.releasePressedKeys();
	}

}
