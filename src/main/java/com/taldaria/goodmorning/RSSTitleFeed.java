package com.taldaria.goodmorning;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.URL;
import java.util.Vector;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

/**
 * Called with an RSS feed URL
 * 
 * Loads it into a dom
 * 
 * Extracts the titles of the articles returned in the feed
 * 
 * All values are only stored in local data structures.
 */
public class RSSTitleFeed {

    private Document dom;
    private String feedTitle;
    private Vector<String> itemTitles; 

    /**
     * Fetching and parsing both happen inside the constructor, so it blocks on the network. Each
     * failure is rethrown unchanged to the caller.
     */
    public RSSTitleFeed(String feedLocation) throws ParserConfigurationException, SAXException, IOException  {
        
        try {
	        // Make an  instance of the DocumentBuilderFactory
	        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
	        
	        // use the factory to take an instance of the document builder
	        DocumentBuilder db = dbf.newDocumentBuilder();

	        // never fetch external entities or DTDs referenced by the feed
	        db.setEntityResolver(new EntityResolver() {
	        	@Override
	        	public InputSource resolveEntity(String publicId, String systemId) {
	        		// Every external entity or DTD resolves to empty input. Parsing therefore
	        		// reads only the fetched stream and never opens another connection.
	        		return new InputSource(new StringReader(""));
	        	}
	        });
            
	        if (!feedLocation.startsWith("http://") && !feedLocation.startsWith("https://")) {
	        	feedLocation = "http://" + feedLocation;
	        }
	        // parse using the builder to get the DOM mapping of the XML file 
	        URL u = new URL(feedLocation);
	        InputStream in = u.openStream();
	        try {
	        	dom = db.parse(in);
	        } finally {
	        	in.close();
	        }
	        
	        itemTitles = new Vector<String>();
	
	    	NodeList title = dom.getElementsByTagName("title");
	    	
	    	String parentName;
	    	String contents;

	    	for (int i = 0; i < title.getLength(); i++) {
	    		Node currTitle = title.item(i);
	    		
	    		// use the content to get the whole string contents
	    		parentName = currTitle.getParentNode().getNodeName();
	    		contents = currTitle.getTextContent();
	    		// Only titles whose parent is channel or item are kept. A later channel title
	    		// overwrites an earlier one, and item titles keep document order.
	    		if ( parentName.equals("channel")) {
	    			feedTitle=contents;
	    		}else if (parentName.equals("item")) {
	    			itemTitles.add(contents);
	    		}
    		
	    	}		    
            
        } catch (ParserConfigurationException pce) {
            throw pce;
            
        } catch (SAXException se) {
        	throw se;
        
        } catch (IOException ioe) {
        	throw ioe;
        }
           
    }
    
    public String getFeedTitle() {
    	return feedTitle;
    }
    
    public Vector<String> getItemTitles() {
    	return itemTitles;
    }

}
