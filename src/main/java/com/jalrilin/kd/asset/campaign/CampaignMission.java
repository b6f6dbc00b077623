/*
 * Describes one campaign mission as mutable data: presentation fields (name, icon, prologue text,
 * briefing id), the opponent's setup (faction, deck, gold, power, castle health), the map and two
 * castle indexes, two character ids, a gem reward and a nested WinCondition. Values are only
 * stored and returned; nothing here loads the referenced briefing, map, characters or deck
 * entries, or checks that they exist. WinCondition is replaced whole, through the constructor or
 * setWinCondition, and is read-only once built.
 */
package com.jalrilin.kd.asset.campaign;

import com.jalrilin.infinity.transfer.Transferable;
import com.jalrilin.kd.asset.Asset;

import java.util.ArrayList;
import java.util.List;

/**
 * A campaign mission.
 */
public class CampaignMission implements Asset {

    private static final long serialVersionUID = 1L;

    private String id;
    private String displayName;
    private String iconFile;
    private String prologueText;
    private String briefingId;
    private WinCondition winCondition;
    private int opponentFaction;
    /**
     * This is the only collection field, and it is not a constructor parameter. The public
     * constructor creates it empty and getOpponentDeck returns the list itself so entries can be
     * added; the no-argument constructor leaves it null.
     */
    private List<String> opponentDeck;
    private int opponentGold;
    private int opponentPower;
    private int opponentCastleHealth;
    private String mapId;
    /**
     * Both castle indexes are plain ints taken unchecked; nothing here stops them from being equal
     * or negative.
     */
    private int playerCastleIndex;
    private int opponentCastleIndex;
    /**
     * Neither character id nor gemReward is a constructor argument, so after the public
     * constructor they stay null and zero until setPlayerCharacterId, setOpponentCharacterId and
     * setGemReward are called.
     */
    private String playerCharacterId;
    private String opponentCharacterId;
    private int gemReward;

    protected CampaignMission() {
    }

    /**
     * Several adjacent parameters are ints (opponentFaction, opponentGold, opponentPower,
     * opponentCastleHealth, then playerCastleIndex, opponentCastleIndex), so swapped arguments
     * still compile. winCondition is stored as given, including null.
     */
    public CampaignMission(String id, String displayName, String iconFile, String prologueText, String briefingId, WinCondition winCondition, int opponentFaction, int opponentGold, int opponentPower, int opponentCastleHealth, String mapId, int playerCastleIndex, int opponentCastleIndex) {
        this.id = id;
        this.displayName = displayName;
        this.iconFile = iconFile;
        this.prologueText = prologueText;
        this.briefingId = briefingId;
        this.winCondition = winCondition;
        this.opponentFaction = opponentFaction;
        this.opponentGold = opponentGold;
        this.opponentPower = opponentPower;
        this.opponentCastleHealth = opponentCastleHealth;
        this.mapId = mapId;
        this.playerCastleIndex = playerCastleIndex;
        this.opponentCastleIndex = opponentCastleIndex;

        this.opponentDeck = new ArrayList<>();
    }

    @Override
    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public String getIconFile() {
        return iconFile;
    }

    public void setIconFile(String iconFile) {
        this.iconFile = iconFile;
    }

    public String getPrologueText() {
        return prologueText;
    }

    public void setPrologueText(String prologueText) {
        this.prologueText = prologueText;
    }

    public String getBriefingId() {
        return briefingId;
    }

    public void setBriefingId(String briefingId) {
        this.briefingId = briefingId;
    }

    public WinCondition getWinCondition() {
        return winCondition;
    }

    public void setWinCondition(WinCondition winCondition) {
        this.winCondition = winCondition;
    }

    public int getOpponentFaction() {
        return opponentFaction;
    }

    public void setOpponentFaction(int opponentFaction) {
        this.opponentFaction = opponentFaction;
    }

    public List<String> getOpponentDeck() {
        return opponentDeck;
    }

    public int getOpponentGold() {
        return opponentGold;
    }

    public void setOpponentGold(int opponentGold) {
        this.opponentGold = opponentGold;
    }

    public int getOpponentPower() {
        return opponentPower;
    }

    public void setOpponentPower(int opponentPower) {
        this.opponentPower = opponentPower;
    }

    public int getOpponentCastleHealth() {
        return opponentCastleHealth;
    }

    public void setOpponentCastleHealth(int opponentCastleHealth) {
        this.opponentCastleHealth = opponentCastleHealth;
    }

    public String getMapId() {
        return mapId;
    }

    public void setMapId(String mapId) {
        this.mapId = mapId;
    }

    public int getPlayerCastleIndex() {
        return playerCastleIndex;
    }

    public void setPlayerCastleIndex(int playerCastleIndex) {
        this.playerCastleIndex = playerCastleIndex;
    }

    public int getOpponentCastleIndex() {
        return opponentCastleIndex;
    }

    public void setOpponentCastleIndex(int opponentCastleIndex) {
        this.opponentCastleIndex = opponentCastleIndex;
    }

    public String getPlayerCharacterId() {
        return playerCharacterId;
    }

    public void setPlayerCharacterId(String playerCharacterId) {
        this.playerCharacterId = playerCharacterId;
    }

    public String getOpponentCharacterId() {
        return opponentCharacterId;
    }

    public void setOpponentCharacterId(String opponentCharacterId) {
        this.opponentCharacterId = opponentCharacterId;
    }

    public int getGemReward() {
        return gemReward;
    }

    public void setGemReward(int gemReward) {
        this.gemReward = gemReward;
    }

    /**
     * Has getters but no setters, so its five values stay fixed once built; a mission's conditions
     * change only by assigning a new WinCondition. The no-argument constructor yields zero amounts
     * and all three flags false.
     */
    public static class WinCondition implements Transferable {

        private static final long serialVersionUID = 1L;

        private int goldObtained;
        private int powerObtained;
        /**
         * The three flags and two amounts are independent; nothing in this class combines them or
         * stops several flags from being set together.
         */
        private boolean destroyEnemyBase;
        private boolean survival;
        private boolean burnForests;

        protected WinCondition() {
        }

        public WinCondition(int goldObtained, int powerObtained, boolean destroyEnemyBase, boolean survival, boolean burnForests) {
            this.goldObtained = goldObtained;
            this.powerObtained = powerObtained;
            this.destroyEnemyBase = destroyEnemyBase;
            this.survival = survival;
            this.burnForests = burnForests;
        }

        public int getGoldObtained() {
            return goldObtained;
        }

        public int getPowerObtained() {
            return powerObtained;
        }

        public boolean isDestroyEnemyBase() {
            return destroyEnemyBase;
        }

        public boolean isSurvival() {
            return survival;
        }

        public boolean isBurnForests() {
            return burnForests;
        }
    }
}
