/*
 * Shows the remote screen in a panel and runs a floating toolbar whose buttons and menu items
 * drive the session. ToolBarWindow's actionPerformed picks a branch by the source component's name
 * and calls outer methods for power control, secondary windows, UI style, hot-plug and exit. It
 * also records mergeBI to an AVI through VideoRecorder and saves snapshots of mergeBI as JPEG.
 * StopRecordTask ends a recording on a Timer when auto-stop is set. The toolbar paints only while
 * the shared redraw flag, read under lock, is set.
 */
package tw.com.obterel.ikvm.ui;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.imageio.ImageIO;
import javax.swing.AbstractButton;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.util.FullScreenFileChooser;
import tw.com.obterel.ikvm.util.VideoRecorder;

@SuppressWarnings({ "serial", "rawtypes", "unchecked" })
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {
	// Listens to its own panel and to its buttons. Each action is picked by the source's name, so
	// the strings compared below must match the component names exactly.
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {
		private JButton setPowerButton, macroButton, recButton;
		private JMenuItem setPowerOnItem, setPowerOffItem, setPowerSoftOffItem, setPowerResetItem, setACCycleItem, recStartItem, recStopItem;
		private JPopupMenu PowerPopupMenu, ActionMarcoMenu, recStartPopupMenu;
		public JLabel tipLabel;
		/**
		 * Press point on the "Move OSD" button, in that button's coordinates. mousePressed sets it
		 * and mouseDragged uses it as the drag origin.
		 */
		private int pressedX, pressedY;

		@Override
		public void actionPerformed(ActionEvent evt) {
			// The key is the source's name, not its label, so every source must be an
			// AbstractButton for the cast to succeed.
			String item = null;
			// In several branches, whether the default screen has a full-screen window decides the
			// flag passed to frameSwitch and whether internal dialogs are used.
			GraphicsEnvironment graph = GraphicsEnvironment.getLocalGraphicsEnvironment();
			GraphicsDevice gs = graph.getDefaultScreenDevice();

			if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD)
				item = ((AbstractButton) evt.getSource()).getName();
			else
				item = ((AbstractButton) evt.getSource()).getName();

			// Dragging this button is done by the press and drag handlers, so its action does
			// nothing.
			if (item.equals("Move OSD")) {

			} else if (item.equals("Set Hotkey")) {
				if (gs.getFullScreenWindow() != null) {
					frameSwitch(frameType.HOTKEY, true);
				} else {
					frameSwitch(frameType.HOTKEY, false);
				}
			} else if (item.equals("Virtual Storage")) {
				if (gs.getFullScreenWindow() != null) {
					frameSwitch(frameType.VIRTUALSTORAGE, true);
				} else {
					frameSwitch(frameType.VIRTUALSTORAGE, false);
				}
			} else if (item.equals("Virtual Keyboard")) {
				if (gs.getFullScreenWindow() != null) {
					frameSwitch(frameType.VIRTUALKEYBOARD, true);
				} else {
					frameSwitch(frameType.VIRTUALKEYBOARD, false);
				}
			} else if (item.equals("Options")) {
				// Calls updateInfo, blocks the calling thread for 500 ms, then calls syncInfo
				// before the option dialog processes its info and is shown.
				updateInfo();

				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				syncInfo();
				optionDialog.processOptionInfo();

				if (gs.getFullScreenWindow() != null) {
					frameSwitch(frameType.OPTION, true);
				} else {
					frameSwitch(frameType.OPTION, false);
				}
			} else if (item.equals("Fit window size")) {
				enableFullScreen();
			} else if (item.equals("Fit remote size")) {
				// Leaves the maximized state, shrinks the frame to 320x240, then packs it later on
				// the event queue.
				if (parent.getExtendedState() == Frame.MAXIMIZED_BOTH) {
					parent.setExtendedState(Frame.NORMAL);
				}
				parent.setSize(320, 240);
				SwingUtilities.invokeLater(new Runnable() {
					public void run() {
						// Resizing is turned on only for pack. Afterwards the frame stays
						// resizable only when auto-resize is off.
						parent.setResizable(true);
						parent.pack();
						parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
					}
				});
			} else if (item.equals("Set Power On")) {
				// Each power branch calls its power action and updates the item states only when
				// isSynPowerStatus is true. The AC cycle item is enabled exactly when
				// getHasACCycle() returns 1.
				setPowerOn();
				if (isSynPowerStatus) {
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(true);
					setPowerSoftOffItem.setEnabled(true);
					setPowerResetItem.setEnabled(true);
					setACCycleItem.setEnabled((infoRepository.getPlatformInfo().getHasACCycle() == 1) ? true : false);
				}
				System.out.println("ON");
			} else if (item.equals("Set Power Off")) {
				setPowerOff();
				if (isSynPowerStatus) {
					setPowerOnItem.setEnabled(true);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
					setACCycleItem.setEnabled((infoRepository.getPlatformInfo().getHasACCycle() == 1) ? true : false);
				}
				System.out.println("OFF");
			} else if (item.equals("Set Sft Power Off")) {
				setSoftPowerOff();
				if (isSynPowerStatus) {
					setPowerOnItem.setEnabled(true);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
					setACCycleItem.setEnabled((infoRepository.getPlatformInfo().getHasACCycle() == 1) ? true : false);
				}
				System.out.println("Software OFF");
			} else if (item.equals("Set Power Reset")) {
				setPowerReset();
				if (isSynPowerStatus) {
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(true);
					setPowerSoftOffItem.setEnabled(true);
					setPowerResetItem.setEnabled(true);
					setACCycleItem.setEnabled((infoRepository.getPlatformInfo().getHasACCycle() == 1) ? true : false);
				}
				System.out.println("Reset");
			} else if (item.equals("Set AC Cycle")) {
				// After an AC cycle, on, off, soft off and reset are all disabled, and only the AC
				// cycle item follows the platform flag.
				setACCycle();
				if (isSynPowerStatus) {
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
					setACCycleItem.setEnabled((infoRepository.getPlatformInfo().getHasACCycle() == 1) ? true : false);
				}
			} else if (item.equals("Exit")) {
				// Confirms with UI strings 3 (message, with "?" appended) and 0 (title). In full
				// screen the dialog is internal to the content pane. Only YES calls
				// closeRemoteVideo; closing the dialog matches no case and keeps the viewer open.
				boolean fullScreen = false;
				if (gs.getFullScreenWindow() != null) {
					fullScreen = true;
				}

				int result = 0;
				if (fullScreen)
					result = JOptionPane.showInternalConfirmDialog(parent.getContentPane(), optionDialog.getCurrentUIString()[3] + "?", optionDialog.getCurrentUIString()[0],
							JOptionPane.YES_NO_OPTION);
				else
					result = JOptionPane.showConfirmDialog(parent, optionDialog.getCurrentUIString()[3] + "?", optionDialog.getCurrentUIString()[0], JOptionPane.YES_NO_OPTION);

				switch (result) {
				case JOptionPane.YES_OPTION:
					closeRemoteVideo();
					break;
				case JOptionPane.NO_OPTION:
					break;
				}
			} else if (item.equals("Show user list")) {
				if (gs.getFullScreenWindow() != null) {
					frameSwitch(frameType.PRIVILEGE, true);
				} else {
					frameSwitch(frameType.PRIVILEGE, false);
				}
			} else if (item.equals("Toggle UI Style")) {
				// Stores the flipped style, OSD to MENUBAR or back, before switchUIStyle is
				// called.
				if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD)
					kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
				else
					kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
				switchUIStyle();
			} else if (item.equals("Start Record Remote Framebuffer")) {
				// A null path from the chooser or a cancelled size dialog returns with nothing
				// started. A path without ".avi" gets it appended, so "session" becomes
				// "session.avi".
				recordPath = FullScreenFileChooser.showSaveDialog(parent, parent, new VideoFilter());
				int videoWidth = 0, videoHeight = 0;
				Object option = null;
				if (recordPath == null)
					return;
				if (!recordPath.endsWith(".avi")) {
					recordPath = recordPath.concat(".avi");
				}
				if (null != gs.getFullScreenWindow()) {
					// Offers the four SUPPORTED_VIDEO_RESOLUTION strings, with index 2,
					// "1024x768", preselected.
					option = JOptionPane.showInternalInputDialog(parent.getContentPane(), "video width?", "title", JOptionPane.QUESTION_MESSAGE, null, SUPPORTED_VIDEO_RESOLUTION,
							SUPPORTED_VIDEO_RESOLUTION[2]);
				} else {
					option = JOptionPane.showInputDialog(parent.getContentPane(), "video width?", "title", JOptionPane.QUESTION_MESSAGE, null, SUPPORTED_VIDEO_RESOLUTION,
							SUPPORTED_VIDEO_RESOLUTION[2]);
				}
				if (option == null)
					return;
				// Splits the choice at "x", so "800x600" gives a width of 800 and a height of 600.
				String[] splitOption = ((String) option).split("x");
				videoWidth = Integer.parseInt(splitOption[0]);
				videoHeight = Integer.parseInt(splitOption[1]);

				// A recorder that cannot be made leaves the menu, timer and recording state as
				// they were.
				try {
					// The recorder takes mergeBI as its source, videoFps as its rate and the
					// chosen output size.
					vr = new VideoRecorder(new File(recordPath), mergeBI, videoFps, videoWidth, videoHeight);
					vr.start();
				} catch (IOException e) {
					e.printStackTrace();
					return;
				}
				recordTime = 0;
				recStartItem.setEnabled(false);
				recStopItem.setEnabled(true);
				// With auto-stop on, a new Timer runs StopRecordTask once after getRecLength()
				// minutes. For example, 5 gives 5 * 60 * 1000 = 300000 ms, computed as a long
				// because recLength is a long.
				if (kvmInfoRepository.getOptinoInfo().isRecAutoStop()) {
					recScheduler = new Timer();
					long recLength = kvmInfoRepository.getOptinoInfo().getRecLength();
					recScheduler.schedule(new StopRecordTask(), recLength * 60 * 1000);
				}

				kvmInfoRepository.getOptinoInfo().setRecording(true);

			} else if (item.equals("Stop Record Remote Framebuffer")) {
				// vr must hold a recorder made by a start action. The timer is then cancelled and
				// dropped, so a pending auto-stop does not fire after a manual stop.
				vr.stop();
				recStartItem.setEnabled(true);
				recStopItem.setEnabled(false);

				kvmInfoRepository.getOptinoInfo().setRecording(false);
				if (recScheduler != null) {
					recScheduler.cancel();
					recScheduler = null;
				}
			} else if (item.equals("Keyboard Mouse HotPlug")) {
				hotPlug();
			} else if (item.equals("Action Macro")) {
				// The macro, record and power buttons each open their popup at the button's
				// top-left corner.
				ActionMarcoMenu.show(macroButton, 0, 0);
			} else if (item.equals("Record")) {
				recStartPopupMenu.show(recButton, 0, 0);
			} else if (item.equals("Set power on-off")) {
				PowerPopupMenu.show(setPowerButton, 0, 0);
				System.out.println("Set power on & off");
			} else if (item.equals("Full Screen")) {
				// snapshot the current frame to a temp file, then copy it to the chosen location
				File tmpImageFile = null;
				// Writes mergeBI as JPEG to a temp-directory file named by the current
				// milliseconds plus ".data", then asks for a destination. A failed write only
				// prints a stack trace.
				tmpImagePath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + System.currentTimeMillis() + ".data";
				if (tmpImagePath != null) {
					try {
						tmpImageFile = new File(tmpImagePath);
						ImageIO.write(mergeBI, "jpg", tmpImageFile);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				saveImagePath = FullScreenFileChooser.showSaveDialog(parent, parent, new ImageFilter());
				if (saveImagePath != null) {
					if (tmpImageFile != null) {
						// Copies only when a destination was chosen, appending ".jpg" when it is
						// missing, so "shot" becomes "shot.jpg".
						if (!saveImagePath.endsWith(".jpg")) {
							saveImagePath = saveImagePath.concat(".jpg");
						}
						CopyFile.copyfile(tmpImageFile, new File(saveImagePath));
					}
					// Cleared after each save, so saveImagePath holds a value only inside this
					// branch.
					saveImagePath = null;
				}
			}
		}

		public void setTitle(String title) {
			tipLabel.setText(title);
		}

		@Override
		public void mouseEntered(MouseEvent e) {
			Object object = e.getSource();
			if (object instanceof JPanel) {
				e.consume();
			} else if (object instanceof JButton) {
				JButton button = (JButton) e.getSource();
				tipLabel.setText(button.getToolTipText());
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			Object object = e.getSource();
			if (object instanceof JPanel) {
				e.consume();
			} else if (object instanceof JButton) {

			}
		}

		@Override
		public void mouseExited(MouseEvent e) {
			// Leaving the panel gives keyboard focus back to the video panel. Leaving a button
			// restores the status text: "No Signal", or the resolution such as "1024 X 768".
			Object object = e.getSource();
			if (object instanceof JPanel) {
				self.requestFocusInWindow();
				e.consume();
			} else if (object instanceof JButton) {
				if (noSignal) {
					setTitle("No Signal");
				} else {
					setTitle(resWidth + " X " + resHeight);
				}
			}
		}

		@Override
		public void mousePressed(MouseEvent e) {
			Object object = e.getSource();
			if (object instanceof JPanel) {
				e.consume();
			} else if (object instanceof JButton) {
				if (((JButton) e.getSource()).getName().equals("Move OSD")) {
					pressedX = e.getX();
					pressedY = e.getY();
				}
			}
		}

		@Override
		public void mouseDragged(MouseEvent e) {
			Object object = e.getSource();
			if (object instanceof JPanel) {
				e.consume();
			} else if (object instanceof JButton) {
				JButton button = (JButton) e.getSource();
				if (button.getName().equals("Move OSD")) {
					button.setCursor(Cursor.getPredefinedCursor(Cursor.MOVE_CURSOR));
					Point p = button.getParent().getLocation();
					// Moves the toolbar by the drag distance from the press point. With the
					// toolbar at (100,50), a press at (10,5) and a drag to (30,8), it moves to
					// (120,53).
					int x = p.x + (e.getX() - pressedX);
					int y = p.y + (e.getY() - pressedY);

					// keep the toolbar inside the remote screen area
					if ((x + button.getParent().getWidth()) > resWidth) {
						x = resWidth - button.getParent().getWidth();
					}

					if ((y + button.getParent().getHeight()) > resHeight) {
						y = resHeight - button.getParent().getHeight();
					}

					// The right and bottom clamps run before these, so a toolbar wider or taller
					// than the remote resolution ends up pinned at 0.
					if (x < 0)
						x = 0;
					if (y < 0)
						y = 0;

					button.getParent().setLocation(x, y);
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Object object = e.getSource();
			if (object instanceof JPanel) {
				e.consume();
			} else if (object instanceof JButton) {

			}
		}

		@Override
		public void mouseClicked(MouseEvent e) {
			Object object = e.getSource();
			if (object instanceof JPanel) {
				e.consume();
			} else if (object instanceof JButton) {

			}
		}

		@Override
		protected void paintComponent(Graphics g) {
			// Copies redraw under lock and paints outside it. When redraw is set, the light-gray
			// rounded shape with 25-pixel corner arcs is drawn both on screen and through gm.
			// Otherwise only a log line is printed.
			boolean redraw = false;
			synchronized (lock) {
				redraw = RemoteVideo.this.redraw;
			}
			if (redraw) {
				g.setColor(Color.LIGHT_GRAY);
				g.fillRoundRect(0, 0, getWidth(), getHeight(), 25, 25);
				gm.setColor(Color.LIGHT_GRAY);
				gm.fillRoundRect(0, 0, getWidth(), getHeight(), 25, 25);
			} else
				System.out.println("toolbar skip redraw...");
		}
	}

	private boolean isSynPowerStatus = false;
	// Choices for the recording size dialog, each in the form WIDTHxHEIGHT and split at "x"; index
	// 2 is the default.
	private static final String[] SUPPORTED_VIDEO_RESOLUTION = { "640x480", "800x600", "1024x768", "1280x1024" };

	private KVMInfoRepository kvmInfoRepository;
	private InfoRepository infoRepository;
	private RemoteVideo self;

	private int resWidth, resHeight;

	private VideoRecorder vr;
	// Frame rate passed to each new VideoRecorder.
	private int videoFps = 4;

	private BufferedImage mergeBI;
	private Graphics gm;

	private Timer recScheduler;
	private boolean noSignal;
	private String recordPath;
	private int recordTime;
	private String saveImagePath;
	private String tmpImagePath;

	// Guards redraw: the toolbar reads redraw only inside synchronized(lock).
	private final Object lock;
	private boolean redraw;
	private Viewer parent;
	public OptionFrame optionDialog;

	public static class CopyFile {
		/**
		 * Copies in 1024-byte chunks until read returns 0 or less. A missing source or destination
		 * is reported in an error dialog.
		 */
		private static void copyfile(File from, File to) {
			try {
				InputStream in = new FileInputStream(from);
				OutputStream out = new FileOutputStream(to);
				byte[] buf = new byte[1024];
				int len = 0;
				// read returns -1 at end of stream, which ends the loop.
				while ((len = in.read(buf)) > 0)
					out.write(buf, 0, len);
				in.close();
				out.close();
			} catch (FileNotFoundException e) {
				System.out.println(e.getMessage() + " in the specified directory.");
				JOptionPane.showMessageDialog(null, e.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
			} catch (IOException e) {
				System.out.println(e.getMessage());
			}
		}
	}

	// Runs once on the Timer's thread after the set recording length. It clicks the stop item of
	// toolbar, so that item's action runs first, then shows a message. The remaining steps wait
	// until the message is dismissed, then stop vr and reset toolbar1's items and the recording
	// flag.
	private class StopRecordTask extends TimerTask {

		@Override
		public void run() {
			toolbar.recStopItem.doClick();
			JOptionPane.showMessageDialog(null, "Stop recording automatically");
			vr.stop();
			toolbar1.recStartItem.setEnabled(true);
			toolbar1.recStopItem.setEnabled(false);
			kvmInfoRepository.getOptinoInfo().setRecording(false);
		}
	}

	// Picks which secondary window frameSwitch shows. Each constant is passed by exactly one
	// toolbar action.
	private enum frameType {
		HOTKEY,
		VIRTUALSTORAGE,
		VIRTUALKEYBOARD,
		OPTION,
		PRIVILEGE
	}
}
