/*
 * Builds the toolbar panel of the remote video view. The constructor loads thirteen icons through
 * the outer panel's InfoRepository, makes a matching button for each plus text menu items, and
 * gives each a tooltip and a component name. Actions from the buttons and from the power, record,
 * UI and full-screen items go to the toolbar itself, while the key-hold, Windows-key, macro,
 * keyboard and paste items send theirs to one shared macroActionListener; every button and menu
 * item also reports mouse events to the toolbar. Power, key and record choices are gathered into
 * three popup menus, and the buttons and labels are placed by absolute bounds in a hidden 304 by
 * 77 panel.
 */
package tw.com.obterel.ikvm.ui;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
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
 * Takes mouse, mouse-motion and wheel input as a MouseInputListener and MouseWheelListener; its
 * inner ToolBarWindow reads the outer infoRepository field directly rather than through a
 * parameter.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {
	/**
	 * Source of icons, platform info and connection info for ToolBarWindow; the toolbar
	 * constructor dereferences it in its first statements, so it must be assigned before a
	 * ToolBarWindow is created or construction throws NullPointerException.
	 */
	private InfoRepository infoRepository;

	// Toolbar panel: builds its icons, buttons, menu items and popup menus,
	// wires their listeners and lays them out.
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {
		/**
		 * One button per icon below; each is placed at a fixed x in the null layout at the end of
		 * the constructor, so adding a button means choosing a free slot there too.
		 */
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
		/**
		 * Text menu items for the toolbar commands plus the power and record choices; the power
		 * and record items are collected into PowerPopupMenu and recStartPopupMenu in the
		 * constructor.
		 */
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
		/**
		 * Stays null unless the platform reports getHasACCycle() == 1; every use of it in the
		 * constructor sits behind that same check.
		 */
		private JMenuItem setACCycleItem;
		private JMenuItem userListItem;
		private JMenuItem uiSwitchItem;
		private JMenuItem hotPlugItem;
		private JMenuItem recStartItem;
		private JMenuItem recStopItem;
		/**
		 * Checkbox items keep their own selected state between clicks, unlike the plain items;
		 * their actions go to macroAL, not to this toolbar.
		 */
		private JCheckBoxMenuItem holdRightAltItem;
		private JCheckBoxMenuItem holdLeftAltItem;
		/**
		 * Submenu holding a hold-down checkbox and a press-and-release item for the right Windows
		 * key; leftWinKeyItem mirrors it for the left key.
		 */
		private JMenu rightWinKeyItem;
		private JCheckBoxMenuItem rightWinHoldItem;
		private JMenuItem rightWinTypeItem;
		private JMenu leftWinKeyItem;
		private JCheckBoxMenuItem leftWinHoldItem;
		private JMenuItem leftWinTypeItem;
		private JMenu macrosItem;
		/**
		 * Fixed key combinations, each built with the Macro menu, a label, a mnemonic, a KeyEvent
		 * key code and an InputEvent modifier mask.
		 */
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
		/**
		 * Their pixel sizes also set each button's width and height, so a replaced image of
		 * another size changes the toolbar layout.
		 */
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
		/**
		 * Filled in the constructor but not shown there; the power popup gets four or five entries
		 * depending on the AC cycle flag.
		 */
		private JPopupMenu PowerPopupMenu;
		private JPopupMenu ActionMarcoMenu;
		private JPopupMenu recStartPopupMenu;
		/**
		 * Created empty and public, so other code can set its text; it sits at (5, 29) under the
		 * button row.
		 */
		public JLabel tipLabel;

		/**
		 * Shows the connection IP read once at construction; nothing in this class updates it
		 * afterwards.
		 */
		private JLabel ipLabel;
		/**
		 * A single listener instance created in the constructor and shared by every key-related
		 * item, so they all reach the same object.
		 */
		public macroActionListener macroAL;
		/**
		 * Typed as JMenuItem but assigned a JMenu labelled Edit in the constructor.
		 */
		private JMenuItem editItem;
		private JMenuItem pasteTextItem;

		/**
		 * Each component is created first, then given tooltips and names, then listeners, then put
		 * into the panel or a popup, and finally positioned; a component used before its creation
		 * step would still be null.
		 */
		ToolBarWindow() {
			// Starts hidden; the panel only appears once other code calls setVisible(true).
			setVisible(false);
			// Paths are resource names resolved by InfoRepository; note the mixed .jpg, .JPG and
			// .png suffixes, which must match the resource names exactly.
			moveOSDIcon = infoRepository.getImageIcon("/res/MoveOSD.jpg");
			setHotKeyIcon = infoRepository.getImageIcon("/res/SetHotkey.jpg");
			vStorageIcon = infoRepository.getImageIcon("/res/VirtualStorage.jpg");
			vKeyboardIcon = infoRepository.getImageIcon("/res/VirtualKeyboard.jpg");
			optionIcon = infoRepository.getImageIcon("/res/Option.jpg");
			exitIcon = infoRepository.getImageIcon("/res/Exit.jpg");
			powerIcon = infoRepository.getImageIcon("/res/PowerButton.JPG");
			scaleIcon = infoRepository.getImageIcon("/res/scale.png");
			userListIcon = infoRepository.getImageIcon("/res/alluser.png");
			uiSwitchIcon = infoRepository.getImageIcon("/res/ToggleUI.jpg");
			hotPlugIcon = infoRepository.getImageIcon("/res/hotPlug.jpg");
			macroIcon = infoRepository.getImageIcon("/res/macro.jpg");
			recIcon = infoRepository.getImageIcon("/res/record.png");

			// Each button carries only its icon and no text, so the tooltips set below are its
			// only visible label.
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

			// Menu labels do not always match the button tooltips: scaleItem reads Full-Screen
			// Mode, and the power items exist only as menu entries.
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
			// The AC cycle item is built only when the platform flag equals 1; any other value
			// leaves the field null.
			if(infoRepository.getPlatformInfo().getHasACCycle() == 1) {
				setACCycleItem = new JMenuItem("Set AC Cycle"); 
			}
			userListItem = new JMenuItem("Show User List");
			uiSwitchItem = new JMenuItem("OSD UI Style");
			hotPlugItem = new JMenuItem("Keyboard Mouse HotPlug");
			recStartItem = new JMenuItem("Start");
			recStopItem = new JMenuItem("Stop");
			
			// Mnemonics let a menu entry be picked by its letter while the popup is open, R for
			// right Alt and L for left Alt here.
			holdRightAltItem = new JCheckBoxMenuItem("Hold Right Alt Key");
			holdRightAltItem.setMnemonic('R');
			holdLeftAltItem = new JCheckBoxMenuItem("Hold Left Alt Key");
			holdLeftAltItem.setMnemonic('L');
			rightWinKeyItem = new JMenu("Right Windows Key");
			rightWinHoldItem = new JCheckBoxMenuItem("Hold Down");
			rightWinTypeItem = new JMenuItem("Press and Release");
			// Both entries live in the submenu, so the popup shows a single Right Windows Key
			// entry that opens them.
			rightWinKeyItem.add(rightWinHoldItem);
			rightWinKeyItem.add(rightWinTypeItem);			
			leftWinKeyItem = new JMenu("Left Windows Key");
			leftWinHoldItem = new JCheckBoxMenuItem("Hold Down");
			leftWinTypeItem = new JMenuItem("Press and Release");
			leftWinKeyItem.add(leftWinHoldItem);
			leftWinKeyItem.add(leftWinTypeItem);
			macrosItem = new JMenu("Macro");
			macrosItem.setMnemonic('M');
			// Modifier masks are bit flags, so CTRL_DOWN_MASK | ALT_DOWN_MASK asks for both keys
			// held with Delete; a mask of 0, as for PrntScrn, F1 and Pause, means the key alone.
			CtrlAltDelItem = new macroMenuItem(macrosItem, "Ctrl+Alt+Del", 'D', KeyEvent.VK_DELETE, InputEvent.CTRL_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
			Alt_TabItem = new macroMenuItem(macrosItem, "Alt+Tab", 'T', KeyEvent.VK_TAB, InputEvent.ALT_DOWN_MASK);
			Alt_EscItem = new macroMenuItem(macrosItem, "Alt+Esc", 'E', KeyEvent.VK_ESCAPE, InputEvent.ALT_DOWN_MASK);
			Ctrl_EscItem = new macroMenuItem(macrosItem, "Ctrl+Esc", 'C', KeyEvent.VK_ESCAPE, InputEvent.CTRL_DOWN_MASK);
			Alt_SpaceItem = new macroMenuItem(macrosItem, "Alt+Space", 'S', KeyEvent.VK_SPACE, InputEvent.ALT_DOWN_MASK);
			Alt_EnterItem = new macroMenuItem(macrosItem, "Alt+Enter", 'N', KeyEvent.VK_ENTER, InputEvent.ALT_DOWN_MASK);
			Alt_HyphenItem = new macroMenuItem(macrosItem, "Alt+Hyphen", 'H', KeyEvent.VK_MINUS, InputEvent.ALT_DOWN_MASK);
			Alt_F4Item = new macroMenuItem(macrosItem, "Alt+F4", '4', KeyEvent.VK_F4, InputEvent.ALT_DOWN_MASK);
			Alt_PrntScrnItem = new macroMenuItem(macrosItem, "Alt+PrntScrn", 'P', KeyEvent.VK_PRINTSCREEN, InputEvent.ALT_DOWN_MASK);
			PrntScrnItem = new macroMenuItem(macrosItem, "PrntScrn", ' ', KeyEvent.VK_PRINTSCREEN, 0);
			F1Item = new macroMenuItem(macrosItem, "F1", '1', KeyEvent.VK_F1, 0);
			Alt_F1Item = new macroMenuItem(macrosItem, "Alt+F1", 'F', KeyEvent.VK_F1, InputEvent.ALT_DOWN_MASK);
			PauseItem = new macroMenuItem(macrosItem, "Pause", 'U', KeyEvent.VK_PAUSE, 0); 
			fullScreenItem = new JMenuItem("Full Screen");
			// A checkbox item, so its selected state persists between clicks and can be read when
			// its action reaches macroAL.
			keyboardPassThroughItem = new JCheckBoxMenuItem("Keyboard pass-through"); 
			keyboardPassThroughItem.setMnemonic('K');
			
			softKeyboardItem = new JMenuItem("Soft Keyboard");
			softKeyboardItem.setMnemonic('S');
			// editItem receives pasteTextItem here, before pasteTextItem is also added to
			// ActionMarcoMenu further down.
			editItem = new JMenu("Edit");
			pasteTextItem = new JMenuItem("Paste Text");
			editItem.add(pasteTextItem);
			
			// A non-focusable button does not take keyboard focus when clicked, so focus stays on
			// the component that held it.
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

			// Tooltips describe each button on hover; setPowerButton's tooltip covers the whole
			// power popup.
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

			// Names are set apart from tooltips and differ for two buttons: scaleButton is named
			// Fit window size and uiSwitchButton Toggle UI Style, so any getName() lookup sees
			// these strings, not the tooltips.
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
			// Same flag check as at creation; without it setACCycleItem would be null here on
			// platforms lacking the AC cycle.
			if(infoRepository.getPlatformInfo().getHasACCycle() == 1) {
				setACCycleItem.setToolTipText("Set AC Cycle"); 
			}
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
			if(infoRepository.getPlatformInfo().getHasACCycle() == 1) {
				setACCycleItem.setName("Set AC Cycle"); 
			}
			userListItem.setName("Show user list");
			uiSwitchItem.setName("Toggle UI Style");
			hotPlugItem.setName("Keyboard Mouse HotPlug");
			
			// Record items get short tooltips but longer names naming the remote framebuffer.
			recStartItem.setToolTipText("Start");
			recStopItem.setToolTipText("Stop");

			recStartItem.setName("Start Record Remote Framebuffer");
			recStopItem.setName("Stop Record Remote Framebuffer");

			// Key-related items get tooltips and names equal to their labels, except the hold and
			// type entries, whose names add the side and key.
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
			pasteTextItem.setToolTipText("Paste Text");
			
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
			editItem.setName("Edit"); 	
			pasteTextItem.setName("Paste Text"); 
			
			// Among the buttons only moveOSDButton also gets mouse-motion events, so drags
			// starting on it reach this toolbar's motion handlers.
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
			
			// Plain menu items route both action and mouse events to this toolbar, the same as the
			// buttons.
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
			// Registration also needs the flag check, since setACCycleItem is null otherwise.
			if(infoRepository.getPlatformInfo().getHasACCycle() == 1) {
				setACCycleItem.addActionListener(this);
				setACCycleItem.addMouseListener(this);
			}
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
			// Stop starts disabled, so only Start can be chosen until other code enables Stop.
			recStopItem.setEnabled(false);

			// From here the key-related items send actions to the shared macroAL instead of this
			// toolbar, while mouse events still come to this toolbar.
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
			// Full Screen sends its action to this toolbar, unlike the keyboard items around it.
			fullScreenItem.addActionListener(this);
			fullScreenItem.addMouseListener(this);
			
			editItem.addActionListener(macroAL);
			editItem.addMouseListener(this);
			pasteTextItem.addActionListener(macroAL);
			pasteTextItem.addMouseListener(this);
			// tipLabel starts empty; ipLabel is filled once from getConnInfo().getIp().
			tipLabel = new JLabel();
			ipLabel = new JLabel(infoRepository.getConnInfo().getIp());

			// Buttons are added in toolbar order with setPowerButton after recButton; their
			// on-screen positions come from setBounds below, not from this order.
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

			// The panel itself also listens for mouse and motion events, so presses and drags on
			// its empty area reach the same handlers as the move button.
			addMouseListener(this);
			addMouseMotionListener(this);

			// The power popup holds four items, or five when the AC cycle flag is 1.
			PowerPopupMenu = new JPopupMenu();
			PowerPopupMenu.add(setPowerOnItem);
			PowerPopupMenu.add(setPowerOffItem);
			PowerPopupMenu.add(setPowerSoftOffItem);
			PowerPopupMenu.add(setPowerResetItem);
			if(infoRepository.getPlatformInfo().getHasACCycle() == 1) {
				PowerPopupMenu.add(setACCycleItem);
			}

			// Adding pasteTextItem here takes it out of the Edit menu, since a Swing component has
			// one parent at a time.
			ActionMarcoMenu = new JPopupMenu();
			ActionMarcoMenu.add(holdRightAltItem);
			ActionMarcoMenu.add(holdLeftAltItem);
			ActionMarcoMenu.add(rightWinKeyItem);
			ActionMarcoMenu.add(leftWinKeyItem);
			ActionMarcoMenu.add(macrosItem);
			ActionMarcoMenu.add(pasteTextItem);
			
			// Start and Stop share one popup; Stop shows greyed out at first because it was
			// disabled above.
			recStartPopupMenu = new JPopupMenu();
			recStartPopupMenu.add(recStartItem);
			recStartPopupMenu.add(recStopItem);

			// With the layout cleared, each child needs explicit bounds or it keeps a zero size
			// and stays invisible.
			setSize(304, 77);
			setLayout(null);

			// Buttons sit on one row at y = 5, their x starting at 5 and rising by 23: the twelfth
			// slot is 5 + 11 × 23 = 258 for recButton; width and height come from each icon, so an
			// icon wider than 23 pixels overlaps its right neighbour.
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

			// Power takes the last slot, 258 + 23 = 281; a 23-pixel-wide icon there ends at 304,
			// exactly the panel width.
			setPowerButton.setBounds(281, 5, powerIcon.getIconWidth(), powerIcon.getIconHeight());
			// Labels stack under the buttons at y = 29 and 53, each 19 high, so the lower one ends
			// at 72 inside the 77-pixel panel; both are 133 wide and clip longer text.
			tipLabel.setBounds(5, 29, 133, 19);
			ipLabel.setBounds(5, 53, 133, 19);
		}

	}
}
