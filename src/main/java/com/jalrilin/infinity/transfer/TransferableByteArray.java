/*
 * Wraps a byte array so it can travel as a Transferable. The protected no-argument constructor
 * leaves bytes null, and getBytes returns the stored array itself rather than a copy.
 */
package com.jalrilin.infinity.transfer;

public class TransferableByteArray implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private byte[]				bytes;
	
	protected TransferableByteArray()
	{
		super();
	}
	
	public TransferableByteArray(byte[] bytes)
	{
		super();

		this.bytes = bytes;
	}

	public byte[] getBytes()
	{
		return bytes;
	}
}

// End of File
