/*
 * Shows a presentation that a remote host drives over a socket. The activity connects to the host
 * named in the launch intent, and a reader thread passes each incoming line to update(). A welcome
 * or slide message picks a discussion folder, a chapter and a slide. parseChapterXML then reads
 * that folder's presentation.xml into mSlideList, one string map per slide, and the slide scroll
 * view is built from that list and scrolled to the slide. Any scroll, whether the host or the user
 * causes it, recomputes mCurrentSlideIndex and starts or stops the overlaid video. update() runs
 * on the reader thread, so it posts its view changes through mHandler.
 */
package com.ixnonia.android.presenter;

import android.app.Activity;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.Gallery;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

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
 * Acts as its own socket observer, click listener and scroll listener, so all three kinds of event
 * arrive in this one object and share its fields.
 */
public class FollowScreen extends Activity implements Observer, View.OnClickListener, SlideScrollView.ScrollViewListener {
	/**
	 * Name of the discussion folder under mDataLocation, prefixed to every media path; update()
	 * only accepts a name that resolves inside mDataLocation.
	 */
	String mDiscussion;
	/**
	 * Root folder that holds the discussion folders: the pureenjoyment folder on external storage,
	 * or the app's internal files folder if that folder could not be created.
	 */
	String mDataLocation;
	/**
	 * Chapter position passed to parseChapterXML; a slide message carrying a different chapter
	 * number triggers a full reload.
	 */
	int mChapter;
	/**
	 * Zero-based slide index, written by update() on the reader thread and by onScrollChanged on
	 * the UI thread, and read by playVideoForSlide.
	 */
	int mCurrentSlideIndex;
	/**
	 * Captured once in onCreate; onScrollChanged treats it as the width of one slide page.
	 */
	private int mDisplayWidth;
	private int mDisplayHeight;
	/**
	 * Created while the activity is constructed on the UI thread, so runnables posted to it from
	 * the reader thread run on the UI thread.
	 */
	private Handler mHandler = new Handler();
	private ImageView waitingview;
	private SlideScrollView mSlideView; // feature scroll view

	private Gallery mGallery;
	private RelativeLayout mMainWindow;
	private TextView mMainLabel;
	/**
	 * Overlaid on the slides and visible only while the current slide is a video slide.
	 */
	private VideoView mVideoView;
	
	String mHostAddress;
	int mHostPort;
	
	/**
	 * Opened on a background thread in onCreate and stays null if the connect fails; shared by the
	 * reader and sendCommandToServer, and closed in onStop.
	 */
	Socket client;
	/**
	 * Set by parseChapterXML to the chapter's background, or else the document's, with a leading
	 * slash unless empty, so it can be appended to the discussion folder path.
	 */
	String mPresentationBackground;
	
	/**
	 * One map per slide element in document order, keyed by "slideType" plus type-specific keys; a
	 * list index equals the slide index in host messages and in scroll positions.
	 */
	public List<HashMap<String,String>> mSlideList = new ArrayList<HashMap<String,String>>();	
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.follow_view);
        
        //init member variables
        mHostAddress = "";
        mHostPort = 0;
        mDiscussion = "";
        mChapter=0;
        mCurrentSlideIndex=0;
        
        //get host info passed in from intent
        Bundle extras=getIntent().getExtras();
        // Without extras, the discussion and the host endpoint keep the defaults set just above.
        if(extras != null){
        	mDiscussion = extras.getString("discussion");
        	extras.getString("hostname");
        	mHostAddress = extras.getString("hostaddress");
        	mHostPort = extras.getInt("hostport");
      }
      
      DisplayMetrics displaymetrics = new DisplayMetrics();
      getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
      mDisplayWidth = displaymetrics.widthPixels;
      mDisplayHeight = displaymetrics.heightPixels;
      
      //Create data storage folder, if we see SD card
      File topLevelDataLocation = new File(Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment");
      // mkdir is tried once, and the existence check is repeated so that a failed mkdir falls back
      // to internal storage.
      if(topLevelDataLocation.exists()==false) {topLevelDataLocation.mkdir();}
      if(topLevelDataLocation.exists()==false) {mDataLocation=getApplicationContext().getFilesDir().getPath();}
      else {mDataLocation=Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment";}
      
      waitingview = (ImageView)findViewById(R.id.waitingview);
      mMainLabel = (TextView)findViewById(R.id.mainlabel);
      mMainWindow = (RelativeLayout)findViewById(R.id.mainwindow);

	  //init scroll view
	  mSlideView = (SlideScrollView)findViewById(R.id.scrollView);
	  // Routes every scroll change into onScrollChanged, which keeps mCurrentSlideIndex in step
	  // with the visible page.
	  mSlideView.setScrollViewListener(this);

	  // The video view is built in code, centred and filling the main window, and kept GONE until
	  // a video slide is shown.
	  mVideoView = new VideoView(this);
	  mVideoView.setVisibility(View.GONE);
      RelativeLayout.LayoutParams videoLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
      videoLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
      mMainWindow.addView(mVideoView,videoLayoutParams);
      
      //Keep the screen on while in presentation view
      mMainWindow.setKeepScreenOn(true);

      //Create a socket connection to host, off the UI thread
      client = null;
      // Android does not allow network I/O on the main thread, so connecting, starting the reader
      // and sending the greeting happen on this thread, in that order.
      new Thread() {
	      public void run() {
		      try{
			      client = new Socket(mHostAddress, mHostPort);
		      }
		      catch(Exception ex)
		      {
		    	  ex.printStackTrace();
		      }
    	  
		      //Set up reader
		      ReadThread readThread=new ReadThread(client);
		      readThread.addObserver(FollowScreen.this);
		      Thread tRead = new Thread(readThread);
		      tRead.setPriority(Thread.MIN_PRIORITY);
		      tRead.start();
      
		      try
		      {
			   //send client "connected" message
		      PrintWriter outStream = new PrintWriter(client.getOutputStream(), true);
		      // The greeting reads client_connected:Android-<product>:Android; println adds a line
		      // separator after the explicit newline, so a blank line follows it.
		      outStream.println("client_connected:Android-"+Build.PRODUCT+":Android" + "\n");}
		      catch(Exception ex) {ex.printStackTrace();}
	      }
      }.start();
      
    }

    @Override
    public void onScrollChanged(SlideScrollView scrollView, int x, int y,
    		int oldx, int oldy) {

    	if(mSlideList.size()>0){
    		// Adding half a page before the integer division rounds to the nearest page: with
    		// width 800 and x 1300, (400+1300)/800 = 2, so the label shows Slide 3.
    		mCurrentSlideIndex = (mDisplayWidth/2 +x)/mDisplayWidth;
    		mMainLabel.setText("Slide "+(mCurrentSlideIndex+1)+" of "+mSlideList.size());
    		playVideoForSlide();
    	}
    }
  
    /**
     * Looks up the map at mCurrentSlideIndex, so the index must lie within mSlideList. For a video
     * slide, the scroll view turns black and the file at discussion folder plus src is shown,
     * seeked to its start time in milliseconds and started. Any other slide type stops playback,
     * hides the video and makes the scroll view background transparent again.
     */
    private void playVideoForSlide() {
    	HashMap<String,String> currentSlideData = mSlideList.get(mCurrentSlideIndex);
    	// matches() tests the whole string against the regex, so this is true only for exactly
    	// "video".
    	if(currentSlideData.get("slideType").matches("video")){
        	String videoURL = currentSlideData.get("video");
        	mSlideView.setBackgroundColor(Color.rgb(0, 0, 0));
        	mVideoView.setVisibility(View.VISIBLE);
        	mVideoView.setVideoPath(mDataLocation+"/"+mDiscussion+videoURL);
        	String startmSec = currentSlideData.get("start");
        	mVideoView.seekTo(Integer.parseInt(startmSec));
        	mVideoView.requestFocus();
        	mVideoView.start();	
    	}
    	else
    	{
    		mVideoView.stopPlayback();
    		mVideoView.setVisibility(View.GONE);
        	mSlideView.setBackgroundColor(Color.argb(0, 0, 0, 0));
    	}
    }
    
    /**
     * Parses the XML from input and appends one map per slide of the chosen chapter to mSlideList
     * without clearing it first; callers clear it when switching chapters. Returns false if
     * parsing failed, if the chapter has no child nodes, or if a chapterless document has no slide
     * elements. Returns true whenever the slide node list is non-empty.
     */
    private boolean parseChapterXML(InputStream input, int chapterIndex) {
    	Document doc = null;
    	DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
    	//Do not resolve external entities in the presentation file
    	try {
    		dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
    		dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
    	} catch (ParserConfigurationException e) {
    		e.printStackTrace();
    	}
    	DocumentBuilder db;
		try {
			 db = dbf.newDocumentBuilder();
    	// try-with-resources closes the caller's stream after parsing, including when parsing
    	// throws.
    	try (InputStream in = input) {
			doc = db.parse(in);
		} catch (IOException e) {
			e.printStackTrace();
		} 
    	}catch (ParserConfigurationException e) {
    		e.printStackTrace();
		} catch (SAXException e) {
    		e.printStackTrace();
		}
    	// Any configuration, parse or read error leaves doc null.
    	if (doc == null) {
    		return false;
    	}
    	doc.getDocumentElement().normalize();
    
    	mPresentationBackground = "";
    	// The document-level commonBackground is the default for every chapter.
    	if(doc.getDocumentElement().hasAttribute("commonBackground")==true){
    		mPresentationBackground = doc.getDocumentElement().getAttribute("commonBackground");
    	}
    	
    	NodeList listOfNodes = doc.getElementsByTagName("chapter");
    	 
    	NodeList listOfSlides = null;
    	String chapterBackground= mPresentationBackground;
    	// When chapter elements exist, chapterIndex picks one by position among all of them; its
    	// children are the slides, and its own commonBackground overrides the document value.
    	if(listOfNodes.getLength()>0){
    		if(listOfNodes.item(chapterIndex).hasChildNodes()==true){
    			listOfSlides = listOfNodes.item(chapterIndex).getChildNodes();
    			if(listOfNodes.item(chapterIndex).hasAttributes()==true){
    				try{
    					if(listOfNodes.item(chapterIndex).getAttributes().getNamedItem("commonBackground")!=null){
    						chapterBackground = listOfNodes.item(chapterIndex).getAttributes().getNamedItem("commonBackground").getNodeValue();};
    				} catch(DOMException domex){domex.printStackTrace();}
    			}
    		}
    	}
    	//If we have no chapter hierarchy (slides are at top level of document), no chapter support
    	else {listOfSlides = doc.getElementsByTagName("slide");}
    	// Backgrounds are normalised to begin with a slash so they can be appended to the folder
    	// path: "bg.jpg" becomes "/bg.jpg". An empty value stays empty so callers can test its
    	// length.
    	if(chapterBackground.startsWith("/")==false&&chapterBackground.length()>0){chapterBackground="/"+chapterBackground;}
    	// update() reads this after parsing to set the main window background.
    	mPresentationBackground = chapterBackground;
    	if (listOfSlides != null){
			if (listOfSlides.getLength() > 0) {
				for (int slide_counter = 0; slide_counter < listOfSlides.getLength(); slide_counter++) {
		    		Node currentSlide = listOfSlides.item(slide_counter);
		    		 
					// Whitespace text and comment nodes between slide tags are skipped, so only
					// element children become slides and take list indices.
					if (currentSlide.getNodeType() == Node.ELEMENT_NODE) {
						Element elem = (Element) currentSlide;
						// The type is chosen by the first of text, image, bibleVerse and video
						// found anywhere inside the element, tested in that order. An element with
						// none of them is still added as an empty map.
						HashMap<String, String> currentSlideData = new HashMap<String, String>();
						//Parse slide text
						if (elem.getElementsByTagName("text").getLength() > 0) {
							String font = "";
							String note = "";
							String background="";
							// getTextContent returns all text under the first text element, nested
							// tags included.
							String text = elem.getElementsByTagName("text").item(0).getTextContent();
							if(elem.getElementsByTagName("text").item(0).hasAttributes()==true){
								if(elem.getElementsByTagName("text").item(0).getAttributes().getNamedItem("font")!=null){
									font = elem.getElementsByTagName("text").item(0).getAttributes().getNamedItem("font").getNodeValue();};
							}
							if(elem.getElementsByTagName("note").getLength()>0){
								 note = elem.getElementsByTagName("note").item(0).getTextContent();
							}
							currentSlideData.put("slideType", "text");
							currentSlideData.put("text", text);
							currentSlideData.put("note", note);
							currentSlideData.put("font", font);
							// DOM getAttribute returns an empty string for a missing attribute, so
							// the length test is what decides whether the slide has its own
							// background.
							String slideBackground = elem.getAttribute("background");
							if (slideBackground != null && slideBackground.length() > 0) {
								background = elem.getAttribute("background");
							}
							if (background.startsWith("/") == false && background.length() > 0) {
								background = "/" + background;
							}
							currentSlideData.put("background", background);
							// Each slide keeps both its own background and the chapter background.
							currentSlideData.put("commonBackground", chapterBackground);	
						}
						//Parse slide image
						else if (elem.getElementsByTagName("image").getLength() > 0) {
							String src = "";
							String note = "";
							// Defaults to "100%" when the image has no maxScreenFill attribute.
							String maxScreenFill = "100%";
							String backgroundColor = "";
							String background = "";
							if(elem.getElementsByTagName("image").getLength() > 0){
								if(elem.getElementsByTagName("image").item(0).hasAttributes()==true){
									// src is read only when the image element has attributes. With
									// none, src stays empty and becomes "/" below, which resolves
									// to the discussion folder itself.
									src = elem.getElementsByTagName("image").item(0).getAttributes().getNamedItem("src").getNodeValue();
									if(elem.getElementsByTagName("image").item(0).getAttributes().getNamedItem("maxScreenFill")!=null){
										maxScreenFill = elem.getElementsByTagName("image").item(0).getAttributes().getNamedItem("maxScreenFill").getNodeValue();
									}
									if(elem.getElementsByTagName("image").item(0).getAttributes().getNamedItem("backgroundColor")!=null){
										backgroundColor = elem.getElementsByTagName("image").item(0).getAttributes().getNamedItem("backgroundColor").getNodeValue();
									}
								}
							}
							if(elem.getElementsByTagName("note").getLength()>0){
								note = elem.getElementsByTagName("note").item(0).getTextContent();
							}
							
							currentSlideData.put("slideType", "image");
							
							if(src.startsWith("/")==false){src="/"+src;}
							currentSlideData.put("image", src);
							currentSlideData.put("note", note);
							currentSlideData.put("fill", maxScreenFill);
							currentSlideData.put("backgroundColor", backgroundColor);
							String slideBackground = elem.getAttribute("background");
							if (slideBackground != null && slideBackground.length() > 0) {
								background = elem.getAttribute("background");
							}
							if (background.startsWith("/") == false && background.length() > 0) {
								background = "/" + background;
							}
							currentSlideData.put("background", background);
							currentSlideData.put("commonBackground", chapterBackground);							
						}
						//Parse slide bible verse
						else if (elem.getElementsByTagName("bibleVerse").getLength() > 0) {
							String note = "";
							// Used when the bibleVerse element has no translation attribute.
							String translation = "HCSB";
							String background = "";
							// book, chapter and verse are read without null checks, unlike
							// translation.
							String book = elem.getElementsByTagName("bibleVerse").item(0).getAttributes().getNamedItem("book").getNodeValue();
							String chapter = elem.getElementsByTagName("bibleVerse").item(0).getAttributes().getNamedItem("chapter").getNodeValue();
							String verse = elem.getElementsByTagName("bibleVerse").item(0).getAttributes().getNamedItem("verse").getNodeValue();
							if(elem.getElementsByTagName("bibleVerse").item(0).getAttributes().getNamedItem("translation")!=null){
								translation = elem.getElementsByTagName("bibleVerse").item(0).getAttributes().getNamedItem("translation").getNodeValue();
							}
							if(elem.getElementsByTagName("note").getLength()>0){
								note = elem.getElementsByTagName("note").item(0).getTextContent();
							}
							currentSlideData.put("slideType", "bibleVerse");
							currentSlideData.put("book", book);
							currentSlideData.put("note", note);
							currentSlideData.put("chapter", chapter);
							currentSlideData.put("verse", verse);
							currentSlideData.put("translation", translation);
							String slideBackground = elem.getAttribute("background");
							if (slideBackground != null && slideBackground.length() > 0) {
								background = elem.getAttribute("background");
							}
							if (background.startsWith("/") == false && background.length() > 0) {
								background = "/" + background;
							}
							currentSlideData.put("background", background);
							currentSlideData.put("commonBackground", chapterBackground);
						}
						//Parse slide video
						else if (elem.getElementsByTagName("video").getLength() > 0) {
							String src = "";
							String note = "";
							// startTime defaults to "0" so that playVideoForSlide's
							// Integer.parseInt gets a number; endTime defaults to empty.
							String timeStart = "0";
							String timeEnd = "";
							String background = "";
							if(elem.getElementsByTagName("video").getLength() > 0){
								if(elem.getElementsByTagName("video").item(0).hasAttributes()==true){
									src = elem.getElementsByTagName("video").item(0).getAttributes().getNamedItem("src").getNodeValue();
									if(elem.getElementsByTagName("video").item(0).getAttributes().getNamedItem("startTime")!=null){
										timeStart = elem.getElementsByTagName("video").item(0).getAttributes().getNamedItem("startTime").getNodeValue();
									}
									if(elem.getElementsByTagName("video").item(0).getAttributes().getNamedItem("endTime")!=null){
										timeEnd = elem.getElementsByTagName("video").item(0).getAttributes().getNamedItem("endTime").getNodeValue();
									}
								}
							}
							if(elem.getElementsByTagName("note").getLength()>0){
								note = elem.getElementsByTagName("note").item(0).getTextContent();
							}
							currentSlideData.put("slideType", "video");
							
							if(src.startsWith("/")==false){src="/"+src;}
							currentSlideData.put("video", src);
							currentSlideData.put("note", note);
							currentSlideData.put("start", timeStart);
							currentSlideData.put("end", timeEnd);
							String slideBackground = elem.getAttribute("background");
							if (slideBackground != null && slideBackground.length() > 0) {
								background = elem.getAttribute("background");
							}
							if (background.startsWith("/") == false && background.length() > 0) {
								background = "/" + background;
							}
							currentSlideData.put("background", background);
							currentSlideData.put("commonBackground", chapterBackground);							
							
						}
						//Add the slide data to the list
						mSlideList.add(currentSlideData);
					}
				}
				return true;
			} else {
				return false;
			}
		} else {
			return false;
		}
    }
    
    /**
     * Opens fileURL over HTTP and decodes the response body with BitmapFactory, then posts an
     * empty runnable to the UI handler; connection and read failures are printed.
     */
    void downloadFile(String fileURL) {
        URL myFileUrl =null;          
        try {
             myFileUrl= new URL(fileURL);
        } catch (MalformedURLException e) {
             e.printStackTrace();
        }
        try {
             HttpURLConnection conn= (HttpURLConnection)myFileUrl.openConnection();
             conn.setDoInput(true);
             conn.connect();
             
             conn.getContentLength();
             
             InputStream is = conn.getInputStream();
             
             BitmapFactory.decodeStream(is);
        	mHandler.post(new Runnable(){

				@Override
				public void run() {
				}
        	});
        } catch (IOException e) {
             e.printStackTrace();
        }
   }
    
   /**
    * Called on ReadThread's thread with each message; non-string arguments are ignored. Prefixes
    * and substrings are tested in a fixed order (welcome, slide, waiting, still there, quit), so
    * only the first match is handled. Every message except welcome is then answered with ECHO,
    * unrecognised ones included.
    */
   @Override
   public void update(Observable obj, Object arg) {
	//Incoming command from host
	//We assume this is a message and parse appropriately
	//This method runs on non-UI thread, so make sure UI elements updated via runnable
	
	if(!(arg instanceof String)) return;
	String message_str = (String)arg;
	if(message_str.startsWith("welcome:"))
	{
		//"welcome" message sent to self-identify
		sendCommandToServer("client_connected:Android:Android");
		
		// Expected form welcome:<discussion>:<chapter>:<slide>. For welcome:talk1:0:3 the
		// discussion is talk1, the chapter 0 and the zero-based slide 3.
		String[] slide_components=message_str.split(":");
		// The name is joined into file paths below, so one that resolves outside mDataLocation is
		// refused; discussion, chapter and slide then stay unchanged.
		if(!isInsideDataLocation(slide_components[1])) return;
		mDiscussion = slide_components[1];
		mChapter=Integer.parseInt(slide_components[2]);
		mCurrentSlideIndex=Integer.parseInt(slide_components[3]);

		//Load XML, set up content
		boolean setupDiscussion = false;
		try {
			// Parsing runs here on the reader thread; only the view setup is posted to the UI
			// thread.
			setupDiscussion = parseChapterXML(new FileInputStream(mDataLocation+"/"+mDiscussion+"/presentation.xml"), mChapter);
		} catch (FileNotFoundException e1) {
			e1.printStackTrace();
		}
		
		if(setupDiscussion==true){
	        //Set up scroll view to display slides
			mHandler.post(new Runnable(){
				public void run(){
					waitingview.setVisibility(View.GONE);
					try {

				        DisplayMetrics displaymetrics = new DisplayMetrics();
				        getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
			        	mSlideView.setFeatureItems(mSlideList, mDiscussion, displaymetrics.widthPixels, displaymetrics.heightPixels, false);
			        	// The scroll position is the slide index times the screen width, the same
			        	// page size onScrollChanged assumes.
			        	mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex*displaymetrics.widthPixels,mCurrentSlideIndex);
			        	mMainLabel.setText("Slide "+(mCurrentSlideIndex+1)+" of "+mSlideList.size());
				       
				        // The length test matters because an empty background would make this path
				        // the discussion folder itself, which exists.
				        File imgFile = new  File(mDataLocation+"/"+mDiscussion+mPresentationBackground);
				        if(imgFile.exists()&&mPresentationBackground.length()>0){
				        	mMainWindow.setBackgroundDrawable(Drawable.createFromPath(mDataLocation+"/"+mDiscussion+mPresentationBackground));
				        }
							
				        //Play video if the current slide is one
						playVideoForSlide();
					}
					catch(Exception ex)
					{
					   	ex.printStackTrace();
					}
				}
			});
	      }
		
 }
	else if(message_str.startsWith("slide"))
	{
		 // Expected form slide:<chapter>:<slide>. For slide:1:4 the chapter is 1, the zero-based
		 // index 4, and the label reads Slide 5.
		 String[] slide_components=message_str.split(":");
		 String chapNum=slide_components[1];
		 String slideNum=slide_components[2];
		 int slide=Integer.parseInt(slideNum)+1;
			
		 mCurrentSlideIndex=Integer.parseInt(slideNum);
		// Within the same chapter the slides are already built, so scrolling is enough; a
		// different chapter needs the list rebuilt.
		if(Integer.parseInt(chapNum)==mChapter)
		{
			mHandler.post(new Runnable(){
				public void run(){							
					waitingview.setVisibility(View.GONE);
					mMainLabel.setText("Slide "+slide+" of "+mSlideList.size());
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
					mSlideView.ScrollSlideToXPosition(Integer.parseInt(slideNum)*displaymetrics.widthPixels, Integer.parseInt(slideNum));
					playVideoForSlide();
				}
			});
		}
		else
		{
			mHandler.post(new Runnable(){
				public void run(){
					waitingview.setVisibility(View.GONE);
					DisplayMetrics displaymetrics = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(displaymetrics);
									    	        	
					// The chapter switch runs inside the posted runnable, so removing old slide
					// views, clearing and reparsing the list, and rebuilding all happen on the UI
					// thread. If parsing fails, the runnable returns and leaves the scroll view
					// and the list empty.
					mChapter = Integer.parseInt(chapNum);
					mCurrentSlideIndex = Integer.parseInt(slideNum);
					mSlideView.RemoveSlidesFromScrollview();
					mSlideList.clear();
					try {
						if(!parseChapterXML(new FileInputStream(mDataLocation+"/"+mDiscussion+"/presentation.xml"), mChapter)){
							return;
						}
					} catch (FileNotFoundException e1) {
						e1.printStackTrace();
					}
					        	
				   	        	
				    mSlideView.setFeatureItems(mSlideList, mDiscussion, displaymetrics.widthPixels, displaymetrics.heightPixels, false);
				    mSlideView.ScrollSlideToXPosition(mCurrentSlideIndex*displaymetrics.widthPixels,mCurrentSlideIndex);
					mMainLabel.setText("Slide "+(mCurrentSlideIndex+1)+" of "+mSlideList.size());
				   		
							
					        	File imgFile = new  File(mDataLocation+"/"+mDiscussion+mPresentationBackground);
					        	if(imgFile.exists()&&mPresentationBackground.length()>0){
					        		mMainWindow.setBackgroundDrawable(Drawable.createFromPath(mDataLocation+"/"+mDiscussion+mPresentationBackground));
					        	}
					        	playVideoForSlide();
					}
        });

		}
	}
	else if(message_str.startsWith("waiting"))
	{
		// Shows the waiting image over the slides until the next welcome or slide message hides
		// it.
		mHandler.post(new Runnable(){
			public void run()
			{ 	
				waitingview.setVisibility(View.VISIBLE);
			}
	    });
	}
	else if(message_str.contains("still there"))
	{
		//this is a keep-alive message to avoid network timeout - do nothing
	}
	else if(message_str.contains("quit"))
	{
		//quit message received from remote
		finish();
	}

	//ECHO the message back to host (except for the welcome message)
	if(!(message_str.startsWith("welcome:"))) sendCommandToServer("ECHO");
   }
    
   /**
    * Compares canonical paths so that ".." and symbolic links are resolved first. With base
    * /sdcard/pureenjoyment, "talk1" passes, while "../x" resolves to /sdcard/x and fails.
    * Appending the separator stops a sibling such as /sdcard/pureenjoymentX from matching the base
    * prefix. An IOException counts as outside.
    */
   private boolean isInsideDataLocation(String relativePath) {
	   try {
		   String base = new File(mDataLocation).getCanonicalPath();
		   String target = new File(mDataLocation, relativePath).getCanonicalPath();
		   return target.equals(base) || target.startsWith(base + File.separator);
	   } catch (IOException e) {
		   e.printStackTrace();
		   return false;
	   }
   }
    
   /**
    * Opens the URL's content as a stream and builds a Drawable from it under src_name; URL and I/O
    * errors propagate to the caller.
    */
   private Drawable drawable_from_url(String url, String src_name) throws java.net.MalformedURLException, java.io.IOException {
	    return Drawable.createFromStream(((java.io.InputStream)new java.net.URL(url).getContent()), src_name);
   }
   
   /**
    * Wraps the socket stream in a new auto-flushing writer for each command, so each call is sent
    * at once. Any failure is caught and printed, including the one raised when the socket was
    * never opened.
    */
   private void sendCommandToServer(String commandStr){
	   try{
				   PrintWriter outStream = new PrintWriter(client.getOutputStream(), true);
			       outStream.println(commandStr+"\n");	//send command string
	   }
	   catch(Exception ex){ex.printStackTrace();}
	   
   }   
   
   /**
    * Closes the socket only if it exists and is connected, then asks the runtime for a garbage
    * collection.
    */
   @Override
   protected void onStop(){
	  super.onStop();
	  if(client != null && client.isConnected())
	  {
		  try {client.close();} catch (IOException e) {e.printStackTrace();}
	  }
	  System.gc();
   }

   
	/**
	 * Video view that always measures at the fixed size given to its constructor, whatever its
	 * layout requests.
	 */
	public class VideoSlidePlayer extends VideoView {
		private int width;
		private int height;

		public VideoSlidePlayer(Context context, int width,int height) {
			super(context);
			this.width = width;
			this.height = height;

		}

		/**
		 * This constructor leaves width and height at 0, so onMeasure then reports a 0 by 0 view.
		 */
		public VideoSlidePlayer(Context context, AttributeSet attrs) {
			super(context, attrs);

		}

		/**
		 * Ignores both measure specs and reports the stored size directly.
		 */
		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
			setMeasuredDimension(width, height);
		}

	}


/**
 * Any click on a view registered with this listener closes the activity.
 */
@Override
public void onClick(View v) {

	finish();
	
}   
  
   
}
