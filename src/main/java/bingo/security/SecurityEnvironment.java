/*
 * Exposes attributes of the signed-in user as environment variables. getVariable matches a bean
 * property of the user's class first and a key of the user's detail properties second. The
 * returned variable keeps only which property to read and fetches the current user again on each
 * evaluate. With no user or no match it returns null.
 */
package bingo.security;

import bingo.common.core.reflection.Property;
import bingo.common.core.reflection.Type;
import bingo.environment.IEnvironmentContainer;
import bingo.environment.IEnvironmentProvider;
import bingo.environment.IEnvironmentVariable;
import bingo.environment.config.ProviderConfig;
import bingo.security.principal.IUser;

public class SecurityEnvironment implements IEnvironmentProvider {

	private String prefix;
	
	
	@Override
	public boolean configure(IEnvironmentContainer container, ProviderConfig config) {
		// Nothing is configured and the result is always true.
		return true;
	}

	@Override
	public String getPrefix() {
		return this.prefix;
	}

	@Override
	public IEnvironmentVariable getVariable(String name) {
		IEnvironmentVariable var = null;
		IUser user = getCurrentUser();
		if (user != null) {
			// A bean property takes precedence over a detail property of the same name.
			Property property = Type.get(user.getClass()).findProperty(name);
			if (property == null) {
				// fall back to the user's detail properties, matching names case-insensitively and ignoring underscores
				for (String propName : user.getProperties().keySet()) {
					// For example "LOGIN_NAME" matches a detail key "LoginName"; the first match
					// in the map's iteration order wins, and the variable keeps the requested name
					// while reading the stored key.
					if(modifyName(name).equalsIgnoreCase(modifyName(propName)))return  new UserDetailPropertyVariable(name, propName);
				}
			} else {
				var = new UserPropertyVariable(name, property);
			}
		}
		return var;
	}
	
	
	private String modifyName(String name){
		return name==null?null:name.replaceAll("_","");
	}

	private IUser getCurrentUser() {
		IUser user = null;
		try {
			// Any runtime failure while fetching the user is treated as no user.
			user = SecurityContext.getCurrentUser();
		} catch (RuntimeException e) {
		}
		return user;
	}

	public void setPrefix(String prefix) {
		this.prefix = prefix;
	}

	private class UserPropertyVariable implements IEnvironmentVariable {
		/**
		 * Stays null until setScope is called.
		 */
		private IEnvironmentVariable.Scope scope;
		private String name;
		private Property property;

		public UserPropertyVariable(String name, Property property) {
			this.name = name;
			this.property = property;
		}

		@Override
		public Object evaluate() {
			// The user is read at evaluation time, so the value follows whoever is signed in then,
			// not when the variable was created.
			IUser user = SecurityContext.getCurrentUser();
			return user == null ? null : this.property.getValue(user);
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public Scope getScope() {
			return scope;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void setScope(Scope scope) {
			this.scope = scope;
		}
	}

	private class UserDetailPropertyVariable implements IEnvironmentVariable {
		private IEnvironmentVariable.Scope scope;
		private String name;
		private String propertyName;

		public UserDetailPropertyVariable(String name, String propertyName) {
			this.name = name;
			this.propertyName = propertyName;
		}

		@Override
		public Object evaluate() {
			IUser user = SecurityContext.getCurrentUser();
			return user == null ? null : user.getProperty(this.propertyName);
		}

		@Override
		public String getName() {
			return this.name;
		}

		@Override
		public Scope getScope() {
			return scope;
		}

		@Override
		public void setName(String name) {
			this.name = name;
		}

		@Override
		public void setScope(Scope scope) {
			this.scope = scope;
		}
	}

}
