package com.alnenex.pdftospeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.Menu;
import android.webkit.WebView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.edit.PDPageContentStream;
import org.apache.pdfbox.pdmodel.encryption.AccessPermission;
import org.apache.pdfbox.pdmodel.encryption.StandardProtectionPolicy;
import org.apache.pdfbox.pdmodel.font.PDType1Font;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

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
		return writePdf(null, pages);
	}

	/** Writes a PDF, encrypted with a user password unless that is null. */
	Uri writePdf(String password, String... pages) throws Exception {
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
		if (password != null) {
			doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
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

	/** The messages of the alert dialogs shown so far. */
	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}

	/** Presses Play on the file and checks one error dialog, a FAILED page and a stopped reader. */
	AlertDialog playFails(Uri uri, String message) throws Exception {
		MainActivity activity = open(uri);
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilDone(activity);
		assertFalse(activity.VoiceReader.isAlive());
		assertFalse(activity.TextProcessingDialog.isShowing());
		assertEquals(1, Collections.frequency(messages(), message));
		SentenceDataBase cache = new SentenceDataBase(activity).open();
		assertEquals(SentenceDataBase.FAILED, cache.getPageStatus(activity.Hash, 1));
		cache.close();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aFileThatIsNotAPdfShowsErrorLoadingPdf() throws Exception {
		File notes = folder.newFile("notes.pdf");
		Files.write(notes.toPath(), "Not a PDF. Only text.".getBytes());
		playFails(Uri.fromFile(notes), "Error Loading PDF");
	}

	@Test
	public void anEncryptedPdfShowsThatItIsNotSupported() throws Exception {
		playFails(writePdf("secret", "One."),
				"PDF file is encrypted.  Encrypted PDF files are not supported jet by pdf-to-speech");
	}

	@Test
	public void anIoErrorWhileExtractingShowsAnErrorWhoseOkForgetsTheFile() throws Exception {
		Path temp = Paths.get("/sdcard/pdftospeech/temp_text_page.txt");
		Files.createDirectories(temp.getParent());
		Files.deleteIfExists(temp);
		Files.createSymbolicLink(temp, Paths.get("/dev/full"));
		try {
			AlertDialog error = playFails(pdf("One."),
					"An error happened while trying to open the PDF file.");
			error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			assertNull(((MainActivity) error.getOwnerActivity()).PDFFilePath);
		} finally {
			Files.delete(temp);
		}
	}

	@Test
	public void menuAboutOpensTheWebViewDialogWhoseDismissClosesIt() {
		MainActivity activity = AppHost.start(new Intent()).get();
		Menu menu = shadowOf(activity).getOptionsMenu();
		assertEquals("Clear Cache", menu.findItem(MainActivity.CLEAR_CACHE).getTitle().toString());
		shadowOf(activity).clickMenuItem(menu.findItem(MainActivity.ABOUT).getItemId());
		Dialog about = ShadowDialog.getLatestDialog();
		assertTrue(about.isShowing());
		assertTrue(about.findViewById(R.id.webadvert) instanceof WebView);
		about.findViewById(R.id.Dismiss).performClick();
		assertFalse(about.isShowing());
	}
}
