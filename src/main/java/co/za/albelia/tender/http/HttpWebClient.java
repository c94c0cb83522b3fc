/*
 * Posts search forms to a tender-listing web page and scrapes the HTML reply with string matching
 * and Jsoup. extractProvinceAndIndustry collects the province and sector select options into
 * provinces and industries. search posts the chosen filters and fills saTenders with rows closing
 * on or after the given date. Each public call reads the response line by line into a
 * StringBuilder, skipping fixed character counts, then hands that buffer to a private Jsoup
 * parser. Results live in instance fields that each successful call replaces, so a failed call
 * leaves the previous lists in place.
 */
package co.za.albelia.tender.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpStatus;
import org.apache.commons.httpclient.NameValuePair;
import org.apache.commons.httpclient.cookie.CookiePolicy;
import org.apache.commons.httpclient.methods.PostMethod;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

/**
 * HTTP client that scrapes tender listings, provinces and industries from
 * sa-tenders.co.za.
 */
public class HttpWebClient {

	/**
	 * Shared by both requests; the cookie policy and user agent that either call sets on its
	 * params stay in effect for later calls.
	 */
	private HttpClient client = new HttpClient();

	private static final String USER_AGENT = "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_10_1) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/40.0.2214.91 Safari/537.36";

	private static final String COOKIE = "_cb_ls=1; __utmt=1; _gat=1; __utma=36613410.787310256.1424202801.1424729617.1424765863.15; __utmb=36613410.2.10.1424765863; __utmc=36613410; __utmz=36613410.1424202801.1.1.utmcsr=(direct)|utmccn=(direct)|utmcmd=(none); _ga=GA1.3.787310256.1424202801; _chartbeat2=yTXbZBzaKttDKqnrX.1424202814472.1424765878511.10111111";

	private List<Option> provinces = new ArrayList<Option>();

	/**
	 * Scan flags reset at the start of each parse; each marks that the closing line of its block
	 * has been seen, after which further lines are ignored.
	 */
	private boolean industryFound, searchFound, provinceFound;

	private List<Option> industries = new ArrayList<Option>();

	private List<SATender> saTenders = new ArrayList<SATender>();

	SimpleDateFormat formatMM = new SimpleDateFormat("dd-MM-yyyy");

	/**
	 * Parses the closing-date column; the English locale lets month abbreviations such as Mar
	 * parse regardless of the default locale.
	 */
	SimpleDateFormat formatMMM = new SimpleDateFormat("dd MMM yyyy", java.util.Locale.ENGLISH);

	private StringBuilder provincesBuffer = new StringBuilder();

	private StringBuilder industriesBuffer = new StringBuilder();

	private StringBuilder resultBuffer = new StringBuilder();

	/**
	 * Cut-off copied from search so processSearchResults can read it without taking a parameter.
	 */
	private java.util.Date closingDate = null;

	/**
	 * Body for the Search request.
	 */
	public boolean search(String issuerOrCode, String province,
			String industry, java.util.Date closeDate) {
		BufferedReader rd = null;
		PostMethod post = null;
		boolean isRequestSuccessful = false;
		// closeDate must not be null: the row filter dereferences it for every row whose date
		// parses, and the resulting exception is swallowed per row, dropping that row.
		closingDate = closeDate;
		post = new PostMethod("http://sa-tenders.co.za/tenderlist.php");

		post.addRequestHeader("User-Agent", USER_AGENT);
		this.client.getParams().setCookiePolicy(
				CookiePolicy.IGNORE_COOKIES);

		post.setRequestHeader("Host", "sa-tenders.co.za");
		post.setRequestHeader("Connection", "keep-alive");
		post.setRequestHeader("Accept-Language",
				"en-US,en;q=0.5");
		post.setRequestHeader("Content-Type",
				"application/x-www-form-urlencoded");
		post.setRequestHeader("Referer",
				"http://sa-tenders.co.za/tenderlist.php");
		post
				.setRequestHeader("Accept",
						"text/html,application/xhtml+xml,application/xml;q=0.9,*/*;q=0.8");
		post.setRequestHeader("Cache-Control", "no-cache");
		post.setRequestHeader("Pragma", "no-cache");
		post.setRequestHeader("Content-Type",
				"application/x-www-form-urlencoded; charset=UTF-8");
		post.setRequestHeader("Accept-Charset",
				"ISO-8859-1,utf-8;q=0.7,*;q=0.7");
		post.setRequestHeader("Keep-Alive", "0");
		post.setRequestHeader("Connection", "keep-alive");
		post.setRequestHeader("Cookie", COOKIE);

		CookieHandler.setDefault(new CookieManager());
		try {
			// Nulls become empty strings so every form field is sent. Any province text containing
			// All Provinces, including the space-padded name from processProvinces, means no
			// province filter.
			if (issuerOrCode == null)
				issuerOrCode = "";
			if (province == null || province.indexOf("All Provinces") != -1)
				province = "";
			if (industry == null)
				industry = "";

			// The province field carries a page path with the province appended, e.g. Gauteng
			// gives tenderlist.php?prov=Gauteng and an empty province gives tenderlist.php?prov=
			// with nothing after it.
			final NameValuePair[] data = {
					new NameValuePair("province", "tenderlist.php?prov="
							+ province),
					new NameValuePair("issuer", issuerOrCode),
					new NameValuePair("sector", industry),
					new NameValuePair("multisearch", "ms"),
					new NameValuePair("submit2.x", "35"),
					new NameValuePair("submit2.y", "15"),
					new NameValuePair("submit2", "GO") };
			post.setRequestBody(data);

			int status = this.client.executeMethod(post);

			// Only 200 counts as success. Any other status fails the call, and its page is not parsed.
			if (status == HttpStatus.SC_OK) {
				rd = new BufferedReader(new InputStreamReader(
						post.getResponseBodyAsStream()));
				// Two passes: processHTMLResponse trims the page into resultBuffer, then
				// processSearchResults builds saTenders from it. An IOException while reading
				// lands in the catch below, and the call returns false.
				processHTMLResponse(rd);
				processSearchResults();
				isRequestSuccessful = true;
			} else {
				post.getResponseBodyAsString();
			}

		} catch (Exception e) {
			System.err.println(e);
		} finally {
			// Runs on every path, failures included, releasing the connection before the reader is
			// closed.
			post.releaseConnection();
			if (rd != null)
				try {
					rd.close();
				} catch (Exception e2) {
				}
		}

		return isRequestSuccessful;
	}

	/**
	 * Process response from Search.
	 */
	private void processHTMLResponse(BufferedReader br) throws IOException {
		// Only the first line is counted; it triggers the initial skip.
		int lineNumber = 0;
		String line = null;
		this.resultBuffer = new StringBuilder();
		this.searchFound = false;

		while ((line = br.readLine()) != null) {
			try {

				// After the first line is read, 27200 characters are skipped, so the next readLine
				// returns whatever remains of the line the skip lands in.
				if (lineNumber == 0) {
					lineNumber++;
					/* Skip towards the line containing the code of interest */
					br.skip(27200L);
				} else if (!this.searchFound) {

					// Keeps any line containing the table opening tag, the letters tr or td
					// anywhere, or the total marker, so surrounding markup may be kept too; Jsoup
					// later picks out the tables.
					if (line
							.indexOf("<table width=\"100%\" border=\"0\" cellpadding=\"4\" cellspacing=\"1\">") != -1
							|| line.indexOf("tr") != -1
							|| line.indexOf("td") != -1
							|| line.indexOf("Tenders in total") != -1) {
						this.resultBuffer.append(line);
						// The total marker ends the capture: a large skip drops most of the rest,
						// and later lines are ignored because searchFound is now true.
						if (line.indexOf("Tenders in total") != -1) {
							this.searchFound = true;
							br.skip(900000L); // skip the rest of the HTML
												// response.
						}
					}
				}
			} catch (Exception e) {
				// A failure on one line is printed, and reading continues with the next.
				e.printStackTrace();
			}
		}
	}

	/**
	 * Clean search result code to extract meaningful tender info.
	 */
	private void processSearchResults() {
		Document doc = Jsoup.parse(this.resultBuffer.toString());

		// index is never reset, so only the very first row of the first table is skipped as a
		// header, not the first row of each table.
		int index = 0;
		this.saTenders = new ArrayList<SATender>();

		for (Element table : doc.select("table")) {
			for (Element row : table.select("tr")) {
				if (index == 0) {
					index++;
					continue;
				}
				try {

					SATender saTender = new SATender();
					Elements tds = row.select("td");

					// Rows with a blank first cell are skipped. Rows with fewer than four cells
					// throw in tds.get and are dropped by the outer catch.
					if (tds.get(0).text() == null
							|| tds.get(0).text().equals("")) {
						continue;
					} else {
						try {
							// Column 3 is read as "dd MMM yyyy", for example "05 Mar 2015", with
							// English month names. An unparseable date keeps the row.
							java.util.Date tenderClosingDate = this.formatMMM
									.parse(tds.get(3).text());

							// Only tenders closing strictly before the cut-off are dropped. The
							// parsed date is midnight, so with a cut-off of 10 Mar 2015 14:00 a
							// tender closing 10 Mar 2015 is dropped and one closing 11 Mar 2015 is
							// kept.
							if (tenderClosingDate.getTime() < closingDate
									.getTime()) {
								continue;
							}
						} catch (ParseException e) {
						}
						saTender.setTitle(tds.get(0).text());
						saTender.setIssuer(tds.get(1).text());
						saTender.setRef(tds.get(2).text());
						// The closing date is stored as page text; the bean's Date field closeDate
						// stays unset.
						saTender.setClosingDate(tds.get(3).text());
						try {
							// Any child element in the fifth cell marks a compulsory meeting;
							// without a fifth cell the flag stays null.
							Elements meetings = tds.get(4).children();
							saTender.setCompulsoryMeeting(!meetings.isEmpty());
						} catch (Exception e) {
						}

						this.saTenders.add(saTender);
					}
				} catch (Exception ex) {

				}
			}
		}

	}

	/**
	 * Get provinces list.
	 */
	private void processProvinces() {
		Document doc = Jsoup.parse(this.provincesBuffer.toString());
		this.provinces = new ArrayList<Option>();
		// Every option of every select in the buffer is taken in page order, including the All
		// entry.
		for (Element t : doc.select("select")) {
			for (Element row : t.select("option")) {
				Option option = new Option();
				// Example: All Provinces becomes four spaces then All Provinces; search still
				// recognises it because it matches on contained text.
				String name = row.text().replace("All ", "    All ");
				option.setName(name);
				option.setValue(row.attr("value"));
				this.provinces.add(option);
			}
		}

	}

	/**
	 * Get industries list.
	 */
	private void processIndustries() {
		Document doc = Jsoup.parse(this.industriesBuffer.toString());
		this.industries = new ArrayList<Option>();
		for (Element t : doc.select("select")) {
			for (Element row : t.select("option")) {
				Option option = new Option();
				String name = row.text();
				option.setName(name);
				option.setValue(row.attr("value"));
				this.industries.add(option);
			}
		}
	}

	/**
	 * Main method for getting tender industries and provinces.
	 */
	public boolean extractProvinceAndIndustry() {
		BufferedReader rd = null;
		PostMethod post = null;
		boolean isRequestSuccessful = false;
		post = new PostMethod("http://sa-tenders.co.za/tenderlist.php");

		// Set on the client params rather than on the request, so it also applies to later search
		// calls.
		this.client
				.getParams()
				.setParameter(
						"http.useragent",
						USER_AGENT);
		// Fixed filter values; only the form markup in the reply is used, not the tender rows.
		final NameValuePair[] data = {
				new NameValuePair("province", "tenderlist.php?prov="
						+ "Gauteng"),
				new NameValuePair("issuer", "Acme Labs"),
				new NameValuePair("sector", "Acme Labs"),
				new NameValuePair("multisearch", "ms") };
		post.setRequestBody(data);
		try {
			int status = this.client.executeMethod(post);

			if (status == HttpStatus.SC_OK) {
				rd = new BufferedReader(new InputStreamReader(
						post.getResponseBodyAsStream()));
				String line = null;
				int lineNumber = 0;

				this.provinceFound = false;
				this.industryFound = false;
				this.provincesBuffer = new StringBuilder();
				this.industriesBuffer = new StringBuilder();

				// Routing depends on order: a line matching the select, option or closing select
				// patterns goes to the province buffer until the first closing select, and only
				// then to the industry buffer, so the province select must come first in the page.
				while ((line = rd.readLine()) != null) {
					if (lineNumber == 0) {
						lineNumber++;
						rd.skip(12392L);
					} else if (!this.provinceFound
							&& (line.indexOf("<select name=\"province\" size=\"1\"") != -1
									|| line.indexOf("</select>") != -1
									|| line.indexOf("<option value=") != -1)) {

						this.provincesBuffer.append(line);
						if (line.indexOf("</select>") != -1)
							this.provinceFound = true;

					} else if (!this.industryFound
							&& (line.indexOf("<select name=\"sector\" id=\"sectorfield\" class=\"select\">") != -1
									|| line.indexOf("</select>") != -1
									|| line.indexOf("<option value=") != -1)) {

						this.industriesBuffer.append(line);
						if (line.indexOf("</select>") != -1) {
							this.industryFound = true;
							// Both blocks are captured; the skip drops most of the remaining page,
							// and any later lines match neither branch.
							rd.skip(900000L);
						}
					}
				}

				// Both parsers run only on a 200 reply and replace their lists even when a buffer
				// stayed empty, giving empty lists.
				processProvinces();
				processIndustries();

				isRequestSuccessful = true;
			} else {
				post.getResponseBodyAsString();
				
			}
			
		} catch (Exception e) {
			System.err.println(e);
		} finally {
			post.releaseConnection();
			if (rd != null) {
				try {
					rd.close();
				} catch (Exception e2) {
				}
			}
		}
		return isRequestSuccessful;
	}

	/**
	 * Returns the field itself, which the next successful extractProvinceAndIndustry replaces with
	 * a new list.
	 */
	public List<Option> getProvinces() {
		return this.provinces;
	}

	public void setProvinces(List<Option> provinces) {
		this.provinces = provinces;
	}

	public List<Option> getIndustries() {
		return this.industries;
	}

	public void setIndustries(List<Option> industries) {
		this.industries = industries;
	}

	public List<SATender> getSaTenders() {
		return this.saTenders;
	}

	public void setSaTenders(List<SATender> saTenders) {
		this.saTenders = saTenders;
	}

	public HttpClient getClient() {
		return this.client;
	}

	/**
	 * Settings made on the old client's params do not carry over to the new one.
	 */
	public void setClient(HttpClient client) {
		this.client = client;
	}
}
