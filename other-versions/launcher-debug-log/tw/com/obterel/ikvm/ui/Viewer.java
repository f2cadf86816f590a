/*
 * Builds the main window of a remote KVM session: a frame that wraps a RemoteVideo pane in a
 * scroll pane, sets up a row of top-level menus, and passes window, focus and menu events on to
 * that pane. The constructor runs setup in a fixed order: it stores the repositories, builds the
 * menus, creates the video pane with this frame as its owner, sets the default locale from the
 * user's language, then sizes and shows the frame. Only after that does it start the video and
 * sync the mouse. Minimizing or restoring the frame applies the same state to the pane's open
 * companion windows.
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

public class Viewer extends JFrame implements WindowListener, FocusListener,
		ActionListener {

	public static final String RESOURCE_BUNDLE_NAME = "tw.com.obterel.ikvm.impl.huawei.bundle.MainFrameStrings";


	private RemoteVideo remoteVideo;
	public JScrollPane scrollPane;


	public JMenuBar menuBar;
	public JMenu menuSetHotKey, menuVDevice, menuOption, menuExit, menuScale,
			menuPrivilege, menuRecording, menuActionMacro, menuCapture,
			menuPowerCtr;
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
	public JMenu languageMenu;
	public JMenuItem englishMenuItem;
	public JMenuItem chineseMenuItem;
	private ButtonGroup languageButtonGroup;
	public JMenuItem absoluteMouseMenuItem;
	public JMenuItem relativeMouseMenuItem;
	public JMenuItem singleMouseMenuItem;
	private ButtonGroup mouseButtonGroup;
	private JMenuItem keyboardMouseHotplugMenuItem;

	private InfoRepository infoRepository;

	private KVMInfoRepository kvmInfoRepository;

	public RemoteVideo getRemoteVideo() {
		return remoteVideo;
	}


	public Viewer(InfoRepository infoRepository,
			KVMInfoRepository kvmInfoRepository) {
		super("Java Viewer");

		if (KVMMain.isDebug)
			System.out.println("this.infoRepository = infoRepository");
		this.infoRepository = infoRepository;
		this.kvmInfoRepository = kvmInfoRepository;

		if (KVMMain.isDebug)
			System.out.println("new JMenuBar()");
		menuBar = new JMenuBar();
		// Re-fits the video whenever the menu bar is hidden or shown, but only while the pane's
		// adjustSize flag is set. The null check covers events that arrive before the pane is
		// created further down in this constructor.
		menuBar.addComponentListener(new ComponentListener() {

			@Override
			public void componentHidden(ComponentEvent e) {

				if (null != remoteVideo && remoteVideo.adjustSize) {
					remoteVideo.adjustSize();
				}

			}

			@Override
			public void componentMoved(ComponentEvent e) {
			}

			@Override
			public void componentResized(ComponentEvent e) {
			}

			@Override
			public void componentShown(ComponentEvent e) {

				if (null != remoteVideo && remoteVideo.adjustSize) {
					remoteVideo.adjustSize();
				}

			}

		});

		if (KVMMain.isDebug)
			System.out.println("BoardInfo.board_id 0");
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

		if (KVMMain.isDebug)
			System.out.println("new RemoteVideo");
		// The pane gets this frame and both repositories, so it must be created after the fields
		// above are assigned.
		remoteVideo = new RemoteVideo(this, this.infoRepository, kvmInfoRepository);

		if (KVMMain.isDebug)
			System.out.println(" RemoteVideo setBackground");
		remoteVideo.setBackground(Color.WHITE);
		if (KVMMain.isDebug)
			System.out.println("new JScrollPane");
		scrollPane = new JScrollPane(remoteVideo,
				ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED,
				ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);

		// Only the exact value "CHN" selects simplified Chinese, and any other value falls back to
		// English. This runs after the video pane is constructed, so the pane's constructor ran
		// under the previous default locale.
		String lang = infoRepository.getUserInfo().getLanguage();
		if (lang.equals("CHN")) {
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
		} else {
			Locale.setDefault(Locale.ENGLISH);
		}


		if (KVMMain.isDebug)
			System.out.println(" add(scrollPane)");
		add(scrollPane);

		// Resizing is the inverse of the auto-resize option. When the window sizes itself to the
		// video, the user cannot drag it to another size.
		setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());

		if (KVMMain.isDebug)
			System.out.println(" setSize(640, 480) ");
		// The size must be set before setLocationRelativeTo(null), because centering on screen
		// uses the frame's current size.
		setSize(640, 480);

		// Keeps the root pane out of the focus cycle, so keyboard focus lands on the video pane,
		// where the focus listener below is registered.
		getRootPane().setFocusable(false);

		// On close, Swing calls the window listeners first, so windowClosing shuts the video down
		// before the process exits.
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		addWindowListener(this);

		remoteVideo.addFocusListener(this);
		setLocationRelativeTo(null);
		setVisible(true);
		if (KVMMain.isDebug)
			System.out.println("  remoteVideo.go()");
		// The frame is made visible before the video starts, and the mouse is synced only after
		// the video has started.
		remoteVideo.go();
		if (KVMMain.isDebug)
			System.out.println("  remoteVideo.syncMouse();");
		remoteVideo.syncMouse();
	}

	/**
	 * Each call gets a new input context and tries to select the input method for the configured
	 * keyboard layout. The boolean result of that selection is ignored, so the context is returned
	 * either way.
	 */
	public InputContext getInputContext() {
		InputContext ic = InputContext.getInstance();
		ic.selectInputMethod(this.kvmInfoRepository.getOptinoInfo().getKbLayout());
		return ic;
	}

	public RemoteVideo getVideoPane() {
		return remoteVideo;
	}

	public void reloadText() {
	}
	
	@Override
	public void windowActivated(WindowEvent we) {
		// On activation, doCatch gets 1 and the pane asks for focus so that keystrokes go to it.
		// On deactivation, doCatch gets 0.
		remoteVideo.doCatch(1);
		remoteVideo.requestFocusInWindow();

	}

	@Override
	public void windowClosed(WindowEvent we) {

	}

	@Override
	public void windowClosing(WindowEvent we) {
		remoteVideo.closeRemoteVideo();
	}

	@Override
	public void windowDeactivated(WindowEvent we) {
		remoteVideo.doCatch(0);
	}

	@Override
	public void windowDeiconified(WindowEvent we) { 
		// Restores each companion window that is currently open. userListDialog is a static field,
		// so it is shared by all RemoteVideo instances rather than held by this pane.
		if ( remoteVideo.vs !=null )
			remoteVideo.vs.setExtendedState(JFrame.NORMAL);
		if ( remoteVideo.hotKeyDialog != null)
			remoteVideo.hotKeyDialog.setExtendedState(JFrame.NORMAL);
		if ( remoteVideo.optionDialog != null)
			remoteVideo.optionDialog.setExtendedState(JFrame.NORMAL);
		if ( remoteVideo.kb != null)
			remoteVideo.kb.setExtendedState(JFrame.NORMAL);
		if ( RemoteVideo.userListDialog != null)
			RemoteVideo.userListDialog.setExtendedState(JFrame.NORMAL);

	}

	@Override
	public void windowIconified(WindowEvent we) { 
		// Minimizes each open companion window together with the main frame, with the same null
		// checks as on restore.
		if ( remoteVideo.vs !=null )
			remoteVideo.vs.setExtendedState( JFrame.ICONIFIED);  
		if ( remoteVideo.hotKeyDialog != null)
			remoteVideo.hotKeyDialog.setExtendedState(JFrame.ICONIFIED);
		if ( remoteVideo.optionDialog != null)
			remoteVideo.optionDialog.setExtendedState(JFrame.ICONIFIED);
		if ( remoteVideo.kb != null)
			remoteVideo.kb.setExtendedState(JFrame.ICONIFIED);
		if ( RemoteVideo.userListDialog != null)
			RemoteVideo.userListDialog.setExtendedState(JFrame.ICONIFIED);
	}

	@Override
	public void windowOpened(WindowEvent we) {

	}

	@Override
	public void actionPerformed(final ActionEvent ae) {
		Object evtSrc = ae.getSource();

		// Event sources are compared by reference, so only the exact menu item objects stored in
		// these fields match. Any other source falls through and does nothing.
		if (evtSrc == englishMenuItem) {
			remoteVideo.SetUILanguage(null, 0);
			Locale.setDefault(Locale.ENGLISH);
			reloadText();
		} else if (evtSrc == chineseMenuItem) {
			remoteVideo.SetUILanguage(null, 7);
			Locale.setDefault(Locale.SIMPLIFIED_CHINESE);
			reloadText();
		} else if (evtSrc == absoluteMouseMenuItem) {
			// Each mouse-mode change runs on a new thread, so actionPerformed returns at once and
			// the event thread is not held up while the change runs.
			Thread t = new Thread(new Runnable() {
				public void run() {
					remoteVideo.changeMouseMode(MouseMode.ABSOLUTE);
				}
			});

			t.start();
		} else if (evtSrc == relativeMouseMenuItem) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					remoteVideo.changeMouseMode(MouseMode.NORMAL);
				}
			});

			t.start();
		} else if (evtSrc == singleMouseMenuItem) {
			Thread t = new Thread(new Runnable() {
				public void run() {
					remoteVideo.changeMouseMode(MouseMode.SINGLE);
				}
			});

			t.start();

		}
	}
	
	@Override
	public void focusGained(FocusEvent e) {
		// When the video pane gains focus, it applies its keyboard LED state.
		remoteVideo.setLEDstatus();
	}

	@Override
	public void focusLost(FocusEvent e) {
		// When the pane loses focus, it first stores the current LED state in keyboardled, then
		// releases the single-mouse mode and any keys still marked as pressed.
		remoteVideo.keyboardled = remoteVideo.getLEDstatus();
		remoteVideo.CheckAndReleaseSingleMouse();
		remoteVideo.releasePressedKeys();
	}

}
