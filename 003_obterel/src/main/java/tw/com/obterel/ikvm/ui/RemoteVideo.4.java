package tw.com.obterel.ikvm.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Image;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.bean.YUVMode;
import tw.com.obterel.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {
	private Viewer parent;

	private RemoteVideo self;
	private Dimension resolution;
	private InfoRepository infoRepository;
	private KVMInfoRepository kvmInfoRepository;
	private int mouseState;
	private boolean shown;
	private int lastX;
	private int lastY;

	public ToolBarWindow toolbar;
	public VirtualStorage vs;
	public HotKeyFrame hotKeyDialog;
	public OptionFrame optionDialog;
	public onScreenKeyboard kb;
	/**
	 * Static, so one dialog is shared by every RemoteVideo.
	 */
	public static UserListFrame userListDialog;
	private JInternalFrame hotKeyInFrame;
	private JInternalFrame vsInFrame;
	private JInternalFrame kbInFrame;
	private JInternalFrame optionInFrame;
	private JInternalFrame privilegeInFrame;
	private int vmEnalbed = 1;

	private static Robot smmRobot = null;
	private int smm_cursor_hide = 0;
	public int x_rel_org = 0;
	public int y_rel_org = 0;
	public int delta_x;
	public int delta_y;

	@Override
	public void mouseClicked(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();

		this.kb.keyboard.releaseKeyboardPopMenu();
		// Capture starts on a click in single mode; once captured, every click keeps it captured
		// whatever the mode, and any other click clears the flag.
		if ((0 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) || (1 == smm_cursor_hide)) {
			// save original mouse position
			Point ps = this.getLocationOnScreen();
			// Kept in screen coordinates so SetOrgMousePosition can put the real pointer back when
			// capture ends.
			x_rel_org = e.getX() + ps.x;
			y_rel_org = e.getY() + ps.y;
			Toolkit toolkit = Toolkit.getDefaultToolkit();
			// An image made from a single byte has nothing to draw, so the cursor built from it is
			// invisible.
			Image transparentImage = toolkit.createImage(new byte[1]);
			Point point = new Point(0, 0);
			String name = "MyCursor";
			Cursor cursor = toolkit.createCustomCursor(transparentImage, point, name);
			self.setCursor(cursor);
			smm_cursor_hide = 1;

			// Every dialog and its internal frame is hidden while the pointer is captured.
			this.hotKeyDialog.setVisible(false);
			this.hotKeyInFrame.setVisible(false);
			this.userListDialog.setVisible(false);
			this.privilegeInFrame.setVisible(false);
			this.kb.setVisible(false);
			this.kbInFrame.setVisible(false);
			this.optionDialog.setVisible(false);
			this.optionInFrame.setVisible(false);

			this.vs.setVisible(false);
			this.vsInFrame.setVisible(false);
			// shown flips here and again when the capture is released.
			shown = !shown;
		} else {
			smm_cursor_hide = 0;
		}
	}

	public void SetOrgMousePosition(){
		// smmRobot is static and starts as null, so it must be set before single mode is used;
		// this moves the real pointer in screen coordinates.
		smmRobot.mouseMove(x_rel_org, y_rel_org);
	}


	@Override
	public void mouseEntered(MouseEvent arg0) {
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
		// In full screen the menu bar and its popups are hidden whenever the pointer comes back
		// onto the video, and focus is taken so keys go to the panel.
		if(null!=gDev.getFullScreenWindow()) {
			this.parent.menuBar.setVisible(false);
			this.parent.menuExit.setPopupMenuVisible(false);
			this.parent.menuOption.setPopupMenuVisible(false);
			this.parent.menuPrivilege.setPopupMenuVisible(false);
			this.parent.menuScale.setPopupMenuVisible(false);
			this.parent.menuSetHotKey.setPopupMenuVisible(false);
			this.parent.menuVDevice.setPopupMenuVisible(false);

			this.grabFocus();
		}
	}

	@Override
	public void mouseExited(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();

		// in single mouse mode, pull the hidden cursor back to the panel centre
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		// In full screen with the menu bar style, leaving the panel within 20 pixels of the screen
		// top shows the menu bar again.
		if(e.getYOnScreen() <=20 && this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()==UserInterfaceStyle.MENUBAR) {
			GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
			if(null!=gDev.getFullScreenWindow()) {
				this.parent.menuBar.setVisible(true);
			}
		}

		// sync cursor
		if (mouse_mode.compareTo(MouseMode.NORMAL) == 0) {
			this.syncMouse();
		}
	}

	@Override
	public void mousePressed(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();

		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		this.grabFocus();
		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			// mouseState is a button mask: 1 left, 2 middle, 4 right. Other buttons leave it
			// unchanged but still send an event.
			mouseState |= 1;
			break;
		case MouseEvent.BUTTON2:
			mouseState |= 2;
			break;
		case MouseEvent.BUTTON3:
			mouseState |= 4;
			break;
		}
		doMouseAction(e);
	}

	@Override
	public void mouseReleased(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();

		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		switch (e.getButton()) {
		case MouseEvent.BUTTON1:
			// Clears only the released button so any others still held stay reported.
			mouseState &= ~1;
			break;
		case MouseEvent.BUTTON2:
			mouseState &= ~2;
			break;
		case MouseEvent.BUTTON3:
			mouseState &= ~4;
			break;
		}
		doMouseAction(e);
	}

	@Override
	public void mouseDragged(MouseEvent e) {
		boolean send_event_flag = false;
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		Point ps = this.getLocationOnScreen();
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			send_event_flag = true;
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}
		// Same filter as in mouseMoved: a zero offset in single mode is the echo of the recentring
		// move.
		if(send_event_flag == false || delta_x!= 0 ||delta_y!=0) {
			doMouseAction(e);
		}
	}

	@Override
	public void mouseMoved(MouseEvent e) {
		boolean send_event_flag = false;
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			send_event_flag = true;
			Point ps = this.getLocationOnScreen();
			// Offset from the panel centre, where the hidden cursor is held; with a 1024x768
			// resolution a move to (530, 390) gives (18, 6).
			delta_x = e.getX() - this.resolution.width / 2;
			delta_y = e.getY() - this.resolution.height / 2;
			// Warp back to the centre in screen coordinates so the next event again measures a
			// fresh offset and the hidden cursor never reaches the panel edge.
			smmRobot.mouseMove(this.resolution.width / 2 + ps.x, this.resolution.height / 2 + ps.y);
		}

		// Reaching the top 4 pixels of the screen shows the menu bar; mouseEntered hides it again
		// only in full screen.
		if(e.getYOnScreen() <=4 && this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()==UserInterfaceStyle.MENUBAR) {
			this.parent.menuBar.setVisible(true);
		}

		// The robot's own recentring move comes back as a motion event at the centre with a zero
		// offset; skipping it means only real motion is sent.
		if(send_event_flag == false || delta_x!= 0 ||delta_y!=0) {
			doMouseAction(e);
		}
	}

	@Override
	public void mouseWheelMoved(MouseWheelEvent e) {
		// Wheel events reuse the last position recorded by doMouseAction with the current button
		// mask; the rotation goes in the fourth argument.
		mouseAction(lastX, lastY, mouseState, e.getWheelRotation());
		e.consume();
	}

	private void doMouseAction(MouseEvent e) {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		if (this.kvmInfoRepository.getOptinoInfo().isToogleMouse() == true) {
			// During playback events are neither sent nor consumed.
			if (this.kvmInfoRepository.getOptinoInfo().isPlayback() == true) {
				return;
			}

			Dimension size = this.getSize();
			Dimension preferredSize = this.getPreferredSize();
			// Stored as a percentage; 50 gives 0.5, so lastX 500 maps to x_pos 1000 when sizes are
			// adjusted.
			double scale = this.kvmInfoRepository.getOptinoInfo().getImageScale()/100.0;
			int ww = (int) (size.getWidth() - preferredSize.getWidth());
			int wh = (int) (size.getHeight() - preferredSize.getHeight());
			// When the panel is larger than the image, the image sits centred and half the spare
			// space is subtracted. Example: panel 1100 wide, preferred 1024, gives deltaw 38, so a
			// click at x 538 becomes 500.
			int deltaw = (ww < 0) ? 0 : ww / 2;
			int deltah = (wh < 0) ? 0 : wh / 2;
			lastX = e.getX() - deltaw;
			lastY = e.getY() - deltah;

			Rectangle aj_rect = new Rectangle();
			aj_rect.x = deltaw;
			aj_rect.y = deltah;
			aj_rect.width = preferredSize.width;
			aj_rect.height = preferredSize.height;

			int x_pos = (isAdjustSize() ? (int)((float)lastX / scale) : lastX);
			int y_pos = (isAdjustSize() ? (int)((float)lastY / scale) : lastY);
			// Events over the margins around the image are consumed but not sent.
			if (aj_rect.contains(e.getX(), e.getY())) {
				if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
					// single mouse mode sends the offset from the panel centre
					mouseAction(delta_x, delta_y, mouseState, 0);
				} else if (mouse_mode.compareTo(MouseMode.ABSOLUTE) == 0 || mouse_mode.compareTo(MouseMode.NORMAL) == 0) {
					mouseAction(x_pos, y_pos, mouseState, 0);
				}
			}

			e.consume();
		}
	}

	/**
	 * Undoes the capture from mouseClicked: puts the pointer back where it was clicked and
	 * restores the default cursor. Acts only while captured in single mode.
	 */
	public void CheckAndReleaseSingleMouse() {
		MouseMode mouse_mode = this.kvmInfoRepository.getOptinoInfo().getMouseMode();
		if (1 == smm_cursor_hide && mouse_mode.compareTo(MouseMode.SINGLE) == 0) {
			smm_cursor_hide = 0;
			SetOrgMousePosition();	//resume mouse position
			Cursor cr = new Cursor(Cursor.DEFAULT_CURSOR);
			self.setCursor(cr);
			shown = !shown;
		}
	}

	public void genKeyEvent(int fd, int dir) {
		switch (dir) {
		case 0: {
			// dir 0 releases and 1 presses the Windows key, dispatched to this panel with no
			// modifiers; other values do nothing.
			KeyEvent release = new KeyEvent(self, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(release);
			break;
		}
		case 1: {
			KeyEvent press = new KeyEvent(self, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);
			self.dispatchEvent(press);
			break;
		}

		default:
			break;
		}
	}

	private void syncInfo() {

		int level = 0;
		int mouseMode = 0;
		int screenMode = 0;
		level = getScreenLevel();
		this.kvmInfoRepository.getOptinoInfo().setImageQuality(level);

		// Only 422 and 444 change the stored YUV mode; other codes leave it as it was.
		screenMode = getScreenMode();
		switch (screenMode) {
		case 422: this.kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV420);
			break;
		case 444: this.kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV444);
			break;
		default:
			break;
		}

		// Codes 1, 2 and 3 are the same ones changeMouseMode sends; anything else keeps the
		// current mode.
		mouseMode = getMouseMode();
		switch (mouseMode) {
		case 1: this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
			break;
		case 2: this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL);
			break;
			case 3: this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE);
			break;
		default:
			break;
		}

	}

	public void clearPanel() {
		Graphics g = self.getGraphics();
		// getGraphics returns null while the panel is not displayable, so nothing is cleared then;
		// the context is disposed because it was obtained here.
		if(g!=null) {
			g.clearRect(0, 0, self.getWidth(), self.getHeight());
			g.dispose();
		}
	}

	public List<Rectangle> arrayList;
	public boolean fullFrameUpdate;
	private void addClipBounds(int x, int y, int w, int h) {
		// (-1, -1) marks a full-frame update; w and h are then ignored and no rectangle is queued.
		if((x == -1)&&(y == -1)) {
			fullFrameUpdate = true;
		}else {
			Rectangle rect = new Rectangle(x, y, w, h);
			arrayList.add(rect);
		}
	}

	public void SetUILanguage(String[] uistr, int nLang) {
		this.infoRepository.setLangIdx(nLang);
		// uistr must hold at least 122 entries, as index 121 is read below.
		this.toolbar.exitButton.setToolTipText(uistr[0]);
		this.toolbar.exitItem.setToolTipText(uistr[0]);
		this.toolbar.exitItem.setText(uistr[0]);
		this.parent.menuExit.setText(" " + uistr[0] + " ");

		this.toolbar.setPowerOnItem.setToolTipText(uistr[119]);
		this.toolbar.setPowerOnItem.setText(uistr[119]);
		this.toolbar.setPowerOffItem.setToolTipText(uistr[120]);
		this.toolbar.setPowerOffItem.setText(uistr[120]);
		this.toolbar.setPowerResetItem.setToolTipText(uistr[121]);
		this.toolbar.setPowerResetItem.setText(uistr[121]);
		this.toolbar.setPowerSoftOffItem.setToolTipText(uistr[122]);
		this.toolbar.setPowerSoftOffItem.setText(uistr[122]);
		this.parent.menuPowerCtr.setText(" " + uistr[118] + " ");

		this.toolbar.recButton.setToolTipText(uistr[5]);
		this.parent.menuRecording.setText(" " + uistr[5] + " ");
		this.toolbar.macrosItem.setText(uistr[7]);
		this.toolbar.macrosItem.setToolTipText(uistr[7]);
		this.toolbar.macroButton.setToolTipText(uistr[7]);
		this.parent.menuActionMacro.setText(" " + uistr[7] + " ");

		this.toolbar.optionButton.setToolTipText(uistr[8]);
		this.parent.menuOption.setText(" " + uistr[8] + " ");
		this.parent.menuScale.setText(" " + uistr[9] + " ");
		this.toolbar.userListButton.setToolTipText(uistr[10]);
		this.parent.menuPrivilege.setText(" " + uistr[10] + " ");

		this.toolbar.setHotKeyButton.setToolTipText(uistr[11]);
		this.toolbar.setHotKeyItem.setToolTipText(uistr[11]);
		this.toolbar.setHotKeyItem.setText(uistr[11]);

		this.toolbar.recStartItem.setText(uistr[100]);
		this.toolbar.recStartItem.setToolTipText(uistr[100]);
		this.toolbar.recStopItem.setText(uistr[101]);
		this.toolbar.recStopItem.setToolTipText(uistr[101]);

		this.toolbar.moveOSDButton.setToolTipText(uistr[30]);

		this.toolbar.optionItem.setText(uistr[45]);
		this.toolbar.optionItem.setToolTipText(uistr[45]);
		this.toolbar.optionButton.setToolTipText(uistr[45]);

		this.toolbar.hotPlugItem.setText(uistr[46]);
		this.toolbar.hotPlugItem.setToolTipText(uistr[46]);
		this.toolbar.hotPlugButton.setToolTipText(uistr[46]);

		this.toolbar.userListItem.setText(uistr[47]);
		this.toolbar.userListItem.setToolTipText(uistr[47]);
		this.toolbar.userListButton.setToolTipText(uistr[47]);

		this.toolbar.rightWinHoldItem.setText(uistr[52]);
		this.toolbar.rightWinHoldItem.setToolTipText(uistr[52]);
		this.toolbar.rightWinTypeItem.setText(uistr[53]);
		this.toolbar.rightWinTypeItem.setToolTipText(uistr[53]);

		this.toolbar.leftWinHoldItem.setText(uistr[52]);
		this.toolbar.leftWinHoldItem.setToolTipText(uistr[52]);
		this.toolbar.leftWinTypeItem.setText(uistr[53]);
		this.toolbar.leftWinTypeItem.setToolTipText(uistr[53]);

		this.toolbar.vStorageItem.setText(uistr[68]);
		this.parent.menuVDevice.setText(" " + uistr[69] + " ");
		if (this.infoRepository.getVirtualUsbInfo().getVMService() == this.vmEnalbed) {
			this.toolbar.vStorageItem.setToolTipText(uistr[68]);
			this.toolbar.vStorageButton.setToolTipText(uistr[68]);
		} else {
			this.toolbar.vStorageItem.setToolTipText("Virtual Medial is disabled, please enable Virtual Media Port and try again");
			this.toolbar.vStorageButton.setToolTipText("Virtual Medial is disabled, please enable Virtual Media Port and try again");
		}

		this.toolbar.holdRightAltItem.setText(uistr[81]);
		this.toolbar.holdRightAltItem.setToolTipText(uistr[81]);
		this.toolbar.holdLeftAltItem.setText(uistr[82]);
		this.toolbar.holdLeftAltItem.setToolTipText(uistr[82]);
		this.toolbar.rightWinKeyItem.setText(uistr[83]);
		this.toolbar.rightWinKeyItem.setToolTipText(uistr[83]);
		this.toolbar.leftWinKeyItem.setText(uistr[84]);
		this.toolbar.leftWinKeyItem.setToolTipText(uistr[84]);
		this.toolbar.Alt_SpaceItem.setText("Alt+" + uistr[85]);
		this.toolbar.Alt_SpaceItem.setToolTipText("Alt+" + uistr[85]);
		this.toolbar.Alt_EnterItem.setText("Alt+" + uistr[86]);
		this.toolbar.Alt_EnterItem.setToolTipText("Alt+" + uistr[86]);
		this.toolbar.Alt_HyphenItem.setText("Alt+" + uistr[87]);
		this.toolbar.Alt_HyphenItem.setToolTipText("Alt+" + uistr[87]);

		this.toolbar.uiSwitchItem.setText(uistr[88]);
		this.toolbar.uiSwitchItem.setToolTipText(uistr[88]);
		this.toolbar.uiSwitchButton.setToolTipText(uistr[89]);
		this.parent.menuCapture.setText(uistr[110]);
		this.parent.menuCapture.setToolTipText(uistr[110]);
		this.toolbar.fullScreenItem.setText(uistr[111]);
		this.toolbar.fullScreenItem.setToolTipText(uistr[111]);
		GraphicsEnvironment gEnv = GraphicsEnvironment.getLocalGraphicsEnvironment();
		GraphicsDevice gDev = gEnv.getDefaultScreenDevice();
		if(null!=gDev.getFullScreenWindow()) {
			// The scale label comes from the option dialog's current string table: entry 90 in
			// full screen, 76 otherwise.
			this.toolbar.scaleItem.setText(this.optionDialog.getCurrentUIString()[90]);
			this.toolbar.scaleItem.setToolTipText(this.optionDialog.getCurrentUIString()[90]);
			this.toolbar.scaleButton.setToolTipText(this.optionDialog.getCurrentUIString()[90]);
		}else
		{
			this.toolbar.scaleItem.setText(this.optionDialog.getCurrentUIString()[76]);
			this.toolbar.scaleItem.setToolTipText(this.optionDialog.getCurrentUIString()[76]);
			this.toolbar.scaleButton.setToolTipText(this.optionDialog.getCurrentUIString()[76]);
		}

		this.toolbar.vKeyboardItem.setText(uistr[91]);
		this.toolbar.vKeyboardItem.setToolTipText(uistr[91]);
		this.toolbar.vKeyboardButton.setToolTipText(uistr[91]);

		// update the dialogs
		this.hotKeyDialog.changeUILanguage(uistr);
		this.userListDialog.changeUILanguage(uistr);
		this.optionDialog.changeUILanguage(uistr);
		this.vs.changeUILanguage(uistr);
		this.kb.changeUILanguage(uistr);

		// for file open/save dialog
		switch (nLang) {
		case 0:
			JFileChooser.setDefaultLocale(Locale.US);
			JOptionPane.setDefaultLocale(Locale.US);
			break;
		case 1:
			JFileChooser.setDefaultLocale(Locale.JAPAN);
			JOptionPane.setDefaultLocale(Locale.JAPAN);
			break;
		case 2:
			JFileChooser.setDefaultLocale(Locale.GERMANY);
			JOptionPane.setDefaultLocale(Locale.GERMANY);
			break;
		case 3:
			JFileChooser.setDefaultLocale(Locale.FRANCE);
			JOptionPane.setDefaultLocale(Locale.FRANCE);
			break;
		case 4:
			JFileChooser.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
			JOptionPane.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
			break;
		case 5:
			JFileChooser.setDefaultLocale(Locale.KOREA);
			JOptionPane.setDefaultLocale(Locale.KOREA);
			break;
		case 6:
			JFileChooser.setDefaultLocale(Locale.ITALY);
			JOptionPane.setDefaultLocale(Locale.ITALY);
			break;
		case 7:
			JFileChooser.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
			JOptionPane.setDefaultLocale(Locale.SIMPLIFIED_CHINESE);
			break;
		}
	}

	public void changeMouseMode(MouseMode mode) {
		int mmode = 0;
		switch(mode) {
		// The mode is stored before setMouseMode sends the code; a mode outside these three sends
		// 0.
		case ABSOLUTE: mmode = 1; this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE); break;
		case NORMAL: mmode = 2; this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL); break;
		case SINGLE: mmode = 3; this.kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE); break;
		default : break;
		}

		setMouseMode(mmode);
	}
}
