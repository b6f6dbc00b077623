/*
 * Tracks which cards currently have their portrait texture loaded, keyed by card id, so the
 * textures can be freed later. load fetches the portrait from the TextureCache, records a
 * CardState and asks the TextureLoader to load it. For type-4 cards it also loads each card named
 * by a SummonEffect, looked up through the AssetService. unload and unloadAll remove entries and
 * unload each texture that reports itself loaded.
 */
package com.jalrilin.kd.client.art.graphics;

import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.PowerProperties;
import com.jalrilin.kd.asset.card.effect.CardEffect;
import com.jalrilin.kd.asset.card.effect.SummonEffect;
import com.jalrilin.kd.client.service.AssetService;
import com.jalrilin.photon.texture.Texture;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class TransientCardMemoryManager
{
    private AssetService assetService;
    private TextureCache textureCache;
    private TextureLoader textureLoader;
    /**
     * Maps card id to its state; the key set is the list of cards this manager considers loaded.
     */
    private HashMap<String,CardState> cardStates;
    
    
    public TransientCardMemoryManager(AssetService assetService, TextureCache textureCache, TextureLoader textureLoader)
    {
        this.assetService = assetService;
        this.textureCache = textureCache;
        this.textureLoader = textureLoader;
        this.cardStates = new HashMap<>();
    }
    
    /**
     * Does nothing for an id already present. The state is stored before the texture loads and
     * before any recursion, so a chain of summons that leads back to a card already seen stops
     * here instead of looping. If loadTexture throws, the entry stays in the map.
     */
    public void load(Card card, CardArt art) throws Exception
    {
        if(cardStates.containsKey(card.getId()))
        {
            return;
        }
        
        Texture portraitTexture = textureCache.get("resources/images/card_art_portraits/" + art.getPortraitImageFile());
        cardStates.put(card.getId(), new CardState(card, art, portraitTexture));
        textureLoader.loadTexture(portraitTexture);
        
        // Power cards also load the cards they summon
        if(card.getType() == 4)
        {
            PowerProperties properties = (PowerProperties)card.castProperties();
            
            for(CardEffect effect : properties.getCardEffects())
            {
                // Compares exact classes, so a subclass of SummonEffect is not treated as a summon
                // here.
                if(effect.getClass().equals(SummonEffect.class))
                {
                    SummonEffect summonEffect = (SummonEffect)effect;
                    Card summonedCard = assetService.get(Card.class, summonEffect.getCard());
                    CardArt summonedArt = assetService.get(CardArt.class, summonedCard.getArt());
                    load(summonedCard, summonedArt);
                }
            }
        }
    }
    
    public Collection<String> getLoadedCards()
    {
        // Returns a copy of the ids, so callers can iterate it while calling unload without
        // changing the collection they are walking.
        return new ArrayList<String>(cardStates.keySet());
    }
    
    /**
     * An unknown id makes remove return null, so the call is a no-op. A texture that is not loaded
     * is dropped from tracking without calling the loader.
     */
    public void unload(String cardId) throws Exception
    {
        CardState state = cardStates.remove(cardId);
        if(state != null && state.getTexture().isLoaded())
        {
            textureLoader.unloadTexture(state.getTexture());
        }
    }
    
    /**
     * The map is cleared only after the loop finishes; if unloadTexture throws partway through,
     * every entry, including those already unloaded, stays in the map.
     */
    public void unloadAll() throws Exception
    {
        for(CardState state : cardStates.values())
        {
            if(state.getTexture().isLoaded())
            {
                textureLoader.unloadTexture(state.getTexture());
            }
        }
        
        cardStates.clear();
    }
    
    
    /**
     * Performs the actual load and unload of a texture, so the manager only decides which textures
     * to load or unload.
     */
    public static interface TextureLoader
    {
        void loadTexture(Texture texture) throws Exception;
        
        void unloadTexture(Texture texture) throws Exception;
    }
    
    protected class CardState
    {
        private Card card;
        private CardArt art;
        private Texture texture;
        
        
        protected CardState(Card card, CardArt art, Texture texture)
        {
            this.card = card;
            this.art = art;
            this.texture = texture;
        }
        
        protected Card getCard()
        {
            return card;
        }
        
        protected CardArt getArt()
        {
            return art;
        }
        
        protected Texture getTexture()
        {
            return texture;
        }
    }
}
