/*
 * Turns local keyboard and mouse input on a remote-console video panel into key and pointer
 * actions for the remote machine. Key events pass through processKeyEvent. It drops releases of
 * held Alt or Windows keys, remaps key codes for Japanese, German, UK and French layouts, and runs
 * hotkeys. It then forwards keys through keyboardActionWithHold, either in a stable mode that
 * holds each key-down behind a one-shot repeat timer or in a normal mode that filters auto-repeat.
 * The mouse handlers keep a button bitmask in mouseState and, in single-mouse mode with the cursor
 * hidden, pull the local pointer back to the panel centre with a shared Robot.
 */
package tw.com.obterel.ikvm.ui;

import java.awt.AWTEvent;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Robot;
import java.awt.Toolkit;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseWheelListener;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import javax.swing.JInternalFrame;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.bean.MouseMode;
import tw.com.obterel.ikvm.bean.UserInterfaceStyle;
import tw.com.obterel.ikvm.util.KeyMap;
import tw.com.obterel.vstorage.VirtualStorage;

public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

    public VirtualStorage vs;

    public HotKeyFrame hotKeyDialog;
    public OptionFrame optionDialog;
    public onScreenKeyboard kb;
    public static UserListFrame userListDialog;
    private JInternalFrame hotKeyInFrame;
    private JInternalFrame vsInFrame;
    private JInternalFrame kbInFrame;
    private JInternalFrame optionInFrame;
    private JInternalFrame privilegeInFrame;

    /**
     * Hotkey table; its order matters, because doHotKey runs the action that matches the index of
     * the first entry equal to the event.
     */
    private HotKey[] hotkeys;
    /**
     * When either Alt-hold flag is set, hotkeys only match with Alt down, and processKeyEvent
     * swallows releases of that Alt key so the remote side keeps it pressed.
     */
    private boolean macroHoldRightAlt;
    private boolean macroHoldLeftAlt;
    private boolean holdRightWin;
    private boolean holdLeftWin;

    /**
     * pressedKey tracks the one key whose key-down is being delayed in stable mode, with -1
     * meaning none; taskKey is the copy that repeatKeyTask sends when its timer fires.
     */
    private keyInfo pressedKey, taskKey;
    private repeatKeyTask rKeyTask;
    /**
     * Scan code of the last key-down sent in normal mode, or -1; later presses with the same scan
     * code are treated as auto-repeat and dropped.
     */
    private int keySendingFilter;

    /**
     * Scan codes currently held down on the remote side, kept by keyboardActionWithHold; removal
     * takes out one matching entry per key-up.
     */
    private List<Integer> pressedKeys;

    /**
     * Shared by all panels and null until assigned; the single-mouse handlers and
     * SetOrgMousePosition call it without a null check.
     */
    private static Robot smmRobot = null;
    /**
     * 1 while the local cursor is hidden for single-mouse mode, 0 otherwise; mouseClicked sets it
     * and the press, release and exit handlers test it.
     */
    private int smm_cursor_hide = 0;
    /**
     * Screen coordinates of the click that hid the cursor, the point SetOrgMousePosition moves the
     * pointer back to.
     */
    public int x_rel_org = 0;
    public int y_rel_org = 0;
    /**
     * Offset of the last press or release from the panel centre in single-mouse mode; for a 1024
     * by 768 resolution, a press at 600,400 gives 88,16.
     */
    public int delta_x;
    public int delta_y;
    private boolean shown;
    
    private Viewer parent;
    private RemoteVideo self;

    /**
     * Remote screen size; half of it, added to the panel's screen location, gives the centre the
     * pointer is pulled back to.
     */
    private Dimension resolution;
    private KVMInfoRepository kvmInfoRepository;
    private Timer keyScheduler;

    /**
     * Button bitmask: bit 0x01 for button 1, 0x02 for button 2, 0x04 for button 3; press sets a
     * bit and release clears it.
     */
    private int mouseState;
    public boolean adjustSize;

    /**
     * Last pointer position; hotkey 0 resends it with mouseState after syncMouse.
     */
    private int lastX;
    private int lastY;

    /**
     * Time in milliseconds of the last full-screen toggle, used to debounce hotkey 2.
     */
    private long prevFullScreen;

    /**
     * Runs once on keyScheduler after the repeat timeout and sends a key-down for taskKey. It
     * marks pressedKey as fired, so the later release sends a plain key-up rather than value 2. It
     * runs on the Timer thread and shares pressedKey and taskKey with processKeyEvent.
     */
    private class repeatKeyTask extends TimerTask {
        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1, 0, 0, 0);
            pressedKey.isFired = true;
        }
    }

    /**
     * Linear scan of hotkeys for an entry equal to the event; with an Alt-hold flag set, a match
     * only counts when the event has ALT_MASK, so the bare combination passes through as normal
     * keys.
     */
    public boolean isHotKey(KeyEvent event) {
        boolean foundHotKey = false;
        int i;

        for (i = 0; i < hotkeys.length; i++) {
            if (hotkeys[i].equals(event)) {
                foundHotKey = true;
                break;
            }
        }

        if (foundHotKey) {
            if (macroHoldRightAlt || macroHoldLeftAlt) {
                if ((event.getModifiers() & KeyEvent.ALT_MASK) == 0)
                    foundHotKey = false;
            }
        }
        return foundHotKey;
    }

    /**
     * Runs the action of the first hotkey entry equal to the event and reports whether one
     * matched; processKeyEvent calls it only on key release.
     */
    public boolean doHotKey(KeyEvent event) {
        int j;
        boolean foundHotKey = false;

        for (j = 0; j < hotkeys.length; j++) {
            if (hotkeys[j].equals(event)) {
                foundHotKey = true;
                break;
            }
        }

        switch (j) {
            case 0:
                syncMouse();
                mouseAction(lastX, lastY, mouseState, 0);
                break;
            case 1:
                int answer = JOptionPane.showConfirmDialog(parent, optionDialog.getCurrentUIString()[0] + "?", optionDialog.getCurrentUIString()[3] + "?", JOptionPane.YES_NO_OPTION);
                switch (answer) {
                    case JOptionPane.YES_OPTION:
                        closeRemoteVideo();
                        break;
                    case JOptionPane.NO_OPTION:
                        break;
                }
                break;
            case 2:
                // Ignores a second full-screen request within 1000 ms of the last; a trigger at
                // 4800 ms after one at 4500 ms does nothing.
                if(System.currentTimeMillis() - prevFullScreen >= 1000) {
                    enableFullScreen();
                    prevFullScreen = System.currentTimeMillis();
                }
                break;
            case 3:
                refresh();
                break;
            case 4:
                sendCtrlAltDel();
                break;
            case 5:
                showCurcor();
                break;
            case 6:
                showToolbar();
                // Makes the window resizable just long enough for pack to fit the shown toolbar,
                // then sets resizability to the opposite of the auto-resize option.
                parent.setResizable(true);
                parent.pack();
                parent.setResizable(!kvmInfoRepository.getOptinoInfo().isAutoResizeWindow());
                break;
            default:
                break;
        }

        return foundHotKey;
    }

    public boolean isAdjustSize() {
        return adjustSize;
    }

    /**
     * Keeps pressedKeys in step with what is sent, adding on down (1) and removing on up (0), then
     * passes all arguments on to keyboardAction; any other pressed value, such as 2, leaves the
     * list alone.
     */
    public void keyboardActionWithHold(int virtual, int scan, int extended, int pressed, int keymod, int ledmod, int keycode) {
        switch (pressed) {
            case 0:     // Key Up
                // Integer.valueOf makes this List.remove(Object), which drops one entry equal to
                // the scan code, instead of remove(int), which would treat the code as an index.
                pressedKeys.remove(Integer.valueOf(scan));
                break;
            case 1:     // Key Down
                pressedKeys.add(Integer.valueOf(scan));
                break;
        }
        keyboardAction(virtual, scan, extended, pressed, keymod, ledmod, keycode);
    }

    /**
     * Returns 0 for Windows, 2 for macOS and 1 for any other system, based on the lowercased
     * os.name property; callers test for a value above 1 to mean macOS.
     */
    public static char QueryOS() {
        String os = System.getProperty("os.name").toLowerCase();

        if (os.indexOf("win") >= 0) {
            return 0;
        }
        else if (os.indexOf("mac") >= 0) {
            return 2;
        }
        else {
            return 1;
        }
    }

    @Override
    protected void processKeyEvent(KeyEvent event) {
        // Swallows the release of an Alt or Windows key whose hold flag is set, so the remote key
        // stays down; right-side keys match any location other than LEFT, standard included.
        if ((macroHoldRightAlt && event.getKeyCode() == KeyEvent.VK_ALT  && event.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT && event.getID() == KeyEvent.KEY_RELEASED)
                || (macroHoldLeftAlt && event.getKeyCode() == KeyEvent.VK_ALT  && event.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT && event.getID() == KeyEvent.KEY_RELEASED)
                || (holdRightWin && event.getKeyCode() == KeyEvent.VK_WINDOWS  && event.getKeyLocation() != KeyEvent.KEY_LOCATION_LEFT && event.getID() == KeyEvent.KEY_RELEASED)
                || (holdLeftWin && event.getKeyCode() == KeyEvent.VK_WINDOWS  && event.getKeyLocation() == KeyEvent.KEY_LOCATION_LEFT && event.getID() == KeyEvent.KEY_RELEASED)) {
            return;
        }
        if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)) {
            //CTRL Issue: replace the Ctrl event with the next queued event of the same time
            if(event.getKeyCode() == KeyEvent.VK_CONTROL){
                // On the German layout, a Ctrl event is swapped for the next queued event of the
                // same ID when both have the same timestamp. The loop busy-polls peekEvent for up
                // to 1000 ms, and peekEvent leaves that event on the queue.
                EventQueue q = Toolkit.getDefaultToolkit().getSystemEventQueue();
                AWTEvent nextevent = null;
                long current = System.currentTimeMillis();
                while (nextevent == null) {
                    nextevent = q.peekEvent(event.getID());
                    if (System.currentTimeMillis() - current > 1000) {
                        break;  //if can't get nextevent in 1000 ms, break while(null == nextevent)
                    }
                }

                if (nextevent instanceof KeyEvent) {
                    KeyEvent next = (KeyEvent) nextevent;
                    if(event.getWhen() == next.getWhen()) //same trigger
                    {
                        System.out.println("Drop: "+event);
                        event = next;
                    }
                }
            }
        }

        // virtual and scan start from the same VK-to-HID lookup; -1 from it means no mapping, and
        // the key character is tried later.
        int virtual = KeyMap.VKtoHID(event.getKeyCode(), event.getKeyLocation());
        int scan = KeyMap.VKtoHID(event.getKeyCode(), event.getKeyLocation());
        int extended = KeyMap.isExtendedKey(event.getKeyCode()) ? 1 : 0;
        int keymod = 0;
        boolean foudHotKey=false;

        foudHotKey = isHotKey(event);

        // Layout overrides apply only when the configured locale equals one of these constants
        // exactly; Locale.FRENCH is language-only, so a locale with a country set matches none of
        // the branches.
        if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.JAPAN)) {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_OPEN_BRACKET:
                        virtual = 0x30;
                        scan = 0x30;
                    break;
                case KeyEvent.VK_BACK_SLASH:
                    // On the Japanese layout the backslash key code covers two physical keys, told
                    // apart by the typed character: 0xff9b or underscore selects 0x87, anything
                    // else 0x89.
                    if (event.getKeyChar() == 0xff9b || event.getKeyChar() == '_')
                    {
                        virtual = 0x87;
                        scan = 0x87;
                    }
                    else
                    {
                        virtual = 0x89;
                        scan = 0x89;
                    }
                    break;
                case KeyEvent.VK_CLOSE_BRACKET:
                    virtual = 0x32;
                    scan = 0x32;
                    break;
                default:
                    break;
            }
        }
        else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.GERMANY)) {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_Y:
                    virtual = 0x1d;
                    scan = 0x1d;
                    break;
                case KeyEvent.VK_Z:
                    virtual = 0x1c;
                    scan = 0x1c;
                    break;
                case KeyEvent.VK_DECIMAL:
                    virtual = 0x37;
                    scan = 0x37;
                    break;
                case KeyEvent.VK_MINUS:
                    virtual = 0x38;
                    scan = 0x38;
                    break;
            }
        }
        else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.UK)) {
            switch (event.getKeyCode()) {
                case KeyEvent.VK_BACK_SLASH:
                    if (event.getKeyChar() == '\\')
                    {
                        virtual = 0x64;
                        scan = 0x64;
                    }
                    else
                    {
                        virtual = 0x64;
                        scan = 0x64;
                    }
                    break;
                default:
                    break;
            }
        }
        else if (kvmInfoRepository.getOptinoInfo().getKbLayout().equals(Locale.FRENCH)) {
            System.out.println("getKeyCode:" + event.getKeyCode() + ", getKeyChar:" + event.getKeyChar());
            switch (event.getKeyCode()) {
                case KeyEvent.VK_COMMA:
                    virtual = 0x10;
                    scan = 0x10;
                    break;
                case KeyEvent.VK_MINUS:
                    virtual = 0x23;
                    scan = 0x23;
                    break;
                case KeyEvent.VK_EQUALS:
                    virtual = 0x2e;
                    scan = 0x2e;
                    break;
                case KeyEvent.VK_SEMICOLON:
                    virtual = 0x36;
                    scan = 0x36;
                    break;
                case KeyEvent.VK_DEAD_CIRCUMFLEX:
                case KeyEvent.VK_DEAD_DIAERESIS:
                    virtual = 0x2f;
                    scan = 0x2f;
                    break;
                case KeyEvent.VK_AMPERSAND:
                    virtual = 0x1e;
                    scan = 0x1e;
                    break;
                case KeyEvent.VK_ASTERISK:
                    virtual = 0x32;
                    scan = 0x32;
                    break;
                case KeyEvent.VK_QUOTEDBL:
                    virtual = 0x20;
                    scan = 0x20;
                    break;
                case KeyEvent.VK_A:
                    virtual = 0x14;
                    scan = 0x14;
                    break;
                case KeyEvent.VK_W:
                    virtual = 0x1d;
                    scan = 0x1d;
                    break;
                case KeyEvent.VK_Z:
                    virtual = 0x1a;
                    scan = 0x1a;
                    break;
                case KeyEvent.VK_Q:
                    virtual = 0x04;
                    scan = 0x04;
                    break;
                case KeyEvent.VK_M:
                    virtual = 0x33;
                    scan = 0x33;
                    break;
                case KeyEvent.VK_COLON:
                    virtual = 0x37;
                    scan = 0x37;
                    break;
                case KeyEvent.VK_DOLLAR:
                    virtual = 0x30;
                    scan = 0x30;
                    break;
                case KeyEvent.VK_EXCLAMATION_MARK:
                    virtual = 0x38;
                    scan = 0x38;
                    break;
                case KeyEvent.VK_LEFT_PARENTHESIS:
                    virtual = 0x22;
                    scan = 0x22;
                    break;
                case KeyEvent.VK_RIGHT_PARENTHESIS:
                    virtual = 0x2d;
                    scan = 0x2d;
                    break;
                case KeyEvent.VK_UNDERSCORE:
                    virtual = 0x25;
                    scan = 0x25;
                    break;

                case KeyEvent.VK_KP_UP:
                    virtual = 0x52;
                    scan = 0x52;
                    break;
                case KeyEvent.VK_KP_DOWN:
                    virtual = 0x51;
                    scan = 0x51;
                    break;
                case KeyEvent.VK_KP_LEFT:
                    virtual = 0x50;
                    scan = 0x50;
                    break;
                case KeyEvent.VK_KP_RIGHT:
                    virtual = 0x4f;
                    scan = 0x4f;
                    break;

                case KeyEvent.VK_QUOTE:
                    virtual = 0x21;
                    scan = 0x21;
                    break;
                // Keys that Java reports with no key code on the French layout are mapped by their
                // typed character; a character not listed keeps the -1 from the lookup and falls
                // back below.
                case KeyEvent.VK_UNDEFINED:
                    switch(event.getKeyChar()) {
                        case 249:
                        case '%':
                            virtual = 0x34;
                            scan = 0x34;
                            break;
                        case '\'':
                            virtual = 0x20;
                            scan = 0x20;
                            break;
                        case '&':
                            virtual = 0x1e;
                            scan = 0x1e;
                            break;
                        case '=':
                            virtual = 0x2e;
                            scan = 0x2e;
                            break;
                        case '7':
                        case 232:
                            virtual = 0x24;
                            scan = 0x24;
                            break;
                        case '9':
                        case 231:
                            virtual = 0x26;
                            scan = 0x26;
                            break;
                        case '^':
                        case 168:
                            virtual = 0x26;
                            scan = 0x26;
                            break;
                        case 178:
                        case '~':
                            virtual = 0x1f;
                            scan = 0x1f;
                            break;
                        case ')':
                            virtual = 0x2d;
                            scan = 0x2d;
                            break;
                        case '2':
                        case 233:
                            virtual = 0x1f;
                            scan = 0x1f;
                            break;
                        case '@':
                            virtual = 0x27;
                            scan = 0x27;
                            break;
                        case '`':
                            virtual = 0x24;
                            scan = 0x24;
                            break;
                        case '-':
                            virtual = 0x23;
                            scan = 0x23;
                            break;
                        case '"':
                            virtual = 0x21;
                            scan = 0x21;
                            break;
                        case '$':
                            virtual = 0x30;
                            scan = 0x30;
                            break;
                        case '(':
                            virtual = 0x22;
                            scan = 0x22;
                            break;
                        case '0':
                        case 224:
                            virtual = 0x27;
                            scan = 0x27;
                            break;
                        case '_':
                            virtual = 0x25;
                            scan = 0x25;
                            break;
                    }
                    break;
            }
        }

        System.out.println("virtualKey:" + virtual + ", scanKey:" + scan);
        System.out.println();

        // When no key-code mapping exists, the code falls back to mapping the typed character.
        if (virtual == -1) {
            virtual = KeyMap.ChartoHID(event.getKeyChar());
        }

        if (scan == -1) {
            scan = KeyMap.ChartoHID(event.getKeyChar());
        }

        int pressed;

        // Only press and release are handled; KEY_TYPED and other IDs return here without being
        // consumed.
        switch (event.getID()) {
            case KeyEvent.KEY_PRESSED:
                pressed = 1;
                break;
            case KeyEvent.KEY_RELEASED:
                pressed = 0;
                break;
            default:
                pressed = -1;
                return;
        }

        // A hotkey runs on release only, and its press is never forwarded, so the remote machine
        // sees neither half of the combination.
        if (foudHotKey) {
            if (pressed == 0)
                doHotKey(event);
        }
        else {
            // With the keyboard toggle off, nothing is forwarded but the event is still consumed;
            // in playback the method returns before consume.
            if (kvmInfoRepository.getOptinoInfo().isToogleKeyboard()) {
                //if is playback, disable keyboard
                if (kvmInfoRepository.getOptinoInfo().isPlayback()) {
                    return;
                }
                // PrintScreen gets an extra key-down sent ahead of the mode-specific handling,
                // whatever the event ID.
                if (event.getKeyCode() == KeyEvent.VK_PRINTSCREEN) {
                    keyboardActionWithHold(virtual, scan, extended, 1, 0, 0, 0);
                }

                // Stable mode delays each key-down behind a one-shot repeat task. For example,
                // pressing and releasing A within the timeout sends one value-2 action and no
                // separate down or up. Holding A past the timeout lets the task send the down, and
                // the release then sends an up.
                if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                    if (pressed == 1) { // press
                        // Auto-repeat presses of the key already tracked are ignored here, so only
                        // one key-down reaches the remote side while a key is held.
                        if (virtual != pressedKey.virtualKey) {
                            // A TimerTask that was cancelled or already scheduled cannot be
                            // scheduled again, so a fresh task replaces it each time.
                            rKeyTask.cancel();
                            rKeyTask = new repeatKeyTask();
    
                            // A different key pressed before the tracked key's timer fired gets
                            // the tracked key's down sent now, so the tracked key is not lost.
                            if (pressedKey.virtualKey != -1 && !pressedKey.isFired) {
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, pressed, 0, 0, 0);
                            }
    
                            pressedKey.virtualKey = virtual;
                            pressedKey.scanKey = scan;
                            pressedKey.extendedKey = extended;
                            pressedKey.isFired = false;
    
                            taskKey.virtualKey = virtual;
                            taskKey.scanKey = scan;
                            taskKey.extendedKey = extended;

                            // Alt+Space matches only when the modifiers are exactly ALT_MASK;
                            // Space is sent as value 2, tracking is cleared, and both Alt keys are
                            // released.
                            if (event.getKeyCode() == KeyEvent.VK_SPACE && event.getModifiers() == KeyEvent.ALT_MASK) {
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 2, 0, 0, 0);

                                pressedKey.virtualKey = -1;
                                pressedKey.scanKey = -1;
                                pressedKey.extendedKey = -1;
                                pressedKey.isFired = false;

                                // release both Alt keys
                                virtual = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                                scan = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
                                extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                                keyboardActionWithHold(virtual, scan, extended, 0, 0, 0, 0);
                                keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), extended, 0, 0, 0, 0);
                            }
                            else if ((virtual == 0x39 || virtual == 0x47 || virtual == 0x53) && QueryOS() > 1) {   //if key is a lock key and os is MAC.
                                pressed = 0;
                                pressedKey.virtualKey = virtual;
                                pressedKey.scanKey = virtual;
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 2, 0, 0, 0);

                                pressedKey.virtualKey = -1;
                                pressedKey.scanKey = -1;
                                pressedKey.extendedKey = -1;
                                pressedKey.isFired = false;
                            }
                            else {
                                // Schedules the tracked key's down after the configured repeat
                                // timeout in milliseconds; the release or the next press cancels
                                // the task if it has not fired.
                                keyScheduler.schedule(rKeyTask, kvmInfoRepository.getOptinoInfo().getRepeatKeyTimeout());
                            }
                        }
                    }
                    else if (pressed == 0) { // release
                        // Releasing the tracked key sends a key-up if its task already fired, or
                        // cancels the task and sends value 2 if it did not; either way tracking
                        // resets to -1.
                        if (virtual == pressedKey.virtualKey) {
                            if (pressedKey.isFired) {
                                keyboardActionWithHold(virtual, scan, extended, pressed, 0, 0, 0);
                            }
                            else {
                                rKeyTask.cancel();
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 2, 0, 0, 0);
                            }

                            pressedKey.virtualKey = -1;
                            pressedKey.scanKey = -1;
                            pressedKey.extendedKey = -1;
                            pressedKey.isFired = false;
                        }
                        else {
                            // Release of an untracked key first sends any pending down of the
                            // tracked key and marks it fired, so its later release becomes a plain
                            // key-up.
                            rKeyTask.cancel();
                            rKeyTask = new repeatKeyTask();

                            if (pressedKey.virtualKey != -1 && !pressedKey.isFired) {
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 1, 0, 0, 0);
                                pressedKey.isFired = true;
                            }
                            if ((virtual == 0x39 || virtual == 0x47 || virtual == 0x53) && QueryOS() > 1) {
                                pressed = 0;
                                pressedKey.virtualKey = virtual;
                                pressedKey.scanKey = virtual;
                                keyboardActionWithHold(pressedKey.virtualKey, pressedKey.scanKey, pressedKey.extendedKey, 2, 0, 0, 0);

                                pressedKey.virtualKey = -1;
                                pressedKey.isFired = false;
                            }
                            else {
                                keyboardActionWithHold(virtual, scan, extended, pressed, 0, 0, 0);
                            }
                        }
                    }
                }
                else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                    if (scan != keySendingFilter || pressed != 1) {
                        keyboardActionWithHold(virtual, scan, extended, pressed, 0, 0, 0);
                        if (pressed == 0) {
                            if (scan == keySendingFilter)
                                keySendingFilter = -1;
                        }
                        else {
                            keySendingFilter = scan;
                        }
                    }

                    // Alt+Space with modifiers exactly ALT_MASK is followed by releases of Space
                    // and both Alt keys.
                    if (event.getKeyCode() == KeyEvent.VK_SPACE && event.getModifiers() == KeyEvent.ALT_MASK) {
                        keyboardActionWithHold(virtual, scan, extended, 0, 0, 0, 0);  // release Space

                        virtual = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                        scan = KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_LEFT);
                        extended = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 1 : 0;
                        keyboardActionWithHold(virtual, scan, extended, 0, 0, 0, 0);
                        keyboardActionWithHold(KeyMap.VKtoHID(KeyEvent.VK_ALT), KeyMap.VKtoHID(KeyEvent.VK_ALT, KeyEvent.KEY_LOCATION_RIGHT), extended, 0, 0, 0, 0);
                    }
                }
            }
        }
        // Consuming the event stops the host's own key handling from acting on it as well.
        event.consume();
    }

    @Override
    public void mouseClicked(MouseEvent me) {
        MouseMode mouse_mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        kb.keyboard.releaseKeyboardPopMenu();
        // && binds before ||, so this branch runs when the cursor is already hidden, or when it is
        // shown and the mouse mode is SINGLE; otherwise the hidden flag is reset to 0.
        if (0 == smm_cursor_hide && mouse_mode.compareTo(  MouseMode.SINGLE ) == 0 || 1 == smm_cursor_hide ) {
            // Records the click in screen coordinates as the point SetOrgMousePosition returns the
            // pointer to.
            Point loc = getLocationOnScreen();        
            x_rel_org = me.getX()+loc.x;
            y_rel_org = me.getY()+loc.y;

            //HIDE CURSOR
            Toolkit toolkit = Toolkit.getDefaultToolkit();
            Cursor cursor;
            // Builds a custom cursor from a one-byte image with its hotspot at 0,0 and sets it on
            // this panel through self.
            cursor = toolkit.createCustomCursor(toolkit.createImage(new byte[1]), new Point(0, 0), "MyCursor");
            self.setCursor(cursor);               
            smm_cursor_hide = 1;

            // Every dialog and internal frame is hidden, so nothing overlays the panel while the
            // pointer is captured.
            hotKeyDialog.setVisible(false);
            hotKeyInFrame.setVisible(false);
            userListDialog.setVisible(false);
            privilegeInFrame.setVisible(false);
            kb.setVisible(false);
            kbInFrame.setVisible(false);
            optionDialog.setVisible(false);
            optionInFrame.setVisible(false);
            vs.setVisible(false);
            vsInFrame.setVisible(false);

            shown = !shown;            
        } else {
            smm_cursor_hide = 0;
        }

    }

    /**
     * Moves the host pointer back to the point recorded by the last capturing click; smmRobot must
     * be set first.
     */
    public void SetOrgMousePosition() {
        smmRobot.mouseMove(x_rel_org,y_rel_org);        
    }

    @Override
    public void mouseEntered(MouseEvent me) {
        // Only in full-screen mode: hides the menu bar and every menu popup, then takes focus so
        // keystrokes reach processKeyEvent.
        if (GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null) {
            parent.menuBar.setVisible(false);
            parent.menuExit.setPopupMenuVisible(false);
            parent.menuOption.setPopupMenuVisible(false);
            parent.menuPrivilege.setPopupMenuVisible(false);
            parent.menuScale.setPopupMenuVisible(false);
            parent.menuSetHotKey.setPopupMenuVisible(false);
            parent.menuVDevice.setPopupMenuVisible(false);
            grabFocus();     
        }
    }

    @Override
    public void mouseExited(MouseEvent me) {
        MouseMode mouse_mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        Point loc = getLocationOnScreen();
        // In single-mouse mode with the cursor hidden, leaving the panel pulls the pointer back to
        // its centre; for a 1024 by 768 resolution and a panel at 100,50 on screen, the target is
        // 612,434.
        if (1 == smm_cursor_hide && mouse_mode.compareTo(  MouseMode.SINGLE ) == 0 ) {            
                smmRobot.mouseMove(resolution.width/2+loc.x,resolution.height/2+loc.y);
        }
        // In full screen with the menu-bar style, the menu bar comes back when the pointer leaves
        // within 20 pixels of the top of the screen.
        if (me.getYOnScreen() <= 20 && kvmInfoRepository.getOptinoInfo().getUserInterfaceStyle() == UserInterfaceStyle.MENUBAR
                && GraphicsEnvironment.getLocalGraphicsEnvironment().getDefaultScreenDevice().getFullScreenWindow() != null) {
            parent.menuBar.setVisible(true);
        }
        if (mouse_mode.compareTo(  MouseMode.NORMAL ) == 0) {
            syncMouse();
        }
    }

    @Override
    public void mousePressed(MouseEvent me) {
        MouseMode mouse_mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        Point loc = getLocationOnScreen();

        // In single-mouse mode with the cursor hidden, the press position is stored as an offset
        // from the centre before the pointer is pulled back there.
        if ( (1 == smm_cursor_hide) && (mouse_mode.compareTo(  MouseMode.SINGLE ) == 0) ) {
                delta_x = me.getX() - resolution.width/2;
                delta_y = me.getY() - resolution.height/2;

                smmRobot.mouseMove(resolution.width/2+loc.x,resolution.height/2+loc.y);
        }
        // Takes focus on every press so later keys go to this panel.
        grabFocus();
        // Sets the bit for the pressed button; for example, pressing button 1 then button 3 gives
        // 0x05. Buttons other than 1 to 3 leave the mask unchanged.
        switch (me.getButton()) {
            case MouseEvent.BUTTON1:
                mouseState = mouseState | 0x01;
                break;
            case MouseEvent.BUTTON2:
                mouseState = mouseState | 0x02;
                break;
            case MouseEvent.BUTTON3:
                mouseState = mouseState | 0x04;
                break;
        }
        doMouseAction(me);
    }

    @Override
    public void mouseReleased(MouseEvent me) {
        MouseMode mouse_mode = kvmInfoRepository.getOptinoInfo().getMouseMode();
        Point loc = getLocationOnScreen();
        if ( (1 == smm_cursor_hide) && (mouse_mode.compareTo(  MouseMode.SINGLE )) == 0 ) {
                delta_x = me.getX() - resolution.width/2;
                delta_y = me.getY() - resolution.height/2;

                smmRobot.mouseMove(resolution.width/2+loc.x,resolution.height/2+loc.y);
        }
        // Clears only the released button's bit; releasing button 1 from 0x05 gives 0x04, and
        // doMouseAction then sends the updated state.
        switch (me.getButton()) {
            case MouseEvent.BUTTON1:
                mouseState = mouseState & ~0x01;
                break;
            case MouseEvent.BUTTON2:
                mouseState = mouseState & ~0x02;
                break;
            case MouseEvent.BUTTON3:
                mouseState = mouseState & ~0x04;
                break;
        }
        doMouseAction(me);
    }
}
