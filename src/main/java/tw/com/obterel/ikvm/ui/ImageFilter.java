package tw.com.obterel.ikvm.ui;

import java.io.File;

import javax.swing.filechooser.FileFilter;

/**
 * Shows folders and .jpg files in the save dialog.
 */
public class ImageFilter extends FileFilter {
	public boolean accept(File f) {
		return f.isDirectory() || f.getName().toLowerCase().endsWith(".jpg");
	}

	public String getDescription() {
		return "JPEG image (*.jpg)";
	}
}
