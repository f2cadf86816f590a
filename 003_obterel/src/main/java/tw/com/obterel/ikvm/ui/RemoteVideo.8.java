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

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

	private Viewer parent;
	private KVMInfoRepository kvmInfoRepository;
	public VirtualStorage vs;      
	public HotKeyFrame hotKeyDialog;                      
	public OptionFrame optionDialog;                    
	public onScreenKeyboard kb;
	public static UserListFrame userListDialog;                  // menubar userlist dialog

	private JInternalFrame hotKeyInFrame;                // hotkeyInternal
	private JInternalFrame vsInFrame;                    // vsInternal
	private JPanel vsInFramePane;                        // menubar VS pane
	private JInternalFrame kbInFrame;                    // keyboard Internal
	private JInternalFrame optionInFrame;                // option Internal
	private JInternalFrame privilegeInFrame;             // prinvilege Internal

	private enum frameType {HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE}

	public static boolean screnMode = false;             // true->internal frame / false->dialog
	
	/**
	 * The tool bar window panel
	 *
	 */
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {

		private JButton setHotKeyButton, vStorageButton, vKeyboardButton, optionButton, exitButton, 
						setPowerButton, userListButton, uiSwitchButton, hotPlugButton, macroButton;
	    
	    /**
	     * Performs preferred size within the layout management.
	     * Returns a preferred size Dimension.
	     * @return Dimension
	     */
		@Override
		public Dimension getPreferredSize() {
			// The size is fixed, whatever the buttons' own sizes are, so the layout always
			// reserves 235 by 77 pixels for the tool bar.
			return new Dimension(235, 77);
		}
		
		/**
		 * Enables the buttons in ToolBarWindow
		 * @param isEnable
		 */
		public void enableButtons(boolean isEnable) {
			// All ten buttons are set together, so no per-button enabled state survives this call.
			this.setHotKeyButton.setEnabled(isEnable);
			this.vStorageButton.setEnabled(isEnable);
			this.vKeyboardButton.setEnabled(isEnable);
			this.optionButton.setEnabled(isEnable);
			this.exitButton.setEnabled(isEnable);
			this.setPowerButton.setEnabled(isEnable);
			this.userListButton.setEnabled(isEnable);
			this.uiSwitchButton.setEnabled(isEnable);
			this.hotPlugButton.setEnabled(isEnable);
			this.macroButton.setEnabled(isEnable);
		}
		
		/**
		 * Changes dialog style from internal frame to dialog
		 * or dialog to internal frame
		 * @param bool
		 */
		public void changeDialogSytle(boolean bool) {
			// The flag is static, so it is shared by every RemoteVideo instance. It is set before
			// any window is moved.
			screnMode = bool;
			// Only windows that are visible now are moved. Hidden ones keep their content in their
			// current container.
			if (bool) {
				if (hotKeyDialog.isVisible()) 
					frameSwitch(frameType.HOTKEY, true);
				if (vs.isVisible()) 
					frameSwitch(frameType.VIRTUALSTORAGE, true);
				if (kb.isVisible()) 
					frameSwitch(frameType.VIRTUALKEYBOARD, true);
				if (optionDialog.isVisible()) 
					frameSwitch(frameType.OPTION, true);
				if (userListDialog.isVisible()) 
					frameSwitch(frameType.PRIVILEGE, true);
				// The setting pane is shown again after the move so that it follows the new style.
				// This step runs in both directions.
				if (optionDialog.getSettingPane().isFrameVisible()) 
					optionDialog.getSettingPane().showProperUI();
			} else {
				if (hotKeyInFrame.isVisible()) 
					frameSwitch(frameType.HOTKEY, false);
				if (vsInFrame.isVisible()) 
					frameSwitch(frameType.VIRTUALSTORAGE, false);
				if (kbInFrame.isVisible()) 
					frameSwitch(frameType.VIRTUALKEYBOARD, false);
				if (optionInFrame.isVisible()) 
					frameSwitch(frameType.OPTION, false);
				if (privilegeInFrame.isVisible()) 
					frameSwitch(frameType.PRIVILEGE, false);
				if (optionDialog.getSettingPane().isFrameVisible()) 
					optionDialog.getSettingPane().showProperUI();
			}
		}
		
		/**
		 * Performs dialog window and internal frame switching.
		 * @param frame, isFrame
		 */
		public void frameSwitch(frameType frame, boolean isFrame) {
			// Moving works because a Swing component has only one parent. Adding a panel to the
			// target container removes it from the source, so the same panels and their state are
			// reused rather than copied.
			if(frame == frameType.HOTKEY) {
				JPanel settingPanel = hotKeyDialog.settingPanel;
				JPanel monitorPanel = hotKeyDialog.monitorPanel;
				JPanel buttonPanel = hotKeyDialog.buttonPanel;

				if (isFrame) {
					// The pack() below replaces this copied dialog size with the frame's preferred
					// size.
					hotKeyInFrame.setSize(hotKeyDialog.getWidth(), hotKeyDialog.getHeight());
					hotKeyInFrame.add(BorderLayout.NORTH, settingPanel);
					hotKeyInFrame.add(BorderLayout.CENTER, monitorPanel);
					hotKeyInFrame.add(BorderLayout.SOUTH, buttonPanel);
					hotKeyInFrame.pack();

					hotKeyDialog.setVisible(false);
					hotKeyInFrame.setVisible(true);
				}
				else {
					hotKeyDialog.add(BorderLayout.NORTH, settingPanel);
					hotKeyDialog.add(BorderLayout.CENTER, monitorPanel);
					hotKeyDialog.add(BorderLayout.SOUTH, buttonPanel);
	
					hotKeyInFrame.setVisible(false);
					hotKeyDialog.setVisible(true);
				}				
			}
			else if(frame == frameType.VIRTUALSTORAGE) {
				JTabbedPane jAllDevTPane = vs.getJAllDevTPane();
				JScrollPane jMsgScreenPanel = vs.getJMsgScreenPanel();

				if (isFrame) {
					// There is no pack() here, so the internal frame keeps the dialog's width and
					// height.
					vsInFrame.setSize(vs.getWidth(), vs.getHeight());
					vsInFramePane.add(jAllDevTPane);
					vsInFramePane.add(jMsgScreenPanel);

					vs.setVisible(false);
					vsInFrame.setVisible(true);
				}
				else {
					vs.add(jAllDevTPane);
					vs.add(jMsgScreenPanel);

					vsInFrame.setVisible(false);
					vs.setVisible(true);
				}
			}
			else if(frame == frameType.VIRTUALKEYBOARD) {
				MyKeyboardPanel keyboard = kb.keyboard;

				if (isFrame) {
					// The keyboard frame gets a fixed size instead of the dialog's size or a
					// packed size. In the language chain below, codes not listed, such as 2, leave
					// the frame's previous title in place.
					if (System.getProperty("os.name").equals("Mac OS X")) 
						kbInFrame.setSize(428, 165);
					else
						kbInFrame.setSize(414, 148);

					// language codes of the on-screen keyboard
					if (kb.keyboard.m_nLanguage == 1) 
						kbInFrame.setTitle("English keyboard");
					else if (kb.keyboard.m_nLanguage == 3) 
						kbInFrame.setTitle("Chinese(traditional) keyboard");
					else if (kb.keyboard.m_nLanguage == 4) 
						kbInFrame.setTitle("Japanese keyboard");
					else if (kb.keyboard.m_nLanguage == 5) 
						kbInFrame.setTitle("German keyboard");
					else if (kb.keyboard.m_nLanguage == 6) 
						kbInFrame.setTitle("French keyboard");
					else if (kb.keyboard.m_nLanguage == 7) 
						kbInFrame.setTitle("Spanish keyboard");
					else if (kb.keyboard.m_nLanguage == 8) 
						kbInFrame.setTitle("Korean keyboard");
					else if (kb.keyboard.m_nLanguage == 9) 
						kbInFrame.setTitle("Italian keyboard");
					else if (kb.keyboard.m_nLanguage == 10) 
						kbInFrame.setTitle("United Kingdom keyboard");
					else if (kb.keyboard.m_nLanguage == 11) 
						kbInFrame.setTitle("Swiss keyboard");
					
					kbInFrame.add(keyboard);

					kb.setVisible(false);
					kbInFrame.setVisible(true);
				}
				else {
					kb.add(keyboard);
					kbInFrame.setVisible(false);
					kb.setVisible(true);
				}
			}
			else if(frame == frameType.OPTION) {
				JTabbedPane tabbedPane = optionDialog.getTabbedPane();
				JPanel buttonPane = optionDialog.getButtonPane();

				if (isFrame) {
					optionInFrame.setSize(optionDialog.getWidth(), optionDialog.getHeight());
					optionInFrame.add(BorderLayout.NORTH ,tabbedPane);
					optionInFrame.add(BorderLayout.SOUTH ,buttonPane);
					optionInFrame.pack();

					optionDialog.setVisible(false);
					optionInFrame.setVisible(true);
				}
				else {
					optionDialog.add(BorderLayout.NORTH, tabbedPane);
					optionDialog.add(BorderLayout.SOUTH, buttonPane);
					optionDialog.pack();

					optionInFrame.setVisible(false);
					optionDialog.setVisible(true);
				}
			}
			else if(frame == frameType.PRIVILEGE) {
				JPanel tablePanel = userListDialog.getTablePanel();
				JPanel buttonPanel = userListDialog.getButtonPanel();

				if (isFrame) {
					privilegeInFrame.setSize(userListDialog.getWidth(), userListDialog.getHeight());
					privilegeInFrame.add(BorderLayout.NORTH, tablePanel);
					privilegeInFrame.add(BorderLayout.SOUTH, buttonPanel);
					privilegeInFrame.pack();

					userListDialog.setVisible(false);
					privilegeInFrame.setVisible(true);
				}
				else {
					// Unlike the option branch, the dialog is not packed on return, so it keeps
					// its earlier size.
					userListDialog.add(BorderLayout.NORTH, tablePanel);
					userListDialog.add(BorderLayout.SOUTH, buttonPanel);

					privilegeInFrame.setVisible(false);
					userListDialog.setVisible(true);
				}						
			}

		}
		
		/**
		 * Deactivates all internal frame.
		 */
		public void deFocusAllInFrame() {
			// One try covers every frame, so if a frame vetoes deselection, the frames checked
			// after it stay selected.
			try {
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
			} catch (PropertyVetoException e) {
				e.printStackTrace();
			}
		}
		
		/**
		 * Switch remote video viewer style from menubar to On Screen Display(OSD),
		 * or from OSD to menubar.
		 */
		public void switchUIStyle() {
			UserInterfaceStyle userInterfaceStyle = kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle();

			// Only MENUBAR and OSD are handled, and any other style changes nothing. MENUBAR shows
			// the parent's menu bar and hides this tool bar, and OSD does the reverse. The style
			// written back is the value just read, so the stored style is left as it was.
			if(userInterfaceStyle == UserInterfaceStyle.MENUBAR) {
				parent.menuBar.setVisible(true);
				this.setVisible(false);
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
			} else if(userInterfaceStyle == UserInterfaceStyle.OSD) {
				parent.menuBar.setVisible(false);
				this.setVisible(true);
				kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
			}
		}
	}
	
}
