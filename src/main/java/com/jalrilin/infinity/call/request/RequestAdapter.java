/*
 * Base for the transports that receive requests: start and stop bracket a transport's life, and
 * handleRequest runs each decoded request.
 */
package com.jalrilin.infinity.call.request;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;

public abstract class RequestAdapter<S extends Session,T extends ServerOperations<S>>
{
    // *********************************************************************************************
    // LIFECYCLE
    // *********************************************************************************************
    public abstract void start(T operations) throws Throwable;

    public abstract void stop();

    /**
     * An empty session key gives onHandle a null session; any other key is looked up through the
     * operations' session service. Whatever onHandle returns or throws passes straight back to the
     * caller.
     */
    public <R extends Transferable> R handleRequest(Request<S,T,R> request,T operations) throws Throwable
    {
        return request.onHandle(operations,(request.getSessionKey().isEmpty()) ? null : operations.getSessionService().getSession(request.getSessionKey()));
    }
}
