package com.jalrilin.infinity.session;

/**
 * This interface represents a session which can be returned by a SessionService
 * when requesting a session by id.
 * 
 */
public interface Session
{

}
