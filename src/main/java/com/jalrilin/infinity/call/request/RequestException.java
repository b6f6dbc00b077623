/*
 * Checked exception that is also Transferable, built either empty or wrapping a cause.
 */
package com.jalrilin.infinity.call.request;

import com.jalrilin.infinity.transfer.Transferable;

public class RequestException extends Exception implements Transferable
{
    private static final long serialVersionUID = 1L;

    public RequestException()
    {

    }

    public RequestException(Throwable cause)
    {
        super(cause);
    }

}
