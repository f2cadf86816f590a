package tw.com.obterel.ikvm;

public interface KVMParam {
    public static final String VERSION = "1.60 r1";
    public static final String IKVM_LIBRARY = "iKVM";
    public static final String VSTORAGE_LIBRARY = "SharedLibrary";

    /**
     * Each index matches the same index in the key code and modifier arrays below, so all of them
     * must keep seven entries in the same order.
     */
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
    public static final int[] DEFAULT_HOST_KEY_KEY_CODE = {112, 113, 114, 115, 116, 117, 118};
    public static final int[] DEFAULT_HOST_KEY_MODIFIER = {0, 0, 0, 0, 0, 0, 0};
    // Ctrl+1..Ctrl+7 for board id 1
    public static final int[] DEF_HOST_KEY_KEY_CODE_BID001 = {49, 50, 51, 52, 53, 54, 55};
    public static final int[] DEF_HOST_KEY_MODIFIER_BID001 = {2, 2, 2, 2, 2, 2, 2};
}
