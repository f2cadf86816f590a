/*
 * Holds the viewer's language and LAN flow-control option controls and applies them to the
 * parent's video pane. The constructor builds a keyboard-layout combo, a language tab panel and a
 * flow-control tab panel but does not add them to the frame itself. setNewLang and
 * setVideoStreamSpeed push the current selections to the parent Viewer's video pane and record
 * what was applied; BackToCurrentLang, resotreVideoStreamSpeed and BackToCurrentVideoStreamSpeed
 * return the controls to those recorded values. Both apply methods need parent to be a Viewer, or
 * the cast throws.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.BorderFactory;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTabbedPane;
import javax.swing.border.TitledBorder;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.OptionInfo;

/**
 * Setting options
 */
public class OptionFrame extends JFrame 
{
	JFrame parent;
	InfoRepository infoRepository;
	
	OptionInfo optionInfo;//选项信息
	boolean adjustVideo;//视频调整
	
	JPanel languageTabPanel;/*=====Language====== */
	JPanel langSelectionPanel;
	JComboBox langBox;
	JLabel langLabel;
	String[] UIString; /*UI String by language*/
	/**
	 * Set by the language combo's item listener on any selection change; nothing here clears it
	 * after construction.
	 */
	boolean langChanged;
	/**
	 * Last applied language index, restored by BackToCurrentLang.
	 */
	int saveLangSelectedIndex;
	
	/**
	 * Last language index sent to the video pane; the 0xFF start value differs from every index of
	 * a combo with fewer than 256 items, so the first setNewLang with such a combo always applies.
	 */
	public int org_lang_type_idx = 0xFF;//default
	public int org_kb_lang_idx = 0;
	
	
	/**
	 * Keyboard layout names; setkbLayoutComboBox maps server indexes onto these positions.
	 */
	public JComboBox  kbLayoutComboBox;
	public int kbLayoutSelect; /*=====网络流量======*/
	JPanel  videoStreamCtrlTabPanel;
	private JPanel streamSelectionPanel;
	private JPanel speedPanel;
	private JComboBox lanSpeedBox;
	protected JLabel lanSpeedLabel;
	/**
	 * Flow-control state at the last setVideoStreamSpeed, which resotreVideoStreamSpeed restores.
	 */
	private boolean isLanFlowCtrl;
	private String[] lanSpeedType = new String[]{"256K Cable/DSL", "T1", "T2"};
	protected JCheckBox enableLanFlowCtrl;
	/**
	 * Speed index at the last apply with flow control on; it keeps its previous value, 0 at first,
	 * while flow control is off.
	 */
	int saveVideoStreamSpeedIndex;
	int k_nLanguage;
	
	OptionFrame(JFrame parent, InfoRepository infoRepository, OptionInfo optionInfo, boolean adjustVideo) {
		
		this.setTitle("Options");
		
		this.parent = parent;
		this.infoRepository = infoRepository;
		this.optionInfo = optionInfo;
		this.adjustVideo = adjustVideo;
		/* Keyboard Layout setting */
		kbLayoutComboBox = new JComboBox(new String[]{"English", "Chinese (traditional)", "Japanese", "Germany", "French", "Spanish", "Korean", "Italian", "United Kingdom", "Swiss" });
		
		/* 創建、配置 Language Tab 分頁頁面 */
		constructLangPanel();		
		
		/* 創建、配置 Video Stream Tab 分頁頁面 */
		constructVideoStreamCtrlPanel();
		
	}
	
	/**
	 * The language index becomes the baseline setNewLang compares against, and the keyboard index
	 * is sent along with every language change.
	 */
	public void SetLangTypeIdxFromServer(int lang_type_idx,int kb_lang_idx)
	{
	  org_lang_type_idx = lang_type_idx;
	  org_kb_lang_idx = kb_lang_idx;
	}
	
	public void processOptionInfo() 
	{
	  
	}

	public JTabbedPane getTabbedPane() {
	  return new JTabbedPane();
	}
	
	public JPanel getButtonPane() {
	  return new JPanel();
	}
	
	/**
	 * Each call creates a new SettingPanel around this frame.
	 */
	public SettingPanel getSettingPane() {
		
		return new SettingPanel(this.parent, this, this.optionInfo);
	}

	public boolean isFrameVisible() {
		return false;
	}
	
	public void changeUILanguage(String[] uiString) 
	{
	}
	
	/* ==========================================================
	 * Language Panel setting
	 * ========================================================== */
	private void constructLangPanel() 
	{
		
	  langChanged = false;
	  
		this.languageTabPanel = new JPanel(new GridLayout(3, 1));
		
		this.langSelectionPanel = new JPanel();
		this.langSelectionPanel.setBorder(BorderFactory.createTitledBorder(null, "Language Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
		
		
	  // Items come from the repository's language list, so combo index i is the index passed to
	  // getUIString.
	  this.langBox = new JComboBox(this.infoRepository.getLangType());
		this.langBox.addItemListener(new ItemListener(){
      public void itemStateChanged(ItemEvent e) 
      {
        // Fires for both the deselected and the selected item, so one change sets the flag twice.
        langChanged = true;
      }
		});
      
    this.langLabel = new JLabel("Language Setting");
		this.langSelectionPanel.add(this.langLabel);
		this.langSelectionPanel.add(this.langBox);
		
		this.languageTabPanel.add(langSelectionPanel);
		
	}
	
  public void setNewLang()
  {
    // Applies only when the selection differs from the last applied index, so repeated calls with
    // no change send nothing.
    if(org_lang_type_idx != langBox.getSelectedIndex())
    {
		   org_lang_type_idx = langBox.getSelectedIndex();
       UIString = infoRepository.getUIString(langBox.getSelectedIndex());
       saveLangSelectedIndex = langBox.getSelectedIndex();
       ((Viewer)this.parent).getVideoPane().SetUILanguage(UIString, langBox.getSelectedIndex());
       ((Viewer)this.parent).getVideoPane().sendScreenUILang(saveLangSelectedIndex, org_kb_lang_idx);
    }
  }
  
  public void BackToCurrentLang()
  {
       // setSelectedIndex fires the item listener, so restoring a different index also sets
       // langChanged.
       langBox.setSelectedIndex(saveLangSelectedIndex);
  }
  
  public void updateLangSelect(int iSelected)
  {
    saveLangSelectedIndex = iSelected;
    langBox.setSelectedIndex(iSelected);
  }	
	
  public String[] getCurrentUIString()
  {
		// Reflects the combo's current, possibly unapplied, selection rather than the last applied
		// language.
		return infoRepository.getUIString(langBox.getSelectedIndex());
	}
	
	/* ==========================================================
	 * Video Stream Panel setting
	 * ========================================================== */
	private void constructVideoStreamCtrlPanel() 
	{
		
	  isLanFlowCtrl = false;
  
	  this.videoStreamCtrlTabPanel = new JPanel();
		this.videoStreamCtrlTabPanel.setBorder(BorderFactory.createTitledBorder(null, "LAN Flow Control", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
		
		
		this.streamSelectionPanel = new JPanel(new GridLayout(2, 1));
		
		this.lanSpeedBox = new JComboBox(lanSpeedType);
		this.lanSpeedBox.addItemListener(new ItemListener(){
			public void itemStateChanged(ItemEvent e) {
				
			}
		});
		
		this.enableLanFlowCtrl = new JCheckBox("Enable Flow Control");

    this.lanSpeedLabel = new JLabel("Speed");
		this.speedPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		this.speedPanel.add(this.lanSpeedLabel);
		this.speedPanel.add(this.lanSpeedBox);
		
		this.streamSelectionPanel.add(this.enableLanFlowCtrl);
		this.streamSelectionPanel.add(this.speedPanel);
		this.videoStreamCtrlTabPanel.add(this.streamSelectionPanel);
		
		this.enableLanFlowCtrl.addActionListener(new ActionListener(){
			public void actionPerformed(ActionEvent e) {
				if(e.getSource().equals(enableLanFlowCtrl)) {
					
					if(enableLanFlowCtrl.isSelected()) {
						
	          // The deprecated enable and disable switch the same enabled state as setEnabled, so
	          // the speed box is usable only while the check box is ticked.
	          lanSpeedBox.enable();
	          lanSpeedBox.repaint();
																	}
					else
					{
	          lanSpeedBox.disable();
	          lanSpeedBox.repaint();
					}
				}
			}
		});
		
		// A new check box is enabled, so the speed box starts disabled to match the unticked box.
		if(this.enableLanFlowCtrl.isEnabled())
		{
      this.lanSpeedBox.disable(); //Default	
		}
		
	}

	
	public void setVideoStreamSpeed() 
	{
		int speed = 0;
		
	  // Re-selecting the value just read leaves the box as it was; the value is kept in
	  // isLanFlowCtrl for resotreVideoStreamSpeed.
	  isLanFlowCtrl = this.enableLanFlowCtrl.isSelected();
		
		enableLanFlowCtrl.setSelected(isLanFlowCtrl);

		if(this.enableLanFlowCtrl.isSelected()) {
      this.lanSpeedBox.enable();
      this.lanSpeedBox.repaint();
		}
		else
		{
      this.lanSpeedBox.disable();
      this.lanSpeedBox.repaint();
		}
		
		// With flow control off the same call is made with rate 0 and saveVideoStreamSpeedIndex
		// stays unchanged.
		if(this.enableLanFlowCtrl.isSelected()) {
		this.saveVideoStreamSpeedIndex = this.lanSpeedBox.getSelectedIndex();
			
		// Maps the speed choice to a rate, e.g. index 1 gives 197632; any index outside 0 to 2
		// gives 0.
		switch(saveVideoStreamSpeedIndex) {
			  case 0 : speed = 32768; break;    // 256K
			  case 1 : speed = 197632; break;   // T1
			  case 2 : speed = 403456; break;   // T2
			  default: speed = 0; break;
			}
			
			((Viewer)this.parent).getVideoPane().setQosEvent(speed, 0, 10);
			System.out.println("setVideoStreamSpeed in Enabel");
		}else{
		((Viewer)this.parent).getVideoPane().setQosEvent(0, 0, 10);//default
		System.out.println("setVideoStreamSpeed in Disabel");
		}

	}
	
	public void resotreVideoStreamSpeed() {
		
		// Puts the check box and speed box back to the state recorded by the last
		// setVideoStreamSpeed, discarding edits not yet applied.
		this.enableLanFlowCtrl.setSelected(isLanFlowCtrl);
		
		if(isLanFlowCtrl)
		{
			this.lanSpeedBox.enable();
			System.out.println("resotreVideoStreamSpeed to Enable");
		}
		else
		{
			this.lanSpeedBox.disable();
			System.out.println("resotreVideoStreamSpeed to Disable");
		}
	}
	
	public void BackToCurrentVideoStreamSpeed() 
	{
		// Restores the speed choice recorded at the last apply with flow control on.
		this.lanSpeedBox.setSelectedIndex(saveVideoStreamSpeedIndex);
	}
	
	public void reloadText() {
	}
	
	public void setkbLayoutComboBox(int kb_idx)
	{
	  // Server keyboard indexes 1 and 3 to 11 map to combo positions 0 to 9, e.g. 5 selects
	  // position 3, "Germany"; any other value, 2 included, leaves the selection unchanged.
	  if (kb_idx==1)
    {
    	kbLayoutComboBox.setSelectedIndex(0); 
    }  
    else if(kb_idx==3)
    {
      kbLayoutComboBox.setSelectedIndex(1); 
    }
    else if(kb_idx==4)
    {
      kbLayoutComboBox.setSelectedIndex(2); 
    }   	
    else if(kb_idx==5)
    {
      kbLayoutComboBox.setSelectedIndex(3); 
    }
    else if(kb_idx==6)
    {
      kbLayoutComboBox.setSelectedIndex(4);
    }
    else if(kb_idx==7)
    {
      kbLayoutComboBox.setSelectedIndex(5);
    }
    else if(kb_idx==8)
    {
      kbLayoutComboBox.setSelectedIndex(6);
    }
    else if(kb_idx==9)
    {
      kbLayoutComboBox.setSelectedIndex(7);
    }
    else if(kb_idx==10)
    {
      kbLayoutComboBox.setSelectedIndex(8); 
    } 
    else if(kb_idx==11)
    {
      kbLayoutComboBox.setSelectedIndex(9); 
    }         
    
	}
	
}
