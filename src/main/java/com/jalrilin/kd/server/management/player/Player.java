/*
 * Display data for a player (alias, avatar, avatar border and a faction number), set once in the
 * constructor and read only through getters. It travels as a Transferable inside PlayerMeta.
 */
package com.jalrilin.kd.server.management.player;

import com.jalrilin.infinity.transfer.Transferable;

public class Player implements Transferable
{
	private static final long serialVersionUID = 1L;
	
	private String alias;
	private String avatar;
	private String avatarBorder;
	
	private int faction;
	
	/**
	 * Leaves every string null and faction 0.
	 */
	protected Player()
	{
		
	}
	
	public Player(String alias, String avatar, String avatarBorder,int faction)
	{
		this.alias = alias;
		this.avatar = avatar;
		this.avatarBorder = avatarBorder;
		this.faction = faction;
	}
	
	public String getAlias()
	{
		return alias;
	}
	
	public String getAvatar()
	{
		return avatar;
	}
	
	public String getAvatarBorder()
	{
		return avatarBorder;
	}
	
	public int getFaction()
	{
		return faction;
	}
	
}
