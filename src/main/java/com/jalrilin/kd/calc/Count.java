/*
 * Describes a quantity as a type code plus an integer multiplier. Type STATIC makes the multiplier
 * a literal number, and every other type names a game tally scaled by it. The type constants index
 * TYPE_NAMES, which toString uses to render the count, and CountCondition compares two of these.
 */
package com.jalrilin.kd.calc;

import com.jalrilin.infinity.transfer.Transferable;

public class Count implements Transferable
{
	
	/**
	 * Each type code is also an index into TYPE_NAMES, so a new code needs a name at the same
	 * position or toString throws ArrayIndexOutOfBoundsException.
	 */
	public static final int	STATIC								= 0;
	public static final int	CASTLES_UNDER_SIEGE					= 1;
	public static final int	BEASTS_IN_FOREST_TILES				= 2;
	public static final int	POWER_CARDS_PLAYED_THIS_TURN		= 3;
	public static final int	ARMIES_VANQUISHED_THIS_TURN			= 4;
	public static final int	FRIENDLY_ARMIES_VANQUISHED_THIS_GAME= 5;
	public static final int	RANDOM								= 6;
	public static final int	FRIENDLY_ARMIES						= 7;	
	public static final int	WILDFIRES							= 8;	
	public static final int CARDS_IN_HAND						= 9;	
	public static final int CARDS_PLAYED_THIS_TURN				= 10;
	public static final int	ENEMY_BEASTS						= 11;	

	public static final String[] TYPE_NAMES = new String[]
	{
			"static",
			"castles under siege",
			"beasts in forest tiles",
			"power cards played this turn",
			"armies vanquished this turn",
			"friendly armies defeated this game",
			"random 1-M",
			"friendly armies",
			"wildfires",
			"cards in hand",
			"cards played this turn",
			"enemy beasts"
	};
	
	private static final long serialVersionUID = 1L;
	
	private int type;
	private int multiplier;
	
	/**
	 * Java defaults leave type 0 (STATIC) and multiplier 0, so a count built this way prints as
	 * "0".
	 */
	protected Count()
	{
		
	}
	
	public Count( int type , int multiplier )
	{
		this.type		= type;
		this.multiplier	= multiplier;
	}
	
	public Count( Count count )
	{
		this( count.getType() , count.getMultiplier() );
	}
	
	public int getType( )
	{
		return type;
	}
	
	public void setType( int type )
	{
		this.type = type;
	}

	public int getMultiplier( )
	{
		return multiplier;
	}
	
	public void setMultiplier( int multiplier )
	{
		this.multiplier = multiplier;
	}
	
	@Override
	public String toString( )
	{
		// Examples: STATIC with multiplier 3 gives "3"; WILDFIRES with multiplier 2 gives "(
		// wildfires x 2 )"; with multiplier 1 or less the factor is dropped, giving just
		// "wildfires".
		if( this.type == STATIC )
		{
			return String.valueOf( multiplier );
		}
		else if( multiplier > 1 )
		{
			return "( " + TYPE_NAMES[ this.type ] + " x " + multiplier + " )";
		}
		else
		{
			return TYPE_NAMES[ this.type ];
		}
	}
	
}
