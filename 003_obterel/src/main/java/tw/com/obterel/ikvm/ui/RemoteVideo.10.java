package tw.com.obterel.ikvm.ui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseWheelListener;
import java.util.TimerTask;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JPanel;
import javax.swing.event.MouseInputListener;
import tw.com.obterel.ikvm.bean.HotKey;
import tw.com.obterel.ikvm.bean.KVMInfoRepository;
import tw.com.obterel.ikvm.bean.KeyboardMode;
import tw.com.obterel.ikvm.util.KeyMap;

/*
 * The RemoteVideo is a JPanel, its inner class ToolBarWindow is also a JPanel.
 * */
public class RemoteVideo extends JPanel
        implements MouseInputListener, MouseWheelListener {
    private KVMInfoRepository kvmInfoRepository;
    private boolean macroHoldLeftAlt;
    private boolean macroHoldRightAlt;
    private boolean holdLeftWin;
    private boolean holdRightWin;
    private keyInfo pressedKey;
    private keyInfo taskKey;
    private TimerTask keepAliveTask;

    private enum frameType {
        HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE;
    }

    private enum WebStatus {
        ONLINE, LOGOUT;
    }

    /**
     * Runs on a java.util.Timer thread, not on the Swing event thread.
     */
    private class keepAliveTask extends TimerTask {

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            sendKeepAliveAck();
        }
    }

    /**
     * Holds one key as sent to the remote side. The value -1 marks a field that has not been set.
     */
    private class keyInfo {
        public int virtualKey;
        public int scanKey;
        public int extendedKey;
        public boolean isFired;

        public keyInfo() {
            virtualKey = -1;
            scanKey = -1;
            extendedKey = -1;
            isFired = false;
        }
    }

    public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener {

        /**
         * Handles the macro menu: hot key items are dispatched, other items are matched by name.
         */
        public class macroActionListener implements ActionListener {

            @Override
            public void actionPerformed(ActionEvent e) {
                // The exact class is compared, so a subclass of macroMenuItem falls through to the
                // name matching below.
                if (e.getSource().getClass().equals(macroMenuItem.class)) {
                    macroMenuItem menuItem = (macroMenuItem) e.getSource();
                    menuItem.dispatchHotKey();
                } else {
                    int virtualKey, scanKey, extendedKey, value, message;
                    JMenuItem item = (JMenuItem) e.getSource();
                    // Items are matched by component name, not by visible text. Every other item
                    // must have a name set, or equals throws NullPointerException.
                    String menuCaption = item.getName();
                    if (menuCaption.equals("Hold Right Alt Key")) {
                        message = KeyEvent.VK_ALT;
                        // The flag follows the check state so dispatchHotKey knows whether to
                        // leave Alt down.
                        macroHoldRightAlt = item.isSelected() ? true : false;
                        virtualKey = KeyMap.VKtoHID(message);
                        scanKey = KeyMap.VKtoHID(message, KeyEvent.KEY_LOCATION_RIGHT);
                        extendedKey = KeyMap.isExtendedKey(message) ? 0x01 : 0x00;
                        // Selecting the item sends a press (1) and clearing it sends a release
                        // (0), so the remote key mirrors the check mark.
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Hold Left Alt Key")) {
                        message = KeyEvent.VK_ALT;
                        macroHoldLeftAlt = item.isSelected() ? true : false;
                        virtualKey = KeyMap.VKtoHID(message);
                        scanKey = KeyMap.VKtoHID(message, KeyEvent.KEY_LOCATION_LEFT);
                        extendedKey = KeyMap.isExtendedKey(message) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Right Windows Key")) {
                    } else if (menuCaption.equals("Hold Right Windows Key")) {
                        holdRightWin = item.isSelected() ? true : false;
                        message = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(message);
                        // Location 1 selects the right-hand key, where "Hold Left Windows Key"
                        // uses 0.
                        scanKey = KeyMap.VKtoHID(message, 1);
                        extendedKey = KeyMap.isExtendedKey(message) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Type Right Windows Key")) {
                        message = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(message);
                        scanKey = KeyMap.VKtoHID(message, 1);
                        extendedKey = KeyMap.isExtendedKey(message) ? 0x01 : 0x00;
                        // This follows the same mode rule as dispatchHotKey: NORMAL sends a press
                        // and a release, STABLE sends one event with value 2.
                        if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                        } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x02, 0, 0, 0);
                        }
                    } else if (menuCaption.equals("Left Windows Key")) {
                    } else if (menuCaption.equals("Hold Left Windows Key")) {
                        holdLeftWin = item.isSelected() ? true : false;
                        message = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(message);
                        scanKey = KeyMap.VKtoHID(message, 0);
                        extendedKey = KeyMap.isExtendedKey(message) ? 0x01 : 0x00;
                        value = item.isSelected() ? 0x01 : 0x00;
                        keyboardAction(virtualKey, scanKey, extendedKey, value, 0, 0, 0);
                    } else if (menuCaption.equals("Type Left Windows Key")) {
                        message = KeyEvent.VK_WINDOWS;
                        virtualKey = KeyMap.VKtoHID(message);
                        scanKey = KeyMap.VKtoHID(message, 0);
                        extendedKey = KeyMap.isExtendedKey(message) ? 0x01 : 0x00;
                        if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                        } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                            keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x02, 0, 0, 0);
                        }
                    } else if (menuCaption.equals("Hold Left/Right Windows Key")) {
                        // This sets both flags only. No key event is sent to the remote side.
                        holdRightWin = item.isSelected() ? true : false;
                        holdLeftWin = item.isSelected() ? true : false;
                    } else if (menuCaption.equals("Macros")) {
                        System.out.println("Macros");
                    } else if (menuCaption.equals("Keyboard pass-through")) {
                        System.out.println("Keyboard pass-through");
                    } else if (menuCaption.equals("Soft Keyboard")) {
                        System.out.println("Soft Keyboard");
                    }
                }
            }

        }

        public class macroMenuItem extends JMenuItem {
            private HotKey hotKey;

            /**
             * The item adds itself to the given menu, so the caller does not add it again.
             */
            macroMenuItem(JMenu menu, String caption, char s, int keyCode, int modifiers) {
                super(caption, s);
                menu.add(this);
                hotKey = new HotKey(keyCode, modifiers);
            }

            macroMenuItem(JMenu menu, String caption, char s, HotKey key) {
                super(caption, s);
                menu.add(this);
                // Code and modifier are copied into a new HotKey, so a later setHotKey on this
                // item leaves the passed key unchanged.
                hotKey = new HotKey(key.getKeyCode(), key.getModifier());
            }

            /**
             * Updates the existing HotKey in place, so a reference taken earlier from getHotKey
             * sees the new values.
             */
            public void setHotKey(int keyCode, int modifiers) {
                hotKey.setKeyCode(keyCode);
                hotKey.setModifier(modifiers);
            }

            public void setHotKey(HotKey key) {
                hotKey.setKeyCode(key.getKeyCode());
                hotKey.setModifier(key.getModifier());
            }

            /**
             * Returns the live object, not a copy. Changes made through it alter what
             * dispatchHotKey sends.
             */
            public HotKey getHotKey() {
                return hotKey;
            }

            /**
             * Sends the hot key as one chord: Ctrl, Shift and Alt go down in that order, then the
             * key, then the modifiers come up in the same order. Ctrl+Alt+Delete in NORMAL mode
             * gives Ctrl down, Alt down, Delete down, Delete up, Ctrl up, Alt up.
             */
            public void dispatchHotKey() {
                System.out.println(hotKey.getKeyCode());
                System.out.println(hotKey.getModifier());
                int virtualKey, scanKey, extendedKey;
                // The modifiers are tested with the extended *_DOWN_MASK bits, so a HotKey built
                // from the older InputEvent.CTRL_MASK style flags presses no modifier.
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                }
                // NORMAL sends a press (1) and a release (0), while STABLE sends one event with
                // value 2. In any other mode the key itself is not sent, but the modifiers are
                // still pressed and released.
                if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL) {
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x01, 0, 0, 0);
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                } else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE) {
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    extendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode()) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x02, 0, 0, 0);
                }
                // release the modifiers again
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                }
                // Alt stays down while "Hold Left Alt Key" is selected, so a macro cannot cancel
                // that menu hold.
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0 && !macroHoldLeftAlt) {
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    extendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT) ? 0x01 : 0x00;
                    keyboardActionWithHold(virtualKey, scanKey, extendedKey, 0x00, 0, 0, 0);
                }
            }
        }
    }

    /**
     * Each run sends a press (1) only, never a release, to repeat the key held in taskKey.
     */
    private class repeatKeyTask extends TimerTask {

        @Override
        public void run() {
            BlockThreadWithAbnormalConnect();
            keyboardActionWithHold(taskKey.virtualKey,
                    taskKey.scanKey,
                    taskKey.extendedKey, 0x01, 0, 0, 0);
            // This records that at least one repeat press has gone out for the held key.
            pressedKey.isFired = true;
        }
    }
}
