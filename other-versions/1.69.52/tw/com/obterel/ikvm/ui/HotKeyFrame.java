/*
 * A window for reassigning Ctrl+Shift hotkeys to KVM actions. A list of actions sits beside a
 * disabled list of their key labels, a text field captures a new key, and buttons drive the
 * capture. Start records the selected action's current key and enables the field. Each keyPressed
 * stores the key in shared fields and tracks the last key that passes isValidHotKey. Stop
 * re-enables Assign. Assign checks for clashes with other actions, updates the shared HotKey array
 * and the label array, and saves every entry to user Preferences. Default restores all entries,
 * and changeUILanguage relabels the window from a string table.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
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

@SuppressWarnings({ "serial", "unused" })
public class HotKeyFrame extends JFrame implements WindowListener,KeyListener,ActionListener,MouseListener, ListSelectionListener{
	private JFrame stockMainContainer;
	private InfoRepository stockInfoRepository;
	private OptionInfo kvmOptionInfo;
	public JPanel settingPanel;

	// Action子面板
	private JPanel actionPanel;
	private JList actionList;

	// Shortcut子面板
	private String [] hotKeyString= new String[]{"Ctrl+Shift + F1", "Ctrl+Shift + F2", "Ctrl+Shift + F3",
		 								  "Ctrl+Shift + F5","Ctrl+Shift + F6","Ctrl+Shift + F7",
		 								  "Ctrl+Shift + F8",
											};
	 /** 預設熱鍵字串 */
	private String [] DefhotKeyString = new String[]{"Ctrl+Shift + F1", "Ctrl+Shift + F2", "Ctrl+Shift + F3",
		 								  "Ctrl+Shift + F5","Ctrl+Shift + F6","Ctrl+Shift + F7",
		 								  "Ctrl+Shift + F8",
											};
	private JPanel hotKeyPanel;
	private JList hotKeyList;

	// Monitor子面板
	public JPanel monitorPanel;
	private JTextField monitorTextField;

	// Button子面板
	public JPanel buttonPanel;
	private JButton startButton;
	private JButton stopButton;
	private JButton assignButton;
	private JButton closeButton;
	private JButton defaultButton;

	// Shared with the caller, so Assign changes entries in place through setKeyCode and
	// setModifier. Its length drives every loop here, so it must not exceed the seven label slots
	// or the length of KVMParam.HOT_KEY_STRING.
	private HotKey[] hotkeys;
	// keyCode and modifier hold the last key event from keyPressed, or -1 after Start.
	// isValidHotKey and updateHotKeyString read them, and updateApplyAllHotKeyStrings also
	// overwrites them.
	private int keyCode;
	private int modifier;
	// SHIFT_MASK (1) plus CTRL_MASK (2) gives 3. Every saved modifier and every label uses this
	// mask, whatever modifier was actually pressed.
	private int ctrlAndShift = (KeyEvent.SHIFT_MASK + KeyEvent.CTRL_MASK);
	// The last key accepted during a capture. An invalid key press resets it to oriKeyCode, and
	// Default sets it to -1.
	private int lastValidKeyCode = -1;
	// The key the selected action had when Start was pressed, used as the fallback while
	// capturing.
	private int oriKeyCode = -1;

	public HotKeyFrame(JFrame stockMainContainer,InfoRepository stockInfoRepository,OptionInfo kvmOptionInfo,HotKey[] hotkeys)
	{
		super();
		this.stockMainContainer = stockMainContainer;
		this.stockInfoRepository = stockInfoRepository;
		this.kvmOptionInfo = kvmOptionInfo;
		this.hotkeys = hotkeys;

		// Built from KVMParam.HOT_KEY_STRING, so row i matches hotkeys[i] and the preference keys
		// written by saveHotKey.
		actionList = (new JList(KVMParam.HOT_KEY_STRING));
		actionList.addListSelectionListener(this);
		actionList.addMouseListener(this);
		actionPanel = new JPanel();
		actionPanel.setBorder(BorderFactory.createTitledBorder(null,"Actions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		actionPanel.add(actionList);

		// Replaces the default labels with ones built from hotkeys before the hotkey list displays
		// them.
		initHotKeyString();
		hotKeyList = new JList(hotKeyString);
		// Disabled so the user cannot pick from it directly; mouseReleased mirrors the action
		// selection into it.
		hotKeyList.setEnabled(false);
		hotKeyPanel = new JPanel();
		hotKeyPanel.setBorder(BorderFactory.createTitledBorder(null,"Hotkeys", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		hotKeyPanel.add(hotKeyList);

		settingPanel = new JPanel(new BorderLayout());
		settingPanel.setBorder(BorderFactory.createTitledBorder(null,"Hotkey Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		settingPanel.add("West", actionPanel);
		settingPanel.add("Center", hotKeyPanel);

		monitorTextField = new JTextField(30);
		monitorTextField.addKeyListener(this);
		// The field stays disabled until Start or Default enables it.
		monitorTextField.setEnabled(false);
		monitorPanel = new JPanel();
		monitorPanel.setBorder(BorderFactory.createTitledBorder(null,"Keyboard Monitor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		monitorPanel.add(monitorTextField);

		startButton = new JButton("Start");
	    stopButton = new JButton("Stop");
	    assignButton = new JButton("Assign");
	    closeButton= new JButton("Close");
	    defaultButton = new JButton("Default");
	    // actionPerformed dispatches on these names, which changeUILanguage does not touch, so
	    // relabelled buttons still work.
	    startButton.setName("Start");
	    stopButton.setName("Stop");
	    assignButton.setName("Assign");
	    closeButton.setName("Close");
	    defaultButton.setName("Default");
	    
	    // Addlistener
	    startButton.addActionListener(this);
	    stopButton.addActionListener(this);
	    assignButton.addActionListener(this);
	    closeButton.addActionListener(this);
	    defaultButton.addActionListener(this);
	    // Start waits for a press in the action list (mousePressed), Stop waits for Start, and
	    // Assign waits for Stop.
	    startButton.setEnabled(false);
	    stopButton.setEnabled(false);	    
	    assignButton.setEnabled(false);
	    
	    buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		buttonPanel.add(startButton);
		buttonPanel.add(stopButton);
		buttonPanel.add(assignButton);
		buttonPanel.add(closeButton);
		buttonPanel.add(defaultButton);

		add("North", settingPanel);
		add("Center", monitorPanel);
		add("South", buttonPanel);
		pack();
		setTitle("Hotkey Settings");
		setLocationRelativeTo(null);
		setAlwaysOnTop(true);
		this.setResizable(false);
	}
	
	// Expects str to have at least 100 entries, since it reads indices 11 to 18, 74 to 76, 78 to
	// 80 and 99.
	public void changeUILanguage(String[] str)
	{
		// Change Title 
	     actionPanel.setBorder(BorderFactory.createTitledBorder(null,str[12], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
	     hotKeyPanel.setBorder(BorderFactory.createTitledBorder(null,str[13], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
	     
	     settingPanel.setBorder(BorderFactory.createTitledBorder(null,str[11], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
	     monitorPanel.setBorder(BorderFactory.createTitledBorder(null,str[14], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
	     
	     // Button text
	     startButton.setText(str[15]);
	     stopButton.setText(str[16]);    
	     assignButton.setText(str[17]);
	     closeButton.setText(str[18]);
	     
	     // Rebuild the action list
	     actionList =new JList(new String[] {str[74],str[75],str[76], str[99], str[78], str[79], str[80]});
	     actionList.addListSelectionListener(this);
	     actionList.addMouseListener(this);
	     
	     // Removes the panel's first child, which is the previous action list only while that list
	     // stays actionPanel's only component.
	     actionPanel.remove(0);
	     actionPanel.add(actionList);	     
	     
	     setTitle(str[11]);
	}

	// Builds each label from the stored key code and the fixed Ctrl+Shift mask, never the stored
	// modifier. For example, key F2 becomes the modifier text, then " + ", then F2's key text. It
	// indexes hotKeyString by position in hotkeys, so more than seven hotkeys would overrun the
	// seven-slot array.
	private void initHotKeyString()
	{
		for(int i = 0;i<hotkeys.length;i++)
		{
			int keyCode = hotkeys[i].getKeyCode();
			int modifier = ctrlAndShift;
			hotKeyString[i] = (modifier==0 ? "" : KeyEvent.getKeyModifiersText(modifier) + " + ") + KeyEvent.getKeyText(keyCode);
		}
	}

	/** 儲存熱鍵設定 */
	private void  saveHotKey() {
		// Writes under the user node for this class's package: two ints per action, named from
		// KVMParam.HOT_KEY_STRING[i] with _KeyCode and _Modifier suffixes. The modifier written is
		// always the Ctrl+Shift mask.
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		for(int i=0;i<hotkeys.length;i++){
			String key = KVMParam.HOT_KEY_STRING[i];
			int keyCode = hotkeys[i].getKeyCode();
			int modifier = ctrlAndShift;
			prefs.putInt(key+"_KeyCode", keyCode);
			prefs.putInt(key+"_Modifier", modifier);
		}
		
		try {
			// If the flush fails, the in-memory hotkeys and labels keep their new values; the only
			// results are an error dialog and a stack trace.
			prefs.flush();
		} catch (BackingStoreException e) {
			JOptionPane.showMessageDialog(stockMainContainer, "Could not save hotkey settings", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
			
	}
	
	private void closeHotKeyPanelContainer() {
		// Hides the container four levels above settingPanel. While settingPanel sits in this
		// frame's content pane, that chain runs through the layered pane and the root pane to this
		// frame. Moving the panel elsewhere changes what gets hidden.
		Container container = settingPanel.getParent().getParent().getParent().getParent();
		container.setVisible(false);
	}
	
	/** 判斷是否為合法的熱鍵*/
	private boolean isValidHotKey(){
		// Digits 0 to 9 pass only with no modifier held, while F1 to F12 pass with any modifier.
		// For example, Ctrl+Shift+F4 passes and Shift+5 fails. The -1 that Start sets fails both
		// tests.
		if( (modifier == 0 && ((keyCode >= KeyEvent.VK_0 && keyCode <= KeyEvent.VK_9)))||
				(keyCode >= KeyEvent.VK_F1&&keyCode <=KeyEvent.VK_F12 ) ){
			return true;
		}
		else{
			return false;			
		}
	}

	public void actionPerformed(ActionEvent event) {
		// Buttons are told apart by component name, not by text. index is the action selected in
		// the list, and the Start and Assign paths use it to index hotkeys.
		String name = ((JButton)event.getSource()).getName();
		int index = actionList.getSelectedIndex();
		if(name.equals("Start")){
			// Keeps the current key as the fallback, then sets keyCode and modifier to -1 so
			// isValidHotKey rejects them until a real key arrives.
			oriKeyCode = hotkeys[index].getKeyCode();
			lastValidKeyCode = oriKeyCode;
			keyCode =-1;
			modifier = -1;
			startButton.setEnabled(false);
			stopButton.setEnabled(true);
			assignButton.setEnabled(false);
			// Pre-fills the fixed prefix, and keyPressed replaces it with the full label once a
			// valid key arrives. The focus request sends the key events to this field.
			monitorTextField.setText(KeyEvent.getKeyModifiersText(ctrlAndShift)+" + ");
			monitorTextField.setEnabled(true);
			monitorTextField.requestFocus();
		}
		else if(name.equals("Stop")){
			startButton.setEnabled(true);
			stopButton.setEnabled(false);
			assignButton.setEnabled(true);
			monitorTextField.setEnabled(false);
		}
		else if(name.equals("Assign")){
			assignButton.setEnabled(false);
			monitorTextField.setText("");

				/** Reject a key already used by another action */
				  for(int i = 0;i<hotkeys.length;i++)
			      {
			         // The action's own current key is skipped, so re-assigning the same key is
			         // allowed. A clash returns early with Assign left disabled and nothing saved.
			         // Example: if action 0 captures F5 while action 3 already holds F5, the
			         // warning appears.
			         if((index != i) && lastValidKeyCode == hotkeys[i].getKeyCode())
				  {
				      JFrame alart = new JFrame();
				      alart.setAlwaysOnTop(true);
				      /*Valid Shortcut Key*/
				      JOptionPane.showMessageDialog(alart, "Please enter the valid shortcut!", "Warning", JOptionPane.WARNING_MESSAGE);
				      return;
				  }
			      }
				
			// A valid key from the last keyPressed is written into hotkeys[index] and its label.
			// The other branches only rewrite the label, either from lastValidKeyCode or from the
			// default. Those that warn still save first.
			if(isValidHotKey()){
				updateHotKeyString(index);
				hotKeyList.setListData(hotKeyString);
				saveHotKey();
			}
			else if(oriKeyCode != lastValidKeyCode)
			{
				hotKeyString[index] = KeyEvent.getKeyModifiersText(ctrlAndShift)+" + "+ KeyEvent.getKeyText(lastValidKeyCode);
				hotKeyList.setListData(hotKeyString);
				saveHotKey();
			}
			else if(lastValidKeyCode ==-1)
			{
				// No remembered key, so the row gets its default label back, everything is saved,
				// and then the user is warned.
				hotKeyString[index] = DefhotKeyString[index];
				hotKeyList.setListData(hotKeyString);
				saveHotKey();
				JFrame alart = new JFrame();
				alart.setAlwaysOnTop(true);
				/*Valid Shortcut Key*/
				JOptionPane.showMessageDialog(alart, "Please enter the valid shortcut!", "Warning", JOptionPane.WARNING_MESSAGE);
			}		
			else
			{
				// An invalid key with the fallback unchanged: the label shows the fallback key,
				// everything is saved, and the user is warned.
				hotKeyString[index] = KeyEvent.getKeyModifiersText(ctrlAndShift)+" + "+ KeyEvent.getKeyText(lastValidKeyCode);
				hotKeyList.setListData(hotKeyString);
				saveHotKey();
				JFrame alart = new JFrame();
				alart.setAlwaysOnTop(true);
				/*Valid Shortcut Key*/
				JOptionPane.showMessageDialog(alart, "Please enter the valid shortcut!", "Warning", JOptionPane.WARNING_MESSAGE);
			}
		}
		else if(name.equals("Close")){
			closeHotKeyPanelContainer();
		}
		else if(name.equals("Default")){
			// Replaces the HotKey objects in the array given to the constructor, so the caller
			// sees the defaults too. DefhotKeyString must stay in step with the KVMParam default
			// arrays. Start needs a selected action.
			startButton.setEnabled(index != -1);
			stopButton.setEnabled(false);
			assignButton.setEnabled(false);
			monitorTextField.setText("");
			monitorTextField.setEnabled(true);
			lastValidKeyCode = -1;
			oriKeyCode = -1;
			for(int i=0;i<hotkeys.length;i++){
				// Default codes and modifiers are read from KVMParam by index, so those arrays
				// need at least hotkeys.length entries.
				int defaultKeyCode = KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i];
				int defaultModifier = KVMParam.DEFAULT_HOST_KEY_MODIFIER[i];
				hotkeys[i] = new HotKey(defaultKeyCode,defaultModifier);
				hotKeyString[i] = DefhotKeyString[i];
			}
			hotKeyList.setListData(hotKeyString);
			saveHotKey();
		}
	}

	// Reads the keyCode field rather than a parameter, so callers must set that field first. The
	// modifier stored is always Ctrl+Shift, whatever the modifier field holds.
	public void updateHotKeyString(int index)
	{
		hotkeys[index].setKeyCode(keyCode);
		hotkeys[index].setModifier(ctrlAndShift);
		hotKeyString[index] = KeyEvent.getKeyModifiersText(ctrlAndShift)+" + "+ KeyEvent.getKeyText(keyCode);
	}

	// Copies each key code from kvmOptionInfo's hotkeys through the shared keyCode field into
	// hotkeys[i] and its label, then refreshes the list. It overwrites keyCode and modifier, so a
	// capture in progress would see the last copied key. kvmOptionInfo.getHotKeys() needs at least
	// hotkeys.length entries.
	public void updateApplyAllHotKeyStrings(){
		for(int i = 0;i<hotkeys.length;i++)
		{
			keyCode = kvmOptionInfo.getHotKeys()[i].getKeyCode();
			modifier = kvmOptionInfo.getHotKeys()[i].getModifier();
			updateHotKeyString(i);
		}
		hotKeyList.setListData(hotKeyString);
	}

	public void windowActivated(WindowEvent event) {
	}

	public void windowClosed(WindowEvent e) {
	}

	public void windowClosing(WindowEvent event) {
		dispose();
	}

	public void windowDeactivated(WindowEvent event) {
	}

	public void windowDeiconified(WindowEvent event) {
	}

	public void windowIconified(WindowEvent event) {
	}

	public void windowOpened(WindowEvent event) {
	}

	public void keyPressed(KeyEvent event) {
		// getModifiers returns the older mask form, the same form as ctrlAndShift. isValidHotKey
		// checks it together with keyCode.
		this.keyCode = event.getKeyCode();
		this.modifier = event.getModifiers();
		
		// A valid key becomes lastValidKeyCode and is shown after the fixed prefix. Anything else,
		// including Ctrl or Shift pressed alone, puts the fallback back to the key held at Start.
		if(isValidHotKey()){
			lastValidKeyCode = keyCode;
			monitorTextField.setText("Ctrl+Shift + "+KeyEvent.getKeyText(keyCode));
		}
		else
		{			
			lastValidKeyCode = oriKeyCode;
			
		}		
	}

	public void keyReleased(KeyEvent e) {
	}

	public void keyTyped(KeyEvent event) {
		// Consuming typed characters keeps them out of the text field, so it only ever shows what
		// Start and keyPressed set.
		event.consume();
	}

	public void valueChanged(ListSelectionEvent e) {

	}

	public void mouseClicked(MouseEvent e) {

	}

	public void mouseEntered(MouseEvent e) {

	}

	public void mouseExited(MouseEvent e) {

	}

	public void mousePressed(MouseEvent e) {
		// A press in the action list enables Start unless a capture is running, which is when Stop
		// is enabled.
		if(!stopButton.isEnabled()){
			startButton.setEnabled(true);
		}
	}

	public void mouseReleased(MouseEvent e) {
		// Mirrors the action selection into the disabled hotkey list so the matching label is
		// highlighted.
		hotKeyList.setSelectedIndex(actionList.getSelectedIndex());
	}
}
