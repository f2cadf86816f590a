/*
 * Holds Right Alt through the viewer's menu, then uses the Exit item twice. Declining the confirm
 * dialog leaves the session running. Accepting releases the held key, sends each stop call once
 * and exits with status 0, which trapExit turns into an ExitException caught in the click.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

class ExitTest {

	@SuppressWarnings("removal")
	@AfterEach
	void untrap() throws Exception {
		System.setSecurityManager(null);
		Session.close();
	}

	@Test
	void exitAsksThenReleasesHeldKeysStopsTheSessionAndEnds() throws Exception {
		Viewer viewer = Session.start();
		Session.trapExit();
		// the keep-alive goes out every 3 s
		await(() -> calls("sendKeepAliveAck").size() >= 2 ? true : null);
		Session.click(viewer, "Hold Right Alt Key");
		List<String> keys = calls("keyboardAction");
		String held = keys.get(keys.size() - 1);

		AbstractButton exit = Session.find(viewer, AbstractButton.class, b -> "Exit".equals(b.getText()));
		AtomicReference<Integer> status = new AtomicReference<Integer>();
		// The click runs through invokeLater because the modal confirm dialog blocks doClick until
		// it is answered; with invokeAndWait the test thread would wait there and never answer.
		Runnable click = () -> {
			try {
				exit.doClick();
			} catch (Session.ExitException e) {
				status.set(e.status);
			}
		};
		SwingUtilities.invokeLater(click);
		assertEquals("Exit Remote Location?", Session.message());
		Session.answer("No");
		// An empty task on the event thread lets the events queued by the No answer run before the
		// check.
		Session.onEdt(() -> {});
		assertTrue(viewer.isShowing() && calls("destory").isEmpty() && status.get() == null);

		Session.clearCalls();
		SwingUtilities.invokeLater(click);
		Session.answer("Yes");
		assertEquals(0, await(status::get));
		// The release of the held key is the press's call with that field turned from 1 to 0.
		assertTrue(calls("keyboardAction").contains(held.replace(", 1, 0, 0, 0]", ", 0, 0, 0, 0]")), held);
		for (String stop : new String[] { "stopCatch", "destory", "JThterminate" })
			assertEquals(1, calls(stop).size(), stop);
	}
}
