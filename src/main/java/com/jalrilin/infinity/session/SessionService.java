package com.jalrilin.infinity.session;

/**
 * This interface represents the functionality required by the session
 * middleware. The getSession method is used to retrieve a session by its
 * sessionId for use by any other middleware.
 * 
 */
public interface SessionService<S extends Session>
{

    /**
     * Used by middleware to look up a session by id.
     */
    public abstract S getSession(String sessionId)
        throws Throwable;

}
