/*
 * Opens the Options dialog of a default session and checks that an empty record length is refused.
 * It then sets toggles, sliders and combo boxes, presses OK, and checks both the stored OptionInfo
 * and the calls the device received. A second test builds both option frame classes outside a
 * session and changes their language. open and awaitCall are also used by other tests in this
 * package.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.find;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.io.File;
import java.util.Locale;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JSlider;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.OptionInfo;
import tw.com.obterel.ikvm.bean.YUVMode;

/**
 * The options dialog of the default platform (88, AST2050).
 */
class OptionsTest {

	static OptionFrame open(Viewer viewer) throws Exception {
		click(viewer.menuBar, "Options");
		// Yields the dialog only once it is showing, so callers always get a visible frame.
		return await(() -> viewer.getVideoPane().optionDialog.isShowing() ? viewer.getVideoPane().optionDialog : null);
	}

	static void awaitCall(String call, String args) throws Exception {
		await(() -> calls(call).contains(args) ? true : null);
	}

	/** OK with the record length emptied is refused as a zero length; the field is then filled again. */
	static void emptyRecordLengthIsRefused(OptionFrame dialog) throws Exception {
		// The field is found by its text, so it must still show 2 when this runs. The last step
		// puts 2 back so that a later OK passes.
		JTextField length = find(dialog, JTextField.class, x -> "2".equals(x.getText()));
		onEdt(() -> length.setText(""));
		// Clicked later on the event thread because the refusal opens a modal message, which would
		// otherwise block this thread.
		SwingUtilities.invokeLater(find(dialog, JButton.class, x -> "OK".equals(x.getName()))::doClick);
		assertEquals("Record buffer length can not be zero", Session.message());
		Session.answer("OK");
		onEdt(() -> length.setText("2"));
	}

	@Test
	void okAppliesTheDialogToTheOptionsAndTheDevice() throws Exception {
		Viewer viewer = Session.start();
		OptionFrame dialog = open(viewer);
		assertEquals(AST2050OptionFrame.class, dialog.getClass());
		emptyRecordLengthIsRefused(dialog);
		for (String b : new String[] { "Enhanced Text Mode", "Relative Mouse (Linux)", "Repeat Key timeout",
				"Auto-resize window", "Enable Flow Control" })
			click(dialog, b);
		onEdt(() -> {
			// The sliders are told apart by their maximum: the one up to 11 sets image quality and
			// the one up to 100 sets image scale.
			find(dialog, JSlider.class, s -> s.getMaximum() == 11).setValue(5);
			find(dialog, JSlider.class, s -> s.getMaximum() == 100).setValue(75);
			find(dialog, JComboBox.class, c -> "T1".equals(c.getItemAt(1))).setSelectedIndex(1);
			// Index 3 of the layout list is read back as Locale.GERMANY and as on-screen keyboard
			// language 5.
			dialog.kbLayoutComboBox.setSelectedIndex(3);
		});
		click(dialog, "OK");

		assertFalse(dialog.isShowing());
		OptionInfo info = dialog.optionInfo;
		assertEquals(YUVMode.YUV444, info.getYuvMode());
		assertEquals(5, info.getImageQuality());
		assertEquals(75, info.getImageScale());
		assertEquals(MouseMode.NORMAL, info.getMouseMode());
		assertEquals(KeyboardMode.NORMAL, info.getKeyboardMode());
		assertEquals(Locale.GERMANY, info.getKbLayout());
		assertEquals(5, viewer.getVideoPane().kb.keyboard.m_nLanguage);
		// Clicking Auto-resize window above toggled it off.
		assertFalse(info.isAutoResizeWindow());
		awaitCall("setQosParameter", "[197632, 0, 10]");
		// Quality 5 and YUV444 reach the device as [5, 444]. The relative mouse arrives as mode 2.
		awaitCall("changeScreenInfo", "[5, 444]");
		awaitCall("setMouseMode", "[2]");

		// the settings pane's default file lies in the home folder
		click(dialog.getSettingPane(), "Default setting");
		assertEquals(new File(System.getProperty("user.home"), "kvmViewerSetting").getPath(),
				find(dialog.getSettingPane(), JTextField.class, x -> true).getText());
		Session.close();
	}

	@Test
	void framesWithoutTheVideoControlsChangeTheirLanguage() throws Exception {
		// Passes if neither frame throws when it is built without a session and relabelled with UI
		// string 7.
		InfoRepository info = new InfoRepository();
		onEdt(() -> {
			for (OptionFrame f : new OptionFrame[] { new AST2050OptionFrame(new JFrame(), info, new OptionInfo(), false, null),
					new HermonOptionFrame(new JFrame(), info, new OptionInfo(), false, null) }) {
				f.changeUILanguage(info.getUIString(7));
				f.dispose();
			}
		});
	}
}
