package co.za.albelia.tender.http;

/**
 * Option Bean: one option of the site's select lists.
 */
public class Option {

	private String name, value;

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getValue() {
		return this.value;
	}

	public void setValue(String value) {
		this.value = value;
	}
}
