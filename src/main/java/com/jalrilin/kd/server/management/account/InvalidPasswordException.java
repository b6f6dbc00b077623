package com.jalrilin.kd.server.management.account;

/**
 * Exception for when an attempt is made during registration or password reset
 * with an invalid password.
 */
public class InvalidPasswordException extends Exception {

	private static final long serialVersionUID = 1L;

	/**
	 * The message is passed to Exception and read back through getMessage().
	 */
	public InvalidPasswordException(String message) {
		super(message);
	}

}
