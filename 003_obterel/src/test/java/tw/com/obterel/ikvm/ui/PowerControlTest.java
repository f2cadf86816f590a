package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;

import java.util.List;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

/**
 * The Power Control menu: each item reaches the device, whose screen then goes (No Signal in the
 * title) or comes back.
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
		power(viewer, "Set Power Off", "setPowerOff", " - No Signal");
		power(viewer, "Set Power On", "setPowerOn", " - Resolution 1024 X 768");
		power(viewer, "Set Sft Power Off", "setSoftPowerOff", " - No Signal");
		power(viewer, "Set Power On", "setPowerOn", " - Resolution 1024 X 768");
		// a reset: a short No Signal, then the screen comes back by itself
		power(viewer, "Set Power Reset", "setPowerReset", " - No Signal");
		await(() -> viewer.getTitle().contains(" - Resolution 1024 X 768") ? true : null);
		Session.close();
	}
}
