/*
 * Callbacks through which a card effect acts on the match: an effect's invoke calls one of these,
 * passing its own fields as arguments, and the implementation applies the result to the player's
 * current target tile. Every method but onEndTurn may throw a checked exception, which passes
 * straight out of CardEffect.invoke to the match.
 */
package com.jalrilin.kd.asset.card.effect;

import com.jalrilin.kd.calc.Count;

/**
 * What a card effect can do to a match. The match gives each player one context, and effects act
 * on that player's current target tile through it.
 */
public interface CardEffectContext {

    public int onResolveCount(Count count) throws Exception;

    public void onCardDraw(int amount, int cost, int cardType) throws Exception;

    public void onCardDiscard(int amount) throws Exception;

    public void onCardGain(String cardId, int amount, int cost) throws Exception;

    public void onCardRemoval(int amount) throws Exception;

    public void onDamageCastle(int amount) throws Exception;

    public void onRestoreCastle(int amount) throws Exception;

    public void onControlUnit(int tileRadius) throws Exception;

    public void onAddBonus(int damageBonus, int healthBonus, boolean levelUp) throws Exception;

    public void onDrainLife(int amount) throws Exception;

    public void onDamageOrHealUnit(int damage, int tileRadius, boolean fireBonus, int healthRestore) throws Exception;

    public void onDamageUnit(int damage, int tileRadius, boolean tileTarget, boolean playPlagueUnit, boolean damageEnemyCastles) throws Exception;

    public void onDeathRipple(int damage) throws Exception;

    public void onDestroyUnit(int maxDamage, int maxHealth, int tileRadius, boolean lowestHealth, int unitType) throws Exception;

    public void onHealUnit(int health, int tileRadius, boolean forestOnly, boolean enemyUnits) throws Exception;

    public void onTeleportUnit(boolean castleReqs) throws Exception;

    public void onUpgradeUnits(String oldCardId, String newCardId) throws Exception;

    /**
     * SummonEffect.invoke forwards its stored card id and amount here unchanged; the generated
     * power cards each pass their faction's army card id with an amount of 1.
     */
    public void onSummonUnit(String unitId, int amount) throws Exception;

    public void onRessurectUnit() throws Exception;

    public void onModifyGold(int goldAmount) throws Exception;

    public void onModifyPower(int powerAmount) throws Exception;

    public void onPlayRandomCardFromHand(int typeFilter) throws Exception;

    public void onState(int stateType, int tileRadius, String nonStackingIdentifier) throws Exception;

    public void onConvertTile(int tileType, int tileRadius) throws Exception;

    public void onWildfire(int tileRadius) throws Exception;

    public void onExtinguishWildfires() throws Exception;

    public void onConsumeWildfires() throws Exception;

    public void onDiscoverLeyStone() throws Exception;

    public void onAddTrait(int traitId) throws Exception;

    /**
     * Unlike every other callback here, this one declares no checked exception, so an
     * implementation must deal with its own failures rather than pass them to the calling effect.
     */
    public void onEndTurn();
}
