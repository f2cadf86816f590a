/*
 * Shows a file chooser and returns the chosen path as a string, or null when nothing valid was
 * picked. The open and save methods follow the same steps. With no full-screen window, a normal
 * modal chooser is used. With one, the chooser is embedded without its own buttons in an internal
 * OK/Cancel dialog on mainFrame's content pane. In that mode, a name that was typed but not
 * selected is recovered by searching the chooser's components for a text field.
 */
package tw.com.obterel.ikvm.util;

import java.awt.Component;
import java.awt.Container;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.io.File;
import java.util.LinkedList;

import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.filechooser.FileFilter;

public class FullScreenFileChooser {
	public FullScreenFileChooser() {
	}

	/**
	 * Walks the chooser's component tree breadth first using the list as a queue, and returns the
	 * text of the last JTextField it meets, or null when there is none.
	 */
	static private String getFileName(JFileChooser fc) {
		String result = null;

		Component item;

		LinkedList element = new LinkedList();

		// Add the JFileChooser to the list
		element.add(fc);

		while (element.size() != 0) {
			Container subContainer = (Container) element.removeFirst();
			Component components[] = subContainer.getComponents();

			for (int i = 0; i < components.length; i++) {
				element.add(components[i]);
				item = components[i];
				if (item instanceof JTextField) {
					result = ((JTextField) item).getText();
				}

			}
		}

		return result;
	}

	static public String showOpenDialog(JFrame frame, JFrame mainFrame) {
		return showOpenDialog(frame, mainFrame, null);
	}

	static public String showOpenDialog(JFrame frame, JFrame mainFrame, FileFilter filter) {
		String result = null;

		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

		// make the file chooser read only
		UIManager.put("FileChooser.readOnly", Boolean.TRUE);

		// Create a new JFileChooser
		JFileChooser fc = new JFileChooser();
		if (filter != null)
			fc.setFileFilter(filter);

		// A null frame ends the call with null before any dialog is shown.
		if (frame == null)
			return result;

		if (null == device.getFullScreenWindow()) {
			if (fc.showOpenDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File myFilePath = fc.getSelectedFile();
				// Rejects paths that have a colon at index 2 or later: C:\dir\a.txt passes because
				// its only colon is at index 1, while C:\dir\a:b.txt fails.
				if (myFilePath.getAbsolutePath().indexOf(":", 2) == -1) {
					result = myFilePath.getPath();
				} else {
					JOptionPane.showMessageDialog(null, "Invalid path or file name", null, JOptionPane.ERROR_MESSAGE);
					result = null;
				}
			}
		} else {
			// The option pane supplies the OK and Cancel buttons, so the chooser's own buttons are
			// hidden.
			fc.setControlButtonsAreShown(false);
			switch (JOptionPane.showInternalConfirmDialog(mainFrame.getContentPane(), fc, "Open File",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.UNDEFINED_CONDITION)) {
			case JOptionPane.OK_OPTION:
				File myFilePath = fc.getSelectedFile();
				// getSelectedFile can return null here; the name is then read from the text field
				// and joined to the current directory, so /home/u and a typed a.txt give
				// /home/u/a.txt.
				if (myFilePath != null) {
					if (myFilePath.getAbsolutePath().indexOf(":", 2) == -1) {
						result = myFilePath.getPath();
					} else {
						JOptionPane.showInternalMessageDialog(mainFrame.getContentPane(),
								"Invalid path or file name", null, JOptionPane.ERROR_MESSAGE);
						result = null;
					}
				} else {
					// input file name
					result = fc.getCurrentDirectory() + System.getProperty("file.separator") + getFileName(fc);
				}
				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			default:
				break;
			}
		}
		return result;
	}

	static public String showSaveDialog(JFrame frame, JFrame mainFrame) {
		return showSaveDialog(frame, mainFrame, null);
	}

	static public String showSaveDialog(JFrame frame, JFrame mainFrame, FileFilter filter) {
		String result = null;

		GraphicsDevice device = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();
		// Create a new JFileChooser
		JFileChooser fc = new JFileChooser();
		if (filter != null)
			fc.setFileFilter(filter);

		if (frame == null)
			return result;

		if (null == device.getFullScreenWindow()) {
			if (fc.showSaveDialog(frame) == JFileChooser.APPROVE_OPTION) {
				File myFilePath = fc.getSelectedFile();
				if (myFilePath.getAbsolutePath().indexOf(":", 2) == -1) {
					result = myFilePath.getPath();
				} else {
					JOptionPane.showMessageDialog(null, "Invalid path or file name", null, JOptionPane.ERROR_MESSAGE);
					result = null;
				}
			}
		} else {
			fc.setControlButtonsAreShown(false);
			// Set here because this branch never calls showSaveDialog, which would otherwise set
			// this dialog type.
			fc.setDialogType(JFileChooser.SAVE_DIALOG);
			switch (JOptionPane.showInternalConfirmDialog(mainFrame.getContentPane(), fc, "Save",
					JOptionPane.OK_CANCEL_OPTION, JOptionPane.UNDEFINED_CONDITION)) {
			case JOptionPane.OK_OPTION:
				File myFilePath = fc.getSelectedFile();
				if (myFilePath != null) {
					if (myFilePath.getAbsolutePath().indexOf(":", 2) == -1) {
						result = myFilePath.getPath();
					} else {
						JOptionPane
								.showInternalMessageDialog(mainFrame.getContentPane(),
										"Invalid path or file name", null, JOptionPane.ERROR_MESSAGE);
						result = null;
					}
				} else {
					// input file name
					result = fc.getCurrentDirectory() + System.getProperty("file.separator") + getFileName(fc);
				}
				break;
			case JOptionPane.CANCEL_OPTION:
				break;
			default:
				break;
			}
		}
		return result;
	}
}
