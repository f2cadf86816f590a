package tw.com.obterel.ikvm.ui;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import javax.swing.Icon;
import javax.swing.JButton;
import javax.swing.JCheckBoxMenuItem;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;

/**
 * Panel that receives mouse input, including wheel events. The inner toolbar reads its images and
 * connection address through this panel's infoRepository.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener
{
  /**
   * Must be assigned before a ToolBarWindow is created. The toolbar constructor reads icons and
   * the connection IP through it straight away.
   */
  private InfoRepository infoRepository;

  // Toolbar panel: creates the toolbar buttons, the popup menus and the macro menu items and wires their listeners.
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

    /**
     * Handles the keyboard-action entries: the Alt and Windows hold/type items, the macro entries,
     * pass-through and soft keyboard. Toolbar buttons, power, record and full-screen items go to
     * this panel's own actionPerformed instead.
     */
    public macroActionListener macroAL;

    /**
     * Builds every control, wires listeners, then lays out the panel. The panel starts hidden.
     */
    ToolBarWindow()
    {

      // The panel is created hidden, so it is not shown until made visible.
      setVisible(false);
        
      // Each icon is later measured in setBounds, so every resource path here has to yield a
      // usable icon.
      moveOSDIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/MoveOSD.jpg");
      setHotKeyIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/SetHotkey.jpg");
      vStorageIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/VirtualStorage.jpg");
      vKeyboardIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/VirtualKeyboard.jpg");
      optionIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/Option.jpg");
      exitIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/Exit.jpg");
      powerIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/PowerButton.JPG");
      scaleIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/scale.png");
      userListIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/alluser.png");
      uiSwitchIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/ToggleUI.jpg");
      hotPlugIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/hotPlug.jpg");
      macroIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/macro.jpg");
      recIcon = RemoteVideo.this.infoRepository.getImageIcon("/res/record.png");
        
      moveOSDButton = new JButton(moveOSDIcon);
      setHotKeyButton = new JButton(setHotKeyIcon);
      vStorageButton = new JButton(vStorageIcon);
      vKeyboardButton = new JButton(vKeyboardIcon);
      optionButton = new JButton(optionIcon);
      scaleButton = new JButton(scaleIcon);
      exitButton = new JButton(exitIcon);
      setPowerButton = new JButton(powerIcon);
      userListButton = new JButton(userListIcon);
      uiSwitchButton = new JButton(uiSwitchIcon);
      hotPlugButton = new JButton(hotPlugIcon);
      macroButton = new JButton(macroIcon);
      recButton = new JButton(recIcon);
        
      setHotKeyItem = new JMenuItem("Set Hotkey");
      vStorageItem = new JMenuItem("Virtual Storage");
      vKeyboardItem = new JMenuItem("Virtual Keyboard");
      optionItem = new JMenuItem("Preference");
      scaleItem = new JMenuItem("Full-Screen Mode");
      exitItem = new JMenuItem("Exit");
      setPowerOnItem = new JMenuItem("Set Power On");
      setPowerOffItem = new JMenuItem("Set Power Off");
      setPowerSoftOffItem = new JMenuItem("Software Shutdown");
      setPowerResetItem = new JMenuItem("Set Power Reset");
      userListItem = new JMenuItem("Show User List");
      uiSwitchItem = new JMenuItem("OSD UI Style");
      hotPlugItem = new JMenuItem("Keyboard Mouse HotPlug");
      recStartItem = new JMenuItem("Start");
      recStopItem = new JMenuItem("Stop");

      holdRightAltItem = new JCheckBoxMenuItem("Hold Right Alt Key");
      // Mnemonics only take effect while the popup menu holding the item is open.
      holdRightAltItem.setMnemonic('R');
      holdLeftAltItem = new JCheckBoxMenuItem("Hold Left Alt Key");
      holdLeftAltItem.setMnemonic('L');
      // The Windows key entries are submenus with two choices. "Hold Down" is a check box whose
      // state stays selected until cleared. "Press and Release" is a plain item.
      rightWinKeyItem = new JMenu("Right Windows Key");
      rightWinHoldItem = new JCheckBoxMenuItem("Hold Down");
      rightWinTypeItem = new JMenuItem("Press and Release");
      rightWinKeyItem.add(rightWinHoldItem);
      rightWinKeyItem.add(rightWinTypeItem);
      leftWinKeyItem = new JMenu("Left Windows Key");
      leftWinHoldItem = new JCheckBoxMenuItem("Hold Down");
      leftWinTypeItem = new JMenuItem("Press and Release");
      leftWinKeyItem.add(leftWinHoldItem);
      leftWinKeyItem.add(leftWinTypeItem);

      macrosItem = new JMenu("Macro");
      macrosItem.setMnemonic('M');
      // Each macro item gets the Macro menu, a label, a mnemonic, a KeyEvent key code and an
      // extended modifier mask. Masks are ORed together, so Ctrl+Alt+Del carries ALT_DOWN_MASK |
      // CTRL_DOWN_MASK.
      CtrlAltDelItem = new macroMenuItem(macrosItem,"Ctrl+Alt+Del",'D', KeyEvent.VK_DELETE, KeyEvent.ALT_DOWN_MASK | KeyEvent.CTRL_DOWN_MASK);
      Alt_TabItem = new macroMenuItem(macrosItem,"Alt+Tab",'T', KeyEvent.VK_TAB, KeyEvent.ALT_DOWN_MASK);
      Alt_EscItem = new macroMenuItem(macrosItem,"Alt+Esc",'E', KeyEvent.VK_ESCAPE, KeyEvent.ALT_DOWN_MASK);
      Ctrl_EscItem = new macroMenuItem(macrosItem,"Ctrl+Esc",'C', KeyEvent.VK_ESCAPE, KeyEvent.CTRL_DOWN_MASK);
      Alt_SpaceItem = new macroMenuItem(macrosItem,"Alt+Space",'S', KeyEvent.VK_SPACE, KeyEvent.ALT_DOWN_MASK);
      Alt_EnterItem = new macroMenuItem(macrosItem,"Alt+Enter",'N', KeyEvent.VK_ENTER, KeyEvent.ALT_DOWN_MASK);
      Alt_HyphenItem = new macroMenuItem(macrosItem,"Alt+Hyphen",'H', KeyEvent.VK_MINUS, KeyEvent.ALT_DOWN_MASK);
      Alt_F4Item = new macroMenuItem(macrosItem,"Alt+F4",'4', KeyEvent.VK_F4, KeyEvent.ALT_DOWN_MASK);
      Alt_PrntScrnItem = new macroMenuItem(macrosItem,"Alt+PrntScrn",'P', KeyEvent.VK_PRINTSCREEN, KeyEvent.ALT_DOWN_MASK);
      // A mask of 0 means no modifier, as with F1 and Pause. The blank mnemonic gives this entry
      // no usable shortcut letter.
      PrntScrnItem = new macroMenuItem(macrosItem,"PrntScrn",' ', KeyEvent.VK_PRINTSCREEN, 0);
      F1Item = new macroMenuItem(macrosItem,"F1",'1', KeyEvent.VK_F1, 0);
      Alt_F1Item = new macroMenuItem(macrosItem,"Alt+F1",'F', KeyEvent.VK_F1, KeyEvent.ALT_DOWN_MASK);
      PauseItem = new macroMenuItem(macrosItem,"Pause",'U', KeyEvent.VK_PAUSE, 0);

      fullScreenItem = new JMenuItem("Full Screen");
      keyboardPassThroughItem = new JCheckBoxMenuItem("Keyboard pass-through");
      keyboardPassThroughItem.setMnemonic('K');
      softKeyboardItem = new JMenuItem("Soft Keyboard");
      softKeyboardItem.setMnemonic('S');
        
      // Non-focusable buttons do not take keyboard focus when clicked, so typed keys stay with the
      // component that had focus before.
      moveOSDButton.setFocusable(false);
      setHotKeyButton.setFocusable(false);
      vStorageButton.setFocusable(false);
      vKeyboardButton.setFocusable(false);
      optionButton.setFocusable(false);
      scaleButton.setFocusable(false);
      exitButton.setFocusable(false);
      setPowerButton.setFocusable(false);
      userListButton.setFocusable(false);
      uiSwitchButton.setFocusable(false);
      hotPlugButton.setFocusable(false);
      macroButton.setFocusable(false);
      recButton.setFocusable(false);
      moveOSDButton.setToolTipText("Move OSD");
      setHotKeyButton.setToolTipText("Set Hotkey");
      vStorageButton.setToolTipText("Virtual Storage");
      vKeyboardButton.setToolTipText("Virtual Keyboard");
      optionButton.setToolTipText("Options");
      scaleButton.setToolTipText("Full-Screen Mode");
      exitButton.setToolTipText("Exit");
      setPowerButton.setToolTipText("Set power on-off");
      userListButton.setToolTipText("Show user list");
      uiSwitchButton.setToolTipText("Menubar UI Style");
      hotPlugButton.setToolTipText("Keyboard Mouse HotPlug");
      macroButton.setToolTipText("Action Macro");
      recButton.setToolTipText("Record");

      // Component names are set apart from tooltips and do not always match them. The scale
      // button's tip is "Full-Screen Mode" but its name is "Fit window size", and the UI switch
      // differs too. Anything that identifies a control by name must use the name string.
      moveOSDButton.setName("Move OSD");
      setHotKeyButton.setName("Set Hotkey");
      vStorageButton.setName("Virtual Storage");
      vKeyboardButton.setName("Virtual Keyboard");
      optionButton.setName("Options");
      scaleButton.setName("Fit window size");
      exitButton.setName("Exit");
      setPowerButton.setName("Set power on-off");
      userListButton.setName("Show user list");
      uiSwitchButton.setName("Toggle UI Style");
      hotPlugButton.setName("Keyboard Mouse HotPlug");
      macroButton.setName("Action Macro");
      recButton.setName("Record");

      setHotKeyItem.setToolTipText("Set Hotkey");
      vStorageItem.setToolTipText("Virtual Storage");
      vKeyboardItem.setToolTipText("Virtual Keyboard");
      optionItem.setToolTipText("Options");
      scaleItem.setToolTipText("Full-Screen Mode");
      exitItem.setToolTipText("Exit");
      setPowerOnItem.setToolTipText("Set Power On");
      setPowerOffItem.setToolTipText("Set Power Off");
      setPowerSoftOffItem.setToolTipText("Set Sft Power Off");
      setPowerResetItem.setToolTipText("Set Power Reset");
      userListItem.setToolTipText("Show user list");
      uiSwitchItem.setToolTipText("OSD UI Style");
      hotPlugItem.setToolTipText("Keyboard Mouse HotPlug");

      setHotKeyItem.setName("Set Hotkey");
      vStorageItem.setName("Virtual Storage");
      vKeyboardItem.setName("Virtual Keyboard");
      optionItem.setName("Options");
      scaleItem.setName("Fit window size");
      exitItem.setName("Exit");
      setPowerOnItem.setName("Set Power On");
      setPowerOffItem.setName("Set Power Off");
      setPowerSoftOffItem.setName("Set Sft Power Off");
      setPowerResetItem.setName("Set Power Reset");
      userListItem.setName("Show user list");
      uiSwitchItem.setName("Toggle UI Style");
      hotPlugItem.setName("Keyboard Mouse HotPlug");

      recStartItem.setToolTipText("Start");
      recStopItem.setToolTipText("Stop");

      // The recording items' names are longer than their "Start"/"Stop" labels and tips.
      recStartItem.setName("Start Record Remote Framebuffer");
      recStopItem.setName("Stop Record Remote Framebuffer");

      holdRightAltItem.setToolTipText("Hold Right Alt Key");
      holdLeftAltItem.setToolTipText("Hold Left Alt Key");
      rightWinKeyItem.setToolTipText("Right Windows Key");
      rightWinHoldItem.setToolTipText("Hold Right Windows Key");
      rightWinTypeItem.setToolTipText("Type Right Windows Key");
      leftWinKeyItem.setToolTipText("Left Windows Key");
      leftWinHoldItem.setToolTipText("Hold Left Windows Key");
      leftWinTypeItem.setToolTipText("Type Left Windows Key");
      macrosItem.setToolTipText("Macros");
      keyboardPassThroughItem.setToolTipText("Keyboard pass-through");
      softKeyboardItem.setToolTipText("Soft Keyboard");
      fullScreenItem.setToolTipText("Capture Full Screen");
        
      holdRightAltItem.setName("Hold Right Alt Key");
      holdLeftAltItem.setName("Hold Left Alt Key");
      rightWinKeyItem.setName("Right Windows Key");
      rightWinHoldItem.setName("Hold Right Windows Key");
      rightWinTypeItem.setName("Type Right Windows Key");
      leftWinKeyItem.setName("Left Windows Key");
      leftWinHoldItem.setName("Hold Left Windows Key");
      leftWinTypeItem.setName("Type Left Windows Key");
      macrosItem.setName("Macros");
      keyboardPassThroughItem.setName("Keyboard pass-through");
      softKeyboardItem.setName("Soft Keyboard");
      fullScreenItem.setName("Full Screen");

      // Only the move-OSD button, and the panel itself further down, also receive mouse-motion
      // events. Every other control gets click and hover events only.
      moveOSDButton.addActionListener(this);
      moveOSDButton.addMouseListener(this);
      moveOSDButton.addMouseMotionListener(this);
      setHotKeyButton.addActionListener(this);
      setHotKeyButton.addMouseListener(this);
      vStorageButton.addActionListener(this);
      vStorageButton.addMouseListener(this);
      vKeyboardButton.addActionListener(this);
      vKeyboardButton.addMouseListener(this);
      optionButton.addActionListener(this);
      optionButton.addMouseListener(this);
      scaleButton.addActionListener(this);
      scaleButton.addMouseListener(this);
      exitButton.addActionListener(this);
      exitButton.addMouseListener(this);
      setPowerButton.addActionListener(this);
      setPowerButton.addMouseListener(this);
      userListButton.addActionListener(this);
      userListButton.addMouseListener(this);
      uiSwitchButton.addActionListener(this);
      uiSwitchButton.addMouseListener(this);
      hotPlugButton.addActionListener(this);
      hotPlugButton.addMouseListener(this);
      macroButton.addActionListener(this);
      macroButton.addMouseListener(this);
      recButton.addActionListener(this);
      recButton.addMouseListener(this);

      setHotKeyItem.addActionListener(this);
      setHotKeyItem.addMouseListener(this);
      vStorageItem.addActionListener(this);
      vStorageItem.addMouseListener(this);
      vKeyboardItem.addActionListener(this);
      vKeyboardItem.addMouseListener(this);
      optionItem.addActionListener(this);
      optionItem.addMouseListener(this);
      scaleItem.addActionListener(this);
      scaleItem.addMouseListener(this);
      exitItem.addActionListener(this);
      exitItem.addMouseListener(this);
      setPowerOnItem.addActionListener(this);
      setPowerOnItem.addMouseListener(this);
      setPowerOffItem.addActionListener(this);
      setPowerOffItem.addMouseListener(this);
      setPowerSoftOffItem.addActionListener(this);
      setPowerSoftOffItem.addMouseListener(this);
      setPowerResetItem.addActionListener(this);
      setPowerResetItem.addMouseListener(this);
      userListItem.addActionListener(this);
      userListItem.addMouseListener(this);
      uiSwitchItem.addActionListener(this);
      uiSwitchItem.addMouseListener(this);
      hotPlugItem.addActionListener(this);
      hotPlugItem.addMouseListener(this);

      recStartItem.addActionListener(this);
      recStartItem.addMouseListener(this);
      recStopItem.addActionListener(this);
      recStopItem.addMouseListener(this);
      // Stop starts disabled because no recording is running when the toolbar is built.
      recStopItem.setEnabled(false);

      // One shared listener instance serves all keyboard-action items. It is kept in a public
      // field so it can be reached from outside this panel.
      macroAL = new macroActionListener();
      holdRightAltItem.addActionListener(macroAL);
      holdRightAltItem.addMouseListener(this);
      holdLeftAltItem.addActionListener(macroAL);
      holdLeftAltItem.addMouseListener(this);
      rightWinKeyItem.addActionListener(macroAL);
      rightWinKeyItem.addMouseListener(this);
      rightWinHoldItem.addActionListener(macroAL);
      rightWinHoldItem.addMouseListener(this);
      rightWinTypeItem.addActionListener(macroAL);
      rightWinTypeItem.addMouseListener(this);
      leftWinKeyItem.addActionListener(macroAL);
      leftWinKeyItem.addMouseListener(this);
      leftWinHoldItem.addActionListener(macroAL);
      leftWinHoldItem.addMouseListener(this);
      leftWinTypeItem.addActionListener(macroAL);
      leftWinTypeItem.addMouseListener(this);
      macrosItem.addActionListener(macroAL);
      macrosItem.addMouseListener(this);
      CtrlAltDelItem.addActionListener(macroAL);
      CtrlAltDelItem.addMouseListener(this);
      Alt_TabItem.addActionListener(macroAL);
      Alt_TabItem.addMouseListener(this);
      Alt_EscItem.addActionListener(macroAL);
      Alt_EscItem.addMouseListener(this);
      Ctrl_EscItem.addActionListener(macroAL);
      Ctrl_EscItem.addMouseListener(this);
      Alt_SpaceItem.addActionListener(macroAL);
      Alt_SpaceItem.addMouseListener(this);
      Alt_EnterItem.addActionListener(macroAL);
      Alt_EnterItem.addMouseListener(this);
      Alt_HyphenItem.addActionListener(macroAL);
      Alt_HyphenItem.addMouseListener(this);
      Alt_F4Item.addActionListener(macroAL);
      Alt_F4Item.addMouseListener(this);
      Alt_PrntScrnItem.addActionListener(macroAL);
      Alt_PrntScrnItem.addMouseListener(this);
      PrntScrnItem.addActionListener(macroAL);
      PrntScrnItem.addMouseListener(this);
      F1Item.addActionListener(macroAL);
      F1Item.addMouseListener(this);
      Alt_F1Item.addActionListener(macroAL);
      Alt_F1Item.addMouseListener(this);
      PauseItem.addActionListener(macroAL);
      PauseItem.addMouseListener(this);
      keyboardPassThroughItem.addActionListener(macroAL);
      keyboardPassThroughItem.addMouseListener(this);
      softKeyboardItem.addActionListener(macroAL);
      softKeyboardItem.addMouseListener(this);
      // Full Screen is listed with the keyboard items but reports to this panel's actionPerformed,
      // not to macroAL.
      fullScreenItem.addActionListener(this);
      fullScreenItem.addMouseListener(this);
 
      tipLabel = new JLabel();
      // The address is read once, here. The label does not follow later changes to the connection
      // info.
      ipLabel = new JLabel(RemoteVideo.this.infoRepository.getConnInfo().getIp());

      // Adding order does not match on-screen order: the power button is added eighth but placed
      // last.
      add(moveOSDButton);
      add(setHotKeyButton);
      add(vStorageButton);
      add(vKeyboardButton);
      add(optionButton);
      add(scaleButton);
      add(exitButton);
      add(setPowerButton);
      add(userListButton);
      add(uiSwitchButton);
      add(hotPlugButton);
      add(macroButton);
      add(recButton);
      add(tipLabel);
      add(ipLabel);
      addMouseListener(this);
      addMouseMotionListener(this);

      // These popup entries are not added to the panel. They can only be reached by showing the
      // popup menus.
      PowerPopupMenu = new JPopupMenu();
      PowerPopupMenu.add(setPowerOnItem);
      PowerPopupMenu.add(setPowerOffItem);
      PowerPopupMenu.add(setPowerSoftOffItem);
      PowerPopupMenu.add(setPowerResetItem);

      // The Macro submenu sits under the action popup, so its entries are two levels deep.
      ActionMarcoMenu = new JPopupMenu();
      ActionMarcoMenu.add(holdRightAltItem);
      ActionMarcoMenu.add(holdLeftAltItem);
      ActionMarcoMenu.add(rightWinKeyItem);
      ActionMarcoMenu.add(leftWinKeyItem);
      ActionMarcoMenu.add(macrosItem);

      recStartPopupMenu = new JPopupMenu();
      recStartPopupMenu.add(recStartItem);
      recStartPopupMenu.add(recStopItem);

      // Fixed size: 304 wide fits thirteen buttons on a 23-pixel stride, and 77 high fits the
      // button row plus two 19-pixel label rows.
      setSize(304,77);
      // With no layout manager, every child keeps exactly the bounds set below. A newly added
      // control stays invisible until it gets bounds of its own.
      setLayout(null);

      // Buttons step 23 pixels from x = 5, so the thirteenth sits at 5 + 23 × 12 = 281 and ends at
      // 304 if its icon is 23 wide. A wider icon overlaps its neighbour or runs past the panel
      // edge. Each button takes its icon's own width and height.
      moveOSDButton.setBounds(5, 5, moveOSDIcon.getIconWidth(), moveOSDIcon.getIconHeight());
      setHotKeyButton.setBounds(28, 5, setHotKeyIcon.getIconWidth(), setHotKeyIcon.getIconHeight());
      vStorageButton.setBounds(51, 5, vStorageIcon.getIconWidth(), vStorageIcon.getIconHeight());
      vKeyboardButton.setBounds(74, 5, vKeyboardIcon.getIconWidth(), vKeyboardIcon.getIconHeight());
      optionButton.setBounds(97, 5, optionIcon.getIconWidth(), optionIcon.getIconHeight());
      scaleButton.setBounds(120, 5, scaleIcon.getIconWidth(), scaleIcon.getIconHeight());
      exitButton.setBounds(143, 5, exitIcon.getIconWidth(), exitIcon.getIconHeight());
      userListButton.setBounds(166, 5, userListIcon.getIconWidth(), userListIcon.getIconHeight());
      uiSwitchButton.setBounds(189, 5, uiSwitchIcon.getIconWidth(), uiSwitchIcon.getIconHeight());
      hotPlugButton.setBounds(212, 5, hotPlugIcon.getIconWidth(), hotPlugIcon.getIconHeight());
      macroButton.setBounds(235, 5, macroIcon.getIconWidth(), macroIcon.getIconHeight());
      recButton.setBounds(258, 5, recIcon.getIconWidth(), recIcon.getIconHeight());
      setPowerButton.setBounds(281, 5, powerIcon.getIconWidth(), powerIcon.getIconHeight());
      // Labels start at y = 29, so icons up to 24 pixels tall (5 + 24) clear the first label. The
      // second label ends at 53 + 19 = 72, inside the 77-pixel height.
      tipLabel.setBounds(5, 29, 133, 19);
      ipLabel.setBounds(5, 53, 133, 19);
    }
  }

}
