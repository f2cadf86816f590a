/*
 * Builds a Swing options window for an OptionInfo and copies its settings in and out. The window
 * covers recording auto-stop, display scale, compression mode, image quality, mouse and keyboard
 * input, keyboard layout and window auto-resize, plus language and video-stream tabs whose panels
 * are not declared in this class. The constructor lays out the tabs, then processOptionInfo copies
 * the stored settings into the controls, and reloadText replaces the English literals with strings
 * from a resource bundle. The OK branch of actionPerformed checks the two numeric fields, writes
 * every control back into optionInfo, reloads the keyboard layout of the RemoteVideo passed in,
 * marks the options changed and hides the window. optionInfo is written only from that OK branch;
 * Cancel and window closing leave it untouched.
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
import java.util.ResourceBundle;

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
import javax.swing.SwingConstants;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.bean.YUVMode;
import tw.com.obterel.ikvm.util.NumberOnlyKeyAdapter;

/**
 * One object acts as its own listener for everything. It handles key events from the two numeric
 * fields, window events for closing, actions from OK, Cancel and the repeat-key checkbox, and
 * change events from tab switches.
 */
public class AST2050OptionFrame extends OptionFrame implements KeyListener, WindowListener, ActionListener,
        ChangeListener
{
    /**
     * With adjustVideo true the tabs are Display, Input, Language Settings, Window and Video
     * Stream Control at indices 0 to 4. Without it the Display tab is never added, so every later
     * tab sits one index lower; changeUILanguage and reloadText set titles by index.
     */
    private JTabbedPane tabbedPane;

    private JPanel videoPanel;
    private JPanel fpsControlPanel;
    private JCheckBox fpsControlCheckBox;
    /**
     * Read as an integer only on OK, which rejects it when empty or zero. keyTyped drops further
     * typed characters once two are present.
     */
    private JTextField fpsTextField;
    private JLabel fpsUnitLabel;

    private JPanel recordPanel;
    private JCheckBox autoStopCheckBox;
    /**
     * Holds the auto-stop length in minutes; processOptionInfo disables it while optionInfo
     * reports a recording in progress.
     */
    private JTextField recordLengthTextField;
    private JLabel recordUnitLabel;

    private JPanel compressionPanel;
    /**
     * This group and every compression, quality and mouse-mode control below stay null unless
     * adjustVideo is true.
     */
    private ButtonGroup qualityModeButtonGroup;
    private JRadioButton yuv420RadioButton;
    private JRadioButton yuv444RadioButton;

    private JPanel qualityPanel;
    private JLabel qualityLowLabel;
    private JLabel qualityHighLabel;
    /**
     * Spans 0 to 11 with no ticks or labels painted; its start value is replaced by
     * processOptionInfo.
     */
    private JSlider qualitySlider;

    private JPanel scalePanel;
    private JLabel scaleLowLabel;
    private JLabel scaleHighLabel;
    private JSlider scaleSlider;
    private JPanel inputPanel;

    private JPanel tooglePanel;
    private JCheckBox toogleMouseEventCheckBox;
    private JCheckBox toogleKeyboardEventCheckBox;

    private JPanel mouseModePanel;
    private ButtonGroup mouseModeButtonGroup;
    private JRadioButton absRadioButton;
    private JRadioButton norRadioButton;
    private JRadioButton smmRadioButton;

    private JPanel keyboardModePanel;
    private JLabel kbLayoutLabel;
    private JCheckBox stableKbCheckBox;
    private JLabel warningLabel;
    /**
     * Spans 0 to 1000. It is enabled only while stableKbCheckBox is selected, and its value goes
     * to setRepeatKeyTimeout on OK.
     */
    private JSlider timeoutSlider;
    /**
     * Maps slider positions 0, 500 and 1000 to their tick labels. It is kept as a field so
     * reloadText can put localized labels under the same keys.
     */
    private Hashtable LabelTable;

    private JPanel buttonPanel;
    private JButton okButton;
    private JButton cancelButton;

    /**
     * Built with this frame and optionInfo and handed out through getSettingPane; this class never
     * adds it to its own layout.
     */
    private SettingPanel settingPane;

    private JPanel windowPanel;
    private JCheckBox autoResizeCheckBox;

    /**
     * The OK branch reaches through video.kb.keyboard to switch keyboard layouts, so it must be
     * non-null whenever OK is pressed with a layout index from 0 to 8 selected.
     */
    public RemoteVideo video;

    public AST2050OptionFrame(
            JFrame frame,
            InfoRepository repository,
            OptionInfo optionInfo,
            boolean adjustVideo,
            RemoteVideo video)
    {
        // Fields used below but not declared here, such as optionInfo, adjustVideo, parent,
        // kbLayoutComboBox, languageTabPanel and videoStreamCtrlTabPanel, must be ready once this
        // call returns.
        super(frame, repository, optionInfo, adjustVideo);

        this.video = video;

        // Tooggle Event
        toogleMouseEventCheckBox = new JCheckBox("Enable Mouse Input");
        // Both toggles are created outside the adjustVideo branch because processOptionInfo,
        // actionPerformed and reloadText use them unconditionally, even when the mouse toggle is
        // never shown.
        toogleKeyboardEventCheckBox = new JCheckBox("Enable Keyboard Input");

        tooglePanel = new JPanel(new GridLayout(2, 1));
        tooglePanel.setBorder(BorderFactory.createTitledBorder(tooglePanel.getBorder(),
                "Toogle Event", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION));

        // Two rows: mouse settings, added only with adjustVideo, and keyboard settings, always
        // added.
        inputPanel = new JPanel(new GridLayout(2, 1));

        tabbedPane = new JTabbedPane(JTabbedPane.TOP, JTabbedPane.SCROLL_TAB_LAYOUT);
        // Each tab switch calls stateChanged, which moves focus to the tabbed pane.
        tabbedPane.addChangeListener(this);

        // FPS Controller
        fpsControlCheckBox = new JCheckBox("Enable FPS control");
        fpsTextField = new JTextField(2);
        fpsTextField.addKeyListener(this);
        // Both key listeners see every key on the field. This frame's keyTyped consumes keys once
        // two characters are present.
        fpsTextField.addKeyListener(NumberOnlyKeyAdapter.getInstance());
        fpsTextField.setHorizontalAlignment(SwingConstants.RIGHT);

        fpsUnitLabel = new JLabel("frame per second (FPS)", SwingConstants.LEFT);

        fpsControlPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        fpsControlPanel.add(fpsControlCheckBox);
        fpsControlPanel.add(fpsTextField);
        fpsControlPanel.add(fpsUnitLabel);
        // The titled border wraps the panel's current border. reloadText later casts each such
        // border to TitledBorder, which holds because it is created here or in changeUILanguage.
        fpsControlPanel.setBorder(BorderFactory.createTitledBorder(fpsControlPanel.getBorder(),
                "Performance", TitledBorder.DEFAULT_JUSTIFICATION,
                TitledBorder.DEFAULT_POSITION));

        // Auto-stop recording

        autoStopCheckBox = new JCheckBox("Enable auto stop after");

        recordLengthTextField = new JTextField(2);
        recordLengthTextField.addKeyListener(this);
        recordLengthTextField.addKeyListener(NumberOnlyKeyAdapter.getInstance());
        recordLengthTextField.setHorizontalAlignment(SwingConstants.RIGHT);

        recordUnitLabel = new JLabel("minute(s)", SwingConstants.LEFT);

        recordPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        recordPanel.add(autoStopCheckBox);
        recordPanel.add(recordLengthTextField);
        recordPanel.add(recordUnitLabel);
        recordPanel.setBorder(
                BorderFactory.createTitledBorder(recordPanel.getBorder(), "Recording Time",
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

        // Image Scale
        scaleLowLabel = new JLabel("Low", SwingConstants.CENTER);
        scaleHighLabel = new JLabel("High", SwingConstants.CENTER);

        // Starts at 100 with major and minor spacing of 25, so ticks and painted labels fall at
        // 25, 50, 75 and 100; processOptionInfo overwrites the start value.
        scaleSlider = new JSlider(JSlider.HORIZONTAL, 25, 100, 100);
        scaleSlider.setMajorTickSpacing(25);
        scaleSlider.setMinorTickSpacing(25);
        scaleSlider.setPaintLabels(true);
        scaleSlider.setPaintTicks(true);

        // The slider's font is what its painted number labels use.
        Font sFont = new Font("Serif", Font.PLAIN, 12);
        scaleSlider.setFont(sFont);

        scalePanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        scalePanel.add(scaleLowLabel);
        scalePanel.add(scaleSlider);
        scalePanel.add(scaleHighLabel);
        scalePanel.setBorder(
                BorderFactory.createTitledBorder(scalePanel.getBorder(), "Display Scale",
                        TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

        // Four rows: recording and scale always, compression and quality only with adjustVideo.
        // The panel itself becomes a tab only inside that branch.
        videoPanel = new JPanel(new GridLayout(4, 1));

        videoPanel.add(recordPanel);
        videoPanel.add(scalePanel);

        // The compression, quality and mouse controls exist only when adjustVideo is true and stay
        // null otherwise. processOptionInfo, actionPerformed, reloadText and changeUILanguage check
        // adjustVideo before touching them.
        if (adjustVideo)
        {
            yuv420RadioButton = new JRadioButton("Normal Mode", false);
            yuv444RadioButton = new JRadioButton("Enhanced Text Mode", false);

            qualityModeButtonGroup = new ButtonGroup();
            qualityModeButtonGroup.add(yuv420RadioButton);
            qualityModeButtonGroup.add(yuv444RadioButton);

            compressionPanel = new JPanel(new GridLayout(2, 1));
            compressionPanel.add(yuv420RadioButton);
            compressionPanel.add(yuv444RadioButton);
            compressionPanel.setBorder(
                    BorderFactory.createTitledBorder(compressionPanel.getBorder(), "Compression",
                            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

            qualityLowLabel = new JLabel("Low", SwingConstants.CENTER);
            qualityHighLabel = new JLabel("High", SwingConstants.CENTER);

            // quality setting
            qualitySlider = new JSlider(SwingConstants.HORIZONTAL, 0, 11, 0);
            qualityPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
            qualityPanel.add(qualityLowLabel);
            qualityPanel.add(qualitySlider);
            qualityPanel.add(qualityHighLabel);
            qualityPanel.setBorder(
                    BorderFactory.createTitledBorder(qualityPanel.getBorder(), "Image Quality",
                            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

            videoPanel.add(compressionPanel);
            videoPanel.add(qualityPanel);

            // The Display tab is added here only, which is why tab indices depend on adjustVideo.
            tabbedPane.addTab("Display", videoPanel);

            // Mouse setting
            absRadioButton = new JRadioButton("Absolute Mouse (Windows)", false);
            norRadioButton = new JRadioButton("Relative Mouse (Linux)", false);
            smmRadioButton = new JRadioButton("Single Mouse", false);

            // The group keeps at most one mouse mode selected and starts with none. If
            // optionInfo's mode matches no case, nothing gets selected, and OK then leaves the
            // stored mouse mode unchanged.
            mouseModeButtonGroup = new ButtonGroup();
            mouseModeButtonGroup.add(absRadioButton);
            mouseModeButtonGroup.add(norRadioButton);
            mouseModeButtonGroup.add(smmRadioButton);

            mouseModePanel = new JPanel(new GridLayout(3, 1));
            mouseModePanel.add(toogleMouseEventCheckBox);
            mouseModePanel.add(absRadioButton);
            mouseModePanel.add(norRadioButton);
            mouseModePanel.add(smmRadioButton);
            mouseModePanel.setBorder(
                    BorderFactory.createTitledBorder(mouseModePanel.getBorder(), "Mouse Settings",
                            TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

            inputPanel.add(mouseModePanel);
        }

        stableKbCheckBox = new JCheckBox("Repeat Key timeout");
        // Toggling this checkbox reaches the last branch of actionPerformed, which enables or
        // disables timeoutSlider to match.
        stableKbCheckBox.addActionListener(this);
        keyboardModePanel = new JPanel(new GridBagLayout());
        // With snap-to-ticks and a minor spacing of 100, a released value moves to the nearest
        // multiple of 100. For example, 430 settles on 400 and 460 on 500.
        timeoutSlider = new JSlider(SwingConstants.HORIZONTAL, 0, 1000, 0);
        timeoutSlider.setMajorTickSpacing(500);
        timeoutSlider.setMinorTickSpacing(100);
        timeoutSlider.setPaintTicks(true);

        LabelTable = new Hashtable();
        LabelTable.put(new Integer(0), new JLabel("0ms"));
        LabelTable.put(new Integer(500), new JLabel("500ms"));
        LabelTable.put(new Integer(1000), new JLabel("1000ms"));
        // The custom table replaces the default numeric labels, so only positions 0, 500 and 1000
        // are labeled.
        timeoutSlider.setLabelTable(LabelTable);
        timeoutSlider.setPaintLabels(true);
        timeoutSlider.setSnapToTicks(true);
        timeoutSlider.setPreferredSize(new Dimension(150, 20));

        // One constraints object is reused, and GridBagLayout copies the constraints on each add,
        // so later changes do not move earlier components. The grid ends as the keyboard toggle at
        // (0,0) by default relative placement, label and combo box on row 1, and repeat-key
        // checkbox and slider on row 2.
        GridBagConstraints gridBagConstraints = new GridBagConstraints();
        gridBagConstraints.insets.top = 3;
        gridBagConstraints.insets.bottom = 3;
        gridBagConstraints.insets.left = 3;
        gridBagConstraints.insets.right = 3;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        keyboardModePanel.add(toogleKeyboardEventCheckBox, gridBagConstraints);

        kbLayoutLabel = new JLabel("Keyboard layout");

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;
        keyboardModePanel.add(kbLayoutLabel, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.gridy = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;

        // The selected index of this combo box drives the layout switch in actionPerformed.
        keyboardModePanel.add(kbLayoutComboBox, gridBagConstraints);

        gridBagConstraints.gridx = 0;
        gridBagConstraints.gridy = 2;
        gridBagConstraints.anchor = GridBagConstraints.LINE_END;

        keyboardModePanel.add(stableKbCheckBox, gridBagConstraints);

        gridBagConstraints.gridx = 1;
        gridBagConstraints.anchor = GridBagConstraints.LINE_START;
        // Fill and vertical weight are set only before the last add, so only the timeout slider
        // stretches.
        gridBagConstraints.fill = GridBagConstraints.BOTH;
        gridBagConstraints.weighty = 1.0;
        keyboardModePanel.add(timeoutSlider, gridBagConstraints);

        keyboardModePanel.setBorder(
                BorderFactory.createTitledBorder(keyboardModePanel.getBorder(), "Keyboard Settings",
                                TitledBorder.DEFAULT_JUSTIFICATION,
                                TitledBorder.DEFAULT_POSITION));

        // GridLayout ignores the BorderLayout.CENTER name, so the panel just takes the next grid
        // cell.
        inputPanel.add(BorderLayout.CENTER, keyboardModePanel);
        tabbedPane.addTab("Input", inputPanel);

        okButton = new JButton("OK");
        cancelButton = new JButton("Cancel");

        // actionPerformed dispatches on these names rather than on the visible text, so relabeling
        // in reloadText or changeUILanguage does not change which branch runs.
        okButton.setName("OK");
        cancelButton.setName("Cancel");
        okButton.addActionListener(this);
        cancelButton.addActionListener(this);

        buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
        buttonPanel.add(okButton);
        buttonPanel.add(cancelButton);

        settingPane = new SettingPanel(frame, this, optionInfo);

        tabbedPane.addTab("Language Settings", languageTabPanel);

        autoResizeCheckBox = new JCheckBox("Auto-resize window");
        windowPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
        windowPanel.add(autoResizeCheckBox);
        tabbedPane.addTab("Window", windowPanel);
        tabbedPane.addTab("Video Stream Control", videoStreamCtrlTabPanel);
        // Runs before pack so sizes are measured with the loaded values; every control it touches
        // has to exist by this point.
        processOptionInfo();

        add(BorderLayout.NORTH, tabbedPane);
        add(BorderLayout.SOUTH, buttonPanel);

        pack();
        // A null reference component centers the window on the screen.
        setLocationRelativeTo(null);
        this.addWindowListener(this);
        setAlwaysOnTop(true);
        this.setResizable(false);

        // Replaces the literal English texts set above with bundle strings and packs again,
        // because the new text can change sizes.
        reloadText();
    }

    /**
     * langInfo is a string table indexed by position, and the highest index read is 112, so it
     * needs at least 113 entries or an ArrayIndexOutOfBoundsException follows. Borders are rebuilt
     * on a null base, replacing the constructor's. The method ends by showing the language tab and
     * repacking.
     */
    public void changeUILanguage(String[] langInfo)
    {
        scalePanel.setBorder(
                BorderFactory.createTitledBorder(null, langInfo[67], TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION));

        if (adjustVideo)
        {
            mouseModePanel.setBorder(
                    BorderFactory.createTitledBorder(null, langInfo[55], TitledBorder.DEFAULT_JUSTIFICATION,
                            TitledBorder.DEFAULT_POSITION));
        }
        keyboardModePanel.setBorder(
                BorderFactory.createTitledBorder(null, langInfo[59], TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION));

        if (adjustVideo)
        {
            qualityPanel.setBorder(
                    BorderFactory.createTitledBorder(null, langInfo[26], TitledBorder.DEFAULT_JUSTIFICATION,
                            TitledBorder.DEFAULT_POSITION));
        }
        langSelectionPanel.setBorder(
                BorderFactory.createTitledBorder(null, langInfo[40], TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION));
        fpsControlPanel.setBorder(
                BorderFactory.createTitledBorder(null, langInfo[62], TitledBorder.DEFAULT_JUSTIFICATION,
                        TitledBorder.DEFAULT_POSITION));
        recordPanel.setBorder(BorderFactory.createTitledBorder(null, langInfo[65],
                TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));

        scaleLowLabel.setText(langInfo[27]);
        scaleHighLabel.setText(langInfo[28]);

        stableKbCheckBox.setText(langInfo[24]);

        okButton.setText(langInfo[42]);
        cancelButton.setText(langInfo[49]);

        // Titles are set by position; index 3 gets a fixed English title rather than an entry from
        // langInfo.
        tabbedPane.setTitleAt(0, langInfo[61]);
        tabbedPane.setTitleAt(1, langInfo[19]);
        tabbedPane.setTitleAt(2, langInfo[40]);
        tabbedPane.setTitleAt(3, "Window");
        // Selecting the language tab keeps it in view after a language switch, whichever tab the
        // titles above were set on.
        tabbedPane.setSelectedComponent(languageTabPanel);

        langLabel.setText(langInfo[40]);

        recordUnitLabel.setText(langInfo[48]);

        if (adjustVideo)
        {
            absRadioButton.setText(langInfo[56]);
            norRadioButton.setText(langInfo[57]);
        }

        toogleMouseEventCheckBox.setText(langInfo[58]);
        toogleKeyboardEventCheckBox.setText(langInfo[60]);

        fpsControlCheckBox.setText(langInfo[63]);
        fpsUnitLabel.setText(langInfo[64]);

        autoStopCheckBox.setText(langInfo[66]);
        autoResizeCheckBox.setText(langInfo[112]);

        if (adjustVideo)
        {
            yuv420RadioButton.setText(langInfo[92]);
            yuv444RadioButton.setText(langInfo[93]);
        }
        setTitle(langInfo[45]);
        pack();
    }

    /**
     * Set the data of option frame from the option info, also used for other class.
     */
    public void processOptionInfo()
    {
        // Only the controls are written here, never optionInfo, so it can be called again to
        // refresh the frame from stored settings.
        fpsControlCheckBox.setSelected(optionInfo.isFpsControl());
        fpsTextField.setText(Integer.toString(optionInfo.getFps()));

        // While recording, the auto-stop controls are disabled but still show the stored values,
        // and OK writes those values back unchanged.
        autoStopCheckBox.setEnabled(!optionInfo.isRecording());
        recordLengthTextField.setEnabled(!optionInfo.isRecording());
        autoStopCheckBox.setSelected(optionInfo.isRecAutoStop());
        recordLengthTextField.setText(
                Integer.toString(optionInfo.getRecLength()));

        toogleKeyboardEventCheckBox.setSelected(optionInfo.isToogleKeyboard());
        toogleMouseEventCheckBox.setSelected(optionInfo.isToogleMouse());

        // The slider always receives the stored timeout and is enabled only in STABLE mode.
        // setSelected fires no ActionEvent, so the checkbox branch of actionPerformed does not run
        // and the enabled state has to be set here.
        if (optionInfo.getKeyboardMode() == KeyboardMode.STABLE)
        {
            stableKbCheckBox.setSelected(true);
            timeoutSlider.setValue(optionInfo.getRepeatKeyTimeout());
            timeoutSlider.setEnabled(true);
        }
        else
        {
            stableKbCheckBox.setSelected(false);
            timeoutSlider.setValue(optionInfo.getRepeatKeyTimeout());
            timeoutSlider.setEnabled(false);
        }

        scaleSlider.setValue(optionInfo.getImageScale());

        // Compression, quality and mouse controls exist only in this mode.
        if (adjustVideo)
        {
            qualitySlider.setValue(optionInfo.getImageQuality());

            // An enum value with no case here leaves the radio group's previous selection in
            // place.
            switch (optionInfo.getYuvMode())
            {
                case YUV420:
                    yuv420RadioButton.setSelected(true);
                    break;
                case YUV444:
                    yuv444RadioButton.setSelected(true);
                    break;
            }

            switch (optionInfo.getMouseMode())
            {
                case ABSOLUTE:
                    absRadioButton.setSelected(true);
                    break;
                case NORMAL:
                    norRadioButton.setSelected(true);
                    break;
                case SINGLE:
                    smmRadioButton.setSelected(true);
                    break;
            }
        }
        autoResizeCheckBox.setSelected(optionInfo.isAutoResizeWindow());
    }

    /**
     * @return the tabbed pane of this option frame.
     */
    public JTabbedPane getTabbedPane()
    {
        return tabbedPane;
    }

    public JPanel getButtonPane()
    {
        // Returns the bottom panel that holds the OK and Cancel buttons.
        return buttonPanel;
    }

    public SettingPanel getSettingPane()
    {
        // Returns the SettingPanel built in the constructor with this frame and optionInfo.
        return settingPane;
    }

    /**
     * Hides the fourth ancestor of the tabbed pane. In a Swing top-level window the chain runs
     * content pane, layered pane, root pane, window, so with the tabbed pane added directly to
     * this frame the frame itself is hidden rather than disposed. A different nesting hides a
     * different container.
     */
    private void closeOpPanelContainer()
    {
        tabbedPane.getParent().getParent().getParent().getParent().setVisible(false);
    }

    public void reloadText()
    {
        // The one-argument getBundle uses the default locale, and a missing bundle or key throws
        // MissingResourceException.
        ResourceBundle bundle = ResourceBundle.getBundle(
                "tw.com.obterel.ikvm.impl.huawei.bundle.OptionFrameStrings");

        setTitle(bundle.getString("title"));

        // Titles are set by index, as in changeUILanguage.
        tabbedPane.setTitleAt(0, bundle.getString("tab.display"));
        tabbedPane.setTitleAt(1, bundle.getString("tab.input"));
        tabbedPane.setTitleAt(2, bundle.getString("tab.Video"));
        ((TitledBorder) recordPanel.getBorder()).setTitle(bundle.getString("panel.recTime"));
        ((TitledBorder) scalePanel.getBorder()).setTitle(bundle.getString("panel.displayScale"));

        ((TitledBorder) recordPanel.getBorder()).setTitle(bundle.getString("panel.recTime"));

        ((TitledBorder) recordPanel.getBorder()).setTitle(bundle.getString("panel.recTime"));
        if (adjustVideo)
        {
            ((TitledBorder) compressionPanel.getBorder()).setTitle(bundle.getString("panel.compression"));
            ((TitledBorder) qualityPanel.getBorder()).setTitle(bundle.getString("panel.imageQuality"));
        }

        autoStopCheckBox.setText(bundle.getString("checkBox.autoStop.prefix"));
        recordUnitLabel.setText(bundle.getString("checkBox.autoStop.suffix"));

        if (adjustVideo)
        {
            qualityLowLabel.setText(bundle.getString("slider.imageQuality.low"));
            qualityHighLabel.setText(bundle.getString("slider.imageQuality.high"));
            yuv420RadioButton.setText(bundle.getString("radioButton.normalMode"));
            yuv444RadioButton.setText(bundle.getString("radioButton.enhancedTextMode"));
        }

        scaleLowLabel.setText(bundle.getString("slider.displayScale.low"));
        scaleHighLabel.setText(bundle.getString("slider.displayScale.high"));

        if (adjustVideo)
        {
            ((TitledBorder) mouseModePanel.getBorder()).setTitle(bundle.getString("panel.mouseSettings"));
        }
        toogleMouseEventCheckBox.setText(bundle.getString("checkBox.enableMouseInput"));

        ((TitledBorder) keyboardModePanel.getBorder()).setTitle(
                bundle.getString("panel.keyboardSettings"));
        toogleKeyboardEventCheckBox.setText(bundle.getString("checkBox.enableKeyboardInput"));
        stableKbCheckBox.setText(bundle.getString("checkBox.enableRepeatKey"));

        ((TitledBorder) videoStreamCtrlTabPanel.getBorder()).setTitle(bundle.getString("panel.flowControl"));
        enableLanFlowCtrl.setText(bundle.getString("checkBox.enableFlowControl"));
        lanSpeedLabel.setText(bundle.getString("comboBox.speed"));
        okButton.setText(bundle.getString("button.ok"));
        cancelButton.setText(bundle.getString("button.cancel"));

        // The unit suffix is appended to each tick label, so position 500 shows "500" followed by
        // the unit. The new labels go under the same Integer keys, replacing the old ones, and
        // setLabelTable is called again so the slider picks them up.
        String unitText = bundle.getString("slider.unit");
        LabelTable.put(new Integer(0), new JLabel("0" + unitText));
        LabelTable.put(new Integer(500), new JLabel("500" + unitText));
        LabelTable.put(new Integer(1000), new JLabel("1000" + unitText));
        timeoutSlider.setLabelTable(LabelTable);

        // Localized text can change component widths, so the frame is repacked.
        pack();
    }

    public void actionPerformed(ActionEvent ae)
    {
        // buttonName stays at this marker unless the source's runtime class is exactly JButton;
        // then it becomes the component name. Clicking OK yields "OK", while a click on
        // stableKbCheckBox, a JCheckBox, keeps the marker and reaches the last branch.
        String buttonName = "other class";

        if (ae.getSource().getClass() == okButton.getClass())
        {
            buttonName = ((JButton) (ae.getSource())).getName();
        }

        if (buttonName.equals("OK"))
        {
            // Both fields are checked before any setter runs, so a rejected entry leaves
            // optionInfo untouched and the frame open. An empty field counts as zero.
            if (fpsTextField.getText().isEmpty() || Integer.parseInt(fpsTextField.getText()) == 0)
            {
                JOptionPane.showMessageDialog(parent, "FPS can NOT be zero", "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            if (recordLengthTextField.getText().isEmpty() || Integer.parseInt(recordLengthTextField.getText()) == 0)
            {
                JOptionPane.showMessageDialog(parent, "Record buffer length can not be zero", "Error",
                        JOptionPane.ERROR_MESSAGE);
                return;
            }

            // Both checks have passed by here, so each field is parsed again and written without
            // further checks.
            optionInfo.setFpsControl(fpsControlCheckBox.isSelected());
            optionInfo.setFps(Integer.parseInt(fpsTextField.getText()));
            optionInfo.setRecAutoStop(autoStopCheckBox.isSelected());
            optionInfo.setRecLength(Integer.parseInt(recordLengthTextField.getText()));

            optionInfo.setToogleKeyboard(toogleKeyboardEventCheckBox.isSelected());
            optionInfo.setToogleMouse(toogleMouseEventCheckBox.isSelected());

            if (stableKbCheckBox.isSelected())
            {
                optionInfo.setKeyboardMode(KeyboardMode.STABLE);
            }
            else
            {
                optionInfo.setKeyboardMode(KeyboardMode.NORMAL);
            }
            // The timeout is stored in both keyboard modes, so the slider value survives while
            // repeat-key is off.
            optionInfo.setRepeatKeyTimeout(timeoutSlider.getValue());

            if (adjustVideo)
            {
                int newQuality = qualitySlider.getValue();
                // The old quality is read before the setter overwrites it, so the comparison below
                // sees the previous value.
                int oldQuality = optionInfo.getImageQuality();
                optionInfo.setImageQuality(qualitySlider.getValue());

                YUVMode yuvMode = null;
                // The old YUV mode is captured for the same reason before either setter runs.
                YUVMode oldYuvMode = optionInfo.getYuvMode();
                if (yuv420RadioButton.isSelected())
                {
                    yuvMode = YUVMode.YUV420;
                    optionInfo.setYuvMode(YUVMode.YUV420);
                }
                else
                {
                    if (yuv444RadioButton.isSelected())
                    {
                        yuvMode = YUVMode.YUV444;
                        optionInfo.setYuvMode(YUVMode.YUV444);
                    }
                }

                // This block only ever sets the flag to true and never clears it. A change from
                // quality 5 to 7 sets it at once; quality 5 to 5 with YUV420 to YUV444 sets it
                // through the mode comparison.
                if ((newQuality != oldQuality))
                {
                    optionInfo.setImageOptionChanged(true);
                }
                else if (!(yuvMode.equals(oldYuvMode)))
                {
                    optionInfo.setImageOptionChanged(true);
                }

                // If none of the three radio buttons is selected, the stored mouse mode stays as
                // it was.
                if (norRadioButton.isSelected())
                {
                    optionInfo.setMouseMode(MouseMode.NORMAL);
                }
                else if (absRadioButton.isSelected())
                {
                    optionInfo.setMouseMode(MouseMode.ABSOLUTE);
                }
                else if (smmRadioButton.isSelected())
                {
                    optionInfo.setMouseMode(MouseMode.SINGLE);
                }
            }
            // set keyboard layout base on selected index in kbLayoutComboBox
            switch (kbLayoutComboBox.getSelectedIndex())
            {

                // Each case stores a Locale in optionInfo, sets m_nLanguage, loads that layout
                // through loadKeyboard and selects the matching radio button on video.kb.keyboard.
                // Indices 0, 1, 5, 6 and 7 all store Locale.ENGLISH, with m_nLanguage 1, 3, 7, 8
                // and 9, so the locale alone does not identify the chosen layout.
                case 0:
                    optionInfo.setKbLayout(Locale.ENGLISH);
                    video.kb.keyboard.m_nLanguage = 1;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    video.kb.keyboard.rb10.setSelected(true);
                    break;

                case 1:
                    optionInfo.setKbLayout(Locale.ENGLISH);
                    video.kb.keyboard.m_nLanguage = 3;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    video.kb.keyboard.rb12.setSelected(true);
                    break;

                case 2:
                    optionInfo.setKbLayout(Locale.JAPAN);
                    video.kb.keyboard.m_nLanguage = 4;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    // Writes a trace line to standard output; the GERMANY and UK cases do the
                    // same.
                    System.out.print("\noptionInfo.setKbLayout(Locale.JAPAN)");

                    video.kb.keyboard.rb13.setSelected(true);
                    break;

                case 3:
                    optionInfo.setKbLayout(Locale.GERMANY);
                    video.kb.keyboard.m_nLanguage = 5;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    System.out.print("\noptionInfo.setKbLayout(Locale.GERMANY)");

                    video.kb.keyboard.rb14.setSelected(true);
                    break;

                case 4:
                    optionInfo.setKbLayout(Locale.FRENCH);
                    video.kb.keyboard.m_nLanguage = 6;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);

                    video.kb.keyboard.rb15.setSelected(true);
                    break;

                case 5:
                    optionInfo.setKbLayout(Locale.ENGLISH);
                    video.kb.keyboard.m_nLanguage = 7;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    video.kb.keyboard.rb16.setSelected(true);
                    break;

                case 6:
                    optionInfo.setKbLayout(Locale.ENGLISH);
                    video.kb.keyboard.m_nLanguage = 8;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    video.kb.keyboard.rb17.setSelected(true);
                    break;

                case 7:
                    optionInfo.setKbLayout(Locale.ENGLISH);
                    video.kb.keyboard.m_nLanguage = 9;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    video.kb.keyboard.rb18.setSelected(true);
                    break;

                case 8:
                    optionInfo.setKbLayout(Locale.UK);
                    video.kb.keyboard.m_nLanguage = 10;
                    video.kb.keyboard.loadKeyboard(video.kb.keyboard.m_nLanguage);
                    System.out.print("\noptionInfo.setKbLayout(Locale.UK)");

                    video.kb.keyboard.rb19.setSelected(true);
                    break;

                // No selection, index -1, or any index above 8 lands here and changes neither
                // optionInfo's layout nor the keyboard.
                default:
                    break;
            }

            // These two calls, not declared in this class, run after the layout switch and before
            // the final fields are written.
            setNewLang();
            setVideoStreamSpeed();
            optionInfo.setImageScale(scaleSlider.getValue());
            optionInfo.setAutoResizeWindow(autoResizeCheckBox.isSelected());
            // The change flag is raised only after every field above has been written.
            optionInfo.setOptionChanged(true);
            closeOpPanelContainer();
        }
        else if (buttonName.equals("Cancel"))
        {
            // Nothing is written to optionInfo here. The controls keep the user's unsaved edits
            // until processOptionInfo refills them.
            BackToCurrentLang();// cancel keeps the current language
            resotreVideoStreamSpeed();
            closeOpPanelContainer();
        }
        else if (buttonName.equals("other class") && ae.getSource() == stableKbCheckBox)
        {
            // The timeout slider follows the checkbox live, matching what processOptionInfo sets
            // when loading.
            if (stableKbCheckBox.isSelected())
            {
                timeoutSlider.setEnabled(true);
            }
            else
            {
                timeoutSlider.setEnabled(false);
            }
        }
    }

    public void windowActivated(WindowEvent we)
    {
    }

    public void windowClosed(WindowEvent we)
    {
    }

    /**
     * The window's close control disposes the frame, while OK and Cancel only hide it. This path
     * also skips Cancel's calls that restore the language and the stream speed.
     */
    public void windowClosing(WindowEvent we)
    {
        this.dispose();
    }

    public void windowDeactivated(WindowEvent we)
    {
    }

    public void windowDeiconified(WindowEvent we)
    {
    }

    public void windowIconified(WindowEvent we)
    {
    }

    public void windowOpened(WindowEvent we)
    {
    }

    /**
     * Only tabbedPane registers this listener, so the cast always holds; each tab switch moves
     * keyboard focus to the tab strip.
     */
    public void stateChanged(ChangeEvent ce)
    {
        ((JTabbedPane) ce.getSource()).requestFocus();
    }

    public void keyPressed(KeyEvent ke)
    {
    }

    public void keyReleased(KeyEvent ke)
    {
    }

    /**
     * Only the two numeric fields register this listener, so the cast holds. The length is checked
     * before the typed character is inserted: with "1" a second key is accepted, while with "12"
     * the length of 2 exceeds 1 and the third key is consumed.
     */
    public void keyTyped(KeyEvent ke)
    {
        // limit the text fields to two characters
        if (((JTextField) ke.getSource()).getText().length() > 1)
        {
            ke.consume();
        }
    }

}
