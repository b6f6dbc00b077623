package com.jalrilin.infinity.transfer;

/**
 * Has no fields, so it carries no data at all.
 */
public class TransferableVoid implements Transferable
{
	private static final long serialVersionUID = 1L;
}

// End of File
