/*
 * Drives the Virtual Storage window through its Swing controls and checks both the arguments the
 * device side records and the history text it writes. The helpers poll with await until a control
 * appears or becomes enabled. pick goes through Open Image and the file chooser, then waits until
 * the path field shows the chosen file. The test plugs a readable image into the first device and
 * then out again, and tries an unreadable file on the second. It then opens a folder chooser on
 * the third while two Refresh clicks queue on the event thread. Session.start comes first and
 * Session.close last.
 */
package tw.com.obterel.vstorage;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.Component;
import java.awt.Window;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JTabbedPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.ui.Viewer;

class VirtualMediaTest {
	@TempDir
	Path dir;

	/**
	 * Matches only an enabled button with that exact text, so waiting for one is how the test sees
	 * a state change reach the UI.
	 */
	static JButton button(Component device, String text) throws Exception {
		return await(() -> find(device, JButton.class, b -> text.equals(b.getText()) && b.isEnabled()));
	}

	/**
	 * Returning null keeps await polling until some showing window holds a file chooser.
	 */
	static JFileChooser chooser() throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && find(w, JFileChooser.class, x -> true) != null)
					return find(w, JFileChooser.class, x -> true);
			}
			return null;
		});
	}

	// Open Image, then the file chooser's choice
	static void pick(Component device, File image) throws Exception {
		onEdt(button(device, "Open Image")::doClick);
		JFileChooser chooser = chooser();
		onEdt(() -> {
			chooser.setSelectedFile(image);
			chooser.approveSelection();
		});
		// The choice counts as taken only when the text field holds exactly the given path.
		await(() -> image.getPath().equals(find(device, JTextField.class, x -> true).getText()) ? true : null);
	}

	@Test
	void imagesPlugInAndOutAndTheHistoryShowsTheDeviceMessages() throws Exception {
		Viewer viewer = Session.start();
		click(viewer.menuBar, "Virtual Storage");
		VirtualStorage vs = await(() -> viewer.getVideoPane().vs.isShowing() ? viewer.getVideoPane().vs : null);
		JTabbedPane tabs = vs.getJAllDevTPane();
		assertEquals(3, tabs.getTabCount());
		Component dev1 = tabs.getComponentAt(0);
		Component dev2 = tabs.getComponentAt(1);
		JTextArea history = find(vs, JTextArea.class, x -> true);
		// A one-byte file is enough, since the plug-in only checks that the file can be read.
		File image = Files.write(dir.resolve("disk.iso"), new byte[1]).toFile();

		pick(dev1, image);
		onEdt(button(dev1, "Plug In")::doClick);
		button(dev1, "Plug Out"); // once enabled
		assertFalse(find(dev1, JButton.class, b -> "Plug In".equals(b.getText())).isEnabled());
		// Recorded arguments: device index 0, the path, type 0 and that type's name.
		assertEquals("[0, " + image + ", 0, ISO Image]", calls("VUSPlugIn").get(0));
		onEdt(button(dev1, "Plug Out")::doClick);
		button(dev1, "Plug In");
		// the device refuses what it cannot read
		pick(dev2, new File(dir.toFile(), "missing.iso"));
		// missing.iso is never created, so the plug-in fails and Plug Out stays disabled.
		onEdt(button(dev2, "Plug In")::doClick);
		await(() -> history.getText().endsWith("Device 2 :The image file cannot be read\n") ? true : null);
		assertFalse(find(dev2, JButton.class, b -> "Plug Out".equals(b.getText())).isEnabled());

		// a folder's chooser holds the event thread: the clicks meanwhile wait their turn
		onEdt(() -> find(tabs.getComponentAt(2), JComboBox.class, x -> true).setSelectedItem("Folder"));
		// Device index 2 sits in bits 29-31, so 2<<29 gives 0x40000000. Its controls
		// 0x1|0x4|0x10|0x20|0x200 give 0x235, and 0x200 appears only for the Folder type.
		await(() -> calls("StartChangeGUIObjectThread").contains("[NFChangeGUIObject 0x40000235]") ? true : null);
		onEdt(button(tabs.getComponentAt(2), "Open Image")::doClick);
		JFileChooser folders = chooser();
		assertEquals(JFileChooser.DIRECTORIES_ONLY, folders.getFileSelectionMode());
		onEdt(button(dev1, "Refresh")::doClick);
		onEdt(button(dev2, "Refresh")::doClick);
		// Cancelling frees the event thread, and only then do the two queued Refresh clicks run,
		// in order.
		onEdt(folders::cancelSelection);
		await(() -> history.getText().endsWith("Device 2 :Device list refreshed\n") ? true : null);
		assertEquals("Device 1 :Plug in done\nDevice 1 :Plug out done\nDevice 2 :The image file cannot be read\n"
				+ "Device 1 :Device list refreshed\nDevice 2 :Device list refreshed\n", history.getText());
		Session.close();
	}
}
