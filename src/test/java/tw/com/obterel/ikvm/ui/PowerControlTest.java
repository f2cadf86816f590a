package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.awt.Color;
import java.awt.Dimension;
import java.util.List;

import org.junit.jupiter.api.Test;

import standin.Device;
import tw.com.obterel.ikvm.Session;

/**
 * The Power Control menu: each item reaches the device, whose screen then goes (No Signal) or
 * comes back.
 */
class PowerControlTest {
	private static void power(Viewer viewer, String item, String call, String title) throws Exception {
		Session.clearCalls();
		Session.click(viewer.menuBar, item);
		assertEquals(List.of("[]"), Session.calls(call));
		await(() -> viewer.getTitle().contains(title) ? true : null);
	}

	@Test
	void onOffSoftOffAndResetReachTheDevice() throws Exception {
		Viewer viewer = Session.start();
		RemoteVideo video = viewer.getVideoPane();
		// powered off, the device sends a 0x0 resolution: a black 640x480 screen with No Signal
		power(viewer, "Set Power Off", "setPowerOff", " - No Signal");
		onEdt(() -> {
			assertEquals(new Dimension(640, 480), video.getPreferredSize());
			assertEquals("No Signal", video.toolbar.tipLabel.getText());
			assertEquals(Color.BLACK.getRGB(), RemoteScreenTest.paintedAt(video, 320, 240));
		});
		power(viewer, "Set Power On", "setPowerOn", " - Resolution 1024 X 768");
		await(() -> RemoteScreenTest.paintedAt(video, 512, 384) == Device.BACKGROUND.getRGB() ? true : null);
		onEdt(() -> {
			assertEquals(new Dimension(1024, 768), video.getPreferredSize());
			assertEquals("1024 X 768", video.toolbar.tipLabel.getText());
		});
		power(viewer, "Set Sft Power Off", "setSoftPowerOff", " - No Signal");
		power(viewer, "Set Power On", "setPowerOn", " - Resolution 1024 X 768");
		// a reset: a short No Signal, then the screen comes back by itself
		power(viewer, "Set Power Reset", "setPowerReset", " - No Signal");
		await(() -> viewer.getTitle().contains(" - Resolution 1024 X 768") ? true : null);
		Session.close();
	}
}
