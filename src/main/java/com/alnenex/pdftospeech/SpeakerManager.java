/*
 * Runs the reading loop on its own thread. For the activity's current page it fetches each cached
 * sentence from SentenceDataBase, queues it on the shared TextToSpeech engine with an utterance id
 * of the form "sentence,page", and waits on its own monitor. onUtteranceCompleted, setSentence,
 * StopV and getNotify end that wait by notifying under the monitor. At the end of a page it moves
 * Context.CurrentPage forward, and while reading it starts a PageReaderThread for the next page if
 * that page still needs extraction. The static mTts must be set before construction, since the
 * constructor registers this object as its completion listener.
 */
package com.alnenex.pdftospeech;

import android.speech.tts.TextToSpeech;

import java.util.HashMap;

public class SpeakerManager extends Thread implements TextToSpeech.OnUtteranceCompletedListener {
	public static TextToSpeech mTts = null;
	SentenceDataBase Sdb;
	int Hash;
	/**
	 * Number of the last sentence the engine finished, -1 before any, and reset to 0 after a
	 * page's last sentence.
	 */
	public int LastSentenceRead;
	/**
	 * Number of the sentence NextSentence queues next on the current page.
	 */
	public int LastSentenceOnQueue;
	boolean SentenceSeek;
	// Set by setSentence and cleared as NextSentence starts: after its wait, true means a seek has
	// already chosen the next sentence.
	boolean SentenceChosen;
	/**
	 * Makes the next onUtteranceCompleted call only clear this flag, without updating progress or
	 * notifying.
	 */
	boolean SkipUtteranceMethod = false;
	MainActivity Context;
	boolean StopSpeaking;
	boolean FinisheReadingDoc;
	boolean ShowQueuedSentence;

	public SpeakerManager(MainActivity context, int hash, int sentence_number) {
		Context = context;
		StopSpeaking = false;
		mTts.setOnUtteranceCompletedListener(this);

		LastSentenceOnQueue = sentence_number;
		LastSentenceRead = -1;
		Hash = hash;
		Sdb = new SentenceDataBase(context);
		Sdb.open();
		ShowQueuedSentence = true;
		SentenceSeek = false;
		setName("SpeakerThread");

	}

	/**
	 * Jumps to sentence i. The flags make it the next sentence queued and keep NextSentence from
	 * advancing past it, the engine is flushed and says "Sentence i", and notify wakes a waiting
	 * NextSentence. While sentence 4 plays, setSentence(9) makes 9 the next one queued instead of
	 * 5.
	 */
	public synchronized void setSentence(int i) {
		LastSentenceOnQueue = i;
		SentenceSeek = true;
		SentenceChosen = true;
		ShowQueuedSentence = true;

		SkipUtteranceMethod = true;

		mTts.stop();
		mTts.speak("Sentence " + i, TextToSpeech.QUEUE_FLUSH, null);

		notify();
	}

	/**
	 * Not synchronized and sends no notify, so run only sees StopSpeaking after the current wait
	 * ends.
	 */
	public void Pause() {
		StopSpeaking = true;
		mTts.stop();
		mTts.speak("Paused", TextToSpeech.QUEUE_FLUSH, null);

	}

	/**
	 * Unlike Pause, this notifies, so a waiting NextSentence returns and run can leave its loop.
	 */
	public synchronized void StopV() {
		StopSpeaking = true;
		mTts.stop();
		notify();

	}

	public String getLastSenteceOnQueueStr() {
		return Sdb.getSentence(Hash, Context.CurrentPage, getLastSentenceOnQueue());
	}

	public String getNextSentence_After_LastSentenceReadStr() {
		// Returns an empty string instead of null when the next sentence is not stored.
		return Sdb.getSentence(Hash, Context.CurrentPage, getLastSentenceReadPlusOne()) == null ? ""
				: Sdb.getSentence(Hash, Context.CurrentPage, getLastSentenceReadPlusOne());
	}

	@Override
	public void onUtteranceCompleted(String utteranceId) {
		synchronized (this) {
			if (!SkipUtteranceMethod) {
				if (!StopSpeaking) {
					// Utterance id has the form "sentence,page"
					String[] parts = utteranceId.split(",");

					// For id "5,3" LastSentenceRead becomes 5; if page 3 has 5 sentence rows it
					// resets to 0 and the next queued sentence is shown.
					LastSentenceRead = Integer.parseInt(parts[0]);
					if (LastSentenceRead == Sdb.getSentenceCount(Hash, Integer.parseInt(parts[1]))) {
						LastSentenceRead = 0;
						ShowQueuedSentence = true;
					}
					Context.mHandler.post(Context.mUpdateTexSeekBarFromUtteranceMethod);
				}

				// Notifies even when stopped, so NextSentence's wait still ends.
				notify();
			} else {
				SkipUtteranceMethod = false;
			}
		}
	}

	public int getLastSentenceOnQueue() {
		return LastSentenceOnQueue;
	}

	public int getLastSentenceReadPlusOne() {
		return LastSentenceRead + 1;
	}

	public synchronized void getNotify() {
		notify();
	}

	@Override
	public void run() {
		do {
			try {
				// NextSentence returns true only once the queue position has passed the page's
				// sentence count.
				boolean page_done = NextSentence(Context.CurrentPage, LastSentenceOnQueue);
				if (page_done) {
					// Moves on if the file has another page; otherwise announces the end and ends
					// the thread.
					if (Context.CurrentPage + 1 <= Sdb.getPageCount(Hash)) {
						Context.CurrentPage++;
						LastSentenceOnQueue = MainActivity.FIRST_SENTENCE;
					} else {
						mTts.speak("Document Done", TextToSpeech.QUEUE_ADD, null);
						break;
					}
				} else {
					// Start caching the next page if it is not yet complete or in progress
					char status = Sdb.getPageStatus(Hash, Context.CurrentPage + 1);
					// A reader starts only for NOT_STARTED or FAILED. UNKNOWN_PAGE means there is
					// no row, for example past the last page.
					boolean not_complete = status != SentenceDataBase.COMPLETE;
					boolean not_in_progress = status != SentenceDataBase.IN_PROGRESS;
					boolean page_exists = status != SentenceDataBase.UNKNOWN_PAGE;

					if (not_complete && not_in_progress && page_exists) {
						System.out.println(" Speackermanager caching more pages ");
						PageReaderThread Reader = new PageReaderThread(Context, Context.CurrentPage + 1);
						Reader.setName("PageReader page [" + (Context.CurrentPage + 1) + "]");
						Reader.start();
					}
					// StopSpeaking is checked only on this branch, after NextSentence returns.
					if (StopSpeaking) {
						break;
					}
				}
			} catch (InterruptedException e) {
				e.printStackTrace();
			}

		} while (true);
	}

	private synchronized boolean NextSentence(int page_n, int sentence) throws InterruptedException {
		boolean page_done = false;
		SentenceChosen = false;
		if (Sdb.getPageStatus(Hash, page_n) == SentenceDataBase.COMPLETE) {
			if (LastSentenceOnQueue <= Sdb.getSentenceCount(Hash, page_n)) {
				String text = Sdb.getSentence(Hash, page_n, LastSentenceOnQueue);
				System.out.println(" put sentence ................ " + LastSentenceOnQueue);
				if (text != null) {
					// Waits one extra time when LastSentenceRead is more than one above the queue
					// position, unless a seek is pending.
					if (LastSentenceRead - LastSentenceOnQueue > 1 && LastSentenceRead != -1
							&& !SentenceSeek) {
						wait();
						SentenceSeek = false;
					}
					HashMap<String, String> params = new HashMap<String, String>();
					params.put(TextToSpeech.Engine.KEY_PARAM_UTTERANCE_ID, LastSentenceOnQueue + ","
							+ page_n);
					mTts.speak(text, TextToSpeech.QUEUE_ADD, params);
					if (ShowQueuedSentence) {
						Context.mHandler.post(Context.mUpdateTexFromNextSentenceMethod);
						ShowQueuedSentence = false;
					}
					// Blocks until a completion callback, a seek or a stop notifies.
					wait();
				}
				// After a normal completion the position advances by one, for example 4 to 5;
				// after setSentence it keeps the chosen number. A null text also advances,
				// skipping that number.
				if (!SentenceChosen) {
					LastSentenceOnQueue++;
				}
			} else {
				page_done = true;
			}
		} else if (Sdb.getPageStatus(Hash, page_n) == SentenceDataBase.IN_PROGRESS) {
			Context.mHandler.post(Context.mShowTextLoadingDialog);
			wait();
			Context.mHandler.post(Context.mHideTexExtracttDialog);
		} else {
			System.out.println(" Speackermanager caching more pages ");
			Context.mHandler.post(Context.mShowTextLoadingDialog);
			PageReaderThread Reader = new PageReaderThread(Context, page_n);
			Reader.run();
			Context.mHandler.post(Context.mHideTexExtracttDialog);
		}
		return page_done;
	}
}
