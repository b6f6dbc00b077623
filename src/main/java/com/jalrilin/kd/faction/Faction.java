package com.jalrilin.kd.faction;

/**
 * Faction ids run from 0 to 4 and are also indexes into both name arrays. Adding a faction means
 * adding a constant plus an entry at that same position in each array.
 */
public class Faction
{

   /**
    * The Neutral faction.
    */
   public static final int FACTION_NEUTRAL = 0;
   /**
    * The Human faction.
    */
   public static final int FACTION_HUMAN = 1;
   /**
    * The Undead faction.
    */
   public static final int FACTION_UNDEAD = 2;
   /**
    * The Orc faction.
    */
   public static final int FACTION_ORC = 3;
   /**
    * The Elf faction.
    */
   public static final int FACTION_ELF = 4;

   /**
    * A human readable <code>String</code> array of the faction names, indexed by the faction constants. Singular form.
    */
   public static final String[] FACTION_NAMES = {"Neutral", "Human", "Undead", "Orc", "Elf"};

   /**
    * A human readable <code>String</code> array of the faction names, indexed by the faction constants. Plural form.
    */
   public static final String[] FACTION_NAMES_PLURAL = {"Neutral", "Humans", "Undead", "Orcs", "Elves"};

}
