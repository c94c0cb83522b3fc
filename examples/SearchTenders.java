import java.text.SimpleDateFormat;

import co.za.albelia.tender.http.HttpWebClient;
import co.za.albelia.tender.http.Option;
import co.za.albelia.tender.http.SATender;

/**
 * Example: loads the search form's lists, then searches tenders and prints their share text.
 * Arguments: issuer or code, province, industry, closing date from (dd-MM-yyyy).
 */
public class SearchTenders {

	public static void main(String[] args) throws Exception {
		HttpWebClient client = new HttpWebClient();
		if (System.getProperty("http.proxyHost") != null)
			client.getClient().getHostConfiguration().setProxy(System.getProperty("http.proxyHost"),
					Integer.getInteger("http.proxyPort", 80));
		System.out.println("Lists loaded: " + client.extractProvinceAndIndustry());
		for (Option province : client.getProvinces())
			System.out.println("Province: " + province.getName() + " = " + province.getValue());
		for (Option industry : client.getIndustries())
			System.out.println("Industry: " + industry.getName() + " = " + industry.getValue());
		boolean read = client.search(args[0], args[1], args[2], new SimpleDateFormat("dd-MM-yyyy").parse(args[3]));
		System.out.println("Search: " + read + ", " + client.getSaTenders().size() + " tenders found");
		for (SATender tender : client.getSaTenders())
			System.out.println("\n" + tender);
	}
}
