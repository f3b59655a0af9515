/*
 * An Android activity that reads a chosen PDF aloud with the platform text-to-speech engine, page
 * by page and sentence by sentence. On creation it shows a check dialog, asks the platform whether
 * speech data is installed, builds the sentence database and the main screen. The check result
 * arrives in onActivityResult, which creates the engine shared through SpeakerManager.mTts, and
 * onInit sets its language. A file picked through the pick-file intent sets PDFFilePath and Hash,
 * the path's hashCode that every SentenceDataBase call here is keyed by. Play, Go to, Previous,
 * Next and the sentence bar set CurrentPage and start a SpeakerManager thread through
 * readSentence, while the Playing and Pause flags decide what the Play button does next; onStop
 * and onDestroy stop reading, free the wake lock and trim the cache.
 */
package com.alnenex.pdftospeech;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.speech.tts.TextToSpeech;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;

import java.io.File;
import java.util.List;
import java.util.Locale;

public class MainActivity extends Activity implements TextToSpeech.OnInitListener{
	
    /**
     * Request code for the speech data check; onActivityResult matches it to decide whether to
     * create the engine or open the install screen.
     */
    public static final int MY_DATA_CHECK_CODE = 1;
    
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate, so the page and the
     * chosen file survive a recreation.
     */
    public static String CURRENT_PAGE = "current_page";
    public static String PDF_FILE_PATH = "pdf_file_path";
    
	/**
	 * Request code for the pick-file intent started by the Get File button; its result sets the
	 * new path and hash.
	 */
	public static final int FILE_CHOOSER_CODE = 2;
	
    	
    /**
     * Rebuilt each time About is chosen; kept as a field so the dismiss listener can reach it.
     */
    Dialog AboutDialog;
    /**
     * Shown in onCreate while the speech data check runs and hidden in onActivityResult only when
     * the check passes.
     */
    Dialog CheckSpeechDialog;
    /**
     * Assigned only by mShowTextLoadingDialog; mHideTexExtracttDialog just hides it, so the show
     * runnable has to run first.
     */
    Dialog TextProcessingDialog;
	Dialog ClearCache;
    
    /**
     * Partial wake lock, so the CPU keeps running and speech goes on while the screen is off.
     */
    PowerManager.WakeLock AwakeReader;
    PowerManager mPowerManager;

    /**
     * Set to true by the loading dialog's cancel listener.
     */
    Boolean CancelPDFLoad = false;
    /**
     * The reading thread; null until a page is played, and set back to null when a new file is
     * picked or an error dialog is closed.
     */
    SpeakerManager VoiceReader;   
    /**
     * Each use in this activity is wrapped in open and close around the calls it needs.
     */
    SentenceDataBase Sdb;
    // The page that the app is reading.
    int CurrentPage = FIRST_PAGE;
    // The ad
	AdView mAdView;
    /**
     * Pages and sentences are numbered from 1, so these are the lowest values passed to
     * PlayCurrentPage and used by the page clamps.
     */
    public static final int FIRST_PAGE = 1;
    public static final int FIRST_SENTENCE = 1;
    
	/**
	 * Created while the activity is constructed on the main thread, so it is bound to the main
	 * looper and work posted to it can touch views.
	 */
	public final Handler mHandler = new Handler();
	
	/**
	 * Pause and Playing give three states: neither set means idle (Play reads from the start page
	 * field), Playing means Play pauses, Pause means Play resumes after the last sentence spoken.
	 */
	boolean Pause = false;
	
	boolean Playing = false;
	   
	/**
	 * Menu ids start after Menu.NONE (0), so ABOUT is 1 and CLEAR_CACHE is 2; the dialog ids for
	 * showDialog continue at 3 to 5.
	 */
	public static final int ABOUT  = Menu.NONE + 1;
	public static final int CLEAR_CACHE = Menu.NONE + 2;
	public static final int PDF_NOT_LOADED = 3;
	public static final int GET_OI_MANAGER = 4;
	public static final int FILE_OPEN_ERROR = 5;

	/**
	 * hashCode of PDFFilePath, recomputed whenever the path changes; used as the key for every
	 * database call in this activity.
	 */
	int Hash;
	String PDFFilePath;
    
	
	/**
	 * Loaded at the end of onCreate; both update runnables start it on the current sentence view.
	 */
	Animation fade_in;
	// The full screen interstitial ad.  
	InterstitialAd mInterstitialAd;
	
	// Shows the file open error dialog.
	final Runnable mFileOpenError = new Runnable() {
		public void run() {
			// showDialog builds this dialog once through onCreateDialog and reuses it on later
			// calls.
			showDialog(FILE_OPEN_ERROR);
		}
	};
	
	// Tells the user that the PDF file is too big and resets the reader.
	public final Runnable mFileTooBigDialog = new Runnable() {
		public void run() {
			// A new dialog is built on each run; OK drops the reader and returns to the idle
			// state, so the next Play starts from the start page field.
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		       builder.setMessage("The PDF file is too big for the resource on the phone.  Future updates will circumvent this constraint.")
		       .setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		                VoiceReader = null;
		                Pause = false;
		                Playing = false;
		           }
		       });
		   	   AlertDialog alert = builder.create();
		   	   alert.show();
		}
	};
	
	// Redraws the main screen.
	final Runnable mResetMainScreen = new Runnable() {
		public void run() {
			setMainScreen();
		}
	};
	
	// Tells the user that encrypted PDF files are not supported and resets the reader.
	final Runnable mPDFEncrypted = new Runnable() {
		// Same reset as the too-big dialog, with a message about encrypted files.
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		       builder.setMessage("PDF file is encrypted.  Encrypted PDF files are not supported jet by pdf-to-speech")
		       .setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		                VoiceReader = null;
		                Pause = false;
		                Playing = false;
		           }
		       });
		   	   AlertDialog alert = builder.create();
		   	   alert.show();
		}
	};
	
	// Tells the user that the PDF could not be loaded.
	final Runnable mErrorLoadingDialog = new Runnable() {
		public void run() {
			AlertDialog.Builder builder = new AlertDialog.Builder(MainActivity.this);
		       // Unlike the two dialogs above, OK only closes it; the reader and the play flags
		       // are left unchanged.
		       builder.setMessage("Error Loading PDF")
		       .setCancelable(false)
		       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                dialog.dismiss();
		           }
		       });
		   	   AlertDialog alert = builder.create();
		   	   alert.show();
		}
	};
	
	// Hides the text extraction dialog.
	final Runnable mHideTexExtracttDialog = new Runnable() {
		public void run() {
			// hide keeps the dialog object, so it can be shown again without rebuilding.
			TextProcessingDialog.hide();
		}
	};
	
	// Updates the seek bar and the sentence views from the last sentence on the queue.
	final Runnable mUpdateTexFromNextSentenceMethod = new Runnable() {
		public void run() {
			// Progress is the last sentence queued and the label shows one less: with sentence 5
			// last queued of 20, the bar sits at 5 of 20 and the label reads "Sentence: 4/20".
			Sdb.open();
			SeekBar bar = (SeekBar)findViewById(R.id.SentenceSeek);
			bar.setMax(Sdb.getSentenceCount(Hash, CurrentPage));
			bar.setProgress(VoiceReader.getLastSentenceOnQueue());
			TextView ShowCurrSentence = (TextView)findViewById(R.id.CurrentSentence);
			ShowCurrSentence.setText(VoiceReader.getLastSenteceOnQueueStr());
			ShowCurrSentence.startAnimation(fade_in);
			TextView sentences_q = (TextView)findViewById(R.id.SentencesOnQueue);
			sentences_q.setText("Page: " + CurrentPage + ".  Sentence: "
					+ (VoiceReader.getLastSentenceOnQueue() - 1) + "/"
					+ Sdb.getSentenceCount(Hash, CurrentPage));
			TextView view = (TextView)findViewById(R.id.SentencesReadView);
			String str = "";
			// Builds a per-page summary such as "[1:12][2:30]" of sentence counts for every cached
			// page of the file; setMainScreen makes this view invisible.
			for(int i = 1; i <= Sdb.getPageCount(Hash); i++) {
				str = str + "[" + i + ":" + Sdb.getSentenceCount(Hash, i) + "]";
			}
			view.setText(str);
			Sdb.close();
		}
	};
	
	// Updates the seek bar and the sentence views from the last sentence read.
	final Runnable mUpdateTexSeekBarFromUtteranceMethod = new Runnable() {
		// Same layout as the queue update, but driven by the last sentence actually spoken:
		// progress is that sentence plus one and the text is the sentence after it.
		public void run() {
			Sdb.open();
			SeekBar bar = (SeekBar)findViewById(R.id.SentenceSeek);
			bar.setMax(Sdb.getSentenceCount(Hash, CurrentPage));
			bar.setProgress(VoiceReader.getLastSentenceReadPlusOne());
			TextView ShowCurrSentence = (TextView)findViewById(R.id.CurrentSentence);
			ShowCurrSentence.setText(VoiceReader.getNextSentence_After_LastSentenceReadStr());
			ShowCurrSentence.startAnimation(fade_in);
			TextView sentences_q = (TextView)findViewById(R.id.SentencesOnQueue);
			sentences_q.setText("Page: " + CurrentPage + ".  Sentence: "
					+ (VoiceReader.getLastSentenceReadPlusOne() - 1) + "/"
					+ Sdb.getSentenceCount(Hash, CurrentPage));
			TextView view = (TextView)findViewById(R.id.SentencesReadView);
			String str = "";
			for(int i = 1; i <= Sdb.getPageCount(Hash); i++) {
				str = str + "[" + i + ":" + Sdb.getSentenceCount(Hash, i) + "]";
			}
			view.setText(str);
			Sdb.close();
		}
	};
	
	// Shows the text extraction dialog.
	final Runnable mShowTextLoadingDialog = new Runnable() {
		public void run() {
			// A fresh dialog is built each time and stored in the field that
			// mHideTexExtracttDialog later hides.
			TextProcessingDialog = getTextProcessingDialog();
			TextProcessingDialog.show();
		}
	};
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);
		
		// The order values 1 and 2 place Clear Cache above About.
		menu.add(0, CLEAR_CACHE, 1, R.string.clear_cache);
		menu.add(0, ABOUT, 2, R.string.about);
		
		return true;
	}
	
	@Override
	public boolean onMenuItemSelected(int featureId, MenuItem item)
	{
		
		
		// True is returned for every item, unknown ids included, so each selection counts as
		// handled here.
		switch(item.getItemId()){
		case ABOUT:
			AboutDialog = new Dialog(this);
			AboutDialog.setContentView(R.layout.about);
			AboutDialog.setCancelable(true);
			AboutDialog.setTitle("PDF to Speech");
						
			WebView w_view = (WebView)AboutDialog.findViewById(R.id.webadvert);
			// Loads a remote page into the About dialog's web view, which needs network access to
			// show anything.
			w_view.loadUrl("http://tts-reader.example/texttospeech/other_sources.html");
			w_view.setVerticalScrollBarEnabled(false);
			w_view.setHorizontalScrollBarEnabled(false);
			
			Button dismiss = (Button)AboutDialog.findViewById(R.id.Dismiss);
			dismiss.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					AboutDialog.dismiss();
				}
			});
			AboutDialog.show();
			break;
		case CLEAR_CACHE:
			ClearCache = new Dialog(this);
			ClearCache.setContentView(R.layout.clear_cache);
			ClearCache.setTitle("Clear Cache");
			// The count covers all cached pages of all files and is read before the user confirms.
			TextView t = (TextView)ClearCache.findViewById(R.id.pages_cached);
			Sdb.open();
			t.setText("Pages cached: " + Sdb.getTotalPageCount());
			Sdb.close();
			
			Button clear = (Button)ClearCache.findViewById(R.id.clear_cache);
			clear.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					// Deletes every cached row and resets the page to the first; the reader, Hash
					// and PDFFilePath stay as they are.
					Sdb.open();
					Sdb.deleteAll();
					Sdb.close();
					CurrentPage =  MainActivity.FIRST_PAGE;
					ClearCache.dismiss();
				}
			});
			
			Button cancel = (Button)ClearCache.findViewById(R.id.dont);
			cancel.setOnClickListener(new View.OnClickListener() {				
				@Override
				public void onClick(View v) {
					ClearCache.dismiss();
				}
			});
			ClearCache.show();
			
			break;
		default:
			
			break;
		}
		
		return true;
	}
	
	@Override
	protected Dialog onCreateDialog(int id)
	{
		// Called by the platform only the first time showDialog is used with an id; the returned
		// dialog is kept and shown again later, and unknown ids get null.
		switch(id)
		{
			case PDF_NOT_LOADED:{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			       builder.setMessage("Press Get File to load a PDF file")
			       .setCancelable(false)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			                dialog.dismiss();
			           }
			       });
			   	   AlertDialog alert = builder.create();
				return alert;
			}
			case GET_OI_MANAGER:{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			       builder.setMessage("You'll need File Manager - Nougat to lookup PDF files.  Press OK to go to the Android Play Store.")
			       .setCancelable(false)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
		            	   // Searches the store app for the file manager package that answers the
		            	   // pick-file action, in a new task.
		            	   Intent intent = new Intent(Intent.ACTION_SEARCH);
		            	   intent.setPackage("com.android.vending");
		            	   intent.putExtra("query", "com.docs.androidfilemanager");
		            	   intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		            	   startActivity(intent);
			           
			           }
			       });				
			   	   AlertDialog alert = builder.create();
				return alert;

			}
			case FILE_OPEN_ERROR:{
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
			       builder.setMessage("An error happened while trying to open the PDF file.")
			       .setCancelable(false)
			       .setNeutralButton("OK", new DialogInterface.OnClickListener() {
			           public void onClick(DialogInterface dialog, int id) {
			        	   // Clearing the path makes Play, Go to, Previous, Next and the sentence
			        	   // bar show PDF_NOT_LOADED until another file is picked.
			        	   PDFFilePath = null;
			                
			           }
			       });
			   	   AlertDialog alert = builder.create();
			   	   return alert;
				
			}
			default:{
				return null;
			}
		}
	}
	
	/**
	 * Recomputes Hash from the current path and asks the database whether that file is fully
	 * cached; when it is, its file row is updated and any reader is stopped and dropped. Nothing
	 * happens when no path is set.
	 */
	public void cachedCheckLoadPDF(){
		// if a PDF file is set
		if(PDFFilePath!=null) {
			Sdb.open();
			
			Hash = PDFFilePath.hashCode();
			
			boolean ans = Sdb.fullyCached(Hash);
			// if it is cached then update the db
        	if(ans){
        		Sdb.updatePdfFile(Hash);
        	}
        	Sdb.close();
        	if(!ans) {
        		System.out.println("Fully cached ...............");
        	}
        	else {
        		System.out.println("Not cached ");
        		if(VoiceReader!=null){
        			VoiceReader.StopV();
        			VoiceReader = null;
        		}
        	}
			
		}
	}
    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState)	{
        super.onCreate(savedInstanceState);
                       
        System.out.println("-------------------On Create -----------------------");
        // Awake resources
        closing = false;
        mPowerManager = (PowerManager)getSystemService(Context.POWER_SERVICE);
        // Partial wake lock: the CPU stays on while the screen may turn off.
        AwakeReader = mPowerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "pdf_to_speech");
        // Play, Go to, Previous and Next each acquire it; one release in pause or onStop frees it.
        AwakeReader.setReferenceCounted(false);
                
        // On a failed check this dialog stays up while the install screen opens.
        CheckSpeechDialog = getSpeechCheckDialog();
        CheckSpeechDialog.show();
        // Checks if text to speech is installed
        Intent checkIntent = new Intent();
        checkIntent.setAction(TextToSpeech.Engine.ACTION_CHECK_TTS_DATA);
		// The check result arrives after onCreate returns, so the database and screen built below
		// exist by the time onActivityResult runs.
		startActivityForResult(checkIntent, MY_DATA_CHECK_CODE);
		// Gets the open intent manager
		if(!isIntentAvailable(this, "com.docs.action.PICK_FILE"))
		{
			this.showDialog(GET_OI_MANAGER);
		}
		// Sets up a sentence database
        Sdb = new SentenceDataBase(this);
        // Display the main screen
        setMainScreen();
        // Init the PDF libraries
        initPDFLibraries();
        // Sets start to FIRST_PAGE when there is no saved instance
        // else used the saved current page
        if(savedInstanceState!=null){
        	// getInt returns 0 when the key is missing; PlayCurrentPage later turns page 0 into
        	// FIRST_PAGE.
        	CurrentPage = savedInstanceState.getInt(CURRENT_PAGE);
        }
        else{CurrentPage  = FIRST_PAGE;}
        // No voice reader yet
        VoiceReader = null; 
       
        CancelPDFLoad = false;
        // The intent
        PDFFilePath=null;
        Intent i = getIntent();
        
		// An activity started by opening a PDF from another app carries its URI as data; its
		// string form becomes the path and the hash key.
		if((i != null) && (i.getData() != null)) {		
			
			System.out.println(" this is the intent data...." + i.getData().toString());
			PDFFilePath = i.getData().toString();
			
			cachedCheckLoadPDF();
        	
		}
		// A file chosen before a recreation, such as a rotation, stays chosen.
		if(savedInstanceState!=null && savedInstanceState.getString(PDF_FILE_PATH)!=null){
			// Runs after the intent branch, so on recreation the saved path replaces the intent's
			// path.
			PDFFilePath = savedInstanceState.getString(PDF_FILE_PATH);
			Hash = PDFFilePath.hashCode();
		}

		// The fade in animation
		fade_in = AnimationUtils.loadAnimation(this, R.anim.fade_in);
      
    }
    
    protected void onSaveInstanceState(Bundle outState) {
    	System.out.println(" -----------------------------------------On Save Instance ------------------------");
    	// Saves the current page and file.
    	outState.putInt(CURRENT_PAGE, CurrentPage);
    	// A null path is stored as null, and onCreate then keeps whatever the intent set.
    	outState.putString(PDF_FILE_PATH, PDFFilePath);
    	super.onSaveInstanceState(outState);
   	}
    
    /**
     * True when at least one activity matches the action with the default category; onCreate uses
     * it to decide whether to offer the file manager.
     */
    public static boolean isIntentAvailable(Context context, String action) {
        final PackageManager packageManager = context.getPackageManager();
        final Intent intent = new Intent(action);
        List < ResolveInfo > list =
                packageManager.queryIntentActivities(intent,
                        PackageManager.MATCH_DEFAULT_ONLY);
        return list
                .size() > 0;
    }
    
    /**
     * Inflates the main layout and wires every button and bar. Each call replaces all views, so
     * the start page field reads "1" and the sentence bar's maximum is 0 again, and new ad objects
     * are made; mResetMainScreen calls it to redraw.
     */
    public void setMainScreen(){
    	// Sets up the main screen view
        setContentView(R.layout.main);
        // Init the full screen ad
        mInterstitialAd = new InterstitialAd(this);
        // Init the ad view and loads a main screen ad
    	mAdView = (AdView) findViewById(R.id.adView);
        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);

        mInterstitialAd.setAdUnitId(getString(R.string.interstitial_full_screen));
        AdRequest adRequestinter = new AdRequest.Builder().build();
        mInterstitialAd.loadAd(adRequestinter);
        // The interstitial is shown as soon as it finishes loading, so each call of this method
        // can show one.
        mInterstitialAd.setAdListener(new AdListener() {
  	      public void onAdLoaded() {
  	          showInterstitial();
  	        }});
        
        // Does not show the sentence view.
    	((TextView)findViewById(R.id.SentencesReadView)).setVisibility(View.INVISIBLE);
        
        // Get file button 
        Button open_file = (Button)findViewById(R.id.OpenFile);
        
        ((EditText)findViewById(R.id.StartPage)).setText("1");
        
        open_file.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View view) {
    			Intent intent = new Intent("com.docs.action.PICK_FILE");
    			if(intent!=null){
    				// Play state goes back to idle before picking, so the next Play starts from
    				// the start page field.
    				Pause = false;
    				Playing = false;
    				Button Play = (Button)findViewById(R.id.PlayPause);
            		Play.setBackgroundResource(R.drawable.play_button);
    				startActivityForResult(intent, FILE_CHOOSER_CODE);
    			}
    		    
    		}
    	});
        // Go to page button.
        Button GoTo = (Button)findViewById(R.id.GoTo);
        GoTo.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View view) {
    			if(PDFFilePath!=null)
    			{	
    				EditText start_page = (EditText)findViewById(R.id.StartPage);
    	        	// The start page falls back to FIRST_PAGE when the field is not a number and
    	        	// is capped at the cached page count: "50" with 12 pages gives 12, "abc" gives
    	        	// 1. With no pages cached the count is 0, and PlayCurrentPage turns that 0
    	        	// into FIRST_PAGE.
    	        	int start_page_int = FIRST_PAGE;
    	        	try {
    	        		String start_page_str = start_page.getText().toString();

    	        		try {
    	        			start_page_int = Integer.parseInt(start_page_str);
    	        		}
    	        		catch ( NumberFormatException e ) {	        			        		
    	        		}
    	        		try{
    	        			Sdb.open();
    	        			int count = Sdb.getPageCount(Hash);
    	        			Sdb.close();
    	        			if(start_page_int > count){
    	        				start_page_int = count;
    	        			}
    	        		}
    	        		catch ( NumberFormatException e ) {
    	        			
    	        		}      		
    	        	}
    	        	catch ( NumberFormatException e ){
    	        	}
    	        	CurrentPage = start_page_int;
    	        	PlayCurrentPage(FIRST_SENTENCE);
    	    		// With Playing set, the next Play press pauses.
    	    		Playing = true;
    			}
    			else
    			{
    				showDialog(PDF_NOT_LOADED);
    			}		    
    		}
    	 });

        // Play button.
        Button Play = (Button)findViewById(R.id.PlayPause);
        Play.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View view) {
    			Button Play;
    			// Make sure a PDF file is loaded
    			if(PDFFilePath!=null){
	    			// If this is not paused and not playing then playing would be set to 
    				// false. Read the text from the start page field on the main screen.
    				// Determin and set the current page.
	    			if(!Pause && !Playing){
		    			// Same page parsing and capping as Go to, followed by switching the button
		    			// image to pause.
		    			EditText start_page = (EditText)findViewById(R.id.StartPage);
	    	        	int start_page_int = FIRST_PAGE;
	    	        	try {
	    	        		String start_page_str = start_page.getText().toString();
	    	        		try {
	    	        			start_page_int = Integer.parseInt(start_page_str);
	    	        		}
	    	        		catch ( NumberFormatException e ) {
	
	    	        		}
	                		try{
	    	        			Sdb.open();
	    	        			int count = Sdb.getPageCount(Hash);
	    	        			Sdb.close();
	    	        			if(start_page_int > count){
	    	        				start_page_int = count;
	    	        			}
	    	        		}
	    	        		catch ( NumberFormatException e ) {
	    	        			
	    	        		}      		
	    	        	}
	    	        	catch ( NumberFormatException e ){
	    	        	}
	    	        	CurrentPage = start_page_int;
	    	        	PlayCurrentPage(FIRST_SENTENCE);
	    				Playing = true;
	    				
	    				Play = (Button)findViewById(R.id.PlayPause);
	            		Play.setBackgroundResource(R.drawable.pause_button);	    				
	    			}
	    			else if(Playing)// The play button becomes the now pause button
	    			{
	    				// Pausing releases the wake lock, so the CPU may sleep until reading
	    				// resumes.
	    				PauseOnCurrentPage();
	    				Pause = true;
	    				Playing = false;
	    				Play = (Button)findViewById(R.id.PlayPause);
	            		Play.setBackgroundResource(R.drawable.play_button);
	    				if(AwakeReader.isHeld()){AwakeReader.release();}
	    			}
	    			else if(Pause)// The pause button becomes the now play button
	    			{
	    				// Resume starts a new reader at the sentence after the last one spoken;
	    				// readSentence stops and joins the old thread first.
	    				AwakeReader.acquire();
	    				readSentence(VoiceReader.getLastSentenceReadPlusOne());
	    				Pause = false;
	    				Playing = true;
	    				Play = (Button)findViewById(R.id.PlayPause);
	            		Play.setBackgroundResource(R.drawable.pause_button);
	    			}
    			}
    			else
    			{
    				showDialog(PDF_NOT_LOADED);
    			} 			
    		}
    	 });
        // Previous page button
        Button PreviousPage = (Button)findViewById(R.id.PreviousPage);
        PreviousPage.setOnClickListener(new View.OnClickListener() {
    		
    		public void onClick(View view) {
    			if(PDFFilePath!=null){	
    			// Clamped at FIRST_PAGE, so Previous on page 1 restarts page 1 from its first
    			// sentence.
    			CurrentPage--;
    			if(CurrentPage  < FIRST_PAGE) {CurrentPage = FIRST_PAGE;}
	    			// Updates the text position on the screen.
	    			EditText start_page =(EditText)findViewById(R.id.StartPage);
	        		start_page.setText(""+CurrentPage);
	        		PlayCurrentPage(FIRST_SENTENCE);
    			}
    			else
    			{
    				showDialog(PDF_NOT_LOADED);
    			}		    
    		}
    	 });
        
        // Next page button
        Button NextPage = (Button)findViewById(R.id.NextPage);
        NextPage.setOnClickListener(new View.OnClickListener() {
    		public void onClick(View view) {
    			if(PDFFilePath!=null)
    			{	
    				int page_number;
	    			Sdb.open();
	    			// Next advances only while the following page is within the cached count: with
	    			// 10 pages cached, page 10 stays 10 and restarts.
	    			page_number = Sdb.getPageCount(Hash);
	    			Sdb.close();
	    			// Make sure the document number is not less than the last page number
	    			if((CurrentPage+1) <= page_number)
	    			{
	    				CurrentPage++;	    			
	    			}
	    			// Updates the text position on the screen.
	    			EditText start_page =(EditText)findViewById(R.id.StartPage);
	        		start_page.setText(""+CurrentPage);
	        		// Start reading the next page
	        		PlayCurrentPage(FIRST_SENTENCE);
    			}
    			else
    			{
    				showDialog(PDF_NOT_LOADED);
    			}    			    
    		}
    	 });
        
        SeekBar bar = (SeekBar)findViewById(R.id.SentenceSeek);
        // Stays 0 until an update runnable sets it to the current page's sentence count.
        bar.setMax(0);
        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser)
				{
					if(PDFFilePath!=null){
	        			// Nothing is playing yet and the bar is at the start
	        			if(!Pause && !Playing && seekBar.getProgress()==0)
	        			{PlayCurrentPage(FIRST_SENTENCE);}
		        		
	        			if(VoiceReader!=null)
	        			{
	        				// Bar positions start at 0 and sentences at 1, so position 4 selects
	        				// sentence 5.
	        				VoiceReader.setSentence(seekBar.getProgress()+1);
	        			}
	            		// If the seek bar is paused then set the sentence, wake up,
	        			// set is to playing. The paused reader has ended, so a new one starts
	        			// at the chosen sentence, as resuming with Play does.
	        			if(Pause)
	        			{
	        				AwakeReader.acquire();
	        				// Runs only from the paused state, starting a new reader at the chosen
	        				// sentence and switching to playing.
	        				readSentence(seekBar.getProgress()+1);
	        				Pause = false;
	        				Playing = true;
	        				Button Play = (Button)findViewById(R.id.PlayPause);
	                		Play.setBackgroundResource(R.drawable.pause_button);
	        			}
        			}
        			else
        			{
        				showDialog(PDF_NOT_LOADED);
        			}
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });
        
        SeekBar speech_speed = (SeekBar)findViewById(R.id.SpeechSpeed);
        // Max value is 6 default value is 3
        speech_speed.setMax(6);
        speech_speed.setProgress(3);
        speech_speed.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if(fromUser)
				{
					// If there is a reader then change the speed
					if(VoiceReader != null){
						
						// The rate goes to the static engine and is applied only when a reader
						// exists; the label appends the matching entry of the speech_speed string
						// array.
						SpeakerManager.mTts.setSpeechRate(speech_speed_setting[progress]);
						TextView txt = (TextView)findViewById(R.id.speech_speed_text);
						txt.setText(R.string.speechspeed);
						String[] speech_str = getResources().getStringArray(R.array.speech_speed);
						txt.append(" " + speech_str[progress]);
					}						
				}
			}
			public void onStartTrackingTouch(SeekBar seekBar) {}
			public void onStopTrackingTouch(SeekBar seekBar) {}
        });

    }
    /**
     * Reads a sentence on the current page.
     */
    public void readSentence(int Sentence){
    	
    	if(VoiceReader!=null){
    		VoiceReader.StopV();
			try {
				VoiceReader.join();
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
    	}
	    	VoiceReader = new SpeakerManager(this, Hash, Sentence);		    	
	    	VoiceReader.start();	
    }
    
    public void PauseOnCurrentPage()
    {
    	// Needs a reader; Play calls it only from the Playing state.
    	VoiceReader.Pause();
    }
       
    public void PlayCurrentPage(int sentence)
    {
    	if(PDFFilePath!=null){
    		AwakeReader.acquire();
    	
    		// Page 0, left by a capped start page with an empty cache or by a missing saved page,
    		// becomes FIRST_PAGE.
    		if (CurrentPage == 0){CurrentPage =FIRST_PAGE;}
    		readSentence(sentence);
    	}
    	else
    	{
    		showDialog(PDF_NOT_LOADED);
    	}
    }
    
    public void initPDFLibraries()
    {
    	// Logs three elapsed times measured from the same start; the body does no other work.
    	long time = System.currentTimeMillis();
    	
		System.out.println(" Resource loader " + (System.currentTimeMillis() - time) + " **************** ");
		
		System.out.println(" Ubidi props loader " + (System.currentTimeMillis() - time) + " **************** ");
		
		System.out.println(" encoding loader " + (System.currentTimeMillis() - time) + " **************** ");
    }
    
    public Dialog getSpeechCheckDialog()
    {
    	// The three dialog builders share one layout and differ only in title, message and, for
    	// loading, a cancel listener.
    	Dialog dialog = new Dialog(this);
 		dialog.setContentView(R.layout.text_process_dialog);
 		dialog.setCancelable(true);
 		dialog.setTitle("TTS Check");
 		TextView myMsg = (TextView)dialog.findViewById(R.id.message);
 		myMsg.setText("Checking if test-to-speech is available...");
 		return dialog;
    }
    public Dialog getTextProcessingDialog()
    {
    	Dialog dialog = new Dialog(this);
 		dialog.setContentView(R.layout.text_process_dialog);
 		dialog.setCancelable(true);
 		dialog.setTitle("Extracting Text from PDF...");
 		TextView myMsg = (TextView)dialog.findViewById(R.id.message);
 		myMsg.setText("This takes about 2 minutes. Please wait...");
 		return dialog;
    }
    public Dialog getLoadPDFDialog()
    {
    	Dialog dialog = new Dialog(this);
 		dialog.setContentView(R.layout.text_process_dialog);
 		dialog.setCancelable(true);
 		dialog.setTitle("Loading PDF file...");
 		TextView myMsg = (TextView)dialog.findViewById(R.id.message);
 		myMsg.setText("Please wait while loading...");
 		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			public void onCancel(DialogInterface dialog) {
				synchronized (CancelPDFLoad) {
					// Cancelling the loading dialog, by back press or an outside touch, is the
					// only place that sets this flag here.
					CancelPDFLoad = true;	
				}
			}
		});
 		return dialog;
    }
    
    protected void onActivityResult(int requestCode, int resultCode,
            Intent data) {
		// Two request codes reach here: the speech data check and the file chooser; other codes
		// are ignored.
		if (requestCode == MY_DATA_CHECK_CODE) {
	          if (resultCode == TextToSpeech.Engine.CHECK_VOICE_DATA_PASS) {
	              // success, create the TTS instance
	        	  // The language is set in onInit, once the engine is ready.
	        	  SpeakerManager.mTts = new TextToSpeech(this, this);
	        	  System.out.println("Hiding speech check dialog");
	        	  // hide keeps the dialog object for the rest of the activity's life.
	        	  CheckSpeechDialog.hide();
	          } else {
	        	  // failure, go to the market to install the TTS voice data
	        	  System.out.println("speech check fail");
	        	  Intent installIntent = new Intent();
	        	  installIntent.setAction(TextToSpeech.Engine.ACTION_INSTALL_TTS_DATA);
	        	  startActivity(installIntent);
	          }
	      }
	      else if(requestCode== FILE_CHOOSER_CODE)
	      {

			Uri 	file_name;
	    	// A cancelled chooser returns null data, which leaves the current file and reader
	    	// untouched.
	    	if(data != null) {
	    	    file_name = data.getData();
	    	    PDFFilePath = file_name.toString();
	    	    String[] s = PDFFilePath.split("/");
	    	    if(s.length > 1)
	    	    {
	    	    	setTitle("PDF: " + s[s.length-1]);
	    	    }	    	    	
		    	// Grabbing keys for the local database
		    	Hash = PDFFilePath.hashCode();
		    	Sdb.open();
		    	// Only an existing file row is updated; a file not yet in the database gets no row
		    	// here.
		    	if(Sdb.existsPdfFile(Hash))
		    	{
		    		Sdb.updatePdfFile(Hash);		    			    
		    	}
		    	Sdb.close();
		    	if (VoiceReader!=null){
		    		// Changing file stops and drops the old reader, so the next Play builds a new
		    		// one for the new hash.
		    		VoiceReader.StopV();
					VoiceReader = null;
		    	}
	    	}
	      }
    }
    
    protected void onResume()
    {
    	System.out.println(" -----------------------------------------On Resume ------------------------");
    	super.onResume();
    }
    protected void onStop()
    {
    	System.out.println(" On Stop ------------------------------------");
    	
    	// The reader stays assigned after stopping; a later Play goes through readSentence, which
    	// stops and joins it again before starting anew.
    	if(VoiceReader!=null){
    		VoiceReader.StopV();
    	}
		// Both flags return to idle, so after the activity comes back Play reads from the start
		// page field.
		Playing = false;
		Pause = false;
		if(AwakeReader.isHeld()){AwakeReader.release();}
    	super.onStop();
    }
    
    /**
     * Deletes a directory's contents depth first, then the directory itself; when the path cannot
     * be listed, as with a plain file or a missing path, nothing is deleted. Failed deletions are
     * not reported.
     */
    private void RecursiveDelete(File TheFile)
    {
    	// Descend all sub directories
    	File [] SubFiles = TheFile.listFiles();
    	int i;
    	if (SubFiles != null)
    	{
	    	// Go through all directories
        	for (i = 0; i < SubFiles.length; i++)
        	{
        		// Check if it's a dir or not
        		if (SubFiles[i].isDirectory())
        		{
        			// Delete the contents of the dir
        			RecursiveDelete(SubFiles[i]);
        		}
        		// Delete it
        		SubFiles[i].delete();
        	}
        	TheFile.delete();
    	}
    }
    protected void onStart()
    {
    	super.onStart();
    }
    
    protected void  onPause()
    {
    	System.out.println(" -----------------------------------------On Paused ------------------------");
    	super.onPause();
    }
    
    /**
     * Set false in onCreate and true at the start of onDestroy.
     */
    public boolean closing = false;
    
    protected void onDestroy() {
    	System.out.println(" -----------------------------------------On Destroy ------------------------");
    	closing = true;
    	// The engine is static and shared, so shutting it down here ends speech for every reader.
    	if(SpeakerManager.mTts != null){
    		SpeakerManager.mTts.shutdown();
    	}
    	if(AwakeReader.isHeld()){AwakeReader.release();}
    	// Trim the page cache and delete the temporary files.
    	Sdb.open();
    	System.out.println("Number of pages : " + Sdb.getTotalPageCount());
    	// Deletes the oldest files until at most 1000 pages remain in total, or no file is left.
    	// Page rows of a file that failed to load have no file row, so they are counted but stay.
    	while(Sdb.getTotalPageCount() > 1000 && Sdb.getPdfFileCount() > 0){
    		System.out.println("Deleting old cached files ");
    		Sdb.deleteOld();    		
    	}
    	// Removes the app's folder on external storage and everything under it.
    	RecursiveDelete(new File("/sdcard/pdftospeech"));
    	
    	Sdb.close();
    	super.onDestroy();
    }
    
    
    /************************** Function to  show the interstitial  *************************/
    private void showInterstitial() {
      // Nothing is shown when the ad has not finished loading.
      if (mInterstitialAd.isLoaded()) {
        mInterstitialAd.show();
      }
    }


	public void onInit(int status) {	
		// The language is set only when the engine starts successfully.
		if (status == TextToSpeech.SUCCESS) {
			SpeakerManager.mTts.setLanguage(Locale.US);
		}
    }
    
    /**
     * Indexed by the speed bar's progress, 0 to 6.
     */
    float[] speech_speed_setting = {0.25f , 0.50f, 0.75f, 1.0f, 1.25f, 1.50f, 2.00f }; 
}
