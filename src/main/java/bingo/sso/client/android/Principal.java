package bingo.sso.client.android;

/**
 * The signed-in identity, as the SSO server's "identity" field gives it.
 */
public class Principal {

	protected String id;

	public Principal(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}

}
