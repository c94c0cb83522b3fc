/*
 * Tests HttpWebClient against a local HTTP server that TenderSite starts once per class from
 * stubs/tenders.txt, which each test reaches by setting it as the client's proxy. The server is
 * static state shared by every test. JUnit builds a new instance, and so a new client, for each
 * test, which is why the proxy is set again before each one. The tests check the loaded province
 * and industry lists, the tenders a search returns and their shared text, and that both calls
 * return false when the page answers 404 or nothing listens.
 */
package co.za.albelia.tender.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.file.Paths;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

import stubs.TenderSite;

/**
 * The library's jobs against the site's stand-in, reached as the client's HTTP proxy.
 */
public class HttpWebClientTest {

	private static HttpServer site;

	private HttpWebClient client = new HttpWebClient();

	@BeforeClass
	public static void startSite() throws IOException {
		// Port 0 lets the system pick a free port, which tests read back through getAddress
		// instead of fixing one.
		site = TenderSite.start(0, Paths.get("stubs/tenders.txt"));
	}

	@AfterClass
	public static void stopSite() {
		site.stop(0);
	}

	@Before
	public void useSite() {
		// Must run before each test because the client field is new every time; the missing-page
		// test later points this proxy at other ports.
		this.client.getClient().getHostConfiguration().setProxy("localhost", site.getAddress().getPort());
	}

	@Test
	public void loadsProvinceAndIndustryLists() {
		assertTrue(this.client.extractProvinceAndIndustry());
		List<Option> provinces = this.client.getProvinces();
		// TenderSite lists "All Provinces" first, then the data file's provinces sorted by its
		// TreeSet, so this order follows the file's contents.
		assertEquals(Arrays.asList("    All Provinces", "Eastern Cape", "Gauteng", "KwaZulu-Natal", "Western Cape"),
				names(provinces));
		// The first option's value is empty, matching the empty value attribute TenderSite writes
		// for it.
		assertEquals("", provinces.get(0).getValue());
		assertEquals("Gauteng", provinces.get(2).getValue());
		assertEquals(Arrays.asList("Construction", "IT", "Services", "Supplies"), names(this.client.getIndustries()));
		assertEquals("IT", this.client.getIndustries().get(1).getValue());
		// Loading again gives the same lists, not these twice.
		assertTrue(this.client.extractProvinceAndIndustry());
		assertEquals(5, this.client.getProvinces().size());
		assertEquals(4, this.client.getIndustries().size());
	}

	@Test
	public void searchesByCodeProvinceAndIndustry() throws ParseException {
		// The lowercase code still finds GDE-2027-014, because TenderSite lowercases the posted
		// issuer and matches it inside both the issuer and the reference.
		assertTrue(this.client.search("gde-2027-014", "Gauteng", "Supplies", date("01-01-2027")));
		assertEquals(1, this.client.getSaTenders().size());
		SATender tender = this.client.getSaTenders().get(0);
		assertEquals("Supply of school furniture", tender.getTitle());
		assertEquals("Gauteng Department of Education", tender.getIssuer());
		assertEquals("GDE-2027-014", tender.getRef());
		assertEquals("05 Mar 2027", tender.getClosingDate());
		assertEquals(Boolean.TRUE, tender.getCompulsoryMeeting());
	}

	@Test
	public void sharesATenderAsTextWithItsMeetingLine() throws ParseException {
		assertTrue(this.client.search("Education", "Gauteng", "Supplies", date("01-01-2027")));
		List<SATender> tenders = this.client.getSaTenders();
		assertEquals(2, tenders.size());
		assertTrue(tenders.get(0).toString().startsWith("Tender \nSupply of school furniture\n"
				+ "Issued by Gauteng Department of Education\nReference is GDE-2027-014\n"
				+ "The closing date is 05 Mar 2027\nThere is a meeting required.\n"));
		assertTrue(tenders.get(1).toString().contains("\nThere is no meeting required.\n"));
	}

	@Test
	public void missingPageOrUnreachableSiteFailsBothCalls() throws IOException, ParseException {
		// A server with no context answers 404 Not Found to every request.
		HttpServer noPage = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		noPage.start();
		int closedPort;
		// Closing the socket when the try block ends leaves a port that had just been free and now
		// has no listener.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		try {
			// The first port answers 404 Not Found, the second refuses the connection; both must
			// make both calls return false.
			for (int port : new int[] { noPage.getAddress().getPort(), closedPort }) {
				this.client.getClient().getHostConfiguration().setProxy("localhost", port);
				assertFalse(this.client.extractProvinceAndIndustry());
				assertFalse(this.client.search("", "Gauteng", "", date("01-01-2026")));
			}
		} finally {
			noPage.stop(0);
		}
	}

	@Test
	public void allProvincesFindsEveryTitledTenderStillOpenOrUndated() throws ParseException {
		// Null issuer and sector exercise the client's handling of absent filters.
		assertTrue(this.client.search(null, "    All Provinces", null, date("01-01-2026")));
		// Dropped: the tender that closed in 2015 and the row with no title; kept: the one closing "TBA".
		assertEquals(Arrays.asList("Supply of school furniture", "Upgrade of the N2 interchange",
				"Cleaning services for clinics", "Laptop and printer leasing", "Stationery for district offices"),
				titles(this.client.getSaTenders()));
	}

	private static Date date(String text) throws ParseException {
		// For example "05-03-2027" parses to midnight on 5 March 2027 in the default time zone.
		return new SimpleDateFormat("dd-MM-yyyy").parse(text);
	}

	private static List<String> names(List<Option> options) {
		List<String> names = new ArrayList<String>();
		for (Option option : options)
			names.add(option.getName());
		return names;
	}

	private static List<String> titles(List<SATender> tenders) {
		List<String> titles = new ArrayList<String>();
		for (SATender tender : tenders)
			titles.add(tender.getTitle());
		return titles;
	}
}
