/*
 * Shows one page in a WebView chosen by the "htmlText" intent extra. "about" or "help" builds a
 * built-in help page, a value starting with "http:" is loaded as a web address, and one starting
 * with "weights" loads a bundled asset page. Any other value is rendered as HTML markup.
 * JavaScript is enabled in every case, and nothing is loaded when the intent has no extras.
 */
package com.ixnonia.android.presenter;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.webkit.WebView;

public class BrowserScreen extends Activity {
	private WebView webView;
	
	/** Called when the activity is first created. */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.generic_browser);
        webView = (WebView) findViewById(R.id.webview);
     	// Set before any branch loads content, so it applies to the help page, remote pages and
     	// the asset alike.
     	webView.getSettings().setJavaScriptEnabled(true);
     	
        Bundle extras = this.getIntent().getExtras();
   	 	if (extras != null) {
			String htmlText = extras.getString("htmlText");
			// Both values produce the same help text.
			if (htmlText.equals("about") || htmlText.equals("help")) {
				// The style sets white text, which is why the background is made transparent
				// before loading.
				String thehtml = "<html><head><style type=\"text/css\">body {font-family:\"Helvetica\",  Sans-serif; color:white; font-size:18;}</style></head><body>";
				thehtml += "<h2 style=\"text-align:center; \">BibleScope</h2>";
				thehtml += "Welcome to BibleScope!<br/> BibleScope can help you read, enjoy, and learn more about God's Word.  " +
						"Here are a few quick pointers to get you going using BibleScope:";
				thehtml += "<ul><li><b>Toggling UI:</b> - You can show and hide the user interface by single tapping the screen</li>";
				thehtml += "<li><b>Menu button</b> - You can press the Menu button on your phone to bring up a dialog " +
						"with buttons to show the 'GO' navigation screen, Notes list, Bookmarks list, Search screen and more</li>";
				thehtml += "<li><b>Top title</b> - You can press the top title label to bring up 2 navigation sliders that allow you to " +
						"jump to a particular verse or chapter within the current book</li>";
				thehtml += "<li><b>Click verse #:</b> - Pressing a verse # in the main display allows you to add/edit a bookmark or highlight " +
						"that verse</li>";
				thehtml += "<li><b>Bible translations:</b> - Bible translations need to be downloaded to this device from my server.  " +
						"Once they are on your SD card, you don't need an internet connection to use them.</li>";
				thehtml += "<li><b>Notes and bookmarks</b> - You can add bookmarks for verses (these can also have note text attached) " +
						"and there are also Notes that are not tied to a particular verse, used for instances like sermons.</li>";
				
				thehtml += "</ul>";
				thehtml += "<p>BibleScope version 1.9.3</p>";
				thehtml += "<p>For more information, go to <a href=\"http://www.appsite.example\">www.appsite.example</a></p>";
				thehtml += "</body></html>";
				webView.setBackgroundColor(Color.TRANSPARENT);
				// The empty base URL and the last argument only fill loadDataWithBaseURL's base
				// and history slots; the markup itself is passed inline.
				webView.loadDataWithBaseURL("", thehtml, "text/html", "utf-8", "http://somewhere.com");
				
			} else if (htmlText.startsWith("http:")) {
				// A scale of 1 percent asks for the smallest starting zoom, so the page opens
				// zoomed out.
				webView.setInitialScale(1);
				webView.loadUrl(htmlText);
			} else if (htmlText.startsWith("weights")) {
				// Any value beginning with "weights" loads the same packaged file, whatever
				// follows the prefix.
				webView.loadUrl("file:///android_asset/weights-measures.html");
			} else {
				
				// Markup supplied by the caller is shown over a transparent background, as with
				// the help page.
				webView.setBackgroundColor(Color.TRANSPARENT);
				webView.loadDataWithBaseURL("", htmlText, "text/html", "utf-8", "http://somewhere.com");
			}
        }
        
    }

}
