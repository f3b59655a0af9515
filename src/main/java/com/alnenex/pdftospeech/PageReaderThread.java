/*
 * Extracts the text of one PDF page into the sentence cache, on its own thread or when another
 * thread calls run directly. The constructor marks the page IN_PROGRESS. run opens the PDF through
 * openPDFFile and registers the file and its page rows the first time the file is seen. Unless the
 * page is already COMPLETE, it then strips that page's text to a temporary file and stores it
 * sentence by sentence before marking it COMPLETE. Stored sentences wake a waiter through
 * Context.VoiceReader, while load and read errors mark the page FAILED, stop the voice reader and
 * post an error to the activity's handler.
 */
package com.alnenex.pdftospeech;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;

import org.apache.pdfbox.io.RandomAccessFile;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.font.PDFont;
import org.apache.pdfbox.util.PDFTextStripper;

public class PageReaderThread extends Thread {

	MainActivity Context;
	// Set by StopThreads from another thread and read in the extraction loop.
	volatile boolean StopTextExtractionThread;
	int Page;
	boolean DocumentDone;

	/**
	 * Shared by every reader instance and rewritten in run; it only feeds the timing printouts.
	 */
	public static long start;
	SentenceDataBase Sdb;

	/**
	 * Writes the IN_PROGRESS status at construction, so it is set before start() or run() is
	 * called; it opens and closes its own database handle for that one write.
	 */
	public PageReaderThread(MainActivity context, int page) {
		Context = context;
		StopTextExtractionThread = false;
		DocumentDone = false;
		Sdb = new SentenceDataBase(Context);
		Page = page;
		Sdb.open();
		Sdb.updatePage(Context.Hash, Page, SentenceDataBase.IN_PROGRESS);
		Sdb.close();
	}

	public void StopThreads() {
		StopTextExtractionThread = true;
	}

	@Override
	public void run() {
		try {
			Sdb.open();

			// Same key that SentenceDataBase.putPdfFile derives from the path, so rows written
			// there and here match.
			int hash = Context.PDFFilePath.hashCode();
			start = System.currentTimeMillis();

			PDDocument doc = openPDFFile(Context.PDFFilePath);
			if (doc.isEncrypted()) {
				doc.close();
				throw new EncryptedPDFNotSupportedYet();
			}
			int number_of_pages = doc.getNumberOfPages();

			long load_time = System.currentTimeMillis() - start;
			System.out.println(" Load pdf takes " + load_time + " time");
			// The first reader for a file creates the file row and one NOT_STARTED row per page.
			if (!Sdb.existsPdfFile(hash)) {
				Sdb.putPdfFile(Context.PDFFilePath, number_of_pages);
			}

			if (Page >= number_of_pages) {
				DocumentDone = true;
			}

			// A missing page row yields UNKNOWN_PAGE, which is not COMPLETE, so extraction still
			// runs.
			char page_status = Sdb.getPageStatus(hash, Page);
			// The database stays closed during the slow text stripping and is reopened before
			// sentences are written.
			Sdb.close();

			start = System.currentTimeMillis();
			if (page_status != SentenceDataBase.COMPLETE) {
				try {
					System.out.println("Extracting text from " + hash
							+ "  page:  " + Page);
					PDFTextStripper stripper = new PDFTextStripper();
					// Start and end are the same page, so only page Page is stripped; PDFBox
					// counts pages from 1.
					stripper.setStartPage(Page);
					stripper.setEndPage(Page);
					stripper.setSortByPosition(false);

					// Every reader writes this same fixed temporary text file.
					File temp_f = new File(
							"/sdcard/pdftospeech/temp_text_page.txt");
					FileWriter write = new FileWriter(temp_f);
					System.out.println("Performance pdf loaded: "
							+ (System.currentTimeMillis() - start));

					stripper.writeText(doc, write);
					write.close();
					// The document is closed once its text is on disk; the steps below read only
					// the temp file.
					doc.close();

					// Split the extracted page text into sentences at each '.'
					FileReader stream = new FileReader(temp_f);
					StringBuilder builder = new StringBuilder();
					// Body sentences are numbered from 2 upward, after the "Page N" header stored
					// under MainActivity.FIRST_SENTENCE.
					int sentences_read = 2;
					Sdb.open();
					Sdb.putSentence(hash, Page, MainActivity.FIRST_SENTENCE, "Page " + Page);
					do {
						// Checked before each character, so a stop takes effect within one read;
						// the page stays FAILED and is not marked COMPLETE below.
						if (StopTextExtractionThread) {
							Sdb.updatePage(hash, Page,
									SentenceDataBase.FAILED);
							break;
						}
						int val = stream.read();
						if (val == -1) {
							break;
						}
						char ch = (char) val;
						// Each '.' ends a sentence: for "wor-\nld. Hi." the pieces are "world",
						// with the hyphenated line break joined, and " Hi". Text after the last
						// '.' is never stored, and pieces of one character or less, such as
						// between "..", are dropped.
						if (ch == '.') {
							String sentence = builder.toString().replace("-\n", "")
									.replace("\n", " ");
							if (sentence.length() > 1) {
								Sdb.putSentence(hash, Page, sentences_read,
										sentence);

								sentences_read++;
							}
							builder = new StringBuilder(200);
						} else {
							builder.append(ch);
						}
					} while (true);

					stream.close();

					if (!StopTextExtractionThread) {
						Sdb.updatePage(hash, Page, SentenceDataBase.COMPLETE);
					}
					Sdb.close();
					// notify must be called while holding VoiceReader's monitor; it wakes one
					// thread waiting there so it can read the page status again.
					synchronized (Context.VoiceReader) {
						Context.VoiceReader.notify();
					}
					System.out.println("Performance page extracted in: "
							+ (System.currentTimeMillis() - start));
				} catch (FileNotFoundException e) {
				} catch (IOException e) {
					// pageFailed writes through Sdb and then closes it, so the handle is opened
					// first.
					Sdb.open();
					pageFailed();
					Context.mHandler.post(Context.mFileOpenError);
					e.printStackTrace();
				}
			}
			long time = System.currentTimeMillis() - start;
			System.out.println("-------------Performance : " + time);
		} catch (IOException e) {
			e.printStackTrace();
			pageFailed();
			Context.mHandler.post(Context.mHideTexExtracttDialog);
			Context.mHandler.post(Context.mErrorLoadingDialog);
		} catch (EncryptedPDFNotSupportedYet e) {
			pageFailed();
			Context.mHandler.post(Context.mHideTexExtracttDialog);
			Context.mHandler.post(Context.mPDFEncrypted);
		}
		// Runs on every exit from run(), including after any catch.
		PDFont.clearResources();
		// Releases the activity reference once the page is done; pageFailed cannot run after this.
		Context = null;
		System.out.println(" Done caching page " + Page);

	}

	/**
	 * Marks the page FAILED, closes Sdb, which must be open, and stops the reader. Context.Hash is
	 * the same key as the hash in run().
	 */
	private void pageFailed() {
		Sdb.updatePage(Context.Hash, Page, SentenceDataBase.FAILED);
		Sdb.close();
		Context.VoiceReader.StopV();
	}

	/**
	 * Loads the PDF with PDFBox, backed by a scratch file under /sdcard/pdftospeech. The path is
	 * first tried as a URL; a plain file path throws MalformedURLException and is then read
	 * through a FileInputStream instead.
	 */
	public PDDocument openPDFFile(String pdfFile) throws IOException {
		PDDocument document = null;
		boolean force = false;
		// Creates the directory before the scratch RandomAccessFile is opened inside it.
		new File("/sdcard/pdftospeech/").mkdirs();
		File scr = new File("/sdcard/pdftospeech/tmp_scratch");
		RandomAccessFile scratch_file = new RandomAccessFile(scr, "rw");

		try {
			URL url = new URL(pdfFile);
			document = PDDocument.load(url, scratch_file);
		} catch (MalformedURLException e) {
			System.out.println("Secondary form to open file ");
			document = PDDocument.load(new FileInputStream(pdfFile),
					scratch_file, force);
		} finally {
			// A loaded document owns the scratch file and closes it with itself.
			if (document == null) {
				scratch_file.close();
			}
		}
		return document;
	}
}
