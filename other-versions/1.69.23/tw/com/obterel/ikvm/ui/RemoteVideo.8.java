/*
 * The code moves the same Swing content panels between standalone dialogs and matching
 * JInternalFrame containers, so that each tool window can be shown either way. changeDialogSytle
 * records the requested mode in the static screnMode flag. It then calls frameSwitch for each
 * window visible in the old mode. frameSwitch re-adds that window's panels to the other container
 * and swaps visibility. This works because an AWT component has only one parent, so adding a panel
 * to the new container detaches it from the old one. The toolbar also enables or disables its
 * buttons, deselects internal frames, and applies the stored menu bar or on-screen display style.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionListener;
import java.awt.event.MouseWheelListener;
import java.beans.PropertyVetoException;
import javax.swing.JButton;
import javax.swing.JInternalFrame;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.event.MouseInputListener;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.vstorage.VirtualStorage;

// Remote video panel. Its toolbar window switches dialogs between standalone
// dialogs and internal frames, enables or disables its buttons, clears focus
// from internal frames, and toggles the menu bar and on-screen display style.
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener
{
    /**
     * Picks which dialog and internal frame pair frameSwitch moves panels between.
     */
    private enum frameType
    {
    	HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE
    }
	/**
	 * Viewer whose menuBar switchUIStyle shows or hides.
	 */
	private Viewer parent;

    private KVMInfoRepository kvmInfoRepository;
	public VirtualStorage vs;
	public HotKeyFrame hotKeyDialog;
	public OptionFrame optionDialog;
	public onScreenKeyboard kb;
	/**
	 * Static, so one user list dialog is shared by every RemoteVideo instance.
	 */
	public static UserListFrame userListDialog;
	
    /**
     * Internal frame counterparts of the dialogs above; each holds its dialog's panels while
     * screnMode is true.
     */
    private JInternalFrame hotKeyInFrame;
    private JInternalFrame vsInFrame;
    /**
     * Unlike the other internal frames, the virtual storage panels go into this panel and not
     * straight into vsInFrame.
     */
    private JPanel vsInFramePane;
    private JInternalFrame kbInFrame;
  	private JInternalFrame optionInFrame;
  	private JInternalFrame privilegeInFrame;
  	/**
  	 * Last mode given to changeDialogSytle; true means tool windows live in internal frames.
  	 */
  	public static boolean screnMode = false;
	
    public class ToolBarWindow extends JPanel implements ActionListener,	MouseInputListener
    {

        private JButton setHotKeyButton;
        private JButton vStorageButton;
        private JButton vKeyboardButton;
        private JButton optionButton;
        private JButton exitButton;
        private JButton setPowerButton;
        private JButton userListButton;
        private JButton uiSwitchButton;
        private JButton hotPlugButton;
        private JButton macroButton;
        
		@Override
		public Dimension getPreferredSize() {
			// Fixed preferred size of 235 by 77, whatever the buttons need.
			return new Dimension(235,77);
		}
		

		/**
		 * Applies the same flag to all ten toolbar buttons, so a new button must also be added
		 * here to follow the toolbar state.
		 */
		public void enableButtons(boolean isEnable)
		{
			setHotKeyButton.setEnabled(isEnable);
			vStorageButton.setEnabled(isEnable);
			vKeyboardButton.setEnabled(isEnable);
			optionButton.setEnabled(isEnable);
			exitButton.setEnabled(isEnable);
			setPowerButton.setEnabled(isEnable);
			userListButton.setEnabled(isEnable);
			uiSwitchButton.setEnabled(isEnable);
			hotPlugButton.setEnabled(isEnable);
			macroButton.setEnabled(isEnable);
		}
		
		public void changeDialogSytle(boolean isFull)
		{
			screnMode = isFull;
			
			if (isFull)
			{
				// Only windows currently visible are moved; hidden dialogs keep their panels until
				// a later switch.
				if(hotKeyDialog.isVisible())
					frameSwitch(frameType.HOTKEY,true);
				if(vs.isVisible())
					frameSwitch(frameType.VIRTUALSTORAGE,true);
				if (kb.isVisible())
					frameSwitch(frameType.VIRTUALKEYBOARD,true);
				if (optionDialog.isVisible())
					frameSwitch(frameType.OPTION,true);
				if(userListDialog.isVisible())
					frameSwitch(frameType.PRIVILEGE,true);

				// Runs after the panels have moved, so the setting pane picks its UI for the new
				// mode; both branches end with this call.
				if(optionDialog.getSettingPane().isFrameVisible())
					optionDialog.getSettingPane().showProperUI();
			}
			else
			{
				// The reverse direction checks the internal frames instead, since after a switch
				// those are the visible containers.
				if(hotKeyInFrame.isVisible())
					frameSwitch(frameType.HOTKEY,false);
				if(vsInFrame.isVisible())
					frameSwitch(frameType.VIRTUALSTORAGE,false);
				if (kbInFrame.isVisible())
					frameSwitch(frameType.VIRTUALKEYBOARD,false);
				if (optionInFrame.isVisible())
					frameSwitch(frameType.OPTION,false);
				if(privilegeInFrame.isVisible())
					frameSwitch(frameType.PRIVILEGE,false);
				
				if(optionDialog.getSettingPane().isFrameVisible())
					optionDialog.getSettingPane().showProperUI();
			}
		}
		
		public void frameSwitch(frameType frame,boolean isFull)
		{
			if (frame == frameType.HOTKEY)
			{
				JPanel top = hotKeyDialog.settingPanel;
				JPanel center = hotKeyDialog.monitorPanel;
				JPanel south = hotKeyDialog.buttonPanel;
				
				// dialog -> internal frame
				if(isFull)
				{
					// The dialog's size is copied first, but the pack below then resizes the frame
					// to the panels' preferred sizes.
					hotKeyInFrame.setSize(hotKeyDialog.getWidth(), hotKeyDialog.getHeight());
					hotKeyInFrame.add(BorderLayout.NORTH, top);
					hotKeyInFrame.add(BorderLayout.CENTER, center);
					hotKeyInFrame.add(BorderLayout.SOUTH, south);
					hotKeyInFrame.pack();
					
					// Hiding the source only after reparenting keeps the panels out of a container
					// that is still on screen.
					hotKeyDialog.setVisible(false);
					hotKeyInFrame.setVisible(true);
				}
				// internal frame -> dialog
				else
				{
					// No pack on this path, so the dialog reappears at the size it had before.
					hotKeyDialog.add(BorderLayout.NORTH, top);
					hotKeyDialog.add(BorderLayout.CENTER, center);
					hotKeyDialog.add(BorderLayout.SOUTH, south);
					
					hotKeyInFrame.setVisible(false);
					hotKeyDialog.setVisible(true);
				}
			}
			else if(frame == frameType.VIRTUALSTORAGE)
			{
                JTabbedPane vsPane = vs.getJAllDevTPane();
                JScrollPane semScrollP = vs.getJMsgScreenPanel();
                
				// dialog -> internal frame
				if(isFull)
				{
					// vsInFrame is not packed and keeps the dialog's size; the two panels are
					// added without constraints, so the tab pane goes first in both directions to
					// keep their order.
					vsInFrame.setSize(vs.getWidth(), vs.getHeight());
					vsInFramePane.add(vsPane);
					vsInFramePane.add(semScrollP);
					
					vs.setVisible(false);
					vsInFrame.setVisible(true);
				}
				// internal frame -> dialog
				else
				{
					vs.add(vsPane);
					vs.add(semScrollP);
					
					vsInFrame.setVisible(false);
					vs.setVisible(true);
				}
			}
			else if(frame == frameType.VIRTUALKEYBOARD)
			{
				// The single keyboard panel object is moved, so its key state carries across the
				// switch.
				MyKeyboardPanel k = kb.keyboard;
				
				// dialog -> internal frame
				if(isFull)
				{
					// Larger frame on Mac OS X
					if(System.getProperty("os.name").equals("Mac OS X"))
						kbInFrame.setSize(428,165);
					else
						kbInFrame.setSize(414,148);

					// The title follows m_nLanguage for values 1 and 3 to 11; any other value
					// leaves the frame's previous title unchanged.
					if(kb.keyboard.m_nLanguage == 1 )
						kbInFrame.setTitle("English keyboard");
					else if(kb.keyboard.m_nLanguage == 3)
						kbInFrame.setTitle("Chinese(traditional) keyboard");
					else if(kb.keyboard.m_nLanguage == 4)
						kbInFrame.setTitle("Japanese keyboard");
					else if(kb.keyboard.m_nLanguage == 5)
						kbInFrame.setTitle("German keyboard");
					else if(kb.keyboard.m_nLanguage == 6)
						kbInFrame.setTitle("French keyboard");
					else if(kb.keyboard.m_nLanguage == 7)
						kbInFrame.setTitle("Spanish keyboard");
					else if(kb.keyboard.m_nLanguage == 8)
						kbInFrame.setTitle("Korean keyboard");
					else if(kb.keyboard.m_nLanguage == 9)
						kbInFrame.setTitle("Italian keyboard");
					else if(kb.keyboard.m_nLanguage == 10)
						kbInFrame.setTitle("United Kingdom keyboard");
					else if (kb.keyboard.m_nLanguage == 11)
						kbInFrame.setTitle("Swiss keyboard");
					
					kbInFrame.add(k);		
					kb.setVisible(false);
					kbInFrame.setVisible(true);
				}
				// internal frame -> dialog
				else
				{
					kb.add(k);
					kbInFrame.setVisible(false);
					kb.setVisible(true);
				}
			}
			else if (frame == frameType.OPTION)
			{
				// Only the tab pane and button pane move, placed NORTH and SOUTH, and the target
				// is packed in both directions.
				JTabbedPane topPanel = optionDialog.getTabbedPane();
				JPanel southPanel = optionDialog.getButtonPane();
				// dialog -> internal frame
				if(isFull)
				{
					optionInFrame.setSize(optionDialog.getWidth(), optionDialog.getHeight());
					optionInFrame.add(BorderLayout.NORTH, topPanel);
					optionInFrame.add(BorderLayout.SOUTH, southPanel);
					
					optionInFrame.pack();

					// toggle visibility after all the changes are set
					optionDialog.setVisible(false);
					optionInFrame.setVisible(true);
				}
				// internal frame -> dialog
				else
				{
					optionDialog.add(BorderLayout.NORTH, topPanel);
					optionDialog.add(BorderLayout.SOUTH, southPanel);
					
					optionDialog.pack();

					// toggle visibility after all the changes are set
					optionInFrame.setVisible(false);
					optionDialog.setVisible(true);
				}
			}
			else if (frame == frameType.PRIVILEGE)
			{
				// Same pattern as the option window, but the user list dialog is not packed on
				// return and keeps its old size.
				JPanel topPanel = userListDialog.getTablePanel();
				JPanel southPanel = userListDialog.getButtonPanel();
				// dialog -> internal frame
				if(isFull)
				{
					privilegeInFrame.setSize(userListDialog.getWidth(), userListDialog.getHeight());
					privilegeInFrame.add(BorderLayout.NORTH, topPanel);
					privilegeInFrame.add(BorderLayout.SOUTH, southPanel);
					
					privilegeInFrame.pack();

					userListDialog.setVisible(false);
					privilegeInFrame.setVisible(true);
				}
				// internal frame -> dialog
				else
				{
					userListDialog.add(BorderLayout.NORTH, topPanel);
					userListDialog.add(BorderLayout.SOUTH, southPanel);
					
					privilegeInFrame.setVisible(false);				
					userListDialog.setVisible(true);
				}		
			}
		}
		/**
		 * Clears selection on each visible internal frame so none keeps focus; one try block
		 * covers all five, so a veto from any setSelected call skips the frames after it.
		 */
		public void deFocusAllInFrame()
	    {	    		
			try
			{
				if (hotKeyInFrame.isVisible())
	    			hotKeyInFrame.setSelected(false);
	    		if (vsInFrame.isVisible())
	    			vsInFrame.setSelected(false);
	    		if (kbInFrame.isVisible())
	    			kbInFrame.setSelected(false);
	    		if (optionInFrame.isVisible())
	    			optionInFrame.setSelected(false);
	    		if (privilegeInFrame.isVisible())
	    			privilegeInFrame.setSelected(false);		
			}
			catch(PropertyVetoException pve)
			{
				pve.printStackTrace();
			}		
	    }
		public void switchUIStyle()
		{
			// The stored style drives the change: MENUBAR shows the viewer's menu bar and hides
			// this toolbar, OSD does the opposite, and any other value leaves both as they are.
			UserInterfaceStyle style = kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle();
			
			if(style == UserInterfaceStyle.MENUBAR)
			{
				parent.menuBar.setVisible(true);
				this.setVisible(false);
				
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
			}
			else if (style == UserInterfaceStyle.OSD)
			{
				parent.menuBar.setVisible(false);
				this.setVisible(true);

				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
			}
		}
    }
}
