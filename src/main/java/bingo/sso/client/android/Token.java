package bingo.sso.client.android;

import java.io.Serializable;

/**
 * A token id with its expiry as the server sent it (ex.token_expires,
 * ex.oauth_access_token_expires). Serializable: it travels as an Intent extra.
 */
public class Token implements Serializable {

	private static final long serialVersionUID = 5829152743091468034L;

	protected String id;
	protected long expires;

	public Token(String id, long expires) {
		this.id = id;
		this.expires = expires;
	}

	public String getId() {
		return id;
	}

	public long getExpires() {
		return expires;
	}

}
