/*
 * A role exposes only its id; Role is the DAO-mapped implementation.
 */
package bingo.security.principal;

public interface IRole {

	String getId();

}
