package tw.com.obterel.vstorage.bean;

/**
 * One button event of the virtual media screen: the device and the button.
 */
public class VSBtnEventInfo {
	private int devIdx;
	private int btnIdx;

	public void set(int devIdx, int btnIdx) {
		this.devIdx = devIdx;
		this.btnIdx = btnIdx;
	}

	public int getDevIdx() {
		return devIdx;
	}

	public int getBtnIdx() {
		return btnIdx;
	}
}
