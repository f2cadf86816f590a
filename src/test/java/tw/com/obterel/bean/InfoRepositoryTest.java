/*
 * Checks how InfoRepository picks its language index and its UI and status string tables.
 */
package tw.com.obterel.bean;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertSame;

import org.junit.jupiter.api.Test;

class InfoRepositoryTest {
	private final InfoRepository repository = new InfoRepository();

	@Test
	void launchLanguageGivesTheIndexUntilOneIsSet() {
		// The index starts at 0, becomes 7 once the user language is "CHN", and the no-argument
		// getters return the tables for the current index.
		assertEquals(0, repository.getLangIdx());
		repository.getUserInfo().setLanguage("CHN");
		assertEquals(7, repository.getLangIdx());
		assertSame(repository.getUIString(7), repository.getUIString());
		assertSame(repository.getVMStatusString(7), repository.getVMStatusString());
		assertNotEquals(repository.getUIString(0)[0], repository.getUIString()[0]);
		// An explicit setLangIdx overrides the index taken from the user language.
		repository.setLangIdx(0);
		assertEquals("Exit", repository.getUIString()[0]);
	}

	@Test
	void languagesWithoutTablesFallBackToEnglish() {
		// Indexes 1 to 6 have no tables of their own and return the same English arrays.
		for (int lang = 1; lang < 7; lang++) {
			assertSame(repository.getUIString(0), repository.getUIString(lang));
			assertSame(repository.getVMStatusString(0), repository.getVMStatusString(lang));
		}
	}

	@Test
	void bothTablesHoldEveryIndexTheCodeReads() {
		String[] eng = repository.getUIString(0);
		String[] chn = repository.getUIString(7);
		// Both UI tables hold 133 entries, are empty at the same indexes, and have a non-empty
		// entry at index 122. Both status tables hold 9 entries.
		assertEquals(133, eng.length);
		assertEquals(eng.length, chn.length);
		for (int i = 0; i < eng.length; i++) {
			assertEquals(eng[i].isEmpty(), chn[i].isEmpty(), "entry " + i);
		}
		assertFalse(eng[122].isEmpty());
		assertEquals(9, repository.getVMStatusString(0).length);
		assertEquals(9, repository.getVMStatusString(7).length);
	}
}
