/*
 * Checks two rules of the page cache on the Robolectric application's database: a file counts as
 * fully cached only once it has a file record and every page it has is COMPLETE, and deleteOld
 * keeps page rows that have no file record.
 */
package com.alnenex.pdftospeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SentenceDataBaseTest {

	@Test
	public void fullyCachedOnlyWhenTheFileHasARecordAndEveryPageIsComplete() {
		SentenceDataBase cache = new SentenceDataBase(RuntimeEnvironment.getApplication()).open();
		int hash = "book.pdf".hashCode();
		assertFalse(cache.fullyCached(hash));
		cache.putPdfFile("book.pdf", 2);
		cache.updatePage(hash, 1, SentenceDataBase.COMPLETE);
		assertFalse(cache.fullyCached(hash));
		cache.updatePage(hash, 2, SentenceDataBase.COMPLETE);
		assertTrue(cache.fullyCached(hash));
		cache.close();
	}

	@Test
	public void deleteOldWithNoFileRecordKeepsThePageOfAFileThatFailedToLoad() {
		SentenceDataBase cache = new SentenceDataBase(RuntimeEnvironment.getApplication()).open();
		// Only a page row is written, with no putPdfFile, as happens for a file that failed to
		// load.
		cache.updatePage("broken.pdf".hashCode(), 1, SentenceDataBase.FAILED);
		cache.deleteOld();
		assertEquals(1, cache.getTotalPageCount());
		cache.close();
	}
}
