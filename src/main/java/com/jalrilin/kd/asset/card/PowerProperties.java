/*
 * Holds power card data: a list of target values, a list of card effects and a fire-spell flag,
 * with no setters for the two lists.
 */
package com.jalrilin.kd.asset.card;

import com.jalrilin.kd.asset.card.effect.CardEffect;

import java.util.ArrayList;
import java.util.List;

/**
 * The targets and card effects specific to power cards.
 */
public class PowerProperties implements CardProperties
{
	private static final long serialVersionUID=1L;
	
	private List<Integer> targets;
	private List<CardEffect> cardEffects;
	private boolean isFireSpell; 

	protected PowerProperties() {}
	
	/**
	 * Keeps the given targets list itself. cardEffects starts as an empty ArrayList that callers
	 * fill through getCardEffects, and the flag starts false.
	 */
	public PowerProperties(List<Integer> targets)
	{
		this.targets=targets;
		cardEffects=new ArrayList<CardEffect>();
		isFireSpell=false;
		
	}

	public List<Integer> getTargets()
	{
		return targets;
	}
	
	public List<CardEffect> getCardEffects()
	{
		return cardEffects;
	}

	public boolean isFireSpell() 
	{
		return isFireSpell;
	}

	public void setFireSpell(boolean isFireSpell) 
	{
		this.isFireSpell = isFireSpell;
	}
}
