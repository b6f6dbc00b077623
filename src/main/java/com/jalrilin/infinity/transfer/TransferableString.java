package com.jalrilin.infinity.transfer;

public class TransferableString implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private String				value;
	
	/**
	 * Empty constructor for serialization; value stays null until filled.
	 */
	protected TransferableString()
	{
		super();
	}
	
	public TransferableString(String value)
	{
		super();

		this.value = value;
	}

	public String getValue()
	{
		return value;
	}
}

// End of File
