/*
 * Client-side asynchronous counterpart of HttpRequestService by GWT convention: each method
 * returns void and delivers its result or failure through the AsyncCallback.
 */
package com.jalrilin.infinity.call.request.http;

import com.jalrilin.infinity.call.channel.Channel;
import com.jalrilin.infinity.call.request.Request;
import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.infinity.transfer.TransferableThrowable;
import com.google.gwt.user.client.rpc.AsyncCallback;

public interface HttpRequestServiceAsync
{
    <T extends Transferable> void request(Request<?,?,T> request,AsyncCallback<T> callback) throws TransferableThrowable;

    void encode(Channel<?,?,?,?> channel,AsyncCallback<String> callback) throws TransferableThrowable;
}
