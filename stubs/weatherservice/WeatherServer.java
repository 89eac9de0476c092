/*
 * Stand-in for the weather service that WeatherFetcher asks, which can't be had here. A small HTTP
 * server on the JDK's com.sun.net.httpserver that answers
 * GET /data.aspx?weadegreetype=F|C&culture=...&weasearchstr=PLACE with the XML that WeatherFetcher
 * reads, from a data file of places in degrees Fahrenheit (see places.txt beside this file),
 * converted to Celsius when C is asked. A place it doesn't list gets a weatherdata with no weather.
 *
 * Run on its own: java -cp target/classes weatherservice.WeatherServer PORT stubs/weatherservice/places.txt
 */
package weatherservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

public class WeatherServer {
	private final HttpServer server;
	/** Each place's fields: sky now, temperature now, forecast, high, low. */
	private final Map<String, String[]> places = new HashMap<String, String[]>();

	public WeatherServer(int port, String placesFile) throws IOException {
		for (String line : Files.readAllLines(Paths.get(placesFile), StandardCharsets.UTF_8)) {
			String[] fields = line.split("\\|");
			if (!line.startsWith("#") && fields.length == 6) {
				String[] weather = new String[5];
				System.arraycopy(fields, 1, weather, 0, 5);
				places.put(fields[0].trim(), weather);
			}
		}
		server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/data.aspx", this::answer);
		server.start();
	}

	public int getPort() {
		return server.getAddress().getPort();
	}

	public void stop() {
		server.stop(0);
	}

	private void answer(HttpExchange exchange) throws IOException {
		Map<String, String> query = new HashMap<String, String>();
		String raw = exchange.getRequestURI().getRawQuery();
		for (String pair : (raw == null ? "" : raw).split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				query.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
			}
		}
		boolean celsius = "C".equals(query.get("weadegreetype"));
		String place = query.get("weasearchstr");
		String[] w = place == null ? null : places.get(place.trim());
		StringBuilder xml = new StringBuilder("<?xml version=\"1.0\" encoding=\"utf-8\"?>\n<weatherdata>");
		if (w != null) {
			xml.append("<weather weatherlocationname=\"").append(escape(place)).append("\" degreetype=\"")
					.append(celsius ? "C" : "F").append("\">")
					.append("<current skytext=\"").append(escape(w[0])).append("\" temperature=\"")
					.append(degrees(w[1], celsius)).append("\"/>")
					.append("<forecast skytextday=\"").append(escape(w[2])).append("\" high=\"")
					.append(degrees(w[3], celsius)).append("\" low=\"").append(degrees(w[4], celsius)).append("\"/>")
					.append("</weather>");
		}
		xml.append("</weatherdata>\n");
		byte[] body = xml.toString().getBytes(StandardCharsets.UTF_8);
		exchange.getResponseHeaders().set("Content-Type", "text/xml; charset=utf-8");
		exchange.sendResponseHeaders(200, body.length);
		OutputStream out = exchange.getResponseBody();
		out.write(body);
		out.close();
	}

	private static long degrees(String fahrenheit, boolean celsius) {
		double f = Double.parseDouble(fahrenheit.trim());
		return Math.round(celsius ? (f - 32) * 5 / 9 : f);
	}

	private static String escape(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
	}

	public static void main(String[] args) throws IOException {
		WeatherServer server = new WeatherServer(Integer.parseInt(args[0]), args[1]);
		System.out.println("Weather stand-in on localhost:" + server.getPort());
	}
}
