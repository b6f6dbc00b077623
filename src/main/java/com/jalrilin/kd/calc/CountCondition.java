/*
 * Holds a comparison between two Count operands under an operator code, and tests integer values
 * against that operator. conditionMet takes both numbers from the caller and never reads left or
 * right, so the counts are turned into numbers elsewhere. toString prints the operands through
 * Count.toString.
 */
package com.jalrilin.kd.calc;

import com.jalrilin.infinity.transfer.Transferable;

public class CountCondition implements Transferable
{

	/**
	 * Each operator code is also an index into OPERATOR_NAMES, which toString reads.
	 */
	public static final int OPERATOR_NO_CONDITION				= 0;
	public static final int OPERATOR_EQUALS						= 1;
	public static final int OPERATOR_NOT_EQUAL					= 2;
	public static final int OPERATOR_LESS_THAN					= 3;
	public static final int OPERATOR_LESS_THAN_OR_EQUAL_TO		= 4;
	public static final int OPERATOR_GREATER_THAN				= 5;
	public static final int OPERATOR_GREATER_THAN_OR_EQUAL_TO	= 6;

	public static final String[] OPERATOR_NAMES									= new String[]
	{
			"NO CONDITION",
			"=",
			"!=",
			"<",
			"<=",
			">",
			">="
	};
	
	private static final long serialVersionUID = 1L;
	
	private Count	left;
	private Count	right;
	private int		operator;
	
	protected CountCondition( )
	{
		
	}
	
	public CountCondition( Count left , Count right , int operator )
	{
		this.left		= left;
		this.right		= right;
		this.operator	= operator;
	}
	
	/**
	 * Both operands go through Count's copy constructor, so changing the copy's counts leaves the
	 * original alone; a null operand throws NullPointerException here.
	 */
	public CountCondition( CountCondition condition )
	{
		this( new Count( condition.getLeft() ) , new Count( condition.getRight() ) , condition.getOperator() );
	}
	
	public Count getLeft( )
	{
		return left;
	}
	
	public void setLeft( Count left )
	{
		this.left = left;
	}
	
	public Count getRight( )
	{
		return right;
	}
	
	public void setRight( Count right )
	{
		this.right = right;
	}
	
	public int getOperator( )
	{
		return operator;
	}
	
	public void setOperator( int operator )
	{
		this.operator = operator;
	}
	
	/**
	 * Example: with OPERATOR_LESS_THAN, conditionMet(2, 5) is true and conditionMet(5, 5) is
	 * false.
	 */
	public boolean conditionMet( int left , int right )
	{
		switch( operator )
		{
			case OPERATOR_NO_CONDITION:
				return true;
			case OPERATOR_EQUALS:
				return left == right;
			case OPERATOR_NOT_EQUAL:
				return left != right;
			case OPERATOR_LESS_THAN:
				return left < right;
			case OPERATOR_LESS_THAN_OR_EQUAL_TO:
				return left <= right;
			case OPERATOR_GREATER_THAN:
				return left > right;
			case OPERATOR_GREATER_THAN_OR_EQUAL_TO:
				return left >= right;
		}
		
		// Unknown operators impose no condition
		return true;
	}
	
	@Override
	public String toString( )
	{
		// With no condition the operands are never touched, so they may be null; other operators
		// concatenate them, where a null operand prints as "null".
		if( this.operator == OPERATOR_NO_CONDITION )
		{
			return "[ " + OPERATOR_NAMES[ 0 ] + " ]";
		}
		else
		{
			return left + " " + OPERATOR_NAMES[ this.operator ] + " " + right;
		}
		
	}
	
}
