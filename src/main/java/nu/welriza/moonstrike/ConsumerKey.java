/*
 * Holds an application key as a name, a consumer key and its secret; AccountKey extends it with a
 * token pair, and AccountManager stores both as JSON.
 */
package nu.welriza.moonstrike;

/**
 * A registered application key, listed in the key selection screen.
 */
public class ConsumerKey {

	private String name;
	private String consumerKey;
	private String consumerSecret;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getConsumerKey() {
		return consumerKey;
	}

	public void setConsumerKey(String consumerKey) {
		this.consumerKey = consumerKey;
	}

	public String getConsumerSecret() {
		return consumerSecret;
	}

	public void setConsumerSecret(String consumerSecret) {
		this.consumerSecret = consumerSecret;
	}
}
