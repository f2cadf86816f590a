/*
 * Lets the user rebind the remote-control hot keys: a left list names the actions, a disabled
 * right list shows each action's current key, and entry i of both lists, of hotKeyString and of
 * the hotkeys array all refer to the same action. Binding follows the buttons in order: Start
 * clears the captured key and focuses the monitor field, keyPressed records each key pressed
 * there, Stop freezes the last one, and Assign validates it through updateHotKeyString and
 * checkHotKeyString before writing it into the shared hotkeys array. Each Assign that has a
 * captured key and a selected action, and each Default reset, ends with saveHotKey writing all
 * bindings to user Preferences.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Color;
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

/**
 * HotKey settings
 */
public class HotKeyFrame extends JFrame implements WindowListener, KeyListener,
		ActionListener, MouseListener, ListSelectionListener {
	
	/**
	 * Owner used only as the parent of the dialog shown when saving fails.
	 */
	private JFrame parent;
	private InfoRepository infoRepository;
	/**
	 * Source of the bindings that updateApplyAllHotKeyStrings re-applies.
	 */
	private OptionInfo optionInfo;
	
	public JPanel settingPanel;
	private JPanel actionPanel;
	private JList actionList;
	/**
	 * Display text for each action's key; the initial F-key labels are overwritten by
	 * initHotKeyString in the constructor, and the fixed length of seven caps how many hot keys
	 * can be passed in.
	 */
	private String[] hotKeyString = new String[]{"F1", "F2", "F3", "F5", "F6", "F7", "F8"};
	/**
	 * Labels written back by Default; they are not derived from the default key codes, so they
	 * must match KVMParam's default tables entry by entry.
	 */
	private String[] DefhotKeyString = new String[]{"F1", "F2", "F3", "F5", "F6", "F7", "F8"};
	private String[] BID001_hotKeyString = new String[]{"Ctrl + 1", "Ctrl + 2", "Ctrl + 3", "Ctrl + 4", 
	                                                    "Ctrl + 5", "Ctrl + 6", "Ctrl + 7"};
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
	 * Holds the caller's array reference, so Assign's in-place changes and Default's replaced
	 * entries are visible to the caller.
	 */
	private HotKey[] hotkeys;
	/**
	 * Last key code and modifier mask captured by keyPressed, or -1 after Start until a key
	 * arrives; updateApplyAllHotKeyStrings also overwrites them.
	 */
	private int keyCode;
	private int modifier;
	
	
	
	/**
	 * Constructor 
	 */
	public HotKeyFrame(JFrame parent, InfoRepository infoRepository,
			OptionInfo optionInfo, HotKey[] hotKey) {
		
		this.parent = parent;
		this.infoRepository = infoRepository;
		this.optionInfo = optionInfo;
		this.hotkeys = hotKey;
		
		// Panel 1
		this.actionList = new JList(KVMParam.HOT_KEY_STRING);
		// Position i in this list selects hotkeys[i]; the mouse listener lets mouseReleased mirror
		// the selection onto hotKeyList.
		this.actionList.addListSelectionListener(this);
		this.actionList.addMouseListener(this);
		this.actionPanel = new JPanel();
		this.actionPanel.setBorder(BorderFactory.createTitledBorder(null, "Actions", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		this.actionPanel.add(actionList);
		
		// Panel 2
		this.initHotKeyString();
		// initHotKeyString runs just before, so the list is built from the current bindings rather
		// than the placeholder labels.
		this.hotKeyList = new JList(this.hotKeyString);
		// Display only; its selection is driven from actionList in mouseReleased.
		this.hotKeyList.setEnabled(false);
		this.hotKeyPanel = new JPanel();
		this.hotKeyPanel.setBorder(BorderFactory.createTitledBorder(null, "Hotkeys", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		this.hotKeyPanel.add(hotKeyList);
		
		// Panel 1 + 2
		this.settingPanel = new JPanel(new BorderLayout());
		this.settingPanel.setBorder(BorderFactory.createTitledBorder(null, "Hotkey Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		this.settingPanel.add("West", actionPanel);
		this.settingPanel.add("Center", hotKeyPanel);
		
		// Panel 3
		this.monitorTextField = new JTextField(30);
		this.monitorTextField.addKeyListener(this);
		// Stays disabled until Start, so keys are captured only between Start and Stop.
		this.monitorTextField.setEnabled(false);
		this.monitorPanel = new JPanel();
		this.monitorPanel.setBorder(BorderFactory.createTitledBorder(null, "Keyboard Monitor", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
		this.monitorPanel.add(monitorTextField);
		
		// Panel 4
		this.startButton = new JButton("Start");
		this.stopButton = new JButton("Stop");
		this.assignButton = new JButton("Assign");
		this.closeButton = new JButton("Close");
		this.defaultButton = new JButton("Default");
		
		// Buttons are dispatched by these names in actionPerformed, so relabeling them in
		// changeUILanguage does not change behaviour.
		this.startButton.setName("Start");
		this.stopButton.setName("Stop");
		this.assignButton.setName("Assign");
		this.closeButton.setName("Close");
		this.defaultButton.setName("Default");
		
		this.startButton.addActionListener(this);
		this.stopButton.addActionListener(this);
		this.assignButton.addActionListener(this);
		this.closeButton.addActionListener(this);
		this.defaultButton.addActionListener(this);
		
		// Stop and Assign start disabled so the capture sequence begins with Start; Close and
		// Default stay usable throughout.
		this.stopButton.setEnabled(false);
		this.assignButton.setEnabled(false);
		
		
		this.buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER, 20, 5));
		
		this.buttonPanel.add(startButton);
		this.buttonPanel.add(stopButton);
		this.buttonPanel.add(assignButton);
		this.buttonPanel.add(closeButton);
		this.buttonPanel.add(defaultButton);
		
		
		// Panel 1 + 2 + 3 + 4
		this.add("North", settingPanel);
		this.add("Center", monitorPanel);
		this.add("South", buttonPanel);
		
		this.pack();
		this.setTitle("Hotkey Settings");
		// Passing null centres the frame on the screen rather than over the parent.
		this.setLocationRelativeTo(null);
		this.setAlwaysOnTop(true);
		this.setResizable(false);
	}
	
	//处理当语言发生变化时对应的文字随之变化
	public void changeUILanguage(String[] UIString) 
	{
	  // Titles come from fixed positions in UIString, up to index 99, so the array needs at least
	  // 100 entries; the Default button keeps its label.
	  this.actionPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[12], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
	  this.hotKeyPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[13], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
	  this.settingPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[11], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
    this.monitorPanel.setBorder(BorderFactory.createTitledBorder(null, UIString[14], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION, new Font("Dialog", Font.BOLD, 12), new Color(51, 51, 51)));
    this.startButton.setText(UIString[15]);
    this.stopButton.setText(UIString[16]);
    this.assignButton.setText(UIString[17]);
    this.closeButton.setText(UIString[18]);
    
    
    
    // The old list and its listeners are discarded, so the new one needs its listeners registered
    // again and starts with no selection.
    this.actionList = new JList(new String[]{UIString[74], UIString[75], UIString[76], UIString[99], UIString[78], UIString[79], UIString[80]});
    this.actionList.addListSelectionListener(this);
    this.actionList.addMouseListener(this);
    // Index 0 is the old action list, the panel's only child, so removing it and adding the new
    // one swaps it in place.
    this.actionPanel.remove(0);
    this.actionPanel.add(this.actionList);
    
    this.setTitle(UIString[11]);
	  
	}
	
	/**
	 * Formats each binding as modifier text plus key text, e.g. Ctrl with F5 gives "Ctrl + F5",
	 * while a modifier of 0 gives just the key text; hotkeys must not be longer than
	 * hotKeyString's seven slots.
	 */
	private void initHotKeyString() {
		
		for(int i = 0; i < hotkeys.length; i++) {
			
			int keyCode = hotkeys[i].getKeyCode();
			int modifier = hotkeys[i].getModifier();
			String hotKeyStr = (modifier == 0 ? "" : KeyEvent.getKeyModifiersText(modifier) + " + ") + KeyEvent.getKeyText(keyCode);
			
			hotKeyString[i] = hotKeyStr;
		}
	}
	
	/**
	 * Writes every binding, not only the changed one, under the action's name from
	 * KVMParam.HOT_KEY_STRING with the suffixes _KeyCode and _Modifier, then flushes; if the flush
	 * fails an error dialog appears and the in-memory bindings stay changed.
	 */
	private void saveHotKey() {
		
		Preferences prefs = Preferences.userNodeForPackage(this.getClass());
		for(int i = 0; i < hotkeys.length; i++) {
			String name = KVMParam.HOT_KEY_STRING[i];
			int keyCode = hotkeys[i].getKeyCode();
			int modifier = hotkeys[i].getModifier();
			
			prefs.putInt(name + "_KeyCode", keyCode);
			prefs.putInt(name + "_Modifier", modifier);
		}
		
		try {
			prefs.flush();
		} catch (BackingStoreException e) {
			
			JOptionPane.showMessageDialog(parent, "Could not save hotkey settings", "Error", JOptionPane.ERROR_MESSAGE);
			e.printStackTrace();
		}
	}
	
	
	private void closeHotKeyPanelContainer() {
		
		// Hides the fourth ancestor of settingPanel; while settingPanel sits in this frame that
		// chain runs content pane, layered pane, root pane, frame, so Close hides this frame
		// without disposing it.
		settingPanel.getParent().getParent().getParent().getParent().setVisible(false);
	}
	
	/**
	 * ActionListener
	 */
	public void actionPerformed(ActionEvent e) 
	{
		// The cast holds because only the five buttons are registered with this listener.
		JButton clickButton = (JButton)e.getSource();
		String buttonName = clickButton.getName();
		
		if(buttonName.equals("Start")) 
		{
			//重新初始化，防止之前按过的按键被认作相应的功能键了
			this.keyCode = -1;
			this.modifier = -1;
			
			this.startButton.setEnabled(false);
			this.stopButton.setEnabled(true);
			this.assignButton.setEnabled(false);
			this.monitorTextField.setText("");
			this.monitorTextField.setEnabled(true);
			// Focus must be in the monitor field for keyPressed to receive the keys.
			this.monitorTextField.requestFocus();
		}
		else if(buttonName.equals("Stop")) 
		{
			// Stop leaves keyCode and modifier holding the last key pressed, which Assign then
			// uses.
			this.startButton.setEnabled(true);
			this.stopButton.setEnabled(false);
			this.assignButton.setEnabled(true);
			this.monitorTextField.setEnabled(false);
		}
		else if(buttonName.equals("Assign")) 
		{
			// Assign is disabled at once, so one capture gives at most one assignment until the
			// next Stop.
			this.assignButton.setEnabled(false);
			this.monitorTextField.setText("");
			
			int index = this.actionList.getSelectedIndex();
			
			// A modifier of -1 means no key was pressed since Start, so Stop followed by Assign
			// changes nothing; nor does Assign with no action selected (index -1).
			if(this.modifier != -1 && index != -1) 
			{
				// A rejected key leaves the arrays unchanged, but the list refresh and the save
				// below still run.
				this.updateHotKeyString(index);
				
				this.hotKeyList.setListData(this.hotKeyString);
				
				this.saveHotKey();
			}
			
		}
		else if(buttonName.equals("Close")) 
		{
			this.closeHotKeyPanelContainer();
			
		}
		else if (buttonName.equals("Default"))
		{
			
			// Resets bindings without the duplicate or forbidden-key checks; KVMParam's default
			// tables need at least hotkeys.length entries.
			for(int i= 0; i < hotkeys.length; i++)
			{
			  int keyCode = KVMParam.DEFAULT_HOST_KEY_KEY_CODE[i];
			  int Modifier = KVMParam.DEFAULT_HOST_KEY_MODIFIER[i];
			  this.monitorTextField.setText("");
			  // Replaces the array slot with a new HotKey instead of changing the old object, so
			  // holders of the old object keep the previous binding.
			  hotkeys[i] = new HotKey(keyCode, Modifier);
			
			  this.hotKeyString[i] = DefhotKeyString[i];
			}
			
			this.hotKeyList.setListData(this.hotKeyString);
			this.saveHotKey();
			
		}
		
	}
	/**
	  * Check cursored hotkey string is valid or Not
	  * PARAMS: current hotkey Array index
	  *          
	  * RETURN: 0:HotkeyA NO Duplicaed; 1:HotkeyA Duplicaed
	  *         2:SPACE
	  *         3:ENTER
	  *         4:BACKSPACE
	  *         5:NumLock
   */		
  public int checkHotKeyString(int nIndexA, String HotKeyA)
  {
    boolean bDuplicate;
    int iHotkeyA = 0;
    int iHotkeyB = 0;
    int iHotkeyC = 0;
    int iHotkeyD = 0;
    
    bDuplicate = false;
    
    // The rejection tests are substring matches on the formatted text, so any combination
    // containing a forbidden key is refused, e.g. "Ctrl + Space" gives 2; "Backspac" matches
    // "Backspace".
    boolean bContainsEnter = (HotKeyA.contains("Enter"));
    boolean bContainsSpace = (HotKeyA.contains("Space"));
    boolean bContainsBackspace = (HotKeyA.contains("Backspac"));
    boolean bContainsNumLK = (HotKeyA.contains("Num Lock"));
          
    // Compares against every entry, including the one at nIndexA, so giving an action the key it
    // already has returns 1.
    for (int i = 0; i < hotkeys.length; i++) 
    {
        if(hotKeyString[i].compareTo(HotKeyA) == 0)
        {
          bDuplicate = true;
        }  
    }
    
    // A duplicate takes precedence; the forbidden keys are then tried in the order Space, Enter,
    // Backspace, Num Lock.
    if(bDuplicate == true)
    {
      return 1;//Hotkey conflict
    }  
    else if(bContainsSpace == true)
    {
      return 2;//Not Accept SPACE
    }
    else if(bContainsEnter == true)
    {
      return 3;//Not Accept ENTER
    }  
    else if(bContainsBackspace == true)
    {
      return 4;//Not Accept BACKSPACE
    }
    else if(bContainsNumLK == true)
    {
      return 5;//Not Accept NumLK
    }
          
    return 0;
        
  }
	
	/**
	 * Builds the same text keyPressed showed and checks it; two bindings count as equal exactly
	 * when their formatted strings match.
	 */
	public void updateHotKeyString(int index) 
	{
    int nRet = 0;
		
		String hotKeyStr;
		// For Ctrl, Alt and Delete only the modifier text is used, so pressing Ctrl alone gives
		// "Ctrl" rather than "Ctrl + Ctrl".
		switch(this.keyCode)
		{
			case (KeyEvent.VK_CONTROL):
			case (KeyEvent.VK_ALT):			
			case (KeyEvent.VK_DELETE):
			  hotKeyStr = KeyEvent.getKeyModifiersText(this.modifier);
			  break;
			default:
			  hotKeyStr = (this.modifier == 0 ? "" : KeyEvent.getKeyModifiersText(this.modifier) + " + ") + KeyEvent.getKeyText(this.keyCode);
			  break;
		}
		
		nRet = checkHotKeyString(index, hotKeyStr);
		
		// Only an accepted key replaces the hot key and its display entry; any other code shows the
		// reason in the monitor field.
		if(nRet == 0) 
		{
      // index is taken from actionList's selection, which Assign has already checked is not -1.
      hotkeys[index].setKeyCode(this.keyCode);
      hotkeys[index].setModifier(this.modifier);
      this.hotKeyString[index] = hotKeyStr;
    }    
    else if(nRet == 1)
    {
      monitorTextField.setText("Duplicate Hotkey. Please assign another Hotkey.");
    }
    else if(nRet == 2)
    {
      monitorTextField.setText("SPACE is not acceptable. Please assign another Hotkey.");
    }     
    else if(nRet == 3)
    {
      monitorTextField.setText("ENTER is not acceptable. Please assign another Hotkey.");
    }    
    else if(nRet == 4)
    {
      monitorTextField.setText("BACKSPACE is not acceptable. Please assign another Hotkey.");      
    } 
    else if(nRet == 5)
    {
      monitorTextField.setText("NUMLK is not acceptable. Please assign another Hotkey.");      
    }   
	}

	/**
	 * Reloads every binding from optionInfo through the same validation as Assign; an entry whose
	 * text is already shown at any index, its own included, is reported as a duplicate and left
	 * unchanged, and only the last message stays in the monitor field. optionInfo must hold at
	 * least hotkeys.length keys, and keyCode and modifier end up holding the last entry's values.
	 */
	public void updateApplyAllHotKeyStrings()
	{
    for(int index=0; index < hotkeys.length; index++)
    {
      this.keyCode = optionInfo.getHotKeys()[index].getKeyCode();
      this.modifier = optionInfo.getHotKeys()[index].getModifier();
	    updateHotKeyString(index);
    }
    this.hotKeyList.setListData(this.hotKeyString);
  }

	
	
	/**
	 * WindowListener
	 */
	public void windowActivated(WindowEvent e) 
	{
		
	}

	public void windowClosed(WindowEvent e) 
	{
		
	}

	/**
	 * Close hotKey option panel
	 */
	public void windowClosing(WindowEvent e) 
	{
		this.dispose();
	}

	public void windowDeactivated(WindowEvent e) 
	{
		
	}

	public void windowDeiconified(WindowEvent e) 
	{
		
	}

	public void windowIconified(WindowEvent e) 
	{
		
	}

	public void windowOpened(WindowEvent e) 
	{
		

	}
	
	
	/**
	 * KeyListener
	 */
	public void keyPressed(KeyEvent e) 
	{
		// getModifiers gives the mask that getKeyModifiersText expects; it is stored with the key
		// code for Assign.
		this.keyCode = e.getKeyCode();
		this.modifier = e.getModifiers();
		
		String keyString;		
		// This formatting must stay in step with updateHotKeyString, since the text shown here is
		// what Assign stores and compares.
		switch(this.keyCode)
		{
			case(KeyEvent.VK_CONTROL):
			case(KeyEvent.VK_ALT):			
			case(KeyEvent.VK_DELETE):
			  keyString = KeyEvent.getKeyModifiersText(this.modifier);
			  break;
			default:
			  keyString = (this.modifier == 0 ? "" : KeyEvent.getKeyModifiersText(this.modifier) + " + ") + KeyEvent.getKeyText(this.keyCode);
			  break;
		}
		this.monitorTextField.setText(keyString);
	}

	public void keyReleased(KeyEvent e) 
	{
	}

	public void keyTyped(KeyEvent e) 
	{
		// Consuming typed characters keeps them out of the field, so it shows only the text set in
		// keyPressed.
		e.consume();
	}
	
	
	
	/**
	 * ListSelectionListener
	 */
	public void valueChanged(ListSelectionEvent e) {
	}
	
	
	
	/**
	 * MouseListener
	 */
	public void mouseClicked(MouseEvent e) {
		
	}

	public void mouseEntered(MouseEvent e) {
		
	}

	public void mouseExited(MouseEvent e) {
		
	}

	public void mousePressed(MouseEvent e) {
		
	}

	public void mouseReleased(MouseEvent e) {
		
		// Mirrors the action selection onto the disabled hot key list so the matching key is
		// highlighted.
		this.hotKeyList.setSelectedIndex(this.actionList.getSelectedIndex());
	}
	
	
	
}
