/*
 * Constants for the KVM client: a version string, two library names, seven hot-key labels and two
 * key tables. Each table pairs a key-code array with a modifier array, and every array has seven
 * entries aligned by index with the labels.
 */
package tw.com.obterel.ikvm;

import java.awt.event.KeyEvent;

public interface KVMParam {
    public static final String VERSION = "1.60 r1";
    public static final String IKVM_LIBRARY = "iKVM";
    public static final String VSTORAGE_LIBRARY = "SharedLibrary";

    public static final String[] HOT_KEY_STRING = {
            "Adjust Mouse",
            "Exit Remote Location",
            "Full-Screen Mode",
            "Refresh Window",
            "Send Ctrl+Alt+Del",
            "Toogle Mouse Display",
            "Toogle UI Display"
    };

    // F1..F7 with no modifier
    public static final int[] DEFAULT_HOST_KEY_KEY_CODE = {KeyEvent.VK_F1, KeyEvent.VK_F2,
            KeyEvent.VK_F3, KeyEvent.VK_F4, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7};
    /**
     * Zero means no modifier mask is set.
     */
    public static final int[] DEFAULT_HOST_KEY_MODIFIER = {0, 0, 0, 0, 0, 0, 0};
    // Ctrl+1..Ctrl+7 for board id 1
    public static final int[] DEF_HOST_KEY_KEY_CODE_BID001 = {KeyEvent.VK_1, KeyEvent.VK_2,
            KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7};
    /**
     * The value 2 equals InputEvent.CTRL_MASK.
     */
    public static final int[] DEF_HOST_KEY_MODIFIER_BID001 = {2, 2, 2, 2, 2, 2, 2};
}
