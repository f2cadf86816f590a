/*
 * Holds one compile-time board id constant, set to 1.
 */
package tw.com.obterel.ikvm;

public interface BoardInfo {
    public static final int board_id = 1;
}
