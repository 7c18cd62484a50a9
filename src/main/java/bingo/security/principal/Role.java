package bingo.security.principal;

/**
 * A role row as the auth store's DAO maps it (security.getAllUserRoles).
 */
public class Role implements IRole {

	protected String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

}
