/*
 * GWT RPC service interface that HttpRequestAdapter decodes payloads against and that its /request
 * handler implements; the relative path matches that context.
 */
package com.jalrilin.infinity.call.request.http;

import com.jalrilin.infinity.ServerOperations;
import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.session.Session;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.infinity.transfer.TransferableThrowable;
import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;

@RemoteServiceRelativePath(value="/request/")
public interface HttpRequestService<S extends Session,O extends ServerOperations<S>> extends RemoteService
{
    <T extends Transferable> T request(Request<S,O,T> request) throws TransferableThrowable;

    /**
     * Returns the channel serialized as GWT server stream text.
     */
    String encode(Channel<S,O,?,?> channel) throws TransferableThrowable;

}
