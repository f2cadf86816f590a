/*
 * Builds a settings panel with an export button, an import path field with its own browse button,
 * and Default and Apply buttons, all handled by one actionPerformed method. Both browse buttons
 * share one JFileChooser, and its dialog type records whether an approved file is saved to or
 * chosen for loading. The chooser is hosted in a plain frame normally, or in an internal frame
 * inside the viewer's video pane while a full-screen window is active. selectedFile holds the file
 * that Apply loads; it starts as the option's default setting file and changes on import or on
 * Default.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GraphicsEnvironment;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.border.TitledBorder;

import tw.com.obterel.ikvm.bean.OptionInfo;

public class SettingPanel extends JPanel implements KeyListener, ActionListener, MouseListener
{
	private JPanel basePane;
	
	private JPanel topPane;
	private JPanel middlePane;
	private JPanel buttomPane;
	
	private JLabel exportLabel;
	private JButton exportButton;

	private JTextField importTextField;
	private JButton importButton;

	private JLabel defaultLabel;
	private JButton defaultButton;
	private JButton applyButton;

	private JFileChooser fileChooser;
	/**
	 * The file Apply loads from; replaced by each approved open dialog and by the Default button.
	 */
	private File selectedFile;

	private JFrame normalFrame;
	private JInternalFrame internalFrame;

	private Viewer parentFrame;
	private OptionInfo viewerOption;

	private OptionFrame optionFrame;
	
	public SettingPanel(JFrame frame, OptionFrame optionFrame, OptionInfo viewerOption)
	{
		super(new GridBagLayout());
		GridBagConstraints c = new GridBagConstraints();
		// The chooser is embedded in a frame rather than shown as a modal dialog, so its approve
		// and cancel commands reach actionPerformed through this listener.
		this.fileChooser = new JFileChooser();
		this.fileChooser.setCurrentDirectory(new File(System.getProperty("user.home")));
		this.fileChooser.addActionListener(this);
		
		this.normalFrame = new JFrame();
		this.normalFrame.setVisible(false);
		// Closable but not resizable, iconifiable or maximizable; it only becomes visible inside
		// the video pane once it is attached there.
		this.internalFrame = new JInternalFrame(null, false, true, false, false);
		this.internalFrame.setLocation(20, 20);
		this.internalFrame.setVisible(false);
		// This is an exact class match, so a Viewer subclass leaves parentFrame null; the internal
		// frame is then never attached to a video pane, and applyAllSettings skips updateSettings.
		if(frame.getClass().equals(Viewer.class))
		{
			this.parentFrame = (Viewer)frame;
			this.parentFrame.getVideoPane().add(this.internalFrame);
		}
		this.viewerOption = viewerOption;
		this.optionFrame = optionFrame;

		this.basePane = new JPanel(new BorderLayout());
		this.basePane.setBorder(BorderFactory.createTitledBorder(this.basePane.getBorder(), "Import Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
		this.topPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 5, 5));
		this.exportLabel = new JLabel("Export current settings to file");
		this.exportButton = new JButton("Browse");
		this.exportButton.addActionListener(this); 
		this.topPane.add(this.exportLabel);
		this.topPane.add(this.exportButton);
		this.topPane.setBorder(BorderFactory.createTitledBorder(this.topPane.getBorder(), "Export Settings", TitledBorder.DEFAULT_JUSTIFICATION, TitledBorder.DEFAULT_POSITION));
		// c is reused for the second add, so fill HORIZONTAL and gridx 0 carry over: the export
		// row sits at gridy 0 and the import block sits below it at gridy 1, spanning two rows.
		c.fill = GridBagConstraints.HORIZONTAL;
		c.gridx = 0;
		c.gridy = 0;
		this.add(this.topPane, c);
		
		this.middlePane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 5));
		this.importTextField = new JTextField();
		this.importTextField.setPreferredSize(new Dimension(200, 21));
		this.importTextField.setEditable(false);
		this.importButton = new JButton("Browse");
		this.importButton.addActionListener(this);
		this.middlePane.add(this.importTextField);
		this.middlePane.add(this.importButton);
		this.basePane.add("North", this.middlePane);
		
		this.buttomPane = new JPanel(new FlowLayout(FlowLayout.TRAILING, 0, 5));
		this.defaultButton = new JButton("Default setting");
		this.defaultButton.addActionListener(this);
		this.applyButton = new JButton("Apply");
		this.applyButton.addActionListener(this);
		this.buttomPane.add(this.defaultButton);
		this.buttomPane.add(this.applyButton);
		this.basePane.add("South", this.buttomPane);
		c.gridheight = 2;
		c.gridx = 0;
		c.gridy = 1;
		this.add(this.basePane, c);
		
		// A new File built from the default's path gives Apply a target before any import is made.
		this.selectedFile = new File(this.viewerOption.getDefaultSettingFile().getPath());
	}
	
	/**
	 * Returns true while either chooser host is showing, whichever mode opened it.
	 */
	public boolean isFrameVisible()
	{
		if(!this.normalFrame.isVisible() && !this.internalFrame.isVisible())
			return false;
		return true;
	}

	public void showProperUI()
	{
		// A Swing component has only one parent, so adding the chooser here moves it out of the
		// other host; each call reattaches it to the host that matches the current mode.
		if(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() == null)
		{
			this.internalFrame.setVisible(false);
			this.normalFrame.add(this.fileChooser);
			this.normalFrame.pack();
			this.normalFrame.setVisible(true);
		}
		else
		{
			this.normalFrame.setVisible(false);
			this.internalFrame.add(this.fileChooser);
			this.internalFrame.pack();
			this.internalFrame.setVisible(true);
		}
	}
	
	private void closeProperUI()
	{
		// Checks the full-screen state again at close time and hides the host that matches the
		// mode as it is now.
		if(GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() == null)
		{
			this.normalFrame.setVisible(false);
		}
		else
		{
			this.internalFrame.setVisible(false);
		}
	}

	public void applyAllSettings()
	{
		// The option frame pushes its values first, then the option is flagged as changed, and
		// then the video pane reloads them if a Viewer parent exists.
		this.optionFrame.processOptionInfo();
		this.viewerOption.setOptionChanged(true);
		if(this.parentFrame != null)
			this.parentFrame.getVideoPane().updateSettings();
	}

	@Override
	public void keyPressed(KeyEvent e)
	{
	}

	@Override
	public void keyReleased(KeyEvent e)
	{
	}

	@Override
	public void keyTyped(KeyEvent e)
	{
		// Discards typed characters delivered to this listener.
		e.consume();		
	}

	@Override
	public void actionPerformed(ActionEvent e)
	{
		// Chooser events must be tested first. Their source is the JFileChooser, not one of the
		// buttons below.
		if(e.getActionCommand().equals("ApproveSelection"))
		{
			System.out.println(this.fileChooser.getSelectedFile().getPath());
			if(this.fileChooser.getDialogType() == JFileChooser.SAVE_DIALOG)
			{
				// A save dialog means export: the current settings are written to the approved
				// file.
				this.viewerOption.saveSettingFile(this.fileChooser.getSelectedFile());
			}			
			else if(this.fileChooser.getDialogType() == JFileChooser.OPEN_DIALOG)
			{
				// An open dialog only records the choice and shows its path; nothing is loaded
				// until Apply is pressed.
				this.selectedFile = new File(this.fileChooser.getSelectedFile().getPath());
				this.importTextField.setText(this.selectedFile.getPath());
			}
				
			this.closeProperUI();
		}
		else if(e.getActionCommand().equals("CancelSelection"))
		{
			this.closeProperUI();
		}
		else if(e.getSource() == this.exportButton)
		{
			this.fileChooser.setDialogType(JFileChooser.SAVE_DIALOG);
			this.fileChooser.rescanCurrentDirectory();
			this.showProperUI();
		}
		else if(e.getSource() == this.importButton)
		{
			this.fileChooser.setDialogType(JFileChooser.OPEN_DIALOG);
			this.fileChooser.rescanCurrentDirectory();
			this.showProperUI();
		}
		else if(e.getSource() == this.applyButton)
		{
			// Skips loading when the stored path is empty; otherwise it loads the file and then
			// applies all settings in the order set out in applyAllSettings.
			if(!this.selectedFile.getPath().equals(""))
			{
				this.viewerOption.loadSettingFile(this.selectedFile);
			    this.applyAllSettings();
			}
		}
		else
		{
			// Any source not matched above ends up here, and among the registered buttons that is
			// only Default setting; it points the target back at the default file without applying
			// it.
			this.selectedFile = this.viewerOption.getDefaultSettingFile();
			this.importTextField.setText(this.selectedFile.getPath());
			System.out.println("load default");
		}
	}
	
	@Override
	public void mouseClicked(MouseEvent e)
	{
	}

	@Override
	public void mouseEntered(MouseEvent e)
	{
	}

	@Override
	public void mouseExited(MouseEvent e)
	{
	}

	@Override
	public void mousePressed(MouseEvent e)
	{
	}

	@Override
	public void mouseReleased(MouseEvent e)
	{
	}
	
}
