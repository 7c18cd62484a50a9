package bingo.environment;

/**
 * Holds the environment providers; each is handed the container when it is configured.
 */
public interface IEnvironmentContainer {
}
