package tw.com.obterel.ikvm.bean;

/**
 * Holds the viewer's one OptionInfo.
 */
public class KVMInfoRepository {
	private OptionInfo optionInfo = new OptionInfo();

	public OptionInfo getOptinoInfo() {
		return optionInfo;
	}
}
