/*
 * Robolectric tests of the weather and news parts of the spoken alarm script, run against local
 * HTTP and HTTPS servers on free ports instead of outside services. Each test sets preferences and
 * calls script(), which rings the alarm, runs the held background fetches, then returns what was
 * spoken. The weather address comes from a system property that setup points at a WeatherServer
 * and teardown clears.
 */
package com.taldaria.goodmorning;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;

import weatherservice.WeatherServer;

@RunWith(RobolectricTestRunner.class)
public class WeatherAndNewsTest {
	private WeatherServer weather;
	private AlarmSettings settings;
	private final List<Runnable> background = new ArrayList<Runnable>();

	@Before
	public void startWeatherStandIn() throws Exception {
		// Port 0 lets the system pick a free port, read back with getPort for the property below.
		weather = new WeatherServer(0, "stubs/weatherservice/places.txt");
		System.setProperty("goodmorning.weather.server", "localhost:" + weather.getPort());
		// Every AsyncTask is executed by being added to background, so no fetch runs until
		// script() drains the list.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		settings = AlarmsListTest.app().getMultiAlarmManager().createNewAlarm();
		AlarmsListTest.prefs().edit().putBoolean("sayDateTime", false).putBoolean("sayWeather", true).commit();
	}

	@After
	public void stopWeatherStandIn() {
		weather.stop();
		// Cleared so that later tests don't inherit an address of a stopped server.
		System.clearProperty("goodmorning.weather.server");
	}

	private String script() {
		AlarmSpeakerTest.ring(settings);
		// the background fetches finish after the alarm has started, before the script is read
		for (Runnable task : background) task.run();
		background.clear();
		// Three seconds of main-looper time let the main-thread work that follows the fetches run
		// before the spoken text is read.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
		return AlarmSpeakerTest.spoken();
	}

	private void set(String zipCode, String tempScale) {
		AlarmsListTest.prefs().edit().putString("zipCode", zipCode).putString("tempScale", tempScale).commit();
	}

	@Test
	public void speaksTheWeatherOfTheZipCodeInItsScale() {
		set("10001", "fahrenheit");
		assertEquals(".\nCurrently Sunny, 68 degrees. Today's forecast: Partly cloudy, with a high of 75 and a low of 58.\n", script());
		set("10001", "celsius");
		assertEquals(".\nCurrently Sunny, 20 degrees. Today's forecast: Partly cloudy, with a high of 24 and a low of 14.\n", script());
	}

	@Test
	public void withoutZipCodeTheLastNetworkLocationIsUsed() {
		set("", "fahrenheit");
		// With an empty zip code, the last known network-provider location is the source of the
		// place asked for.
		Location here = new Location(LocationManager.NETWORK_PROVIDER);
		here.setLatitude(40.7);
		here.setLongitude(-74.0);
		LocationManager lm = (LocationManager) AlarmsListTest.app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setLastKnownLocation(LocationManager.NETWORK_PROVIDER, here);
		assertTrue(script().contains("Currently Light rain, 41 degrees. Today's forecast: Showers"));
	}

	/** Starts server (HTTP or HTTPS) answering path with body. */
	private static HttpServer serve(HttpServer server, String path, String body) {
		// Each request gets status 200 with the body's exact UTF-8 byte length, then the body;
		// closing the stream ends the exchange.
		server.createContext(path, exchange -> {
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, bytes.length);
			OutputStream out = exchange.getResponseBody();
			out.write(bytes);
			out.close();
		});
		// Started here, so callers get a running server and must stop it themselves.
		server.start();
		return server;
	}

	@Test
	public void noNetworkUnknownPlaceOrNoForecastGiveTheirSentences() throws Exception {
		set("99999", "fahrenheit");
		// 99999 gets the generic error sentence, as does a reply with current conditions but no
		// forecast below.
		assertEquals(".\nError fetching the weather.\n", script());
		HttpServer noForecast = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "/data.aspx",
				"<weatherdata><weather><current skytext=\"Sunny\" temperature=\"68\"/></weather></weatherdata>");
		// Repointing the property sends the next fetch to this server, whose reply has current
		// conditions but no forecast element.
		System.setProperty("goodmorning.weather.server", "localhost:" + noForecast.getAddress().getPort());
		assertEquals(".\nError fetching the weather.\n", script());
		noForecast.stop(0);
		ConnectivityManager cm = (ConnectivityManager) AlarmsListTest.app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Marks every network disconnected, which changes the message to the no-internet one.
		for (NetworkInfo info : cm.getAllNetworkInfo()) {
			shadowOf(cm).setNetworkInfo(info.getType(), ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
					info.getType(), 0, true, NetworkInfo.State.DISCONNECTED));
		}
		assertEquals(".\nCould not fetch the weather: no internet access.\n", script());
	}

	/**
	 * The middle item's empty title is spoken as a lone ".", so three items give "First story.",
	 * "." and "Second story.".
	 */
	private static final String FEED = "<?xml version=\"1.0\"?><rss><channel><title>Morning News</title>"
			+ "<item><title>First story</title></item><item><title/></item><item><title>Second story</title></item>"
			+ "</channel></rss>";

	private static void news(String feedUrl) {
		// installUnlocker and checkProVersion run before the feed preferences are written. Weather
		// is turned off so the script holds only the feed.
		AlarmsListTest.installUnlocker();
		AlarmsListTest.app().checkProVersion();
		AlarmsListTest.prefs().edit().putBoolean("sayWeather", false).putBoolean("sayRssFeed", true)
				.putString("rssFeedUrl", feedUrl).commit();
	}

	@Test
	public void newsReadsTheFeedTitleThenEachItem() throws Exception {
		HttpServer feed = serve(HttpServer.create(new InetSocketAddress("localhost", 0), 0), "/feed.xml", FEED);
		try {
			news("localhost:" + feed.getAddress().getPort() + "/feed.xml");
			assertEquals(".\nMorning News.\nFirst story.\n.\nSecond story.\n\n", script());
			feed.stop(0);
			// With the server stopped, the fetch fails and the script gives the RSS error
			// sentence. The stop in finally also covers an assertion failing earlier.
			assertEquals(".\nError fetching RSS data.\n", script());
		} finally {
			feed.stop(0);
		}
	}

	@Test
	public void newsIsReadFromASecureAddress() throws Exception {
		File keys = new File(Files.createTempDirectory("feed").toFile(), "feed.p12");
		// keytool makes an RSA key pair with a self-signed certificate for localhost, valid for
		// two days, in a PKCS12 store. Exit code 0 means it succeeded.
		Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-keystore", keys.getPath(), "-storepass", "secret", "-keyalg", "RSA", "-alias", "feed",
				"-dname", "CN=localhost", "-ext", "SAN=dns:localhost", "-validity", "2").inheritIO().start();
		assertEquals(0, keytool.waitFor());
		KeyStore store = KeyStore.getInstance("PKCS12");
		store.load(new FileInputStream(keys), "secret".toCharArray());
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(store, "secret".toCharArray());
		// The same store also serves as trust material, so a client using this context accepts the
		// server's own certificate.
		TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
		tmf.init(store);
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer secure = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(tls));
		SSLSocketFactory before = HttpsURLConnection.getDefaultSSLSocketFactory();
		// HttpsURLConnection instances made without their own factory use this default, which
		// trusts the test certificate. The finally block restores the previous default for later
		// tests.
		HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
		try {
			serve(secure, "/feed.xml", FEED);
			news("https://localhost:" + secure.getAddress().getPort() + "/feed.xml");
			// Same text as over plain HTTP, so the scheme is the only difference.
			assertEquals(".\nMorning News.\nFirst story.\n.\nSecond story.\n\n", script());
		} finally {
			HttpsURLConnection.setDefaultSSLSocketFactory(before);
			secure.stop(0);
		}
	}
}
