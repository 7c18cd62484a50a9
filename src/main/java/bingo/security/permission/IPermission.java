package bingo.security.permission;

/**
 * A permission names the operation it grants.
 */
public interface IPermission {

	String getOperation();

}
