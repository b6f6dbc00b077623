/*
 * Describes one playable card: its id, an art reference, a play cost with a Count-based cost
 * reduction, a CountCondition requirement, and integer codes for tier, type and faction.
 * Type-specific data sits behind CardProperties. The integer codes index the parallel name arrays,
 * so TIER_NAMES[tier] turns a stored code into display text. Identity rests on the id alone,
 * because equals, hashCode and toString all derive from it.
 */
package com.jalrilin.kd.asset.card;

import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.calc.Count;
import com.jalrilin.kd.calc.CountCondition;

public class Card implements Asset {
	
    /**
     * Tier codes run 0 to 3 and are positions in TIER_NAMES, so TIER_EPIC (2) gives "Epic".
     */
    public static final int TIER_CORE = 0;
    public static final int TIER_COMMON = 1;
    public static final int TIER_EPIC = 2;
    public static final int TIER_MYTHIC = 3;
    
    /**
     * Type codes 0 to 4 index both TYPE_NAMES and TYPE_DESCRIPTIONS, which keep the same order, so
     * TYPE_POWER (4) maps to "Power" and to the text about the Power resource.
     */
    public static final int TYPE_ARMY = 0;
    public static final int TYPE_BEAST = 1;
    public static final int TYPE_SUPPORT = 2;
    public static final int TYPE_KINGDOM = 3;
    public static final int TYPE_POWER = 4;
    
    /**
     * Requirement codes 0 to 2 line up with the three entries of REQUIREMENT_NAMES.
     */
    public static final int REQUIREMENT_NONE = 0;
    public static final int REQUIREMENT_CASTLE_UNDER_SIEGE = 1;
    public static final int REQUIREMENT_POWER_CARD_PLAYED = 2;
    
    /**
     * Target codes 0 to 23 line up one-to-one with the 24 entries of TARGET_NAMES. A new code
     * needs its name appended at the same position, or every later lookup shifts.
     */
    public static final int TARGET_NONE = 0;
    public static final int TARGET_ARMY_ANY = 1;
    public static final int TARGET_ARMY_HOSTILE = 2;
    public static final int TARGET_ARMY_FRIENDLY = 3;
    public static final int TARGET_BEAST_ANY = 4;
    public static final int TARGET_BEAST_HOSTILE = 5;
    public static final int TARGET_BEAST_FRIENDLY = 6;
    public static final int TARGET_UNIT_ANY = 7;
    public static final int TARGET_UNIT_HOSTILE = 8;
    public static final int TARGET_UNIT_FRIENDLY = 9;
    public static final int TARGET_GRAVESITE = 10;
    public static final int TARGET_ANY_TILE = 11;
    public static final int TARGET_FOREST = 12;
    public static final int TARGET_RIVER = 13;
    public static final int TARGET_GRASSLAND = 14;
    public static final int TARGET_CASTLE = 15;
    public static final int TARGET_VILLAGE = 16;
    public static final int TARGET_MINE = 17;
    public static final int TARGET_SHRINE = 18;
    public static final int TARGET_SIEGABLE_TILE = 19;
    public static final int TARGET_NOT_OCCUPIED_LAND_TILE = 20;
    public static final int TARGET_WILDFIRE = 21;
    public static final int TARGET_WILDFIRE_ADJACENT = 22;
    public static final int TARGET_NOT_OCCUPIED_AIR_TILE = 23;
    
    private static final long serialVersionUID = 1L;
    
    public static final String[] TIER_NAMES = { "Core", "Common", "Epic", "Mythic" };

    public static final String[] TYPE_NAMES = { "Army", "Beast", "Support", "Kingdom", "Power" };

    /**
     * One multi-line entry per type code, in TYPE_NAMES order, with embedded newlines marking the
     * line breaks.
     */
    public static final String[] TYPE_DESCRIPTIONS = {
        "Army cards can roam the map and attack\n" +
        "enemy armies, beasts, and castles. Each\n" +
        "army can be bolstered by a Support card.\n" +
        "Armies that guard villages collect 1 gold/turn.",
        
        "Beast cards can roam the map and attack\n" +
        "enemy armies, beasts, and castles. Beasts\n" +
        "move on the same turn that they are placed.",
        
        "Support cards are placed on Army cards to\n" +
        "bolster them in combat or provide other\n" +
        "benefits. In combat Support cards strike first.",
        
        "Not used",
        
        "Power cards cost the Power resource to play.\n" +
        "Power can be generated in a variety\n" +
        "of ways."
    };
    
    public static final String[] REQUIREMENT_NAMES = { "None", "Castle Under Siege", "Power Card Played" };

    public static final String[] TARGET_NAMES = {
        "None", "Any Army", "Hostile Army", "Friendly Army", "Any Beast",
        "Hostile Beast", "Friendly Beast", "Any Army or Beast", "Hostile Army or Beast", "Friendly Army or Beast",
        "Gravesite", "Any tile", "Forest", "River", "Grassland", "Castle", "Village", "Mine", "Shrine",
        "Siegable Tile", "Unoccupied Land Tile", "Wildfire", "Wildfire Adjacent", "Unoccupied Air Tile"
    };
    
    private String id;
    
    private String art;
    
    private int cost;
    
    private Count costReduction;
    
    private CountCondition requirement;
    
    private int tier;

    private int type;
    
    private int faction;
    
    private CardProperties properties;

    
    /**
     * Leaves every field unset, with null references and zero codes, so the id-based methods see a
     * null id until setId runs.
     */
    protected Card() {
    }
    
    public Card(final String id, final String art, final int cost, final Count costReduction, final CountCondition requirement, final int tier, final int type, final int faction, final CardProperties properties) {
        this.id = id;
        this.art = art;
        this.cost = cost;
        this.costReduction = costReduction;
        this.requirement = requirement;
        this.tier = tier;
        this.type = type;
        this.faction = faction;
        this.properties = properties;
    }

    /**
     * Changing the id changes equals and hashCode, so a card should not be given a new id while it
     * sits in a hash-based collection.
     */
    public void setId(final String id) {

        this.id = id;
    }
    
    public String getArt() {

        return art;
    }
    
    public void setArt(final String art) {
        
        this.art = art;
    }

    public int getCost() {
        
        return cost;
    }
    
    public void setCost(final int cost) {
        
        this.cost = cost;
    }
    
    public Count getCostReduction() {
        
        return costReduction;
    }
    
    public void setCostReduction(final Count costReduction) {

        this.costReduction = costReduction;
    }
    
    public CountCondition getRequirement() {
        
        return requirement;
    }
    
    public void setRequirement(final CountCondition requirement) {

        this.requirement = requirement;
    }
    
    public int getTier() {
        
        return tier;
    }
    
    public void setTier(final int tier) {
        
        this.tier = tier;
    }
    
    public int getType() {
        
        return type;
    }
    
    public void setType(final int type) {
        
        this.type = type;
    }
    
    public int getFaction() {

        return faction;
    }
    
    public void setFaction(final int faction) {
        
        this.faction = faction;
    }
    
    /**
     * Returns the properties through an unchecked cast to whatever type the caller expects.
     * Because of erasure, the check happens where the result is assigned. Asking for
     * ArmyProperties on a card that holds another CardProperties therefore throws
     * ClassCastException at the caller, not here.
     */
    public <T extends CardProperties> T castProperties() {
        
        return (T) properties;
    }
    
    public CardProperties getProperties() {
        
        return properties;
    }
    
    public void setProperties(final CardProperties properties) {
     
        this.properties = properties;
    }

    @Override
    public String getId() {
        
        return id;
    }
    
    @Override
    public String toString() {
        
        return id;
    }
    
    /**
     * Two cards are equal when their ids match, since toString returns the id and is compared with
     * the other object's toString.
     */
    @Override
    public boolean equals(final Object o) {
        
        return o != null && toString().equals(o.toString());
    }
    
    /**
     * Hashes the id alone, which matches equals, and yields 0 for a null id.
     */
    @Override
    public int hashCode() {
        
        return id == null ? 0 : id.hashCode();
    }
}
