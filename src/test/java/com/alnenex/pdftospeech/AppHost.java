package com.alnenex.pdftospeech;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.speech.tts.TextToSpeech;

import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

/**
 * Does the host's part for MainActivity under Robolectric: starts it, answers its TTS data check,
 * and runs the main looper, where TextToSpeech's completions arrive, while the speaker works.
 */
class AppHost {

	static ActivityController<MainActivity> start(Intent intent) {
		ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class,
				intent).setup();
		passTtsCheck(controller.get());
		return controller;
	}

	static void passTtsCheck(MainActivity activity) {
		ShadowActivity shadow = shadowOf(activity);
		shadow.receiveResult(shadow.getNextStartedActivityForResult().intent,
				TextToSpeech.Engine.CHECK_VOICE_DATA_PASS, null);
		initTts();
	}

	/** Does the engine's part once it is ready: Robolectric's TextToSpeech never calls onInit. */
	static void initTts() {
		shadowOf(SpeakerManager.mTts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
	}

	/** Runs the main looper until the speaker thread has ended, or the deadline has passed. */
	static void runUntilDone(MainActivity activity) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (activity.VoiceReader != null && activity.VoiceReader.isAlive()
				&& System.currentTimeMillis() < deadline) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(2);
		}
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Runs the main looper a task at a time until the speaker waits after speaking text, whose
	 * completion has not been delivered yet.
	 */
	static void runUntilWaitingAfter(MainActivity activity, String text) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 30000;
		while (!(text.equals(last(spoken())) && activity.VoiceReader.getState() == Thread.State.WAITING)
				&& System.currentTimeMillis() < deadline) {
			if (!shadowOf(Looper.getMainLooper()).isIdle()) {
				shadowOf(Looper.getMainLooper()).runOneTask();
			}
			Thread.sleep(2);
		}
	}

	private static String last(List<String> list) {
		return list.isEmpty() ? null : list.get(list.size() - 1);
	}

	static List<String> spoken() {
		return shadowOf(SpeakerManager.mTts).getSpokenTextList();
	}
}
