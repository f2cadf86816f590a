package tw.com.obterel.ikvm;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static tw.com.obterel.ikvm.Session.await;

import java.awt.event.WindowEvent;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import tw.com.obterel.ikvm.ui.Viewer;

/**
 * Starts the program through the TLS tunnel (args[8] = 1) to a test server end: stunnel in
 * server mode with the key of the certificate that the client trusts, handing on to a plain
 * socket.
 */
class TunnelTest {
	@TempDir
	Path dir;

	@SuppressWarnings("removal")
	@Test
	void theViewerReachesTheServerThroughTheTunnelUntilItsWindowCloses() throws Exception {
		int tls;
		try (ServerSocket s = new ServerSocket(0)) {
			tls = s.getLocalPort();
		}
		ServerSocket server = new ServerSocket(0);
		Path conf = Files.write(dir.resolve("server.conf"), List.of("foreground = quiet", "pid =",
				"cert = " + Path.of("stubs/res/server.crt").toAbsolutePath(),
				"key = " + Path.of("src/test/resources/res/server.key").toAbsolutePath(), "[server]",
				"accept = 127.0.0.1:" + tls, "connect = 127.0.0.1:" + server.getLocalPort()));
		Process end = new ProcessBuilder("stunnel", conf.toString()).start();
		try {
			await(() -> {
				try (Socket s = new Socket("127.0.0.1", tls)) {
					return true;
				} catch (IOException e) {
					return null;
				}
			});
			// the tunnel's files go to a temporary folder whose path holds a space
			System.setProperty("java.io.tmpdir", Files.createDirectory(dir.resolve("temp dir")).toString());
			String[] args = Session.args(System.getenv("IKVM_STANDIN_PASSWORD"));
			args[8] = "1";
			args[9] = args[10] = Integer.toString(tls);
			Thread main = new Thread(() -> KVMMain.main(args));
			main.setDaemon(true);
			main.start();
			Viewer viewer = await(Session::showingViewer);
			// after the viewer has set its exit on close, which checks the exit too
			Session.trapExit();

			// the device is reached at the tunnel's local ends, whose bytes arrive at the server, which
			// answers, for many connections one after another
			assertEquals("[127.0.0.1, " + args[4] + "]", Session.calls("keepActive").get(0));
			assertEquals("[admin, 127.0.0.1, " + args[5] + "]", await(() -> {
				List<String> vm = Session.calls("JASetUNamePwdIPPort");
				return vm.isEmpty() ? null : vm.get(0);
			}));
			server.setSoTimeout(10000);
			for (int i = 0; i < 300; i++) {
				String port = args[4 + i % 2];
				try (Socket s = new Socket("127.0.0.1", Integer.parseInt(port)); Socket at = server.accept()) {
					s.getOutputStream().write(port.getBytes());
					assertEquals(port, new String(at.getInputStream().readNBytes(port.length())));
					at.getOutputStream().write(port.getBytes());
					assertEquals(port, new String(s.getInputStream().readNBytes(port.length())));
				}
			}

			// closing the window ends the tunnel, and main, which waits on it, ends
			SwingUtilities.invokeLater(() -> {
				try {
					viewer.dispatchEvent(new WindowEvent(viewer, WindowEvent.WINDOW_CLOSING));
				} catch (Session.ExitException e) {
				}
			});
			main.join(10000);
			assertFalse(main.isAlive());
			await(() -> {
				try (Socket s = new Socket("127.0.0.1", Integer.parseInt(args[4]))) {
					return null;
				} catch (IOException e) {
					return e;
				}
			});
		} finally {
			System.setSecurityManager(null);
			end.destroy();
			server.close();
		}
	}
}
