package tw.com.obterel.ikvm.bean;

/**
 * Mouse modes; OptionInfo saves the ordinal, so the order stays.
 */
public enum MouseMode {
	UNKNOWN, ABSOLUTE, NORMAL, SINGLE
}
