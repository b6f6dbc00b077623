/*
 * Services a server passes to its adapters: configuration, a session service, class lookup,
 * fatal-error and termination calls, and logic-block creation.
 */
package com.jalrilin.infinity;

import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.session.SessionService;

public interface ServerOperations<S extends Session>
{
	Attributes<String> getAttributes();
	void onFatalError(String message,Exception exception);
	Class<?> getClass(String reference) throws Exception;
	SessionService<S> getSessionService();
	LogicBlock createLogicBlock(int threads) throws Throwable;
	void terminate(String message,int code) throws Exception;
	
	/**
	 * ServerLogicBlock implements this with a countdown latch.
	 */
	public static interface LogicBlock
	{
		void unlock();
		void block();
	}
}
