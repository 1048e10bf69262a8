/*
 * Shows the titles of news items read from an XML feed file stored on the device, and opens a
 * chosen item in BrowserScreen. onCreate takes the feed name from the "feed" intent extra,
 * defaulting to "feed1", and sets a heading for it. It then calls parseNewsFeedXML, which fills
 * mNewsList with one title/link/description map per item element. Titles are copied in the same
 * order, so a list position indexes mNewsList directly when an item is clicked.
 */
package com.ixnonia.android.presenter;

import android.app.ListActivity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

public class NewsListing extends ListActivity {

	private List<String> mNewsItemNames;
	private List<String> mNewsItemDescriptions;
	private String mFeed;
	/**
	 * One map per parsed item, keyed "title", "link" and "description", in feed order; index x
	 * here matches list row x.
	 */
	public List<HashMap<String, String>> mNewsList = new ArrayList<HashMap<String, String>>();
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.resource_explorer);
		mNewsItemNames = new ArrayList<String>();
		mNewsItemDescriptions = new ArrayList<String>();

		
		final Bundle bundle = getIntent().getExtras();

		mFeed = "feed1";
		if (bundle != null) {
			// Whenever extras exist, the extra replaces the default, even when the bundle has no
			// "feed" entry.
			mFeed = bundle.getString("feed");
		} 
		TextView mainLabel = (TextView) findViewById(R.id.mainlabel);
		// matches tests the whole string against a pattern with no special characters, so it acts
		// as equality; any other name leaves the label as the layout set it.
		if(mFeed.matches("feed1")){
			mainLabel.setText("Discussion Presenter News");
		} else if (mFeed.matches("feed2")){
			mainLabel.setText("Pure Enjoyment News");
		} else if (mFeed.matches("feed3")){
			mainLabel.setText("B&H News");
		}
		
		// For example, "feed2" reads feed2.xml from the app's private files directory.
		parseNewsFeedXML(mFeed + ".xml");
		
		mNewsItemNames.clear();
		
			// If nothing was parsed, no adapter is set and the list stays empty.
			if (mNewsList.size() > 0)
			{
			    for (int x=0 ; x<mNewsList.size() ; ++x) 
			    { 
			        mNewsItemNames.add(mNewsList.get(x).get("title")); 
			    } 
			
			//set the list adapter to this
			setListAdapter(new ArrayAdapter<String>(
					this, R.layout.list_item,
					mNewsItemNames));
			
			}

	}
	
	 @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    // position is valid for mNewsList because the adapter rows were built from it in the same
	    // order.
	    String title = mNewsList.get(position).get("title");
	    String description = mNewsList.get(position).get("description");
	    String link = mNewsList.get(position).get("link");

	    Intent i = new Intent(getApplicationContext(),BrowserScreen.class);
	    ConnectivityManager  connecManager = (ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE);
	    
	    // Online: open the item's link; offline: show its description as HTML
	    if (connecManager.getActiveNetworkInfo() != null){
    		if(connecManager.getActiveNetworkInfo().isConnected()==true){
    			i.putExtra("htmlText", link);
    		} else {
    			i.putExtra("htmlText", "<html><body>"+description+"</body></html>");
    		}	    	
    	} else {
    		i.putExtra("htmlText", "<html><body>"+description+"</body></html>");
    	}
	    	    
	    i.putExtra("title", title);
	    
	    startActivityForResult(i,0);
	  }

	private void parseNewsFeedXML(String fileName) {
		Document doc = null;

		DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// A failure here is ignored, and parsing goes on with the parser's default entity
		// handling.
		try {
			// Keep external entities out of the parsed feed
			dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
			dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
		} catch (ParserConfigurationException unsupported) {
			// Not every parser supports these features
		}
		try {
			DocumentBuilder db = dbf.newDocumentBuilder();
			try {
				File aFile = new File(getApplicationContext().getFilesDir()
						.getPath()
						+ File.separator + fileName);

				// A missing file leaves mNewsList empty.
				if (!aFile.exists()) {
					return;
				}
				// The stream opens the same path as aFile and is closed by try-with-resources,
				// even when parse throws.
				try (FileInputStream in = new FileInputStream(getApplicationContext()
						.getFilesDir().getPath()
						+ File.separator + fileName)) {
					doc = db.parse(in);
				}

			} catch (IOException e) {
				e.printStackTrace();
			}

		} catch (ParserConfigurationException pce) {
			pce.printStackTrace();
		} catch (SAXException se) {
			se.printStackTrace();
		} catch (Exception e) {
			e.printStackTrace();
		}
		// If no document was parsed, doc is still null, and the exception is caught at the end, so
		// no items are added.
		try {
			// Merges adjacent text nodes, so getFirstChild below gets each element's full text as
			// one node.
			doc.getDocumentElement().normalize();
			// Matches item elements at any depth, in document order.
			NodeList listOfItems = doc.getElementsByTagName("item");
			for (int s = 0; s < listOfItems.getLength(); s++) {
				Node newsItem = listOfItems.item(s);
				if (newsItem.getNodeType() == Node.ELEMENT_NODE) {

					Element el = (Element) newsItem;
					HashMap<String, String> item = new HashMap<String, String>();
					// An item without a title, link or description throws here and is left
					// out; the items after it are still read.
					try {
						// item(0) is the first matching descendant; an empty element has no first
						// child, which throws and skips this item.
						item.put("title", el.getElementsByTagName("title").item(0)
								.getFirstChild().getNodeValue());
						item.put("link", el.getElementsByTagName("link").item(0)
								.getFirstChild().getNodeValue());
						String description = el
								.getElementsByTagName("description").item(0)
								.getFirstChild().getNodeValue();

						item.put("description",description);
						// The map is only added once all three fields have been read.
						mNewsList.add(item);
					} catch (NullPointerException e) {
						e.printStackTrace();
					}
				}

			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	

}
