/*
 * Shows a remote screen in a Swing panel and sends keyboard input to it. A decode thread calls
 * runImage under protocolLock, copies the whole frame or the changed rectangles from the shared
 * frameBuffer into rawData and mergeRawData, and requests repaints that are scaled by the
 * image-scale option and centred in the panel. Cursor data comes from cursorBuffer: a header whose
 * first int flags new cursor data, then x, y, width and height, then the pixels.
 * getQuickCursorUpdate wraps those pixels in a BufferedImage and repaints both the old and the new
 * cursor area. Clipboard paste is typed key by key on a worker thread while a modal progress
 * dialog tracks it and can cancel it.
 */
package tw.com.obterel.ikvm.ui;
import java.awt.Dimension;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.event.MouseWheelListener;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferInt;
import java.awt.image.DirectColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.util.ArrayList;
import java.util.List;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JProgressBar;
import javax.swing.SwingUtilities;
import javax.swing.event.MouseInputListener;

import tw.com.obterel.bean.InfoRepository;
import tw.com.obterel.bean.PlatformInfo;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.util.KeyMap;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener
{
    /**
     * Counts cursor updates in getQuickCursorUpdate that led to a repaint request.
     */
    private int quickCursorRate = 0;

    /**
     * Set when a cursor repaint is requested; while it is true, getQuickCursorUpdate returns at
     * once.
     */
    private boolean isDrawCursor = false;
    /**
     * When true, getQuickCursorUpdate skips cursor shape updates and the decode thread calls
     * runImage once per pass instead of retrying it.
     */
    private boolean replayRecord = false;

    /**
     * Band masks for the packed cursor raster, in band order: the low byte, the second byte and
     * the third byte of each int pixel.
     */
    static final private int[] BAND_MASK = { 0xFF, 0xFF00, 0xFF0000 };

    private Viewer parent;
    private RemoteVideo self;
    /**
     * The decode thread bounds incoming rectangles with this and uses its width as the row stride
     * of frameBuffer.
     */
    private Dimension resolution;

    private InfoRepository infoRepository;
    private KVMInfoRepository kvmInfoRepository;

    private int resWidth, resHeight;
    /**
     * rawData receives pixels copied from frameBuffer, and mergeRawData mirrors every region
     * copied into it.
     */
    private int[] rawData;
    private int[] mergeRawData;
    private int cursorWidth;
    private int cursorHeight;
    /**
     * Header filled from the start of cursorBuffer: [0] is 1 when new cursor data follows, [1] and
     * [2] are the position, [3] and [4] the size. It must hold at least five ints.
     */
    private int[] cursorPosition;
    private int[] cursorPositionClone;
    /**
     * Cursor pixels read right after the header. The DataBufferInt wraps this array directly, so
     * new contents show in cursorBI without rebuilding it; it must hold at least cursorWidth *
     * cursorHeight ints.
     */
    private int[] cursorData;
    private DataBuffer cursorDBInt;
    private WritableRaster cursorWriteableRaster;
    private ColorModel cursorDirectCM;
    private BufferedImage cursorBI;
    /**
     * asIntBuffer makes a fresh view each call, starting at the byte buffer's current position, so
     * every read begins from the same point.
     */
    private ByteBuffer frameBuffer, cursorBuffer;

    /**
     * Counts decode passes that ended without a repaint.
     */
    private int refreshRate;

    /**
     * While noSignal is true, pending rectangles are dropped and nothing is repainted; the decode
     * loop runs only while doDecode is true.
     */
    private boolean noSignal;
    private boolean doDecode;

    /**
     * Last cursor rectangle in image coordinates. The next cursor update repaints it so that the
     * old cursor image is erased.
     */
    private int dirtyCursorW = 0;
    private int dirtyCursorH = 0;
    private int dirtyCursorPosX = 0;
    private int dirtyCursorPosY = 0;

    private JInternalFrame kbInFrame;

    /**
     * The key being held; a virtualKey of -1 means none, and releasePressedKeys then skips the
     * hold release.
     */
    private keyInfo pressedKey;
    private repeatKeyTask rKeyTask;

    /**
     * Setting stepFrame makes the decode thread set stopRender at the start of its next pass.
     * While stopRender is true, the loop sleeps in 500 ms steps at the end of that pass.
     */
    private boolean stepFrame = false;
    private boolean stopRender = false;

    /**
     * Pending dirty rectangles, consumed and cleared by the decode thread; x and y are turned into
     * pixels by multiplying them by the rectangle's width and height.
     */
    public List<Rectangle> arrayList;
    /**
     * When set, the next successful decode copies the whole frame and repaints the whole panel;
     * the decode thread clears it.
     */
    public boolean fullFrameUpdate;

    /**
     * Keys released one by one in releasePressedKeys, which then empties the list.
     */
    private List<Integer> pressedKeys;

    /**
     * Cancel flag for a paste: closing the dialog sets it, and the worker checks it after each key
     * operation.
     */
    public boolean stopProgressBar = false;

    /**
     * Parsed clipboard keys and delays, read by the paste worker thread.
     */
    private KeyboardOperation.OperationAction operationList;

    /**
     * The decode thread calls runImage only while holding this lock.
     */
    private Object protocolLock;

    /**
     * Only when true does a full-frame update copy fresh pixels from frameBuffer; otherwise the
     * existing rawData is copied to mergeRawData.
     */
    private boolean resStable = false;

    /**
     * Modal dialog with a progress bar that tracks the paste output.
     */
    class PasteDialog extends JDialog implements WindowListener
    {
        /**
         * Range 0 to 100, so the value is a percentage of key operations sent.
         */
        private JProgressBar progressBar;

        public PasteDialog(JFrame parent)
        {
            // Modal, owned by the viewer frame, so setVisible(true) blocks its caller until the
            // dialog is hidden; for that reason it is shown through invokeLater.
            super(parent, "Pasting ...", true);

            progressBar = new JProgressBar(0, 100);
            progressBar.setStringPainted(true);
            getContentPane().add(progressBar);
            setLocationRelativeTo(parent);
            setResizable(false);
            pack();
            // The dialog listens to itself so that closing it cancels the paste.
            addWindowListener(this);
        }

        public JProgressBar getProgressBar()
        {
            return progressBar;
        }

        @Override
        public void windowActivated(WindowEvent event)
        {
        }

        @Override
        public void windowClosed(WindowEvent event)
        {
        }

        @Override
        public void windowClosing(WindowEvent event)
        {
            // The worker stops only after finishing its current key operation, because it reads
            // the flag once per pass.
            stopProgressBar = true;
            dispose();
        }

        @Override
        public void windowDeactivated(WindowEvent event)
        {
        }

        @Override
        public void windowDeiconified(WindowEvent event)
        {
        }

        @Override
        public void windowIconified(WindowEvent event)
        {
        }

        @Override
        public void windowOpened(WindowEvent event)
        {
        }
    }

    /**
     * Reads the cursor header and, when it is flagged, the pixels. Positions are mapped to panel
     * coordinates as x * scale + offset. Example: panel width 1000, preferred width 800 and scale
     * 150% give offset 100, so x = 20 maps to 130.
     */
    public void getQuickCursorUpdate()
    {
        if (isDrawCursor)
        {
            return;
        }

        Dimension canvasDim = this.getSize();
        Dimension screenDim = this.getPreferredSize();

        // The option is a percentage, e.g. 150 becomes 1.5.
        double scale = (kvmInfoRepository.getOptinoInfo().getImageScale() / 100.0);
        // as in paintComponent, full-screen mode always uses 100%
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null)
        {
            scale = 1.0;
        }
        int offsetWidth = (int) (canvasDim.getWidth() - screenDim.getWidth());
        int offsetHeight = (int) (canvasDim.getHeight() - screenDim.getHeight());

        // When the panel is smaller than the image, the offset is 0 rather than negative;
        // otherwise the image is centred by half the spare space.
        offsetWidth = offsetWidth < 0 ? 0 : offsetWidth / 2;
        offsetHeight = offsetHeight < 0 ? 0 : offsetHeight / 2;

        IntBuffer cursorInfoBuffer = cursorBuffer.asIntBuffer();
        // The view's position advances past the header, so the get of cursorData below continues
        // with the pixels.
        cursorInfoBuffer.get(cursorPosition);

        // A snapshot, because the decode thread also refills cursorPosition and the repaint and
        // dirty rectangle must use one consistent header.
        cursorPositionClone = cursorPosition.clone();

        if (cursorPosition[0] == 1)
        {
            // In replay mode it returns before updating the dirty rectangle as well.
            if (replayRecord)
            {
                return;
            }

            cursorInfoBuffer.get(cursorData);

            // create new bufferedImage.
            if (cursorWidth != cursorPosition[3] || cursorHeight != cursorPosition[4])
            {
                cursorWidth = cursorPosition[3];
                cursorHeight = cursorPosition[4];

                cursorDBInt = new DataBufferInt(cursorData, cursorWidth * cursorHeight);
                // Scanline stride equals the width, so rows are packed with no padding.
                cursorWriteableRaster = Raster.createPackedRaster(cursorDBInt, cursorWidth, cursorHeight, cursorWidth, BAND_MASK, null);
                cursorDirectCM = new DirectColorModel(BITS_PER_PIXEL, RED_MASK, GREEN_MASK, BLUE_MASK);
                cursorBI = new BufferedImage(cursorDirectCM, cursorWriteableRaster, false, null);
            }

            quickCursorRate++;

            isDrawCursor = true;
            
            // The old cursor rectangle is repainted as well as the new one, so the previous cursor
            // image is cleared, each at its position scaled as the image is.
            self.repaint((int) (dirtyCursorPosX * scale + offsetWidth), (int) (dirtyCursorPosY * scale + offsetHeight), dirtyCursorW, dirtyCursorH);
            self.repaint((int) (cursorPositionClone[1] * scale + offsetWidth), (int) (cursorPositionClone[2] * scale + offsetHeight), cursorPositionClone[3], cursorPositionClone[4]);
        }

        // The dirty rectangle follows the header on every call, even when no new cursor data was
        // flagged.
        dirtyCursorPosX = cursorPositionClone[1];
        dirtyCursorPosY = cursorPositionClone[2];
        dirtyCursorW = cursorPositionClone[3];
        dirtyCursorH = cursorPositionClone[4];
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // LED status function
    // //////////////////////////////////////////////////////////////////////////////////////////////////
    public void setLEDstatus()
    {
        // Delegates unchanged to setLEDstate.
        setLEDstate();
    }

    public int getLEDstatus()
    {
        return getLEDstate();
    }

    /**
     * Passes the Caps Lock on and off usages and their press and release values through unchanged
     * to changeLEDstate.
     */
    public void changeLEDstatus(int status, int CapsLock_ON_usage, int CapsLock_ON_valuePress, int CapsLock_ON_valueRelease, int CapsLock_OFF_usage, int CapsLock_OFF_valuePress, int CapsLock_OFF_valueRelease)
    {
        changeLEDstate(status, CapsLock_ON_usage, CapsLock_ON_valuePress, CapsLock_ON_valueRelease, CapsLock_OFF_usage, CapsLock_OFF_valuePress, CapsLock_OFF_valueRelease);
    }

    // //////////////////////////////////////////////////////////////////////////////////////////////////
    // Keyboard operation
    // //////////////////////////////////////////////////////////////////////////////////////////////////

    public void releasePressedKeys()
    {
        // cancel the repeat key timer task.
        rKeyTask.cancel();

        // send last key release event
        if (pressedKey.virtualKey != -1)
        {
            int scancode = pressedKey.scanKey;
            // The held key is released with keyboardActionWithHold, passing 1 as its fourth
            // argument, before the other keys are released.
            keyboardActionWithHold(pressedKey.virtualKey, scancode, pressedKey.extendedKey, 1, 0, 0, 0);
        }
        // Resets the held key so that a second call does not release it again.
        pressedKey.virtualKey = -1;
        pressedKey.isFired = true;

        // send all key release event.
        for (Integer key : pressedKeys)
        {
            // The stored code is passed both as the virtual key and as the scancode.
            int scancode = key;
            keyboardAction(key, scancode, 0, 0, 0, 0, 0);
        }

        // Cleared so that a later call does not send the same releases again.
        pressedKeys.clear();
    }

    public void setInteranlFrameTitle(String title)
    {
        kbInFrame.setTitle(title);
    }

    /**
     * Parses the clipboard into key operations and delays, creates a new dialog, and starts a
     * worker thread that types each operation and updates the bar. Exceptions from parsing or
     * dialog creation are shown as a warning; those thrown in the worker are not caught here.
     */
    public void sendPasteText()
    {
        try
        {
            // Get clipboard content and convert to KeyOperationList
            operationList = KeyboardOperation.ParseKeyboard.parseClipboardText();

            // reset the cancel flag before the dialog is shown.
            stopProgressBar=false;
            // create the progress bar dialog
            final PasteDialog pasteDialog = new PasteDialog(parent);
            // Each paste uses a new dialog that starts at zero.
            pasteDialog.getProgressBar().setValue(0);
            // the keys are sent on a separate thread while the dialog shows the progress
            new Thread(new Runnable()
            {
                // Pause in milliseconds after each single key or after each press and each release
                // within a chord.
                int holdDelay = 50;

                public void run()
                {
                    int loop = 0, index = 0;
                    int virtualKey = 0;
                    int extended = 0, pressed = 0, scanCode = 0;
                    int loopdelay = 0, indexDelay = 0;
                    // Permission is checked on the worker thread; if it is missing, a message is
                    // shown and the dialog never opens.
                    if (!self.getKMEnabled())
                    {
                        JOptionPane.showMessageDialog(parent, "Can not get control permissions", null, JOptionPane.OK_OPTION);
                        return;
                    }

                    // show the progress dialog
                    SwingUtilities.invokeLater(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            pasteDialog.setVisible(true);
                        }
                    });

                    // retrieve the keys to be pressed and the delays to insert between keys
                    ArrayList<ArrayList<Integer>> keyOperationList = operationList.getKeyboardOperation();
                    ArrayList<ArrayList<Integer>> delayOperation = operationList.getDelayOperation();

                    // Each pass applies the delays registered for the current operation index,
                    // sends one operation, updates the bar, and then checks whether to stop.
                    while (true)
                    {
                        // apply every delay registered for the current key index
                        if (indexDelay < delayOperation.size())
                        {
                            // The whole delay list is scanned every pass. An entry [k, s] sleeps s
                            // seconds before operation k, e.g. [2, 3] waits 3000 ms before the
                            // third operation.
                            for (loopdelay = 0; loopdelay < delayOperation.size(); loopdelay++)
                            {
                                if (delayOperation.get(loopdelay).get(0) == loop)
                                {
                                    try
                                    {
                                        Thread.sleep(delayOperation.get(loopdelay).get(1) * 1000);
                                    }
                                    catch (InterruptedException ex)
                                    {
                                        ex.printStackTrace();
                                    }
                                    // Counts the delays applied, so scanning stops once all have
                                    // been used.
                                    indexDelay++;
                                }
                            }
                        }

                        // send keyboard commands for one key operation
                        for (index = loop; index < keyOperationList.size(); index++)
                        {
                            // A single key is pressed and released at once, then the worker
                            // pauses.
                            if (keyOperationList.get(loop).size() == 1)
                            {
                                pressed = 1;
                                // The VKtoHID result is used both as the virtual key and as the
                                // scancode.
                                virtualKey = KeyMap.VKtoHID(keyOperationList.get(loop).get(0));
                                scanCode = KeyMap.VKtoHID(keyOperationList.get(loop).get(0));
                                extended = KeyMap.isExtendedKey(keyOperationList.get(loop).get(0)) ? 1 : 0;

                                keyboardAction(virtualKey, scanCode, extended, pressed, 0, 0, 0);

                                pressed = 0;
                                virtualKey = KeyMap.VKtoHID(keyOperationList.get(loop).get(0));
                                scanCode = KeyMap.VKtoHID(keyOperationList.get(loop).get(0));
                                extended = KeyMap.isExtendedKey(keyOperationList.get(loop).get(0)) ? 1 : 0;

                                keyboardAction(virtualKey, scanCode, extended, pressed, 0, 0, 0);
                                try
                                {
                                    Thread.sleep(holdDelay);
                                }
                                catch (InterruptedException e)
                                {
                                }
                            }
                            else
                            {
                                // A chord presses every key in list order and then releases them
                                // in the same order, pausing after each step.
                                for (int in = 0; in < keyOperationList.get(loop).size(); in++)
                                {
                                    pressed = 1;
                                    virtualKey = KeyMap.VKtoHID(keyOperationList.get(loop).get(in));
                                    scanCode = KeyMap.VKtoHID(keyOperationList.get(loop).get(in));
                                    extended = KeyMap.isExtendedKey(keyOperationList.get(loop).get(in)) ? 1 : 0;
                                    keyboardAction(virtualKey, scanCode, extended, pressed, 0, 0, 0);
                                    try
                                    {
                                        Thread.sleep(holdDelay);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }

                                for (int in = 0; in < keyOperationList.get(loop).size(); in++)
                                {
                                    pressed = 0;
                                    virtualKey = KeyMap.VKtoHID(keyOperationList.get(loop).get(in));
                                    scanCode = KeyMap.VKtoHID(keyOperationList.get(loop).get(in));
                                    extended = KeyMap.isExtendedKey(keyOperationList.get(loop).get(in)) ? 1 : 0;

                                    keyboardAction(virtualKey, scanCode, extended, pressed, 0, 0, 0);
                                    try
                                    {
                                        Thread.sleep(holdDelay);
                                    }
                                    catch (InterruptedException e)
                                    {
                                    }
                                }
                            }
                            loop++;
                            break;
                        }

                        // update the progress bar
                        final int finalLoop = loop;
                        SwingUtilities.invokeLater(new Runnable()
                        {
                            public void run()
                            {
                                // Percentage of operations sent, e.g. 3 of 12 gives 25.
                                pasteDialog.getProgressBar().setValue(finalLoop * 100 / keyOperationList.size());
                            }
                        });

                        // quit the loop when cancelled or when all commands and delays have been cycled through
                        if (stopProgressBar || (loop == keyOperationList.size() && indexDelay == delayOperation.size()))
                        {
                            // close the progress bar dialog
                            pasteDialog.setVisible(false);
                            break;
                        }
                    }
                }
            }).start();

        }
        catch (Exception ex)
        {
            // Shows the exception message as a warning dialog owned by the viewer.
            JOptionPane.showMessageDialog(parent, ex.getMessage(), null, JOptionPane.WARNING_MESSAGE);
        }
    }

    /**
     * Runs BlockThreadWithAbnormalConnect and then catchLoop, in that order, on the same thread.
     */
    private class CatchThread implements Runnable
    {
        @Override
        public void run()
        {
            BlockThreadWithAbnormalConnect();
            catchLoop();
        }
    }

    /**
     * Static helper that copies one file into another.
     */
    public static class CopyFile
    {
        /**
         * Copies in 1 KB chunks until read returns -1. If either file cannot be opened, an error
         * dialog says so.
         */
        private static void copyfile(File source, File target)
        {
            try
            {
                InputStream in = new FileInputStream(source);
                OutputStream out = new FileOutputStream(target);

                byte[] buf = new byte[1024];
                int len;
                // Stops when read returns 0 or -1.
                while ((len = in.read(buf)) > 0)
                {
                    out.write(buf, 0, len);
                }
                in.close();
                out.close();
            }
            catch (FileNotFoundException ex)
            {
                // A source or target that cannot be opened is both logged and shown in an error
                // dialog.
                System.out.println(ex.getMessage() + " in the specified directory.");
                JOptionPane.showMessageDialog(null, ex.getMessage(), "Error", JOptionPane.ERROR_MESSAGE);
            }
            catch (IOException e)
            {
                // Other I/O errors are only printed.
                System.out.println(e.getMessage());
            }
        }
    }

    /**
     * Decode loop. Each pass decodes under protocolLock, decides whether the pass produced an
     * update, copies pixels and repaints, and then paces itself to the playback or fps limit.
     * After that it may pause while stopRender is set.
     */
    private class DecodeThread implements Runnable
    {
        @Override
        public void run()
        {
            int output;
            int index = 1;
            long elapsed, startTime, minTime = 0L;
            int preOutPut = -1, result = 0;
            Dimension viewDim, imgDim;
            boolean update;

            // One-time setup before the first decode.
            refresh();
            updateInfo();
            updateImage();

            while (doDecode)
            {
                // A frame step still completes this pass, then pauses at its end.
                if (stepFrame == true)
                {
                    stopRender = true;
                    stepFrame = false;
                }

                startTime = System.currentTimeMillis();

                update = false;

                // Refreshes the cursor header so that cursorPosition[0] reflects the current state
                // for this pass.
                cursorBuffer.asIntBuffer().get(cursorPosition);

                // decode data; while runImage() returns 4 it is retried
                if (replayRecord)
                {
                    // Replay mode tries once, and only a result of 0 counts as an update.
                    synchronized (protocolLock)
                    {
                        output = runImage();
                        if (output == 0)
                        {
                            update = true;
                        }
                        else
                        {
                            update = false;
                        }
                    }
                }
                else
                {
                    synchronized (protocolLock)
                    {
                        // Live mode retries while runImage returns 4, at most 4000 times. When the
                        // cursor flag is set and the tenth try still returns 4, getDecodeImage(-2)
                        // is called.
                        index = 0;
                        do
                        {
                            output = runImage();
                            if (cursorPosition[0] == 1)
                            {
                                if (output == 4 && 10 == index)
                                {
                                    getDecodeImage(-2);
                                }
                            }
                            else
                            {
                                // With no cursor flag, the recording menu item is enabled on every
                                // try.
                                if (parent.menuRecording != null)
                                {
                                    parent.menuRecording.setEnabled(true);
                                }
                            }

                            index++;
                        } while (output == 4 && index < 4000);
                    }

                    if (cursorPosition[0] == 1)
                    {
                        // With the cursor flag set, a result of 0 or -1 goes to getDecodeImage and
                        // counts as an update.
                        if (output == 0 || output == -1)
                        {
                            getDecodeImage(output);
                            update = true;
                        }
                        else
                        {
                            update = false;
                        }
                    }
                    else
                    {
                        // Without the cursor flag, only 0 counts as an update; other results leave
                        // update false.
                        if (output == 0)
                        {
                            update = true;
                        }

                        if (output == -1)
                        {
                            update = false;
                        }
                    }
                }

                if (noSignal)
                {
                    // Rectangles queued while there is no signal are discarded rather than applied
                    // later.
                    arrayList.clear();
                }

                if (noSignal || update == false)
                {
                    refreshRate++;
                }
                else
                {
                    if (fullFrameUpdate)
                    {
                        fullFrameUpdate = false;

                        // Copies resWidth * resHeight ints only while the resolution is stable;
                        // the whole rawData is copied into mergeRawData either way.
                        if(resStable)
                        {
                            frameBuffer.asIntBuffer().get(rawData, 0, resWidth * resHeight);
                        }

                        System.arraycopy(rawData, 0, mergeRawData, 0, rawData.length);
                        self.repaint();
                    }
                    else
                    {
                        IntBuffer intBuffer = frameBuffer.asIntBuffer();
                        int offset = 0, delta, i, destPos;
                        Rectangle tempRect;
                        Rectangle outerRect = null;

                        while (!arrayList.isEmpty())
                        {
                            tempRect = arrayList.remove(0);

                            // A rectangle that fails this bound check clears the rest of the
                            // queue.
                            if ((tempRect.y * tempRect.width <= resolution.height) && (tempRect.x * tempRect.height <= resolution.width))
                            {
                                // Row stride in ints; on WPCM450 it is capped at 1280.
                                delta = resolution.width;

                                if ((infoRepository.getPlatformInfo().getPlatformVer() == PlatformInfo.WPCM450) && (delta > 1280))
                                {
                                    delta = 1280;
                                }

                                // Start index in the frame. Example: width 16, x = 2, y = 1 and
                                // stride 1024 give 16 * 1024 + 32 = 16416, which is row 16, column
                                // 32.
                                offset = tempRect.y * tempRect.width * delta + tempRect.x * tempRect.width;

                                // Copies one row of width ints at a time into both arrays at the
                                // same index, then advances by the stride.
                                for (i = 0; i < tempRect.height; i++)
                                {
                                    intBuffer.position(offset);

                                    intBuffer.get(rawData, offset, tempRect.width);
                                    System.arraycopy(rawData, offset, mergeRawData, offset, tempRect.width);

                                    offset += delta;
                                }

                                // Converts the rectangle to pixel coordinates before it is unioned
                                // and repainted.
                                destPos = tempRect.x * tempRect.width;
                                tempRect.y = tempRect.y * tempRect.height;
                                tempRect.x = destPos;

                                // The union of every rectangle in this pass is repainted once.
                                if (outerRect == null)
                                {
                                    outerRect = (Rectangle) tempRect.clone();
                                }
                                else
                                {
                                    outerRect = outerRect.union(tempRect);
                                }
                            }
                            else
                            {
                                arrayList.clear();
                            }
                        }

                        // repaint the specified rectangle.
                        if (outerRect != null)
                        {
                            // Same scaling and centring as getQuickCursorUpdate; full-screen mode
                            // forces 100%.
                            double scale = kvmInfoRepository.getOptinoInfo().getImageScale();

                            if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null)
                            {
                                scale = 100;
                            }

                            scale = (scale / 100.0);

                            viewDim = getSize();
                            imgDim = getPreferredSize();

                            int offsetW = (int) (viewDim.getWidth() - imgDim.getWidth());
                            int offsetH = (int) (viewDim.getHeight() - imgDim.getHeight());

                            offsetW = offsetW < 0 ? 0 : offsetW / 2;
                            offsetH = offsetH < 0 ? 0 : offsetH / 2;

                            // Example: x = 32, scale 1.5 and offset 100 give 148.
                            outerRect.setLocation((int)(outerRect.x * scale) + offsetW, (int)(outerRect.y * scale) + offsetH);
                            outerRect.setSize((int)(outerRect.width * scale), (int)(outerRect.height * scale));
                            self.repaint(outerRect);
                        }
                        else
                        {
                            // Nothing was copied in this pass.
                            refreshRate++;
                        }
                    }
                }

                elapsed = System.currentTimeMillis() - startTime;

                if (kvmInfoRepository.getOptinoInfo().isPlayback())
                {
                    // playback runs at 10 frames per second
                    minTime = 1000L / 10L;
                    // Playback is held to 100 ms per pass; a 30 ms pass sleeps 70 ms.
                    if ((minTime > elapsed))
                    {
                        try
                        {
                            Thread.sleep(minTime - elapsed);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }
                else if (kvmInfoRepository.getOptinoInfo().isFpsControl())
                {
                    // Example: 25 fps gives 40 ms per pass, so a 10 ms pass sleeps 30 ms.
                    minTime = 1000L / kvmInfoRepository.getOptinoInfo().getFps();
                    if ((minTime > elapsed))
                    {
                        try
                        {
                            Thread.sleep(minTime - elapsed);
                        }
                        catch (InterruptedException e)
                        {
                            e.printStackTrace();
                        }
                    }
                }

                // Pauses until stopRender is cleared, checking every 500 ms.
                while (stopRender)
                {
                    try
                    {
                        Thread.sleep(500);
                    }
                    catch (InterruptedException e)
                    {
                        e.printStackTrace();
                    }
                }
            }
        }
    }

}
