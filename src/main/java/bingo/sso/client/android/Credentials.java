package bingo.sso.client.android;

import java.util.Map;

/**
 * What a user proves himself with; LoginHandler posts the map to the SSO provider and adds the
 * openid.mode and client fields itself.
 */
public abstract class Credentials {

	public abstract Map<String, String> credentialsToMap();

}
