package tw.com.obterel.ikvm.bean;

/**
 * Menu bar or on-screen toolbar; OptionInfo saves the ordinal, so the order stays.
 */
public enum UserInterfaceStyle {
	MENUBAR, OSD
}
