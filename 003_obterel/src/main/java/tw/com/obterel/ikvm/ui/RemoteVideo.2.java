package tw.com.obterel.ikvm.ui;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.DisplayMode;
import java.awt.Graphics;
import java.awt.GraphicsDevice;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.Arrays;
import java.util.Timer;
import java.util.Vector;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.util.KeyMap;
import tw.com.obterel.ikvm.util.VideoRecorder;
import tw.com.obterel.vstorage.VirtualStorage;

/**
 * Pixels are packed ints; band 0 reads the low byte and band 2 the high byte, so 0x123456 gives
 * band values 0x56, 0x34, 0x12.
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {
    private static final int[] BAND_MASK = {0x0000FF, 0x00FF00, 0xFF0000};

    private Viewer parent;
    private RemoteVideo self;
    private Dimension resolution;
    private InfoRepository infoRepository;
    private KVMInfoRepository kvmInfoRepository;
    private int resWidth;
    private int resHeight;
    private int[] rawData;
    private DataBuffer dbInt;
    private WritableRaster writeableRaster;
    private ColorModel directCM;
    private BufferedImage bi;
    private VideoRecorder vr;
    private BufferedImage mergeBI;
    private DataBuffer mergeDbInt;
    private WritableRaster mergeWriteableRaster;
    private int[] mergeRawData;
    private ColorModel mergeDirectCM;
    private Graphics gm;
    private java.util.Timer scheduler;
    public boolean adjustSize;
    private boolean shown;
    private boolean noSignal;
    private boolean doDecode;
    private Thread decodeThread;
    private Thread workerThread;
    private Thread catchThread;

    public int sessionID;
    public ToolBarWindow toolbar;
    public VirtualStorage vs;
    public HotKeyFrame hotKeyDialog;
    public OptionFrame optionDialog;
    public static UserListFrame userListDialog;
    public int keyboardled = 0;
    private WebStatus wStatus;
    private boolean macroHoldRightAlt;
    private boolean macroHoldLeftAlt;
    private boolean holdRightWin;
    private boolean holdLeftWin;
    private int smm_cursor_hide = 0;

    private final Object lock;
    private boolean redraw;

    private boolean videoEnabled;
    private boolean keyboardMouseEnabled;
    private boolean vstorageEnabled;
    public boolean resolChange = false;
    private boolean resStable = false;
    private enum WebStatus {
        ONLINE, LOGOUT
    };

    /**
     * Shuts the viewer down and always ends the process with status 0, even if a step below
     * throws. Held Alt and Win keys are released first so the remote host is not left with them
     * pressed.
     */
    public void closeRemoteVideo(){
        parent.setTitle("Java iKVM Viewer v1.69.39 [" + infoRepository.getConnInfo().getServerIp() + "] " + infoRepository.getConnInfo().getHostName() + " - Closing...");

        if (kvmInfoRepository.getOptinoInfo().isRecording()) {
            toolbar.recStopItem.doClick();
        }

        if (macroHoldRightAlt) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, 0, 0, 0, 0);
            macroHoldRightAlt = false;
        }
        if (macroHoldLeftAlt) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT), KeyMap.isExtendedKey(KeyEvent.VK_ALT)?1:0, 0, 0, 0, 0);
            macroHoldLeftAlt = false;
        }
        if (holdRightWin) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS), KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_STANDARD), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS)?1:0, 0, 0, 0, 0);
            holdRightWin = false;
        }
        if (holdLeftWin) {
            keyboardAction(KeyMap.VKtoHID(KeyEvent.VK_WINDOWS), KeyMap.VKtoHID(KeyEvent.VK_WINDOWS, KeyEvent.KEY_LOCATION_UNKNOWN), KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS)?1:0, 0, 0, 0, 0);
            holdLeftWin = false;
        }

        try {
            // Cleared before the joins below; each join waits at most 2 seconds, so shutdown does
            // not hang on a thread that keeps running.
            doDecode = false;
            stopCatch();
            // A thread joining itself would wait out the whole timeout, because it is still alive.
            if(Thread.currentThread().getId() != workerThread.getId()) {
                workerThread.join(2 * 1000);
            }
            scheduler.cancel();
            if(Thread.currentThread().getId() != decodeThread.getId()) {
                decodeThread.join(2 * 1000);
            }
            catchThread.join(2 * 1000);
            destory();
            if (vs != null) {
                vs.VS_Terminate();
            }
        } catch (Exception e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Post-process exception: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        } catch (Error e) {
            JOptionPane.showMessageDialog(null, e.getMessage(), "Post-process error: " + e.getLocalizedMessage(), JOptionPane.ERROR_MESSAGE);
            e.printStackTrace();
        }

        parent.stopStunnelClient();
        System.exit(0);
    }

    public void showToolbar() {
        switch (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle()) {
        case OSD:
            toolbar.setVisible(! toolbar.isVisible());
            break;
        case MENUBAR:
            parent.menuBar.setVisible(! parent.menuBar.isVisible());
            break;
        default:
            break;
        }
    }

    public void updateSettings() {
        toolbar.switchUIStyle();
        loadHotKey();
        hotKeyDialog.updateApplyAllHotKeyStrings();
    }

    /**
     * Toggles the cursor. The flag holds what the next call will do: true means the next call
     * shows the cursor.
     */
    public void showCurcor() {
        if (shown) {
            // The original mouse position is restored only once per hide, then the marker is
            // reset.
            if (smm_cursor_hide == 1) {
                SetOrgMousePosition();
                smm_cursor_hide = 0;
            }
            self.setCursor(new Cursor(Cursor.DEFAULT_CURSOR));
        } else {
            // Create a new blank cursor.
            Toolkit t = Toolkit.getDefaultToolkit();
            // The one-byte array is not a decodable image, so the cursor draws nothing.
            Cursor cursor = t.createCustomCursor(t.createImage(new byte[1]), new Point(0, 0), "MyCursor");
            self.setCursor(cursor);
        }

        shown = !shown;
    }

    /**
     * Returns the local mode of exactly width x height with the highest bit depth; ties keep the
     * first found. Returns null when no mode matches.
     */
    private DisplayMode getDisplayMode(int width, int height) {
        GraphicsEnvironment ge = GraphicsEnvironment.getLocalGraphicsEnvironment();
        GraphicsDevice gs = ge.getDefaultScreenDevice();
        DisplayMode[] modes = gs.getDisplayModes();
        DisplayMode result = null;

        for (int i = 0; i < modes.length; i++) {
            int bitDepth = modes[i].getBitDepth();
            int w = modes[i].getWidth();
            int h = modes[i].getHeight();
            if (w == width && h == height) {
                if (result == null) {
                    result = modes[i];
                } else {
                    if (result.getBitDepth() < bitDepth) {
                        result = modes[i];
                    }
                }
            }
        }
        return result;
    }

    /**
     * Toggles full screen. Returns true after entering or leaving it. Returns false when no local
     * mode matches the remote resolution, and leaves full screen if it was on.
     */
    public boolean enableFullScreen() {
        DisplayMode dm_target = getDisplayMode(resWidth, resHeight);
        boolean ok = false;
        GraphicsDevice gs = GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice();

        if (dm_target == null) {
            JOptionPane.showMessageDialog(null, "Local machine could not supports resolution " + resWidth + "x" + resHeight, "Information", JOptionPane.INFORMATION_MESSAGE);
            if (null != gs.getFullScreenWindow()) {
                // Drawing is paused under the lock while the frame is disposed and rebuilt.
                synchronized (lock) {
                    redraw = false;
                }
                gs.setFullScreenWindow(null);

                adjustSize = true;
                // A frame must not be displayable when its decoration changes; dispose() makes it
                // non-displayable, and setVisible shows it again.
                parent.dispose();
                parent.setUndecorated(false);
                parent.setVisible(true);
                if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
                    parent.menuBar.setVisible(true);
                }
                toolbar.changeDialogSytle(false);
                toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
                toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
                toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);
                synchronized (lock) {
                    redraw = true;
                }
            }
            return ok;
        }

        if (null == gs.getFullScreenWindow()) {
            parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_NEVER);
            parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER);
            synchronized (lock) {
                redraw = false;
            }

            adjustSize = false;
            parent.dispose();
            parent.setUndecorated(true);
            parent.setVisible(true);
            // The display mode can only be changed once the window is in full-screen mode, so this
            // order is required.
            gs.setFullScreenWindow(parent);
            gs.setDisplayMode(dm_target);
            toolbar.changeDialogSytle(true);

            // Entries 90 and 76 of the UI string table are swapped between entering and leaving
            // full screen.
            toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[90]);
            toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[90]);
            toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[90]);

            synchronized (lock) {
                redraw = true;
                ok = true;
            }

        } else {
            parent.scrollPane.setHorizontalScrollBarPolicy(ScrollPaneConstants.HORIZONTAL_SCROLLBAR_AS_NEEDED);
            parent.scrollPane.setVerticalScrollBarPolicy(ScrollPaneConstants.VERTICAL_SCROLLBAR_AS_NEEDED);

            adjustSize = true;
            synchronized (lock) {
                redraw = false;
            }
            gs.setFullScreenWindow(null);
            parent.dispose();
            parent.setUndecorated(false);
            parent.setVisible(true);
            if (kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR) {
                parent.menuBar.setVisible(true);
            }
            toolbar.changeDialogSytle(false);

            toolbar.scaleItem.setText(optionDialog.getCurrentUIString()[76]);
            toolbar.scaleItem.setToolTipText(optionDialog.getCurrentUIString()[76]);
            toolbar.scaleButton.setToolTipText(optionDialog.getCurrentUIString()[76]);

            synchronized (lock) {
                redraw = true;
            }

            // Shrink the main frame first, then fit it to the remote screen.
            SwingUtilities.invokeLater(new Runnable() {
                public void run() {
                    parent.setSize(320, 240);
                    SwingUtilities.invokeLater(new Runnable() {
                        public void run() {
                            Dimension windowSize = Toolkit.getDefaultToolkit().getScreenSize();
                            int screenWidth = windowSize.width;
                            int screenHeight = windowSize.height;
                            // Pack only when the remote screen fits strictly inside the local one,
                            // e.g. 1024x768 on 1920x1080; otherwise take the maximum window
                            // bounds.
                            if (screenWidth > resWidth && screenHeight > resHeight) {
                                // The frame is made resizable for pack() and then stays resizable
                                // only when auto-resize is off.
                                parent.setResizable(true);
                                parent.pack();
                                parent.setResizable(! kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                            } else {
                                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                                parent.setBounds(environment.getMaximumWindowBounds());
                            }
                        }
                    });
                }
            });
            ok = true;
        }
        return ok;
    }

    /**
     * Presses Ctrl, Alt, Del (flag 1), then releases Del, Ctrl, Alt (flag 0); the reserved
     * arguments are always zero.
     */
    public void sendCtrlAltDel() {
        int delay = 0;
        int press = 0;
        int reserved[] = new int[3];
        int down = 1;
        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0, down, reserved[0], reserved[1], reserved[2]);

        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0, down, reserved[0], reserved[1], reserved[2]);

        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE) ? 1 : 0, down, reserved[0], reserved[1], reserved[2]);

        {
            press = 0;
            keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.VKtoHID(KeyEvent.VK_DELETE), KeyMap.isExtendedKey(KeyEvent.VK_DELETE) ? 1 : 0, press, reserved[0], reserved[1], reserved[2]);

            keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.VKtoHID(KeyEvent.VK_CONTROL), KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 1 : 0, press, reserved[0], reserved[1], reserved[2]);

            keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0, press, reserved[0], reserved[1], reserved[2]);
        }
    }

    /**
     * In windowed mode the frame is refit. In full screen, full screen is left when the remote
     * screen is smaller than the local one in either dimension.
     */
    public void adjustSize() {
        Dimension windowSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
        int screenWidth = windowSize.width;
        int screenHeight = windowSize.height;
        if (isAdjustSize()) {
            parent.setResizable(true);
            parent.pack();
            parent.setResizable(! kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
        } else {
            if (resWidth < screenWidth || resHeight < screenHeight) {

                GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                GraphicsDevice gs = environment.getDefaultScreenDevice();

                if (null != gs.getFullScreenWindow()) {

                    gs.setFullScreenWindow(null);
                    parent.dispose();

                    adjustSize = true;
                    parent.setUndecorated(false);
                    parent.setVisible(true);
                    parent.repaint();

                }
            }
        }
    }

    /**
     * Rebuilds the images over rawData and mergeRawData for a new remote resolution. An
     * interrupted wait is ignored and the rebuild goes ahead.
     */
    public void changeResolution(int width, int height) {
        if (workerThread.isAlive()) {
            try {
                synchronized (workerThread) {
                    workerThread.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        // A zero or negative size means no signal: both buffers are cleared and a 640x480 black
        // screen is shown.
        if (width < 1 || height < 1) {
            Arrays.fill(rawData, 0);
            Arrays.fill(mergeRawData, 0);
            noSignal = true;
            width = 640;
            height = 480;
        } else {
            noSignal = false;
        }

        final int W = width;
        final int H = height;

        resolution.setSize(width, height);
        resWidth = width;
        resHeight = height;

        // Create the DataBuffer of Raw-Data.
        if (this.infoRepository.getPlatformInfo().getPlatformVer() == 'Y') {
            // On this platform the raster is capped at 1280x1024 even though resWidth and
            // resHeight keep the larger values, e.g. 1920x1080.
            if (this.resWidth > 1280 || this.resHeight > 1024)
            {
                // Resolutions above 1280x1024 use a fixed 1280x1024 buffer.
                dbInt = new DataBufferInt(rawData, 1280 * 1024);
                writeableRaster = Raster.createPackedRaster(dbInt, 1280, 1024, 1280, BAND_MASK, null);
                bi = new BufferedImage(directCM, writeableRaster, false, null);

                mergeDbInt = new DataBufferInt(mergeRawData, 1280 * 1024);
                mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, 1280, 1024, 1280, BAND_MASK, null);
                mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
            }
            else
            {
                dbInt = new DataBufferInt(rawData, resWidth * resHeight);
                writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
                bi = new BufferedImage(directCM, writeableRaster, false, null);

                mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
                mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
                mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
            }
        }
        else
        {
            dbInt = new DataBufferInt(rawData, resWidth * resHeight);
            writeableRaster = Raster.createPackedRaster(dbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
            bi = new BufferedImage(directCM, writeableRaster, false, null);

            mergeDbInt = new DataBufferInt(mergeRawData, resWidth * resHeight);
            mergeWriteableRaster = null;
            mergeWriteableRaster = Raster.createPackedRaster(mergeDbInt, resWidth, resHeight, resWidth, BAND_MASK, null);
            mergeBI = new BufferedImage(mergeDirectCM, mergeWriteableRaster, false, null);
        }

        // The old merge image is dropped, so the drawing context and any recording must point at
        // the new one.
        gm = mergeBI.getGraphics();
        if (kvmInfoRepository.getOptinoInfo().isRecording()) {
            vr.setDataSource(mergeBI);
        }

        // Adjust the size of the main frame.
        if (isAdjustSize()) {
            if (kvmInfoRepository.getOptinoInfo().isAutoResizeWindow()) {
                Runnable adjustSizeTask = new Runnable() {
                    public void run() {
                        Dimension windowSize = java.awt.Toolkit.getDefaultToolkit().getScreenSize();
                        int screenWidth = windowSize.width;
                        int screenHeight = windowSize.height;

                        // Update the preferred size of the main panel.
                        resolution.setSize(W, H);
                        self.resWidth = W;
                        self.resHeight = H;
                        resolution.setSize(W, H);

                        // When the frame is not active the pack is skipped and resolChange marks
                        // that it is still pending.
                        if (screenWidth > W && screenHeight > H) {
                            if (parent.isActive()) {
                                parent.setResizable(true);
                                parent.pack();
                                parent.setResizable(! kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                                resolChange = false;
                            } else {
                                resolChange = true;
                            }
                        } else {
                            GraphicsEnvironment environment = GraphicsEnvironment.getLocalGraphicsEnvironment();
                            parent.setBounds(environment.getMaximumWindowBounds());
                        }
                    }
                };

                // Shrink the main frame first, then fit it to the new resolution.
                parent.setSize(320, 240);
                SwingUtilities.invokeLater(adjustSizeTask);
            } else {
                this.clearPanel();
                repaint();
            }
        } else {
            if (enableFullScreen()) {
                enableFullScreen();
            }
        }
        refresh();
        resetToolbarLocation();
        if (toolbar != null) {
            toolbar.tipLabel.setText(resWidth + " X " + resHeight);
        }
        syncMouse();
        // Set only after the buffers, window and toolbar all match the new resolution.
        resStable = true;
    }

    public void privilegeCtrl(int connectionIndex, int control, byte[] param) {
        int j = 0;
        String userName = "none";
        String hostname = "none";

        // Control 4 and control 7 return before the text parsing below.
        if (control == 4) {
            errorHandler(-3);
            return;
        } else if (control == 7) {// get keyboard led status
            int kstate = getLEDstatus();
            // Local LED bit 2 is compared with remote bit 1; on a mismatch HID usage 57 (Caps
            // Lock) is sent to toggle it.
            if ((kstate & 0x4) >> 2 != (param[3] & 0x2) >> 1) {
                changeLEDstatus(0, 57, 0, 0, 0, 0, 0); // hid key not
                                                       // virtual
                                                       // key
            }
            // Num Lock (HID 83) and Scroll Lock (HID 71) are not synced when QueryOS() returns 2.
            if (QueryOS() != 2) {
                if (((kstate & 0x2) >> 1) != (param[3] & 0x1)) {
                    changeLEDstatus(0, 83, 0, 0, 0, 0, 0);
                }
                if ((kstate & 0x01) != (param[3] & 0x4) >> 2) {
                    changeLEDstatus(0, 71, 0, 0, 0, 0, 0);
                }
            }
            // Re-read so keyboardled holds the state after any toggles.
            keyboardled = getLEDstatus();
            return;
        }

        int j1, j2;
        char recv[] = new char[256];

        // For every other control, param must hold at least 256 bytes laid out as "ip user host"
        // ending in a NUL byte; the scans below run even for controls that ignore the result.
        for (int i = 0; i < 256; i++) {
            recv[i] = (char) param[i];
        }

        for (j = 0; param[j] != ' '; j++) {
        }// IP
        j1 = j++;

        for (; param[j] != ' '; j++) {
        }// User
        // j2 is the user length. For "5 bob pc\0": j1 = 1, second space at 5, j2 = 3; NUL at 8
        // gives j3 = 2, i.e. "pc".
        j2 = j - 1 - j1;

        for (j++; param[j] != '\0'; j++) {
        }// HostName
        int j3 = j - 2 - j1 - j2;

        int ip = -1;

        if (control == 3 || control == 8 || control == 9 || control == 10) {
            // do nothing
        } else {
            // The IP field must be a decimal integer, or parseInt throws.
            ip = Integer.parseInt(String.valueOf(recv, 0, j1));
            userName = String.valueOf(recv, j1 + 1, j2);
            hostname = String.valueOf(recv, j1 + j2 + 2, j3);
        }

        if (control == 1) {// remote user login
            Vector<Object> newRow = new Vector<Object>(Arrays.asList(ip, userName, hostname));
            userListDialog.addNewRow(newRow);
        } else if (control == 2) {// user exit
            userListDialog.removeRow(ip);
        } else if (control == 3) {// close video from Web UI
            wStatus = WebStatus.LOGOUT;
            // Controls 3, 8, 9 and 10 are acknowledged with control 0, then mapped to error codes
            // -6 to -9.
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-6);
        } else if (control == 8) {
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-7);
        } else if (control == 9) {
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-8);
        } else if (control == 10) {
            sendPrivilegeCtrl(sessionID, 0, param);
            errorHandler(-9);
        }
    }

    /**
     * data must hold at least 4 bytes; each is a flag where 0 means off.
     */
    public void setViewerConfig(int connectionIndex, byte[] data) {
        sessionID = connectionIndex;
        // Without video rights the process ends here with status 1 after the dialog.
        if (data[0] == 0) { // videoEnabled
            videoEnabled = false;
            String title = "Error";
            String errormsg = "This user account is not allowed to view IKVM video. Please check your user privilege.";
            int type = JOptionPane.ERROR_MESSAGE;
            JOptionPane.showMessageDialog(null, errormsg, title, type);
            System.exit(1);
        } else {
            videoEnabled = true;
        }
        if (data[1] == 0) { // KeyMouse Enable
            keyboardMouseEnabled = false;
        } else {
            keyboardMouseEnabled = true;
        }

        // Kicking users is disabled when this flag is 0; a nonzero value leaves it unchanged.
        if (data[2] == 0) {
            userListDialog.kickUserDisable();
        }

        if (data[3] == 0) {
            vstorageEnabled = false;
        } else {
            vstorageEnabled = true;
        }

    }

}
