package com.jalrilin.infinity;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Concurrent implementation of an asynchronous callback for GWT services that when invoked
 * wakes up those who are waiting.
 *
 * Useful in the GWT client when you want to make a service call synchronously and ensure all client side
 * threads must wait for the call to complete e.g. a very basic, non-abstracted implementation of uploading
 * a file with a callback to notify the part of the program that is waiting for the file to finish uploading:
 *
 * <pre>
 * <code>
 * new Service().uploadFile(generatedName, fileData, new WaitCallback<Void>());
 *
 * // .. some code
 *
 * // Block waiting for the callback
 * new Service().uploadFile(generatedName, fileData, new WaitCallback<Void>() {
 *
 *  @Override
 *  public void onSuccess(Void result) {
 *
 *      super.onSuccess(result);
 *
 *      // Do something now the upload has finished
 *  }
 * }).waitFor();
 * </code>
 * </pre>
 * @param <T>
 */
public class WaitCallback<T> implements AsyncCallback<T> {

    // Private Attributes

    private CountDownLatch latch = new CountDownLatch(1);
    private boolean success;
    private Throwable error;
    private T object;

    /**
     * Wait forever for the callback to return
     */
    public void waitFor() throws InterruptedException, Throwable {
        latch.await();
    }

    public T get() throws InterruptedException, Throwable {
        latch.await();
        if (!success) {
            throw this.error;
        }
        return object;
    }

    @Override
    public void onFailure(Throwable error) {
        this.error = error;
        latch.countDown();
    }

    @Override
    public void onSuccess(T object) {
        this.object = object;
        this.success = true;
        latch.countDown();
    }
}
