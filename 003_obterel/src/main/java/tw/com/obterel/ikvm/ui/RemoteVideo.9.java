package tw.com.obterel.ikvm.ui;
import java.awt.Color;
import java.awt.Cursor;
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
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.util.FullScreenFileChooser;
import tw.com.obterel.ikvm.util.VideoRecorder;

/**
 * Panel that receives mouse and wheel input. The toolbar below paints into its gm graphics as well
 * as onto the screen.
 */
public class RemoteVideo  extends JPanel implements MouseInputListener, MouseWheelListener {

	private boolean isSynPowerStatus = false;
	/**
	 * Entries must stay in "WIDTHxHEIGHT" form, because the record action splits them on "x".
	 * Index 2 ("1024x768") is the preselected choice.
	 */
	private static final String SUPPORTED_VIDEO_RESOLUTION[] = { "640x480",
			"800x600", "1024x768", "1280x1024" };

	private Viewer parent;
	private RemoteVideo self;
	private KVMInfoRepository kvmInfoRepository;
	private int resWidth, resHeight;
	private VideoRecorder vr;
	private int videoFps = 4;
	
	private BufferedImage mergeBI;
	private Graphics gm;
	
	private Timer recScheduler;
	private boolean noSignal;
	private String recordPath, saveImagePath,tmpImagePath;
	private int recordTime;
	public OptionFrame optionDialog;
	private final Object lock;
	private boolean redraw;
	
	/**
	 * Ends an auto-stopped recording. It runs on the Timer's own thread, not the event dispatch
	 * thread, once the configured length has passed.
	 */
	private class StopRecordTask extends TimerTask{

		@Override
		public void run() {
			vr.stop();
			RemoteVideo.this.toolbar1.recStartItem.setEnabled(true);
			RemoteVideo.this.toolbar1.recStopItem.setEnabled(false);
			RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setRecording(false);
			RemoteVideo.this.toolbar.recStopItem.doClick();
			JOptionPane.showMessageDialog(null, "Stop recording automatically");
		}
		
	}
	
	private enum frameType{
		HOTKEY,
		VIRTUALSTORAGE,
		VIRTUALKEYBOARD,
		OPTION,
		PRIVILEGE
	}
	
	public static class CopyFile { 
		/**
		 * Copies in 1024-byte chunks until read returns -1. A file that cannot be opened ends the
		 * whole JVM, while any other I/O error is only printed.
		 */
		private static void copyfile(File srFile, File dtFile) 
		  { 
		   try
		   { 
		    InputStream in = new FileInputStream(srFile); 
		    OutputStream out = new FileOutputStream(dtFile); 
		  
		    byte[] buffer = new byte[1024]; 
		    int length; 
		    while ((length = in.read(buffer)) > 0) 
		    { 
		     out.write(buffer, 0, length); 
		    } 
		    in.close(); 
		    out.close(); 
		   } 
		   catch(FileNotFoundException ex) 
		   { 
		    System.out.println(ex.getMessage() + " in the specified directory."); 
		    System.exit(0); 
		   } 
		   catch(IOException e) 
		   { 
		    System.out.println(e.getMessage());  
		   } 
		  } 
	}
		
	/**
	 * Toolbar panel whose buttons and menu items are dispatched by component name, not by their
	 * visible text.
	 */
	public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {

		private JButton setPowerButton;
		private JButton macroButton;
		private JButton recButton;
		private JMenuItem setPowerOnItem;
		private JMenuItem setPowerOffItem;
		private JMenuItem setPowerSoftOffItem;
		private JMenuItem setPowerResetItem;
		private JMenuItem recStartItem;
		private JMenuItem recStopItem;
		private JPopupMenu PowerPopupMenu,ActionMarcoMenu, recStartPopupMenu;
		public JLabel tipLabel;
		private int pressedX, pressedY;
		
		@Override
		public void actionPerformed(ActionEvent e) {
			
			GraphicsDevice device = GraphicsEnvironment
					.getLocalGraphicsEnvironment().getDefaultScreenDevice();
			String cmd;
			
			// Both styles take the command from getName(), so every button and menu item must have
			// its name set to one of the strings below.
			if (RemoteVideo.this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
				AbstractButton btn = (AbstractButton) e.getSource();
				cmd =  btn.getName();
			} else {
				AbstractButton item = (AbstractButton)e.getSource();
				cmd = item.getName();
			}
				
			if (cmd.equals("Move OSD")) {
				// do nothing
			} else if (cmd.equals("Set Hotkey")) {
				// The flag passed to frameSwitch is true exactly when a full-screen window is
				// showing.
				if (device.getFullScreenWindow() != null) {
					RemoteVideo.this.frameSwitch(frameType.HOTKEY,true);
				} else {
					RemoteVideo.this.frameSwitch(frameType.HOTKEY,false);
				}
			} else if (cmd.equals("Virtual Storage")) {
				if (device.getFullScreenWindow() != null) {
					RemoteVideo.this.frameSwitch(frameType.VIRTUALSTORAGE, true);
				} else {
					RemoteVideo.this.frameSwitch(frameType.VIRTUALSTORAGE,false);
				}
			} else if (cmd.equals("Virtual Keyboard")) {
				if (device.getFullScreenWindow() != null) {
					RemoteVideo.this.frameSwitch(frameType.VIRTUALKEYBOARD,true);
				} else {
					RemoteVideo.this.frameSwitch(frameType.VIRTUALKEYBOARD,false);
					
				}
			} else if (cmd.equals("Options")) {
				RemoteVideo.this
						.updateInfo();
				try {
					// Blocks the event thread for half a second between updateInfo and syncInfo.
					// The dialog is filled only after syncInfo returns.
					Thread.sleep(500);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}
				RemoteVideo.this.syncInfo();
				RemoteVideo.this.optionDialog.processOptionInfo();

				if (device.getFullScreenWindow() != null) {
					RemoteVideo.this.frameSwitch(frameType.OPTION,true);
				} else {
					RemoteVideo.this.frameSwitch(frameType.OPTION,false);
				}
			} else if (cmd.equals("Fit window size")) {
				RemoteVideo.this.enableFullScreen();
			} else if (cmd.equals("Fit remote size")) {
				// A maximized frame ignores setSize, so it is restored to normal first.
				if (RemoteVideo.this.parent.getExtendedState() ==  JFrame.MAXIMIZED_BOTH)
					RemoteVideo.this.parent.setExtendedState(JFrame.NORMAL);
				RemoteVideo.this.parent.setSize(320, 240);
				// Shrinks to 320x240 and then packs, so the frame settles at the preferred size of
				// its content. Resizable is turned on for the pack and then set from the
				// auto-resize option, so an auto-resizing window ends up fixed.
				SwingUtilities.invokeLater(new Runnable(){
					public void run(){
						RemoteVideo.this.parent.setResizable(true);
						RemoteVideo.this.parent.pack();
						RemoteVideo.this.parent.setResizable(!RemoteVideo.this.kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
					}});
			} else if (cmd.equals("Set Power On")) {
				RemoteVideo.this.setPowerOn();
				// Power items change state only when isSynPowerStatus is set; otherwise they all
				// keep their current state.
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(true);
					setPowerSoftOffItem.setEnabled(true);
					setPowerResetItem.setEnabled(true);
				}
				System.out.println("ON");
			} else if (cmd.equals("Set Power Off")) {
				RemoteVideo.this.setPowerOff();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(true);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
				}
				System.out.println("OFF");
			} else if (cmd.equals("Set Sft Power Off")) {
				RemoteVideo.this.setSoftPowerOff();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(true);
					setPowerOffItem.setEnabled(false);
					setPowerSoftOffItem.setEnabled(false);
					setPowerResetItem.setEnabled(false);
				}
				System.out.println("Software OFF");
			} else if (cmd.equals("Set Power Reset")) {
				RemoteVideo.this.setPowerReset();
				if(isSynPowerStatus){
					setPowerOnItem.setEnabled(false);
					setPowerOffItem.setEnabled(true);
					setPowerSoftOffItem.setEnabled(true);
					setPowerResetItem.setEnabled(true);
				}
				System.out.println("Reset");
			} else if (cmd.equals("Exit")) {
				// In full screen an internal dialog is used so that it shows inside the
				// full-screen window.
				boolean fullscreen = (null != device.getFullScreenWindow()) ? true		: false;
				int choice=0;				
				if(fullscreen){
					choice = JOptionPane.showInternalConfirmDialog(RemoteVideo.this.parent.getContentPane(),RemoteVideo.this.optionDialog.getCurrentUIString()[3] + "?",RemoteVideo.this.optionDialog.getCurrentUIString()[0],JOptionPane.YES_NO_OPTION);
				}else{
					choice = JOptionPane.showConfirmDialog(RemoteVideo.this.parent,RemoteVideo.this.optionDialog.getCurrentUIString()[3] + "?",RemoteVideo.this.optionDialog.getCurrentUIString()[0],JOptionPane.YES_NO_OPTION);
				}
				// Only YES closes the session. NO or dismissing the dialog leaves everything as it
				// was.
				switch(choice){ 
				case JOptionPane.YES_OPTION:
					RemoteVideo.this.closeRemoteVideo();
					break; 
				}
			} else if (cmd.equals("Show user list")) {
				if (device.getFullScreenWindow() != null) {
					RemoteVideo.this.frameSwitch(frameType.PRIVILEGE,true);
				} else {
					RemoteVideo.this.frameSwitch(frameType.PRIVILEGE,false);				
				}
			} else if (cmd.equals("Toggle UI Style")) {
				if (RemoteVideo.this.kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.OSD) {
					RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.MENUBAR);
				} else {
					RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setUserInterfaceStyle(UserInterfaceStyle.OSD);
				}
				switchUIStyle();
			} else if (cmd.equals("Start Record Remote Framebuffer")) {
				recordPath = FullScreenFileChooser.showSaveDialog(RemoteVideo.this.parent, RemoteVideo.this.parent, (new VideoFilter()));
				
				Object choice = null;
				int newWidth = 0, newHeight = 0;
				
				// A null path means the save dialog was cancelled. A missing extension is added,
				// so "clip" becomes "clip.avi".
				if (recordPath == null)
					return;
				else if (!recordPath.endsWith(".avi"))
					recordPath = recordPath.concat(".avi");
				
				if(null == device.getFullScreenWindow()){									
					choice = JOptionPane.showInputDialog(RemoteVideo.this.parent.getContentPane(),
					"video width?", "title", JOptionPane.QUESTION_MESSAGE, null,
					SUPPORTED_VIDEO_RESOLUTION, SUPPORTED_VIDEO_RESOLUTION[2]);
				}else{
					choice = JOptionPane.showInternalInputDialog(RemoteVideo.this.parent.getContentPane(),
					"video width?", "title", JOptionPane.QUESTION_MESSAGE, null,
					SUPPORTED_VIDEO_RESOLUTION, SUPPORTED_VIDEO_RESOLUTION[2]);
				}
			
				// Cancelling the size dialog returns before any menu, timer or recorder state
				// changes.
				if(choice==null) return;
				String resolution = (String)choice;

				// "1024x768" gives newWidth 1024 and newHeight 768.
				String[] res = ((String) resolution).split("x");
				newWidth = Integer.parseInt(res[0]);
				newHeight = Integer.parseInt(res[1]);

				RemoteVideo.this.recordTime=0;
				recStartItem.setEnabled(false);
				recStopItem.setEnabled(true);				
				if(RemoteVideo.this.kvmInfoRepository.getOptinoInfo().isRecAutoStop()){
					recScheduler = new Timer();
					long time = RemoteVideo.this.kvmInfoRepository.getOptinoInfo().getRecLength();					
					// The length is taken as minutes: 5 becomes 5*60*1000 = 300000 ms.
					recScheduler.schedule(new StopRecordTask(), time*60*1000);
				}
				
				try {
					vr = new VideoRecorder(new File (recordPath), mergeBI, videoFps, newWidth, newHeight);
					vr.start();
				} catch (IOException e1) {
					e1.printStackTrace();
				}
				RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setRecording(true);				
			} else if (cmd.equals("Stop Record Remote Framebuffer")) {
				RemoteVideo.this.vr.stop();
				recStartItem.setEnabled(true);
				recStopItem.setEnabled(false);				
				RemoteVideo.this.kvmInfoRepository.getOptinoInfo().setRecording(false);
				// A scheduler exists only when auto-stop was on. Cancelling it keeps the pending
				// stop task from firing after a manual stop.
				if(RemoteVideo.this.recScheduler!=null){
					RemoteVideo.this.recScheduler.cancel();
					RemoteVideo.this.recScheduler = null;
				}
			} else if (cmd.equals("Keyboard Mouse HotPlug")) {
				RemoteVideo.this.hotPlug();
			} else if (cmd.equals("Action Macro")) {
				ActionMarcoMenu.show(macroButton, 0, 0);
			} else if (cmd.equals("Record")) {
				recStartPopupMenu.show(recButton, 0, 0);
			} else if (cmd.equals("Set power on-off")) {
				PowerPopupMenu.show(setPowerButton, 0, 0);
				System.out.println("Set power on & off");
			} 
			else if(cmd.equals("Full Screen")){
				File tmpImage = null;
				// Temp file named by the current time in milliseconds; its content is JPEG despite
				// the ".data" extension.
				RemoteVideo.this.tmpImagePath = System.getProperty("java.io.tmpdir") + System.getProperty("file.separator") + System.currentTimeMillis() + ".data";
				if(RemoteVideo.this.tmpImagePath!=null)
				{
					try{				
						tmpImage = new File(RemoteVideo.this.tmpImagePath);
						 // The snapshot is written before the save dialog opens, so the saved
						 // image is the frame at the moment of the click.
						 ImageIO.write(mergeBI, "jpg", tmpImage);
					} catch (IOException ie) {
						ie.printStackTrace();
					}
				}
					
				RemoteVideo.this.saveImagePath = FullScreenFileChooser.showSaveDialog(RemoteVideo.this.parent, RemoteVideo.this.parent, (new ImageFilter()));				
				if(RemoteVideo.this.saveImagePath!=null){
					if(tmpImage!=null){
						// ".jpg" is added when missing, so "shot" is saved as "shot.jpg".
						if (!RemoteVideo.this.saveImagePath.endsWith(".jpg"))
							saveImagePath = saveImagePath.concat(".jpg");
						RemoteVideo.CopyFile.copyfile(tmpImage, new File(RemoteVideo.this.saveImagePath));
					}
					// Cleared so the next capture does not reuse this path.
					RemoteVideo.this.saveImagePath = null;
				}
			}
		}

		public void setTitle (String title){
			tipLabel.setText(title);
		}
		
		@Override
		public void mouseEntered(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			}
			else if (obj instanceof JButton) {
				JButton btn = (JButton) e.getSource();
				tipLabel.setText(btn.getToolTipText());
			}
		}

		@Override
		public void mouseMoved(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			}
			else if (obj instanceof JButton) {
			}			
		}

		@Override
		public void mouseExited(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				// Leaving the toolbar panel hands keyboard focus back to the video panel.
				RemoteVideo.this.self.requestFocusInWindow();
				e.consume();
			} else if (obj instanceof JButton) {
				// The tip label falls back to the signal state or the remote size, e.g. "1024 X
				// 768".
				if (RemoteVideo.this.noSignal)
					setTitle("No Signal");
				else
					setTitle(RemoteVideo.this.resWidth + " X " + RemoteVideo.this.resHeight);
			}
		}		

		@Override
		public void mousePressed(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();

			} else if (obj instanceof JButton) {
				JButton btn = (JButton) e.getSource();
				String cmd = btn.getName();
				if (cmd.equals("Move OSD")) {
					pressedX = e.getX();
					pressedY = e.getY();
				}

			}
		}
		
		@Override
		public void mouseDragged(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();

			} else if (obj instanceof JButton) {
				JButton btn = (JButton) e.getSource();
				String cmd = btn.getName();
				if (cmd.equals("Move OSD")) {
					btn.setCursor(new Cursor(Cursor.MOVE_CURSOR));
					Point currentPosition = btn.getParent().getLocation();
					// The offset is measured from the press point. With the toolbar at x=100,
					// pressed at x=10 and dragged to x=40, newX becomes 130.
					int newX = currentPosition.x + (e.getX() - pressedX);
					int newY = currentPosition.y + (e.getY() - pressedY);
					// keep the toolbar inside the remote screen area
					if ((newX + btn.getParent().getWidth()) > resWidth)
						newX = resWidth - btn.getParent().getWidth();
					if ((newY + btn.getParent().getHeight()) > resHeight)
						newY = resHeight - btn.getParent().getHeight();
					// Left and top are clamped last, so a toolbar larger than the remote screen
					// pins to 0. With resWidth 800 and toolbar width 300, newX 600 becomes 500.
					if(newX < 0)
						newX = 0;
					if(newY < 0)
						newY = 0;
					btn.getParent().setLocation(newX, newY);
				}
			}
		}

		@Override
		public void mouseReleased(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			} else if (obj instanceof JButton) {
			}
		}	
		
		@Override
		public void mouseClicked(MouseEvent e) {
			Object obj = e.getSource();
			if (obj instanceof JPanel) {
				e.consume();
			} else if (obj instanceof JButton) {
			}
		}
		
		@Override
		protected void paintComponent(Graphics g) {
			// The flag is copied under the lock and the painting happens outside it, so the lock
			// is never held while drawing.
			final Object object = lock;
			boolean redraw;
			synchronized (object) {
				redraw = RemoteVideo.this.redraw;
			}
			
			if (redraw) {			
				g.setColor(Color.LIGHT_GRAY);
				g.fillRoundRect(0, 0, getWidth(), getHeight(), 25, 25);
				// The same rounded box is drawn through gm at the origin, using the toolbar's own
				// width and height.
				RemoteVideo.this.gm.setColor(Color.LIGHT_GRAY);
				RemoteVideo.this.gm.fillRoundRect(0, 0, getWidth(), getHeight(), 25, 25);
			}else{
				System.out.println("toolbar skip redraw...");
			}
		}
	}
}
