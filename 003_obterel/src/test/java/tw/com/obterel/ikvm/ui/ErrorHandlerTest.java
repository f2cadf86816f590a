package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.calls;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.Session;

/**
 * The device's library reports a lost connection, a replay's end and the server's events
 * (privilegeCtrl) from threads of its own; the test calls back the same way.
 */
class ErrorHandlerTest {

	@SuppressWarnings("removal")
	@AfterEach
	void untrap() throws Exception {
		System.setSecurityManager(null);
		Session.close();
	}

	// Answers the message that the callback shows; returns it, with " - exit 0" if the program
	// ended.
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
	void eachCodeShowsItsMessageAndEndsTheSessionOrNot() throws Exception {
		RemoteVideo video = Session.start().getVideoPane();
		Session.trapExit();

		// a lost connection that answers again: no message, the device logs in anew, frames and
		// keep-alives go on
		Session.clearCalls();
		assertTimeoutPreemptively(Duration.ofSeconds(10), () -> video.errorHandler(-1));
		assertEquals(List.of("[admin, accepted]"), calls("checkValidUser"));
		await(() -> calls("runImage").size() > 0 && calls("sendKeepAliveAck").size() > 0 ? true : null);

		// the device stops answering
		Field repository = RemoteVideo.class.getDeclaredField("infoRepository");
		repository.setAccessible(true);
		((InfoRepository) repository.get(video)).getConnInfo().setPort(0);
		assertEquals("Connection disconnected - exit 0", raise(() -> video.errorHandler(-1)));

		byte[] user = new byte[256];
		System.arraycopy("2 admin 127.0.0.1".getBytes(), 0, user, 0, 17);
		String[][] events = { { "4", "Your session was terminated by another user" },
				{ "8", "Connection disconnected due to BIOS upgrade!" },
				{ "9", "Connection disconnected due to the firmware upgrade!" },
				{ "10", "Connection disconnected due to RAID upgrade!" },
				{ "3", "The session was closed from the web interface" } };
		for (String[] e : events)
			assertEquals(e[1] + " - exit 0", raise(() -> video.privilegeCtrl(2, Integer.parseInt(e[0]), user)), e[0]);
		// all but 4 are acknowledged; after the logout a lost connection tells of it
		assertEquals(4, calls("sendPrivilegeCtrl").size());
		assertEquals(events[4][1] + " - exit 0", raise(() -> video.errorHandler(-2)));
		assertEquals("This dialog should NOT be seen - exit 0", raise(() -> video.errorHandler(0)));
		// a replay's end and a corrupt replay don't end the program
		assertEquals("Playback finished", raise(() -> video.errorHandler(-4)));
		assertEquals("The file may be corrupted", raise(() -> video.errorHandler(-5)));
	}
}
