package com.jalrilin.kd.server.management.account;

/**
 * Exception for when an account has not yet been registered.
 */
public class AccountNotRegisteredException extends Exception{

	/**
	 * A checked exception with no message; its type alone signals the condition.
	 */
	private static final long serialVersionUID = 1L;

}
