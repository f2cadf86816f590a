package tw.com.obterel.ikvm.bean;

/**
 * Keyboard modes; OptionInfo saves the ordinal, so the order stays.
 */
public enum KeyboardMode {
	NORMAL, STABLE
}
