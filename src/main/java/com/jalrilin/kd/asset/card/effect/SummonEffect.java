package com.jalrilin.kd.asset.card.effect;

/**
 * Summons units of a card on the target tile, or next to it when the tile is taken.
 */
public class SummonEffect extends CardEffect {

    private static final long serialVersionUID = 1L;

    private String card;
    private int amount;

    protected SummonEffect() {
    }

    public SummonEffect(String card, int amount) {
        this.card = card;
        this.amount = amount;
    }

    @Override
    public void invoke(CardEffectContext context) throws Exception {
        context.onSummonUnit(card, amount);
    }

    public String getCard() {
        return card;
    }
}
