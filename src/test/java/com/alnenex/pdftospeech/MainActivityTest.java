/*
 * Drives MainActivity under Robolectric as a user would, one job per test, through AppHost's
 * start, TTS check and looper helpers. Each test writes its PDFs with PDFBox into a temporary
 * folder, opens one with a view intent, presses buttons or moves seek bars, and then checks the
 * texts the shadow TextToSpeech recorded, the dialogs shown and the page records in
 * SentenceDataBase. The recorded text list lives on the static SpeakerManager.mTts, so a test sees
 * only its own speech because that field is cleared after every test.
 */
package com.alnenex.pdftospeech;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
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
import java.util.Locale;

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
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

/** The app's jobs, each run through MainActivity as the app joins it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	@After
	public void resetTts() {
		// mTts is static and outlives the activity, so without this reset the next test would see
		// the last test's spoken list, and the failed-check test's null assertion would not hold.
		SpeakerManager.mTts = null;
	}

	/** Writes a PDF with a text a page; a "\n" in a text starts a new line. */
	Uri pdf(String... pages) throws Exception {
		return writePdf(null, pages);
	}

	/** Writes a PDF, encrypted with a user password unless that is null. */
	Uri writePdf(String password, String... pages) throws Exception {
		// Kept in the rule's folder, so it is deleted when the test ends.
		File file = File.createTempFile("book", ".pdf", folder.getRoot());
		PDDocument doc = new PDDocument();
		for (String text : pages) {
			PDPage page = new PDPage();
			doc.addPage(page);
			PDPageContentStream content = new PDPageContentStream(doc, page);
			content.beginText();
			content.setFont(PDType1Font.HELVETICA, 12);
			// Text starts 50 points from the left and 700 up; each line then moves 20 points down,
			// so the extractor sees a "\n" as a real line break, which is how "Hyphen-\nated"
			// tests the joining of a split word.
			content.moveTextPositionByAmount(50, 700);
			for (String line : text.split("\n")) {
				content.drawString(line);
				content.moveTextPositionByAmount(0, -20);
			}
			content.endText();
			content.close();
		}
		if (password != null) {
			// The owner password is fixed and only the user password varies; the default
			// AccessPermission is used.
			doc.protect(new StandardProtectionPolicy("owner", password, new AccessPermission()));
		}
		doc.save(file);
		doc.close();
		return Uri.fromFile(file);
	}

	MainActivity open(Uri uri) {
		// A view intent carrying the file URI, as an "open with" from another app would send it.
		return AppHost.start(new Intent(Intent.ACTION_VIEW, uri)).get();
	}

	/** Presses the button, runs until the speaker ends and returns the first text it spoke. */
	String press(MainActivity activity, int button) throws InterruptedException {
		// Taking the size first makes the result the first text of this press, not of an earlier
		// one; if the press speaks nothing, get throws.
		int before = AppHost.spoken().size();
		activity.findViewById(button).performClick();
		AppHost.runUntilDone(activity);
		return AppHost.spoken().get(before);
	}

	/** Moves a seek bar as a user would. */
	void move(SeekBar bar, int progress) {
		bar.setProgress(progress);
		// The listener is called directly with fromUser set to true, as a touch would report it.
		shadowOf(bar).getOnSeekBarChangeListener().onProgressChanged(bar, progress, true);
	}

	String text(MainActivity activity, int view) {
		return ((TextView) activity.findViewById(view)).getText().toString();
	}

	/** The messages of the alert dialogs shown so far. */
	List<String> messages() {
		List<String> messages = new ArrayList<String>();
		// The shown list keeps dismissed dialogs too, so a message counts every time it was shown;
		// only alert dialogs carry a message.
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog) {
				messages.add(shadowOf((AlertDialog) dialog).getMessage().toString());
			}
		}
		return messages;
	}

	@Test
	public void startChecksTtsAndOffersTheFileManager() {
		// Built without AppHost, so the TTS check result is still pending and the checking dialog
		// is still up.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		ShadowActivity shadow = shadowOf(activity);
		assertTrue(activity.findViewById(R.id.PlayPause).isShown());
		assertTrue(activity.CheckSpeechDialog.isShowing());
		assertEquals("TTS Check", shadowOf(activity.CheckSpeechDialog).getTitle().toString());
		Intent check = shadow.getNextStartedActivityForResult().intent;
		assertEquals(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA, check.getAction());
		shadow.receiveResult(check, TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		AppHost.initTts();
		assertEquals(Locale.US, shadowOf(SpeakerManager.mTts).getCurrentLanguage());
		assertFalse(activity.CheckSpeechDialog.isShowing());

		AlertDialog fileManager = (AlertDialog) shadow.getDialogById(MainActivity.GET_OI_MANAGER);
		assertTrue(fileManager.isShowing());
		fileManager.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
		// The button's handler is posted to the main looper, so it must run before the started
		// intent can be read.
		shadowOf(Looper.getMainLooper()).idle();
		Intent store = shadow.getNextStartedActivity();
		assertEquals(Intent.ACTION_SEARCH, store.getAction());
		assertEquals("com.android.vending", store.getPackage());
		assertEquals("com.docs.androidfilemanager", store.getStringExtra("query"));
	}

	@Test
	public void aFailedTtsCheckOpensTheVoiceDataInstall() {
		ShadowActivity shadow = shadowOf(Robolectric.buildActivity(MainActivity.class).setup().get());
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_FAIL, null);
		assertEquals(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA, shadow.getNextStartedActivity().getAction());
		// With the check failed, no TextToSpeech is created.
		assertNull(SpeakerManager.mTts);
	}

	@Test
	public void getFileOpensTheChosenPdfRefreshesItsRecordAndStopsTheReader() throws Exception {
		MainActivity activity = open(pdf("One."));
		activity.findViewById(R.id.PlayPause).performClick();
		// The reader is mid-document, waiting for the completion of "Page 1", when the new file is
		// picked.
		AppHost.runUntilWaitingAfter(activity, "Page 1");
		SpeakerManager reader = activity.VoiceReader;
		Uri chosen = pdf("Two.");
		int hash = chosen.toString().hashCode();
		SentenceDataBase cache = new SentenceDataBase(activity).open();
		cache.putPdfFile(chosen.toString(), 1);
		// The picked file gets a FAILED page 1 first, so the later NOT_STARTED shows that opening
		// it reset its record.
		cache.updatePage(hash, 1, SentenceDataBase.FAILED);

		activity.findViewById(R.id.OpenFile).performClick();
		Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
		assertEquals("com.docs.action.PICK_FILE", pick.getAction());
		shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(chosen));
		assertEquals("PDF: " + chosen.getLastPathSegment(), activity.getTitle().toString());
		assertEquals(SentenceDataBase.NOT_STARTED, cache.getPageStatus(hash, 1));
		cache.close();
		// The old reader was told to stop and the activity dropped it.
		assertTrue(reader.StopSpeaking);
		assertNull(activity.VoiceReader);
		press(activity, R.id.PlayPause);
		assertTrue(AppHost.spoken().contains("Two"));
	}

	/** Open with, then Play; the first page also shows how a page is split into sentences. */
	@Test
	public void playReadsTheOpenedPdfPageAfterPageAndSaysDocumentDone() throws Exception {
		// Page 1 gives "Hyphenated words" and " A second": the hyphen and line break are joined,
		// ".." yields no empty sentence, the space after a period stays, and the unterminated "Not
		// ended" is never spoken.
		MainActivity activity = open(pdf("Hyphen-\nated words.. A second. Not ended", "Three."));
		press(activity, R.id.PlayPause);
		assertEquals(Arrays.asList("Page 1", "Hyphenated words", " A second", "Page 2", "Three",
				"Document Done"), AppHost.spoken());
		assertEquals("Extracting Text from PDF...",
				shadowOf(activity.TextProcessingDialog).getTitle().toString());
		assertFalse(activity.TextProcessingDialog.isShowing());
		assertTrue(text(activity, R.id.SentencesOnQueue).startsWith("Page: 2.  Sentence: "));
		assertEquals(2, ((SeekBar) activity.findViewById(R.id.SentenceSeek)).getMax());
	}

	@Test
	public void pauseAndResumeStartAgainAtTheInterruptedSentence() throws Exception {
		MainActivity activity = open(pdf("One. Two."));
		View play = activity.findViewById(R.id.PlayPause);
		play.performClick();
		// Stops after "One" with its completion not yet delivered, so the second click pauses
		// before " Two" starts.
		AppHost.runUntilWaitingAfter(activity, "One");
		play.performClick();
		assertEquals(R.drawable.play_button, shadowOf(play.getBackground()).getCreatedFromResId());
		AppHost.runUntilDone(activity);
		assertEquals(Arrays.asList("Page 1", "One", "Paused"), AppHost.spoken());
		// Resuming begins again at "One", not at " Two", because the paused sentence is the one
		// spoken again.
		assertEquals("One", press(activity, R.id.PlayPause));
		assertEquals(R.drawable.pause_button, shadowOf(play.getBackground()).getCreatedFromResId());
		assertEquals(Arrays.asList("Page 1", "One", "Paused", "One", " Two", "Document Done"),
				AppHost.spoken());
	}

	@Test
	public void goToReadsTheTypedPageClampedToThePageCount() throws Exception {
		MainActivity activity = open(pdf("One.", "Two."));
		press(activity, R.id.PlayPause);
		((EditText) activity.findViewById(R.id.StartPage)).setText("9");
		assertEquals("Page 2", press(activity, R.id.GoTo));
	}

	@Test
	public void previousAndNextMoveOnePageWithinTheDocument() throws Exception {
		MainActivity activity = open(pdf("One.", "Two."));
		press(activity, R.id.PlayPause);
		assertEquals("Page 2", press(activity, R.id.NextPage));
		assertEquals("2", text(activity, R.id.StartPage));
		assertEquals("Page 1", press(activity, R.id.PreviousPage));
		assertEquals("1", text(activity, R.id.StartPage));
		// Previous on page 1 stays on page 1.
		assertEquals("Page 1", press(activity, R.id.PreviousPage));
	}

	@Test
	public void seekWhileReadingReadsTheAnnouncedSentence() throws Exception {
		MainActivity activity = open(pdf("One. Two. Three. Four. Five."));
		activity.findViewById(R.id.PlayPause).performClick();
		// The seek arrives while " Two" waits for its completion, so " Three" is never spoken.
		AppHost.runUntilWaitingAfter(activity, " Two");
		// Progress 4 is announced as "Sentence 5".
		move((SeekBar) activity.findViewById(R.id.SentenceSeek), 4);
		AppHost.runUntilDone(activity);
		assertEquals(Arrays.asList("Page 1", "One", " Two", "Sentence 5", " Four", " Five",
				"Document Done"), AppHost.spoken());
	}

	@Test
	public void seekWhilePausedReadsTheAnnouncedSentence() throws Exception {
		MainActivity activity = open(pdf("One. Two. Three. Four. Five."));
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilWaitingAfter(activity, " Two");
		// This press pauses; it returns once "Paused" has been spoken and the reader has ended.
		press(activity, R.id.PlayPause);
		move((SeekBar) activity.findViewById(R.id.SentenceSeek), 4);
		AppHost.runUntilDone(activity);
		assertEquals(Arrays.asList("Page 1", "One", " Two", "Paused", "Sentence 5", " Four", " Five",
				"Document Done"), AppHost.spoken());
		// Seeking while paused starts playing again.
		assertTrue(activity.Playing);
	}

	@Test
	public void speechSpeedSetsTheRateAndLabelOnlyWhileAReaderExists() throws Exception {
		MainActivity activity = open(pdf("One."));
		SeekBar speed = (SeekBar) activity.findViewById(R.id.SpeechSpeed);
		// Before Play there is no reader, so the label stays unchanged.
		move(speed, 6);
		assertEquals("Speech speed:", text(activity, R.id.speech_speed_text));
		press(activity, R.id.PlayPause);
		move(speed, 6);
		// Progress 6 shows as 2x and sets a rate of 200 in the engine's parameters.
		assertEquals("Speech speed: 2x", text(activity, R.id.speech_speed_text));
		Bundle params = ReflectionHelpers.getField(SpeakerManager.mTts, "mParams");
		assertEquals(200, params.getInt("rate"));
	}

	@Test
	public void clearCacheShowsThePagesCachedAndClearsThemUnlessCancelled() throws Exception {
		MainActivity activity = open(pdf("One.", "Two."));
		press(activity, R.id.PlayPause);
		// Cancel runs first, then clear; both dialogs show 2 pages, which proves cancelling kept
		// the cache.
		for (int button : new int[] { R.id.dont, R.id.clear_cache }) {
			shadowOf(activity).clickMenuItem(MainActivity.CLEAR_CACHE);
			Dialog dialog = ShadowDialog.getLatestDialog();
			assertEquals("Pages cached: 2",
					((TextView) dialog.findViewById(R.id.pages_cached)).getText().toString());
			dialog.findViewById(button).performClick();
			assertFalse(dialog.isShowing());
		}
		// Clearing also sends the reader back to the first page.
		assertEquals(MainActivity.FIRST_PAGE, activity.CurrentPage);
		SentenceDataBase cache = new SentenceDataBase(activity).open();
		assertEquals(0, cache.getTotalPageCount());
		cache.close();
	}

	@Test
	public void menuAboutOpensTheWebViewDialogWhoseDismissClosesIt() {
		// An intent without data, so no PDF is loaded.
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

	@Test
	public void withoutAPdfEveryControlAsksForGetFile() {
		MainActivity activity = AppHost.start(new Intent()).get();
		for (int control : new int[] { R.id.PlayPause, R.id.GoTo, R.id.PreviousPage, R.id.NextPage,
				R.id.SentenceSeek }) {
			if (control == R.id.SentenceSeek) {
				move((SeekBar) activity.findViewById(control), 1);
			} else {
				activity.findViewById(control).performClick();
			}
			AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(MainActivity.PDF_NOT_LOADED);
			assertTrue(dialog.isShowing());
			assertEquals("Press Get File to load a PDF file", shadowOf(dialog).getMessage().toString());
			// Dismissing first means the next isShowing check sees this control's own call.
			dialog.dismiss();
		}
		assertNull(activity.VoiceReader);
	}

	/** Presses Play on the file and checks one error dialog, a FAILED page and a stopped reader. */
	AlertDialog playFails(Uri uri, String message) throws Exception {
		MainActivity activity = open(uri);
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilDone(activity);
		// The reader thread ended by itself after the error.
		assertFalse(activity.VoiceReader.isAlive());
		assertFalse(activity.TextProcessingDialog.isShowing());
		// Exactly one dialog carries the message, so the error was reported once and not again.
		assertEquals(1, Collections.frequency(messages(), message));
		SentenceDataBase cache = new SentenceDataBase(activity).open();
		assertEquals(SentenceDataBase.FAILED, cache.getPageStatus(activity.Hash, 1));
		cache.close();
		// Returned so a caller can press the error dialog's buttons.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void aFileThatIsNotAPdfShowsErrorLoadingPdf() throws Exception {
		// The name ends in .pdf but the bytes are plain text.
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
		// Writing to /dev/full fails for lack of space, so the page text the reader writes to this
		// path raises an IOException.
		Files.createSymbolicLink(temp, Paths.get("/dev/full"));
		try {
			AlertDialog error = playFails(pdf("One."),
					"An error happened while trying to open the PDF file.");
			error.getButton(DialogInterface.BUTTON_NEUTRAL).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			// The dialog's OK makes the activity forget the file it failed on.
			assertNull(((MainActivity) error.getOwnerActivity()).PDFFilePath);
		} finally {
			// Removed even when the test fails, so later tests write to a plain file again.
			Files.delete(temp);
		}
	}

	@Test
	public void recreationKeepsThePageStopStopsTheReaderAndCloseTrimsTheOldestFiles() throws Exception {
		ActivityController<MainActivity> controller = AppHost.start(new Intent(Intent.ACTION_VIEW,
				pdf("One. Two.")));
		controller.get().CurrentPage = 2;
		// The page survives recreation through the saved instance state.
		MainActivity activity = controller.recreate().get();
		assertEquals(2, activity.CurrentPage);

		// The recreated activity runs its own TTS check, which must be answered again.
		AppHost.passTtsCheck(activity);
		activity.findViewById(R.id.PlayPause).performClick();
		activity.findViewById(R.id.GoTo).performClick();
		// Pausing and stopping the activity must end the reader early: "Document Done" is never
		// spoken and the wake lock is released.
		controller.pause().stop();
		AppHost.runUntilDone(activity);
		assertFalse(AppHost.spoken().contains("Document Done"));
		assertFalse(activity.AwakeReader.isHeld());

		// 1200 pages in all: the file cached first goes, though its hash is the larger.
		SentenceDataBase cache = new SentenceDataBase(activity).open();
		cache.putPdfFile("b.pdf", 700);
		// The pause gives a.pdf a later record than b.pdf.
		Thread.sleep(5);
		cache.putPdfFile("a.pdf", 500);
		cache.close();
		// Destroying the activity shuts down the engine, deletes the working folder and trims the
		// cache.
		controller.destroy();
		assertTrue(shadowOf(SpeakerManager.mTts).isShutdown());
		assertFalse(new File("/sdcard/pdftospeech").exists());
		cache.open();
		assertFalse(cache.existsPdfFile("b.pdf".hashCode()));
		assertTrue(cache.existsPdfFile("a.pdf".hashCode()));
		cache.close();
	}
}
