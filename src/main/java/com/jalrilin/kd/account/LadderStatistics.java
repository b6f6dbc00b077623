package com.jalrilin.kd.account;

import com.jalrilin.infinity.transfer.Transferable;

/**
 * A player's ladder rating and ranking. A new instance holds 0 for both.
 */
public class LadderStatistics implements Transferable
{
	private static final long	serialVersionUID	= 1L;
	
	private int						rating;
	
	private int						ranking;
	
	public LadderStatistics()
	{
		super();
	}

	public int getRating()
	{
		return rating;
	}

	public int getRanking()
	{
		return ranking;
	}
}

// End of File
