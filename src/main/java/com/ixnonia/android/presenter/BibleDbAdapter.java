/*
 * Opens a downloaded translation as a read-only SQLite file and reads verses from its Bible table
 * by book, chapter and verse. The constructor opens the database through the nested helper, which
 * also stores the translation name in a static field. getNumVerses later reads that field to
 * choose how it counts verses, so the name is shared by all adapters. fetchChapter returns one
 * verse as plain text, stripping inline markers and HTML through removeFromStringToString, and
 * close releases the database through the helper.
 */
package com.ixnonia.android.presenter;

import android.content.Context;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Read-only access to a downloaded Bible translation database, used to fetch
 * verse text and verse counts.
 */
public class BibleDbAdapter {

    public static final String KEY_BODY = "body";
    public static final String KEY_ROWID = "_id";
    public static final String KEY_TITLE = "title";
    public int mNumVerses;
    private static final String TAG = "BibleDbAdapter";
    private DatabaseHelper mDbHelper;
    private SQLiteDatabase mDb;
    private static String mDBName;

    /**
     * Database creation sql statement
     */
    private static final String DATABASE_CREATE =
        "create table notes (_id integer primary key autoincrement, "
                + "title text not null, body text not null);";

    private static final String DATABASE_NAME = "dbNET.db";
    private static final String DATABASE_TABLE = "Bible";

    /**
     * Resolved once when the class loads, so it reflects the external storage path at that moment.
     */
    private static String DB_PATH = (Environment.getExternalStorageDirectory().getPath()+"/pureenjoyment" );

    private static final int DATABASE_VERSION = 1;

    /**
     * fetchChapter indexes this list by the numeric book value: index 0 is "Gen" and index 65, the
     * last of the 66 entries, is "Rev".
     */
    private ArrayList<String> mShortBookNamesList =  new ArrayList<String>(Arrays.asList("Gen", "Exo", "Lev", 
            "Num", "Deut", "Jos", "Judg", "Ruth", "1 Sam", "2 Sam", "1 Kgs", "2 Kgs", "1 Chr",
            "2 Chr", "Ezra", "Neh", "Esth", "Job", "Psa", "Prov", "Eccl", "Song", "Isa", "Jer", "Lam",
            "Eze", "Dan", "Hos", "Joel", "Amos", "Obad", "Jonah", "Mic", "Nah", "Hab", "Zeph", "Hag", 
            "Zech", "Mal", "Matt", "Mark", "Luke", "John", "Acts", "Rom", "1 Cor", "2 Cor", "Gal", 
            "Eph", "Phil", "Col", "1 Thes", "2 Thes", "1 Tim", "2 Tim", "Titus", "Philem", "Heb", "James", 
            "1 Pet", "2 Pet", "1 Jn", "2 Jn", "3 Jn", "Jude", "Rev"));
    private final Context mCtx;

    private static class DatabaseHelper extends SQLiteOpenHelper {
        

        private SQLiteDatabase myDataBase;
        private final Context myContext;


        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
            this.myContext = context;

        }

        @Override
        public void onCreate(SQLiteDatabase db) {
           
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion,
                int newVersion) {
            Log.w(TAG, "Upgrading database from version " + oldVersion + " to "
            + newVersion + ", which will destroy all old data");
            db.execSQL("DROP TABLE IF EXISTS notes");
            onCreate(db);
        }
        
        /**
         * Closes the file opened in getMyDatabase first, then lets the superclass close any
         * database it opened itself.
         */
        public synchronized void close() {

            if(myDataBase != null)
                myDataBase.close();

                super.close();

        }

        /**
         * Opens the translation database from external storage, falling back
         * to the app's files directory.
         */
        public SQLiteDatabase getMyDatabase(String dbname) {
        	// Stored in a static field, so opening a second adapter changes the name that every
        	// adapter's getNumVerses checks.
        	mDBName = dbname;
        	try {
        		// For the name "MSG" this gives DB_PATH + "/dbMSG.db".
        		String myPath = DB_PATH + "/db" + dbname + ".db";
        		
        		myDataBase = SQLiteDatabase.openDatabase(myPath, null,
        				SQLiteDatabase.OPEN_READONLY);
        	} catch (Exception ioe) {
        		String theError = ioe.getMessage();        		
				// Tried only when the external-storage open throws, using the same "/db" + name +
				// ".db" file name under the app's files directory.
				try {
					myDataBase = SQLiteDatabase.openDatabase(myContext.getFilesDir() + "/db" + dbname + ".db", null,
                            SQLiteDatabase.OPEN_READONLY);
				} catch (Exception ioee) {
					theError = ioee.getMessage();
				
					if (theError.contains("e")) {
					}
				}
        		
        	}

        	// If both opens fail, this returns whatever the field held before, which is null on a
        	// freshly built helper.
        	return myDataBase;
        }

    }

    public BibleDbAdapter(Context ctx, String dbname) {
        this.mCtx = ctx;
        mDbHelper = new DatabaseHelper(mCtx);
        try {
        	// The database is opened here, so an adapter is usable as soon as it is built.
        	mDb = mDbHelper.getMyDatabase(dbname);
        } catch (SQLException mSQLException) {
        }
    }

    /**
     * Opening already happened in the constructor, so this only hands back the adapter and lets
     * calls be chained.
     */
    public BibleDbAdapter open() throws SQLException {
        return this;
    }

    public void close() {
        if (mDbHelper != null) {
            mDbHelper.close();
        }
    }


    /**
     * Returns the plain text of a single verse, prefixed with its short
     * reference (e.g. "Gen 1:1 ").
     */
    public String fetchChapter(String book, String chapter, String startingVerse) throws SQLException {

        // The ORDER BY is carried inside the selection string, and only the first returned row is
        // used, so when several rows share a verse the lowest _id wins.
        Cursor mCursor =

                mDb.query(true, DATABASE_TABLE, new String[] {"content", 
                		KEY_ROWID, "verse"},
                                "book=? AND chapter=? AND verse=? ORDER BY _id",
                                new String[] {book, chapter, startingVerse}, null, null, null, null);
                
        // a verse that the translation lacks gives its reference alone
        String versetext = "";
        if (mCursor != null && mCursor.moveToFirst()) {
            versetext = mCursor.getString(0);
        }
        mCursor.close();
        
        // Verse-number, heading and footnote spans are removed together with everything between
        // their start and end markers.
        versetext = removeFromStringToString(versetext, "%%v%%", "%%vend%%", "");
        versetext = removeFromStringToString(versetext, "%%h%%", "%%hend%%", "");
        versetext = removeFromStringToString(versetext, "%%foot%%", "%%footend%%", "");
        // Unpaired heading markers that removeFromStringToString left in place are dropped one by
        // one here.
        versetext = versetext.replaceAll("%%h%%", "");
        versetext = versetext.replaceAll("%%hend%%", "");
        // Entities are decoded before the tag removals below, so tags stored escaped, such as
        // "&lt;sc&gt;", are removed as well.
        versetext = versetext.replaceAll("&lt;", "<");
        versetext = versetext.replaceAll("&gt;", ">");
        versetext = versetext.replaceAll("<sc>", "");
        versetext = versetext.replaceAll("</sc>", "");
        versetext = versetext.replaceAll("<span style=\"color: red;\">", "");
        versetext = versetext.replaceAll("</span>", "");
        // Longest runs go first, so four non-breaking spaces collapse to one space; replacing
        // single ones first would give four spaces.
        versetext = versetext.replaceAll("&nbsp;&nbsp;&nbsp;&nbsp;", " ");
        versetext = versetext.replaceAll("&nbsp;&nbsp;&nbsp;", " ");
        versetext = versetext.replaceAll("&nbsp;&nbsp;", " ");
        versetext = versetext.replaceAll("&nbsp;", " ");
        versetext = versetext.replaceAll("<br />", " ");
        versetext = versetext.replaceAll("&#149;", "");
        
        // The book string must parse as an integer from 0 to 65. For book "0", chapter "1" and
        // verse "1" the result starts "Gen 1:1 ". Other values throw NumberFormatException or
        // IndexOutOfBoundsException.
        return mShortBookNamesList.get(Integer.parseInt(book)) + " " +
        		chapter + ":" + startingVerse + " " +
        		versetext;
    }

    /**
     * Returns the number of verses in a chapter, or 1 on any error. For MSG,
     * ERV and PDT the count is read from the verse marker of the last row.
     */
    public int getNumVerses(String book, String chapter) throws SQLException {
    	Cursor mCursor = null;
    	try {
    		int numVerses = 0;
    		// In these three translations a row's verse marker may name a range, so rows are not
    		// counted. Instead, the marker of the last row by _id gives the chapter's final verse.
    		if (mDBName.equals("MSG") || mDBName.equals("ERV") || mDBName.equals("PDT")) {
    			numVerses = 1;
			    mCursor = mDb.query(true, DATABASE_TABLE, new String[] {
			            "content", KEY_ROWID, "verse"}, "book=? AND chapter=? ORDER BY _id",
			            new String[] {book, chapter}, null, null, null, null);
			    if (mCursor != null) {
			    	mCursor.moveToLast();
			        String currentText = mCursor.getString(0);
			        int startverse = currentText.indexOf("%%v%%");
					int endverse = currentText.indexOf("%%vend%%");
			        // The count stays 1 when the last row has no verse marker that comes before
			        // its end marker.
			        if (endverse > startverse && endverse >= 0 && startverse >= 0) {
						// Adding 5 skips the five characters of "%%v%%". For "%%v%%23-25%%vend%%"
						// the text is "23-25", and its upper end, 25, becomes the count.
						String versesubstr = currentText.substring(startverse+5, endverse);
						if (versesubstr.contains("-")) {
							String[] verses = versesubstr.split("-");
							numVerses = Integer.parseInt(verses[1].trim());
						} else {
							numVerses = Integer.parseInt(versesubstr.trim());
						}
					}
			    
			    }
			    mCursor.close();
    		} else {
	    		// count(content) counts only rows whose content is not null.
	    		mCursor = mDb.rawQuery(
	    				"SELECT count(content) from Bible WHERE book=? AND chapter=?", 
	    				new String[] {book, chapter});
	    		if (mCursor != null) {
		            mCursor.moveToFirst();
		        
		    	}
	    		numVerses = mCursor.getInt(0);
	    		mCursor.close();
    		}
	        
	        return numVerses;
    	} catch (Exception err) {
    		if (mCursor != null) {
    			mCursor.close();
    		}
    		return 1;
    	}
    }

    /**
     * Replaces each span from fromThisStr through the next toThisStr after it with
     * replaceWithThisStr; a start with no end after it stays.
     */
    private String removeFromStringToString(String thetext, String fromThisStr, String toThisStr, String replaceWithThisStr) {

    	String bufferStr = thetext;
    	int start_offset = 0;

        // The loop test checks the whole string, while the searches below start at start_offset.
        // When no start marker remains at or after the offset, the break ends the loop. Example:
        // "a%%h%%X%%hend%%b" becomes "ab".
        while (bufferStr.contains(fromThisStr) && bufferStr.contains(toThisStr)) {
        	int start_location = bufferStr.indexOf(fromThisStr, start_offset);
        	// The end marker is searched for only after the start marker. So when an end marker
        	// comes before every start, as in "%%hend%% x %%h%%", nothing is found and the text is
        	// returned unchanged.
        	int end_location = bufferStr.indexOf(toThisStr, start_location+1);
        	if (start_location >= 0 && end_location >= 0) {
        		bufferStr = bufferStr.substring(0, start_location) + 
        				replaceWithThisStr + 
    			 bufferStr.substring(end_location + toThisStr.length(), bufferStr.length());
        	} else {
        		break;
        	}
        	
        	// Text before start_location is never altered, so the next search resumes there
        	// instead of at the beginning.
        	start_offset = start_location;

        }
        return bufferStr;
    }

}
