/*
 * Builds, caches and hands out the meshes, text textures, models and entities used to draw cards,
 * units and hex-map tiles, columns and props. init must run first: it sets the text styles, the
 * string provider and the trait keyword list that card building reads. createCardEntity and
 * createUnitEntity look up a per-type CardCache or per-unit UnitCache, build it on a miss or on
 * forceRebuild, and then assemble MeshAttachments through getCachedModel. Text is rendered once
 * per key into static maps, with number textures kept in one map per colour code. Nothing in this
 * class removes entries from these caches.
 */
package com.jalrilin.kd.client.art.graphics;

import static com.jalrilin.photon.PhotonUtils.ORIGIN;
import static com.jalrilin.photon.PhotonUtils.UP_VECTOR;
import static com.jalrilin.photon.PhotonUtils.getColorFromRgb;
import static com.jalrilin.photon.PhotonUtils.getForwardDirection;
import static com.jalrilin.photon.PhotonUtils.normaliseRadians;
import static com.jalrilin.photon.PhotonUtils.translateInDirection;

import com.jalrilin.kd.client.ui.StringProvider;
import com.jalrilin.kd.unit.UnitTraits;
import com.jalrilin.photon.MeshAttachment;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.mesh.MemoryMesh;
import com.jalrilin.photon.mesh.Mesh;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.Vertex;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextProvider;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Holds only static state and static methods, so every caller shares the same caches and the
 * styles set by init.
 */
public class GraphicsUtils {
	
	public static final float TILE_SCALE           = 0.0057937424f;
	public static final float TILE_HEX_RATIO       = 1.1548538f;
	/**
	 * Vertical step per map level: levelTileEntity and levelColumnEntity multiply the level by
	 * this value.
	 */
	public static final float TILE_HEIGHT          = 0.25f;
	public static final float TILE_WIDTH           = 3.3455966f;
	public static final float TILE_LENGTH		   = 2.896987f;
	
	public static final float CARD_WIDTH             = 0.64f;
	public static final float CARD_HEIGHT            = 1f;
	/**
	 * Name strip height as a fraction of card height. The name texture is (int)(1 × 1000 × 0.064),
	 * about 64 px, high and 640 px wide, a 10:1 ratio that matches the name mesh's 1.28 × 0.128
	 * extent.
	 */
	private static final float CARD_NAME_HEIGHT_FACTOR     = 0.064f;
	/**
	 * Height of one description line as a fraction of card height. Both the description mesh and
	 * its texture are multiplied by the line count, so their aspect stays the same for any number
	 * of lines.
	 */
	private static final float CARD_DETAILS_HEIGHT_FACTOR  = 0.064f;
	/** Pixels per unit of card size when rendering card text textures */
	private static final float CARD_TEXT_SCALE		 = 1000f;
	
	/**
	 * Null until init runs, like every other text style here. Building text earlier passes null
	 * styles to the Text objects.
	 */
	public static TextStyle CARD_NAME_TEXT_STYLE;
	public static TextStyle CARD_COUNT_TEXT_STYLE;
	private static TextStyle CARD_DETAILS_TEXT_STYLE;
	private static TextStyle CARD_DETAILS_KEYWORD_TEXT_STYLE;
	
	public static TextStyle CARD_VALUE_TEXT_STYLE_WHITE;
	public static TextStyle CARD_VALUE_TEXT_STYLE_RED;
	public static TextStyle CARD_VALUE_TEXT_STYLE_GREEN;
	/**
	 * Indexed by the COLOR_* codes, so its order must stay white, red, green, in step with
	 * CARD_NUMBER_TEXT_CACHE_LIST.
	 */
	private static List<TextStyle> CARD_VALUE_STYLE_LIST;	
	/**
	 * Set by init and read by cacheCardModel and createCardEntity to look up localised card names
	 * and descriptions.
	 */
	private static StringProvider STRING_PROVIDER;
	
	public static final float UNIT_INDICATOR_SIZE = 0.15f;
	/**
	 * cacheUnitModel multiplies the middle X values by this and the middle Y values by UNIT_HEIGHT
	 * to get half-extents for the unit meshes.
	 */
	public static final float UNIT_WIDTH  = 1f;
	public static final float UNIT_HEIGHT = 0.83f;
	
	// Indices into CARD_VALUE_STYLE_LIST and CARD_NUMBER_TEXT_CACHE_LIST
	public static final int COLOR_WHITE = 0;
	/**
	 * Any code other than 0, 1 or 2 makes the list get calls throw IndexOutOfBoundsException.
	 */
	public static final int COLOR_RED = 1;
	public static final int COLOR_GREEN = 2;
	
	private static final float TILE_MODEL_DIMENSION_X  = 577.45f;
	private static final float TILE_MODEL_DIMENSION_Y  = 43.15f;
	private static final float TILE_MODEL_DIMENSION_Z  = 500.02f;
	private static final float COLUMN_MODEL_DIMENSION_Y = 2835.48f;
	
	// Approximately TILE_HEIGHT / COLUMN_MODEL_DIMENSION_Y
	private static final float COLUMN_LEVEL_SCALE	   = 8.816849e-05f;
	
	/**
	 * Lowercase, localised trait names that cacheCardModel looks for as keywords in descriptions.
	 * Filled by init and empty before it runs, so descriptions parsed before init get no
	 * highlights.
	 */
	private static final List<String>         TRAIT_NAME_LIST = new ArrayList<>();
	
	/**
	 * One shared instance. It is the back-of-card entity's mesh, the back attachment's mesh and
	 * the front card model's mesh. It is built during static initialisation from constants
	 * declared above it.
	 */
	public static final MemoryMesh            CARD_MESH       = createCardMesh();
	public static final MemoryMesh            INDICATOR_MESH  = createOblongMesh( UNIT_INDICATOR_SIZE, UNIT_INDICATOR_SIZE );
	public static final MemoryMesh            SHADE_MESH      = createOblongMesh( 1f, 1f );
	
	/**
	 * Shared key space for every model this class makes: card parts, "meshKey#textureKey" models
	 * and unit portraits. Equal keys from different callers return the same model.
	 */
	private static final HashMap<String, MeshModel> MODEL_CACHE                   = new HashMap<>();
	/**
	 * Keyed by card type, not by name. Cards that share a type reuse the meshes and description
	 * texture built for the first of them until a forceRebuild call replaces the entry.
	 */
	private static final HashMap<String, CardCache> CARD_CACHE                    = new HashMap<>();
	/**
	 * Keyed by the unit key string. cacheUnitModel overwrites the entry on every call.
	 */
	private static final HashMap<String, UnitCache> UNIT_CACHE                    = new HashMap<>();
	
	private static final HashMap<Integer, Texture> CARD_NUMBER_TEXT_CACHE_WHITE = new HashMap<>();
	private static final HashMap<Integer, Texture> CARD_NUMBER_TEXT_CACHE_RED   = new HashMap<>();
	private static final HashMap<Integer, Texture> CARD_NUMBER_TEXT_CACHE_GREEN   = new HashMap<>();

	
	/**
	 * One value-texture map per colour code, in the same order as CARD_VALUE_STYLE_LIST.
	 * getValueTexture and cacheValueTexture choose the map with the code.
	 */
	private static final List<HashMap<Integer, Texture>> 	CARD_NUMBER_TEXT_CACHE_LIST 			
		= Arrays.asList( CARD_NUMBER_TEXT_CACHE_WHITE, CARD_NUMBER_TEXT_CACHE_RED, CARD_NUMBER_TEXT_CACHE_GREEN );
	
	/**
	 * Keyed by the displayed (localised) name text, which is also what createCardEntity passes to
	 * getCardNameTexture, so lookups hit.
	 */
	private static final HashMap<String,  Texture> CARD_NAME_TEXT_CACHE           = new HashMap<>();
	private static final HashMap<String,  Texture> CARD_COUNT_TEXT_CACHE 		  = new HashMap<>();
	/**
	 * Its values are included in getAllCachedTextures.
	 */
	private static final HashMap<String, Texture>  LABEL_TEXT_CACHE               = new HashMap<>();
	
	/**
	 * Six triangles fanning out from the centre of a hexagon, built once in the static block below
	 * and shared through getTileSurfaces.
	 */
	private static final List<Surface>            TILE_SURFACES   = new ArrayList<>();
	
	static {
		
		// Ensure angle is always normalised
		float angle = 0;
		// Six passes, one triangle each. Each pass steps 1.0471976 rad (π/3), so the six together
		// cover a full turn.
		while( angle < 6 ) {
			
			// lastAngle uses the counter before the increment and nextAngle the value after it.
			// The prefix ++ on the next line is the loop's only advance. Pass one spans 0 to π/3;
			// pass six spans 5π/3 to 2π, which points the same way as the first pass's start.
			float lastAngle = normaliseRadians( angle * 1.0471976f );
			float nextAngle = normaliseRadians( ++angle * 1.0471976f );
			
			// The vertex order is next corner, previous corner, then the origin. All three carry
			// UP_VECTOR as their normal.
			TILE_SURFACES.add(
					new Surface(
							new Vertex( translateInDirection( ORIGIN, getForwardDirection( nextAngle ), 288.725f ), UP_VECTOR ),
							new Vertex( translateInDirection( ORIGIN, getForwardDirection( lastAngle ), 288.725f ), UP_VECTOR ),
							new Vertex( new Vector3f(0,0,0), UP_VECTOR )
					)
			);
		}
	}
	
	/**
	 * Perform any graphics initialisation.
	 */
	public static void init( StringProvider stringProvider ) {
		// Stored statically because card building later reads it without being passed a provider.
		STRING_PROVIDER = stringProvider;
		// Create the card text style
		CARD_NAME_TEXT_STYLE      = new TextStyle( getColorFromRgb( 255, 255, 255 ), new Vector3f( 0, 0, 0 ), 0.10, 1.0, stringProvider.getHeadingFontName(), 0 );
		// Count text differs from name text only in its font (the number font) and half the size
		// per line pixel (0.5 against 1.0).
		CARD_COUNT_TEXT_STYLE      = new TextStyle( getColorFromRgb( 255, 255, 255 ), new Vector3f( 0, 0, 0 ), 0.10, 0.5, stringProvider.getNumberFontName(), 0 );
		// The three value styles differ only in fill colour: white, red and green.
		CARD_VALUE_TEXT_STYLE_WHITE = new TextStyle( getColorFromRgb( 255, 255, 255 ), new Vector3f( 0, 0, 0 ), 0.10, 1.0, stringProvider.getNumberFontName(), 0 );
		CARD_VALUE_TEXT_STYLE_RED = new TextStyle( getColorFromRgb( 255, 0, 0 ), new Vector3f( 0, 0, 0 ), 0.10, 1.0, stringProvider.getNumberFontName(), 0 );
		CARD_VALUE_TEXT_STYLE_GREEN = new TextStyle( getColorFromRgb( 0, 255, 0 ), new Vector3f( 0, 0, 0 ), 0.10, 1.0, stringProvider.getNumberFontName(), 0 );
		CARD_VALUE_STYLE_LIST = Arrays.asList( CARD_VALUE_TEXT_STYLE_WHITE, CARD_VALUE_TEXT_STYLE_RED, CARD_VALUE_TEXT_STYLE_GREEN );

		// Description text is black with a zero outline width.
		CARD_DETAILS_TEXT_STYLE   = new TextStyle( getColorFromRgb( 0, 0, 0 ), new Vector3f( 0, 0, 0 ), 0.00, 1.0, stringProvider.getFieldFontName(), 0 );
		// A copy of the details style that differs only in its last constructor argument (1
		// instead of 0). Highlighted keywords use it.
		CARD_DETAILS_KEYWORD_TEXT_STYLE = new TextStyle( 
			CARD_DETAILS_TEXT_STYLE.getColor(), 
			CARD_DETAILS_TEXT_STYLE.getOutlineColor(), 
			CARD_DETAILS_TEXT_STYLE.getOutlinePerLinePixel(), 
			CARD_DETAILS_TEXT_STYLE.getSizePerLinePixel(), 
			CARD_DETAILS_TEXT_STYLE.getFamily(), 
			1
		);
		
		// Cleared first so that calling init again does not append a second copy of every trait
		// name.
		TRAIT_NAME_LIST.clear();
		// Makes one lookup per UnitTraits.TRAIT_NAMES index ("card_trait_name__0",
		// "card_trait_name__1", …). Each name is lowercased so it can be matched against the
		// lowercased description line.
		for( int i = 0; i < UnitTraits.TRAIT_NAMES.length; i++ ) {
			TRAIT_NAME_LIST.add( stringProvider.getString( "card_trait_name__" + i ).toLowerCase() ); // We assume traits will appear lowercase 
		}
	}
	
	/**
	 * Returns a new list each call. It holds every value, name, count and label texture, plus the
	 * description texture of each cached card. UnitCache holds no textures, so it adds nothing.
	 */
	public static List<Texture> getAllCachedTextures() {
		List<Texture> allTextures = new ArrayList();
		
		for ( HashMap<Integer, Texture> cardValTexCache : CARD_NUMBER_TEXT_CACHE_LIST ) {
			allTextures.addAll( cardValTexCache.values() );
		}
		allTextures.addAll( CARD_NAME_TEXT_CACHE.values() );
		allTextures.addAll( CARD_COUNT_TEXT_CACHE.values() );
		allTextures.addAll( LABEL_TEXT_CACHE.values() );
		
		for ( CardCache card : CARD_CACHE.values() ) {
			allTextures.add( card.getDescriptionTexture() );
		}
		return allTextures;		
	} 
	
	/**
	 * Builds the per-unit meshes and stores them under unitId, replacing any earlier entry. Mesh
	 * half-extents are the middle values times the unit size. For example, decalMiddleX 0.2 and
	 * decalMiddleY 0.2 give a decal 0.4 wide and 0.332 high.
	 */
	public static UnitCache cacheUnitModel(
		String unitId, TextProvider textProvider, Sprite portraitSprite, Sprite decalSprite, float portraitScaleX, float portraitScaleY, 
		float damageScaleX, float damageScaleY, float damageSpriteScaleX, float damageSpriteScaleY,
		float damageSpriteMiddleX, float damageSpriteMiddleY, 
		float healthScaleX, float healthScaleY, float healthSpriteScaleX, float healthSpriteScaleY,
		float healthSpriteMiddleX, float healthSpriteMiddleY,
		float decalScaleX, float decalScaleY, 
		float decalMiddleX, float decalMiddleY,
		int damageValue, int healthValue) throws Exception {
		
		// Renders the white damage and health textures ahead of time. createUnitEntity renders the
		// red and green variants when it first needs them.
		getValueTexture(textProvider, damageValue, COLOR_WHITE);
		getValueTexture(textProvider, healthValue, COLOR_WHITE);
		
		MemoryMesh damageSpriteMesh = createOblongMesh(damageSpriteMiddleX*UNIT_WIDTH, damageSpriteMiddleY*UNIT_HEIGHT);
		MemoryMesh healthSpriteMesh = createOblongMesh(healthSpriteMiddleX*UNIT_WIDTH, healthSpriteMiddleY*UNIT_HEIGHT);
		MemoryMesh decalMesh = createOblongMesh(decalMiddleX*UNIT_WIDTH, decalMiddleY*UNIT_HEIGHT);
		MemoryMesh cardValueMesh = createOblongMesh(UNIT_INDICATOR_SIZE, UNIT_INDICATOR_SIZE);

		UnitCache unitCache = new UnitCache(
			cardValueMesh,
			damageSpriteMesh,
			healthSpriteMesh,
			decalMesh
		);

		UNIT_CACHE.put(unitId, unitCache);
		
		return unitCache;
		
	}
	
	/**
	 * Turns a card type into a CardCache. It looks up the name and description strings, splits the
	 * description into styled runs with trait keywords highlighted, and builds one mesh per card
	 * part from the middle values. It then renders the name and description textures, renders the
	 * white value textures ahead of time, and stores the result under cardTypeKey, replacing any
	 * entry already there.
	 */
	public static CardCache cacheCardModel(
		TextProvider textProvider, Sprite backSprite, Sprite modelSprite, float cardNameScaleX, float cardNameScaleY, String cardNameKey, String cardTypeKey, 
		float cardDetailsScaleX, float cardDetailsScaleY, float cardPortraitScaleX, float cardPortraitScaleY, float cardPortraitMiddleX, float cardPortraitMiddleY, Sprite cardPortraitSprite, 
		float cardTierScaleX, float cardTierScaleY, float cardTierMiddleX, float cardTierMiddleY, Sprite cardTierSprite, float cardCostValueMiddleX, 
		float cardCostValueMiddleY, float cardCostScaleX, float cardCostScaleY, float cardCostMiddleX, float cardCostMiddleY, Sprite cardCostSprite,
		float cardDamageValueMiddleX, float cardDamageValueMiddleY, float cardDamageScaleX, float cardDamageScaleY, float cardDamageMiddleX, float cardDamageMiddleY, Sprite cardDamageSprite,
		float cardHealthValueMiddleX, float cardHealthValueMiddleY, float cardHealthScaleX, float cardHealthScaleY, float cardHealthMiddleX, float cardHealthMiddleY, Sprite cardHealthSprite,
		float cardDecalScaleX, float cardDecalScaleY, float cardDecalMiddleX, float cardDecalMiddleY, Sprite cardDecalSprite, int cardCost, int cardDamage, int cardHealth ) throws Exception {
		
		// Get the card text
		String cardName = STRING_PROVIDER.getString( "card_name__" + cardNameKey );
		// The name comes from cardNameKey and the description from cardTypeKey, so two cards of
		// one type can differ in name but not in description.
		String cardDescription = STRING_PROVIDER.getString( "card_description__" + cardTypeKey );
		
		// Outer list: one entry per description line. Inner list: that line's runs of normal and
		// keyword text.
		ArrayList<ArrayList<Text>> cardTextList = new ArrayList<>();
		
		// Create a temporary List of Text objects for the Description 
		for( String descriptionLine : cardDescription.split( "\n" ) ) {
			
			// Keeps the invariant that this lowercase copy equals the lowercased line from offset
			// onward. Positions found in it are therefore added to offset to index the original
			// line.
			String descriptionLineLowercase = descriptionLine.toLowerCase(); // We assume keywords will be lowercase when parsing
			ArrayList<Text> cardTextLine = new ArrayList<>();
			
			// Start of the text in descriptionLine not yet turned into runs. A blank line never
			// enters the loop and adds an empty run list, which still counts as a line of height.
			// Trailing blank lines are dropped by split.
			int offset = 0;
			
			while( offset < descriptionLine.length() ) {
				
				// Try to find a keyword on this line
				String keyword = null;
				// Sentinel, so any real match is earlier. The strict < below means that when two
				// trait names match at the same position, the one earlier in TRAIT_NAME_LIST wins.
				int firstKeywordPosition = Integer.MAX_VALUE;
				boolean hasKeyword = false;
				
				for( String traitName : TRAIT_NAME_LIST ) {
					
					// Example with traits ["rush", "armor"] on "Gain Armor and Rush": "armor" is
					// found at 5 and "rush" at 15, so "armor" is chosen. The runs are "Gain " and
					// then "Armor", and offset becomes 10. The next pass searches " and rush",
					// finds "rush" at 5 and adds " and " and "Rush". offset then reaches 19, the
					// line length, and the loop ends.
					int keywordPosition = descriptionLineLowercase.indexOf( traitName );
					if( keywordPosition >= 0 && keywordPosition < firstKeywordPosition ) {
						
						firstKeywordPosition = keywordPosition;
						keyword = traitName;
						hasKeyword = true;
					}
				}
				
				// If we have a keyword there are 3 things to do
				if( hasKeyword ) {
					
					// Add any and all text leading up to the keyword
					int keywordIndex = offset + firstKeywordPosition;
					// keywordIndex is an index into the original line, because
					// firstKeywordPosition is relative to the trimmed lowercase copy.
					String normalText = descriptionLine.substring( offset, keywordIndex );
					// Empty when the keyword sits right at offset, so no zero-length run is added.
					if( !normalText.isEmpty() ) cardTextLine.add( new Text( normalText, CARD_DETAILS_TEXT_STYLE, false ) );
					
					// Add the keyword and a highlight
					String keywordText = descriptionLine.substring( keywordIndex, keywordIndex + keyword.length() );
					// The keyword text is cut from the original line, so the card keeps the
					// description's own capitals even though matching ignored case.
					cardTextLine.add( new Text( keywordText, CARD_DETAILS_KEYWORD_TEXT_STYLE, false ) );
					
					// clean up the parsing for the next iteration
					offset = keywordIndex + keyword.length();
					// Drops the lowercase copy up to the end of the keyword, so it stays aligned
					// with offset for the next search.
					descriptionLineLowercase = descriptionLineLowercase.substring( firstKeywordPosition + keyword.length() );
					
				// If we don't have a keyword we only need 1 thing
				} else {
					
					// Add the rest of the line as text
					String restOfLine = descriptionLine.substring( offset, descriptionLine.length() );
					// Reached once no trait name occurs in the rest of the line. The whole
					// remainder becomes one plain run.
					if( !restOfLine.isEmpty() ) cardTextLine.add( new Text( restOfLine, CARD_DETAILS_TEXT_STYLE, false ) );
					
					// Ensure we don't run again
					offset = descriptionLine.length();
				}
			}
			
			// Added even when empty, so cardTextList.size() is the count of lines used for the
			// description height below.
			cardTextList.add( cardTextLine );
		}
		
		// Half-size 0.1, so value numbers on cards are 0.2 units square. Unit value meshes use
		// UNIT_INDICATOR_SIZE instead.
		MemoryMesh cardValueMesh = createOblongMesh(0.1f, 0.1f);
		
		// Create each bit of the card
		MemoryMesh cardMesh = createCardMesh();
		// Full card width and a 0.064 half-height, giving a 1.28 × 0.128 strip.
		MemoryMesh cardNameMesh = createOblongMesh( CARD_WIDTH, CARD_HEIGHT*CARD_NAME_HEIGHT_FACTOR ); 
		// Middle values are fractions of the card's half-extents. For example, a portrait middle X
		// of 0.8 gives a half-width of 0.512.
		MemoryMesh cardPortraitMesh = createOblongMesh( cardPortraitMiddleX*CARD_WIDTH, cardPortraitMiddleY*CARD_HEIGHT );
		// Example: a three-line description gives a half-height of 0.192 (0.384 tall by 1.28
		// wide). Its texture is 640 × about 192 px, the same 10:3 ratio.
		MemoryMesh cardDescriptionMesh = createOblongMesh( CARD_WIDTH, CARD_HEIGHT*cardTextList.size()*CARD_DETAILS_HEIGHT_FACTOR ); 
		MemoryMesh cardTierMesh = createOblongMesh( cardTierMiddleX*CARD_WIDTH, cardTierMiddleY*CARD_HEIGHT ); 
		
		MemoryMesh cardCostMesh = createOblongMesh( cardCostMiddleX*CARD_WIDTH, cardCostMiddleY*CARD_HEIGHT ); 
		MemoryMesh cardDamageMesh = createOblongMesh( cardDamageMiddleX*CARD_WIDTH, cardDamageMiddleY*CARD_HEIGHT ); 
		MemoryMesh cardHealthMesh = createOblongMesh( cardHealthMiddleX*CARD_WIDTH, cardHealthMiddleY*CARD_HEIGHT ); 
		MemoryMesh cardDecalMesh = createOblongMesh( cardDecalMiddleX*CARD_WIDTH, cardDecalMiddleY*CARD_HEIGHT );
		
		// Get the Textures
		cacheNameTexture( textProvider, cardName );
		// The texture is 640 px wide and about 64 px per line high. The float product is truncated
		// by the int cast.
		Texture cardDescriptionTexture = textProvider.getText(
			"card-art-details", 
			cardTextList, 
			 (int)(CARD_WIDTH * CARD_TEXT_SCALE),
			 (int)(CARD_HEIGHT * CARD_TEXT_SCALE * CARD_DETAILS_HEIGHT_FACTOR * cardTextList.size()),
			 false,
			 false,
			 true
		);
		
		// Only the white variants are prepared here. createCardEntity renders any red or green
		// variant it needs.
		getValueTexture(textProvider, cardCost, COLOR_WHITE);
		getValueTexture(textProvider, cardDamage, COLOR_WHITE);
		getValueTexture(textProvider, cardHealth, COLOR_WHITE);
		
		// Cache the models
		CardCache cardCache = new CardCache(
			cardValueMesh,	
			cardMesh,
			cardNameMesh,
			cardPortraitMesh, 
			cardDescriptionMesh, 
			cardTierMesh, 

			cardCostMesh, 
			cardDamageMesh, 
			cardHealthMesh, 
			cardDecalMesh,
			
			cardDescriptionTexture
		);

		// Replaces any earlier cache for this type. That is how forceRebuild in createCardEntity
		// takes effect.
		CARD_CACHE.put( cardTypeKey, cardCache );
		
		return cardCache;
	}
	
	/**
	 * Returns the cached texture for this name text, rendering and caching it only on a miss.
	 */
	public static Texture getCardNameTexture(
		TextProvider textProvider, String cardNameTruncated) throws Exception {
		
		Texture cardNameTexture = CARD_NAME_TEXT_CACHE.get(cardNameTruncated);
		
		if (cardNameTexture == null) {
			cardNameTexture = cacheNameTexture(textProvider, cardNameTruncated);
		}
		return cardNameTexture;
	}
	
	public static Texture cacheNameTexture( TextProvider textProvider, String cardNameTruncated )
		throws Exception {

		// One line holding one run in the name style, rendered at the same 640 × about 64 px size
		// as the name strip.
		Texture cardNameTexture = textProvider.getText(
			"card-art-name-" + cardNameTruncated, 
			new ArrayList<>( Arrays.asList( new ArrayList<>( Arrays.asList( new Text( cardNameTruncated, CARD_NAME_TEXT_STYLE, false ) ) ) ) ),
			 (int)(CARD_WIDTH * CARD_TEXT_SCALE),
			 (int)(CARD_HEIGHT * CARD_TEXT_SCALE * CARD_NAME_HEIGHT_FACTOR),
			 false,
			 false,
			 true
		);
		CARD_NAME_TEXT_CACHE.put( cardNameTruncated, cardNameTexture );
		return cardNameTexture;
	}
	
	/**
	 * Looks in the map for the given colour code and renders on a miss. Any int value, including
	 * zero and negative numbers, gets its own entry.
	 */
	public static Texture getValueTexture(
		TextProvider textProvider, int value, int textColourCode) throws Exception { 
		
		Texture tex = CARD_NUMBER_TEXT_CACHE_LIST.get(textColourCode).get(value);
		
		if ( tex == null ) {
			return cacheValueTexture( textProvider, value, textColourCode );
		} else {
			return tex;
		}
	}
	
	public static Texture cacheValueTexture(TextProvider textProvider, int value, int textColourCode) 
		throws Exception {
		// Get the textures		
		Texture cardValueTexture = textProvider.getText(
			"card-value-" + value + "-color-" + textColourCode, 
			new ArrayList<>( Arrays.asList( new ArrayList<>( Arrays.asList( new Text( String.valueOf(value ), CARD_VALUE_STYLE_LIST.get(textColourCode), false ) ) ) ) ),
			 100,
			 100,
			 false,
			 false,
			 true
		);
		CARD_NUMBER_TEXT_CACHE_LIST.get(textColourCode).put( value, cardValueTexture );
		return cardValueTexture;
	}
	
	/**
	 * Lookup-or-render for preformatted count strings, keyed by the exact string.
	 */
	public static Texture getCountTexture(
		TextProvider textProvider, String countFormatted) throws Exception {
		
		Texture tex = CARD_COUNT_TEXT_CACHE.get(countFormatted);
		
		if ( tex == null ) {
			return cacheCountTexture( textProvider, countFormatted );
		} else {
			return tex;
		}
	}
	
	public static Texture cacheCountTexture(TextProvider textProvider, String countFormatted) throws Exception {
		ArrayList<ArrayList<Text>> cardTextList;
		cardTextList = new ArrayList<>( Arrays.asList( new ArrayList<>( Arrays.asList( new Text( String.valueOf( countFormatted ), CARD_COUNT_TEXT_STYLE, false ) ) ) ) );
		
		// Count textures use the same fixed 100 × 100 px size as value textures, in the smaller
		// count style.
		Texture cardCountTexture = textProvider.getText(
			"card-count-" + countFormatted, 
			cardTextList,
			 100,
			 100,
			 false,
			 false,
			 true
		);
		CARD_COUNT_TEXT_CACHE.put(countFormatted, cardCountTexture);
		return cardCountTexture;
	}
	
	/**
	 * Builds a new model on every call, not cached, around the shared CARD_MESH. The entity sits
	 * at the origin at unit scale.
	 */
	public static MeshEntity createCardBackEntity( Sprite backSprite ) {
		
		MemoryMesh cardMesh = CARD_MESH;
		MeshModel model = new MeshModel( "card-art", cardMesh, backSprite, 1 );
		MeshEntity entity = new MeshEntity( model, false, false );
		entity.getScale().set( 1, 1, 1 );
		entity.getLocation().set( 0.00f, 0.00f, 0.00f );
		return entity;
	}
	
	public static MeshEntity createCardEntity( TextProvider textProvider, Sprite backSprite, Sprite modelSprite, float cardNameScaleX, float cardNameScaleY, String name, 
		String type, String tierLabelText, float cardDetailsScaleX, float cardDetailsScaleY, float cardPortraitScaleX, float cardPortraitScaleY, float cardPortraitMiddleX, float cardPortraitMiddleY, 
		Sprite cardPortraitSprite, float cardTierScaleX, float cardTierScaleY, float cardTierMiddleX, float cardTierMiddleY, Sprite cardTierSprite, float cardCostValueMiddleX, 
		float cardCostValueMiddleY, float cardCostScaleX, float cardCostScaleY, float cardCostMiddleX, float cardCostMiddleY, Sprite cardCostSprite, boolean isPower, float cardDamageValueMiddleX,
		float cardDamageValueMiddleY, float cardDamageScaleX, float cardDamageScaleY, float cardDamageMiddleX, float cardDamageMiddleY, Sprite cardDamageSprite, float cardHealthValueMiddleX,
		float cardHealthValueMiddleY, float cardHealthScaleX, float cardHealthScaleY, float cardHealthMiddleX, float cardHealthMiddleY, Sprite cardHealthSprite,
		float cardDecalScaleX, float cardDecalScaleY, float cardDecalMiddleX, float cardDecalMiddleY, Sprite cardDecalSprite, int cost, int damage, int health 
		) throws Exception {
		// Same as the full form with forceRebuild false. tierLabelText is passed on as the tier
		// sprite key.
		return createCardEntity( false, textProvider, backSprite, modelSprite, cardNameScaleX, cardNameScaleY, name, type, tierLabelText, 
			cardDetailsScaleX, cardDetailsScaleY, cardPortraitScaleX, cardPortraitScaleY, cardPortraitMiddleX, cardPortraitMiddleY,
			cardPortraitSprite, cardTierScaleX, cardTierScaleY, cardTierMiddleX, cardTierMiddleY, 
			cardTierSprite, cardCostValueMiddleX, cardCostValueMiddleY, cardCostScaleX, cardCostScaleY, cardCostMiddleX, cardCostMiddleY, cardCostSprite, 
			isPower, cardDamageValueMiddleX, cardDamageValueMiddleY, cardDamageScaleX, cardDamageScaleY, cardDamageMiddleX, cardDamageMiddleY, cardDamageSprite, 
			cardHealthValueMiddleX, cardHealthValueMiddleY, cardHealthScaleX, cardHealthScaleY, cardHealthMiddleX, cardHealthMiddleY, cardHealthSprite, 
			cardDecalScaleX, cardDecalScaleY, cardDecalMiddleX, cardDecalMiddleY, cardDecalSprite, cost, damage, health
		);
	}
	
	public static MeshEntity createCardEntity( boolean forceRebuild, TextProvider textProvider, Sprite backSprite, Sprite modelSprite, float cardNameScaleX, float cardNameScaleY, String name, 
		String type, String tierSpriteKey, float cardDetailsScaleX, float cardDetailsScaleY, float cardPortraitScaleX, float cardPortraitScaleY, float cardPortraitMiddleX, float cardPortraitMiddleY, 
		Sprite cardPortraitSprite, float cardTierScaleX, float cardTierScaleY, float cardTierMiddleX, float cardTierMiddleY, Sprite cardTierSprite, float cardCostValueMiddleX, 
		float cardCostValueMiddleY, float cardCostScaleX, float cardCostScaleY, float cardCostMiddleX, float cardCostMiddleY, Sprite cardCostSprite, boolean isPower, float cardDamageValueMiddleX,
		float cardDamageValueMiddleY, float cardDamageScaleX, float cardDamageScaleY, float cardDamageMiddleX, float cardDamageMiddleY, Sprite cardDamageSprite, float cardHealthValueMiddleX,
		float cardHealthValueMiddleY, float cardHealthScaleX, float cardHealthScaleY, float cardHealthMiddleX, float cardHealthMiddleY, Sprite cardHealthSprite,
		float cardDecalScaleX, float cardDecalScaleY, float cardDecalMiddleX, float cardDecalMiddleY, Sprite cardDecalSprite, int cost, int damage, int health 
		) throws Exception {
		
		// Uses white for both the damage and the health number.
		return createCardEntity(
			forceRebuild, 
			textProvider, 
			backSprite, 
			modelSprite, 
			cardNameScaleX, 
			cardNameScaleY, 
			name,
			type, 
			tierSpriteKey, 
			cardDetailsScaleX, 
			cardDetailsScaleY, 
			cardPortraitScaleX, 
			cardPortraitScaleY, 
			cardPortraitMiddleX, 
			cardPortraitMiddleY, 
			cardPortraitSprite, 
			cardTierScaleX, 
			cardTierScaleY, 
			cardTierMiddleX, 
			cardTierMiddleY, 
			cardTierSprite, 
			cardCostValueMiddleX, 
			cardCostValueMiddleY, 
			cardCostScaleX, 
			cardCostScaleY, 
			cardCostMiddleX, 
			cardCostMiddleY, 
			cardCostSprite, 
			isPower, 
			cardDamageValueMiddleX, 
			cardDamageValueMiddleY, 
			cardDamageScaleX, 
			cardDamageScaleY, 
			cardDamageMiddleX, 
			cardDamageMiddleY, 
			cardDamageSprite, 
			cardHealthValueMiddleX, 
			cardHealthValueMiddleY, 
			cardHealthScaleX, 
			cardHealthScaleY, 
			cardHealthMiddleX, 
			cardHealthMiddleY, 
			cardHealthSprite, 
			cardDecalScaleX, 
			cardDecalScaleY, 
			cardDecalMiddleX, 
			cardDecalMiddleY, 
			cardDecalSprite, 
			cost, damage, health
			,COLOR_WHITE, COLOR_WHITE
		);
	}
	/**
	 * Builds a card entity whose front model carries child attachments for name, portrait,
	 * description, tier, optional cost, damage and health, decal and back. Attachment positions
	 * map 0..1 fractions to −1..1 with (s × 2) − 1, so 0.9 becomes 0.8. The z offsets stack parts
	 * in front of the card: 0.0001 for the base parts, 0.0002 for the decal, 0.0003 for icons and
	 * 0.0004 for numbers.
	 */
	public static MeshEntity createCardEntity( boolean forceRebuild, TextProvider textProvider, Sprite backSprite, Sprite modelSprite, float cardNameScaleX, float cardNameScaleY, String name, 
		String type, String tierSpriteKey, float cardDetailsScaleX, float cardDetailsScaleY, float cardPortraitScaleX, float cardPortraitScaleY, float cardPortraitMiddleX, float cardPortraitMiddleY, 
		Sprite cardPortraitSprite, float cardTierScaleX, float cardTierScaleY, float cardTierMiddleX, float cardTierMiddleY, Sprite cardTierSprite, float cardCostValueMiddleX, 
		float cardCostValueMiddleY, float cardCostScaleX, float cardCostScaleY, float cardCostMiddleX, float cardCostMiddleY, Sprite cardCostSprite, boolean isPower, float cardDamageValueMiddleX,
		float cardDamageValueMiddleY, float cardDamageScaleX, float cardDamageScaleY, float cardDamageMiddleX, float cardDamageMiddleY, Sprite cardDamageSprite, float cardHealthValueMiddleX,
		float cardHealthValueMiddleY, float cardHealthScaleX, float cardHealthScaleY, float cardHealthMiddleX, float cardHealthMiddleY, Sprite cardHealthSprite,
		float cardDecalScaleX, float cardDecalScaleY, float cardDecalMiddleX, float cardDecalMiddleY, Sprite cardDecalSprite, int cost, int damage, int health
		,int damageColorCode, int healthColorCode
		) throws Exception {
		
		// A miss or forceRebuild rebuilds the whole per-type cache, including its description
		// texture, before any attachment is made.
		CardCache cache = CARD_CACHE.get(type);
		
		if ( cache == null || forceRebuild ) {
			cache = cacheCardModel( 
				textProvider, backSprite, modelSprite, cardNameScaleX, cardNameScaleY, name, type, cardDetailsScaleX, cardDetailsScaleY, cardPortraitScaleX, cardPortraitScaleY, cardPortraitMiddleX, cardPortraitMiddleY, cardPortraitSprite, 
				cardTierScaleX, cardTierScaleY, cardTierMiddleX, cardTierMiddleY, cardTierSprite, cardCostValueMiddleX, 
				cardCostValueMiddleY, cardCostScaleX, cardCostScaleY, cardCostMiddleX, cardCostMiddleY, cardCostSprite,
				cardDamageValueMiddleX, cardDamageValueMiddleY, cardDamageScaleX, cardDamageScaleY, cardDamageMiddleX, cardDamageMiddleY, cardDamageSprite,
				cardHealthValueMiddleX, cardHealthValueMiddleY, cardHealthScaleX, cardHealthScaleY, cardHealthMiddleX, cardHealthMiddleY, cardHealthSprite,
				cardDecalScaleX, cardDecalScaleY, cardDecalMiddleX, cardDecalMiddleY, cardDecalSprite, cost, damage, health
			);
		}
		
		// Get the card text
		String cardName = STRING_PROVIDER.getString( "card_name__" + name );
		
		// cardName above is the localised text for name, matching the key cacheCardModel used for
		// the name texture cache.
		List<MeshAttachment> attachments = new ArrayList<>();
		
		Texture costTexture;
		Texture damageTexture;
		Texture healthTexture;
		
		// Retrieve any cached textures
		costTexture = CARD_NUMBER_TEXT_CACHE_WHITE.get(cost);
		// Cost is always looked up in white. Damage and health use the colour codes the caller
		// passed.
		List<HashMap<Integer, Texture>> cachesList = CARD_NUMBER_TEXT_CACHE_LIST;
		damageTexture = cachesList.get(damageColorCode).get(damage);
		healthTexture = cachesList.get(healthColorCode).get(health);
				
		// Any texture still missing is rendered and cached through getValueTexture.
		if ( costTexture == null ) {
			costTexture = getValueTexture(textProvider, cost, COLOR_WHITE);
		}
		if ( damageTexture == null ) {
			damageTexture = getValueTexture(textProvider, damage, damageColorCode);
		}
		if ( healthTexture == null ) {
			healthTexture = getValueTexture(textProvider, health, healthColorCode);
		}
		
		// Name
		String modelKey = "card-art-name-" + type + "-" + name;
		// The name model key includes both type and name, because cards of one type can have
		// different names.
		MeshAttachment cardName_ = new MeshAttachment( 
			getCachedModel( 
				modelKey, 
				cache.getCardNameMesh(),
				getCardNameTexture( textProvider, cardName ), 
				forceRebuild 
			), 
			new Vector3f( ( cardNameScaleX*2 ) - 1, (cardNameScaleY*2) - 1, 0.0001f ), 
			new Vector3f( 0, 0, 0 ), 
			new ArrayList<>()  
		);
		attachments.add( cardName_ );
		
		// Portrait
		MeshAttachment cardPortrait = new MeshAttachment( 
			getCachedModel( 
				"card-art-portrait-" + type, 
				cache.getCardPortraitMesh(), 
				cardPortraitSprite,
				forceRebuild 
			), 
			new Vector3f( 
				( cardPortraitScaleX*2 ) - 1, 
				(cardPortraitScaleY*2) - 1, 
				0.0001f 
			), 
			new Vector3f( 0, 0, 0 ), 
			new ArrayList<>() 
		);
		attachments.add( cardPortrait );
		
		// Description
		MeshAttachment cardDescription = new MeshAttachment( 
			getCachedModel( 
				"card-art-details-" + type, 
				cache.getCardDescriptionMesh(),
				cache.getDescriptionTexture(),
				forceRebuild 
			), 
			new Vector3f( (cardDetailsScaleX*2) - 1, (cardDetailsScaleY*2) - 1, 0.0001f ), 
			new Vector3f( 0, 0, 0 ), 
			new ArrayList<>()
		);
		attachments.add( cardDescription );
		
		// Tier
		MeshAttachment cardTier = new MeshAttachment( 
			getCachedModel( 
				"card-art-tier-" + tierSpriteKey + "-" + cardTierSprite.getCurrentTexture().getId(), 
				cache.getCardTierMesh(), 
				cardTierSprite, 
				forceRebuild 
			), 
			new Vector3f( ( cardTierScaleX * 2 ) - 1, ( cardTierScaleY * 2 ) - 1, 0.0001f ), 
			new Vector3f( 0, 0, 0 ), 
			new ArrayList<>()  
		);
		attachments.add( cardTier );
		
		// A negative cost hides both the cost icon and its number. A cost of zero is still shown.
		if ( cost >= 0 ) {
		// Cost
			MeshAttachment cardCost = new MeshAttachment( 
				getCachedModel( 
					"card-art-cost-" + cardCostSprite.getCurrentTexture().getId(), 
					cache.getCardCostMesh(), 
					cardCostSprite, 
					forceRebuild 
				), 
				new Vector3f( ( cardCostScaleX*2 ) - 1, (cardCostScaleY*2) - 1, 0.0003f ), 
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>()
			);
			attachments.add( cardCost );
			
			// Cost Value
			MeshAttachment cardCostValue = new MeshAttachment( 
				getCachedModel( 
					"card-art-cost-value-" + tierSpriteKey + "-" + cost + "-" + ( isPower ? "power" : "gold" ), 
					cache.getValueMesh(), 
					costTexture, 
					forceRebuild 
				), 
				new Vector3f( ( cardCostValueMiddleX*2 ) - 1, (cardCostValueMiddleY*2) - 1, 0.0004f ), 
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>()
			);
			attachments.add( cardCostValue );
		}
		
		// Damage of zero or below hides the damage icon and number. Health below uses the same
		// rule.
		if ( damage > 0 ) {
		// Damage Icon
			MeshAttachment cardDamage = new MeshAttachment( 
				getCachedModel( 
					"card-art-damage-" + tierSpriteKey + "-" + cardDamageSprite.getCurrentTexture().getId(), 
					cache.getCardDamageMesh(), 
					cardDamageSprite, 
					forceRebuild 
				), 
				new Vector3f( ( cardDamageScaleX*2 ) - 1, ( cardDamageScaleY*2 ) - 1, 0.0003f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardDamage );
			
			// Damage Value
			MeshAttachment cardDamageValue = new MeshAttachment( 
				getCachedModel( 
					"card-art-damage-value-" + type + "-" + damage + "-" + damageColorCode, 
					cache.getValueMesh(), 
					damageTexture, 
					forceRebuild 
				),
				new Vector3f( ( cardDamageValueMiddleX*2 ) - 1, ( cardDamageValueMiddleY*2 ) - 1, 0.0004f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardDamageValue );
		}
		
		if ( health > 0) {
		// Health Icon
			MeshAttachment cardHealth = new MeshAttachment( 
				getCachedModel( 
					"card-art-health-" + tierSpriteKey + "-" + cardHealthSprite.getCurrentTexture().getId(), 
					cache.getCardHealthMesh(), 
					cardHealthSprite, 
					forceRebuild
				),
				new Vector3f( ( cardHealthScaleX*2 ) - 1, ( cardHealthScaleY*2 ) - 1, 0.0003f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardHealth );
			
			// Health Value
			MeshAttachment cardHealthValue = new MeshAttachment( 
				getCachedModel( 
					"card-art-health-value-" + type + "-" + health + "-" + healthColorCode, 
					cache.getValueMesh(), 
					healthTexture, 
					forceRebuild 
				),
				new Vector3f( ( cardHealthValueMiddleX*2 ) - 1, (cardHealthValueMiddleY*2) - 1, 0.0004f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardHealthValue );
		}

		// Decal
		
		MeshAttachment cardDecal = new MeshAttachment( 
				getCachedModel( 
					"card-art-decal-" + tierSpriteKey + "-" + cardDecalSprite.getCurrentTexture().getId(), 
					cache.getCardDecalMesh(), 
					cardDecalSprite, 
					forceRebuild 
				), 
			new Vector3f( ( cardDecalScaleX*2 ) - 1, (cardDecalScaleY*2) - 1, 0.0002f ), 
			new Vector3f( 0, 0, 0 ), 
			new ArrayList<>() 
		);

		attachments.add( cardDecal );
		
		// Back
		modelKey = "card-art-back-" + tierSpriteKey;
		MemoryMesh mesh = CARD_MESH;
		MeshAttachment backOfCard = new MeshAttachment( 
			getCachedModel( 
					modelKey,
					mesh,
					backSprite,
					forceRebuild 
				), 
			new Vector3f( 0, 0, -0.001f ), 
			new Vector3f( 0, 0, 0 ), 
			new ArrayList<>()
		);
		// Turned half a turn about Y and set 0.001 behind the front, so the back image faces the
		// opposite way from the front.
		backOfCard.getRotation().setY( (float) Math.PI );
		attachments.add( backOfCard );
		
		
		// Front
		modelKey = "card-" + tierSpriteKey;
		// The front model is keyed only by tier and is built only on a miss. forceRebuild does not
		// replace it, and the modelSprite of the first call for a tier is kept.
		MeshModel model = MODEL_CACHE.get( modelKey );
		if ( model == null ) {
			model = new MeshModel( modelKey, mesh, modelSprite, 1 );
			MODEL_CACHE.put( modelKey, model );
		}
		// Scale 1 and origin location. Callers position the entity afterwards.
		MeshEntity entity = new MeshEntity( model, attachments, false, false );
		entity.getScale().set( 1, 1, 1 );
		entity.getLocation().set( 0, 0, 0 );
		return entity;
	}
	
	public static MeshEntity createUnitEntity( 
		String unitSpriteKey,
		TextProvider textProvider, 
		TextureCache textureCache,
		Sprite portraitSprite
		, Sprite decalSprite
		, Sprite damageSprite
		, Sprite healthSprite
		, float portraitScaleX, float portraitScaleY
		, float damageValueScaleX, float damageValueScaleY
		, float damageSpriteScaleX, float damageSpriteScaleY
		, float damageSpriteMiddleX, float damageSpriteMiddleY
		, float healthValueScaleX, float healthValueScaleY
		, float healthSpriteScaleX, float healthSpriteScaleY
		, float healthSpriteMiddleX, float healthSpriteMiddleY
		, float decalScaleX, float decalScaleY
		, float decalMiddleX, float decalMiddleY
		, int damage
		, int health
		, boolean isPower
		, int unitDamageBonus
		, int unitHealthBonus
		, List<Integer> shieldValues
		) throws Exception {
		
		// Same as the full form with forceRebuild false.
		return createUnitEntity(false,
			unitSpriteKey,
			textProvider,
			textureCache,
			portraitSprite,
			decalSprite,
			damageSprite,
			healthSprite,
			portraitScaleX, portraitScaleY,
			damageValueScaleX, damageValueScaleY,
			damageSpriteScaleX, damageSpriteScaleY,
			damageSpriteMiddleX, damageSpriteMiddleY,
			healthValueScaleX, healthValueScaleY,
			healthSpriteScaleX, healthSpriteScaleY,
			healthSpriteMiddleX, healthSpriteMiddleY,
			decalScaleX, decalScaleY,
			decalMiddleX, decalMiddleY,
			damage,
			health,
			isPower,
			unitDamageBonus,
			unitHealthBonus,
			shieldValues
		);
	}
	
	/**
	 * Builds a unit token: a portrait model with damage and health icon and number attachments.
	 * The number colours come from the bonuses and isPower. Icons sit at z 0.0001 and numbers at
	 * 0.0002. The whole entity is drawn at half scale.
	 */
	public static MeshEntity createUnitEntity( 
		boolean forceRebuild,
		String unitKeyString,
		TextProvider textProvider, 
		TextureCache textureCache,
		Sprite portraitSprite
		, Sprite decalSprite
		, Sprite damageSprite
		, Sprite healthSprite
		, float portraitScaleX, float portraitScaleY
		, float damageValueScaleX, float damageValueScaleY
		, float damageSpriteScaleX, float damageSpriteScaleY
		, float damageSpriteMiddleX, float damageSpriteMiddleY
		, float healthValueScaleX, float healthValueScaleY
		, float healthSpriteScaleX, float healthSpriteScaleY
		, float healthSpriteMiddleX, float healthSpriteMiddleY
		, float decalScaleX, float decalScaleY
		, float decalMiddleX, float decalMiddleY
		, int damage
		, int health
		, boolean isPower
		, int unitDamageBonus
		, int unitHealthBonus
		, List<Integer> shieldValues
		) throws Exception {
		
		// A miss or forceRebuild creates and stores this unit's meshes and renders its white
		// number textures.
		UnitCache unitCache = UNIT_CACHE.get(unitKeyString);
		
		if ( unitCache == null || forceRebuild ) {
			unitCache = cacheUnitModel(
				unitKeyString,
				textProvider,
				portraitSprite,
				decalSprite,
				portraitScaleX, portraitScaleY,
				damageValueScaleX, damageValueScaleY,
				damageSpriteScaleX, damageSpriteScaleY,
				damageSpriteMiddleX, damageSpriteMiddleY,
				healthValueScaleX, healthValueScaleY,
				healthSpriteScaleX, healthSpriteScaleY,
				healthSpriteMiddleX, healthSpriteMiddleY,
				decalScaleX, decalScaleY,
				decalMiddleX, decalMiddleY,
				damage,
				health
			);
		}
		
		List<MeshAttachment> attachments = new ArrayList<>();
		
		// Damage turns green with any positive bonus. Health turns red whenever isPower is set,
		// even with a bonus. Otherwise health turns green with a positive bonus. Example: isPower
		// with unitHealthBonus 2 gives red health.
		int damageColorCode = COLOR_WHITE ;
		int healthColorCode = COLOR_WHITE ;
		
		if ( unitDamageBonus > 0 ) {
			damageColorCode = COLOR_GREEN ;
		}
		if ( isPower ) {
			healthColorCode = COLOR_RED;
		} else if ( unitHealthBonus > 0 ) {
			healthColorCode = COLOR_GREEN ;
		} 
		
		Texture damageValueTexture;
		Texture healthValueTexture;
		// Retrieve any cached textures
		List<HashMap<Integer, Texture>> cachesList = CARD_NUMBER_TEXT_CACHE_LIST;
		// The lookup is made in the map for the chosen colour, and any miss is rendered below.
		damageValueTexture = cachesList.get(damageColorCode).get(damage);
		healthValueTexture = cachesList.get(healthColorCode).get(health);

		if ( damageValueTexture == null ) {
			damageValueTexture = getValueTexture(textProvider, damage, damageColorCode);
		}
		if ( healthValueTexture == null ) {
			healthValueTexture = getValueTexture(textProvider, health, healthColorCode);
		}
		
		// Damage Icon
		if ( damage > 0 ) {
			// Only damage above zero gets an icon and number. The same holds for health below.
			MeshAttachment cardDamage = new MeshAttachment( 
				getCachedModel( 
					"card-art-unit-damage-" + unitKeyString, 
					unitCache.getCardDamageMesh(), 
					damageSprite, 
					forceRebuild 
				), 
				new Vector3f( ( damageSpriteScaleX*2 ) - 1, ( damageSpriteScaleY*2 ) - 1, 0.0001f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardDamage );
			
			// Damage Value
			MeshAttachment cardDamageValue = new MeshAttachment( 
				getCachedModel( 
					"card-art-unit-damage-value-" + unitKeyString, 
					unitCache.getValueMesh(), 
					damageValueTexture, 
					true
				),
				new Vector3f( ( damageValueScaleX*2 ) - 1, ( damageValueScaleY*2 ) - 1, 0.0002f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardDamageValue );
		}
		
		if ( health > 0) {
			// Health Icon
			MeshAttachment cardHealth = new MeshAttachment( 
				getCachedModel( 
					"card-art-unit-health-" + unitKeyString, 
					unitCache.getCardHealthMesh(), 
					healthSprite, 
					forceRebuild
				),
				new Vector3f( ( healthSpriteScaleX*2 ) - 1, ( healthSpriteScaleY*2 ) - 1, 0.0001f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardHealth );
			
			// Health Value
			MeshAttachment cardHealthValue = new MeshAttachment( 
				getCachedModel( 
					"card-art-unit-health-value-" + unitKeyString, 
					unitCache.getValueMesh(), 
					healthValueTexture, 
					true
				),
				new Vector3f( ( healthValueScaleX*2 ) - 1, ( healthValueScaleY*2 ) - 1, 0.0002f ),
				new Vector3f( 0, 0, 0 ), 
				new ArrayList<>() 
			);
			attachments.add( cardHealthValue );
		}
		
		// Portrait
		
		String modelKey = "card-art-unit-portrait-" + unitKeyString;
		// The portrait mesh scales both axes by CARD_WIDTH. It is built only on the first call for
		// this key, so later portrait scales or sprites, even with forceRebuild, do not replace
		// it.
		MeshModel model = MODEL_CACHE.get( modelKey );
		if ( model == null ) {
			MemoryMesh mesh = createOblongMesh(portraitScaleX*CARD_WIDTH, portraitScaleY*CARD_WIDTH);
			model = new MeshModel( modelKey, mesh, portraitSprite, 1 );
			MODEL_CACHE.put( modelKey, model );
		}
		MeshEntity entity = new MeshEntity( model, attachments, false, false );
		// Half scale, so the unit token is drawn at half the size of its model.
		entity.getScale().set( 0.5f, 0.5f, 0.5f );
		entity.getLocation().set( 0, 0, 0 );
	
		return entity;
	}	 
	
	
	
	/**
	 * Create a card mesh for use in card models.
	 *
	 * @return A card mesh.
	 */
	public static MemoryMesh createCardMesh() {
		// Half-extents 0.64 by 1, so the card is 1.28 units wide and 2 tall.
		return createOblongMesh( CARD_WIDTH, CARD_HEIGHT );
	}
	
	/**
	 * Create a flat rectangular mesh centred on the origin, reaching width and height in each direction.
	 *
	 * @return A rectangular mesh.
	 */
	public static MemoryMesh createOblongMesh(float width, float height) {
		
		// Two triangles cover the rectangle from (−width, −height) to (width, height) at z 0 with
		// normal +Z, so createOblongMesh(0.15, 0.15) is 0.3 units square. Texture u runs from 0 at
		// +x to 1 at −x, and v from 0 at the bottom to 1 at the top.
		MemoryMesh mesh = new MemoryMesh();
		
		// Front
		Vector3f normal = new Vector3f( 0, 0, 1 );
		mesh.loadSurfaces().add( new Surface( new Vertex( new Vector3f(  width,  height, 0 ), normal, new Vector2f( 0, 1 ) ), new Vertex( new Vector3f( -width,  height, 0 ), normal, new Vector2f( 1, 1 ) ), new Vertex( new Vector3f( -width, -height, 0 ), normal, new Vector2f( 1, 0 ) ) ) );
		mesh.loadSurfaces().add( new Surface( new Vertex( new Vector3f( -width, -height, 0 ), normal, new Vector2f( 1, 0 ) ), new Vertex( new Vector3f(  width, -height, 0 ), normal, new Vector2f( 0, 0 ) ), new Vertex( new Vector3f(  width,  height, 0 ), normal, new Vector2f( 0, 1 ) ) ) );
		
		// No shine
		mesh.loadShineMap().add( new Vector2f( 0f, -1f ) );
		
		return mesh;
	}
	
	/**
	 * Joins the column model and texture folders onto the names and loads through the mesh and
	 * texture caches.
	 */
	public static MeshModel getColumnModel( String id, String textureImageName, MeshCache meshCache, TextureCache textureCache ) throws Exception {
		return getCachedModel(
			"resources/models/column_models/" + id,
			"resources/images/model_textures/column_textures/" + textureImageName,
			meshCache,
			textureCache
		);
	}

	public static MeshModel getTileModel( String id, String textureImageName, MeshCache meshCache, TextureCache textureCache ) throws Exception {
		return getCachedModel(
			"resources/models/tile_models/" + id,
			"resources/images/model_textures/tile_textures/" + textureImageName,
			meshCache,
			textureCache
		);
	}
	
	/**
	 * Props and static models take their textures from the tile texture folder.
	 */
	public static MeshModel getPropModel( String id, String textureImageName, MeshCache meshCache, TextureCache textureCache ) throws Exception {
		return getCachedModel(
			"resources/models/prop_models/" + id,
			"resources/images/model_textures/tile_textures/" + textureImageName,
			meshCache,
			textureCache
		);
	}

	public static MeshModel getStaticModel( String id, String textureImageName, MeshCache meshCache, TextureCache textureCache ) throws Exception {
		return getCachedModel(
			"resources/models/static_models/" + id,
			"resources/images/model_textures/tile_textures/" + textureImageName,
			meshCache,
			textureCache
		);
	}
	
	public static MeshModel getStaticSelectionModel( String textureImageName, MeshCache meshCache, TextureCache textureCache ) throws Exception {
		return getStaticModel( "hex_selection.obj", textureImageName, meshCache, textureCache );
	}
	
	public static MeshModel getCachedModel( 
		String meshKey, String textureKey, MeshCache meshCache, TextureCache textureCache ) 
		throws Exception { 
		// Reuses any cached model for this mesh and texture pair.
		return getCachedModel(meshKey, textureKey, meshCache, textureCache, false);
	}
	
	public static MeshModel getCachedModel( 
		String meshKey, String textureKey, MeshCache meshCache, TextureCache textureCache, boolean forceRebuild
		) throws Exception {
		// Mesh and sprite are fetched before the model cache is checked, so both caches are
		// queried even when the model is already cached.
		Mesh mesh = meshCache.get( meshKey );
		Sprite sprite = textureCache.get( textureKey );
		// Joining the two keys with "#" gives each mesh and texture pairing its own model.
		return getCachedModel( meshKey + "#" + textureKey, mesh, sprite, forceRebuild );
	}
	
	public static MeshModel getCachedModel( 
		String propId, Mesh mesh, Sprite sprite, boolean forceRebuild
		) throws Exception {
				
		// A miss or forceRebuild creates a new model and replaces the cache entry. Otherwise the
		// existing model is returned unchanged.
		MeshModel model = MODEL_CACHE.get(propId);
		if ( model == null || forceRebuild ) {
			model = new MeshModel( propId, mesh, sprite, 1 );
			MODEL_CACHE.put( propId, model );
		}
		return model;
	}
	
	public static MeshEntity createTileEntity( MeshModel model, float level ) {
		MeshEntity tile = new MeshEntity( model, true, false );
		tile.getScale().set(
			TILE_SCALE, 
			TILE_SCALE, 
			TILE_SCALE
		);
		levelTileEntity( tile, level );
		// Called last, after scale and height are set.
		tile.recalculateMatrix();
		return tile;
	}
	
	public static MeshEntity createColumnEntity( MeshModel model, float level ) {
		MeshEntity tile = new MeshEntity( model, true, false );
		// X and Z use their own scale. The Y value set here is overwritten by levelColumnEntity,
		// which scales Y by level.
		tile.getScale().set(
			0.005735805f, 
			TILE_SCALE,
			0.005735805f
		);
		levelColumnEntity( tile, level );
		tile.recalculateMatrix();
		return tile;
	}
	
	public static MeshEntity createPropEntity( MeshModel model, float level, float scale ) {
		
		MeshEntity prop = new MeshEntity( model, true, false );
		// scale multiplies the tile scale uniformly. For example, 2 gives 2 × TILE_SCALE on every
		// axis.
		prop.getScale().set(
			scale*TILE_SCALE, 
			scale*TILE_SCALE, 
			scale*TILE_SCALE
		);
		levelTileEntity( prop, level );
		prop.recalculateMatrix();
		return prop;
	}
	
	public static MeshEntity createGenericHexEntity( MeshModel model, float level ) {
		MeshEntity tile = new MeshEntity( model, true, false );
		tile.getScale().set(
			TILE_SCALE, 
			TILE_SCALE, 
			TILE_SCALE
		);
		levelTileEntity( tile, level );
		tile.recalculateMatrix();
		return tile;
	}
	
	public static void levelTileEntity( MeshEntity entity, float level ) {
		// Y = level × 0.25 + 0.15. Level 0 sits at 0.15 and level 2 at 0.65.
		entity.getLocation().setY( ( level*TILE_HEIGHT ) + ( TILE_HEIGHT * 0.6f ) );
	}
	
	public static void levelColumnEntity( MeshEntity entity, float level ) {
		// The column's base goes at level × TILE_HEIGHT and its height scales with level. At level
		// 0 the Y scale is zero, which flattens the column.
		entity.getScale().setY( level*COLUMN_LEVEL_SCALE );
		entity.getLocation().setY( level*TILE_HEIGHT );
	}
	
	public static List<Surface> getTileSurfaces() {
		// Returns the live shared list, not a copy.
		return TILE_SURFACES;
	}
	
	/**
	 * Per-unit meshes that createUnitEntity reads: the number quad and the damage and health icon
	 * quads. They are built by cacheUnitModel.
	 */
	private static class UnitCache {
		
		private MemoryMesh valueMesh;
		
		private MemoryMesh cardDamageMesh;
		private MemoryMesh cardHealthMesh;
		private MemoryMesh cardDecalMesh;

		public UnitCache(
			MemoryMesh cardValueMesh,
			MemoryMesh cardDamageMesh,
			MemoryMesh cardHealthMesh,
			MemoryMesh cardDecalMesh
		) {
			this.valueMesh = cardValueMesh;
			
			this.cardDamageMesh = cardDamageMesh;
			this.cardHealthMesh = cardHealthMesh;
			this.cardDecalMesh = cardDecalMesh;
		}

		
		public MemoryMesh getValueMesh() { return this.valueMesh; }
		
		public MemoryMesh getCardDamageMesh() { return this.cardDamageMesh; }
		public MemoryMesh getCardHealthMesh() { return this.cardHealthMesh; }
		public MemoryMesh getCardDecalMesh() { return this.cardDecalMesh; }
	}
	
	/**
	 * Per-card-type meshes and the rendered description texture that createCardEntity reads.
	 * getAllCachedTextures also reads the description texture. Built by cacheCardModel.
	 */
	private static class CardCache {
		
		private MemoryMesh valueMesh;
		
		private MemoryMesh cardMesh;
		private MemoryMesh cardNameMesh;
		private MemoryMesh cardPortraitMesh;
		private MemoryMesh cardDescriptionMesh;
		private MemoryMesh cardTierMesh;
		
		private MemoryMesh cardCostMesh;
		private MemoryMesh cardDamageMesh;
		private MemoryMesh cardHealthMesh;
		private MemoryMesh cardDecalMesh;
		
		private Texture descriptionTexture;

		public CardCache(
			MemoryMesh cardValueMesh,
			MemoryMesh cardMesh, 
			MemoryMesh cardNameMesh, 
			MemoryMesh cardPortraitMesh, 
			MemoryMesh cardDescriptionMesh, 
			MemoryMesh cardTierMesh, 
			
			MemoryMesh cardCostMesh, 
			MemoryMesh cardDamageMesh, 
			MemoryMesh cardHealthMesh, 
			MemoryMesh cardDecalMesh,
			Texture descriptionTexture) {
			
			this.valueMesh = cardValueMesh;
			
			this.cardMesh = cardMesh;
			this.cardNameMesh = cardNameMesh;
			this.cardPortraitMesh = cardPortraitMesh;
			this.cardDescriptionMesh = cardDescriptionMesh;
			this.cardTierMesh = cardTierMesh;
			
			this.cardCostMesh = cardCostMesh;
			this.cardDamageMesh = cardDamageMesh;
			this.cardHealthMesh = cardHealthMesh;
			this.cardDecalMesh = cardDecalMesh;
			
			this.descriptionTexture = descriptionTexture;
		}

		public MemoryMesh getValueMesh() { return this.valueMesh; }
		
		public MemoryMesh getCardMesh() { return this.cardMesh; }
		public MemoryMesh getCardNameMesh() { return this.cardNameMesh; }
		public MemoryMesh getCardPortraitMesh() { return this.cardPortraitMesh; }
		public MemoryMesh getCardDescriptionMesh() { return this.cardDescriptionMesh; }
		public MemoryMesh getCardTierMesh() { return this.cardTierMesh; }
		
		public MemoryMesh getCardCostMesh() { return this.cardCostMesh; }
		public MemoryMesh getCardDamageMesh() { return this.cardDamageMesh; }
		public MemoryMesh getCardHealthMesh() { return this.cardHealthMesh; }
		public MemoryMesh getCardDecalMesh() { return this.cardDecalMesh; }
		
		public Texture getDescriptionTexture() {return this.descriptionTexture;} 
	}
}
