package com.jalrilin.photon.particle;

/**
 * Provides a group of morph entries to be executed on each particle
 * of a particle effect.
 *
 */
public class MorphSequence
{
	/**
	 * The sequence must hold at least one entry. After the last entry it wraps back to the first,
	 * so the morphs cycle for the particle's whole lifespan.
	 */
	private Entry[] entries;

	/**
	 * Creates a new MorphSequence instance.
	 *
	 * @param entries Specifies the entries of the morph sequence.
	 */
	public MorphSequence(Entry... entries)
	{
		this.entries = entries;
	}

	/**
	 * Gets the entries of the morph sequence.
	 *
	 * @return The entries of the morph sequence.
	 */
	public Entry[] getEntries()
	{
		return entries;
	}

	public static class Entry
	{
		/**
		 * A positive duration ends the entry once that much time has passed. Zero or a negative
		 * value keeps the entry running until the particle expires.
		 */
		private long duration;
		private Morph[] morphs;

		public Entry(long duration,Morph ... morphs)
		{
			this.duration = duration;
			this.morphs = morphs;
		}

		public long getDuration()
		{
			return duration;
		}

		public Morph[] getMorphs()
		{
			return morphs;
		}
	}
}
