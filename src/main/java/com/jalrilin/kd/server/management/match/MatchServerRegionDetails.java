package com.jalrilin.kd.server.management.match;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.HashMap;
import java.util.LinkedHashMap;

/**
 * Transferable that holds the region details of all available match servers.
 * 
 */
public class MatchServerRegionDetails implements Transferable
{
	private static final long serialVersionUID = 1L;

	/**
	 * Subclass of MatchServerRegionDetails.
	 * <p>
	 * Holds region details of the key it is mapped to.
	 * 
	 */
	public static class MatchServerRegionDetailsEntry implements Transferable
	{
		private static final long serialVersionUID = 1L;

		private String pingAddress;
		private int pingHttpPort;
		private int pingSocketPort;

		protected MatchServerRegionDetailsEntry()
		{
		}

		public MatchServerRegionDetailsEntry( String pingAddress, int pingHttpPort, int pingSocketPort )
		{
			this.pingAddress = pingAddress;
			this.pingHttpPort = pingHttpPort;
			this.pingSocketPort = pingSocketPort;
		}

		public String getPingAddress()
		{
			return pingAddress;
		}

		public int getPingHttpPort()
		{
			return pingHttpPort;
		}

		public int getPingSocketPort()
		{
			return pingSocketPort;
		}
	}

	/**
	 * Map of MatchServerRegionDetailsEntry, keyed by region.
	 */
	private HashMap< String, MatchServerRegionDetailsEntry > regions;

	/**
	 * Creates a new MatchServerRegionDetails instance.
	 */
	public MatchServerRegionDetails()
	{
		// A LinkedHashMap sits behind the HashMap type, so regions iterate in the order they were
		// added. A plain HashMap would lose that order.
		regions = new LinkedHashMap< String, MatchServerRegionDetailsEntry >();
	}

	public HashMap< String, MatchServerRegionDetailsEntry > getRegions()
	{
		// This returns the live map, so callers fill or change it in place; there is no setter.
		return regions;
	}
}
