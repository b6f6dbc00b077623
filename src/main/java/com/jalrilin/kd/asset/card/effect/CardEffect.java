package com.jalrilin.kd.asset.card.effect;

import com.jalrilin.infinity.transfer.Transferable;

import java.util.List;

/**
 * One effect of a power card. The match invokes each effect of a played card in order through the
 * player's CardEffectContext; the client asks each effect which tiles it may be played on.
 */
public abstract class CardEffect implements Transferable {

    private static final long serialVersionUID = 1L;

    public abstract void invoke(CardEffectContext context) throws Exception;

    /**
     * Every tile that passed the card's targets suits an effect unless it says otherwise.
     */
    public boolean isValidTile(TileContext context) {
        return true;
    }

    /**
     * What the client knows of a tile when it checks a target.
     */
    public static class TileContext {

        private int tileType;
        private boolean armyOrBeastTarget;
        private boolean occupied;
        private int health;
        private int damage;
        private List<Integer> traits;
        private boolean ward;
        private boolean wildfire;
        private boolean friendly;

        public TileContext(int tileType, boolean armyOrBeastTarget, boolean occupied, int health, int damage, List<Integer> traits, boolean ward, boolean wildfire, boolean friendly) {
            this.tileType = tileType;
            this.armyOrBeastTarget = armyOrBeastTarget;
            this.occupied = occupied;
            this.health = health;
            this.damage = damage;
            this.traits = traits;
            this.ward = ward;
            this.wildfire = wildfire;
            this.friendly = friendly;
        }
    }
}
