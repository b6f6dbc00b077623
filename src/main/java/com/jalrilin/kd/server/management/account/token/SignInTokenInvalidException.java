package com.jalrilin.kd.server.management.account.token;

/**
 * Exception indicating that the token used to sign-in was invalid.
 */
public class SignInTokenInvalidException extends Exception {

    /**
     * This is a checked exception with no message or cause, so callers must catch or declare it.
     */
    private static final long serialVersionUID = 1L;

}
