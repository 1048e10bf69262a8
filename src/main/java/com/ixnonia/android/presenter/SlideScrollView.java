/*
 * A horizontal slide carousel that builds one child view per slide description map inside a single
 * LinearLayout tagged "wrapper", sizing every slide from the screen dimensions passed to
 * setFeatureItems. Text and verse slides become TextViews, image slides are decoded from files
 * under a data directory chosen by the constructors, and video slides show a placeholder icon.
 * Touches go first to a GestureDetector whose fling handler steps mActiveFeature one slide left or
 * right; otherwise, on release, the view snaps to the slide nearest the scroll position. Scroll
 * changes, and taps while in shrunk mode, are forwarded to optional listeners.
 */
package com.ixnonia.android.presenter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.util.AttributeSet;
import android.util.Log;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.VideoView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

public class SlideScrollView extends HorizontalScrollView {
	
	/**
	 * A VideoView that measures itself at the width and height given to its first constructor; the
	 * AttributeSet constructor leaves both at 0, so such an instance measures to 0 by 0.
	 */
	public class VideoSlidePlayer extends VideoView
	{

		private int width;
		private int height;
		public VideoSlidePlayer(Context context,int width,int height) {
			super(context);
			this.width=width;
			this.height=height;
		}
		public VideoSlidePlayer(Context context, AttributeSet attrs) {
			super(context, attrs);
		}

		/**
		 * The measure specs from the parent are ignored, so layout constraints cannot resize this
		 * view.
		 */
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		    setMeasuredDimension(width, height);
		}
	}
	
	/**
	 * Called for every scroll change, after the superclass has handled it.
	 */
	public interface ScrollViewListener {

	    void onScrollChanged(SlideScrollView scrollView,
	                         int x, int y, int oldx, int oldy);

	}
	
	/**
	 * Receives mActiveFeature as the slide index, and only while mInShrunkMode is true.
	 */
	public interface SlideTapListener {

	    void onSlideTapped(SlideScrollView scrollView,int slideIndex);

	}
	
	/**
	 * Slide descriptions; the keys read are slideType, background, text, book, chapter, verse,
	 * image and backgroundColor.
	 */
	private List<HashMap<String,String>> mItems = new ArrayList<HashMap<String,String>>();
	/**
	 * Index of the slide the view last snapped or flung to; slide i sits at x = i * mScreenWidth.
	 */
	private int mActiveFeature = 0;
	private GestureDetector mGestureDetector;
	/**
	 * A fling counts as a swipe only with more than 5 px of horizontal travel and more than 300
	 * px/s horizontal speed.
	 */
	private static final int SWIPE_MIN_DISTANCE = 5;
	private static final int SWIPE_THRESHOLD_VELOCITY = 300;
	private String mUniqueID;
	/**
	 * Holds the adjusted slide height computed in setFeatureItems, not the raw screen height.
	 */
	private int mScreenHeight;
	private int mScreenWidth;
	private ScrollViewListener scrollViewListener = null;
	private SlideTapListener slideTapListener = null;
	private boolean mInShrunkMode = false;
	/**
	 * The position of a name in this list is sent to the verse database as the book number, so
	 * "Gen" becomes "0"; a name not in the list gives -1.
	 */
	private ArrayList<String> mShortBookNamesList = new ArrayList<String>(Arrays.asList("Gen","Exo","Lev","Num","Deut","Jos","Judg","Ruth","1 Sam","2 Sam","1 Kgs","2 Kgs","1 Chr","2 Chr","Ezra","Neh","Esth","Job","Psa","Prov","Eccl","Song","Isa","Jer","Lam","Eze","Dan","Hos","Joel","Amos","Obad","Jonah","Mic","Nah","Hab","Zeph","Hag","Zech","Mal","Matt","Mark","Luke","John","Acts","Rom","1 Cor","2 Cor","Gal","Eph","Phil","Col","1 Thes","2 Thes","1 Tim","2 Tim","Titus","Philem","Heb","James","1 Pet","2 Pet","1 Jn","2 Jn","3 Jn","Jude","Rev"));
	private String mDataLocation;
	

	/**
	 * Each of the three constructors tries to create the folder on external storage and falls back
	 * to the app's private files directory only if the folder still does not exist afterwards.
	 */
	public SlideScrollView(Context context) {
		super(context);
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment");
		if (!folder.exists()) {
			folder.mkdir();
		}

		if (!folder.exists()) {
			mDataLocation = context.getFilesDir().getPath();
		} else {
			mDataLocation = Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment";
		}
	}
	public SlideScrollView(Context context, AttributeSet attrs) {
		super(context, attrs);
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment");
		if (!folder.exists()) {
			folder.mkdir();
		}

		if (!folder.exists()) {
			mDataLocation = context.getFilesDir().getPath();
		} else {
			mDataLocation = Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment";
		}
	}
	public SlideScrollView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		File folder = new File(Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment");
		if (!folder.exists()) {
			folder.mkdir();
		}

		if (!folder.exists()) {
			mDataLocation = context.getFilesDir().getPath();
		} else {
			mDataLocation = Environment.getExternalStorageDirectory().getPath() + "/pureenjoyment";
		}
	}
	
	public void setScrollViewListener(ScrollViewListener scrollViewListener) {
	    this.scrollViewListener = scrollViewListener;
	}
	public void setSlideTapListener(SlideTapListener slideTapListener) {
	    this.slideTapListener = slideTapListener;
	}
	
	@Override
	protected void onScrollChanged(int x, int y, int oldx, int oldy) {
	    super.onScrollChanged(x, y, oldx, oldy);
	    if (scrollViewListener != null) {
	        scrollViewListener.onScrollChanged(this, x, y, oldx, oldy);
	    }
	}
	/**
	 * Scrolls to an explicit x offset without updating mActiveFeature, so a later fling steps from
	 * the old index.
	 */
	public void ScrollSlideToXPosition(int xpos,int index)
	{
		this.smoothScrollTo(xpos, 0);
		playVideoForSlide(index);
		
	}
	
	@Override
	protected void onFinishInflate() {
	    super.onFinishInflate();
	  
	}

	/**
	 * mItems is non-empty only after setFeatureItems, which creates the wrapper, so the lookup
	 * succeeds; mItems itself keeps its entries.
	 */
	public void RemoveSlidesFromScrollview()
	{
		if (mItems.size() > 0)
		{
			LinearLayout wrapper = (LinearLayout) findViewWithTag("wrapper");
			wrapper.removeAllViews();
		}
	}
	
	public void ReturnSlidesToNormalMode()
	{
		mInShrunkMode = false;
	}
	
	/**
	 * Only sets the flag that lets single taps reach the tap listener.
	 */
	public void ShrinkSlidesForFilmstrip(int width,int height)
	{
		mInShrunkMode = true;
	}
	
	
	public void playVideoForSlide(int index)
	{
		LinearLayout wrapper = (LinearLayout) findViewWithTag("wrapper");
	}
	
	
	/**
	 * For the video slide at the requested index, the child view at that position is shown and
	 * started; every other video slide is paused if playing and hidden. Any failure, such as a
	 * child of another type, is printed and the loop continues.
	 */
	public void playVideoForSlideOld(int index)
	{
		for(int i=0;i<mItems.size();i++)
		{
			String slideType = mItems.get(i).get("slideType");
			
			if (slideType.matches("video") && index == i)
			{
				LinearLayout wrapper = (LinearLayout) findViewWithTag("wrapper");
				try
				{
					VideoSlidePlayer videoView = (VideoSlidePlayer)wrapper.getChildAt(index);
					videoView.setVisibility(View.VISIBLE);
					if (videoView.isPlaying())
					{
						videoView.start();
					}
					else
					{
						videoView.start();
					}
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
			else if (slideType.matches("video"))
			{
				LinearLayout wrapper = (LinearLayout) findViewWithTag("wrapper");
				try
				{
					VideoSlidePlayer videoView = (VideoSlidePlayer)wrapper.getChildAt(i);
					if (videoView.isPlaying())
					{
						videoView.pause();
					}
					videoView.setVisibility(View.INVISIBLE);
				}
				catch(Exception ex)
				{
					ex.printStackTrace();
				}
			}
		}
	}
	
	/**
	 * The path joins uniqueID and background with no separator, so uniqueID "abc" and background
	 * "bg.png" give mDataLocation + "/abcbg.png"; the length check stops an empty background from
	 * using the bare prefix path.
	 */
	private void addBackgroundToSlide(String background,View view)
	{
		File imgFile = new File(mDataLocation + "/" + mUniqueID + background);
		if (imgFile.exists() && background.length() > 0)
		{
			view.setBackgroundDrawable(Drawable.createFromPath(mDataLocation + "/" + mUniqueID + background));
		}
	}
	/**
	 * Appends one child per item to the wrapper, so calling this again without
	 * RemoveSlidesFromScrollview leaves earlier slides in place. Slide height is the screen height
	 * minus a margin: on a 1280x800 screen it is 570 on the leader screen and 720 otherwise.
	 */
	public void setFeatureItems(List<HashMap<String,String>> items,String uniqueID,int screenWidth,int screenHeight,boolean onLeaderScreen) {
		int internalWidth = screenWidth;
		int internalHeight;
		LinearLayout internalWrapper = (LinearLayout) findViewWithTag("wrapper");
		if (internalWrapper == null)
		{
			internalWrapper = new LinearLayout(getContext());
			internalWrapper.setLayoutParams(new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT));    
			internalWrapper.setOrientation(LinearLayout.HORIZONTAL);
			internalWrapper.setTag("wrapper");
			addView(internalWrapper);
		}
		if (onLeaderScreen)
		{
			if (screenWidth > 1000)
			{
				internalHeight = screenHeight - 230;
			}
			else
			{
				internalHeight = screenHeight - 100;
			}
		}
		else
		{
			if (screenWidth > 1000)
			{
				internalHeight = screenHeight -80;
			}
			else
			{
				internalHeight = screenHeight - 40;
			}
		}
		mUniqueID = uniqueID;
		mScreenWidth = screenWidth;
		mScreenHeight = internalHeight;
		mItems = items;
		// slideType must be present in every map, since matches is called on it; the patterns are
		// plain words, so matches behaves like equals here.
		for (int i = 0; i < items.size(); i++) {
			HashMap<String,String> currentMap = items.get(i);
			String slideType = currentMap.get("slideType");
			String background = currentMap.get("background");
			if (slideType.matches("text"))
			{
				String slideText = currentMap.get("text");
				TextView tTextView = new TextView(getContext());
				tTextView.setText(slideText);
				tTextView.setTextColor(Color.rgb(0, 0, 0));
			
				// The view id is the item index even when earlier image items added no child, so
				// ids and child positions can differ.
				tTextView.setId(i);
				if (mScreenWidth > 1000)
				{
					tTextView.setTextSize(28f);
				}
				else
				{
					tTextView.setTextSize(24f);
				}
				
				tTextView.setGravity(Gravity.CENTER);
				tTextView.offsetTopAndBottom(0);
				FrameLayout.LayoutParams aParams = new FrameLayout.LayoutParams(internalWidth, internalHeight);
			
				aParams.topMargin = 0;
				tTextView.setLayoutParams(aParams);
				tTextView.setPadding(25, 10, 25, 10);
				addBackgroundToSlide(background,tTextView);
				internalWrapper.addView(tTextView,internalWidth,internalHeight);
				
			}
			else if (slideType.matches("bibleVerse"))
			{
				TextView tTextView = new TextView(getContext());
				// indexOf needs the exact abbreviation, including spacing such as "1 Sam".
				int bookindex = mShortBookNamesList.indexOf(currentMap.get("book"));
				// A database adapter is opened for each verse slide and closed right after the
				// fetch.
				BibleDbAdapter bibleDatabase = new BibleDbAdapter(getContext(),"HCSB");
				String bibleText = bibleDatabase.fetchChapter(Integer.toString(bookindex),currentMap.get("chapter"),currentMap.get("verse"));
				bibleDatabase.close();
				tTextView.setText(bibleText);
				tTextView.setTextColor(Color.rgb(0, 0, 0));
				tTextView.setWidth(internalWidth);
				if (mScreenWidth > 1000)
				{
					tTextView.setTextSize(28f);
				}
				else
				{
					tTextView.setTextSize(24f);
				}
				tTextView.setPadding(25, 10, 25, 10);
				tTextView.setGravity(Gravity.CENTER);
				tTextView.setId(i);
				tTextView.setLayoutParams(new FrameLayout.LayoutParams(internalWidth, internalHeight));
				addBackgroundToSlide(background,tTextView);
				internalWrapper.addView(tTextView,internalWidth,internalHeight);
			}
			else if (slideType.matches("image"))
			{
				String slideImage = currentMap.get("image");
				File imgFile = new File(mDataLocation + "/" + uniqueID + slideImage);
				
				// When the image file is missing, no child is added, so every later child sits one
				// position earlier than its item index.
				if (imgFile.exists()) {
					
					ImageView myImage = new ImageView(getContext());

					// Decoded against the adjusted slide height, not the raw screen height.
					myImage.setImageBitmap(decodeFile(imgFile,mScreenWidth,mScreenHeight));
					myImage.setMaxWidth(internalWidth);
					myImage.setScaleType(ImageView.ScaleType.FIT_XY);
					// Width is fixed to one slide; with adjustViewBounds the height follows the
					// bitmap's aspect ratio.
					LayoutParams params = new LayoutParams(internalWidth,
							LayoutParams.WRAP_CONTENT);

					myImage.setLayoutParams(params);
					myImage.setAdjustViewBounds(true);
					
					myImage.setId(i);
					addBackgroundToSlide(background,myImage);
					
					internalWrapper.addView(myImage);
				
					// backgroundColor must be present for image slides. It is applied after
					// addBackgroundToSlide, so a recognised color replaces any background
					// drawable, while an unknown name leaves the drawable.
					String backgroundColor = currentMap.get("backgroundColor");			
					if (backgroundColor.length() > 0) {
						if (backgroundColor.matches("black")) {
							myImage.setBackgroundColor(Color.rgb(0, 0, 0));
						} else if (backgroundColor.matches("blue")) {
							myImage.setBackgroundColor(Color.rgb(0, 0, 255));
						} else if (backgroundColor.matches("red")) {
							myImage.setBackgroundColor(Color.rgb(255, 0, 0));
						} else if (backgroundColor.matches("green")) {
							myImage.setBackgroundColor(Color.rgb(0, 255, 0));
						}
					}
				}
			}
			else if (slideType.matches("video"))
			{
				// Video slides show a placeholder icon
				ImageView videoView = new ImageView(getContext());
				videoView.setMaxWidth(internalWidth);
				videoView.setScaleType(ImageView.ScaleType.FIT_XY);

				LayoutParams params = new LayoutParams(internalWidth,
						LayoutParams.WRAP_CONTENT);

				videoView.setLayoutParams(params);
				videoView.setImageResource(R.drawable.video_icon);
				
				videoView.setAdjustViewBounds(true);
			    videoView.setId(i);
			    addBackgroundToSlide(background,videoView);
				internalWrapper.addView(videoView);
			}
			
		}
		
		// Let the gesture detector handle flings; otherwise snap to the nearest slide when the touch ends
		setOnTouchListener(new OnTouchListener() {
	        public boolean onTouch(View v, MotionEvent event) {
	            // A single tap is consumed by onSingleTapUp, which returns true, so taps do not
	            // snap; a fling below the thresholds falls through to the snap below.
	            if (mGestureDetector.onTouchEvent(event)) {
	                return true;
	            }
	            else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {

	            	     int scrollX = getScrollX();
	                     int featureWidth = mScreenWidth;
	                     // Rounds to the nearest slide: scrollX 1000 with width 800 gives (1000 +
	                     // 400) / 800 = 1, so the view snaps to x = 800.
	                     mActiveFeature = ((scrollX + (featureWidth/2))/featureWidth);
	                     
	                     smoothScrollTo(mActiveFeature*featureWidth, 0);
	                     
	                     playVideoForSlide(mActiveFeature);
	                     // Returning true keeps HorizontalScrollView from handling the release
	                     // itself, so its own fling does not compete with the snap.
	                     return true;
	             }
	            else {
	                return false;
	            }   
	        }
	    });
	    mGestureDetector = new GestureDetector(new SlideGestureListener());
		
	}
	/**
	 * Two passes over the file: the first reads only the image bounds, the second decodes with a
	 * power-of-two sample size. On an IOException the result stays null.
	 */
	private Bitmap decodeFile(File f,int width,int height){
		Bitmap b = null;
		try {
	    	//Decode image size
	        BitmapFactory.Options o = new BitmapFactory.Options();
	        o.inJustDecodeBounds = true;
	
	        FileInputStream fis = new FileInputStream(f);
	        BitmapFactory.decodeStream(fis, null, o);
	        fis.close();
	
	        int scale = 1;
	        if (o.outHeight > height || o.outWidth > width) {
	            // The exponent is the ratio of width to the larger image side, expressed in
	            // halvings and rounded: a 3200 px side with width 800 gives a ratio of 0.25, which
	            // is 2 halvings, so scale = 4. Height only decides whether scaling happens.
	            scale = (int)Math.pow(2, (int) Math.round(Math.log(width / (double) Math.max(o.outHeight, o.outWidth)) / Math.log(0.5)));
	        }
	
	        //Decode with inSampleSize
	        BitmapFactory.Options o2 = new BitmapFactory.Options();
	        o2.inSampleSize = scale;
	        FileInputStream fis1 = new FileInputStream(f);
	        b = BitmapFactory.decodeStream(fis1, null, o2);
	        fis1.close();
	    } catch (IOException e) {
	    }
	    return b;
	}
	
	private void slideTapped(int index)
	{
		if (slideTapListener != null) {
		    slideTapListener.onSlideTapped(this, index);
		}
	}
	
	class SlideGestureListener extends GestureDetector.SimpleOnGestureListener {
		@Override
		public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
				float velocityY) {
			try {
				// right to left swipe
				if (e1.getX() - e2.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = mScreenWidth;
					
					mActiveFeature = (mActiveFeature < (mItems.size() - 1)) ? mActiveFeature + 1: mItems.size() -1;
					
					smoothScrollTo(mActiveFeature*featureWidth, 0);
					playVideoForSlide(mActiveFeature);
					
					return true;
				} else if (e2.getX() - e1.getX() > SWIPE_MIN_DISTANCE
						&& Math.abs(velocityX) > SWIPE_THRESHOLD_VELOCITY) {
					int featureWidth = mScreenWidth;
					
					// The finger moving right means go back, clamped at 0.
					mActiveFeature = (mActiveFeature > 0)? mActiveFeature - 1:0;
					                                     
					smoothScrollTo(mActiveFeature*featureWidth, 0);
					
					playVideoForSlide(mActiveFeature);
					return true;
				}
			} catch (Exception e) {
				Log.e("Fling", "There was an error processing the Fling event:" + e.getMessage());
			}
			return false;
		}
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			// Always returns true, which marks the tap as consumed whether or not the listener is
			// called.
			if (mInShrunkMode)
			{
				Log.e("Tapped", "Slide was tapped:");
				slideTapped(mActiveFeature);
			}
			 return true;
		}
	}
}
