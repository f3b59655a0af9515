package com.alnenex.pdftospeech;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start: opens the file given as -Dpdf=FILE in MainActivity, presses Play, and prints what
 * is spoken, the sentence views and any message dialog. Surefire runs it only when named:
 * mvn -q test -Dtest=ReadAloud -Dpdf=FILE
 */
@RunWith(RobolectricTestRunner.class)
public class ReadAloud {

	@Test
	public void read() throws Exception {
		Uri uri = Uri.fromFile(new File(System.getProperty("pdf")));
		MainActivity activity = AppHost.start(new Intent(Intent.ACTION_VIEW, uri)).get();
		activity.findViewById(R.id.PlayPause).performClick();
		AppHost.runUntilDone(activity);
		for (String text : AppHost.spoken()) {
			System.out.println("spoken: " + text);
		}
		System.out.println("sentence: " + ((TextView) activity.findViewById(R.id.CurrentSentence)).getText());
		System.out.println("position: " + ((TextView) activity.findViewById(R.id.SentencesOnQueue)).getText());
		for (Dialog dialog : ShadowDialog.getShownDialogs()) {
			if (dialog instanceof AlertDialog && dialog.isShowing()) {
				System.out.println("dialog: " + shadowOf((AlertDialog) dialog).getMessage());
			}
		}
		SpeakerManager.mTts = null;
	}
}
