/*
 * Builds a tabbed options window whose widgets are filled from a shared OptionInfo and written
 * back to it when OK is accepted. The constructor lays out the Display, Input, Language Settings,
 * Window and Video Stream Control tabs, then calls processOptionInfo to copy the stored values
 * into the widgets. actionPerformed first validates the two numeric fields. It then copies widget
 * state into OptionInfo, reloads the keyboard of the RemoteVideo for the chosen layout, and hides
 * the window. The adjustVideo flag decides whether the image quality and mouse mode widgets are
 * created, so every use of them is guarded by that flag.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.util.Hashtable;
import java.util.Locale;

import javax.swing.BorderFactory;
import javax.swing.ButtonGroup;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSlider;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.util.NumberOnlyKeyAdapter;

/**
 * One object serves as listener for the buttons, the repeat-key checkbox, the two numeric text
 * fields, tab changes and window events, so all handlers below share this object's widget fields.
 */
public class HermonOptionFrame
extends 
OptionFrame 
implements 
KeyListener, 
WindowListener,
ActionListener,
ChangeListener 
{
    private JTabbedPane  tabbedPane;
    
    private JPanel  videoPanel;
    
    private JPanel      fpsControlPanel;
    private JCheckBox   fpsControlCheckBox;
    private JTextField  fpsTextField;
    private JLabel      fpsUnitLabel;
    
    private JPanel      recordPanel;
    private JCheckBox   autoStopCheckBox;
    private JTextField  recordLengthTextField;
    private JLabel      recordUnitLabel;
    
    private JPanel      scalePanel;
    private JLabel      scaleLowLabel;
    private JLabel      scaleHighLabel;
    private JSlider     scaleSlider;
    
    private JPanel          qualityPanel;
    private JLabel          qualityLowLabel;
    private JLabel          qualityHighLabel;
    private JSlider         qualitySlider;
    
    private JPanel          inputPanel;
    private JPanel          tooglePanel;
    private JCheckBox       toogleMouseEventCheckBox;
    private JCheckBox       toogleKeyboardEventCheckBox;
    private JPanel          mouseModePanel;
    private ButtonGroup     mouseModeButtonGroup;
    private ButtonGroup     imageLevelGroup;
    /**
     * These five radio buttons are created only when adjustVideo is true and stay null otherwise,
     * which is why every access to them is checked against that flag.
     */
    private JRadioButton    absRadioButton,  norRadioButton, smmRadioButton;
    private JRadioButton    imageHighBtn, imageLowBtn;
   
    
    private JPanel          keyboardModePanel;
    private JLabel          kbLayoutLabel;
    private JCheckBox       stableKbCheckBox;
    private JLabel          warningLabel;
    private JSlider         timeoutSlider;
    /**
     * Raw table keyed by slider position, handed to timeoutSlider so that labels appear only at 0,
     * 500 and 1000.
     */
    private Hashtable       LabelTable;

    private JPanel      buttonPanel;
    private JButton     okButton;
    private JButton     cancelButton;

    private SettingPanel   settingPane;
    
    private         JPanel          windowPanel;
    private         JCheckBox       autoResizeCheckBox;
    
    /**
     * Quality value last written by OK: 0 for high color and 1 for low. It starts at 0, matching
     * the initially selected high button, and is compared with each new choice to decide whether
     * to raise the image-option-changed flag.
     */
    private int     oldImageQuality = 0;
	/**
	 * Its keyboard is reloaded when OK applies a layout, and actionPerformed dereferences it
	 * without a null check, so it must be set by then.
	 */
	public RemoteVideo video;

    
    public HermonOptionFrame(
            JFrame          frame,
            InfoRepository  repository,
            OptionInfo      info,
            boolean         adjustVideo,
			RemoteVideo         video
        ) 
    {
        // Inherited members used below, such as kbLayoutComboBox, languageTabPanel,
        // videoStreamCtrlTabPanel, optionInfo and adjustVideo, must be ready when this call
        // returns. The layout code adds them to panels, and processOptionInfo reads them, straight
        // away.
        super(frame, repository, info, adjustVideo);
        this.video=video;

        // toggle checkboxes
        toogleMouseEventCheckBox = new JCheckBox("Enable Mouse Input");
        // Both toggle checkboxes are always created because processOptionInfo, changeUILanguage
        // and OK always touch them, even though the mouse one is placed on screen only when
        // adjustVideo is true.
        toogleKeyboardEventCheckBox = new JCheckBox("Enable Keyboard Input");

        // input Panel
        inputPanel       = new JPanel(new BorderLayout());
        
        // Tabbed Pane
        tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        // Every tab switch fires stateChanged, which moves focus to the tab pane.
        tabbedPane.addChangeListener(this);

        // FPS Control Panel
        fpsControlCheckBox  = new JCheckBox("Enable FPS control");
        fpsTextField        = new JTextField(2);
        // keyTyped here consumes keystrokes once the field already holds two characters, keeping
        // typed input to at most two characters.
        fpsTextField.addKeyListener(this);
        fpsTextField.addKeyListener(NumberOnlyKeyAdapter.getInstance());
        fpsTextField.setHorizontalAlignment(JTextField.RIGHT);
        fpsUnitLabel        = new JLabel("frame per second (FPS)", JLabel.LEFT);
        fpsControlPanel     = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fpsControlPanel.add(fpsControlCheckBox);
        fpsControlPanel.add(fpsTextField);
        fpsControlPanel.add(fpsUnitLabel);
        // createTitledBorder wraps the panel's current border, so the title is drawn around
        // whatever border the panel already had.
        fpsControlPanel.setBorder(
            BorderFactory.createTitledBorder(fpsControlPanel.getBorder(), "Performance", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        
        // Record buffer limit
        autoStopCheckBox        = new JCheckBox("Enable auto stop after");
        recordLengthTextField   = new JTextField(2);
        // The same two-character cap as the FPS field applies to the record length, which the unit
        // label gives in minutes.
        recordLengthTextField.addKeyListener(this);
        recordLengthTextField.addKeyListener(NumberOnlyKeyAdapter.getInstance());
        recordLengthTextField.setHorizontalAlignment(JTextField.RIGHT);
        recordUnitLabel         = new JLabel("minute(s)", JLabel.LEFT);
        recordPanel             = new JPanel(new FlowLayout(FlowLayout.LEFT));
        recordPanel.add(autoStopCheckBox);
        recordPanel.add(recordLengthTextField);
        recordPanel.add(recordUnitLabel);
        recordPanel.setBorder(
            BorderFactory.createTitledBorder(recordPanel.getBorder(), "Recording Time", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        
        // Scale Control panel
        scaleLowLabel   = new JLabel("Low", JLabel.CENTER);
        scaleHighLabel  = new JLabel("High", JLabel.CENTER);
        // The range is 25 to 100 and the start value is 100. With spacing 25 the ticks fall at 25,
        // 50, 75 and 100.
        scaleSlider     = new JSlider(JSlider.HORIZONTAL, 25, 100, 100);
        scaleSlider.setMajorTickSpacing(25);
        scaleSlider.setMinorTickSpacing(25);
        scaleSlider.setPaintLabels(true);
        scaleSlider.setPaintTicks(true);
        // This font is used for the tick labels painted at 25, 50, 75 and 100.
        Font sliderFont = new Font("Serif", Font.PLAIN, 12);
        scaleSlider.setFont(sliderFont);
        scalePanel      = new JPanel(new FlowLayout(FlowLayout.CENTER));
        scalePanel.add(scaleLowLabel);
        scalePanel.add(scaleSlider);
        scalePanel.add(scaleHighLabel);
        scalePanel.setBorder(
            BorderFactory.createTitledBorder(scalePanel.getBorder(), "Display Scale", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

        // video panel
        videoPanel = new JPanel(new GridLayout(3, 1));
        videoPanel.add(recordPanel);
        videoPanel.add(scalePanel);
        tabbedPane.addTab("Display", videoPanel);
        
        // Image quality control
        if ( adjustVideo ) {
            // High color starts selected, and processOptionInfo does not change this pair.
            imageHighBtn    = new JRadioButton("High Color (Heavier Traffic)", true);
            imageLowBtn     = new JRadioButton("Low Color (Lighter Traffic)", false);
            // The group makes the two quality buttons mutually exclusive, so OK only needs to test
            // the low one.
            imageLevelGroup = new ButtonGroup();
            imageLevelGroup.add(imageHighBtn);
            imageLevelGroup.add(imageLowBtn);
            qualityPanel    = new JPanel(new GridLayout(1, 2));
            qualityPanel.setBorder(
                BorderFactory.createTitledBorder(qualityPanel.getBorder(), "Image Quality", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
            qualityPanel.add(imageHighBtn);
            qualityPanel.add(imageLowBtn);
            videoPanel.add(qualityPanel);            
        }

        // Mouse mode Panel
        if ( adjustVideo ) {
            absRadioButton      = new JRadioButton("Absolute Mouse (Windows)", false);
            norRadioButton      = new JRadioButton("Relative Mouse (Linux)", false);
            smmRadioButton      = new JRadioButton("Single Mouse", false);        
            mouseModeButtonGroup= new ButtonGroup();
            mouseModeButtonGroup.add(absRadioButton);
            mouseModeButtonGroup.add(norRadioButton);
            mouseModeButtonGroup.add(smmRadioButton);
            // Four components go into a three-row grid, so GridLayout adds a second column to fit
            // them.
            mouseModePanel  = new JPanel(new GridLayout(3,1));
            mouseModePanel.add(toogleMouseEventCheckBox);
            mouseModePanel.add(absRadioButton);
            mouseModePanel.add(norRadioButton);
            mouseModePanel.add(smmRadioButton);
            mouseModePanel.setBorder(
                BorderFactory.createTitledBorder(mouseModePanel.getBorder(), "Mouse Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
            inputPanel.add(mouseModePanel, BorderLayout.NORTH);            
        }

        // Keyboard Mode Panel
        stableKbCheckBox    = new JCheckBox("Repeat Key timeout");
        // Its action events reach the last branch of actionPerformed, which enables timeoutSlider
        // only while the box is checked.
        stableKbCheckBox.addActionListener(this);
        keyboardModePanel   = new JPanel(new GridBagLayout());
        // Range is 0 to 1000 starting at 0. Major ticks fall at 0, 500 and 1000 and minor ticks
        // every 100; snapping makes a drag settle on the nearest multiple of 100.
        timeoutSlider       = new JSlider(JSlider.HORIZONTAL, 0, 1000, 0);
        timeoutSlider.setMajorTickSpacing(500);
        timeoutSlider.setMinorTickSpacing(100);
        timeoutSlider.setPaintTicks(true);
        LabelTable  = new Hashtable();
        LabelTable.put(new Integer(0), new JLabel("0ms"));
        LabelTable.put(new Integer(500), new JLabel("500ms"));
        LabelTable.put(new Integer(1000), new JLabel("1000ms"));
        timeoutSlider.setLabelTable(LabelTable);
        timeoutSlider.setPaintLabels(true);
        timeoutSlider.setSnapToTicks(true);
        timeoutSlider.setPreferredSize(new Dimension(150, 20));
    
        // One constraints object is reused for every cell. GridBagLayout copies the constraints on
        // each add, so later changes do not move components already placed. With gridx and gridy
        // left RELATIVE, the first checkbox lands in cell (0,0).
        GridBagConstraints c    = new GridBagConstraints();
        c.insets.top            = 3;
        c.insets.bottom         = 3;
        c.insets.left           = 3;
        c.insets.right          = 3;
        c.anchor                = GridBagConstraints.LINE_END;        
        keyboardModePanel.add(toogleKeyboardEventCheckBox, c);
        
        kbLayoutLabel  = new JLabel("Keyboard layout");
        c.gridx        = 0;
        c.gridy        = 1;
        c.anchor       = GridBagConstraints.LINE_END;        
        keyboardModePanel.add(kbLayoutLabel, c);
        c.gridx        = 1;
        c.gridy        = 1;
        c.anchor       = GridBagConstraints.LINE_START; 
        // The combo box is inherited, and its selected index is what OK maps to a keyboard layout.
        keyboardModePanel.add(kbLayoutComboBox, c);
        
        c.gridx        = 0;
        c.gridy        = 2;
        c.anchor       = GridBagConstraints.LINE_END;
        keyboardModePanel.add(stableKbCheckBox, c);
        c.gridx        = 1;
        c.anchor       = GridBagConstraints.LINE_START;
        // fill and weighty are set only before this last add, so only the slider stretches to fill
        // its cell, and its row takes the spare vertical space.
        c.fill         = GridBagConstraints.BOTH;
        c.weighty      = 1;
        keyboardModePanel.add(timeoutSlider, c);

        // Input Panel
        keyboardModePanel.setBorder(
            BorderFactory.createTitledBorder(keyboardModePanel.getBorder(), "Keyboard Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        inputPanel.add(BorderLayout.CENTER, keyboardModePanel);  
        // Tab order is Display 0, Input 1, Language Settings 2, Window 3 and Video Stream Control
        // 4; changeUILanguage sets titles by these positions.
        tabbedPane.addTab("Input", inputPanel);

        // button panel
        okButton            = new JButton("OK");
        cancelButton        = new JButton("Cancel");
        // actionPerformed dispatches on these names rather than the visible texts, so relabelling
        // the buttons in changeUILanguage does not break OK and Cancel handling.
        okButton.setName("OK");
        cancelButton.setName("Cancel");
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);
        buttonPanel         = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        // Setting Pane
        settingPane =  new SettingPanel(frame, this, info);
        
        tabbedPane.addTab("Language Settings", languageTabPanel);
        
        // Window panel
        autoResizeCheckBox  = new JCheckBox("Auto-resize window");
        windowPanel         = new JPanel(new FlowLayout(FlowLayout.LEFT));
        windowPanel.add(autoResizeCheckBox);
        tabbedPane.addTab("Window", windowPanel);

        // As tab index 4, this tab is never retitled by changeUILanguage.
        tabbedPane.addTab("Video Stream Control",videoStreamCtrlTabPanel);
        // setup widgets state
        processOptionInfo();
        
        // main Panel
        this.add(BorderLayout.CENTER, tabbedPane);
        this.add(BorderLayout.SOUTH, buttonPanel);
        // pack runs after processOptionInfo, so sizes reflect the loaded texts;
        // setLocationRelativeTo(null) then centres the frame on screen.
        this.pack();
        this.setLocationRelativeTo(null);
        // Registering itself lets windowClosing dispose the frame when it is closed from the title
        // bar.
        this.addWindowListener(this);
        this.setAlwaysOnTop(true);
        this.setResizable(false);
    }

    /**
     * Relabels widgets from a positional array, which must have at least 113 entries because index
     * 112 is read. A shorter array throws ArrayIndexOutOfBoundsException part-way, leaving some
     * widgets relabelled and others not. Borders are replaced by new TitledBorders with no inner
     * border. Tab titles are set by index, so tab 3 keeps the literal "Window" and tab 4 is
     * untouched.
     */
    public void changeUILanguage(String[] labels) {
        // Borders
        scalePanel.setBorder(new TitledBorder(null, labels[67], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        // mouseModePanel exists only with adjustVideo, so without this guard the call would throw
        // NullPointerException.
        if ( adjustVideo ) {
            mouseModePanel.setBorder(new TitledBorder(null, labels[55], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        }
        keyboardModePanel.setBorder(new TitledBorder(null, labels[59], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        langSelectionPanel.setBorder(new TitledBorder(null, labels[40], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        fpsControlPanel.setBorder(new TitledBorder(null, labels[62], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        recordPanel.setBorder(new TitledBorder(null, labels[65], TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
        // Labels
        scaleLowLabel.setText(labels[27]);
        scaleHighLabel.setText(labels[28]);
        // CheckBox
        stableKbCheckBox.setText(labels[24]);
        // Button
        okButton.setText(labels[42]);
        cancelButton.setText(labels[49]);
        // Titles
        tabbedPane.setTitleAt(0, labels[61]);
        tabbedPane.setTitleAt(1, labels[19]);
        tabbedPane.setTitleAt(2, labels[40]);
        tabbedPane.setTitleAt(3, "Window");
        // After relabelling, the language tab is brought to the front.
        tabbedPane.setSelectedComponent(languageTabPanel);
        langLabel.setText(labels[40]);
        // Label
        recordUnitLabel.setText(labels[48]);
        if ( adjustVideo ) {
            absRadioButton.setText(labels[56]);
            norRadioButton.setText(labels[57]);
            smmRadioButton.setText("Single Mouse");
        }
        toogleMouseEventCheckBox.setText(labels[58]);
        toogleKeyboardEventCheckBox.setText(labels[60]);
        fpsControlCheckBox.setText(labels[63]);
        fpsUnitLabel.setText(labels[64]);
        autoStopCheckBox.setText(labels[66]);
        autoResizeCheckBox.setText(labels[112]);
        
        // Repacking lets the window resize to fit texts whose widths changed.
        this.pack();
        
        this.setTitle(labels[45]);
    }

    /**
     * Copies OptionInfo into the widgets, the reverse of the OK branch in actionPerformed. JSlider
     * clamps out-of-range values, so a stored scale of 10 shows as 25.
     */
    public void processOptionInfo() {
        // FPS control
        fpsControlCheckBox.setSelected(optionInfo.isFpsControl());
        fpsTextField.setText(Integer.toString(optionInfo.getFps()));
        // Recording time
        autoStopCheckBox.setEnabled(!optionInfo.isRecording());
        recordLengthTextField.setEnabled(!optionInfo.isRecording());
        autoStopCheckBox.setSelected(optionInfo.isRecAutoStop());
        recordLengthTextField.setText(Integer.toString(optionInfo.getRecLength()));
        // toogle event
        toogleKeyboardEventCheckBox.setSelected(optionInfo.isToogleKeyboard());
        toogleMouseEventCheckBox.setSelected(optionInfo.isToogleMouse());
        // keyboard setting
        if ( optionInfo.getKeyboardMode() == KeyboardMode.STABLE ) {
            stableKbCheckBox.setSelected(true);
            // The stored timeout is loaded in both branches so the slider keeps its value while
            // disabled; values outside 0 to 1000 are clamped to the nearest end.
            timeoutSlider.setValue(optionInfo.getRepeatKeyTimeout());
            timeoutSlider.setEnabled(true);
        } else {
            stableKbCheckBox.setSelected(false);
            timeoutSlider.setValue(optionInfo.getRepeatKeyTimeout());
            timeoutSlider.setEnabled(false);            
        }
        // scale
        scaleSlider.setValue(optionInfo.getImageScale());
        // Mouse mode
        if ( adjustVideo ) {
            // A mode with no matching case leaves all three buttons unselected, since none starts
            // selected.
            switch ( optionInfo.getMouseMode() ) {
            case ABSOLUTE :
                absRadioButton.setSelected(true);
                break;
            case NORMAL :
                norRadioButton.setSelected(true);
                break;
            case SINGLE :
                smmRadioButton.setSelected(true);
                break;
            default : break;
            }
        }
        // window
        autoResizeCheckBox.setSelected(optionInfo.isAutoResizeWindow());
    }

    
    /**
     * These three getters return the instances built in the constructor, so anything done through
     * them affects this frame's own widgets.
     */
    @Override
    public JTabbedPane getTabbedPane() {
        return tabbedPane;
    }
    @Override
    public JPanel getButtonPane() {
        return buttonPanel;
    }
    @Override
    public SettingPanel getSettingPane()
    {
        return settingPane;
    }
    
    /**
     * Hides the container four parent levels above the tabbed pane rather than calling setVisible
     * on this object, so the result depends on how deep the pane sits. Inside a JFrame's content
     * pane, the chain is content pane, layered pane, root pane, then the frame itself; the pane
     * sitting at another depth would hide a different container.
     */
    private void closeOpPanelContainer() {
         tabbedPane.getParent().getParent().getParent().getParent().setVisible(false);
    }


    /**
     * Dispatches on a label string. A JButton source yields its name, "OK" or "Cancel", while a
     * source of any other class keeps "other class". The test compares exact classes against
     * okButton's class, so a JButton subclass would fall to the last branch.
     */
    public void actionPerformed(ActionEvent event) {
        String s = "other class";
        if ( event.getSource().getClass() == okButton.getClass() ) {
            s = ((JButton)event.getSource()).getName();
        }
        
        if ( s.equals("OK") ) {
            // FPS cannot be zero
            if ( fpsTextField.getText().isEmpty() || Integer.parseInt(fpsTextField.getText()) == 0 ) {
                JOptionPane.showMessageDialog(parent, "FPS can NOT be zero", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            if ( recordLengthTextField.getText().isEmpty() || Integer.parseInt(recordLengthTextField.getText()) == 0 ) {
                JOptionPane.showMessageDialog(parent, "Record buffer length can not be zero", "Error", JOptionPane.ERROR_MESSAGE);
                return;
            }
            // Record information
            optionInfo.setFpsControl(fpsControlCheckBox.isSelected());
            optionInfo.setFps(Integer.parseInt(fpsTextField.getText()));
            optionInfo.setRecAutoStop(autoStopCheckBox.isSelected());
            optionInfo.setRecLength(Integer.parseInt(recordLengthTextField.getText()));
            // Toogle mouse keyboard
            optionInfo.setToogleKeyboard(toogleKeyboardEventCheckBox.isSelected());
            optionInfo.setToogleMouse(toogleMouseEventCheckBox.isSelected());
            if ( stableKbCheckBox.isSelected() ) {
                optionInfo.setKeyboardMode(KeyboardMode.STABLE);
            } else {
                optionInfo.setKeyboardMode(KeyboardMode.NORMAL);
            }
            // The timeout is saved even when NORMAL mode is chosen, so re-enabling STABLE later
            // restores the same slider value.
            optionInfo.setRepeatKeyTimeout(timeoutSlider.getValue());
            // video quality
            if ( adjustVideo ) {
                // Low color maps to 1 and high color to 0; the group guarantees exactly one of
                // them applies.
                int iq = 0;
                if ( imageLowBtn.isSelected()) {
                    iq = 1;
                    optionInfo.setImageQuality(1);
                } else {
                    iq = 0;
                    optionInfo.setImageQuality(0);
                }
                // flag the image option only when the quality actually changed
                if ( iq != oldImageQuality ) {
                    // Example: a first OK with low color gives iq 1, which differs from 0, so the
                    // flag is set and 1 is remembered; a later OK with low again sets nothing.
                    // This code only ever sets the flag to true, never back to false.
                    oldImageQuality        = iq;
                    optionInfo.setImageOptionChanged(true);
                }
                // mouse mode
                if ( norRadioButton.isSelected() ) {
                    optionInfo.setMouseMode(MouseMode.NORMAL);
                } else if ( absRadioButton.isSelected() ) {
                    optionInfo.setMouseMode(MouseMode.ABSOLUTE);
                } else if ( smmRadioButton.isSelected() ) {
                    optionInfo.setMouseMode(MouseMode.SINGLE);
                }
            }
           
            // Each combo index stores a Locale, writes a number into m_nLanguage, reloads the
            // keyboard with it, and selects a radio button. Index 0 gives 1 and rb10, index 1
            // gives 3 and rb12, and indices 2 to 8 give 4 to 10 with rb13 to rb19. Indices 0, 1,
            // 5, 6 and 7 all store Locale.ENGLISH, so the Locale alone does not tell them apart.
            // Any other index, such as -1, changes nothing.
            switch ( kbLayoutComboBox.getSelectedIndex() ) {
            case 0 : 
                optionInfo.setKbLayout(Locale.ENGLISH);
                 video.kb.keyboard.m_nLanguage= 1;
                 video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                 video.kb.keyboard.rb10.setSelected(true);
                     break;
            case 1 :
                optionInfo.setKbLayout(Locale.ENGLISH);
                video.kb.keyboard.m_nLanguage= 3;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                video.kb.keyboard.rb12.setSelected(true);
                break;
            case 2 : 
                optionInfo.setKbLayout(Locale.JAPAN);
                video.kb.keyboard.m_nLanguage= 4;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                System.out.print("\noptionInfo.setKbLayout(Locale.JAPAN)");
                video.kb.keyboard.rb13.setSelected(true);
                break;
            case 3 : 
                optionInfo.setKbLayout(Locale.GERMANY);
                video.kb.keyboard.m_nLanguage= 5;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                System.out.print("\noptionInfo.setKbLayout(Locale.GERMANY)");
                video.kb.keyboard.rb14.setSelected(true);
                break;
            case 4 : 
                optionInfo.setKbLayout(Locale.FRENCH);
                video.kb.keyboard.m_nLanguage= 6;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                video.kb.keyboard.rb15.setSelected(true);
                break;
            case 5 : 
                optionInfo.setKbLayout(Locale.ENGLISH);
                video.kb.keyboard.m_nLanguage= 7;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                video.kb.keyboard.rb16.setSelected(true);
                break;
            case 6 : 
                optionInfo.setKbLayout(Locale.ENGLISH);
                video.kb.keyboard.m_nLanguage= 8;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                video.kb.keyboard.rb17.setSelected(true);
                break;
            case 7 : 
                optionInfo.setKbLayout(Locale.ENGLISH);  
                video.kb.keyboard.m_nLanguage= 9;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                video.kb.keyboard.rb18.setSelected(true);
                break;
            case 8 : 
                optionInfo.setKbLayout(Locale.UK);
                video.kb.keyboard.m_nLanguage= 10;
                video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                System.out.print("\noptionInfo.setKbLayout(Locale.UK)");
                video.kb.keyboard.rb19.setSelected(true);
                break;
          default : break;
          }

    
            // setNewLang and setVideoStreamSpeed are inherited and run only after a validated OK;
            // Cancel calls BackToCurrentLang and resotreVideoStreamSpeed instead.
            setNewLang();
            
            setVideoStreamSpeed();
                                         
            // video scale
            optionInfo.setImageScale(scaleSlider.getValue());
            // Window option
            optionInfo.setAutoResizeWindow(autoResizeCheckBox.isSelected());
            // This flag is raised on every accepted OK whether or not any value changed, unlike
            // the image-option flag above.
            optionInfo.setOptionChanged(true);
            // close option pane
            closeOpPanelContainer();      
        } else if ( s.equals("Cancel")) {
            // This branch writes no OptionInfo field itself; it calls the two inherited methods
            // and then hides the window the same way OK does.
            BackToCurrentLang();
            resotreVideoStreamSpeed();
            closeOpPanelContainer();
        } else { // stable keyboard checkbox
            // Only the repeat-key checkbox is handled here, applying the same enable rule for the
            // slider as processOptionInfo.
            if ( s.equals("other class") && (event.getSource() == stableKbCheckBox) ) {
                if ( stableKbCheckBox.isSelected() ) {
                    timeoutSlider.setEnabled(true);
                } else {
                    timeoutSlider.setEnabled(false);
                }
            }
        }
    }

    
    @Override
    public void windowActivated(WindowEvent event) { }
    @Override
    public void windowClosed(WindowEvent event) { }
    @Override
    public void windowClosing(WindowEvent event) {
        // Closing from the title bar disposes the frame, whereas OK and Cancel only hide an
        // ancestor container.
        this.dispose();
    }
    @Override
    public void windowDeactivated(WindowEvent event) { }
    @Override
    public void windowDeiconified(WindowEvent event) { }
    @Override
    public void windowIconified(WindowEvent event) { }
    @Override
    public void windowOpened(WindowEvent event) { }

    /**
     * Only the tabbed pane is registered, so the cast holds; focus moves to the pane after each
     * tab switch.
     */
    public void stateChanged(ChangeEvent event) {
        ((JTabbedPane)event.getSource()).requestFocus();
    }

    public void keyPressed(KeyEvent event) {}
    public void keyReleased(KeyEvent event) {}
    /**
     * Registered on both numeric fields. getText still holds the text before the typed character,
     * so a keystroke is consumed once two characters are present; typing 1, 2, 3 leaves "12".
     */
    public void keyTyped(KeyEvent event) {
        if ( ((JTextField)event.getSource()).getText().length() > 1 ) {
            event.consume();
        }
    }

}
