/*
 * Holds one page's sentences in order, its page number (-1 until set) and a caching-success flag.
 */
package com.alnenex.pdftospeech;

import java.util.ArrayList;
import java.util.List;

public class PageSentences {
	public List<String> Sentences;
	public int PageID;

	public PageSentences() {
		Sentences = new ArrayList<String>();
		PageID = -1;
		PageCachedSuccesffully = false;
	}

	// Was the page caching successful
	public boolean PageCachedSuccesffully;

}
