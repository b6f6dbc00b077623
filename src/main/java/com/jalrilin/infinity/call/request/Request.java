/*
 * Abstract serializable call that carries its own server-side logic: RequestAdapter.handleRequest
 * resolves the session and calls onHandle with the server operations, and the Transferable R
 * returned becomes the call's result.
 */
package com.jalrilin.infinity.call.request;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.call.Call;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;

public abstract class Request<S extends Session,T extends ServerOperations<S>,R extends Transferable> extends Call
{
    private static final long serialVersionUID = 1L;

    // *********************************************************************************************
    // CALL LIFECYCLE
    // *********************************************************************************************
    protected abstract R onHandle(T operations,S session) throws Throwable;

}
