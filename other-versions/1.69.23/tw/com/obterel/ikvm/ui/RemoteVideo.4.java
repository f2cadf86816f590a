/*
 * Shows the remote video in a Swing panel and turns local mouse input into pointer reports in
 * video coordinates, which go to mouseAction. Each mouse handler reads the current mouse mode from
 * the option info. In SINGLE mode with the cursor hidden, a shared Robot pulls the pointer back to
 * the panel centre and only the offset from that centre is reported. The panel also collects
 * changed rectangles and a full-frame flag for redraw, and relabels toolbar, menu and dialog items
 * from a language string table. It also copies screen quality, colour format, mouse mode, keyboard
 * layout and language settings into the option info and dialogs.
 */
package tw.com.obterel.ikvm.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.Locale;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.bean.YUVMode;
import tw.com.obterel.vstorage.VirtualStorage;

@SuppressWarnings("serial")
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

  /**
   * SetUILanguage relabels both toolbar windows. This one holds the exit, record, option, hot-key,
   * scale and virtual storage entries, and toolbar1 holds the power, macro, recording start/stop
   * and hold-key entries.
   */
  public ToolBarWindow toolbar;
  public ToolBarWindow toolbar1;
  public VirtualStorage vs;
  public HotKeyFrame hotKeyDialog;
  public OptionFrame optionDialog;
  public onScreenKeyboard kb;
  /**
   * Static, so every instance shares one user list dialog, and SetUILanguage relabels it along
   * with the per-instance dialogs.
   */
  public static UserListFrame userListDialog;
  
  /**
   * Sent as the button state with each pointer report, wheel reports included.
   */
  private int mouseState;
  /**
   * Pointer position relative to the top-left of the centred video, before any scaling. The wheel
   * handler reuses it, so a wheel report goes to the point where doMouseAction last saw the
   * pointer.
   */
  private int lastX;
  private int lastY;

  /**
   * Flipped each time CheckAndReleaseSingleMouse releases a captured pointer.
   */
  private boolean shown;
  /**
   * Used as the event source and drawing target in genKeyEvent and clearPanel.
   */
  private RemoteVideo self;
  private Viewer parent;

  /**
   * Half its width and height give the centre point that single mode keeps the pointer on.
   */
  private Dimension resolution;

  private InfoRepository infoRepository;
  private KVMInfoRepository kvmInfoRepository;

  /* Changed areas of the video that are waiting to be drawn. */
  public List<Rectangle> arrayList;
  /**
   * Set in place of adding a rectangle when a change covering the whole frame is reported.
   */
  public boolean fullFrameUpdate;

  /**
   * Static and null until created. It is used only while smm_cursor_hide is 1 in SINGLE mode, so
   * it must exist before that flag is set.
   */
  private static Robot smmRobot = null;
  /**
   * 1 while the pointer is captured for single mode. CheckAndReleaseSingleMouse puts it back to 0.
   */
  private int smm_cursor_hide=0;
  /**
   * Offset of the last event from the panel centre. For example, with a resolution of 1024x768 an
   * event at (530, 380) gives delta_x 18 and delta_y -4.
   */
  public int delta_x;
  public int delta_y;
	  
  /**
   * Uses the same centring as mouseMoved, but does not reveal the menu bar.
   */
  @Override
  public void mouseDragged(MouseEvent e){
	  boolean mouseMoved=false;
	  MouseMode mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
	  java.awt.Point loc = this.getLocationOnScreen();
	  // In single mouse mode the pointer is kept at the centre and only the offset is sent.
	  if(1 == smm_cursor_hide && mode.compareTo(MouseMode.SINGLE) == 0) { 
		  mouseMoved=true;
		  delta_x = e.getX()  - resolution.width/2;
		  delta_y = e.getY()  - resolution.height/2;
		  smmRobot.mouseMove(loc.x+resolution.width/2, loc.y+resolution.height/2);
	  }
	  // In captured single mode, an offset of 0 and 0 means no motion, so nothing is sent. In
	  // other modes every event is forwarded.
	  if (!mouseMoved || 0 != delta_x || 0 != delta_y)
		  doMouseAction(e);	  
  }

  @Override
  public void mouseMoved(MouseEvent e) {
	  boolean mouseMoved=false;
	  MouseMode mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
	  if(1 == smm_cursor_hide && mode.compareTo(MouseMode.SINGLE) == 0) {
		  mouseMoved=true;
		  java.awt.Point loc = this.getLocationOnScreen();
		  delta_x = e.getX()  - resolution.width/2;
		  delta_y = e.getY()  - resolution.height/2;
		  smmRobot.mouseMove(loc.x+resolution.width/2, loc.y+resolution.height/2);
	  }
	  // Uses screen coordinates, so the menu bar appears when the pointer is within 4 pixels of
	  // the top of the screen, and only in MENUBAR style.
	  if (e.getYOnScreen() <= 4 && kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
		  parent.menuBar.setVisible(true);
	  }
	  if (!mouseMoved || 0 != delta_x || 0 != delta_y)
		  doMouseAction(e);
  }

  /**
   * Sends the wheel rotation with the last recorded position and button state. In AWT a positive
   * rotation means the wheel turned toward the user.
   */
  @Override
  public void mouseWheelMoved(MouseWheelEvent e) {
	mouseAction(lastX, lastY, mouseState, e.getWheelRotation());
	e.consume();	
  }
  
  /**
   * Does nothing unless isToogleMouse is true and playback is off. It shifts the event by the
   * margin that centres the video, stores the result as lastX/lastY, and divides it by the scale
   * when size adjustment is on. It forwards only events that fall inside the video rectangle.
   */
  private void doMouseAction(MouseEvent e) {
	  boolean isInVideoArea = true;
	  MouseMode mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
	  
	  if (kvmInfoRepository.getOptinoInfo().isToogleMouse()) {		  
		  if (kvmInfoRepository.getOptinoInfo().isPlayback())
			  return;
		  
		  // Transfer to video coordinate.
		  Dimension viewSize = this.getSize();
		  Dimension videoSize = this.getPreferredSize();
		  // The image scale is a percentage, so 150 becomes 1.5.
		  double scale = (double) kvmInfoRepository.getOptinoInfo().getImageScale();
		  scale = scale / 100;

		  // When the panel is larger than the video, the video is centred, so half the extra space
		  // is the margin; when it is smaller, the margin is 0. For example, a panel 1100 wide
		  // with a video 1024 wide gives a margin of 38, so an event at x 100 becomes 62.
		  int dx = (int) (viewSize.getWidth() - videoSize.getWidth());  
		  int dy = (int) (viewSize.getHeight() - videoSize.getHeight());
		  int x = (dx >= 0) ? dx/2 : 0;
		  int y = (dy >= 0) ? dy/2 : 0;
		  dx = e.getX() - x;
		  dy = e.getY() - y;  
		  
		  // These are updated even for events outside the video, so a later wheel report can carry
		  // an outside position.
		  lastX = dx;
		  lastY = dy;
		  Rectangle videoRect = new Rectangle();
		  videoRect.x = x;
		  videoRect.y = y;
		  videoRect.width = videoSize.width;
		  videoRect.height = videoSize.height;
		  
		  // Turns panel pixels into remote pixels. For example, 300 at a scale of 150 gives 200.
		  // The int cast truncates toward zero.
		  if (isAdjustSize()) {  
			  dx = (int) ((float) lastX/scale);
			  dy = (int) ((float) lastY/scale);
		  } else {
			  dx = lastX;
			  dy = lastY;
		  }
  
		  // The hit test uses the raw panel position against the centred rectangle, so clicks in
		  // the margins are dropped.
		  isInVideoArea = videoRect.contains(e.getX(), e.getY());
		  if (isInVideoArea) {
			  // Captured single mode sends the centre offset worked out by the move handlers, not
			  // the computed position. ABSOLUTE and NORMAL send the computed position. SINGLE
			  // without capture sends nothing.
			  if(1 == smm_cursor_hide && mode.compareTo(MouseMode.SINGLE) == 0)
				  mouseAction(delta_x, delta_y, mouseState, 0);
			  else if(mode.compareTo(MouseMode.ABSOLUTE) == 0 || mode.compareTo(MouseMode.NORMAL) == 0)
				  mouseAction(dx, dy, mouseState, 0);
		  }
		  // The event is consumed whenever mouse handling is on and playback is off, even if it
		  // fell outside the video.
		  e.consume();
	  }
  }
  
  /**
   * Releases single-mode capture, and only when the pointer is captured in SINGLE mode; otherwise
   * the call does nothing. Clearing the flag first stops the move handlers from pulling the
   * pointer back to the centre before SetOrgMousePosition restores it and the default cursor is
   * shown again.
   */
  public void CheckAndReleaseSingleMouse() {
	MouseMode mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
	if(1 == smm_cursor_hide && mode.compareTo(MouseMode.SINGLE) == 0) {
		smm_cursor_hide = 0;
	    SetOrgMousePosition();
	    self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
	    shown=!shown;
	}
  }
  
  /**
   * Id 1 delivers a Windows-key press and id 0 a Windows-key release straight to this panel
   * through dispatchEvent, so the panel's own key listeners handle them as if typed. Other ids do
   * nothing.
   */
  public void genKeyEvent(int ret, int id) {  
	switch(id) {
	case 0:
		KeyEvent ke = new KeyEvent(self, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);       
		self.dispatchEvent(ke);
		break;
	case 1:
		ke = new KeyEvent(self, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, KeyEvent.VK_WINDOWS, KeyEvent.CHAR_UNDEFINED);       
		self.dispatchEvent(ke);
		break;
	default:
		break;
	}
  }
  
  /**
   * Copies screen quality, colour format and mouse mode into the option info.
   */
  private void syncInfo() {
	int screenMode = 0;
	int mouseMode = 0;
	int	screenQuality = getScreenLevel();
	kvmInfoRepository.getOptinoInfo().setImageQuality(screenQuality);  
	 
	screenMode = getScreenMode();
	switch (screenMode) {
	case 422:
		kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV420);
	    break;
	case 444:
		kvmInfoRepository.getOptinoInfo().setYuvMode(YUVMode.YUV444);
	    break;
	}
	
	// Codes 1, 2 and 3 map to ABSOLUTE, NORMAL and SINGLE, the same codes changeMouseMode sends.
	// Any other code leaves the current mode unchanged.
	mouseMode = getMouseMode();  
	switch (mouseMode) {
	case 1:
		kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
		break;
	case 2:
		kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL);
		break;
	case 3:
		kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE);
		break;
	}   
  }
  
  /**
   * Paints at once, outside the normal repaint cycle. getGraphics returns null while the panel is
   * not displayable, and then nothing happens. The context obtained here is disposed afterwards.
   */
  public void clearPanel() {
	  Graphics g = self.getGraphics();
	  if (null != g) {
		 g.clearRect(0, 0, self.getWidth(), self.getHeight());
		 g.dispose();
	  }
  }
  
  /* Records a changed area of the video.
   * 
   * @param x, y, width, height specify a rectangle of changed area*/
  private void addClipBounds(int x, int y, int width, int height) {
	  // When x and y are both -1, width and height are ignored and the list is left alone.
	  // Repeated rectangles are each added as separate entries.
	  if (x == -1 && y == -1) { // x, y == -1 means full frame update.
		  fullFrameUpdate = true;
	  } else {
		  Rectangle r = new Rectangle(x, y, width, height);
		  arrayList.add(r);
	  }
  }
  
  /**
   * Stores the language index first, then reads texts at fixed indices of langString, so the array
   * must reach index 122. Menu captions get a space on each side.
   */
  public void SetUILanguage(String[] langString, int currentLangIdx) {
	
	infoRepository.setLangIdx(currentLangIdx);
	// Get VM status strings
	String[] JVMStatusString = infoRepository.getVMStatusString();

	// Tool bar[0]
	toolbar.exitButton.setToolTipText(langString[0]);
	toolbar.exitItem.setToolTipText(langString[0]);
	toolbar.exitItem.setText(langString[0]);
	parent.menuExit.setText(" " + langString[0] + " ");

	// Power control items.
	toolbar1.setPowerOnItem.setToolTipText(langString[119]);
	toolbar1.setPowerOnItem.setText(langString[119]);
	toolbar1.setPowerOffItem.setToolTipText(langString[120]);
	toolbar1.setPowerOffItem.setText(langString[120]);
	toolbar1.setPowerResetItem.setToolTipText(langString[121]);
	toolbar1.setPowerResetItem.setText(langString[121]);
	toolbar1.setPowerSoftOffItem.setToolTipText(langString[122]);
	toolbar1.setPowerSoftOffItem.setText(langString[122]);
	// The AC-cycle item is relabelled only when the platform reports it. The text tables hold no
	// AC-cycle text, so it keeps its own name.
	if(infoRepository.getPlatformInfo().getHasACCycle() == 1) {
		toolbar1.setACCycleItem.setToolTipText("Set AC Cycle");
		toolbar1.setACCycleItem.setText("Set AC Cycle");	
	}
	parent.menuPowerCtr.setText(" " + langString[118] + " ");
	toolbar.recButton.setToolTipText(langString[5]);
	parent.menuRecording.setText(" " + langString[5] + " ");
	toolbar1.macrosItem.setText(langString[7]);
	toolbar1.macrosItem.setToolTipText(langString[7]);
	toolbar.macroButton.setToolTipText(langString[7]);
	parent.menuActionMacro.setText(" " + langString[7] + " ");
	
	toolbar.optionButton.setToolTipText(langString[8]);
	parent.menuOption.setText(" " + langString[8] + " ");
	parent.menuScale.setText(" " + langString[9] + " ");
	
	toolbar.userListButton.setToolTipText(langString[10]);
	parent.menuPrivilege.setText(" " + langString[10] + " ");
	
	toolbar.setHotKeyButton.setToolTipText(langString[11]);
	toolbar.setHotKeyItem.setToolTipText(langString[11]);
	toolbar.setHotKeyItem.setText(langString[11]);
	
	toolbar1.recStartItem.setText(langString[100]);
	toolbar1.recStartItem.setToolTipText(langString[100]);
	toolbar1.recStopItem.setText(langString[101]);
	toolbar1.recStopItem.setToolTipText(langString[101]);
	
	toolbar.moveOSDButton.setToolTipText(langString[30]);
	
	toolbar.optionItem.setText(langString[45]);
	toolbar.optionItem.setToolTipText(langString[45]);
	toolbar.optionButton.setToolTipText(langString[45]);
	toolbar.hotPlugItem.setText(langString[46]);
	toolbar.hotPlugItem.setToolTipText(langString[46]);
	toolbar.hotPlugButton.setToolTipText(langString[46]);
	toolbar.userListItem.setText(langString[47]);
	toolbar.userListItem.setToolTipText(langString[47]);
	toolbar.userListButton.setToolTipText(langString[47]);     
	toolbar.rightWinHoldItem.setText(langString[52]);
	toolbar.rightWinHoldItem.setToolTipText(langString[52]);     
	toolbar.rightWinTypeItem.setText(langString[53]);
	toolbar.rightWinTypeItem.setToolTipText(langString[53]);
	toolbar.leftWinHoldItem.setText(langString[52]);
	toolbar.leftWinHoldItem.setToolTipText(langString[52]);     
	toolbar.leftWinTypeItem.setText(langString[53]);
	toolbar.leftWinTypeItem.setToolTipText(langString[53]);
	
	toolbar.vStorageItem.setText(langString[68]);
	// With the virtual USB port disabled, both storage tooltips show a status string in place of
	// the item name.
	if (!infoRepository.getVirtualUsbInfo().getEnPort()) {
		toolbar.vStorageItem.setToolTipText(JVMStatusString[53]);
		toolbar.vStorageButton.setToolTipText(JVMStatusString[53]);		
	}
	else {
		toolbar.vStorageItem.setToolTipText(langString[68]);
		toolbar.vStorageButton.setToolTipText(langString[68]);		
	}
	parent.menuVDevice.setText(" " + langString[69] + " ");
	
	toolbar1.holdRightAltItem.setText(langString[81]);
	toolbar1.holdRightAltItem.setToolTipText(langString[81]);
	toolbar1.holdLeftAltItem.setText(langString[82]);
	toolbar1.holdLeftAltItem.setToolTipText(langString[82]);
	toolbar1.rightWinKeyItem.setText(langString[83]);
	toolbar1.rightWinKeyItem.setToolTipText(langString[83]);
	toolbar1.leftWinKeyItem.setText(langString[84]);
	toolbar1.leftWinKeyItem.setToolTipText(langString[84]);
	toolbar.Alt_SpaceItem.setText("Alt+"+langString[85]);
	toolbar.Alt_SpaceItem.setToolTipText("Alt+"+langString[85]);
	toolbar.Alt_EnterItem.setText("Alt+"+langString[86]);
	toolbar.Alt_EnterItem.setToolTipText("Alt+"+langString[86]);
	toolbar.Alt_HyphenItem.setText("Alt+"+langString[87]);
	toolbar.Alt_HyphenItem.setToolTipText("Alt+"+langString[87]);
	toolbar.uiSwitchItem.setText(langString[88]);
	toolbar.uiSwitchItem.setToolTipText(langString[88]);
	toolbar.uiSwitchButton.setToolTipText(langString[89]);
	
	parent.menuCapture.setText(langString[110]);
	parent.menuCapture.setToolTipText(langString[110]);	
	
	toolbar.fullScreenItem.setText(langString[111]);
	toolbar.fullScreenItem.setToolTipText(langString[111]);
	// The scale label comes from the option dialog's current strings, not from langString. Entry
	// 90 is used while any window is full screen on the default device, and entry 76 otherwise.
	GraphicsDevice full = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
    if (full.getFullScreenWindow() != null) {
	  toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
	  toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
	  toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);
    }
    else {
	  toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[76]);
	  toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[76]);
	  toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[76]);
    }
	
	toolbar.vKeyboardItem.setText(langString[91]);
	toolbar.vKeyboardItem.setToolTipText(langString[91]);
	toolbar.vKeyboardButton.setToolTipText(langString[91]);
	
	// Change JDialog language
	hotKeyDialog.changeUILanguage(langString);
	userListDialog.changeUILanguage(langString);
	optionDialog.changeUILanguage(langString);
	vs.changeUILanguage(langString);
	kb.changeUILanguage(langString);
	
	// Set JFileChooser & JOptionPane dialog default language.
	switch (currentLangIdx) {
	case 0:
		JFileChooser.setDefaultLocale(java.util.Locale.US);
		JOptionPane.setDefaultLocale(java.util.Locale.US);
		break;		
	case 1:
		JFileChooser.setDefaultLocale(java.util.Locale.JAPAN);
		JOptionPane.setDefaultLocale(java.util.Locale.JAPAN);
		break;
	case 2:
		JFileChooser.setDefaultLocale(java.util.Locale.GERMANY);
		JOptionPane.setDefaultLocale(java.util.Locale.GERMANY);
		break;
	case 3:
		JFileChooser.setDefaultLocale(java.util.Locale.FRANCE);
		JOptionPane.setDefaultLocale(java.util.Locale.FRANCE);
		break;
	case 4:
		JFileChooser.setDefaultLocale(java.util.Locale.US);
		JOptionPane.setDefaultLocale(java.util.Locale.US);
		break;
	case 5:
		JFileChooser.setDefaultLocale(java.util.Locale.KOREA);
		JOptionPane.setDefaultLocale(java.util.Locale.KOREA);
		break;
	case 6:
		JFileChooser.setDefaultLocale(java.util.Locale.ITALY);
		JOptionPane.setDefaultLocale(java.util.Locale.ITALY);
		break;
	default:
		JFileChooser.setDefaultLocale(java.util.Locale.US);
		JOptionPane.setDefaultLocale(java.util.Locale.US);
		break;	
	}
  }
  
  /**
   * Stores the mode in the option info and sends code 1, 2 or 3 through setMouseMode. A mode
   * outside these three leaves the option info as it is and sends 0.
   */
  public void changeMouseMode(MouseMode mode) {
	  int mouseMode = 0;
	
	  switch (mode) {
	  case ABSOLUTE:
		  mouseMode = 0x1;
		  kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.ABSOLUTE);
		  break;
	  case NORMAL:
		  mouseMode = 0x2;
		  kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.NORMAL);
		  break;
	  case SINGLE:
		  mouseMode = 0x3;
		  kvmInfoRepository.getOptinoInfo().setMouseMode(MouseMode.SINGLE);
		  break;
	  default:
		  break;
	   }
	   setMouseMode(mouseMode);
   }
  
   /**
    * Applies the language and keyboard layout indices received from the server. The option
    * dialog's language select is updated before SetUILanguage runs, because SetUILanguage also
    * reads that dialog's current strings.
    */
   public void getScreenUILangConf(int langIdx, int kbLayoutIdx) {
	   /* Pass langIdx and kbLayoutIdx on to optionDialog. */
	   optionDialog.SetLangTypeIdxFromServer(langIdx, kbLayoutIdx);
	   // Get the UI strings of the language
	   String [] strings = infoRepository.getUIString(langIdx);      
	   /* Pass langIdx to optionDialog to update the current UI language 
	    * string. */
	   optionDialog.updateLangSelect(langIdx);    
	   SetUILanguage(strings, langIdx);
	   // Update OptionInfo and the on-screen keyboard layout
	   OptionInfo option = kvmInfoRepository.getOptinoInfo();
	   // Each case sets a Locale in the option info, sets a keyboard language number, loads that
	   // layout, and selects the matching radio button and combo entry. Index 0 gives 1, and every
	   // index from 1 to 9 gives the index plus 2. For example, 4 gives 6. Indices 0, 5 and 9 all
	   // use Locale.ENGLISH, but each gets its own number. Unknown indices fall back to case 0.
	   switch (kbLayoutIdx) {
	   case 0:
		   option.setKbLayout(Locale.ENGLISH);
		   kb.keyboard.m_nLanguage = 1;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb10.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 1:
		   option.setKbLayout(Locale.TRADITIONAL_CHINESE);
		   kb.keyboard.m_nLanguage = 3;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb12.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 2:
		   option.setKbLayout(Locale.JAPAN);
		   kb.keyboard.m_nLanguage = 4;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb13.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 3:
		   option.setKbLayout(Locale.GERMANY);
		   kb.keyboard.m_nLanguage = 5;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb14.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 4:
		   option.setKbLayout(Locale.FRENCH);
		   kb.keyboard.m_nLanguage = 6;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb15.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 5:
		   option.setKbLayout(Locale.ENGLISH);
		   kb.keyboard.m_nLanguage = 7;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb16.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 6:
		   option.setKbLayout(Locale.KOREAN);
		   kb.keyboard.m_nLanguage = 8;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb17.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 7:
		   option.setKbLayout(Locale.ITALIAN);
		   kb.keyboard.m_nLanguage = 9;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb18.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 8:
		   option.setKbLayout(Locale.UK);
		   kb.keyboard.m_nLanguage = 10;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb19.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   case 9:
		   option.setKbLayout(Locale.ENGLISH);
		   kb.keyboard.m_nLanguage = 11;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb20.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   default:
		   option.setKbLayout(Locale.ENGLISH);
		   kb.keyboard.m_nLanguage = 1;
		   kb.keyboard.loadKeyboard(kb.keyboard.m_nLanguage); 
		   kb.keyboard.rb10.setSelected(true);
		   optionDialog.setkbLayoutComboBox(kb.keyboard.m_nLanguage);
		   break;
	   }
  }
  
  /**
   * Passes both indices on to setScreenUILang unchanged.
   */
  public void sendScreenUILang(int langTypeIdx, int kbLayoutIdx) {
	  setScreenUILang(langTypeIdx, kbLayoutIdx);
  }
  
  /**
   * Prints the upstream, downstream and latency values to standard output, then passes them to
   * setQosParameter in that same order.
   */
  public void setQosEvent(int qos_Up, int qos_Down, int qos_Latency) {
	System.out.println("outgo : " + qos_Up + ", income : " + qos_Down + ", sensitiveness : " + qos_Latency);
	setQosParameter(qos_Up, qos_Down, qos_Latency);
  }

}
