/*
 * Stand-in for the tender site sa-tenders.co.za, which can't be reached from here: a small JDK
 * HTTP server on 127.0.0.1 that serves its page tenderlist.php, laid out as HttpWebClient reads
 * it, with the tenders of a data file filtered on the posted search form. HttpWebClient reaches
 * it as its HTTP proxy. Start: java stubs/TenderSite.java PORT [DATA] (DATA: stubs/tenders.txt,
 * one tender a line: title|issuer|reference|closing date|province|sector|meeting yes/no).
 */
package stubs;

import static java.nio.charset.StandardCharsets.UTF_8;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import com.sun.net.httpserver.HttpServer;

public class TenderSite {

	public static void main(String[] args) throws IOException {
		start(Integer.parseInt(args[0]), Paths.get(args.length > 1 ? args[1] : "stubs/tenders.txt"));
		System.out.println("Tender site stand-in on 127.0.0.1:" + args[0]);
	}

	/**
	 * Starts the stand-in with the tenders of the data file; port 0 takes a free one.
	 */
	public static HttpServer start(int port, Path data) throws IOException {
		List<String[]> tenders = new ArrayList<String[]>();
		for (String line : Files.readAllLines(data, UTF_8))
			if (!line.isBlank())
				tenders.add(line.split("\\|", -1));
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/tenderlist.php", exchange -> {
			Map<String, String> form = new HashMap<String, String>();
			for (String pair : new String(exchange.getRequestBody().readAllBytes(), UTF_8).split("&")) {
				String[] field = pair.split("=", 2);
				if (field.length == 2)
					form.put(URLDecoder.decode(field[0], UTF_8), URLDecoder.decode(field[1], UTF_8));
			}
			byte[] page = page(tenders, form).getBytes(UTF_8);
			exchange.getResponseHeaders().set("Content-Type", "text/html; charset=UTF-8");
			exchange.sendResponseHeaders(200, page.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(page);
			}
		});
		server.start();
		return server;
	}

	/**
	 * The page: the select lists past the 12392 characters the client skips for them, the
	 * results table past the 27200 it skips for a search.
	 */
	private static String page(List<String[]> tenders, Map<String, String> form) {
		String province = form.getOrDefault("province", "").replace("tenderlist.php?prov=", "");
		String issuer = form.getOrDefault("issuer", "").toLowerCase();
		String sector = form.getOrDefault("sector", "");
		TreeSet<String> provinces = new TreeSet<String>(), sectors = new TreeSet<String>();
		for (String[] tender : tenders) {
			provinces.add(tender[4]);
			sectors.add(tender[5]);
		}
		StringBuilder html = new StringBuilder("<html>\n");
		int start = html.length();
		pad(html, start + 13000);
		html.append("<select name=\"province\" size=\"1\">\n<option value=\"\">All Provinces</option>\n");
		for (String name : provinces)
			html.append("<option value=\"" + name + "\">" + name + "</option>\n");
		html.append("</select>\n<select name=\"sector\" id=\"sectorfield\" class=\"select\">\n");
		for (String name : sectors)
			html.append("<option value=\"" + name + "\">" + name + "</option>\n");
		html.append("</select>\n");
		pad(html, start + 28000);
		html.append("<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"1\">\n");
		html.append("<tr><th>Tender</th><th>Issuer</th><th>Reference</th><th>Closing</th><th>Meeting</th></tr>\n");
		int count = 0;
		for (String[] tender : tenders) {
			if ((province.isEmpty() || tender[4].equalsIgnoreCase(province))
					&& (issuer.isEmpty() || tender[1].toLowerCase().contains(issuer)
							|| tender[2].toLowerCase().contains(issuer))
					&& (sector.isEmpty() || tender[5].equals(sector))) {
				html.append("<tr><td>" + tender[0] + "</td><td>" + tender[1] + "</td><td>" + tender[2] + "</td><td>"
						+ tender[3] + "</td><td>" + ("yes".equals(tender[6]) ? "<img src=\"meeting.gif\">" : "")
						+ "</td></tr>\n");
				count++;
			}
		}
		return html.append("</table>\n<p>" + count + " Tenders in total</p>\n</html>\n").toString();
	}

	/**
	 * Header filler up to the given length, with no table tags or select list lines.
	 */
	private static void pad(StringBuilder html, int length) {
		while (html.length() < length)
			html.append("<div class=\"header\"></div>\n");
	}
}
