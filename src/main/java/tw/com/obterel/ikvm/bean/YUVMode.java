package tw.com.obterel.ikvm.bean;

/**
 * Video colour sampling; OptionInfo saves the ordinal, so the order stays.
 */
public enum YUVMode {
	YUV420, YUV444
}
