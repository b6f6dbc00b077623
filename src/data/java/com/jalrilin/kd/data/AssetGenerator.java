package com.jalrilin.kd.data;

import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.asset.animation.AnimationSequence;
import com.jalrilin.kd.asset.animation.ParticleEffectAnimation;
import com.jalrilin.kd.asset.animation.SpriteAnimation;
import com.jalrilin.kd.asset.animation.action.ParticleEffectAction;
import com.jalrilin.kd.asset.audio.SoundEffect;
import com.jalrilin.kd.asset.avatar.Avatar;
import com.jalrilin.kd.asset.avatar.AvatarBorder;
import com.jalrilin.kd.asset.campaign.Campaign;
import com.jalrilin.kd.asset.campaign.CampaignBriefing;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignCharacter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.CardArtTemplate.AttachmentPoint;
import com.jalrilin.kd.asset.card.CardProperties;
import com.jalrilin.kd.asset.card.PowerProperties;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.asset.card.effect.SummonEffect;
import com.jalrilin.kd.asset.map.Map;
import com.jalrilin.kd.asset.tile.PropModel;
import com.jalrilin.kd.asset.tile.PropSet;
import com.jalrilin.kd.asset.tile.TileModel;
import com.jalrilin.kd.asset.tile.TileTexture;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.unit.SupportStatistics;
import com.jalrilin.kd.unit.UnitStatistics;
import com.jalrilin.kd.unit.UnitTraits;

import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Writes the game data: one Java-serialized asset per file, in args[0]/<type folder>/<id>, the
 * folders being those that config/assets.ini names.
 */
public class AssetGenerator
{
	/**
	 * Asset class and its folder, as in config/assets.ini.
	 */
	private static final Object[][] FOLDERS = {
		{ Card.class, "cards" }, { CardArt.class, "card_arts" }, { CardArtTemplate.class, "card_art_templates" },
		{ Campaign.class, "campaigns" }, { CampaignChapter.class, "campaign_chapters" }, { CampaignMission.class, "campaign_missions" },
		{ CampaignCharacter.class, "campaign_characters" }, { CampaignBriefing.class, "campaign_briefings" },
		{ Avatar.class, "avatars" }, { AvatarBorder.class, "avatar_borders" }, { SoundEffect.class, "sound_effects" },
		{ SpriteAnimation.class, "sprite_animations" }, { ParticleEffectAnimation.class, "particle_effects" },
		{ AnimationSequence.class, "animation_sequences" }, { Map.class, "maps" }, { TileModel.class, "tile_models" },
		{ TileTexture.class, "tile_textures" }, { PropModel.class, "prop_models" }, { PropSet.class, "prop_sets" } };

	/**
	 * Sound effect ids; "id:n" stands for id_1 to id_n and %s for each faction name.
	 */
	private static final String SOUNDS = "effect_filter effect_expand_card effect_error effect_deck_slide effect_scrap effect_open_book "
		+ "effect_close_book effect_menu_click effect_match_started effect_retract_card effect_draw_card effect_card_glow effect_wildfire "
		+ "effect_whoosh effect_unlock_item effect_time_up effect_start_turn effect_end_turn effect_remove_card effect_purchase_options "
		+ "effect_clock_tick effect_cards_in_book effect_ward effect_disease_death effect_page_turn:3 play_banshee emote_generic_5 "
		+ "effect_purchase_%s:1 effect_purchase_%s_10 effect_purchase_%s_100 effect_scroll_open_%s effect_quest_complete_%s "
		+ "effect_open_pack_%s emote_%s_1:4 combat_body:5 combat_wood:4 combat_stone:4 combat_shield:5 combat_plate:5 "
		+ "combat_chain:5 combat_parry:4 combat_ethereal:4 combat_bow:4 combat_fire:1 combat_earth:2 combat_ice:2 combat_magic:2 "
		+ "combat_nature:1 combat_water:2 combat_wind:2 combat_castle:3";

	/**
	 * The match map, row by row from y = -2: 0 grass, 1 forest, 2 river, 6 castle, 7 village.
	 */
	private static final String[] MAP_ROWS = { "01710", "010010", "6002006", "010010", "01710" };

	private static final String[] TILE_TEXTURES = { "grass", "forest", "river", "", "", "", "castle", "village" };

	/**
	 * Each playable faction's campaign character, by faction: id, name and text colour.
	 */
	private static final String[] CHARACTERS = { null, "human_captain", "undead_lich", "orc_warchief", "elf_ranger" };

	private static final String[] CHARACTER_NAMES = { null, "Captain", "Lich", "Warchief", "Ranger" };

	private static final float[][] CHARACTER_COLOURS = { null, { 0.2f, 0.3f, 0.8f, 1.0f }, { 0.5f, 0.2f, 0.6f, 1.0f }, { 0.7f, 0.2f, 0.1f, 1.0f },
		{ 0.2f, 0.6f, 0.2f, 1.0f } };

	/**
	 * Each playable faction's army, beast, support and power card, by faction.
	 */
	private static final String[][] CARDS = { null, { "foot_soldiers", "war_hounds", "blacksmith", "call_to_arms" },
		{ "skeleton_warriors", "dire_bats", "necromancer", "raise_dead" }, { "orc_raiders", "war_boars", "orc_shaman", "war_cry" },
		{ "elven_wardens", "forest_wolves", "elven_archers", "wild_call" } };

	private static File folder;

	public static void main(String[] args) throws Exception
	{
		folder = new File(args[0]);

		// Cards: army, beast, support and a power card that summons the army, for each playable faction.
		for (int faction = Faction.FACTION_HUMAN; faction < Faction.FACTION_NAMES.length; faction++)
		{
			card(faction);
		}

		CardArtTemplate template = new CardArtTemplate("standard", "standard.png", point(0.5, 0.9), point(0.5, 0.62), 0.8, 0.45, point(0.5, 0.25), point(0.5, 0.4),
			0.1, 0.1, point(0.12, 0.92), point(0.12, 0.92), 0.15, 0.15, "cost_gold.png", point(0.12, 0.92), point(0.12, 0.92), 0.15, 0.15,
			"cost_power.png", point(0.5, 0.4), 0.15, 0.15, point(0.12, 0.08), point(0.12, 0.08), 0.15, 0.15, "damage.png",
			point(0.88, 0.08), point(0.88, 0.08), 0.15, 0.15, "health.png", 1.0, 1.0, point(0.5, 0.9), point(0.15, 0.15),
			point(0.15, 0.15), point(0.85, 0.15), point(0.85, 0.15));
		template.setDecalImages(new String[] { "decal_army.png", "decal_beast.png", "decal_support.png", "decal_army.png", "decal_power.png" });
		template.setUnitDecalWidth(0.2);
		template.setUnitDecalHeight(0.2);
		template.setUnitDamageWidth(0.25);
		template.setUnitDamageHeight(0.25);
		template.setUnitHealthWidth(0.25);
		template.setUnitHealthHeight(0.25);
		write(template);

		// The map: castles at the ends of the middle row, which are also its two starting hexes.
		Map map = new Map("meadow", 0.0f);
		for (int row = 0; row < MAP_ROWS.length; row++)
		{
			List<Map.Hex> hexes = new ArrayList<>();
			int length = MAP_ROWS[row].length();
			for (int column = 0; column < length; column++)
			{
				// Odd rows have an even length and no x = 0.
				int x = column - length / 2;
				x = length % 2 == 1 ? x : (x >= 0 ? x + 1 : x);
				int type = MAP_ROWS[row].charAt(column) - '0';
				hexes.add(new Map.Hex(x, row - 2, type, "hex", TILE_TEXTURES[type], 0.0f, 0));
				if (type == 6)
				{
					map.getStartingHexes().add(new Map.HexReference(row - 2, x));
				}
			}
			map.getHexes().add(hexes);
		}
		write(map);
		write(new TileModel("hex", "hex.obj", "column.obj"));
		for (String texture : TILE_TEXTURES)
		{
			if (!texture.isEmpty())
			{
				write(new TileTexture(texture, texture + ".png"));
			}
		}
		// The match draws an orc player's starting hexes and burning forests red.
		write(new TileTexture("red", "red.png"));
		write(new PropModel("castle", "castle.obj", false, 0.0f));
		for (String faction : Faction.FACTION_NAMES)
		{
			PropSet castle = new PropSet("castle_" + faction.toLowerCase(), 6);
			castle.getProps().add(new PropSet.PropPlacement("castle", 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f));
			write(castle);
		}

		// A campaign for each playable faction (the screens look it up by the faction's name): a
		// chapter of two missions on that map, the humans against the elves and the others against the humans.
		for (int faction = Faction.FACTION_HUMAN; faction < Faction.FACTION_NAMES.length; faction++)
		{
			String name = Faction.FACTION_NAMES[faction].toLowerCase();
			int opponent = faction == Faction.FACTION_HUMAN ? Faction.FACTION_ELF : Faction.FACTION_HUMAN;
			Campaign campaign = new Campaign(name, faction, "plain.png");
			campaign.getChapters().add(name + "_c1");
			write(campaign);
			CampaignChapter chapter = new CampaignChapter(name + "_c1", "The Border", name + "_c1.png");
			for (int number = 1; number <= 2; number++)
			{
				CampaignMission mission = new CampaignMission(name + "_c1_m" + number, "Mission " + number, name + "_c1_m" + number + ".png",
					"Destroy the enemy castle.", name + "_c1", new CampaignMission.WinCondition(0, 0, true, false, false),
					opponent, number, 0, 20 + 10 * number, "meadow", 11, 17);
				mission.setPlayerCharacterId(CHARACTERS[faction]);
				mission.setOpponentCharacterId(CHARACTERS[opponent]);
				mission.setGemReward(10 * number);
				mission.getOpponentDeck().addAll(deck(opponent));
				write(mission);
				chapter.getMissions().add(mission.getId());
			}
			write(chapter);
			CampaignBriefing briefing = new CampaignBriefing(name + "_c1");
			briefing.getEvents().addAll(Arrays.asList(new CampaignBriefing.AddCharacterEvent(CHARACTERS[faction], 0),
				new CampaignBriefing.AddCharacterEvent(CHARACTERS[opponent], 1), new CampaignBriefing.CharacterDialogEvent(0, "Hold the line."),
				new CampaignBriefing.WaitEvent(500), new CampaignBriefing.CharacterDialogEvent(1, "Leave our land.")));
			write(briefing);
			write(new CampaignCharacter(CHARACTERS[faction], CHARACTER_NAMES[faction], CHARACTER_COLOURS[faction], name + ".png", "plain.png"));
		}

		// Avatars and borders: one free avatar a faction, one of each to unlock, and one beyond a
		// new account's gems. The selection dialog shows three options either side of the chosen one.
		for (String faction : Faction.FACTION_NAMES)
		{
			write(new Avatar(faction.toLowerCase(), faction, faction.toLowerCase() + ".png", "1", 0, 0));
		}
		write(new Avatar("knight", "Knight", "knight.png", "1", 100, 0));
		write(new Avatar("king", "King", "king.png", "1", 500, 0));
		write(new AvatarBorder("plain", "Plain", "plain.png", 0, 0));
		write(new AvatarBorder("gold", "Gold", "gold.png", 100, 0));
		write(new AvatarBorder("silver", "Silver", "silver.png", 50, 0));

		// Sound effects, all one silent file.
		for (String sound : SOUNDS.split(" "))
		{
			for (String faction : sound.contains("%s") ? Faction.FACTION_NAMES : new String[] { "" })
			{
				String[] id = String.format(sound, faction.toLowerCase()).split(":");
				for (int number = 1; number <= (id.length > 1 ? Integer.parseInt(id[1]) : 1); number++)
				{
					write(new SoundEffect(id.length > 1 ? id[0] + "_" + number : id[0], "silence.ogg", 0.0f));
				}
			}
		}

		// Animations: the loaders, the power gain sprite, the particle effects and sequences the match plays.
		for (String id : ("spark power loader_" + String.join(" loader_", Faction.FACTION_NAMES).toLowerCase()).split(" "))
		{
			SpriteAnimation sprite = new SpriteAnimation(id);
			sprite.getTextures().add(id + ".png");
			write(sprite);
		}
		for (String id : ("spark_burst village_glitter wildfire infestation disease_effect effect_ward lethal_effect regeneration_effect "
			+ "vampirism_effect castle_damage_" + String.join(" castle_damage_", Faction.FACTION_NAMES).toLowerCase()).split(" "))
		{
			write(new ParticleEffectAnimation(id, false, new ArrayList<>(Arrays.asList("spark")), 0.5f, 1000, 500, 100, 1, 2, 0.0f, 0.5f,
				0.5f, 1.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, 0.0f, -1.0f, 0.0f));
		}
		for (String id : "summon tame mind_control effect_disease_death".split(" "))
		{
			AnimationSequence sequence = new AnimationSequence(id);
			sequence.setDuration(500);
			sequence.getAnchors().add(new AnimationSequence.Anchor("origin", 0.0f, 0.0f, 0.0f));
			AnimationSequence.Event event = new AnimationSequence.Event(0, 0);
			event.getActions().add(new ParticleEffectAction("spark_burst", "origin", false, 500));
			sequence.getEvents().add(event);
			write(sequence);
		}
	}

	/**
	 * Writes a faction's four core cards and a common one, and their art.
	 */
	private static void card(int faction) throws Exception
	{
		List<String> ids = deck(faction).subList(0, 4);
		CardProperties[] properties = { new ArmyProperties(new UnitStatistics(2, 3, 0, 0, 0, 0, 0), new UnitTraits(), 0, 0, 1),
			new ArmyProperties(new UnitStatistics(3, 2, 0, 0, 0, 0, 0), new UnitTraits(), 0, 0, 0),
			new SupportProperties(new SupportStatistics(1, 0, 0), new UnitTraits(), 0, 0, 0),
			new PowerProperties(new ArrayList<>(Arrays.asList(Card.TARGET_NOT_OCCUPIED_LAND_TILE))) };
		((PowerProperties) properties[3]).getCardEffects().add(new SummonEffect(ids.get(0), 1));
		int[] types = { Card.TYPE_ARMY, Card.TYPE_BEAST, Card.TYPE_SUPPORT, Card.TYPE_POWER };
		int[] costs = { 1, 2, 1, 1 };
		for (int index = 0; index < 4; index++)
		{
			String id = ids.get(index);
			write(new Card(id, id, costs[index], null, null, Card.TIER_CORE, types[index], faction, properties[index]));
			write(new CardArt(id, id.replace('_', ' '), "standard", "", "", id + ".png", "", "", "", "",
				types[index] == Card.TYPE_POWER ? CardArt.ANIMATION_TRIGGER_PLAYED : CardArt.ANIMATION_TRIGGER_NONE,
				types[index] == Card.TYPE_POWER ? "summon" : null, 500));
		}
		// A common card, in no deck: redeemed with victory tokens and scrapped in the deck screen.
		String common = ids.get(0) + "_veterans";
		write(new Card(common, common, 2, null, null, Card.TIER_COMMON, Card.TYPE_ARMY, faction, properties[0]));
		write(new CardArt(common, common.replace('_', ' '), "standard", "", "", ids.get(0) + ".png", "", "", "", "", CardArt.ANIMATION_TRIGGER_NONE, null, 500));
	}

	/**
	 * A playable deck of a faction: five of each of its army, beast, support and power card.
	 */
	public static List<String> deck(int faction)
	{
		List<String> deck = new ArrayList<>();
		for (int copy = 0; copy < 5; copy++)
		{
			deck.addAll(Arrays.asList(CARDS[faction]));
		}
		return deck;
	}

	private static AttachmentPoint point(double x, double y)
	{
		return new AttachmentPoint(x, y);
	}

	private static File file(Class<?> type, String id)
	{
		for (Object[] entry : FOLDERS)
		{
			if (entry[0] == type)
			{
				return new File(new File(folder, (String) entry[1]), id);
			}
		}
		throw new IllegalArgumentException(type.getName());
	}

	private static void write(Asset asset) throws Exception
	{
		File file = file(asset.getClass(), asset.getId());
		file.getParentFile().mkdirs();
		try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file)))
		{
			out.writeObject(asset);
		}
	}
}

// End of File
