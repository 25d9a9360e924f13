package nu.welriza.moonstrike;

/**
 * One consumer key of an account together with the access token it was signed in with.
 */
public class AccountKey extends ConsumerKey {

	/**
	 * Saved next to the consumer key fields as "token" and "tokenSecret" in each entry of an
	 * account's "keys".
	 */
	private String token;
	private String tokenSecret;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public String getTokenSecret() {
		return tokenSecret;
	}

	public void setTokenSecret(String tokenSecret) {
		this.tokenSecret = tokenSecret;
	}
}
