/*
 * Starts a background download of an RSS feed as soon as it is constructed, and later turns the
 * feed's titles into a speakable script with one title per line, each ending in a period. The
 * background task writes the volatile feed field, and getScript reads it from the caller's thread.
 */
package com.taldaria.goodmorning;

import android.os.AsyncTask;

import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Simple class for obtaining the script corresponding to some RSS feed.
 */
public class RssFetcher {
	
	/**
	 * Stays null until the background parse finishes successfully; any parse or network failure
	 * leaves it null, so getScript returns the fixed error text.
	 */
	private volatile RSSTitleFeed feed;
	
	public RssFetcher(String url) throws ParserConfigurationException, SAXException, IOException {
		RssDownloaderTask dlTask = new RssDownloaderTask();
		dlTask.execute(url);
	}
	
	public String getScript() {
		if (feed != null) {
			StringBuilder retme = new StringBuilder();
			retme.append(feed.getFeedTitle() + ".\n");
			for (String item : feed.getItemTitles()) {
				retme.append(item + ".\n");
			}
			return retme.toString();
		}
		return "Error fetching RSS data.";
	}
	
	public class RssDownloaderTask extends AsyncTask<String, Void, Void> {

		@Override
		protected Void doInBackground(String... params) {
			try {
				feed = new RSSTitleFeed(params[0]);
			} 
			catch (ParserConfigurationException e) {
				e.printStackTrace();
			} catch (SAXException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
			
		}
		
	}

}
