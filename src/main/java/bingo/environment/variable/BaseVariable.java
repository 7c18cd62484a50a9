package bingo.environment.variable;

import bingo.environment.IEnvironmentVariable;

/**
 * Name and scope kept for a variable; subclasses compute the value.
 */
public abstract class BaseVariable implements IEnvironmentVariable {

	protected String name;
	protected Scope scope;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Scope getScope() {
		return scope;
	}

	public void setScope(Scope scope) {
		this.scope = scope;
	}

}
