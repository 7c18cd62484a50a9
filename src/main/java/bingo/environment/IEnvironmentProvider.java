package bingo.environment;

import bingo.environment.config.ProviderConfig;

/**
 * Gives the environment variables of one prefix, e.g. "user" for "$user:loginId".
 */
public interface IEnvironmentProvider {

	/**
	 * @return true when the provider is ready for use
	 */
	boolean configure(IEnvironmentContainer container, ProviderConfig config);

	String getPrefix();

	/**
	 * @return the variable, or null when this provider has none of that name
	 */
	IEnvironmentVariable getVariable(String name);

}
