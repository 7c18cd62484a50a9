/*
 * Password checking for a login ID, and password encryption.
 */
package bingo.security.authentication;

public interface ISecurityAuthenticator {

	boolean validateUser(String loginId, String password);

	String encryptPassword(String password);

}
