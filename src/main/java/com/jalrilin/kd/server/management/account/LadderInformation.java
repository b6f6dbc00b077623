/*
 * Bundles ladder statistics with the id of the season they belong to and a season end value, all
 * set once by the constructor. The account service's lookupLadderInformation returns this type.
 */
package com.jalrilin.kd.server.management.account;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.account.LadderStatistics;

public class LadderInformation implements Transferable {

	private static final long serialVersionUID = 1L;
	
	private LadderStatistics statistics;
	
	private String seasonId;
	
	/**
	 * Stored and returned exactly as given, and this class fixes no unit for it.
	 */
	private long seasonEnds;
	
	protected LadderInformation() {
		
	}
	
	public LadderInformation(LadderStatistics statistics, String seasonId, long seasonEnds) {
		this.statistics = statistics;
		this.seasonId = seasonId;
		this.seasonEnds = seasonEnds;
	}

	public LadderStatistics getStatistics() {
		return statistics;
	}
	
	public String getSeasonId() {
		return seasonId;
	}

	public long getSeasonEnds() {
		return seasonEnds;
	}
	
}
