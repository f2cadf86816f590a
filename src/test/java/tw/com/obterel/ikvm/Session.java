package tw.com.obterel.ikvm;

import static org.junit.jupiter.api.Assertions.fail;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Window;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Predicate;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JOptionPane;
import javax.swing.MenuElement;
import javax.swing.SwingUtilities;

import tw.com.obterel.ikvm.ui.Viewer;

/**
 * Runs the program as its command line does, with the stand-in device and the account that the
 * test run gets in its environment: finds its windows, clicks, answers its dialogs, and reads
 * what the device received from the stand-in's lines on stderr ("stand-in <call> [args]"). The
 * stand-in's standard input, where it reads the words of the server's events, is a pipe here.
 */
public class Session {
	private static final List<String> lines = new ArrayList<String>();
	private static final PipedOutputStream events = new PipedOutputStream();
	// the status of the last exit that trapExit caught
	public static volatile Integer exitStatus;

	static {
		try {
			System.setIn(new PipedInputStream(events));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		final PrintStream err = System.err;
		System.setErr(new PrintStream(new OutputStream() {
			private final StringBuilder line = new StringBuilder();

			public void write(int b) {
				err.write(b);
				if (b != '\n') {
					line.append((char) b);
					return;
				}
				synchronized (lines) {
					if (line.indexOf("stand-in ") == 0)
						lines.add(line.substring(9));
				}
				line.setLength(0);
			}
		}, true));
	}

	public static String[] args(String password) {
		return new String[] { "127.0.0.1", System.getenv("IKVM_STANDIN_USER"), password, "server1", "5900",
				"623", "0", "0", "0", "5900", "623", "1", "ENG" };
	}

	/**
	 * Sets off a server's event: a word for the stand-in, as a person running it types one.
	 */
	public static void event(String word) throws IOException {
		events.write((word + "\n").getBytes());
		events.flush();
	}

	public static Viewer start() throws Exception {
		return start(args(System.getenv("IKVM_STANDIN_PASSWORD")));
	}

	/**
	 * Starts the program and returns its viewer once the viewer has filled its menus.
	 */
	public static Viewer start(String[] args) throws Exception {
		KVMMain.main(args);
		return await(() -> {
			Viewer v = showingViewer();
			return v != null && v.menuExit.getItemCount() > 0 && v.getVideoPane().optionDialog != null ? v : null;
		});
	}

	public static Viewer showingViewer() {
		for (Frame f : Frame.getFrames()) {
			if (f instanceof Viewer && f.isShowing())
				return (Viewer) f;
		}
		return null;
	}

	/**
	 * Calls find on the event thread until it gives a result, for at most 10 s.
	 */
	public static <T> T await(Callable<T> find) throws Exception {
		for (int i = 0; i < 200; i++) {
			AtomicReference<T> found = new AtomicReference<T>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					found.set(find.call());
				} catch (Exception e) {
					throw new IllegalStateException(e);
				}
			});
			if (found.get() != null)
				return found.get();
			Thread.sleep(50);
		}
		return fail("timed out");
	}

	public static void onEdt(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
	}

	/**
	 * The device's calls of that name since the start of the run, as "[arg, arg ...]".
	 */
	public static List<String> calls(String call) {
		List<String> found = new ArrayList<String>();
		synchronized (lines) {
			for (String l : lines) {
				if (l.startsWith(call + " "))
					found.add(l.substring(call.length() + 1));
			}
		}
		return found;
	}

	public static void clearCalls() {
		synchronized (lines) {
			lines.clear();
		}
	}

	/**
	 * The first component under c (menus included) that matches.
	 */
	@SuppressWarnings("unchecked")
	public static <T extends Component> T find(Component c, Class<T> type, Predicate<T> match) {
		if (type.isInstance(c) && match.test((T) c))
			return (T) c;
		List<Component> children = new ArrayList<Component>();
		if (c instanceof JMenu)
			children.add(((JMenu) c).getPopupMenu());
		if (c instanceof Container) {
			for (Component k : ((Container) c).getComponents())
				children.add(k);
		}
		if (c instanceof MenuElement && !(c instanceof JMenu)) {
			for (MenuElement m : ((MenuElement) c).getSubElements())
				children.add(m.getComponent());
		}
		for (Component k : children) {
			T t = find(k, type, match);
			if (t != null)
				return t;
		}
		return null;
	}

	/**
	 * Clicks the button or menu item under c whose text or name is text.
	 */
	public static void click(Component c, String text) throws Exception {
		AbstractButton b = await(() -> find(c, AbstractButton.class, x -> text.equals(x.getText()) || text.equals(x.getName())));
		onEdt(b::doClick);
	}

	/**
	 * Waits for a showing dialog of JOptionPane and returns its message.
	 */
	public static String message() throws Exception {
		return await(() -> {
			for (Window w : Window.getWindows()) {
				if (w.isShowing() && w instanceof JDialog) {
					JOptionPane p = find(w, JOptionPane.class, x -> true);
					if (p != null)
						return String.valueOf(p.getMessage());
				}
			}
			return null;
		});
	}

	/**
	 * Answers the showing dialog of JOptionPane with the button of that text.
	 */
	public static void answer(String button) throws Exception {
		message();
		for (Window w : Window.getWindows()) {
			if (w.isShowing() && w instanceof JDialog && find(w, JOptionPane.class, x -> true) != null) {
				click(w, button);
				return;
			}
		}
	}

	/**
	 * Ends the viewer without the program's exit, which would end the test run.
	 */
	public static void close() throws Exception {
		onEdt(() -> {
			for (Window w : Window.getWindows())
				w.dispose();
		});
	}

	/**
	 * Turns System.exit into an ExitException with its status, for the code paths that end the
	 * program. Call it once the viewer is built (its exit-on-close checks the exit too), and set
	 * the security manager back to null when the test ends.
	 */
	@SuppressWarnings("removal")
	public static void trapExit() {
		System.setSecurityManager(new SecurityManager() {
			public void checkPermission(Permission p) {
			}

			public void checkExit(int status) {
				exitStatus = status;
				throw new ExitException(status);
			}
		});
	}

	public static class ExitException extends SecurityException {
		private static final long serialVersionUID = 1L;
		public final int status;

		ExitException(int status) {
			super("exit " + status);
			this.status = status;
		}
	}
}
