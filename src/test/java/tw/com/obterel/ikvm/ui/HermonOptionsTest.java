/*
 * Opens the options dialog for a platform 89 device and checks that it is the Hermon variant. It
 * then chooses low colour and single mouse, and checks that OK stores both in the dialog's
 * OptionInfo and sends matching calls to the device.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assumptions.assumeTrue;
import static tw.com.obterel.ikvm.Session.click;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;
import tw.com.obterel.ikvm.bean.MouseMode;

/**
 * The options dialog of platform 89 (Hermon): the pom runs this class alone with
 * IKVM_STANDIN_PLATFORM=89.
 */
class HermonOptionsTest {

	@Test
	void okAppliesTheColourLevelAndSingleMouseToTheDevice() throws Exception {
		// On any other platform the test is skipped, not failed.
		assumeTrue("89".equals(System.getenv("IKVM_STANDIN_PLATFORM")));
		Viewer viewer = Session.start();
		OptionFrame dialog = OptionsTest.open(viewer);
		assertEquals(HermonOptionFrame.class, dialog.getClass());
		OptionsTest.emptyRecordLengthIsRefused(dialog);
		click(dialog, "Low Color (Lighter Traffic)");
		click(dialog, "Single Mouse");
		click(dialog, "OK");

		assertEquals(1, dialog.optionInfo.getImageQuality());
		assertEquals(MouseMode.SINGLE, dialog.optionInfo.getMouseMode());
		OptionsTest.awaitCall("changeScreenInfo", "[1, 422]");
		OptionsTest.awaitCall("setMouseMode", "[3]");
		// and two virtual media devices
		assertEquals(2, viewer.getVideoPane().vs.getJAllDevTPane().getTabCount());
		Session.close();
	}
}
