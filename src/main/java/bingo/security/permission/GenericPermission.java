package bingo.security.permission;

/**
 * A user's permission as the auth store's DAO maps it (security.getAllUserPermissions): the
 * operation, its rule, and a priority (the lowest wins when several grant one operation).
 */
public class GenericPermission implements IPermission {

	protected String operation;
	protected String rule;
	protected int priority;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getRule() {
		return rule;
	}

	public void setRule(String rule) {
		this.rule = rule;
	}

	public int getPriority() {
		return priority;
	}

	public void setPriority(int priority) {
		this.priority = priority;
	}

}
