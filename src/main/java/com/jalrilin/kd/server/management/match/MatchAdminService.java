/*
 * Registers MatchAdminListener instances; unlike the MatchService variant it takes no instance id
 * and returns no registration.
 */
package com.jalrilin.kd.server.management.match;

public interface MatchAdminService
{
	void addMatchAdminListener( MatchAdminListener listener );
}
