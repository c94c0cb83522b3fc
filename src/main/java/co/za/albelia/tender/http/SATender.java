/*
 * Holds one scraped tender as page text with a nullable meeting flag, and renders it as a
 * shareable multi-line message through toString.
 */
package co.za.albelia.tender.http;

import java.util.Date;

/**
 * Tender Bean
 */
public class SATender {

	/**
	 * Null until the scraper finds a fifth cell; toString treats null like false.
	 */
	private Boolean compulsoryMeeting;

	/**
	 * Separate from the textual closingDate; HttpWebClient never sets it.
	 */
	private Date closeDate;
	
	private String title, ref, issuer, closingDate;

	/**
	 * Message order: title, issuer, reference, closing date, meeting sentence, then a fixed
	 * promotional footer; null fields print as the word null.
	 */
	@Override
	public String toString() {
		return "Tender \n" + this.title + "\n" + "Issued by " + this.issuer
				+ "\n" + "Reference is " + this.ref + "\n"
				+ "The closing date is " + this.closingDate + "\n"
				+ (Boolean.TRUE.equals(this.compulsoryMeeting) ? this.meeting : this.noMeeting) + "\n"
				+ "\n Download Tender now at https://play.google.com/store/apps/details?id=com.example.tenderapp . " +
				"Tender is a mobile app for searching tenders issued in South Africa." +
				"\n" + 
				"\n Brought to you by Acme Labs. http://www.acme-labs.example";
	}

	/**
	 * Package-private sentences that toString chooses between using compulsoryMeeting.
	 */
	String meeting = "There is a meeting required.", noMeeting = "There is no meeting required.";

	public Date getCloseDate() {
		return this.closeDate;
	}

	public void setCloseDate(Date closeDate) {
		this.closeDate = closeDate;
	}

	public String getTitle() {
		return this.title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getIssuer() {
		return this.issuer;
	}

	public void setIssuer(String issuer) {
		this.issuer = issuer;
	}

	public String getRef() {
		return this.ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public Boolean getCompulsoryMeeting() {
		return this.compulsoryMeeting;
	}

	public void setCompulsoryMeeting(Boolean compulsoryMeeting) {
		this.compulsoryMeeting = compulsoryMeeting;
	}

	public String getClosingDate() {
		return this.closingDate;
	}

	public void setClosingDate(String closingDate) {
		this.closingDate = closingDate;
	}
}
