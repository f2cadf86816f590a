/*
 * Turns toolbar menu choices into key actions: named menu items hold, release or tap the Alt and
 * Windows keys, and macro items replay a stored key together with its Ctrl, Shift and Alt
 * modifiers. Menu events reach macroActionListener. It either hands a macroMenuItem to
 * dispatchHotKey or branches on the item's component name. Most branches end in keyboardAction or
 * keyboardActionWithHold with a press (1) or release (0) status, or with a single status 2 call in
 * STABLE keyboard mode. The checked toggles are recorded in the outer panel's hold flags, and
 * dispatchHotKey reads macroHoldLeftAlt back before releasing Alt. Two TimerTask classes repeat a
 * recorded key press and send a keep-alive, and each first calls BlockThreadWithAbnormalConnect.
 */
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

/**
 * 顯示抓回來的Video
 */
public class RemoteVideo extends JPanel implements MouseInputListener, MouseWheelListener {

    /**
     * Stays null until assigned. The Type Windows branches and dispatchHotKey read the keyboard
     * mode through getOptinoInfo, so it must be set before those menu items can fire.
     */
    private KVMInfoRepository kvmInfoRepository = null;

    /**
     * Key whose isFired flag repeatKeyTask sets after sending a press, so it must be non-null
     * whenever that task runs.
     */
    private keyInfo pressedKey;
    /**
     * Holds a keep-alive task reference and starts null. It shares its name with the nested
     * keepAliveTask class, which Java allows because fields and types live in separate namespaces.
     */
    private TimerTask keepAliveTask =  null;

    /**
     * Mirror the checked state of the Hold Right/Left Windows Key items. The "Hold Left/Right
     * Windows Key" item sets both to the same value without sending anything.
     */
    private boolean holdRightWin;
    private boolean holdLeftWin;
    /**
     * Mirror the checked state of the Hold Right/Left Alt Key items. dispatchHotKey reads
     * macroHoldLeftAlt so that a macro using Alt does not release an Alt the user is holding.
     */
    private boolean macroHoldRightAlt; 
    private boolean macroHoldLeftAlt;

    /**
     * Toolbar panel whose nested listener and menu item class drive key actions through the outer
     * RemoteVideo's keyboard methods and hold flags.
     */
    public class ToolBarWindow extends JPanel implements ActionListener, MouseInputListener{

        public class macroActionListener implements ActionListener{						
            @Override
            public void actionPerformed(ActionEvent e) {

                // getClass().equals matches macroMenuItem exactly, so a subclass of it would fall
                // through to the name-based branches instead of reaching dispatchHotKey.
                if (e.getSource().getClass().equals(macroMenuItem.class)){
                    ((macroMenuItem)e.getSource()).dispatchHotKey();
                }
                else{
                    JMenuItem menuItem = (JMenuItem)e.getSource();               
                    // Branching uses the component name given by setName, not the visible caption,
                    // so each handled item needs one of the exact strings below as its name.
                    String menuItemName = menuItem.getName();	

                    int virtualKey = 0;
                    int scanKey = 0;
                    boolean isExtendedKey = false;
                    int status = 0;

                    if (menuItemName.equals("Hold Right Alt Key")){
                        // Records the checked state before sending, so the flag matches the press
                        // or release requested below.
                        macroHoldRightAlt = ((JMenuItem)e.getSource()).isSelected();

                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                        // The virtual code comes from the one-argument VKtoHID and the scan code
                        // from the location-aware overload with KEY_LOCATION_RIGHT. The extended
                        // flag is passed on as 1 or 0.
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT,KeyEvent.KEY_LOCATION_RIGHT);
                        isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT);
                        // A checked item sends a press (1) and an unchecked item sends a release
                        // (0), so toggling the item twice presses and then releases right Alt.
                        status = menuItem.isSelected()?1:0;	

                        keyboardAction(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                    }
                    else if (menuItemName.equals("Hold Left Alt Key")){
                        macroHoldLeftAlt = ((JMenuItem)e.getSource()).isSelected();

                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                        // Same steps as right Alt, except that KEY_LOCATION_LEFT selects the scan
                        // code.
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT,KeyEvent.KEY_LOCATION_LEFT);
                        isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT);
                        status = menuItem.isSelected()?1:0;	

                        keyboardAction(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                    }
                    else if (menuItemName.equals("Right Windows Key")){

                    }
                    else if (menuItemName.equals("Hold Right Windows Key")){
                        holdRightWin = ((JMenuItem)e.getSource()).isSelected();	

                        virtualKey = 0;
                        scanKey = 0;
                        isExtendedKey = false;
                        status = 0;

                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                        // For the Windows key the location argument is the literal 1 here and 0 in
                        // the left-key branches, not a KeyEvent location constant.
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,1);
                        isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                        status = menuItem.isSelected()?1:0;	

                        keyboardAction(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                    }
                    else if (menuItemName.equals("Type Right Windows Key")){
                        virtualKey = scanKey = status = 0;
                        isExtendedKey = false;

                        // NORMAL mode taps the key as two calls, press (1) then release (0).
                        // STABLE mode sends one call with status 2. Any other mode sends nothing.
                        if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,1);
                            isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                            status = 1;	

                            keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);

                            virtualKey = scanKey = status = 0;
                            isExtendedKey = false;

                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,1);
                            isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                            status = 0;	

                            keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                        }
                        else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,1);
                            isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                            status = 2;	

                            keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                        }
                    }
                    else if (menuItemName.equals("Left Windows Key")){

                    }
                    else if (menuItemName.equals("Hold Left Windows Key")){
                        // Same flow as the right Windows hold, with location argument 0 for the
                        // scan code.
                        holdLeftWin = ((JMenuItem)e.getSource()).isSelected();

                        virtualKey = 0;
                        scanKey = 0;
                        isExtendedKey = false;
                        status = 0;

                        virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                        scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,0);
                        isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                        status = menuItem.isSelected()?1:0;	

                        keyboardAction(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                    }
                    else if (menuItemName.equals("Type Left Windows Key")){
                        virtualKey = scanKey = status = 0;
                        isExtendedKey = false;

                        // Mirrors the right-key tap: press and release in NORMAL, one status 2
                        // call in STABLE, nothing otherwise.
                        if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,0);
                            isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                            status = 1;	

                            keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);

                            virtualKey = scanKey = status = 0;
                            isExtendedKey = false;

                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,0);
                            isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                            status = 0;	

                            keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                        }
                        else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE){
                            virtualKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS);
                            scanKey = KeyMap.VKtoHID(KeyEvent.VK_WINDOWS,0);
                            isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_WINDOWS);
                            status = 2;	

                            keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                        }
                    }
                    else if (menuItemName.equals("Hold Left/Right Windows Key")){
                        // Only updates both hold flags. This branch sends no key action.
                        holdRightWin = ((JMenuItem)e.getSource()).isSelected();	
                        holdLeftWin = ((JMenuItem)e.getSource()).isSelected();	
                    }
                    else if (menuItemName.equals("Macros")){						
                        System.out.println("Macros");
                    }
                    else if (menuItemName.equals("Keyboard pass-through")){			
                        System.out.println("Keyboard pass-through");
                    }
                    else if (menuItemName.equals("Soft Keyboard")){					
                        System.out.println("Soft Keyboard");
                    }
                    else if (menuItemName.equals("Paste Text")){					
                        // Delegates to the outer sendPasteText, and no key codes are built here.
                        sendPasteText();
                    }
                }
            }
        }

        /**
         * Menu item that adds itself to the given menu on construction and owns its own HotKey
         * instance, which dispatchHotKey replays.
         */
        public class macroMenuItem extends JMenuItem{

            private HotKey hotKey;

            macroMenuItem(JMenu menu, String caption, char mnemonic, int virtualKey, int modify){
                super(caption, mnemonic);

                menu.add(this);
                // dispatchHotKey tests the modifier mask against the InputEvent *_DOWN_MASK bits,
                // so a mask built from the older CTRL_MASK-style constants would match no
                // modifier.
                hotKey = new HotKey(virtualKey,modify);
            }

            macroMenuItem(JMenu menu, String caption, char mnemonic, HotKey hotKey){
                super(caption, mnemonic);

                menu.add(this);
                // Copies the code and modifier into a new HotKey instead of keeping the argument,
                // so later setHotKey calls change only this item.
                this.hotKey = new HotKey(hotKey.getKeyCode(),hotKey.getModifier());
            }

            /**
             * Mutates the existing HotKey in place, so anything holding the object returned by
             * getHotKey sees the new values.
             */
            public void setHotKey(int vKey, int modify){
                hotKey.setKeyCode(vKey);
                hotKey.setModifier(modify);
            }

            public void setHotKey(HotKey hotKey){
                this.hotKey.setKeyCode(hotKey.getKeyCode());
                this.hotKey.setModifier(hotKey.getModifier());
            }

            /**
             * Returns the live instance, not a copy.
             */
            public HotKey getHotKey(){
                return this.hotKey;
            }

            public void dispatchHotKey(){		

                // Prints the key code and modifier mask to standard output on every dispatch.
                System.out.println(hotKey.getKeyCode());
                System.out.println(hotKey.getModifier());

                int virtualKey = 0, scanKey = 0;
                int status = 0;
                boolean isExtendedKey = false;

                // Modifiers go down in the fixed order Ctrl, Shift, Alt with status 1, whatever
                // the keyboard mode. The one-argument VKtoHID supplies both the virtual and the
                // scan code.
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0){
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL);
                    status = 1;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0){
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT);
                    status = 1;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0){
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT);
                    status = 1;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }

                // The main key is pressed then released in NORMAL mode and sent as a single status
                // 2 call in STABLE mode. In any other mode only the modifier presses and releases
                // go out.
                if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.NORMAL){
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    isExtendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode());
                    status = 1;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);

                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    isExtendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode());
                    status = 0;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }
                else if (kvmInfoRepository.getOptinoInfo().getKeyboardMode() == KeyboardMode.STABLE){
                    virtualKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    scanKey = KeyMap.VKtoHID(hotKey.getKeyCode());
                    isExtendedKey = KeyMap.isExtendedKey(hotKey.getKeyCode());
                    status = 2;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }

                // Releases follow in the same order as the presses (Ctrl, Shift, Alt), not in
                // reverse. Example: with modifier CTRL_DOWN_MASK | ALT_DOWN_MASK and VK_DELETE in
                // NORMAL mode, the sequence is Ctrl down, Alt down, Delete down, Delete up, Ctrl
                // up, Alt up.
                if ((hotKey.getModifier() & InputEvent.CTRL_DOWN_MASK) != 0){
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_CONTROL);
                    isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_CONTROL);
                    status = 0;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }
                if ((hotKey.getModifier() & InputEvent.SHIFT_DOWN_MASK) != 0){
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_SHIFT);
                    isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_SHIFT);
                    status = 0;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }
                // The Alt release is skipped while macroHoldLeftAlt is true, so in the example
                // above Alt stays down after the macro. macroHoldRightAlt is not consulted here.
                if ((hotKey.getModifier() & InputEvent.ALT_DOWN_MASK) != 0 && !macroHoldLeftAlt){
                    virtualKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    scanKey = KeyMap.VKtoHID(KeyEvent.VK_ALT);
                    isExtendedKey = KeyMap.isExtendedKey(KeyEvent.VK_ALT);
                    status = 0;	

                    keyboardActionWithHold(virtualKey, scanKey, isExtendedKey?1:0, status, 0, 0, 0);
                }
            }
        }
    }

    private enum WebStatus{	
        ONLINE,LOGOUT;
    }

    private enum frameType{
        HOTKEY, VIRTUALSTORAGE, VIRTUALKEYBOARD, OPTION, PRIVILEGE;
    }

    /**
     * All three codes start at -1 and isFired starts false until a key is recorded.
     */
    private class keyInfo{
        public int virtualKey;
        public int scanKey;
        public int extendedKey;
        public boolean isFired;

        public keyInfo(){
            virtualKey = scanKey = extendedKey = -1;
            isFired = false;
        }
    }

    /**
     * Key that repeatKeyTask sends, which must be non-null before that task runs. It is a separate
     * field from pressedKey, whose flag the task sets.
     */
    private keyInfo taskKey;

    /**
     * Each run sends another press (status 1) for taskKey with no release, then marks pressedKey
     * as fired. When scheduled on a java.util.Timer it runs on the timer thread, so the fields it
     * reads are shared with the Swing event thread.
     */
    private class repeatKeyTask extends TimerTask{

        @Override
        public void run(){
            // Called before sending, so the press goes out only after this call returns.
            BlockThreadWithAbnormalConnect();

            keyboardActionWithHold(taskKey.virtualKey, taskKey.scanKey, taskKey.extendedKey, 1/*press*/, 0, 0, 0);
            pressedKey.isFired = true;
        }

    }

    /**
     * Each run first calls BlockThreadWithAbnormalConnect and then sendKeepAliveAck, so the
     * acknowledgement goes out only after that call returns.
     */
    private class keepAliveTask extends TimerTask{

        @Override
        public void run() {

            BlockThreadWithAbnormalConnect();	
            sendKeepAliveAck();	
        }

    }	

}
