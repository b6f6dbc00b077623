/*
 * Defines the quest type codes, a static table of metadata per type, and a static table of which
 * types each faction number may draw. Common types are 0 to 10, while faction types start at
 * faction times 1000 and run for that faction's total. getRandomQuest copies a faction's list,
 * drops types already held, and picks one of the rest uniformly.
 */
package com.jalrilin.kd.quest;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class Quests {
	
	/**
	 * Common types 0 to 10 are open to every faction; their count must stay equal to the loop
	 * bound 11 in addQuestsForFaction and to TOTAL_ALL_FACTION.
	 */
	public static final int TYPE_WIN_3_MATCHES = 0;
	public static final int TYPE_WIN_MATCH_WITHOUT_TAKING_DAMAGE = 1;
	public static final int TYPE_WIN_2_MATCHES_IN_A_ROW = 2;
	public static final int TYPE_WIN_MATCH_10_GOLD_REMAINING = 3;
	public static final int TYPE_WIN_MATCH_10_POWER_REMAINING = 4;
	public static final int TYPE_WIN_MATCH_NO_ENEMIES = 5;
	
	public static final int TYPE_PLAY_30_BEASTS = 6;
	public static final int TYPE_PLAY_40_ARMIES = 7;
	public static final int TYPE_PLAY_20_SUPPORT = 8;
	public static final int TYPE_PLAY_40_POWER = 9;
	public static final int TYPE_PLAY_20_NEUTRAL = 10;
	
	/**
	 * Faction types sit at faction number times 1000, so 1000 to 1002 belong to faction 1, and so
	 * on up to faction 4.
	 */
	public static final int TYPE_PLAY_10_HOLY_SHIELD = 1000;
	public static final int TYPE_ROYAL_FALCON_10_KILLS = 1001;
	public static final int TYPE_RESTORE_40_HEALTH = 1002;
	
	public static final int TYPE_PLAY_10_CURSE = 2000;
	public static final int TYPE_COMMAND_10_SKELETONS = 2001;
	public static final int TYPE_10_NECROMANCY = 2002;

	public static final int TYPE_WIN_MATCH_ONLY_BEAST_DAMAGE_ON_CASTLE = 3000;
	public static final int TYPE_BURN_30_FORESTS = 3001;
	public static final int TYPE_40_BLAZE_DAMAGE = 3002;

	public static final int TYPE_COMMAND_8_BEASTS = 4000;
	public static final int TYPE_PLAY_20_BEASTS_USING_DRUID = 4001;
	public static final int TYPE_GROW_10_FORESTS = 4002;
	

	/**
	 * These counts set how many consecutive type codes from faction times 1000 each faction gets,
	 * so adding a faction quest means raising its count and adding metadata for the new code.
	 */
	public static final int TOTAL_HUMAN = 3;
	public static final int TOTAL_UNDEAD = 3;
	public static final int TOTAL_ELF = 3;
	public static final int TOTAL_ORC = 3;

	public static final int TOTAL_ALL_FACTION = 11;

	private static final HashMap<Integer, QuestMeta> QUEST_META;

	static {
		QUEST_META = new HashMap<Integer, QuestMeta>();

		addQuestMeta(TYPE_WIN_3_MATCHES, "Win 3 matches", "win_3_matches", 3, 150);
		addQuestMeta(TYPE_WIN_MATCH_WITHOUT_TAKING_DAMAGE, "Win 1 match without taking castle damage", "win_no_damage", 1, 200);
		addQuestMeta(TYPE_WIN_2_MATCHES_IN_A_ROW, "Win 2 matches in a row", "win_2_in_row", 2, 150);
		addQuestMeta(TYPE_WIN_MATCH_10_GOLD_REMAINING, "Win 1 match with 10 or more gold remaining", "win_10_gold", 1, 150);
		addQuestMeta(TYPE_WIN_MATCH_10_POWER_REMAINING, "Win 1 match with 10 or more power remaining", "win_10_power", 1, 150);
		addQuestMeta(TYPE_WIN_MATCH_NO_ENEMIES, "Win 1 match with no enemy armies or beasts remaining", "win_no_enemies", 1, 200);
		
		addQuestMeta(TYPE_PLAY_30_BEASTS, "Play 30 beast cards", "play_beasts", 30, 100);
		addQuestMeta(TYPE_PLAY_40_ARMIES, "Play 40 army cards", "play_armies", 40, 100);
		addQuestMeta(TYPE_PLAY_20_SUPPORT, "Play 20 support cards", "play_support", 20, 100);
		addQuestMeta(TYPE_PLAY_40_POWER, "Play 40 power cards", "play_power", 40, 100);
		addQuestMeta(TYPE_PLAY_20_NEUTRAL, "Play 20 neutral cards", "play_neutral", 20, 100);

		addQuestMeta(TYPE_PLAY_10_HOLY_SHIELD, "Use Holy Shield on 10 armies", "holy_shield", 10, 100);
		addQuestMeta(TYPE_ROYAL_FALCON_10_KILLS, "Destroy 10 enemies using Royal Falcons", "falcons", 10, 200);
		addQuestMeta(TYPE_RESTORE_40_HEALTH, "Restore 40 health", "heal", 40, 150);
		
		addQuestMeta(TYPE_PLAY_10_CURSE, "Curse 10 enemies", "curse", 10, 100);
		// The goal here is 1, not 10, so a single progress step completes this quest; the same
		// holds for the command beasts quest.
		addQuestMeta(TYPE_COMMAND_10_SKELETONS, "Command 10 Skeletons at a time", "command_skeletons", 1, 200);
		addQuestMeta(TYPE_10_NECROMANCY, "Raise 10 Skeletons using Necromancers", "necromancy", 10, 150);

		addQuestMeta(TYPE_WIN_MATCH_ONLY_BEAST_DAMAGE_ON_CASTLE, "Destroy a castle using only beast damage", "only_beast_damage", 1, 200);
		addQuestMeta(TYPE_BURN_30_FORESTS, "Burn 30 forest tiles", "burn_forests", 30, 100);
		addQuestMeta(TYPE_40_BLAZE_DAMAGE, "Deal 40 damage using Blaze", "blaze", 40, 150);

		addQuestMeta(TYPE_COMMAND_8_BEASTS, "Command 8 beasts at a time", "command_beasts", 1, 150);
		addQuestMeta(TYPE_PLAY_20_BEASTS_USING_DRUID, "Play 20 beasts using Elven Druids", "beasts_with_druid", 20, 200);
		addQuestMeta(TYPE_GROW_10_FORESTS, "Grow 10 forests", "grow_forests", 10, 100);
	}
	
	/**
	 * Keyed by faction number 1 to 4; any other number has no entry.
	 */
	private static final HashMap<Integer, List<Integer>> FACTION_QUESTS;

	static {
		// The map must exist before the calls below, since addQuestsForFaction writes into it.
		FACTION_QUESTS = new HashMap<Integer, List<Integer>>();

		addQuestsForFaction(1, TOTAL_HUMAN);
		addQuestsForFaction(2, TOTAL_UNDEAD);
		addQuestsForFaction(3, TOTAL_ELF);
		addQuestsForFaction(4, TOTAL_ORC);
	}

	/**
	 * Builds a faction's draw list from the common types followed by its own range. For faction 3
	 * with total 3, start is 3000 and end 3003, giving 0 to 10 plus 3000, 3001 and 3002, 14 types
	 * in all.
	 */
	private static void addQuestsForFaction(int faction, int totalQuests) {
		int questTypeStart = faction * 1000;
		int questTypeEnd = questTypeStart + totalQuests;
		List<Integer> questTypes = new ArrayList<Integer>();
		
		// All faction quests
		for (int questType = 0; questType < 11; questType++) {
			questTypes.add(questType);
		}
		
		// Faction specific
		for (int questType = questTypeStart; questType < questTypeEnd; questType++) {
			questTypes.add(questType);
		}
		
		FACTION_QUESTS.put(faction, questTypes);
	}

	private static void addQuestMeta(int questType, String description, String icon, int countGoal, int gemReward) {
		QUEST_META.put(questType, new QuestMeta(questType, description, icon, countGoal, gemReward));
	}

	/**
	 * Returns null for a code with no metadata, as HashMap.get does for a missing key.
	 */
	public static QuestMeta getQuestMeta(int questType) {
		return QUEST_META.get(questType);
	}

	public static int getRandomQuest(Random rand, int faction, List<Integer> existingQuestTypes) {
		// Copies the shared list so removeAll below cannot shrink the static table; an unknown
		// faction yields null here and the ArrayList constructor throws NullPointerException.
		List<Integer> questTypes = new ArrayList<Integer>(FACTION_QUESTS.get(faction));
		// Removes every type already held. For faction 2 holding 0 and 2001, 12 of the 14
		// candidates remain.
		questTypes.removeAll(existingQuestTypes);
		// If every candidate was removed, the size is 0 and nextInt throws
		// IllegalArgumentException, so callers must keep at least one type unheld.
		return questTypes.get(rand.nextInt(questTypes.size()));
	}

}
