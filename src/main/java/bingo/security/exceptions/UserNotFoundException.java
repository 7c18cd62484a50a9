/*
 * Unchecked exception carrying only a message, thrown for a user lookup.
 */
package bingo.security.exceptions;

public class UserNotFoundException extends RuntimeException {

	private static final long serialVersionUID = -3315830546253497151L;

	public UserNotFoundException(String message) {
		super(message);
	}

}
