/*
 * Holds support card data: statistics and traits fixed at construction, plus three integers for
 * discard cost, cards drawn and power gained, each with its own setter.
 */
package com.jalrilin.kd.asset.card;

import com.jalrilin.kd.unit.SupportStatistics;
import com.jalrilin.kd.unit.UnitTraits;

/**
 * The statistics and traits along with playing the card specific to support cards.
 *
 */
public class SupportProperties implements CardProperties 
{
	private static final long serialVersionUID=1L;
	
	private SupportStatistics statistics;
	private UnitTraits traits;
	private int discardCost;
	private int cardDraw;
	private int powerGain;
	
	protected SupportProperties() {}
	
	/**
	 * Stores every argument as given with no range checks, so zero or negative counts are kept.
	 * The protected no-argument constructor instead leaves both objects null and all three counts
	 * 0.
	 */
	public SupportProperties(SupportStatistics statistics,UnitTraits traits,int discardCost,int cardDraw, int powerGain)
	{
		this.statistics=statistics;
		this.traits=traits;
		this.discardCost=discardCost;
		this.cardDraw=cardDraw;
		this.powerGain=powerGain;
	}

	public SupportStatistics getStatistics() 
	{
		return statistics;
	}

	public UnitTraits getTraits() 
	{
		return traits;
	}

	public int getDiscardCost() 
	{
		return discardCost;
	}

	public void setDiscardCost(int discardCost) 
	{
		this.discardCost = discardCost;
	}

	public int getCardDraw() 
	{
		return cardDraw;
	}


	public void setCardDraw(int cardDraw) 
	{
		this.cardDraw = cardDraw;
	}

	public int getPowerGain() 
	{
		return powerGain;
	}

	public void setPowerGain(int powerGain) 
	{
		this.powerGain = powerGain;
	}
}
