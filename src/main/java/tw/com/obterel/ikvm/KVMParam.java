/*
 * Shared constants: the base names of the two native libraries, which KVMMain suffixes with 32 or
 * 64, and seven hot-key labels with index-matched key-code and modifier arrays.
 */
package tw.com.obterel.ikvm;

import java.awt.event.KeyEvent;

public interface KVMParam
{
    public static final String IKVM_LIBRARY = "iKVM";
    public static final String VSTORAGE_LIBRARY = "SharedLibrary";
    /**
     * Entry i here pairs with entry i of each key-code and modifier array, so all of them must
     * keep seven entries in the same order.
     */
    public static final String[] HOT_KEY_STRING = {"Adjust Mouse", "Exit Remote Location",
        "Full-Screen Mode", "Refresh Window", "Send Ctrl+Alt+Del", "Toogle Mouse Display",
        "Toogle UI Display"};
    public static final int[] DEFAULT_HOST_KEY_KEY_CODE = {KeyEvent.VK_F1, KeyEvent.VK_F2,
        KeyEvent.VK_F3, KeyEvent.VK_F5, KeyEvent.VK_F6, KeyEvent.VK_F7, KeyEvent.VK_F8};
    public static final int[] DEFAULT_HOST_KEY_MODIFIER = {0, 0, 0, 0, 0, 0, 0};

    public static final int[] DEF_HOST_KEY_KEY_CODE_BID001 = {KeyEvent.VK_1, KeyEvent.VK_2,
        KeyEvent.VK_3, KeyEvent.VK_4, KeyEvent.VK_5, KeyEvent.VK_6, KeyEvent.VK_7};
    public static final int[] DEF_HOST_KEY_MODIFIER_BID001 = {2, 2, 2, 2, 2, 2, 2};

}
