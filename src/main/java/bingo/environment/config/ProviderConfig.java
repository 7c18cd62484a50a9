package bingo.environment.config;

/**
 * A provider's configuration, handed to IEnvironmentProvider.configure; the providers here need
 * no settings from it.
 */
public class ProviderConfig {
}
