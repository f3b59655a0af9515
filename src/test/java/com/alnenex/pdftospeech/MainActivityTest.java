package com.alnenex.pdftospeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetTts() {
		SpeakerManager.mTts = null;
	}

	/** Writes a PDF with one line of text a page. */
	Uri pdf(String... pages) throws Exception {
		File file = folder.newFile("book.pdf");
		PDDocument doc = new PDDocument();
		for (String text : pages) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream content = new PDPageContentStream(doc, page);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 12);
			content.moveTextPositionByAmount(50, 700);
			content.drawString(text);
			content.endText();
			content.close();
		}
		doc.save(file);
		doc.close();
		return Uri.fromFile(file);
	}

	MainActivity open(Uri uri) {
		return AppHost.start(new Intent(Intent.ACTION_VIEW, uri)).get();
	}

	@Test
	public void playReadsEveryPageAndSaysDocumentDone() throws Exception {
		MainActivity activity = open(pdf("One. Two.", "Three."));
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilDone(activity);
		assertEquals(Arrays.asList("Page 1", "One", " Two", "Page 2", "Three", "Document Done"),
				AppHost.spoken());
		assertTrue(((TextView) activity.findViewById(R.id.SentencesOnQueue)).getText().toString()
				.startsWith("Page: 2.  Sentence: "));
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.SentenceSeek)).getMax());
	}

	@Test
	public void recreationKeepsThePageStopStopsTheReaderAndCloseTrimsTheOldestFiles() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_VIEW,
				pdf("One. Two.", "Three.")));
		controller.get().CurrentPage = 2;
		MainActivity activity = controller.recreate().get();
		assertEquals(2, activity.CurrentPage);

		AppHost.passTtsCheck(activity);
		activity.findViewById(R.id.PlayPause).performClick();
		controller.pause().stop();
		AppHost.runUntilDone(activity);
		assertFalse(AppHost.spoken().contains("Document Done"));
		assertFalse(activity.AwakeReader.isHeld());

		// 1200 pages in all: the file cached first goes, though its hash is the larger.
		SentenceDataBase cache = new SentenceDataBase(activity).open();
		cache.putPdfFile("b.pdf", 700);
		Thread.sleep(5);
		cache.putPdfFile("a.pdf", 500);
		cache.close();
		controller.destroy();
		assertTrue(shadowOf(SpeakerManager.mTts).isShutdown());
		assertFalse(new File("/sdcard/pdftospeech").exists());
		cache.open();
		assertFalse(cache.existsPdfFile("b.pdf".hashCode()));
		assertTrue(cache.existsPdfFile("a.pdf".hashCode()));
		cache.close();
	}

	/** Moves the sentence bar as a user would. */
	void seek(MainActivity activity, int progress) {
		SeekBar bar = (SeekBar) activity.findViewById(R.id.SentenceSeek);
		bar.setProgress(progress);
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	@Test
	public void seekWhileReadingReadsTheAnnouncedSentence() throws Exception {
		MainActivity activity = open(pdf("One. Two. Three. Four. Five."));
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilWaitingAfter(activity, " Two");
		seek(activity, 4);
		AppHost.runUntilDone(activity);
		assertEquals(Arrays.asList("Page 1", "One", " Two", "Sentence 5", " Four", " Five",
				"Document Done"), AppHost.spoken());
	}

	@Test
	public void seekWhilePausedReadsTheAnnouncedSentence() throws Exception {
		MainActivity activity = open(pdf("One. Two. Three. Four. Five."));
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilWaitingAfter(activity, " Two");
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilDone(activity);
		seek(activity, 4);
		AppHost.runUntilDone(activity);
		assertEquals(Arrays.asList("Page 1", "One", " Two", "Paused", "Sentence 5", " Four", " Five",
				"Document Done"), AppHost.spoken());
		assertTrue(activity.Playing);
	}
}
