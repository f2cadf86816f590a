package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

/**
 * A lost connection and the server's events, set off at the stand-in device, which calls the
 * viewer back from threads of its own; a replay's end, which no menu reaches, called the same way.
 */
class ErrorHandlerTest {

	@SuppressWarnings("removal")
	@AfterEach
	void untrap() throws Exception {
		System.setSecurityManager(null);
		Session.close();
	}

	// Answers the message that the event shows; returns it, with " - exit 0" once the program
	// has ended.
	private static String raise(String event) throws Exception {
		Session.exitStatus = null;
		Session.event(event);
		String message = Session.message();
		Session.answer("OK");
		return message + " - exit " + await(() -> Session.exitStatus);
	}

	// the same for a callback called here
	private static String raise(Runnable callback) throws Exception {
		AtomicReference<String> exit = new AtomicReference<String>("");
		Thread t = new Thread(() -> {
			try {
				callback.run();
			} catch (Session.ExitException e) {
				exit.set(" - exit " + e.status);
			}
		});
		t.start();
		String message = Session.message();
		Session.answer("OK");
		t.join(10000);
		return message + exit.get();
	}

	@Test
	void eachEventShowsItsMessageAndEndsTheSessionOrNot() throws Exception {
		RemoteVideo video = Session.start().getVideoPane();
		Session.trapExit();

		// a lost connection that answers again: no message, the device logs in anew, frames and
		// keep-alives go on
		Session.clearCalls();
		Session.event("reconnect");
		await(() -> calls("runImage").size() > 0 && calls("sendKeepAliveAck").size() > 0 ? true : null);
		assertEquals(List.of("[admin, accepted]"), calls("checkValidUser"));

		String[][] events = { { "terminate", "Your session was terminated by another user" },
				{ "bios", "Connection disconnected due to BIOS upgrade!" },
				{ "firmware", "Connection disconnected due to the firmware upgrade!" },
				{ "raid", "Connection disconnected due to RAID upgrade!" },
				{ "disconnect", "Connection disconnected" },
				{ "close", "The session was closed from the web interface" } };
		for (String[] e : events)
			assertEquals(e[1] + " - exit 0", raise(e[0]), e[0]);
		// all but terminate are acknowledged; after the logout a lost connection tells of it
		assertEquals(4, calls("sendPrivilegeCtrl").size());
		assertEquals(events[5][1] + " - exit 0", raise("disconnect"));
		// a replay's end and a corrupt replay don't end the program
		assertEquals("Playback finished", raise(() -> video.errorHandler(-4)));
		assertEquals("The file may be corrupted", raise(() -> video.errorHandler(-5)));
	}
}
