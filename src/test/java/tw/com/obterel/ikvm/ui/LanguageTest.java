/*
 * Starts the viewer with a Chinese login, waits for the device to report UI language 7 and the
 * Chinese titles, then picks index 0 in the Options language list and expects English titles and a
 * setScreenUILang call of [0, 0]. A second start with the same arguments must come up in English
 * because the device now reports 0.
 */
package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.await;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.onEdt;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

/**
 * The UI language: the device answers the login's language (args[12]) until the Options dialog
 * sets another, which it answers from then on, at the next start too.
 */
class LanguageTest {
	/**
	 * Joined in the order titles() reads them: the two menus, then the Options, Hotkey, User List
	 * and Virtual Storage dialogs.
	 */
	static final String ENGLISH = " Options | Exit |Preference|Hotkey Settings|User List|Virtual Storage 1.2 r2";
	static final String CHINESE = " 选项 | 退出 |首选项|热键设置|用户列表|虚拟存储 1.2 r2";

	static String titles(Viewer viewer) {
		RemoteVideo video = viewer.getVideoPane();
		return viewer.menuOption.getText() + "|" + viewer.menuExit.getText() + "|" + video.optionDialog.getTitle() + "|"
				+ video.hotKeyDialog.getTitle() + "|" + RemoteVideo.userListDialog.getTitle() + "|" + video.vs.getTitle();
	}

	static void awaitTitles(Viewer viewer, String titles) throws Exception {
		// The check yields true once the titles match and null otherwise, the form every await
		// call in these tests takes.
		await(() -> titles(viewer).equals(titles) ? true : null);
	}

	@Test
	void aChineseLoginOpensInChineseUntilTheOptionsChooseEnglish() throws Exception {
		String[] args = Session.args(System.getenv("IKVM_STANDIN_PASSWORD"));
		args[12] = "CHN";
		Viewer viewer = Session.start(args);
		OptionsTest.awaitCall("getScreenUILang", "[7, 0]");
		awaitTitles(viewer, CHINESE);

		OptionFrame dialog = OptionsTest.open(viewer);
		assertEquals(7, dialog.langBox.getSelectedIndex());
		onEdt(() -> dialog.langBox.setSelectedIndex(0));
		click(dialog, "OK");
		assertEquals(ENGLISH, titles(viewer));
		OptionsTest.awaitCall("setScreenUILang", "[0, 0]");
		Session.close();

		Viewer next = Session.start(args);
		OptionsTest.awaitCall("getScreenUILang", "[0, 0]");
		awaitTitles(next, ENGLISH);
		Session.close();
	}
}
