/*
 * Lets the user rebind the hotkey actions through a Swing window and stores each binding as a user
 * preference. The frame is its own listener for buttons, keys, mouse and list events, so the
 * handlers share keyCode, modifier and lastKeyCode. The expected order is: press an action (which
 * enables Start), press Start to capture keys in the monitor field, press Stop to enable Assign,
 * then press Assign to write the key into the caller's hotkeys array, the displayed list and
 * Preferences. Default replaces every binding with the KVMParam defaults and saves them.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.KVMParam;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.OptionInfo;

public class HotKeyFrame extends JFrame implements WindowListener,KeyListener,ActionListener,MouseListener,ListSelectionListener {
	
	private JFrame parent;
	private InfoRepository infoRepository;
	private OptionInfo optionInfo;
	public JPanel settingPanel;
	private JPanel actionPanel;
	private JList actionList;	
	/**
	 * Display text per action index, filled from hotkeys by initHotKeyString, so hotkeys may hold
	 * at most seven entries or the constructor fails with an index error.
	 */
	private String [] hotKeyString = {"Ctrl+Shift + F1","Ctrl+Shift + F2","Ctrl+Shift + F3",
			"Ctrl+Shift + F5","Ctrl+Shift + F6","Ctrl+Shift + F7","Ctrl+Shift + F8"};
	/**
	 * Texts shown after Default; they are copied element by element, so this array itself never
	 * changes.
	 */
	private String[] DefhotKeyString = {"Ctrl+Shift + F1","Ctrl+Shift + F2","Ctrl+Shift + F3",
			"Ctrl+Shift + F5","Ctrl+Shift + F6","Ctrl+Shift + F7","Ctrl+Shift + F8"};
	private JPanel hotKeyPanel;
	private JList hotKeyList;
	public JPanel monitorPanel;
	private JTextField monitorTextField;
	public JPanel buttonPanel;
	private JButton startButton;
	private JButton stopButton;
	private JButton assignButton;
	private JButton closeButton;
	private JButton defaultButton;
	
	/**
	 * The caller's array, changed in place by Assign and replaced element by element by Default.
	 */
	private HotKey [] hotkeys;
	/**
	 * Last pressed key and its modifiers, set by keyPressed and updateApplyAllHotKeyStrings; Start
	 * resets both to -1.
	 */
	private int keyCode;
	private int modifier;
	/**
	 * Fixed modifier mask used for every stored and displayed binding, whatever modifiers were
	 * actually pressed.
	 */
	private int ctrlAndShift = InputEvent.CTRL_MASK | InputEvent.SHIFT_MASK;
	/**
	 * Last key that passed isValidHotKey during capture; Assign falls back to it and checks it for
	 * duplicates.
	 */
	private int lastKeyCode;

	public HotKeyFrame(JFrame parent, InfoRepository infoRepository, OptionInfo optionInfo, HotKey [] hotkeys) {
		this.parent = parent;
		this.infoRepository = infoRepository;
		this.optionInfo = optionInfo;
		this.hotkeys = hotkeys;
		
		// Index i in this list matches hotkeys[i] and hotKeyString[i].
		actionList = new JList(KVMParam.HOT_KEY_STRING);
		actionList.addListSelectionListener(this);
		actionList.addMouseListener(this);
		actionPanel = new JPanel();
		actionPanel.setBorder(BorderFactory.createTitledBorder(null, "Actions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		actionPanel.add(actionList);
		initHotKeyString();
		hotKeyList = new JList(hotKeyString);
		// Display only; its selection is mirrored from the action list in mouseReleased.
		hotKeyList.setEnabled(false);
		hotKeyPanel = new JPanel();
		hotKeyPanel.setBorder(BorderFactory.createTitledBorder(null, "Hotkeys", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		hotKeyPanel.add(hotKeyList);	
		settingPanel = new JPanel(new BorderLayout());
		settingPanel.setBorder(BorderFactory.createTitledBorder(null, "Hotkey Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		settingPanel.add(BorderLayout.WEST, actionPanel);
		settingPanel.add(BorderLayout.CENTER, hotKeyPanel);
		monitorTextField = new JTextField(30);
		monitorTextField.addKeyListener(this);
		monitorTextField.setEnabled(false);
		monitorPanel = new JPanel();
		monitorPanel.setBorder(BorderFactory.createTitledBorder(null, "Keyboard Monitor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		monitorPanel.add(monitorTextField);
		startButton = new JButton("Start");
		stopButton = new JButton("Stop");
		assignButton = new JButton("Assign");
		closeButton = new JButton("Close");
		defaultButton = new JButton("Default");
		// actionPerformed dispatches on these names, so changing the visible text in
		// changeUILanguage does not affect dispatch.
		startButton.setName("Start");
		stopButton.setName("Stop");
		assignButton.setName("Assign");
		closeButton.setName("Close");
		defaultButton.setName("Default");
		startButton.addActionListener(this);
		stopButton.addActionListener(this);
		assignButton.addActionListener(this);
		closeButton.addActionListener(this);
		defaultButton.addActionListener(this);
		// Start becomes enabled only after an action is pressed, see mousePressed.
		startButton.setEnabled(false);
		stopButton.setEnabled(false);
		assignButton.setEnabled(false);
		buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(assignButton);
		buttonPanel.add(closeButton);
		buttonPanel.add(defaultButton);		
		this.add(BorderLayout.NORTH, settingPanel);
		this.add(BorderLayout.CENTER, monitorPanel);
		this.add(BorderLayout.SOUTH, buttonPanel);
		this.pack();
		this.setTitle("Hotkey Settings");
		this.setLocationRelativeTo(null); // to be placed in the center of the screen
		this.setAlwaysOnTop(true);
		this.setResizable(false);
	}
	
	/**
	 * UIString needs at least 100 entries; index 99 is the highest read.
	 */
	public void changeUILanguage(String[] UIString) {
		actionPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[12], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		hotKeyPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[13], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		settingPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[11], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		monitorPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[14], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));		
		startButton.setText(UIString[15]);
		stopButton.setText(UIString[16]);
		assignButton.setText(UIString[17]);
		closeButton.setText(UIString[18]);
		// A new JList needs its listeners again, and remove(0) assumes the old list is the only
		// child of actionPanel; any selection is lost.
		actionList = new JList(new String[]{ UIString[74], UIString[75], UIString[76], UIString[99], UIString[78], UIString[79], UIString[80]});
		actionList.addListSelectionListener(this);
		actionList.addMouseListener(this);
		actionPanel.remove(0);
		actionPanel.add(actionList);
		setTitle(UIString[11]);
	}
		
	private void initHotKeyString(){
		for (int i=0; i<hotkeys.length; i++) {
			int keyCode = hotkeys[i].getKeyCode(), modifier = ctrlAndShift;
			// For a key code of F5 this yields the locale's Ctrl+Shift modifier text followed by "
			// + F5".
			hotKeyString[i] = (modifier==0?"":KeyEvent.getKeyModifiersText(modifier)+" + ") + KeyEvent.getKeyText(keyCode);
		}
	}

	/**
	 * Stores each action's key code and modifier under its name plus "_KeyCode" or "_Modifier"; if
	 * the flush fails, an error dialog is shown and the in-memory bindings stay changed.
	 */
	private void saveHotKey(){
		Preferences prefs = Preferences.userNodeForPackage(getClass());
		for (int i=0; i<hotkeys.length; i++) {
			String actionName = KVMParam.HOT_KEY_STRING[i];
			int keyCode = hotkeys[i].getKeyCode(), modifier = ctrlAndShift;
			prefs.putInt(actionName+"_KeyCode", keyCode);
			prefs.putInt(actionName+"_Modifier", modifier);
		}
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			JOptionPane.showMessageDialog(parent, "Could not save hotkey settings", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	private void closeHotKeyPanelContainer(){
		// Hides whatever container sits four levels above settingPanel, so changing how the panel
		// is nested changes what gets hidden.
		settingPanel.getParent().getParent().getParent().getParent().setVisible(false);
	}
	
	private boolean isValidHotKey(){
		// Because && binds tighter than ||, this accepts 0-9 only with no modifiers, but F1-F12
		// with any modifiers: Shift+F4 passes, Shift+5 fails.
		if(modifier==0 && (keyCode>=KeyEvent.VK_0 && keyCode<=KeyEvent.VK_9) || (keyCode>=KeyEvent.VK_F1 && keyCode<=KeyEvent.VK_F12))
			return true;
		return false;
	}
	
	public void actionPerformed(ActionEvent evt) {
		String buttonName = ((JButton)evt.getSource()).getName();
		
		if(buttonName.equals("Start")) {
	    	// Clears the previous capture; lastKeyCode is kept from earlier captures.
	    	keyCode = -1;
	    	modifier = -1;
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
			assignButton.setEnabled(false);
			// Pre-fills the field with the modifier prefix, since only the key part can be chosen.
			monitorTextField.setText(KeyEvent.getKeyModifiersText(ctrlAndShift) + " + ");
			monitorTextField.setEnabled(true);			
			monitorTextField.requestFocus();			
		}  else if (buttonName.equals("Stop")) {
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
			assignButton.setEnabled(true);
			monitorTextField.setEnabled(false);
		} else if (buttonName.equals("Assign")) {
			assignButton.setEnabled(false);
			monitorTextField.setText("");	
			
			// The result is -1 when no action is selected, and then nothing is assigned.
			int selectIndex = actionList.getSelectedIndex();
			if (selectIndex == -1)
				return;
			
			//Reject a key already used by another action
			for(int i=0; i<hotkeys.length; i++) {
				// Compares key codes only, since all bindings share Ctrl+Shift: if action 2
				// already uses F3 and F3 was captured for action 0, the warning shows and nothing
				// is saved.
				if (((selectIndex!=i) && (lastKeyCode == hotkeys[i].getKeyCode()))) {
					// A separate always-on-top owner keeps the dialog above this always-on-top
					// frame.
					JFrame dummy = new JFrame();
					dummy.setAlwaysOnTop(true);
					JOptionPane.showMessageDialog(dummy, "Please enter the valid shortcut!", "Warning", JOptionPane.WARNING_MESSAGE);
					return;
				}
			}
  
			// keyCode holds the last key pressed before Stop, which may be invalid; then
			// lastKeyCode is stored instead. With no key pressed since Start, keyCode is -1 and
			// the fallback branch runs.
			if (isValidHotKey()) {
				updateHotKeyString(selectIndex);
				hotKeyList.setListData(hotKeyString);
				saveHotKey();
			} else {
				//show and store the last valid key, which the monitor field showed
				hotkeys[selectIndex].setKeyCode(lastKeyCode);
				hotkeys[selectIndex].setModifier(ctrlAndShift);
				hotKeyString[selectIndex] = KeyEvent.getKeyModifiersText(ctrlAndShift) + " + " + KeyEvent.getKeyText(lastKeyCode);
				hotKeyList.setListData(hotKeyString);
				saveHotKey();
			}	
		} else if (buttonName.equals("Close")) {
			closeHotKeyPanelContainer();
		} else if (buttonName.equals("Default")) {
			for(int i=0; i<hotkeys.length; i++) {
				// Defaults come from KVMParam arrays indexed by action, while the display uses
				// DefhotKeyString.
				int defaultKeyCode = KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i];
				int defaultModifier = KVMParam.DEFAULT_HOST_KEY_MODIFIER[i];
				hotkeys[i] = new HotKey(defaultKeyCode, defaultModifier);
				hotKeyString[i] = DefhotKeyString[i];
			}
			hotKeyList.setListData(hotKeyString);
			saveHotKey();
		}
	}
	
	/**
	 * Uses the keyCode field and always the Ctrl+Shift mask; the modifier field is ignored.
	 */
	public void updateHotKeyString(int selectIndex) {
			hotkeys[selectIndex].setKeyCode(keyCode);
			hotkeys[selectIndex].setModifier(ctrlAndShift);
			hotKeyString[selectIndex] = KeyEvent.getKeyModifiersText(ctrlAndShift)+ " + " + KeyEvent.getKeyText(keyCode);
	}
	
	/**
	 * Overwrites the keyCode and modifier fields as a side effect; optionInfo must supply at least
	 * hotkeys.length hotkeys.
	 */
	public void updateApplyAllHotKeyStrings() {
		for(int i=0; i<hotkeys.length; i++) {
				keyCode = optionInfo.getHotKeys()[i].getKeyCode();
				modifier = optionInfo.getHotKeys()[i].getModifier();
				updateHotKeyString(i);
		}
		hotKeyList.setListData(hotKeyString);
	}

	public void windowActivated(WindowEvent e) {
	}

	public void windowClosed(WindowEvent e) {
	}
	
	public void windowClosing(WindowEvent e) {
		this.dispose();
	}

	public void windowDeactivated(WindowEvent e) {
	}

	public void windowDeiconified(WindowEvent e) {
	}

	public void windowIconified(WindowEvent e) {
	}

	public void windowOpened(WindowEvent e) {
	}
	
	/**
	 * Every press is recorded, but only valid keys update lastKeyCode and the field text.
	 */
	public void keyPressed(KeyEvent evt) {
		keyCode = evt.getKeyCode();
		modifier = evt.getModifiers();	
		
		if(isValidHotKey()) {
			lastKeyCode = keyCode;
			//Show the modifier and key here
			monitorTextField.setText("Ctrl+Shift + " + KeyEvent.getKeyText(lastKeyCode));
		}

	}

	public void keyReleased(KeyEvent e) {
	}

	/**
	 * Consuming typed characters keeps the field showing only the text set by keyPressed.
	 */
	public void keyTyped(KeyEvent evt) {
		//disallow user typing key in the text field
		evt.consume();
	}

	public void valueChanged(ListSelectionEvent evt) {
	}

	public void mouseClicked(MouseEvent e) {
	}

	public void mouseEntered(MouseEvent e) {
	}

	public void mouseExited(MouseEvent e) {
	}
	
	public void mousePressed(MouseEvent e) {		
		// Enables Start when an action is pressed, unless a capture is running (Stop enabled).
		if (stopButton.isEnabled() == false) 
			startButton.setEnabled(true);
	}

    public void mouseReleased(MouseEvent evt) {
		// Mirrors the action selection; -1 clears the hotkey list selection.
		hotKeyList.setSelectedIndex(actionList.getSelectedIndex());
    }
}
