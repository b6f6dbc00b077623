/*
 * Handle returned when adding a MatchAdminListener; deregister detaches that listener.
 */
package com.jalrilin.kd.server.management.match;

public interface MatchAdminListenerRegistration
{
	void deregister();
}
