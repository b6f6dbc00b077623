/*
 * Pairs a file name with its content, held as a String. Only the public constructor sets either
 * field, and the protected no-argument constructor leaves both null.
 */
package com.jalrilin.infinity.transfer;

public class TransferableFile implements Transferable
{
	private static final long		serialVersionUID	= 1L;

	private String					fileName;

	private String					binaryData;

	protected TransferableFile()
	{
		super();
	}

	public TransferableFile(String fileName, String binaryData)
	{
		super();

		this.fileName = fileName;

		this.binaryData = binaryData;
	}

	public String getFileName()
	{
		return fileName;
	}

	public String getBinaryData()
	{
		return binaryData;
	}
}

// End of File
