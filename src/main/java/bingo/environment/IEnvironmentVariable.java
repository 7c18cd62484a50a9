package bingo.environment;

/**
 * A named value computed when it is read.
 */
public interface IEnvironmentVariable {

	/**
	 * How long a value holds; a user's values hold for his session.
	 */
	enum Scope {
		session
	}

	Object evaluate();

	String getName();

	void setName(String name);

	Scope getScope();

	void setScope(Scope scope);

}
