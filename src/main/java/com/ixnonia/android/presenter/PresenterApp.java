/*
 * Runs the app's main screen: a library of discussion presentations shown as a cover-flow gallery,
 * downloading and unpacking their zip archives, and a list of nearby leader sessions found over
 * multicast DNS that the user can follow. onCreate picks a data folder, wires the home, library
 * and follow tabs, copies a bundled database, and starts background downloads of the discussion
 * list and news feeds. parseDiscussionListXML fills mDiscussionList, which ImageAdapter, the sort
 * segments, the context menu and the server list all read by position. A tap on a cover or a group
 * either opens an unpacked presentation or starts DownloadZipTask, whose result reaches
 * unzipFileAfterDownload, then Decompress, then SlideScreen or FollowScreen depending on
 * mLeaderSelected. Group discovery starts in setUpGroupListener after setupWifiConnection; onStop
 * tears it down and onStart restarts it when the Follow tab is showing.
 */
package com.ixnonia.android.presenter;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Gallery;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.apps.analytics.GoogleAnalyticsTracker;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceEvent;
import javax.jmdns.ServiceInfo;
import javax.jmdns.ServiceListener;
import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Implements the segment listener (onCheckedChanged, for library sorting) and a plain click
 * listener (onClick, for home-screen views whose tag is "about" or a feed name), registered from
 * the layout and from onCreate.
 */
public class PresenterApp extends Activity implements RadioGroup.OnCheckedChangeListener, View.OnClickListener {
	
	// Variables
	private static final int ACTIVITY_SHOWFOLLOW = 0;
	/**
	 * Request codes passed to startActivityForResult for the slide, news and about screens, next
	 * to ACTIVITY_SHOWFOLLOW above.
	 */
	private static final int ACTIVITY_SHOWSLIDE=1;
	private static final int ACTIVITY_SHOWNEWS=2;
	private static final int ACTIVITY_ABOUT=3;
	/**
	 * Context menu ids offset from Menu.FIRST, so they come out as 2, 3 and 4;
	 * onContextItemSelected handles the first two, and Cancel falls through to the superclass.
	 */
	private static final int DELETE_ID = Menu.FIRST + 1;
	private static final int REDOWNLOAD_ID = Menu.FIRST + 2;
	private static final int CANCEL_ID = Menu.FIRST + 3;
	/**
	 * Multicast lock acquired in setupWifiConnection so that Wi-Fi hands multicast DNS packets to
	 * the app; onStop releases it and sets it back to null.
	 */
	WifiManager.MulticastLock lock;
	Context mContext;
	public CoverFlow mCoverFlow;
	SegmentedRadioGroup segmentLibraryOptions;
	/**
	 * Folder holding the downloaded zip archives, their unpacked folders and the copied database;
	 * it is either a folder on external storage or the app's internal files folder, chosen once in
	 * onCreate.
	 */
	public String mDataLocation;
	GoogleAnalyticsTracker mGoogleTracker;
	 /**
	  * Handler used only by sendMessage; the UI posts in this class go through mHandler.
	  */
	 Handler handler = new Handler();
	 private Boolean mIsTabletDevice;
	 private Boolean mIsSmallTabletDevice;
	 /**
	  * True once JmDNS.create has succeeded in setupWifiConnection; onStop resets it so that the
	  * next discovery start creates a new instance.
	  */
	 private boolean mConnected;
	 /**
	  * Keeps setUpGroupListener from registering a second service listener while one is active;
	  * onStop clears it together with the listener.
	  */
	 private boolean mListeningForGroups;
	 private boolean mServerEstablished;
	 /**
	  * Multicast DNS service type browsed for leader sessions, in the fully qualified form JmDNS
	  * expects, ending in ".local.".
	  */
	 private String type = "_ixnonia-remote._tcp.local.";
	 private JmDNS jmdns = null;
	 private ServiceListener listener = null;
	 private ServiceInfo serviceInfo;
	 private TextView mMainLabel;
	 private TextView mDiscussionTitle;
	 private TextView mAuthor;
	 private TextView mBookTitle;
	 /**
	  * Records which path asked for the last download: true for a cover tap in the library, false
	  * for a tap in the follow list; unzipFileAfterDownload reads it to decide between SlideScreen
	  * and FollowScreen.
	  */
	 private boolean mLeaderSelected = true;
	 private Handler mHandler = new Handler();
	 private ListView mFollowListView;
	 private ImageButton mHomeButton;
	 private ImageButton mLibraryButton;
	 private ImageButton mFollowButton;
	 /**
	  * One map per discussion, with the keys presentationName, fileName, discussionType,
	  * discussionImage, bookTitle, author and date; the list position is also the cover-flow
	  * position, so any sort must be followed by a new ImageAdapter.
	  */
	 public List<HashMap<String, String>> mDiscussionList = new ArrayList<HashMap<String, String>>();
	 private ProgressDialog mDownloadProgressBar = null;
	 /**
	  * Resolved services, kept in the same order as the rows of mServerStrings, so a row index in
	  * the follow list is also an index here once the placeholder row is gone.
	  */
	 private List<ServiceEvent> mServerObjects;
	 private DownloadZipTask mDownloadTask;
	 /**
	  * Set by the cover-flow selection listener; the context menu acts on this index and not on
	  * the view that was long-pressed.
	  */
	 private int mSelectedCoverflowIndex = 0;
	 private List<HashMap<String, String>> mServerStrings;
	 /**
	  * Name of the archive being downloaded, used by the dialog's Cancel button to delete the
	  * partial file; the cover path stores it with ".zip" and the follow path stores it without.
	  */
	 private String mCurrentlyDownloadingFileName;
	 private int mSelectedServerPort;
	 private String mSelectedServerHost;
	 private String mSelectedServerAddress;
	 /**
	  * Cover size in pixels for the gallery items; onCreate raises it to 300 by 456 on large and
	  * extra-large screens.
	  */
	 private int mCoverArtWidth = 260;
	 private int mCoverArtHeight = 395;
	
	// Called when activity first loads
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// onCreate must call setContentView first, because every findViewById below depends on the
		// inflated main layout.
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		   
		// Get handle to this class
		mContext = this;
		
		// Attempt to find the data directory, if available
		File directory = new File(Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment");
		// mkdir creates only the last folder level; if the folder still does not exist afterwards,
		// for example because external storage cannot be written, the second check falls back to
		// internal storage.
		if(!directory.exists()){
			directory.mkdir();
		}
		if(!directory.exists()){
			mDataLocation = getApplicationContext().getFilesDir().getPath();
		}else{
			mDataLocation = Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment";
		}
		  
		// Adjust for tablet size
		mIsTabletDevice = false;
		mIsSmallTabletDevice = false;
		// Masking screenLayout with SIZE_MASK leaves only the screen-size class; a large screen
		// sets the small-tablet flag and an extra-large screen sets the tablet flag, and both use
		// the bigger cover size.
		if (( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_LARGE){
			mIsSmallTabletDevice = true;
			mCoverArtWidth = 300;
			mCoverArtHeight = 456;
		}else if (( getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) ==  Configuration.SCREENLAYOUT_SIZE_XLARGE){
			mIsTabletDevice = true;
			mCoverArtWidth = 300;
			mCoverArtHeight = 456;
		}
		
		// Pull in the Google Analytics 
	    mGoogleTracker = GoogleAnalyticsTracker.getInstance();
	    // The analytics session is bound to this activity and ended in onStop; each download below
	    // records a page view in it.
	    mGoogleTracker.startNewSession("UA-XXXXXXXX-X", PresenterApp.this);
	    
	    // One progress dialog is reused for every archive download; its maximum of 100 matches the
	    // percentage worked out in the download loops, and setCancelable(false) leaves the Cancel
	    // button as the only way to close it.
	    mDownloadProgressBar = new ProgressDialog(this);
		mDownloadProgressBar.setMessage("Downloading presentation ...");
		mDownloadProgressBar.setIndeterminate(false);
		mDownloadProgressBar.setMax(100);
		mDownloadProgressBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		mDownloadProgressBar.setCancelable(false);
		// Cancel dismisses the dialog, deletes the partial archive, rebuilds the adapter so the
		// cover shows its download badge again, and then cancels the task with interruption;
		// DownloadFile notices isCancelled after its next chunk and stops.
		mDownloadProgressBar.setButton(DialogInterface.BUTTON_POSITIVE, "Cancel", new DialogInterface.OnClickListener() {
		    public void onClick(DialogInterface dialog, int which) { 
		    	mDownloadProgressBar.dismiss();
		    	// The name is stripped of ".zip" and has it added back, so both stored forms reach
		    	// the same file: "book1" and "book1.zip" both give "book1.zip".
		    	File thezipfile = new File(mDataLocation + "/" + mCurrentlyDownloadingFileName.replace(".zip","") + ".zip");
				if(thezipfile.exists()){
					thezipfile.delete();
				}
		    	mCoverFlow.setAdapter(new ImageAdapter(getApplicationContext()));
		    	mDownloadTask.cancel(true);
		    } 
		});
		// Discovery state starts fully off; it is turned on only when the Follow tab is opened.
		mConnected = false;
		mListeningForGroups = false;
		mServerEstablished = false;
		mServerStrings = new ArrayList<HashMap<String, String>>();
		mDiscussionTitle = (TextView)findViewById(R.id.txtDiscussionGuide);
		mBookTitle = (TextView)findViewById(R.id.txtBookTitle);
		mAuthor = (TextView)findViewById(R.id.txtBookAuthor);
		mMainLabel = (TextView)findViewById(R.id.mainLabel);
		mServerObjects = new ArrayList<ServiceEvent>();
		
		// Tapping a discovered group marks the follower path, unpacks or downloads that group's
		// archive, and opens FollowScreen with the leader's name, address and port.
		mFollowListView = (ListView) findViewById(R.id.followlist);
		mFollowListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
	        	// While only the "No groups Available" row is shown, mServerObjects is empty and
	        	// the tap is ignored; otherwise the row position indexes mServerObjects directly.
	        	if(mServerObjects.size() > 0){
	        		ServiceEvent event = mServerObjects.get(position);
	        		String hostname = event.getName();
	        		String hostaddress = event.getInfo().getHostAddress();
	        		int hostport = event.getInfo().getPort();
	        		mSelectedServerPort = hostport;
	        		mSelectedServerHost = hostname;
	        		mSelectedServerAddress = hostaddress;
	        		mLeaderSelected = false;
	        		
	        		// Now bring the follow up
	        		String filename = hostname.replace("Ixnonia_Presenter_","");
	        		// The name comes from the network, so it must resolve to an entry directly
	        		// inside the data folder; a name such as "../x" or "a/b" is rejected and the
	        		// tap does nothing.
	        		if(!isFileInDataLocation(filename)){
	        			return;
	        		}
	        
	        		File thezipfile = new File(mDataLocation + "/" + filename + ".zip");
	        		if(thezipfile.exists()){
	        			File thezipfileDir = new File(mDataLocation + "/" +  filename);
	        			// An existing folder means the archive was already unpacked, so Decompress
	        			// runs only on the first use.
	        			if(!thezipfileDir.exists()){
	        				Toast.makeText(mContext, "Unzipping presentation ...", Toast.LENGTH_LONG).show();
	        				Decompress d = new Decompress(filename + ".zip");
	        				d.unzip();
	        			}
	        			//get presentation name
	        			String presentationName = "";
	        			// Linear scan for the matching archive; if several entries match, the last
	        			// one wins, and with no match presentationName stays empty.
	        			for(int fileID=0; fileID<mDiscussionList.size(); fileID++){
	        				String foundFileName = mDiscussionList.get(fileID).get("fileName");
	        				if(foundFileName.equals(filename + ".zip")){
	        					presentationName = mDiscussionList.get(fileID).get("presentationName");
	        				}
	        			}
	        			
	        			// Launch Follow Screen
	    				Intent i = new Intent(mContext, FollowScreen.class);
	    				i.putExtra("discussion",presentationName);
	    				// Following always starts at chapter 1; the leader's position is left for
	    				// FollowScreen to pick up from the host.
	    				i.putExtra("chapter", 1);
	    				i.putExtra("hostname", hostname);
	    				i.putExtra("hostaddress", hostaddress);
	    				i.putExtra("hostport", hostport);
	    				startActivityForResult(i, ACTIVITY_SHOWFOLLOW);
	    			}else{
	    				// At most one DownloadZipTask runs at a time; while one is running no new
	    				// task starts, but the dialog message and mCurrentlyDownloadingFileName
	    				// are still updated.
	    				if(mDownloadTask == null || mDownloadTask.getStatus() != AsyncTask.Status.RUNNING){
	    					// Arguments are the download address, the local file name in the data
	    					// folder, and a type string; DownloadFile ignores the third one.
	    					mDownloadTask = (DownloadZipTask) new DownloadZipTask().execute("http://www.publisher.example/discussions/"+ filename + ".zip", filename + ".zip", ".zip");
	    				}
	    				mGoogleTracker.trackPageView("/download/" + filename);
	    				mDownloadProgressBar.setMessage("Downloading " + filename + ". Please wait...");
	    				mDownloadProgressBar.show();
	    				mCurrentlyDownloadingFileName = filename;	
	    			}
	        	}
	        }
	    });
		mHomeButton = (ImageButton)findViewById(R.id.homebutton);
		mLibraryButton = (ImageButton)findViewById(R.id.librarybutton);
		mFollowButton = (ImageButton)findViewById(R.id.followbutton);
		
		// Setup buttons
		mHomeButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
            	mHomeButton.setImageResource(R.drawable.foot_home_on);
            	mLibraryButton.setImageResource(R.drawable.foot_library_off);
            	mFollowButton.setImageResource(R.drawable.foot_follow_off);
        		findViewById(R.id.homeview).setVisibility(View.VISIBLE);
        		findViewById(R.id.libraryview).setVisibility(View.GONE);
        		findViewById(R.id.followview).setVisibility(View.GONE);
        		mMainLabel.setText("Pure Enjoyment");
            }
        });
		mLibraryButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click  	
            	mHomeButton.setImageResource(R.drawable.foot_home_off);
            	mLibraryButton.setImageResource(R.drawable.foot_library_on);
            	mFollowButton.setImageResource(R.drawable.foot_follow_off);
        		findViewById(R.id.homeview).setVisibility(View.GONE);
        		findViewById(R.id.libraryview).setVisibility(View.VISIBLE);
        		findViewById(R.id.followview).setVisibility(View.GONE);
        		mMainLabel.setText("Library");	  
        		// Rebuilding the adapter makes each cover's badge reflect the archives now on
        		// disk.
        		updateCoverflowImages();
            }
        });
		mFollowButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Perform action on click
            	mHomeButton.setImageResource(R.drawable.foot_home_off);
            	mLibraryButton.setImageResource(R.drawable.foot_library_off);
            	mFollowButton.setImageResource(R.drawable.foot_follow_on);
        		findViewById(R.id.homeview).setVisibility(View.GONE);
        		findViewById(R.id.libraryview).setVisibility(View.GONE);
        		findViewById(R.id.followview).setVisibility(View.VISIBLE);
        		mMainLabel.setText("Follow");
        		// Posting defers the discovery start until after this click handler returns; the
        		// runnable still runs on the UI thread.
        		mHandler.post(new Runnable(){
    				public void run(){
    					setUpGroupListener();
    				}
    			});
        		// The hint counts only a connected Wi-Fi network, because multicast discovery
        		// needs the local network; mobile data and no network both get the not-connected
        		// text.
        		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
        		TextView aTextView = (TextView)findViewById(R.id.txtWifiInstructions);
        		if (connectivityManager.getActiveNetworkInfo() != null) {
        			if(connectivityManager.getActiveNetworkInfo().isConnected() && connectivityManager.getActiveNetworkInfo().getType()==ConnectivityManager.TYPE_WIFI){
        				aTextView.setText("Select a discussion group from the list below. If the discussion you want is not displayed, please verify you are connected to the same WiFi network as the discussion leader.");
        			}else{
        				aTextView.setText("You are not connected to a Wifi network. To follow a discussion you must first connect to a Wifi network");
        			}
        		}else{
    				aTextView.setText("You are not connected to a Wifi network. To follow a discussion you must first connect to a Wifi network");
    			}
            }
        });
		
		// Now copy database to the client tablet
		try { 
			// The bundled dbHCSB.jet asset is copied byte for byte to dbHCSB.db once; an existing
			// copy skips this, and any exception is printed so a failed copy does not stop
			// startup.
			File thetestfile = new File(mDataLocation + "/" + "dbHCSB.db");
			if(!thetestfile.exists()){
				InputStream in = getAssets().open("dbHCSB.jet");
				OutputStream out = new FileOutputStream(mDataLocation + "/" + "dbHCSB.db");
		      	copyFile(in, out);
		      	in.close();
		      	out.flush();
		      	out.close();
			}
	    } catch(Exception e) {
	    	e.printStackTrace();
	    }
	    
		// A placeholder row keeps the follow list from being empty; serviceResolved clears it when
		// the first group is found.
		HashMap<String, String> map = new HashMap<String, String>();
	    map.put("title", "No groups Available");
	    map.put("author", "");
	    mServerStrings.add(map);
	    updateServerList();
		
		// Now setup library segmented controls
		segmentLibraryOptions = (SegmentedRadioGroup) findViewById(R.id.segmentview);
		segmentLibraryOptions.setOnCheckedChangeListener(this);
		// The screen always opens on the home tab, whatever the layout's default visibility is.
		findViewById(R.id.libraryview).setVisibility(View.GONE);
		findViewById(R.id.followview).setVisibility(View.GONE);
		findViewById(R.id.homeview).setVisibility(View.VISIBLE);
	    
		// Setup Coverflow
	    mCoverFlow = (CoverFlow) findViewById(R.id.coverflow);
	    // Negative spacing makes neighbouring covers overlap by 25 pixels, and scrolling animates
	    // over 1000 ms.
	    mCoverFlow.setSpacing(-25);
		mCoverFlow.setAnimationDuration(1000);
		// A long press on a cover opens the menu built in onCreateContextMenu.
		registerForContextMenu(mCoverFlow);
		
		// Listen for scroll event
		mCoverFlow.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener(){
	        @Override
	        public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) 
	        {
	            // show slide display name
	        	mSelectedCoverflowIndex = position;
	        	// Position indexes mDiscussionList, which is valid as long as the adapter was
	        	// rebuilt after the list last changed.
	        	HashMap<String, String> map = mDiscussionList.get(position);
	        	mDiscussionTitle.setText(map.get("presentationName"));
	        	mBookTitle.setText(map.get("bookTitle"));
	        	mAuthor.setText(map.get("author"));	        	
	        }
	        @Override
	        public void onNothingSelected(AdapterView<?> parent) 
	        {

	        }   

	    });
	    // Tapping a cover takes the leader path with four cases: no archive means download it, no
	    // folder means unzip it, no presentation.xml means delete both and download again,
	    // otherwise open SlideScreen.
	    mCoverFlow.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	        public void onItemClick(AdapterView<?> arg0, View v, int position, long arg3) {
	        	mLeaderSelected = true;
	        	File thezipfile = new File(mDataLocation + "/" + mDiscussionList.get(position).get("fileName"));
				if(!thezipfile.exists()){
					// Keeps the screen on so that it does not sleep during a long download.
					getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
					if(mDownloadTask == null || mDownloadTask.getStatus() != AsyncTask.Status.RUNNING){
						mDownloadTask = (DownloadZipTask) new DownloadZipTask().execute("http://www.publisher.example/discussions/" + mDiscussionList.get(position).get("fileName"), mDiscussionList.get(position).get("fileName"), ".zip");
					}
					mGoogleTracker.trackPageView("/download/" + mDiscussionList.get(position).get("fileName"));
					mDownloadProgressBar.setMessage("Downloading " + mDiscussionList.get(position).get("fileName") + ". Please wait ...");
					mDownloadProgressBar.show();
					mCurrentlyDownloadingFileName = mDiscussionList.get(position).get("fileName");
					// Rebuilding the adapter redraws the covers.
					mCoverFlow.setAdapter(new ImageAdapter(getApplicationContext()));
		    	}else{	    		
		    		// Dropping ".zip" gives the folder name; replace removes every occurrence, so
		    		// "book1.zip" gives "book1".
		    		File thezipfileDir = new File(mDataLocation + "/" +  mDiscussionList.get(position).get("fileName").replace(".zip", ""));
					if(!thezipfileDir.exists()){
						Toast.makeText(mContext, "Unzipping presentation ...", Toast.LENGTH_LONG).show();
						Decompress d = new Decompress(mDiscussionList.get(position).get("fileName"));
						d.unzip();
					}
					// check if the presentation.xml file is there
					File thePresentationFile = new File(thezipfileDir + "/" + "presentation.xml");
					// presentation.xml is used as the marker of a complete archive; an archive
					// that unpacks without it is treated as broken and fetched again.
					if(!thePresentationFile.exists()){
						Toast.makeText(mContext, "Discussion file is incomplete, the file will be downloaded again now", Toast.LENGTH_LONG).show();
						thezipfile.delete();
						DeleteRecursive(thezipfileDir);
		        		
		        		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
						if(mDownloadTask == null || mDownloadTask.getStatus() != AsyncTask.Status.RUNNING){
							mDownloadTask = (DownloadZipTask) new DownloadZipTask().execute("http://www.publisher.example/discussions/" + mDiscussionList.get(position).get("fileName"), mDiscussionList.get(position).get("fileName"), ".zip");
						}
						mGoogleTracker.trackPageView("/download/" + mDiscussionList.get(position).get("fileName"));
						mDownloadProgressBar.setMessage("Downloading " + mDiscussionList.get(position).get("fileName") + ". Please wait ...");
						mDownloadProgressBar.show();
						mCurrentlyDownloadingFileName = mDiscussionList.get(position).get("fileName");
						mCoverFlow.setAdapter(new ImageAdapter(getApplicationContext()));
					}else{
						// hand off to the slidescreen
		    			Intent i = new Intent(mContext, SlideScreen.class);
		    			// SlideScreen receives the folder base name, not the presentation title.
		    			i.putExtra("discussion", mDiscussionList.get(position).get("fileName").replace(".zip",""));
		    			startActivityForResult(i, ACTIVITY_SHOWSLIDE);
					}
		    	
				}
	    	}
	    });
	    // The first fill uses the discussionlist.xml cached by an earlier run; when the fresh copy
	    // arrives, DownloadFeedTask calls updateCoverflow again.
	    updateCoverflow();
	    
	    // Pull the news feeds and the library list
	    ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
	    // The four feeds download only when some network is connected; each saves under the given
	    // name in internal storage, and the third argument routes the result in onPostExecute:
	    // "discussion_list" refreshes the covers and "news" does nothing more here.
	    if (connectivityManager.getActiveNetworkInfo() != null) {
			if(connectivityManager.getActiveNetworkInfo().isConnected()){
				new DownloadFeedTask().execute("http://www.publisher.example/discussions/discussionlist.xml", "discussionlist.xml","discussion_list");
				new DownloadFeedTask().execute("http://blog.publisher.example/rss.aspx?Tags=Discussion+Presenter","feed1.xml","news");
				new DownloadFeedTask().execute("http://blogclub.bookclub.example/rss.aspx","feed2.xml","news");
				new DownloadFeedTask().execute("http://blog.publisher.example/rss.aspx","feed3.xml","news");
			}
	    }
	}
	
	// Context Menu Creation
  	@Override
  	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
  		super.onCreateContextMenu(menu, v, menuInfo);
  		// The third argument sets the display order, 0 to 2.
  		menu.add(0, DELETE_ID, 0, "Delete");
  		menu.add(0, REDOWNLOAD_ID, 1, "Redownload");
  		menu.add(0, CANCEL_ID, 2, "Cancel");
  	} 
  
  	// On Context Menu Click
  	@Override
  	public boolean onContextItemSelected(MenuItem item) {
    
  		// Both actions use the index last set by the selection listener, so they act on the
  		// centred cover.
  		switch(item.getItemId()) {
  			case DELETE_ID:
  				int position = mSelectedCoverflowIndex;
  				// Remove the file
  				File thezipfile = new File(mDataLocation + "/" + mDiscussionList.get(position).get("fileName"));
  				File thezipfileDir = new File(mDataLocation + "/" + mDiscussionList.get(position).get("fileName").replace(".zip", ""));  				
  				if(thezipfile.exists()){
  					// The archive and its unpacked folder are removed separately, since either can
  					// exist without the other.
  					thezipfile.delete();
  				}
  				if(thezipfileDir.exists()){
  					DeleteRecursive(thezipfileDir);
  				}
  				// A new adapter makes the deleted cover show its download badge.
  				mCoverFlow.setAdapter(new ImageAdapter(this));
  				return true;
  			case REDOWNLOAD_ID:
  				int currentposition = mSelectedCoverflowIndex;
  				// Remove the file
  				File thezipfile2 = new File(mDataLocation + "/" + mDiscussionList.get(currentposition).get("fileName"));
  				File thezipfileDir2 = new File(mDataLocation + "/" + mDiscussionList.get(currentposition).get("fileName").replace(".zip", ""));  				
  				if(thezipfile2.exists()){
  					thezipfile2.delete();
  				}
  				if(thezipfileDir2.exists()){
  					DeleteRecursive(thezipfileDir2);
  				}
  				
  				// Redownload repeats the cover-tap download path after clearing both copies,
  				// including the one-task-at-a-time check.
  				getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
				if(mDownloadTask == null || mDownloadTask.getStatus() != AsyncTask.Status.RUNNING){
					mDownloadTask = (DownloadZipTask) new DownloadZipTask().execute("http://www.publisher.example/discussions/" + mDiscussionList.get(currentposition).get("fileName"), mDiscussionList.get(currentposition).get("fileName"), ".zip");
				}
				mGoogleTracker.trackPageView("/download/" + mDiscussionList.get(currentposition).get("fileName"));
				mDownloadProgressBar.setMessage("Downloading " + mDiscussionList.get(currentposition).get("fileName") + ". Please wait ...");
				mDownloadProgressBar.show();
				mCurrentlyDownloadingFileName = mDiscussionList.get(currentposition).get("fileName");
				mCoverFlow.setAdapter(new ImageAdapter(this));
  				return true;
  		}    
  		return super.onContextItemSelected(item);
  	}
  	
  	// Delete recursive
  	void DeleteRecursive(File fileOrDirectory) {
  		// Deletes depth first, children before their parent, because File.delete does not remove a
  		// directory that still has entries.
  		if (fileOrDirectory.isDirectory()) {
  			for (File child : fileOrDirectory.listFiles()) {
  				DeleteRecursive(child);
  			}
  		}
    	fileOrDirectory.delete();
  	} 
  	
  	// True when the name stands for a file directly inside the data folder
  	private boolean isFileInDataLocation(String name) {
  		// Canonical paths resolve ".." and symbolic links before the compare: "book1" gives true,
  		// "../x" has the data folder's parent as its parent and gives false, "a/b" has "a" as its
  		// parent and gives false; an IOException from resolving gives false.
  		try {
  			return new File(mDataLocation, name).getCanonicalFile().getParentFile().equals(new File(mDataLocation).getCanonicalFile());
  		} catch (IOException e) {
  			return false;
  		}
  	}
  	
  	/**
  	 * Unpacks an archive from the data folder into a folder of the same base name next to it; the
  	 * constructor creates that folder, and unzip fills it.
  	 */
  	public class Decompress {
        private String _zipFile;
        private String _location;
        private String _locationNoSeparator;
        
        // Main constructor
        public Decompress(String zipFile) { 
            // _location ends in a separator because _dirChecker builds paths by string
            // concatenation, while _locationNoSeparator is used as a File parent and as the
            // containment base.
            _zipFile = mDataLocation + File.separator + zipFile; 
            _location = mDataLocation + File.separator + zipFile.replace(".zip", "") + File.separator;
            _locationNoSeparator = mDataLocation + File.separator + zipFile.replace(".zip", "");
            // Passing an empty name creates the target folder itself, so unzip always has a place
            // to write.
            _dirChecker("");
        }
        
        // main unzip command
        public void unzip() { 
            // Each entry is checked for containment and then created as a folder or written as a
            // file; any exception is logged and ends the extraction without being thrown to the
            // caller, so earlier entries stay on disk.
            try  { 
                FileInputStream fin = new FileInputStream(_zipFile); 
                ZipInputStream zin = new ZipInputStream(fin); 
                ZipEntry ze = null; 
                while ((ze = zin.getNextEntry()) != null) { 
                    // An entry name such as "../x" resolves outside the target folder and is
                    // skipped, so an archive cannot write anywhere else.
                    if (!_isInsideLocation(new File(_locationNoSeparator, ze.getName()))) {
                        Log.w("Decompress", "skipping entry outside target folder: " + ze.getName());
                        continue;
                    }
                    if(ze.isDirectory()) { 
                        _dirChecker(ze.getName()); 
                    } else {
                    	File outputFile = new File(_locationNoSeparator, ze.getName());
                    	// Archives may list files without listing their folders, so missing parent
                    	// folders are created before the file is written.
                    	if (!outputFile.getParentFile().exists()){
                    		outputFile.getParentFile().mkdirs();
                    	}
                        
                    	FileOutputStream fout = new FileOutputStream(outputFile); 
                        // ZipInputStream.read returns -1 at the end of the current entry, so
                        // copyFile copies exactly this one entry.
                        copyFile(zin, fout); 
                        // closeEntry finishes this entry before getNextEntry moves on; the output
                        // stream is flushed and closed afterwards.
                        zin.closeEntry(); 
                        fout.flush();
                        fout.close();
                    } 
                } 
                zin.close(); 
            } 
            catch(Exception e) { 
                Log.e("Decompress", "unzip", e); 
            } 
        } 
        /**
         * Both paths get a trailing separator so that a sibling with the same prefix does not
         * count: a base ending in "/book1/" does not match a target under "/book10/", while the
         * base folder itself matches.
         */
        private boolean _isInsideLocation(File f) throws IOException {
                String base = new File(_locationNoSeparator).getCanonicalPath() + File.separator;
                String target = f.getCanonicalPath() + File.separator;
                return target.startsWith(base);
        }
        
        /**
         * mkdirs also creates missing parents; an existing folder is left as it is.
         */
        private void _dirChecker(String dir) { 
                File f = new File(_location + dir); 
                
                if(!f.isDirectory()) { 
                        f.mkdirs();
                } 
        }
        
        
	}
	
	/**
	 * Supplies one cover view per discussion to the cover flow, choosing a plain background, a
	 * download badge, an update badge or the bare cover from the files on disk.
	 */
	public class ImageAdapter extends BaseAdapter {
	    private FileInputStream fis;
	    int mGalleryItemBackground;
	    private Context mContext;
	    
	    private Integer[] mImageIds = {
	   	            R.drawable.black_background,
	    };
	    
	    /**
	     * Filled only by createReflectedImages; getView builds fresh views and does not read it.
	     */
	    private ImageView[] mImages;
	    public ImageAdapter(Context c) {
	        mContext = c;
	        // The array is sized from the list when the adapter is built, which is why every list
	        // change is followed by a new ImageAdapter.
	        mImages = new ImageView[mDiscussionList.size()];
	    }
	    
	   /**
	    * Builds, for each discussion, a bitmap one and a half times as tall as its cover: the
	    * cover, a 4-pixel gap, then the lower half mirrored and faded; a 200 by 300 cover gives
	    * 200 by 450, with the reflection drawn from y=304.
	    */
	   public boolean createReflectedImages() {
		   final int reflectionGap = 4;
		    int index=0;
		   for (int imageId=0; imageId< mDiscussionList.size(); imageId++) {
			   
			   
			   // Get the file out of the app directory
			   Bitmap originalImage;
			   String slideImage = mDiscussionList.get(imageId).get("discussionImage");
				if(slideImage.length() > 0){
					  // Cover images live in the internal files folder, where DownloadFeedTask
					  // saves them, not in the data folder.
					  originalImage = BitmapFactory.decodeFile(getApplicationContext().getFilesDir().getPath()+ "/" + slideImage);
				 }else{
					 originalImage = BitmapFactory.decodeResource(getResources(),R.drawable.black_background);		                
				 }
	           int width = originalImage.getWidth();
	           int height = originalImage.getHeight();
	           
	           Matrix matrix = new Matrix();
	           
	           // flip vertically for the reflection
	           matrix.preScale(1, -1);
	           // Takes the rows from height/2 to the bottom and flips them with the -1 vertical
	           // scale, so the row nearest the cover comes first.
	           Bitmap reflectionImage = Bitmap.createBitmap(originalImage, 
	                   0, height/2, width, height/2, matrix, false);
	           
	           Bitmap bitmapWithReflection = Bitmap.createBitmap(width, (height + height/2), 
	                   Bitmap.Config.ARGB_8888);
	           
	           Canvas canvas = new Canvas(bitmapWithReflection);
	           canvas.drawBitmap(originalImage, 0, 0, null);
	           
	           Paint defaultPaint = new Paint();
	           // The gap is filled with a default Paint, which is opaque black.
	           canvas.drawRect(0, height, width, height + reflectionGap, defaultPaint);
	           
	           canvas.drawBitmap(reflectionImage, 0, height + reflectionGap, null);
	           
	           Paint paint = new Paint(); 
	           // The gradient runs from alpha 0x70 to fully clear down the reflection; with DST_IN
	           // the pixels already drawn keep only the gradient's alpha, so the reflection fades
	           // out toward the bottom.
	           LinearGradient shader = new LinearGradient(0, originalImage.getHeight(), 0, 
	        		   bitmapWithReflection.getHeight() + reflectionGap, 0x70ffffff, 0x00ffffff, 
	                   Shader.TileMode.CLAMP); 
	           paint.setShader(shader);
	           // Set the Transfer mode to be porter duff and destination in
	           paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DST_IN));
	           // Draw a rectangle using the paint with our linear gradient
	           canvas.drawRect(0, height, width, bitmapWithReflection.getHeight() 
	                   + reflectionGap, paint); 
	           ImageView imageView = new ImageView(mContext);
	           imageView.setImageBitmap(bitmapWithReflection);
	           imageView.setLayoutParams(new Gallery.LayoutParams(mCoverArtWidth, mCoverArtHeight));
	           imageView.setScaleType(ImageView.ScaleType.MATRIX);

	           // index always equals imageId here, since every pass stores one view.
	           mImages[index++] = imageView;
	        } 
		   return true;
	    }

	    public int getCount() {
	    	return mDiscussionList.size();
	    }

	    /**
	     * Items are identified by position only; callers read the data from mDiscussionList.
	     */
	    public Object getItem(int position) {
	        return position;
	    }

	    public long getItemId(int position) {
	        return position;
	    }
	    
	    /**
	     * Builds a new view on every call without reusing convertView, with four cases: no cover
	     * file or an empty name gives the black background, a cover without its archive gives the
	     * cover behind a download icon, an archive older than the listed date gives an update
	     * icon, and otherwise the cover alone is shown.
	     */
	    public View getView(int position, View convertView, ViewGroup parent) {
	    	ImageView i = new ImageView(mContext);
	    	
	    	// Get the file out of the app directory
	    	String slideImage = mDiscussionList.get(position).get("discussionImage");
	    	String zipFile = mDiscussionList.get(position).get("fileName");
	    	// For an empty name the path is the files folder itself, which exists, so the length
	    	// check is what sends empty names to the default image.
	    	if(!new File(getApplicationContext().getFilesDir().getPath()+ "/" + slideImage).exists() || slideImage.length() == 0){
	    		i.setImageResource(R.drawable.black_background);
	    		// setImageResource with a bitmap resource yields a BitmapDrawable, which is what
	    		// allows the cast and the anti-alias setting.
	    		BitmapDrawable drawable = (BitmapDrawable) i.getDrawable();
	    		drawable.setAntiAlias(true);
	    		i.setLayoutParams(new Gallery.LayoutParams(mCoverArtWidth, mCoverArtHeight));
	            i.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
	    	}else{	    		
	    		// Check if the zip file exists
	    		File thezipfile = new File(mDataLocation + "/" + zipFile);
				if(!thezipfile.exists()){
					Bitmap myBitmap = BitmapFactory.decodeFile(getApplicationContext().getFilesDir().getPath()+ "/" + slideImage);	 		        
					i.setBackgroundDrawable(new BitmapDrawable(Bitmap.createScaledBitmap(myBitmap, mCoverArtWidth, mCoverArtHeight, true)));
					i.setImageResource(R.drawable.icon_library_download_pres);
					// Alpha 180 of 255 dims the badge so that the cover behind it stays visible.
					i.setAlpha(180);
		            i.setLayoutParams(new Gallery.LayoutParams(mCoverArtWidth, mCoverArtHeight));
		            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    	}else{		    		
		    		// Check if cloud version is most recent
		    		String fileDate = mDiscussionList.get(position).get("date");
		    		Date lastModified = new Date(thezipfile.lastModified());
		    		SimpleDateFormat curFormater = new SimpleDateFormat("dd-MM-yyyy"); 
		    		Date dateObj;
		    		try {
		    			 dateObj = curFormater.parse(fileDate);
		    		} catch (ParseException e) {
		    			e.printStackTrace();
		    			// An unreadable date falls back to the current time, so almost any
		    			// existing archive counts as older and shows the update badge.
		    			dateObj = Calendar.getInstance().getTime();
		    		}		    		
		    		if(lastModified.before(dateObj)){
		    			Bitmap myBitmap = BitmapFactory.decodeFile(getApplicationContext().getFilesDir().getPath()+ "/" + slideImage);	 		        
						i.setBackgroundDrawable(new BitmapDrawable(Bitmap.createScaledBitmap(myBitmap, mCoverArtWidth, mCoverArtHeight, true)));
						i.setImageResource(R.drawable.icon_library_update);
						i.setAlpha(180);
			            i.setLayoutParams(new Gallery.LayoutParams(mCoverArtWidth, mCoverArtHeight));
			            i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    		}else{
			    		// Show the cover image as it is
				        Bitmap myBitmap = BitmapFactory.decodeFile(getApplicationContext().getFilesDir().getPath()+ "/" + slideImage);	 		        
				        i.setImageBitmap(myBitmap);
	    				BitmapDrawable drawable = (BitmapDrawable) i.getDrawable();
	    				drawable.setAntiAlias(true);
	    				i.setLayoutParams(new Gallery.LayoutParams(mCoverArtWidth, mCoverArtHeight));
	    				i.setScaleType(ImageView.ScaleType.FIT_CENTER);
		    		}
		    	}
	    	}
	        return i;
	    }
	    /**
	     * Scale halves with each step away from the centre: offset 0 gives 1, offset ±1 gives 0.5,
	     * offset ±2 gives 0.25.
	     */
	    public float getScale(boolean focused, int offset) {
	        /* Formula: 1 / (2 ^ offset) */
	        return Math.max(0, 1.0f / (float)Math.pow(2, Math.abs(offset)));
	    }	    
	}

	/**
	 * Sorts mDiscussionList in place by the chosen segment and rebuilds the adapter so the cover
	 * positions match the new order; with an empty list nothing happens.
	 */
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		if(mDiscussionList.size()>0){
			switch (checkedId) {
	        	case R.id.newreleasesegment:
	        		// New releases sort by the yyyyMMdd form in ascending order, oldest first.
	        		Collections.sort(mDiscussionList, new Comparator<HashMap<String, String>>() {
		    	        public int compare(HashMap<String, String> f1, HashMap<String, String> f2) {
		    	        	return sortableDate(f1).compareTo(sortableDate(f2));
		    	        }
		    	    });	        		
	        		break;
	        	case R.id.titlesegment:
			    	    	
			    	Collections.sort(mDiscussionList, new Comparator<HashMap<String, String>>() {
			    	        public int compare(HashMap<String, String> f1, HashMap<String, String> f2) {
			    	        	// String.compareTo compares UTF-16 values, so the order is case
			    	        	// sensitive and upper-case titles come before lower-case ones.
			    	        	return f1.get("bookTitle").compareTo(f2.get("bookTitle"));
			    	        }
			    	    });	        		
	        		break;
	        	case R.id.authorsegment:
				    	Collections.sort(mDiscussionList, new Comparator<HashMap<String, String>>() {
				    	        public int compare(HashMap<String, String> f1, HashMap<String, String> f2) {
				    	        	return f1.get("author").compareTo(f2.get("author"));
				    	        }
				    	    });
	        		break;
	        }
			if(mDiscussionList.size() > 0){
				mCoverFlow.setAdapter(new ImageAdapter(this));	
			}
		}
	}
/*================================================================================
 * 		Server and Client discovery actions and updates
================================================================================*/
	
	// Fill in the server list for follow
	public void updateServerList(){
		
		// Builds a new SimpleAdapter on every call, mapping "title" to the first text line and
		// "author" to the second of each two_list_item row.
		String[] from = { "title" , "author" };
        SimpleAdapter adapter = new SimpleAdapter(getApplicationContext(), mServerStrings, R.layout.two_list_item, from, new int[] {R.id.text, R.id.text2});
		mFollowListView.setAdapter(adapter);
	}
	/**
	 * Adds one row for a resolved group, taking its details from the discussion whose fileName
	 * equals the given name plus ".zip".
	 */
	public void addServerToList(String name){
		
		// Get presentation name, book title, and author name
		String presentationName = "";
		String bookTitle = "";
		String author = "";
		String date ="";
		// Without a match every field stays empty and the row reads " - " with no author.
		for(int fileID=0; fileID<mDiscussionList.size(); fileID++){
			String foundFileName = mDiscussionList.get(fileID).get("fileName");
			if(foundFileName.equals(name + ".zip")){
				presentationName = mDiscussionList.get(fileID).get("presentationName");
				bookTitle = mDiscussionList.get(fileID).get("bookTitle");
				author = mDiscussionList.get(fileID).get("author");
				date = mDiscussionList.get(fileID).get("date");
			}
		}
		
		// create listItem and add it to the server list array
		HashMap<String, String> map = new HashMap<String, String>();
        // With bookTitle "B" and presentationName "P" the row title is "B - P".
        map.put("title", bookTitle + " - " + presentationName);
        map.put("author", author);
        map.put("date", date);
        mServerStrings.add(map);
        
        updateServerList();
	}
	
	// dd-MM-yyyy turned into yyyyMMdd, so that dates compare in time order
	private static String sortableDate(HashMap<String, String> discussion){
		// A date with fewer than three hyphen-separated parts throws
		// ArrayIndexOutOfBoundsException, which leaves the sort that called this.
		String[] date = discussion.get("date").split("-");
		return date[2] + date[1] + date[0];
	}
	
	/**
	 * Redraws the covers from the current list without parsing the list file again.
	 */
	private void updateCoverflowImages(){
	    mCoverFlow.setAdapter(new ImageAdapter(this));
	}
	
	/**
	 * Parses the cached list again, sorts it oldest first and rebuilds the adapter; when parsing
	 * adds nothing, the list keeps its old entries and an empty list leaves the adapter untouched.
	 */
	public void updateCoverflow(){
		parseDiscussionListXML();
		if(mDiscussionList.size() > 0){
			Collections.sort(mDiscussionList, new Comparator<HashMap<String, String>>() {
	    	        public int compare(HashMap<String, String> f1, HashMap<String, String> f2) {
	    	        	return sortableDate(f1).compareTo(sortableDate(f2));
	    	        }
	    	    });
			mCoverFlow.setAdapter(new ImageAdapter(this));	
		}
	}
	
	/**
	 * Only on a connected Wi-Fi network does this take a reference-counted multicast lock and
	 * create JmDNS; mConnected becomes true only when the create succeeds, and a failure is
	 * printed.
	 */
	private void setupWifiConnection(){
		if(!mConnected){
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			if (connectivityManager.getActiveNetworkInfo() != null) {
	    		if(connectivityManager.getActiveNetworkInfo().isConnected() && connectivityManager.getActiveNetworkInfo().getType()==ConnectivityManager.TYPE_WIFI){
	    			WifiManager wifi = (WifiManager) getSystemService(Context.WIFI_SERVICE);
	    			lock = wifi.createMulticastLock("mylockthereturn");
	    			lock.setReferenceCounted(true);
	    			lock.acquire();
	    			try {
	    	    	       jmdns = JmDNS.create();
	    	    	       mConnected = true;
	    	    	} catch (IOException e) {
	    	    	       e.printStackTrace();
	    	    	}
	    		}
	    	}
		}
	}
	
	/**
	 * Registers one service listener for the session type; the flag is set before adding the
	 * listener, so a failed add is not retried until onStop clears the flag.
	 */
	private void setUpGroupListener(){
		setupWifiConnection();
		if(mConnected && !mListeningForGroups){
			try {
				mListeningForGroups = true;
    			jmdns.addServiceListener(type, listener = new ServiceListener() {
	
				// JmDNS calls these methods from its own threads, so each adapter refresh is
				// posted to the UI thread through mHandler.
				@Override
				public void serviceResolved(ServiceEvent ev) {
					final String thename = ev.getName();					
					String s = ev.getInfo().getHostAddresses()[0];
					// drop the "No groups Available" placeholder on the first found group
					if(mServerObjects.size() == 0 && mServerStrings.size() == 1){
						mServerStrings.clear();
					}
					// The service is added here at once while its row is added later on the UI
					// thread, which keeps the two lists in the same order.
					mServerObjects.add(ev);
					mHandler.post(new Runnable(){
    					public void run(){
    						addServerToList(thename);
    					}
    				});
					
				}
				
				@Override
				public void serviceRemoved(ServiceEvent ev) {
					// the removal comes as a new event: find the group by its name; one never resolved isn't listed
					int theindex = -1;
					// When several services share the name, the last index wins.
					for (int i = 0; i < mServerObjects.size(); i++) {
						if (mServerObjects.get(i).getName().equals(ev.getName())) {
							theindex = i;
						}
					}
					if(theindex < 0){
						return;
					}
					mServerObjects.remove(theindex);
					if(!mServerStrings.isEmpty()){
						// The same index is removed from mServerStrings, which relies on the two
						// lists staying in step.
						mServerStrings.remove(theindex);
					}					
					mHandler.post(new Runnable(){
    					public void run(){
    						updateServerList();
    					}
    				});
				}
				
				// serviceAdded carries only the type and name; asking for the details, with a
				// 10000 ms timeout, runs on its own thread so the callback returns at once, and
				// the details arrive later through serviceResolved.
				@Override
				public void serviceAdded(ServiceEvent event) {
					new Thread () {
		                public void run() {
		                	jmdns.requestServiceInfo(event.getType(), event.getName(), 10000);
		                }
		            }.start();		                
		            mHandler.post(new Runnable(){
    					public void run(){
    						updateServerList();
    					}
    				});
				}
    		});
    	       
    	      } catch (Exception e) {
    	        e.printStackTrace();
    	      }
		}
	}
	
	public void resolveTheService(ServiceEvent event){
		// Same detail request as in serviceAdded with a 5000 ms timeout, but it runs on the
		// caller's thread.
		jmdns.requestServiceInfo(event.getType(), event.getName(), 5000);
	}
	
	// Notify Methods
	private void notifyUser(String msg){
	}
	
	@Override
	protected void onStart() {
		// super.onStart runs first, before discovery starts again.
		super.onStart();
		// discovery stopped with the activity: the Follow tab, if shown, finds the groups again
		if(findViewById(R.id.followview).getVisibility() == View.VISIBLE){
			setUpGroupListener();
		}
	}
	
	@Override
	protected void onStop() {
		// Stopping discovery removes the listener, unregisters and closes JmDNS, and clears both
		// server lists, so the follow list is empty until groups are found again; the lock is
		// released after JmDNS is closed.
		try {
			if(mGoogleTracker != null){
				mGoogleTracker.stopSession();
			}
			if (jmdns != null) {
	               if (listener != null) {
	            	   jmdns.removeServiceListener(type, listener);
	            	   listener = null;
	               }
	               jmdns.unregisterAllServices();
	               try {
	            	   jmdns.close();
	               } catch (IOException e) {
	            	   e.printStackTrace();
	               }
	               jmdns = null;
	               mConnected = false;
	               mListeningForGroups = false;
	               mServerObjects.clear();
	               mServerStrings.clear();
	               updateServerList();
	            }
			if(lock != null) {
				lock.release();
				lock = null;
			}
		} catch (Exception e) {
			// Any failure during cleanup is printed so that super.onStop still runs.
			e.printStackTrace();
		}
		
		// Cleanup activity
        super.onStop();
    }
	
	
	
	/**
	 * Reads the cached discussionlist.xml from internal storage into mDiscussionList; a missing or
	 * unreadable file returns with the list unchanged.
	 */
	private void parseDiscussionListXML(){
		Document doc = null ;
		// Create an instance of DocumentBuilderFactory
	    DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	    // Refuse external entities where the parser supports it
	    try {
	    	// Turns off external general and parameter entities; a parser without these features
	    	// prints the exception and parsing goes on with its defaults.
	    	dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
	    	dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
	    }
	    try {
	        // Use the DocumentBuilderFactory to create a DocumentBuilder.
	        DocumentBuilder db = dbf.newDocumentBuilder();
	        try {
	        	File theXMLFile = new File(getApplicationContext().getFilesDir().getPath()+ "/" +  "discussionlist.xml");
	        	if(theXMLFile.exists()){
		        	// Use the DocumentBuilder to parse the XML input
		            doc  = db.parse(new FileInputStream(getApplicationContext().getFilesDir().getPath()+ "/" +  "discussionlist.xml"));
	        	}else{
	        		return;
	        	}
	        } catch (IOException e) {
	        	e.printStackTrace();
			}
	    } catch (ParserConfigurationException e) {
	    	e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		}
	    // doc stays null after any parse failure, so the list keeps what it had.
	    if(doc == null){
	    	return;
	    }
	    
	    // Access the parsed XML document using the familiar DOM Document interface
	    doc.getDocumentElement().normalize();
	    NodeList itemNodes = doc.getElementsByTagName("discussion");
	    // The list is cleared only when the file has at least one discussion element, so an empty
	    // file keeps the old entries.
	    if(itemNodes.getLength() > 0){
	    	mDiscussionList.clear();
	    }
	    // Use DOM functions on the Document
	    for (int i = 0; i < itemNodes.getLength(); i++) {
	    	Node itemNode = itemNodes.item(i);
	        // Only element nodes are read; each must have the presentationName, fileName,
	        // discussionType, bookTitle, author and date children, each with text.
	        if (itemNode.getNodeType() == Node.ELEMENT_NODE) {
	          // Get the required data items from the XML document
	          Element itemElement = (Element)itemNode;
	          
	          HashMap<String, String> map = new HashMap<String, String>();
	          map.put("presentationName", itemElement.getElementsByTagName("presentationName").item(0).getFirstChild().getNodeValue());
	          map.put("fileName", itemElement.getElementsByTagName("fileName").item(0).getFirstChild().getNodeValue());
	          map.put("discussionType", itemElement.getElementsByTagName("discussionType").item(0).getFirstChild().getNodeValue());
	          try{
		          String imagename = itemElement.getElementsByTagName("discussionImage").item(0).getFirstChild().getNodeValue();
		          // For a full address, File.getName keeps the text after the last slash, so an
		          // address ending in "cover.jpg" is stored as "cover.jpg"; a missing local copy
		          // is downloaded under that name.
		          if(imagename.startsWith("http")){
		        	  File fullimageFile = new File(imagename);
		        	  map.put("discussionImage", fullimageFile.getName());
		        	  if(!new File(getApplicationContext().getFilesDir().getPath()+ "/" + fullimageFile.getName()).exists() && fullimageFile.getName().length()>0){
		        		  // The ".jpg" type makes onPostExecute call updateCoverflow once the
		        		  // image is saved, so the cover appears without a restart.
		        		  new DownloadFeedTask().execute(imagename,fullimageFile.getName(),".jpg");
		        	  } 
		          }else{
		        	  // A bare image name is fetched from the publisher's images folder when no
		        	  // local copy exists.
		        	  map.put("discussionImage", itemElement.getElementsByTagName("discussionImage").item(0).getFirstChild().getNodeValue());
		        	  if(!new File(getApplicationContext().getFilesDir().getPath()+ "/" + imagename).exists() && imagename.length()>0){
		        		  new DownloadFeedTask().execute("http://www.publisher.example/discussions/images/" + imagename,imagename,".jpg");
		        	  }
		          }
		      }catch(DOMException | NullPointerException exc){
		    	  // A missing discussionImage element or an empty one gives an empty name, which
		    	  // getView shows as the black background.
		    	  map.put("discussionImage", "");		    	  
		      }
	          map.put("bookTitle", itemElement.getElementsByTagName("bookTitle").item(0).getFirstChild().getNodeValue());
	          map.put("author", itemElement.getElementsByTagName("author").item(0).getFirstChild().getNodeValue());
	          map.put("date", itemElement.getElementsByTagName("date").item(0).getFirstChild().getNodeValue());
	          // matches needs the whole value to fit the pattern, so only entries whose type is
	          // exactly this label are kept; the others are parsed and dropped.
	          if(itemElement.getElementsByTagName("discussionType").item(0).getFirstChild().getNodeValue().matches("Pure Enjoyment")){
	        	  mDiscussionList.add(map);
	          }
	        }
	    }
	}
	
	private void unzipFileAfterDownload(String filename){
		// Runs on the UI thread after every archive download; it dismisses the dialog and clears
		// mDownloadTask so that a new download can start.
		mDownloadProgressBar.dismiss();
		mDownloadTask = null;
		
		updateCoverflowImages();
		
		// "incomplete.zip" is the marker for a cancelled or failed download, so there is nothing
		// to unzip and no screen opens.
		if(!filename.matches("incomplete.zip")){
			// unzip the file
			Decompress d = new Decompress(filename);
			d.unzip();
			
			// hand off to respective sections
			if(mLeaderSelected){
				Intent i = new Intent(getApplicationContext(), SlideScreen.class);
		   		i.putExtra("discussion", filename.replace(".zip",""));
		   		startActivityForResult(i, ACTIVITY_SHOWSLIDE);
			}else{
				Intent i = new Intent(getApplicationContext(), FollowScreen.class);
	    		i.putExtra("discussion", filename.replace(".zip",""));
	    		i.putExtra("chapter", 1);
	    		i.putExtra("hostname", mSelectedServerHost);
	    		i.putExtra("hostaddress", mSelectedServerAddress);
	    		i.putExtra("hostport", mSelectedServerPort);
	    		startActivityForResult(i, ACTIVITY_SHOWFOLLOW);
			}		
		}
		
	}
	
	// On Click Methods
	public void onClick(View v) {
		// The clicked view's tag selects the action, so every view wired to this listener needs a
		// String tag.
		String theTag = (String) v.getTag();
		
		// load the approriate activity
		if(theTag.matches("about")) {
			// Launch a web page or webview for Pure Enjoyment
			Intent i = new Intent(getApplicationContext(), BrowserScreen.class);
			ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(CONNECTIVITY_SERVICE);
			// With a connected network the about screen loads the publisher's page; otherwise it
			// shows a short inline HTML page.
			if (connectivityManager.getActiveNetworkInfo() != null) {
				if(connectivityManager.getActiveNetworkInfo().isConnected()){
					i.putExtra("htmlText", "http://www.publisher.example/DiscussionPresenter");
				}
				else{
					i.putExtra("htmlText", "<html><body>About Pure Enjoyment</body></html>");
				}
			}
			else{
				i.putExtra("htmlText", "<html><body>About Pure Enjoyment</body></html>");
			}
			i.putExtra("title", "Pure Enjoyment");
			startActivityForResult(i, ACTIVITY_ABOUT);
		}else{
			
			// Launch web view stuff. 
			Intent i = new Intent(getApplicationContext(), NewsListing.class);
			// Any tag other than "about" is passed on as the feed name for NewsListing.
			i.putExtra("feed", theTag);
			startActivityForResult(i, ACTIVITY_SHOWNEWS);
		}
    }
	
	/*================================================================================
	 * 		Download Methods
	================================================================================*/	
	// Open an HTTP GET connection; the stream is null unless the response is OK
	private InputStream OpenHttpConnection(String urlString) throws IOException{
		// Only HTTP connections are accepted; any failure while connecting becomes an IOException
		// saying "Error connecting", and a response other than 200 returns null, which DownloadXML
		// turns into "".
		InputStream in = null;
		int response = -1;
		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();
		
		if (!(conn instanceof HttpURLConnection)){
			throw new IOException("Not an HTTP connection");
		}
		
		try{
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			// Only the connect step has a timeout, 5000 ms; reading has none.
			httpConn.setConnectTimeout(5000);
			httpConn.connect();
			response = httpConn.getResponseCode();
			if (response == HttpURLConnection.HTTP_OK){
				in = httpConn.getInputStream();
			}
		}
		catch (Exception ex){
			throw new IOException("Error connecting");
		}
		return in;
	}
	
	/**
	 * Downloads the list, the feeds and the cover images; the arguments are address, local name
	 * and a type string that is returned on success and chooses what onPostExecute does.
	 */
	private class DownloadFeedTask extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... url) {
			return DownloadXML(url[0],url[1],url[2]);
		}
		
		/**
		 * Called directly from the download loop; it takes a single Integer and feeds the shared
		 * dialog.
		 */
		protected void onProgressUpdate(Integer progress) {
			mDownloadProgressBar.setProgress(progress);
		}
		
		@Override
		protected void onPostExecute(String result){
			if(result != null){
					if(result.endsWith(".zip")){										  
						mHandler.post(new Runnable(){
							public void run(){
								unzipFileAfterDownload(result);
							}
						});
				  }else if(result.matches("discussion_list") || result.endsWith(".jpg")){
					  mHandler.post(new Runnable(){
							public void run(){
								updateCoverflow();
							}
						});
				  }else if(result.matches("news")){
					  
				  }
			}
		}	  
		
		private String DownloadXML(String url, String filename, String filetype) {
			try {
	            // A ".zip" name is saved into the data folder with progress updates and returns
	            // the file name; any other name is saved into internal storage and returns the
	            // type string.
	            if(filename.endsWith(".zip")){
	            	
	            	
	            	// Open a connection to that URL.
 	               URL theurl = new URL(url);
 	               URLConnection conexion = theurl.openConnection();
 	               conexion.setAllowUserInteraction(false);
 	               conexion.setConnectTimeout(5000);
 	               conexion.connect();
 	               // used for the 0-100% progress bar
 	               int lengthOfFile = conexion.getContentLength();
 	 
 	               // Define InputStreams to read from the URLConnection.
 	               InputStream in = new BufferedInputStream(theurl.openStream());   
 	               FileOutputStream f = new FileOutputStream(new File(mDataLocation, filename));
 	 
 	               byte data[] = new byte[1024];
 	               long total = 0;
 	 
 	               // Read bytes to the Buffer until there is nothing more to read(-1).
 	               int len1 = 0;
 	               while ((len1 = in.read(data)) != -1) {
					// Progress is taken before the chunk is added, so with a length of 2048 the
					// first chunk reports 0 and the second 50, and the last value stays under 100.
					onProgressUpdate((int) ((total * 100) / lengthOfFile));
					f.write(data, 0, len1);
					total += len1;
 	               }
 	               f.close();
	                return filename;
	            }else{
	            	// A response other than 200 gives a null stream, so nothing is written and ""
	            	// is returned.
	            	InputStream in = OpenHttpConnection(url);
	            	if(in == null){
	            		return "";
	            	}
	            	FileOutputStream f = new FileOutputStream(new File(getApplicationContext().getFilesDir().getPath(),filename));
	            	byte[] buffer = new byte[1024];
	                int len1 = 0;
	                // The loop stops at the first read of zero or fewer bytes, that is at the end
	                // of the stream.
	                while ((len1 = in.read(buffer)) > 0) {
	                    f.write(buffer,0, len1);
	                }
	                f.close();
	                in.close();
	                return filetype;
	            }
	        } catch (IOException e1) {
	            e1.printStackTrace();
	        }
	        return "";
	    }
	}
	
	/**
	 * Downloads one presentation archive into the data folder with progress and cancellation; the
	 * arguments are address, local name and a type string that DownloadFile ignores.
	 */
	private class DownloadZipTask extends AsyncTask<String, Integer, String>{
		@Override
		protected String doInBackground(String... url) {
			String aStr = DownloadFile(url[0],url[1],url[2]);
			// a cancelled or failed download still has to close the progress dialog
	    	if(aStr.matches("incomplete.zip")){							  
				mHandler.post(new Runnable(){
					public void run(){
						unzipFileAfterDownload("incomplete.zip");
					}
				});
		  }
			return aStr;
		}
		
		protected void onProgressUpdate(Integer progress) {
			mDownloadProgressBar.setProgress(progress);
		}
		
		@Override
		protected void onPostExecute(String result){
			if(result != null){
				// A real file name goes on to be unpacked; the marker also ends in ".zip" and
				// takes the same path.
				if(result.endsWith(".zip")){									  
					mHandler.post(new Runnable(){
						public void run(){
							unzipFileAfterDownload(result);
						}
					});
				}
			}
		}	  
		
		/**
		 * Copies the response to the data folder in 1024-byte chunks and checks isCancelled after
		 * each one; a cancel closes both streams, leaves the partial file for the Cancel button to
		 * delete, and returns the marker.
		 */
		private String DownloadFile(String url, String filename, String filetype) {
			try {
	            	
					// Open a connection to that URL.
					URL theurl = new URL(url);
					URLConnection conexion = theurl.openConnection();
					conexion.setAllowUserInteraction(false);
					conexion.setConnectTimeout(5000);
					conexion.connect();
					// used for the 0-100% progress bar
					int lengthOfFile = conexion.getContentLength();
					
					// Define InputStreams to read from the URLConnection.
					InputStream in = new BufferedInputStream(theurl.openStream());   
					FileOutputStream f = new FileOutputStream(new File(mDataLocation, filename));
					
					byte data[] = new byte[1024];
					long total = 0;
					
					// Read bytes to the Buffer until there is nothing more to read(-1).
					int len1 = 0;
					while ((len1 = in.read(data)) != -1) {
						// Progress is the bytes received before this chunk as a percentage of the
						// announced length: 512 KB of a 1024 KB archive reports 50.
						onProgressUpdate((int) ((total * 100) / lengthOfFile));
						f.write(data, 0, len1);
						total += len1;
						if(isCancelled()){
							f.close();
							in.close();
							return "incomplete.zip";
						}
					}
					f.close();
					in.close();
	            	
	            	

	                return filename;
	        } catch (IOException e1) {
	            e1.printStackTrace();
	            // After an I/O error the partial file is deleted, so a broken archive is not taken
	            // for a finished one on the next tap.
	            new File(mDataLocation, filename).delete();
	        }
	        return "incomplete.zip";
	    }
	}
	
	/**
	 * Copies until read returns -1 and closes neither stream, so callers close them; on a
	 * ZipInputStream it copies only the current entry.
	 */
	private void copyFile(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[1024];
		int read;
		while((read = in.read(buffer)) != -1){
			out.write(buffer, 0, read);
		}
	}
	
	/**
	 * Wraps the text in a Bundle under the key "data" and sends it to handler, where it is handled
	 * on the thread that created the activity.
	 */
	private void sendMessage(String text){
		Message msg = new Message();
		Bundle bundle = new Bundle();
		bundle.putString("data", text);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
}
