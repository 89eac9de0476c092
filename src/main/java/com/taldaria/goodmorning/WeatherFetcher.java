/*
 * Builds a spoken weather report in the background. The constructor calls preload at once, which
 * checks internet access through AlarmSpeaker and then picks a query: the zip code, or the last
 * known network location if there is no zip code. That query becomes a URL handed to a
 * GetWeatherTask. The task downloads XML, readStream turns it into a Forecast, and
 * forecastToString renders it into the shared result field, which getScript later reads from the
 * caller's thread.
 */
package com.taldaria.goodmorning;

import android.content.res.Resources;
import android.location.Location;
import android.location.LocationManager;
import android.os.AsyncTask;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.StringWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.TransformerFactoryConfigurationError;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class WeatherFetcher {

    private String zipCode;
    private LocationManager locationManager;
    /**
     * Written by the background task and by preload, and read by getScript on another thread, so
     * volatile makes the latest write visible without locking.
     */
    private volatile String result;
    /**
     * Must be non-null, since getDegreeType calls equals on it.
     */
    private String tempScale;
	private Resources res;
	private AlarmSpeaker alarmSpeaker;

    /**
     * The int getters unbox with intValue, so a getter whose setter never ran throws
     * NullPointerException. intValue truncates toward zero, so 72.9 reads as 72 and -3.7 as -3.
     */
    public class Forecast {
        private String currentCondition;
        private Double currentTemperature;
        private String todayForecast;
        private Double todayHigh;
        private Double todayLow;

        public void setWeatherCondition(String weatherCondition) {
            currentCondition = weatherCondition;
        }

        public void setTemperature(Double temperature) {
            currentTemperature = temperature;
        }

        public void setTodayHigh(Double high) {
            todayHigh = high;
        }
        
        public void setTodayLow(Double low) {
            todayLow = low;
        }
        
        public void setTodayForecast(String forecast) {
            todayForecast = forecast;
        }
        
        public String getCurrentCondition() {
        	return currentCondition;
        }
        
        public int getCurrentTemp() {
        	return currentTemperature.intValue();
        }
        
        public String getTodayForecast() {
        	return todayForecast;
        }
        
        public int getTodayHigh() {
        	return todayHigh.intValue();
        }
        
        public int getTodayLow() {
        	return todayLow.intValue();
        }

        @Override
        public String toString() {
            return "Currently " + currentCondition + ", " + currentTemperature + " degrees.  " +
                    "Today's forecast: " + todayForecast + ", high " + todayHigh + ", low " + todayLow;
        }
    }
    
    /**
     * Construction starts the network fetch, so the fetcher is live as soon as it exists;
     * getScript reflects whatever has arrived by the time it is called.
     */
    public WeatherFetcher(String paramZipCode, LocationManager locationManager, String tempScale,
    		AlarmSpeaker alarmSpeaker, Resources res) {
    	GoodMorning.v("fetching weather");
        zipCode = paramZipCode;
        this.locationManager = locationManager;
        this.tempScale = tempScale;
        this.alarmSpeaker = alarmSpeaker;
        this.res = res;    
        preload();
    }
    
    /**
     * The format resource must take its arguments in this order: condition, current temperature,
     * today's forecast, high, low. The three temperature arguments are ints.
     */
    public String forecastToString(Forecast forecast) {
    	if(forecast == null) {
    		return res.getString(R.string.error_fetching_weather);
    	} else {
	    	return String.format(res.getString(R.string.current_weather),
	    			forecast.getCurrentCondition(),
	    			forecast.getCurrentTemp(), forecast.getTodayForecast(), 
	    			forecast.getTodayHigh(), forecast.getTodayLow());
    	}
    }

    private final static String HTTP_SERVER = "weather.service.msn.com";
    
    /**
     * Leaves result null when there is no last known location, and getScript turns that into the
     * error text.
     */
    private void preload() {
    	if(! alarmSpeaker.hasInternetAccess()) {
    		result = res.getString(R.string.could_not_fetch_weather_no_internet_access);
    		return;
    	}
    	
    	// A null or empty zip code both mean the device location is used instead.
    	if(zipCode == null || "".equals(zipCode)) {
	        Location location =
	                locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
	        if(location == null) {
	        	GoodMorning.v("last location null, dying on weather");
	        	return;
	        }
	        double lat = location.getLatitude();
	        double lon = location.getLongitude();
	        result = getWeatherScriptFromLatLong(lat, lon);
    	} else {
    		result = getWeatherScriptFromZipCode(zipCode);
    	}
    }
    
            
    /**
     * Only starts the download and always returns the empty string. The real report arrives later,
     * when the task overwrites result. Exceptions are logged and also yield the empty string.
     */
    private String getWeatherScript(String query) {
        String url = null;
        try {
        	GoodMorning.v("getWeatherScript(" + query + ")");
            // The multi-argument URI constructor quotes illegal characters in the query, and
            // toASCIIString encodes non-ASCII characters. The system property
            // goodmorning.weather.server (host or host:port) points it at another server.
            URI uri = new URI("http", System.getProperty("goodmorning.weather.server", HTTP_SERVER), "/data.aspx", query, null);
            URL weatherUrl = new URL(uri.toASCIIString());
            url = weatherUrl.toExternalForm();
            GetWeatherTask task = new GetWeatherTask();
            task.execute(weatherUrl);
            GoodMorning.w("getting weather from:");
            GoodMorning.w(url);
        } catch (javax.xml.parsers.FactoryConfigurationError e) {
			GoodMorning.v(e.toString());
        } catch (IOException e) {
            GoodMorning.e(e);
        } catch (URISyntaxException e) {
			e.printStackTrace();
		}
        return "";
    }

    /**
     * Returns null on any parse or XPath failure, or when the current or forecast element is
     * missing, so forecastToString shows the error text.
     */
    private Forecast readStream(InputStream in) {
    	GoodMorning.v("WeatherFetcher readStream");
		XPath xPath = XPathFactory.newInstance().newXPath();
		InputSource input = new InputSource(in);
		try {
			// parse without DOCTYPE processing so the response can't pull in external entities
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			try {
				// A parser that doesn't support this feature throws; the exception is logged and
				// parsing continues with the factory's defaults.
				factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (ParserConfigurationException e) {
				GoodMorning.v(e.toString());
			}
			Document document = factory.newDocumentBuilder().parse(input);
			Forecast result = new Forecast();
			Node weather;
			weather = (Node) xPath.evaluate("//weather", document, XPathConstants.NODE);
			// A path starting with // searches from the document root whatever the context node,
			// so the first current element anywhere in the document is used.
			NodeList current = (NodeList) xPath.evaluate("//current", weather, XPathConstants.NODESET);
			// Serializes only the first matched node, and only for logging.
			String currentStr = nodeListToString(current);
			GoodMorning.v(currentStr);
			if(current.getLength() > 0) {
				Node currentItem = current.item(0);
				// A missing attribute evaluates to the empty string.
				result.setWeatherCondition((String) xPath.evaluate("@skytext", currentItem, 
						XPathConstants.STRING));
				// A missing or non-numeric attribute evaluates to NaN, and NaN.intValue() gives 0,
				// so the spoken temperature would be 0.
				Double temperature = (Double) xPath.evaluate("@temperature", currentItem, XPathConstants.NUMBER);
				result.setTemperature(temperature);
			}
			NodeList forecasts = (NodeList) xPath.evaluate("//forecast", weather, XPathConstants.NODESET);
			

			if(forecasts.getLength() > 0) {
				// The first forecast element in document order is taken as today's.
				Node todays = forecasts.item(0);
				result.setTodayHigh((Double) xPath.evaluate("@high", todays, XPathConstants.NUMBER));
				result.setTodayLow((Double) xPath.evaluate("@low", todays, XPathConstants.NUMBER));
				result.setTodayForecast((String) xPath.evaluate("@skytextday", todays, XPathConstants.STRING));
			}
			GoodMorning.v(result.toString());
			// Without both a current and a forecast element the report can't be told, so it reads as
			// an error.
			return current.getLength() > 0 && forecasts.getLength() > 0 ? result : null;
		} catch (XPathExpressionException e) {
			GoodMorning.e(e);
		} catch (TransformerFactoryConfigurationError e) {
			e.printStackTrace();
		} catch (TransformerException e) {
			e.printStackTrace();
		} catch (ParserConfigurationException e) {
			e.printStackTrace();
		} catch (SAXException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
		return null;
    }    
    	
	/**
	 * Throws if no transformer can be made; readStream catches those errors.
	 */
	private String nodeListToString(NodeList nodes) throws 
	TransformerFactoryConfigurationError, TransformerException {
		StringWriter sw = new StringWriter();
		Transformer serializer = TransformerFactory.newInstance().newTransformer();
		serializer.transform(new DOMSource(nodes.item(0)), new StreamResult(sw));
		return sw.toString();
	}

	public String getWeatherScriptFromLatLong(double lat, double lon) {
    	GoodMorning.v("getWeatherScript(" + lat + "," + lon + ")");
    	// For example, with fahrenheit at 40.7, -74.0 the query is
    	// weadegreetype=F&culture=en-US&weasearchstr=40.7,-74.0, using Double's default text form.
    	String query = "weadegreetype=" + getDegreeType() + 
    	"&culture=en-US&weasearchstr=" + lat + "," + lon;

    	return getWeatherScript(query);    	
    }

	private String getDegreeType() {
		// The match is exact and case-sensitive: "Fahrenheit" or any other value gives C.
		return tempScale.equals("fahrenheit") ? "F" : "C";
	}

    private String getWeatherScriptFromZipCode(String zipcode) {
    	String query = "weadegreetype=" + getDegreeType() + "&culture=en-US&weasearchstr=" + zipcode;
    	return getWeatherScript(query);
    }

	/**
	 * Maps null to the error message. Any other value, including the empty string set while the
	 * download is pending, is returned as is.
	 */
	public String getScript() {
		if(result == null)
			return res.getString(R.string.error_fetching_weather);
		
		return result;
	}

	/**
	 * Reports through the outer result field rather than its own return value, and handles only
	 * the first URL passed.
	 */
	public class GetWeatherTask extends AsyncTask<URL, Void, String> {
		@Override
	    protected String doInBackground(URL... urls) {
			GoodMorning.v("loading weather in background");
	        try {
	        	HttpURLConnection conn = (HttpURLConnection) urls[0].openConnection();
		            try {
		                // A non-OK response gives the error message.
		                if(conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
		                	GoodMorning.v("got HTTP OK response");
		                    InputStream in = new BufferedInputStream(conn.getInputStream());
		                    // readStream returns null for unusable XML, and forecastToString turns
		                    // that into the error text. So result always ends up with speakable
		                    // text on this path.
		                    result = forecastToString(readStream(in));
		                } else {
		                	result = forecastToString(null);
		                }
		            } finally {
		               // Runs whether or not parsing threw, so the connection is released on every
		               // path through the inner try.
		               conn.disconnect();
		            }
		    } catch (IOException e) {
				e.printStackTrace();
				// Covers failures opening the connection, reading the response code or reading the
				// stream, so the report still says the weather could not be fetched.
				result = forecastToString(null);
			}
			return "tested";
	    }
	}
    
}
