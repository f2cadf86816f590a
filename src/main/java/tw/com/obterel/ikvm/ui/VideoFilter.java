package tw.com.obterel.ikvm.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and .avi files in the save dialog.
 */
public class VideoFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".avi");
	}

	public String getDescription() {
		return "AVI video (*.avi)";
	}
}
