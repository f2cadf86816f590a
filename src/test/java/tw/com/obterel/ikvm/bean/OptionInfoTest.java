/*
 * Saves an OptionInfo with set values to a settings file, loads it into a fresh one, and then
 * loads a truncated copy and a copy with a bad byte. state() joins every option and hot key into
 * one string, so equal strings mean equal settings. A fresh object's state shows which fields a
 * partial load left untouched.
 */
package tw.com.obterel.ikvm.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.awt.event.KeyEvent;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class OptionInfoTest {
	@TempDir
	Path dir;

	static String state(OptionInfo o) {
		String s = o.isToogleKeyboard() + " " + o.isToogleMouse() + " " + o.getImageScale() + " " + o.getImageQuality() + " "
				+ o.getYuvMode() + " " + o.getMouseMode() + " " + o.getKeyboardMode() + " " + o.getRepeatKeyTimeout() + " "
				+ o.getUserInterfaceStyle();
		for (HotKey k : o.getHotKeys())
			s += " " + k.getKeyCode() + "/" + k.getModifier();
		return s;
	}

	@Test
	void settingsFileRoundTripsAndAShortOrBadFileLoadsOnlyWhatComesBeforeTheEnd() throws Exception {
		OptionInfo saved = new OptionInfo();
		saved.setAllOption(false, false, 50, (short) 7, YUVMode.YUV444, MouseMode.SINGLE, KeyboardMode.NORMAL, 600,
				UserInterfaceStyle.OSD, saved.getHotKeys());
		// A hot key changed from its default shows that the keys are saved and loaded along with
		// the leading options.
		saved.getHotKeys()[6] = new HotKey(KeyEvent.VK_R, 2);
		File file = dir.resolve("settings").toFile();
		saved.saveSettingFile(file);
		// The saved file must be exactly 28 + 8 * 7 = 84 bytes long.
		assertEquals(28 + 8 * 7, file.length());
		OptionInfo loaded = new OptionInfo();
		loaded.loadSettingFile(file);
		assertEquals(state(saved), state(loaded));

		// cut after the quality: the rest stays as it was
		byte[] bytes = Files.readAllBytes(file.toPath());
		Files.write(file.toPath(), Arrays.copyOf(bytes, 8));
		OptionInfo shortFile = new OptionInfo();
		String before = state(shortFile);
		shortFile.loadSettingFile(file);
		// Only the first four fields take the saved values; from the YUV mode on, the string
		// matches the fresh object's.
		assertEquals("false false 50 7" + before.substring(before.indexOf(" YUV")), state(shortFile));

		// an enum ordinal out of range ends the load with an exception
		bytes[11] = 9;
		Files.write(file.toPath(), bytes);
		OptionInfo badFile = new OptionInfo();
		assertThrows(ArrayIndexOutOfBoundsException.class, () -> badFile.loadSettingFile(file));
		// The fields read before the bad byte are already set when the exception ends the load.
		assertEquals("false false 50 7" + before.substring(before.indexOf(" YUV")), state(badFile));
	}
}
