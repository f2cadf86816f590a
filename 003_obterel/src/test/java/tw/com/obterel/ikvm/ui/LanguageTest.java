package tw.com.obterel.ikvm.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static tw.com.obterel.ikvm.Session.click;
import static tw.com.obterel.ikvm.Session.onEdt;

import java.util.Locale;

import org.junit.jupiter.api.Test;

import tw.com.obterel.ikvm.Session;

class LanguageTest {

	static String titles(Viewer viewer) {
		RemoteVideo video = viewer.getVideoPane();
		return viewer.menuOption.getText() + "|" + viewer.menuExit.getText() + "|" + video.optionDialog.getTitle() + "|"
				+ video.hotKeyDialog.getTitle() + "|" + RemoteVideo.userListDialog.getTitle() + "|" + video.vs.getTitle();
	}

	@Test
	void theOptionsLanguageRelabelsMenusAndDialogsAndTheDeviceSetsItBack() throws Exception {
		Viewer viewer = Session.start();
		OptionFrame dialog = OptionsTest.open(viewer);
		onEdt(() -> dialog.langBox.setSelectedItem("Chinese (simplified)"));
		click(dialog, "OK");
		assertEquals(" 选项 | 退出 |首选项|热键设置|用户列表|虚拟存储 1.2 r2", titles(viewer));
		OptionsTest.awaitCall("setScreenUILang", "[7, 0]");

		// the device's language and keyboard layout (3: German)
		onEdt(() -> viewer.getVideoPane().getScreenUILangConf(0, 3));
		assertEquals(" Options | Exit |Preference|Hotkey Settings|User List|Virtual Storage 1.2 r2", titles(viewer));
		assertEquals(0, dialog.langBox.getSelectedIndex());
		assertEquals(3, dialog.kbLayoutComboBox.getSelectedIndex());
		assertEquals(Locale.GERMANY, dialog.optionInfo.getKbLayout());
		Session.close();
	}
}
