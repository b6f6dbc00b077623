/*
 * Runs the deck editor: the player's collection is laid out as 3D card meshes on an open book, and
 * the deck being edited is a 40-row scrolling table on the left. The four filter buttons change
 * the filter fields and call filterCards, which rebuilds filteredCards; resetCards then draws the
 * current page of it as meshes. Clicking a book card goes addCard → resetDeck →
 * animateCardAddition → retractCard, and the new deck row slides in through the one-shot
 * onRetracted callback. The expanding and retracting flags block input while an animation runs,
 * and expandedCard marks the card currently shown enlarged. initialise must run first, because
 * every other method reads the fields it sets.
 */
package com.jalrilin.kd.client.ui.screen.deck;

import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.Utils;
import com.jalrilin.kd.GameUtils;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.asset.NoSuchAssetException;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.Theme;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.MultiplierDimensionProvider;
import com.jalrilin.photon.dimension.StaticDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.mesh.SurfaceSelection;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UITablePanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.layout.UIBasicLayout;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.UITextField;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Matrix4f;
import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;
import org.lwjgl.util.vector.Vector4f;

/**
 * Screen with the id "deck". All per-visit state lives in the inner DeckScreenState, which
 * createState builds.
 */
public class DeckScreen extends Screen{

	public DeckScreen() {
		super("deck",true,0.5f);
		setMenuStationaryOverride(true);
	}
	
	@Override
	public ScreenState createState(){
		return new DeckScreenState();
	}

	/**
	 * Holds the whole editing session: scene layers and entities, UI panels, the filter settings,
	 * the deck contents and the animation flags. It is a non-static inner class, so it can reach
	 * the enclosing screen.
	 */
	private class DeckScreenState extends ScreenState{

		/**
		 * Book scale on wide views. calculateAspectRatio shrinks it when the width to height ratio
		 * is below 1.75, and several X offsets are multiplied by the ratio of the current scale to
		 * this constant.
		 */
		private static final float BOOK_SCALE = 5.9f;
		/**
		 * BOOK_WIDTH and BOOK_HEIGHT size both the book model and the bookSurfaces used to
		 * hit-test clicks on the book, so the two must stay equal.
		 */
		private static final float BOOK_WIDTH = 1.78f;
		private static final float BOOK_HEIGHT = 1.0f;
		/**
		 * resetCards subtracts this from the book's Z to get the card Z, so cards sit at Z 0 while
		 * the book is kept at BOOK_Z.
		 */
		private static final float BOOK_Z = -3.0f;
		private static final float BOOK_X = 1.92f;
		/**
		 * Length passed to FrameEngineEvent for the expand and retract animations. It is also the
		 * divisor that turns elapsed frame lengths into a 0 to 1 progress fraction.
		 */
		private static final long CARD_EXPAND_TIMESPAN = 300;
		
		/**
		 * Availability filter values. The availability button cycles AVAILABLE → BOTH →
		 * UNAVAILABLE → AVAILABLE.
		 */
		private static final int AVAILABILITY_AVAILABLE = 0;
		private static final int AVAILABILITY_UNAVAILABLE = 1;
		private static final int AVAILABILITY_BOTH = 2;
		
		/**
		 * Faction filter values. The button cycles BOTH → DECK → NEUTRAL → BOTH. filterCards also
		 * compares a card's faction with FACTION_BOTH, so a card faction of 0 is what passes the
		 * neutral filter.
		 */
		private static final int FACTION_BOTH = 0;
		private static final int FACTION_NEUTRAL = 2;
		private static final int FACTION_DECK = 1;
		
		private ClientServices services;
		private Random random;
		private UIContext uiContext;
		
		private int factionIndex;
		private int deckIndex;
		private Account account;
		private Account.FactionState factionState;
		private EntityLayer entityLayer;
		private EntityLayer expansionLayer;
		private EntityLayer effectsLayer;
		private MeshEntity bookEntity;
		/**
		 * currentType and currentTier use -1 to mean "no filter"; filterCards skips the check in
		 * that case.
		 */
		private int currentFaction = FACTION_BOTH;
		private int currentType = -1;
		private int currentTier = -1;
		/**
		 * Kept parallel to displayedCards: entry i is the mesh drawn for displayedCards.get(i).
		 * selectCard and onSwiped depend on that to map a hit mesh back to its Card.
		 */
		private List<MeshEntity> cardMeshEntities;
		/**
		 * Owned-count sprites drawn above the cards. resetCards and dispose unload their textures
		 * as well as removing the entities.
		 */
		private List<SpriteEntity> cardTileSpriteEntities;
		private List<SpriteEntity> decalTileEntities;
		private UIPanel overlayPanel;
		/**
		 * Set by adding or removing a card. When it is true, displayNavigationWarning asks before
		 * leaving or switching decks.
		 */
		private boolean changesMade;
		private UIPanel leftPanel;
		private UIPanel midPanel;
		private UIBorderedPanel deckPanel;
		private UIPanel countPanel;
		private UITablePanel deckTable;
		/**
		 * One entry per copy, so duplicates are expected. resetDeck sorts it with cardComparator
		 * before the rows are built.
		 */
		private List<Card> deckCards;
		/**
		 * Non-null from the start of an expand until its retract finishes. While set, clicks
		 * outside controls retract the card instead of selecting another one.
		 */
		private Card expandedCard;
		private MeshEntity expandedCardEntity;
		/**
		 * Together these two flags block paging, filtering, deck-row clicks and table scrolling
		 * while an animation runs. Each animation clears its flag when it ends.
		 */
		private boolean expanding;
		private boolean retracting;
		private UIPanel filterPanel;
		/**
		 * Set after a redeem or scrap changes owned counts, so the book's count sprites are
		 * redrawn once the enlarged card has gone back.
		 */
		private boolean resetCardsOnRetract;
		/**
		 * True for cards shown from the deck list or flying into it. On retract such cards rotate
		 * flat again and are dropped from the scene instead of being put back on the book layer.
		 */
		private boolean expandedFromDeck;
		/**
		 * The point retractCard animates the enlarged card back to. Each expand path, and
		 * resetDeck for a new card, sets it.
		 */
		private Vector3f expandedCardInitialLocation;
		private UIPanel verticalPanel;
		private MeshEntity expandShadeEntity;
		/**
		 * The alias sent on confirm. Renaming changes only this field, not the Deck object, until
		 * the update succeeds on the server.
		 */
		private String currentDeckAlias;
		/**
		 * Can go negative or past the last page after paging; resetCards clamps it before use.
		 */
		private int currentPage;
		private UIButton pageLeftButton;
		private UIButton pageRightButton;
		private List<Card> filteredCards;
		/**
		 * True when the view's width to height ratio is below 1.75. It selects the 2×2 grid, the
		 * two-row filter panel and the shifted card positions.
		 */
		private boolean shortAspectRatio;
		private TextElement cardPageLabel;
		private int cardTableCols;
		private int cardTableRows;
		private UIButton availabilityButton;
		private UIButton factionButton;
		private UIButton typeButton;
		private UIButton tierButton;
		/**
		 * Geometry for ray hit tests. selectSurface tests these surfaces against each entity's
		 * model matrix, so they must come from the same mesh builders as the drawn models.
		 */
		private List<Surface> cardSurfaces;
		private List<Surface> bookSurfaces;
		private UIPanel traitListPanel;
		/**
		 * Optional third argument of initialise. When it is null, leaving the screen goes to the
		 * main screen.
		 */
		private String returnScreen;
		private boolean tipDisplayed;
		private int currentAvailability=AVAILABILITY_AVAILABLE;
		private GraphicsContext graphicsContext;
		private UIButton scrapButton;
		private UIButton redeemButton;
		private Element tokenIcon;
		private TextElement tokenLabel;
		private TextElement expandedCardCountLabel;
		/**
		 * One-shot callback. retractCard runs it at the end of a retract and then sets it to null;
		 * the deck-row slide animations and the aspect-ratio rebuild wait on it.
		 */
		private Runnable onRetracted;

		/**
		 * Builds the card and book hit-test surfaces once per state from fresh meshes. The book
		 * uses the same BOOK_WIDTH × BOOK_HEIGHT oblong as its drawn model.
		 */
		private DeckScreenState(){
			cardSurfaces=GraphicsUtils.createCardMesh().loadSurfaces();
			bookSurfaces=GraphicsUtils.createOblongMesh(BOOK_WIDTH, BOOK_HEIGHT).loadSurfaces();
		}

		@Override
		public void onViewResized() {
			graphicsContext.getEngine().recalculateDimensions();
			calculateAspectRatio();
			graphicsContext.getEngine().recalculateDimensions();
		}
		
		/**
		 * Chooses the card grid, the book scale and the page-label anchor from the view ratio,
		 * then rebuilds the card page and the filter panel. If a card is enlarged, the rebuild
		 * waits until it has retracted.
		 */
		private void calculateAspectRatio() {
			
			float ratio=graphicsContext.getEngine().getWidth().getValue()/graphicsContext.getEngine().getHeight().getValue();
			float bookScale=BOOK_SCALE;
			
			// Example: a 4:3 view gives a ratio of 1.333, so bookScale = (1.333 / 1.75) × 0.8 ×
			// 5.9 ≈ 3.6, and the label offset factor becomes 0.6095 × 0.88 × 0.495 ≈ 0.265. A 16:9
			// view (1.778) takes the wide branch with a 4×2 grid.
			if(ratio<1.75f){
				cardTableCols=2;
				cardTableRows=2;
				shortAspectRatio=true;
				bookScale=((ratio/1.75f)*0.8f)*BOOK_SCALE;
				cardPageLabel.getX().setProvider(new SumDimensionProvider(
						new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, (bookScale/BOOK_SCALE)*0.88f*0.495f, 0)));
			}else{
				cardTableCols=4;
				cardTableRows=2;
				shortAspectRatio=false;
				cardPageLabel.getX().setProvider(new SumDimensionProvider(
						new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.495f, 0)));
			}
			// Puts the book back at its fixed X and Z and applies the new X scale.
			// recalculateMatrix then refreshes the model matrix that selectCard's book hit test
			// reads.
			bookEntity.getLocation().setX(BOOK_X);
			bookEntity.getLocation().setZ(BOOK_Z);
			bookEntity.getScale().setX(bookScale);
			bookEntity.recalculateMatrix();
			
			// An enlarged card must fly back before the page is rebuilt. Any pending onRetracted
			// is kept and run first, so a deck-row slide already waiting is not lost. If an
			// animation is running, retractCard returns at once and the chained callback waits for
			// the next completed retract.
			if(expandedCardEntity!=null){
				final Runnable oldOnRetracted=onRetracted;
				onRetracted=new Runnable(){
					public void run() {
						if(oldOnRetracted!=null){
							oldOnRetracted.run();
						}
						resetCards();
						resetFilterPanel();
						// Runs after the retract, outside the initialise or resize pass, so the
						// new providers need their own dimension recalculation.
						graphicsContext.getEngine().recalculateDimensions();
					}
				};
				retractCard();
			}else{
				resetCards();
				resetFilterPanel();
			}
		}

		/**
		 * Refills filterPanel with the same four button instances in a one-row or two-row
		 * arrangement, and moves the page-turn buttons to match the book scale.
		 * calculateAspectRatio calls it after the grid has been chosen.
		 */
		private void resetFilterPanel() {
			filterPanel.clear();
			
			if(shortAspectRatio){
				
				UIPanel firstRow=new UIPanel(new UIFlowLayout(1, 3, 3));
				UIPanel secondRow=new UIPanel(new UIFlowLayout(1, 3, 3));
				
				filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getDeckScreenFilterPanelShift()+0.02f, 0)));
				filterPanel.addComponent(firstRow);
				filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.4f, 0)));
				filterPanel.addComponent(secondRow);
				
				firstRow.addComponent(factionButton);
				firstRow.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
				firstRow.addComponent(typeButton);
				secondRow.addComponent(availabilityButton);
				secondRow.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
				secondRow.addComponent(tierButton);
				
				// Ratio of the current book scale to the wide scale. On a 4:3 view it is about
				// 0.61, so the left page button sits at -0.65 × 0.61 ≈ -0.40 instead of -0.65 from
				// the book's screen point.
				float scale=bookEntity.getScale().getX()/BOOK_SCALE;
							
				pageLeftButton.getX().setProvider(new SumDimensionProvider(
						new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
						new FactorDimensionProvider(2, -0.5f, 0),
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, -0.65f*scale, 0)));
				
				pageRightButton.getX().setProvider(new SumDimensionProvider(
						new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
						new FactorDimensionProvider(2, -0.5f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.64f*scale, 0)));
			}else{
				filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getDeckScreenFilterPanelShift(), 0)));
				filterPanel.addComponent(availabilityButton);
				filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
				filterPanel.addComponent(factionButton);
				filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getDeckScreenFilterCenterPadding(), 0)));
				filterPanel.addComponent(typeButton);
				filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
				filterPanel.addComponent(tierButton);
				
				pageLeftButton.getX().setProvider(new SumDimensionProvider(
						new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
						new FactorDimensionProvider(2, -0.5f, 0),
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, -0.65f, 0)));
				
				pageRightButton.getX().setProvider(new SumDimensionProvider(
						new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
						new FactorDimensionProvider(2, -0.5f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.64f, 0)));
			}
		}

		@Override
		public void initialise(ClientServices services,final GraphicsContext graphicsContext,final UIContext uiContext, UIPanel parentPanel,UIFlowLayout layout, String... args) throws Exception{
			
			if(args.length<2){
				throw new Exception("Arg missing");
			}
			// A null third argument, as passed by the deck-switch navigation when there is no
			// return screen, still makes args three long and simply assigns null.
			if(args.length>2){
				returnScreen=args[2];
			}
			
			this.graphicsContext=graphicsContext;
			this.services=services;
			this.uiContext=uiContext;
			// Three layers: 1 holds the book, card meshes, count sprites and the shade; 2 holds
			// the enlarged card; 3 holds the card-removal flash and its blur.
			this.entityLayer=graphicsContext.getEngine().getPerspective().getUniverse().addLayer(1);
			this.entityLayer.getProperties().setFragmentCullingEnabled(true);
			this.expansionLayer=graphicsContext.getEngine().getPerspective().getUniverse().addLayer(2);
			this.expansionLayer.getProperties().setFragmentCullingEnabled(true);
			this.effectsLayer=graphicsContext.getEngine().getPerspective().getUniverse().addLayer(3);
			this.effectsLayer.getProperties().setFragmentCullingEnabled(true);
			this.cardMeshEntities=new ArrayList<MeshEntity>();
			this.cardTileSpriteEntities=new ArrayList<SpriteEntity>();
			this.decalTileEntities=new ArrayList<SpriteEntity>();
			// displayedCards is declared near filterCards. It must exist before the first
			// resetCards call clears it.
			this.displayedCards=new ArrayList<Card>();
			this.random=new Random();
			this.cardTableCols=4;
			this.cardTableRows=2;
			this.changesMade=false;
			
			float leftPanelWidth=uiContext.isSmallPhysicalScreen()?0.4f:0.35f;
			
			factionIndex = Integer.parseInt(args[0]);
			deckIndex = Integer.parseInt(args[1]);
			account=services.getAccountService().getCurrentAccount();
			factionState = account.getFactionStates().get(factionIndex);
			deck = factionState.getDecks().get(deckIndex);
			currentDeckAlias=deck.getAlias();
			
			// Card ids with no matching asset are skipped, so deckCards can hold fewer entries
			// than the saved deck. Confirm then saves only the ids that resolved.
			deckCards = new ArrayList<Card>();
			for (String id : deck.getCards()) {
				try{
					deckCards.add(services.getAssetService().get(Card.class, id));
				}catch(NoSuchAssetException e){
					continue;
				}
			}
			
			// Reads the account field and the deck, so it must come after both are assigned. It
			// also resets currentPage to 0.
			filterCards(services,deck);
			
			// The book model is cached per faction index and textured from that faction's theme
			// folder.
			bookEntity = new MeshEntity(GraphicsUtils.getCachedModel("ui-spell-book-open-"+factionIndex,GraphicsUtils.createOblongMesh(BOOK_WIDTH, BOOK_HEIGHT), graphicsContext.getTextureCache().get("resources/images/ui/theme/"+Faction.FACTION_NAMES[factionIndex].toLowerCase()+"/deck_book_open.tba"),false),false,false);
			bookEntity.getLocation().setX(BOOK_X);
			bookEntity.getLocation().setY(0.15f);
			bookEntity.getLocation().setZ(BOOK_Z);
			bookEntity.getScale().set(BOOK_SCALE,BOOK_SCALE,BOOK_SCALE);
			graphicsContext.getEngine().getPerspective().getUniverse().addEntity(entityLayer,bookEntity);
			
			FactorDimensionProvider buttonPadding=new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.03f, 0);
					
			// Overlay that sends any input the UI controls leave unhandled to the 3D scene: card
			// selection, hover cursors, wheel paging and swipes.
			parentPanel.addComponent(this.overlayPanel=new UIPanel(){
				
				@Override
				protected UIComponent onSelection(Vector2f point, boolean expand) {
					
					// The token icon exists only while card options are shown. It is tested before
					// the count panel and the children so that clicking it always opens the token
					// tip.
					if(tokenIcon!=null && tokenIcon.containsPoint(point)){
						displayTokenInformation();
						return overlayPanel;
					}
					
					// Clicking the card-count panel above the deck list opens the clear-deck
					// confirmation.
					if(countPanel.containsPoint(point)){
						displayClearConfirmation();
						return countPanel;
					}
					
					UIComponent component = super.onSelection(point, expand);
					// Only a click that no child handled, made while no animation runs, reaches
					// the scene. With a card enlarged, any such click retracts it; otherwise the
					// click is hit-tested against the book.
					if (component == null && !expanding && !retracting) {
						if(expandedCard==null){
							selectCard(point, expand);
						}else{
							retractCard();
						}
					}
					return component;
				}
				// The count panel shows cursor 1 to mark it as clickable. Card hover is checked
				// only while nothing is enlarged or animating.
				@Override
				protected UIComponent onHover(Vector2f point) {
					
					if(countPanel.containsPoint(point)){
						uiContext.getCursor().set(1);
						return countPanel;
					}
					
					UIComponent component = super.onHover(point);
					if (component == null && expandedCard==null && !expanding && !retracting) {
						hoverCard(point);
					}
					return component;
				}
				// Wheel input the children don't handle turns pages: a positive wheel change goes
				// back one page, any other value goes forward. resetCards clamps the result.
				@Override
				protected boolean onScroll(Vector2f point, int wheelChange) {
					boolean retVal=super.onScroll(point, wheelChange);
					if(!retVal){
						if(!expanding && !retracting){	
							if (expandedCard==null) {
								
								if(wheelChange>0){
									currentPage--;
								}else{
									currentPage++;
								}
								playPageSound();
								resetCards();
							}
						}
					}
					return retVal;
				}
				// Returns true whatever the children did, so the swipe always counts as handled
				// here.
				protected boolean onSwipe(Vector2f swipeFrom, Vector2f swipeTo) {
					boolean retVal=super.onSwipe(swipeFrom, swipeTo);
					if(!retVal){
						onSwiped(swipeFrom, swipeTo);
					}
					return true;
				}
				// A swipe counts only when the horizontal getDifference is above 30 and larger
				// than the vertical one. A leftward swipe that starts on a book card adds that
				// card and stops there; any other qualifying swipe turns one page toward the
				// swipe.
				public void onSwiped(Vector2f swipeFrom, Vector2f swipeTo) {
					if (!expanding && !retracting && expandedCard==null) {
						float x=PhotonUtils.getDifference(swipeFrom.getX(), swipeTo.getX());
						float y=PhotonUtils.getDifference(swipeFrom.getY(), swipeTo.getY());
						if(x>30 && x>y){
							if(swipeTo.getX()<swipeFrom.getX()){
								try{
									// Tests each displayed mesh at the swipe's start point; index
									// i maps to displayedCards through the parallel lists.
									for(int i=0;i<cardMeshEntities.size();i++){
										MeshEntity entity=cardMeshEntities.get(i);
										SurfaceSelection surface = graphicsContext.getEngine().selectSurface(swipeFrom, cardSurfaces, entity.getModelMatrix());
										if (surface != null) {
											Card card = displayedCards.get(i);
											addCard(entity, card);
											return;
										}
									}
								}catch(Exception e){
									uiContext.onError(e);
								}
							}
							currentPage=currentPage+(swipeTo.getX()<swipeFrom.getX()?1:-1);
							playPageSound();
							resetCards();
						}
					}
				};
			});
			String factionName=Faction.FACTION_NAMES[factionIndex].toLowerCase();
			// Leaves the screen through displayNavigationWarning, so unsaved additions or removals
			// are confirmed first. The target is returnScreen when set, otherwise the main screen.
			UIButton crossButton=new UIButton(graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/button_cross_rest.tba"),graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/button_cross_hover.tba"),new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.0f, 0), new Runnable(){
				@Override
				public void run() {
					displayNavigationWarning(new Runnable(){
						@Override
						public void run() {
							if(returnScreen!=null){
								uiContext.getNavigator().navigate(Screens.getScreen(returnScreen));
							}else{
								uiContext.getNavigator().navigate(Screens.MAIN);
							}
						}
					});
				}
	    	});
			crossButton.setCursorType(1);
			// Placed from the engine's far corner, pulled back by 1.2 times its own size on each
			// axis, with width tied to its own height.
			crossButton.getX().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(graphicsContext.getEngine(), 2, 1.0f, 0), 
					new FactorDimensionProvider(2, -1.2f, 0)));
			crossButton.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 1.0f, 0), 
					new FactorDimensionProvider(3, -1.2f, 0)));
			crossButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen()?0.1f:0.05f, 0));
			crossButton.getWidth().setProvider(new FactorDimensionProvider(3, 1.0f, 0));
			overlayPanel.addComponent(crossButton);
			
			// Replays the tip sequence with autoTip false.
			UIButton helpButton=new UIButton(graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/button_help_rest.tba"),graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/button_help_hover.tba"),new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.0f, 0), new Runnable(){
				@Override
				public void run() {
					displayTip(false);
				}
	    	});
			helpButton.setCursorType(1);
			// Shares the cross button's X and sits 1.2 of its height away vertically, with the
			// same height.
			helpButton.getX().setProvider(new FactorDimensionProvider(crossButton,0,1.0f,0));
			helpButton.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(crossButton,1, 1.0f, 0), 
					new FactorDimensionProvider(crossButton, 3, -1.2f, 0)));
			helpButton.getHeight().setProvider(new FactorDimensionProvider(crossButton, 3, 1.0f, 0));
			helpButton.getWidth().setProvider(new FactorDimensionProvider(3, 1.0f, 0));
			overlayPanel.addComponent(helpButton);
			
			// Horizontal strip holding the deck column (leftPanel) and then the filter column
			// (verticalPanel). verticalPanel is added last, after the deck panel is built, so it
			// comes second.
			UIFlowLayout flowLayout = new UIFlowLayout(0, 0, 4,buttonPadding);
			midPanel = new UIPanel(flowLayout);
			midPanel.getX().setProvider(new FactorDimensionProvider(parentPanel, 0, 1.0f, 0));
			midPanel.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(parentPanel,1, 1.0f, 0), 
					new FactorDimensionProvider(parentPanel, 3, 0.05f, 0)));
			midPanel.getWidth().setProvider(new FactorDimensionProvider(parentPanel, 2, 1.0f, 0));
			midPanel.getHeight().setProvider(new FactorDimensionProvider(parentPanel, 3, 0.9f, 0));
			overlayPanel.addComponent(midPanel);
			
			final UIFlowLayout verticalFlowLayout = new UIFlowLayout(1, 0, 4);
			verticalPanel = new UIPanel(verticalFlowLayout);
			
			// verticalPanel takes whatever width the midPanel flow leaves after leftPanel.
			verticalPanel.getWidth().setProvider(flowLayout.createGrowthDimensionProvider(1.0f));
			
			verticalPanel.addComponent(new UIPadding(verticalFlowLayout.createGrowthDimensionProvider(uiContext.getTheme().getDeckScreenFilterPanelOffset())));
			
			filterPanel=new UIPanel(new UIFlowLayout(0, 3, 3));
			verticalPanel.addComponent(filterPanel);
			
			// Page buttons only change currentPage and redraw. resetCards clamps a page below 0 or
			// past the end.
			pageLeftButton=new UIButton(graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/page_left_rest.tba"), graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/page_left_hover.tba"), new StaticDimensionProvider(0), new Runnable(){
				@Override
				public void run() {
					currentPage--;
					playPageSound();
					resetCards();
				}
	    	});
			// Initial X anchors on the book's screen point. resetFilterPanel replaces them once
			// calculateAspectRatio knows the book scale.
			pageLeftButton.getX().setProvider(new SumDimensionProvider(
					new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
					new FactorDimensionProvider(2, -0.5f, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, -0.65f, 0)));
			pageLeftButton.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5f, 0), 
					new FactorDimensionProvider(3, -0.5f, 0)));
			pageLeftButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen()?0.1f:0.05f, 0));
			pageLeftButton.getWidth().setProvider(new FactorDimensionProvider(3, 0.8235f, 0));
			overlayPanel.addComponent(pageLeftButton);
			
			pageRightButton=new UIButton(graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/page_right_rest.tba"), graphicsContext.getTextureCache().get("resources/images/ui/theme/"+factionName+"/page_right_hover.tba"), new StaticDimensionProvider(0), new Runnable(){
				@Override
				public void run() {
					currentPage++;
					playPageSound();
					resetCards();
				}
	    	});
			pageRightButton.getX().setProvider(new SumDimensionProvider(
					new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
					new FactorDimensionProvider(2, -0.5f, 0), 
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.64f, 0)));
			pageRightButton.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.5f, 0), 
					new FactorDimensionProvider(3, -0.5f, 0)));
			pageRightButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen()?0.1f:0.05f, 0));
			pageRightButton.getWidth().setProvider(new FactorDimensionProvider(3, 0.8235f, 0));
			overlayPanel.addComponent(pageRightButton);
			
			// All four filter buttons share this style and a height scaled by the theme's factor.
			final Theme.ButtonStyle filterButtonStyle=uiContext.getTheme().getToggleButtonStyle();
			MultiplierDimensionProvider filterButtonHeightProvider=new MultiplierDimensionProvider(filterButtonStyle.getHeightProvider(), uiContext.getTheme().getDeckScreenFilterButtonSizeFactor()); 
			
			TextElement textElement=new TextElement("button-availability",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(uiContext.getStringProvider().getString("menu_string__25").toUpperCase(),filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
			// Advances the availability filter, relabels the button and refilters. filterCards
			// resets the page to 0 before the redraw. While a card is enlarged, the click retracts
			// it instead.
			availabilityButton=uiContext.getTheme().createButton(filterButtonStyle,textElement,new Runnable(){
				@Override
				public void run(){
					if (!expanding && !retracting) {
						if (expandedCard==null) {
							
							String text="";
							
							switch (currentAvailability) {
							case AVAILABILITY_AVAILABLE:
								currentAvailability=AVAILABILITY_BOTH;
								text=uiContext.getStringProvider().getString("menu_string__27").toUpperCase();
								break;
							case AVAILABILITY_UNAVAILABLE:
								currentAvailability=AVAILABILITY_AVAILABLE;
								text=uiContext.getStringProvider().getString("menu_string__25").toUpperCase();
								break;
							case AVAILABILITY_BOTH:
								currentAvailability=AVAILABILITY_UNAVAILABLE;
								text=uiContext.getStringProvider().getString("menu_string__26").toUpperCase();
								break;
							}
							
							// A filterCards failure is reported through uiContext. A sound failure
							// is ignored, so the redraw still runs.
							try {
								textElement.setText(new Text(text,filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
								filterCards(services,deck);
								try{
									services.getAudioService().playSound("effect_filter");
								}catch(Exception e){
									//No Biggie Baby
								}
								resetCards();
							} catch (Exception e) {
								uiContext.onError(e);
							}
						} else {
							retractCard();
						}
					}
				}
			});
			availabilityButton.getHeight().setProvider(filterButtonHeightProvider);
			
			filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getDeckScreenFilterPanelShift(), 0)));
			filterPanel.addComponent(availabilityButton);
			filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
			
			// The first faction label joins the deck faction's name with faction 0's name. It is
			// kept so the cycle can return to it.
			String factionButtonName = (uiContext.getStringProvider().getString("faction_name_singular__"+ deck.getFaction())+ " + "+ uiContext.getStringProvider().getString("faction_name_singular__0")).toUpperCase();
			final String factionPlusNeutral=factionButtonName;
			TextElement factionTextElement=new TextElement("button-faction",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(factionPlusNeutral,filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
			Theme th=uiContext.getTheme();
			
			Runnable runnable=new Runnable(){
				@Override
				public void run(){
					if (!expanding && !retracting) {
						if (expandedCard==null) {
							String text="";
							
							switch (currentFaction) {
							case FACTION_BOTH:
								currentFaction=FACTION_DECK;
								text= uiContext.getStringProvider().getString("faction_name_singular__"+ deck.getFaction()).toUpperCase();
								break;
							case FACTION_DECK:
								currentFaction=FACTION_NEUTRAL;
								text=uiContext.getStringProvider().getString("faction_name_singular__0").toUpperCase();
								break;
							case FACTION_NEUTRAL:
								currentFaction=FACTION_BOTH;
								text=factionPlusNeutral;
								break;
							}
							
							try {
								factionTextElement.setText(new Text(text,filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
								filterCards(services,deck);
								try{
									services.getAudioService().playSound("effect_filter");
								}catch(Exception e){
									//No Biggie Baby
								}
								resetCards();
							} catch (Exception e) {
								uiContext.onError(e);
							}
						} else {
							retractCard();
						}
					}
				}
			};
			factionButton=th.createButton(filterButtonStyle,factionTextElement,runnable);
			factionButton.getHeight().setProvider(filterButtonHeightProvider);
			filterPanel.addComponent(factionButton);
			
			filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getDeckScreenFilterCenterPadding(), 0)));
			
			// Type cycle order is -1 → 0 → 2 → 1 → 4 → -1, labelled from card_type_name__N, with
			// the no-filter label for -1. Type 4 is also the type this class prices in mana.
			TextElement typeTextElement=new TextElement("button-faction",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(uiContext.getStringProvider().getString("menu_string__28").toUpperCase(),filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
			typeButton=uiContext.getTheme().createButton(filterButtonStyle,typeTextElement,new Runnable(){
				@Override
				public void run(){
					if (!expanding && !retracting) {
						if (expandedCard==null) {
							
							String text="";
							
							switch (currentType) {
							case -1:
								currentType=0;
								text=uiContext.getStringProvider().getString("card_type_name__"+currentType).toUpperCase();
								break;
							case 0:
								currentType=2;
								text=uiContext.getStringProvider().getString("card_type_name__"+currentType).toUpperCase();
								break;
							case 2:
								currentType=1;
								text=uiContext.getStringProvider().getString("card_type_name__"+currentType).toUpperCase();
								break;
							case 1:
								currentType=4;
								text=uiContext.getStringProvider().getString("card_type_name__"+currentType).toUpperCase();
								break;
							case 4:
								currentType=-1;
								text=uiContext.getStringProvider().getString("menu_string__28").toUpperCase();
								break;
							}
							
							try {
								typeTextElement.setText(new Text(text,filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
								filterCards(services,deck);
								try{
									services.getAudioService().playSound("effect_filter");
								}catch(Exception e){
									//No Biggie Baby
								}
								resetCards();
							} catch (Exception e) {
								uiContext.onError(e);
							}
						} else {
							retractCard();
						}
					}
				}
			});
			typeButton.getHeight().setProvider(filterButtonHeightProvider);
			filterPanel.addComponent(typeButton);
			
			filterPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
			
			
			TextElement tierTextElement=new TextElement("button-faction",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(uiContext.getStringProvider().getString("menu_string__29").toUpperCase(),filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
			tierButton=uiContext.getTheme().createButton(filterButtonStyle,tierTextElement,new Runnable(){
				@Override
				public void run(){
					if (!expanding && !retracting) {
						if (expandedCard==null) {
							
							String text="";
							
							// Tier cycle order is -1 → 0 → 1 → 2 → 3 → -1. Here the sound plays
							// before filterCards, while the other filter buttons play it after.
							switch (currentTier) {
							case 0:
								currentTier=1;
								text=uiContext.getStringProvider().getString("card_tier__"+currentTier).toUpperCase();
								break;
							case 1:
								currentTier=2;
								text=uiContext.getStringProvider().getString("card_tier__"+currentTier).toUpperCase();
								break;
							case 2:
								currentTier=3;
								text=uiContext.getStringProvider().getString("card_tier__"+currentTier).toUpperCase();
								break;
							case 3:
								currentTier=-1;
								text=uiContext.getStringProvider().getString("menu_string__29").toUpperCase();
								break;
							case -1:
								currentTier=0;
								text=uiContext.getStringProvider().getString("card_tier__"+currentTier).toUpperCase();
								break;
							}
							
							try {
								tierTextElement.setText(new Text(text,filterButtonStyle.getTextStyle(),filterButtonStyle.isCentered()));
								try{
									services.getAudioService().playSound("effect_filter");
								}catch(Exception e){
									//No Biggie Baby
								}
								filterCards(services,deck);
								resetCards();
							} catch (Exception e) {
								uiContext.onError(e);
							}
						} else {
							retractCard();
						}
					}
				}
			});
			tierButton.getHeight().setProvider(filterButtonHeightProvider);
			filterPanel.addComponent(tierButton);
			
			// leftPanel width follows the engine with factor 0.4 on small physical screens and
			// 0.35 otherwise. deckPanel grows to fill its height.
			final UIFlowLayout deckLeftLayout = new UIFlowLayout(1, 0, 4);
			leftPanel = new UIPanel(deckLeftLayout);
			leftPanel.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, leftPanelWidth, 0));
			midPanel.addComponent(leftPanel);
			
			final UIFlowLayout deckRightLayout = new UIFlowLayout(1, 0, 4);
			deckPanel=new UIBorderedPanel(deckRightLayout,uiContext.getTheme().getStandardBorderedPanelTheme());
			deckPanel.getHeight().setProvider(deckLeftLayout.createGrowthDimensionProvider(1.0f));
			deckPanel.setPaddedByBorder(false);
			leftPanel.addComponent(deckPanel);
			
			// Page label anchored like the page buttons on the book's screen point. Its height
			// grows and its width factor shrinks with the configured font size; for example, a
			// size of 2 gives width factor 2.5.
			float cardPageFontSize = uiContext.getStringProvider().getFontSize("deck_page_number");
			cardPageLabel = uiContext.getTheme().createLabel("label-card-page", "",true,uiContext.getTheme().getDarkLabelTextStyle(),cardPageFontSize);
			cardPageLabel.getX().setProvider(new SumDimensionProvider(
					new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(), bookEntity.getLocation(), 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.495f, 0)));
			cardPageLabel.getY().setProvider(new FactorDimensionProvider(verticalPanel, 3, 0.25f, 0));
			cardPageLabel.getHeight().setProvider(new FactorDimensionProvider(verticalPanel, 3, 0.027f*cardPageFontSize, 0));
			cardPageLabel.getWidth().setProvider(new FactorDimensionProvider(3, 5.0f/cardPageFontSize, 0));
			overlayPanel.addElement(cardPageLabel);
			
			// Sits over the top edge of deckPanel, shifted 0.04 right and widened by 0.08.
			// onSelection tests it before the other controls so clicking it opens the clear
			// dialog.
			countPanel=new UIPanel(new UIFlowLayout(0, 3, 3));
			countPanel.getWidth().setProvider(new SumDimensionProvider(true,
					new FactorDimensionProvider(deckPanel, 2, 1.0f, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.08f, 0)));
			countPanel.getHeight().setProvider(new FactorDimensionProvider(leftPanel, 3, uiContext.isSmallPhysicalScreen()?0.09f:0.06f, 0));
			countPanel.getX().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(deckPanel, 0, 1.0f, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.04f, 0)));
			countPanel.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(deckPanel, 1, 1.0f, 0),
					new FactorDimensionProvider(deckPanel, 3, uiContext.isSmallPhysicalScreen()?0.08f:0.05f, 0)));
			
			// Background sprite sized from countPanel. It is added to the overlay before
			// countPanel itself.
			Element counterElement=new Element(countPanel);
			counterElement.setSprite(uiContext.getTheme().getTextTitleStyle().getRestSprite());
			overlayPanel.addElement(counterElement);
			overlayPanel.addComponent(countPanel);
			
			// Saves the deck only when it holds 40 or more cards. addCard stops at 40, so a deck
			// built here saves at exactly 40 unless the loaded deck already held more.
			UIButton confirmButton=uiContext.getTheme().createMenuButton("button-confirm",uiContext.getStringProvider().getString("menu_string__9"), new Runnable() {
				public void run() {
					
					if(deckCards.size()<40){
						uiContext.onError(new Exception(uiContext.getStringProvider().getString("menu_string__81")));
						return;
					}
					
					final List<String> cardIds=new ArrayList<String>();
					for (Card c : deckCards) {
						cardIds.add(c.getId());
					}
					
					try {
						final UIDialog loader = uiContext.getTheme().createLoaderDialog();
						// Sends the alias and the resolved card ids. On success it marks this deck
						// index as the faction's play deck locally and navigates away; the loader
						// is removed on both paths.
						services.getAccountService().updateDeck(factionIndex, deckIndex, currentDeckAlias, cardIds, new Callback<Void>() {
							@Override
							public void onSuccess(Void reference) {
								loader.remove();
								factionState.setPlayDeck(deckIndex);
								try{
									services.getAudioService().playSound("effect_close_book");
								}catch(Exception e){
									//No Biggie Baby
								}
								if(returnScreen!=null){
									uiContext.getNavigator().navigate(Screens.getScreen(returnScreen));
								}else{
									uiContext.getNavigator().navigate(Screens.MAIN);
								}
							}
							@Override
							public void onFailure(Exception exception) {
								loader.remove();
								uiContext.onError(exception);
							}
						});
					} catch (Exception e) {
						uiContext.onError(e);
					}
				}
			});
			
			// Horizontally centred on deckPanel and vertically centred on deckPanel's Y plus the
			// theme's border offset.
			confirmButton.getX().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(deckPanel, 0, 1.0f, 0),
					new FactorDimensionProvider(deckPanel, 2, 0.5f, 0),
					new FactorDimensionProvider(2, -0.5f, 0)));
			confirmButton.getY().setProvider(new SumDimensionProvider(
					new FactorDimensionProvider(deckPanel, 1, 1.0f, 0),
					new FactorDimensionProvider(3, -0.5f, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getBorderPanelOffset(), 0)));
			overlayPanel.addComponent(confirmButton);
			
			midPanel.addComponent(verticalPanel);
			
			// Runs after every referenced component exists. It also draws the first card page and
			// rebuilds filterPanel in the layout that fits the view.
			calculateAspectRatio();
			
			// Builds the 40 deck rows at scroll 0 with no incoming-card animation.
			resetDeck(0,null,0);
			
			graphicsContext.getEngine().recalculateDimensions();
			
			// The automatic tip runs at most once per state instance and only when tips are
			// enabled in settings.
			if(uiContext.getSettings().areTipsEnabled() && !tipDisplayed){
				tipDisplayed=true;
				displayTip(true);
			}
		}
		
		/**
		 * Chains three tips; each one's completion runnable opens the next, and the last does
		 * nothing. Touch screens get different strings, and autoTip goes to every displayTip call.
		 */
		private void displayTip(boolean autoTip){
			uiContext.getTheme().displayTip("tip-deck-help-0",uiContext.getStringProvider().getString("tip_string__0")+"\n\n"+(uiContext.isTouchScreen()?uiContext.getStringProvider().getString("tip_string__1"):uiContext.getStringProvider().getString("tip_string__2"))+"\n"+(uiContext.isTouchScreen()?uiContext.getStringProvider().getString("tip_string__1b"):uiContext.getStringProvider().getString("tip_string__2b")),new Runnable(){
				@Override
				public void run(){
					uiContext.getTheme().displayTip("tip-deck-help-1",uiContext.getStringProvider().getString("tip_string__3")+"\n"+(uiContext.isTouchScreen()?uiContext.getStringProvider().getString("tip_string__4"):uiContext.getStringProvider().getString("tip_string__5"))+"\n\n"+uiContext.getStringProvider().getString("tip_string__6"),new Runnable(){
						@Override
						public void run(){
							uiContext.getTheme().displayTip("tip-deck-help-2",uiContext.getStringProvider().getString("tip_string__7"),new Runnable(){
								@Override
								public void run(){
								}
							},autoTip);
						}
					},autoTip);
				}
			},autoTip);
		}
		
		/**
		 * Plays one of three page-turn sounds, numbered 1 to 3 from nextInt(3) + 1. Audio failures
		 * are ignored.
		 */
		private void playPageSound(){
			try{
				services.getAudioService().playSound("effect_page_turn_"+(random.nextInt(3)+1));
			}catch(Exception e){
				//No Biggie
			}
		}
		
		private void displayTokenInformation(){
			
			Theme theme=uiContext.getTheme();
			theme.displayTip("tip-token-information",uiContext.getStringProvider().getString("tip_string__44")+uiContext.getStringProvider().getString("tip_string__45"),new Runnable(){
				public void run(){
				}
			},false);
		}
		
		/**
		 * Dialog whose single button empties deckCards and rebuilds the rows. Exceptions from
		 * resetDeck inside that button are swallowed.
		 */
		private void displayClearConfirmation(){
			
			final UIDialog dialog=uiContext.createDialog();
			
			final UIPanel panel=new UIPanel();
			dialog.addComponent(panel);
			
			final UIFlowLayout flow=new UIFlowLayout(1,3,3, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.005f, 0));
			final UIBorderedPanel borderPanel=new UIBorderedPanel(flow,uiContext.getTheme().getStandardBorderedPanelTheme());
			borderPanel.setPaddedByBorder(false);
			borderPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.35f : 0.17f , 0));
			borderPanel.getWidth().setProvider(new FactorDimensionProvider(3, 2.0f , 0));
			dialog.addComponent(borderPanel);
			
			try {
				
				TextElement label = uiContext.getTheme().createLabel("label-warning",uiContext.getStringProvider().getString("menu_string__82"),true,(!uiContext.isSmallPhysicalScreen() ? 1.0f : 2.0f));
				borderPanel.addElement(label);
				
				final UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				UIPanel buttonPanel = new UIPanel(buttonLayout);
				buttonPanel.getX().setProvider(new FactorDimensionProvider(borderPanel,		0, 1.0f, 0));
				buttonPanel.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(borderPanel,	1, 1.0f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getBorderPanelOffset(),	0)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(borderPanel,	2, 1.0f, 0));
				panel.addComponent(buttonPanel);
				
				buttonPanel.addComponent(uiContext.getTheme().createMenuButton("confirm",uiContext.getStringProvider().getString("menu_string__83"),new Runnable() {
					@Override
					public void run() {
						dialog.remove();
						deckCards.clear();
						try {
							resetDeck(0,null,0);
						} catch (Exception e) {
							
						}
					}
				}));
				
			} catch (final Exception e) {
				uiContext.onError(e);
				return;
			}
		}
		
		private void displayNavigationWarning(final Runnable navigation){
			
			// With no unsaved changes, navigation runs at once and no dialog is built.
			if(!changesMade){
				navigation.run();
				return;
			}
			
			final UIDialog dialog=uiContext.createDialog();
			
			final UIPanel panel=new UIPanel();
			dialog.addComponent(panel);
			
			final UIFlowLayout flow=new UIFlowLayout(1,3,3, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.005f, 0));
			final UIBorderedPanel borderPanel=new UIBorderedPanel(flow,uiContext.getTheme().getStandardBorderedPanelTheme());
			borderPanel.setPaddedByBorder(false);
			borderPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.45f : 0.3f , 0));
			borderPanel.getWidth().setProvider(new FactorDimensionProvider(3, 1.3f , 0));
			dialog.addComponent(borderPanel);
			
			try {
				
				final UIFlowLayout headingLayout = new UIFlowLayout(0, 3, 3);
				final UIPanel headingPanel = new UIPanel(headingLayout);
				headingPanel.getX().setProvider(new FactorDimensionProvider(borderPanel,0, 1.0f, 0));
				headingPanel.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(borderPanel,1, 1.0f, 0),
						new FactorDimensionProvider(borderPanel,3, 1.0f, 0),
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, -uiContext.getTheme().getBorderPanelOffset(), 0)));
				headingPanel.getWidth().setProvider(new FactorDimensionProvider(borderPanel, 2, 1.0f, 0));
				panel.addComponent(headingPanel);
				
				headingPanel.addComponent(uiContext.getTheme().createDecoratedPanel(uiContext.getTheme().getTextTitleStyle(), uiContext.getTheme().createLabel("heading-warning",uiContext.getStringProvider().getString("menu_string__85"),true,(uiContext.isSmallPhysicalScreen() ? 1.5f : 1.0f))));
				
				TextElement label = uiContext.getTheme().createLabel("label-warning",uiContext.getStringProvider().getString("menu_string__84"),true,(uiContext.isSmallPhysicalScreen() ? 1.5f : 1.0f));
				borderPanel.addElement(label);
				
				final UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				UIPanel buttonPanel = new UIPanel(buttonLayout);
				buttonPanel.getX().setProvider(new FactorDimensionProvider(borderPanel,		0, 1.0f, 0));
				buttonPanel.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(borderPanel,	1, 1.0f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getBorderPanelOffset(),	0)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(borderPanel,	2, 1.0f, 0));
				panel.addComponent(buttonPanel);
				
				buttonPanel.addComponent(uiContext.getTheme().createMenuButton("confirm",uiContext.getStringProvider().getString("menu_string__9"),new Runnable() {
					@Override
					public void run() {
						dialog.remove();
						navigation.run();
					}
				}));
				
			} catch (final Exception e) {
				uiContext.onError(e);
				return;
			}
		}
		
		/**
		 * Rebuilds the "count/limit" label from deckCards.size(). Callers run it after every
		 * change to the deck list.
		 */
		private void resetCountPanel() throws Exception{
			countPanel.clear();
			TextElement countLabel=uiContext.getTheme().createLabel("label-card-count",deckCards.size()+"/"+uiContext.getStringProvider().getString("menu_string__20"),true);
			countLabel.getHeight().setProvider(new FactorDimensionProvider(deckPanel, 3, uiContext.isSmallPhysicalScreen()?0.05f:0.03f, 0));
			countLabel.getWidth().setProvider(new FactorDimensionProvider(3, 8.0f, 0));
			countPanel.addElement(countLabel);
		}
		
		/**
		 * Rename dialog limited to 16 characters. A blank trimmed value is ignored but the dialog
		 * still closes; a non-blank one updates only currentDeckAlias and rebuilds the rows at the
		 * current scroll.
		 */
		private void displayRenameDialog(){
			
			final UIDialog dialog=uiContext.createDialog();
			
			final UIPanel panel=new UIPanel();
			dialog.addComponent(panel);
			
			final UIFlowLayout flow=new UIFlowLayout(1,3,3, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.005f, 0));
			final UIBorderedPanel borderPanel=new UIBorderedPanel(flow,uiContext.getTheme().getStandardBorderedPanelTheme());
			borderPanel.setPaddedByBorder(false);
			borderPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.45f : 0.3f , 0));
			borderPanel.getWidth().setProvider(new FactorDimensionProvider(3, 1.3f , 0));
			dialog.addComponent(borderPanel);
			
			try{
				
				final Pair<UIPanel,UITextField> pair = uiContext.getTheme().createDecoratedTextField(uiContext.getStringProvider().getString("menu_string__86"), uiContext.getTheme().getTextFieldStyle(), "field-deck-alias", deck.getAlias(),"Enter deck name", uiContext.isSmallPhysicalScreen() ? 1.4f : 1.0f);
				final UITextField deckAliasField = pair.getValue();
				deckAliasField.setMaxCharacters(16);
				
				TextElement label=uiContext.getTheme().createLabel("ui-label-deck-alias",uiContext.getStringProvider().getString("menu_string__87"),true,(uiContext.isSmallPhysicalScreen() ? 2.0f : 1.2f));
				borderPanel.addElement(label);
				borderPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.05f : 0.005f, 0)));
				
				borderPanel.addComponent(pair.getKey());
				
				borderPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
				
				final UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				UIPanel buttonPanel = new UIPanel(buttonLayout);
				buttonPanel.getX().setProvider(new FactorDimensionProvider(borderPanel,		0, 1.0f, 0));
				buttonPanel.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(borderPanel,	1, 1.0f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getBorderPanelOffset(),	0)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(borderPanel,	2, 1.0f, 0));
				panel.addComponent(buttonPanel);
				
				buttonPanel.addComponent(uiContext.getTheme().createMenuButton("confirm",uiContext.getStringProvider().getString("menu_string__9"),new Runnable() {
					@Override
					public void run() {
						try {
							final String alias=deckAliasField.getText().trim();
							if(!alias.isEmpty()){
								currentDeckAlias=alias;
								resetDeck(deckTable.getScrollY(),null,0);
							}
							dialog.remove();
						}catch(Exception e){
							uiContext.onError(e);
						}
					}
				}));
				
			} catch (final Exception e) {
				uiContext.onError(e);
				dialog.remove();
				return;
			}
		}
		
		/**
		 * Lists three deck slots; a slot beyond the faction's deck list has no Deck and shows a
		 * create label. Picking the current slot opens rename. Picking another slot, after the
		 * unsaved-change check, creates the deck on the server if needed and re-enters this screen
		 * on that slot.
		 */
		private void displayDeckSelectionDialog(){
			
			final UIDialog dialog=uiContext.createDialog();
			
			final UIPanel panel=new UIPanel();
			dialog.addComponent(panel);
			
			final UIFlowLayout flow=new UIFlowLayout(1,3,3, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.005f, 0));
			final UIBorderedPanel borderPanel=new UIBorderedPanel(flow,uiContext.getTheme().getStandardBorderedPanelTheme());
			borderPanel.setPaddedByBorder(false);
			borderPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.45f : 0.3f , 0));
			borderPanel.getWidth().setProvider(new FactorDimensionProvider(3, 1.3f , 0));
			dialog.addComponent(borderPanel);
			
			try{
				for(int i=0;i<3;i++){
					
					final Deck changeDeck=factionState.getDecks().size()<=i?null:factionState.getDecks().get(i);
					final int changeDeckIndex=i;
					
					UIButton button=uiContext.getTheme().createButton(changeDeckIndex==deckIndex?uiContext.getTheme().getSelectionButtonStyle():uiContext.getTheme().getPassiveButtonStyle(), "switch-deck-"+changeDeckIndex, changeDeckIndex==deckIndex?currentDeckAlias:(changeDeck==null?uiContext.getStringProvider().getString("menu_string__15"):changeDeck.getAlias()), new Runnable(){
						@Override
						public void run() {
							if(changeDeckIndex!=deckIndex){
								displayNavigationWarning(new Runnable(){
									@Override
									public void run() {
										if(changeDeck==null){
											try {
												final UIDialog loader = uiContext.getTheme().createLoaderDialog();
												services.getAccountService().createDeck(factionIndex, changeDeckIndex, new Callback<Void>(){
													@Override
													public void onSuccess(Void reference) {
														loader.remove();
														dialog.remove();
														// Navigates with the same faction, the new slot and
														// the same return screen, so initialise runs again
														// for the new deck.
														uiContext.getNavigator().navigate(Screens.DECK,String.valueOf(factionIndex),String.valueOf(changeDeckIndex),returnScreen);
													}
													@Override
													public void onFailure(Exception exception) {
														loader.remove();
														uiContext.onError(exception);
													}
												});
											}catch(Exception e){
												uiContext.onError(e);
											}
										}else{
											dialog.remove();
											uiContext.getNavigator().navigate(Screens.DECK,String.valueOf(factionIndex),String.valueOf(changeDeckIndex),returnScreen);
										}
									}
								});
							}else{
								dialog.remove();
								displayRenameDialog();
							}
						}
					});
					button.getHeight().setProvider(new MultiplierDimensionProvider(uiContext.getTheme().getSelectionButtonStyle().getHeightProvider(), (uiContext.isSmallPhysicalScreen()? 1.6f : 1.0f)));
					borderPanel.addComponent(button);
				}
			
			
				borderPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.02f, 0)));
				final UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				UIPanel buttonPanel = new UIPanel(buttonLayout);
				buttonPanel.getX().setProvider(new FactorDimensionProvider(borderPanel,		0, 1.0f, 0));
				buttonPanel.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(borderPanel,	1, 1.0f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getBorderPanelOffset(),	0)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(borderPanel,	2, 1.0f, 0));
				panel.addComponent(buttonPanel);
				
				buttonPanel.addComponent(uiContext.getTheme().createMenuButton("confirm",uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {
					@Override
					public void run() {
						dialog.remove();
					}
				}));
				
			} catch (final Exception e) {
				uiContext.onError(e);
				return;
			}
		}
		
		/**
		 * Rebuilds the deck panel: options button, count label and a table of exactly 40 rows,
		 * with empty rows for unused slots. scrollY is a row index. When newCard is set,
		 * newCardCopy (the number of copies already in the deck before the add) picks which
		 * matching row starts empty, and the slide-in is queued for the next onRetracted.
		 */
		private void resetDeck(int scrollY,Card newCard,int newCardCopy) throws Exception{
			
			deckPanel.clear();
			
			resetCountPanel();
			
			float deckCardHeightFactor=uiContext.isSmallPhysicalScreen()?0.09f:0.0543f;
			
			UIButton optionsButton=uiContext.getTheme().createButton(uiContext.getTheme().getSelectionButtonStyle(), "ui-deck-options",currentDeckAlias, new Runnable(){
				@Override
				public void run() {
					displayDeckSelectionDialog();
				}
			});
			optionsButton.getHeight().setProvider(new MultiplierDimensionProvider(uiContext.getTheme().getSelectionButtonStyle().getHeightProvider(), (uiContext.isSmallPhysicalScreen()?1.3f:1.0f)));
			UIPanel optionsPanel=new UIPanel(new UIFlowLayout(1, 3, 3));
			optionsPanel.addComponent(optionsButton);
			deckPanel.addComponent(optionsPanel);
			
			// Single-column table. Wheel scrolling is refused during any animation or while a card
			// is enlarged.
			deckTable = new UITablePanel(graphicsContext.getEngine(), 1, 0, 0, uiContext.getTheme().getScrollBarTheme(),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, deckCardHeightFactor, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.039f, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.0f, 0),
					new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen()?0.04f:0.02f, 0),1){
				@Override
				protected boolean onScroll(Vector2f screenPoint, int wheelChange) {
					if(retracting || expanding || expandedCard!=null){
						return false;
					}
					return super.onScroll(screenPoint, wheelChange);
				}
			};
			deckTable.setTouchDragScrollFactor(3);
			
			// One removal runnable per row, in row order, so cellSwiped can look a runnable up by
			// row. A removal takes out both its runnable and its row, which keeps the two aligned.
			final List<Runnable> removeCardRunnables=new ArrayList<Runnable>();
			deckTable.setCellSelectionListener(new UITablePanel.CellSelectionListener(){
				@Override
				public void cellSwiped(int row, int col, Vector2f swipeStart,Vector2f swipeEnd) {
					float deltaX = PhotonUtils.getDistance(swipeStart.getX(), swipeEnd.getX());
					float deltaY = PhotonUtils.getDistance(swipeStart.getY(), swipeEnd.getY());
					// A rightward swipe of more than 40 horizontally, and more horizontal than
					// vertical, on a row that has a runnable removes that row's card.
					if(deltaX > 40 && deltaY<deltaX && swipeEnd.getX()>swipeStart.getX() && removeCardRunnables.size()>row){
						removeCardRunnables.get(row).run();
					}
				}
				@Override
				public void cellSelected(int row, int col) {
					
				}
			});
			
			deckTable.setMaxCellHeightProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, deckCardHeightFactor, 0));
			deckTable.getHeight().setProvider(new FactorDimensionProvider(deckPanel, 3, uiContext.isSmallPhysicalScreen()?0.82f:0.88f, 0));
			deckPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen()?0.045f:0.04f, 0)));
			deckPanel.addComponent(deckTable);

			// Rows follow cardComparator order, and the new-card lookup below uses positions in
			// this sorted list.
			Collections.sort(deckCards, cardComparator);
			
			// Counts matches of newCard in order. When the count reaches newCardCopy, scrollY
			// becomes indexOf(newCard), the first equal entry. Example: copies at sorted positions
			// 7 and 8 with newCardCopy 1 match on the second copy, and scrollY becomes 7.
			if(newCard!=null){
				int cpy=-1;
				int foundIndex=-1;
				for(int i=0;i<40;i++){
					Card card=i<deckCards.size()?deckCards.get(i):null;
					if(card!=null && card.equals(newCard)){
						if(++cpy==newCardCopy){
							foundIndex=deckCards.indexOf(newCard);
							if(foundIndex>=0){
								scrollY=foundIndex;
							}
						}
					}
				}
			}
			
			Reference<UIPanel> deckCardButtonPanel=null;
			Reference<UITablePanel.Row> deckCardButtonRow=null;
			Reference<UIComponent> deckCardPadding=null;
			
			// Each of the 40 rows gets a button panel. Rows past the end of deckCards have no
			// card, no elements, tier 0 styling and inert click handlers.
			for (int i = 0; i < 40; i++) {
				
				Card card = i<deckCards.size() ? deckCards.get(i) : null;
				
				int tier = card==null?0:card.getTier();
				
				final UITablePanel.Row row = deckTable.addRow();

				CardArt art =  card==null?null:services.getAssetService().get(CardArt.class, card.getArt());
				// Element order is used below: 0 is the cost badge (mana art for type 4, gold
				// otherwise), 1 the cost value, 2 the name and 3 the type decal. The decal's
				// screen position is where an opened deck card starts.
				Element[] elements = card==null? new Element[]{} : new Element[] {
					new Element(graphicsContext.getTextureCache().get("resources/images/ui/deck_card_cost_"+ (card.getType()==4?"mana":"gold")+ "_"+ Faction.FACTION_NAMES[card.getFaction()].toLowerCase()+ ".tba")),
					new Element(GraphicsUtils.getValueTexture(graphicsContext.getTextProvider(),card.getCost(),0)),
					new TextElement("deck-card-name",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(uiContext.getStringProvider().getString("card_name__"+ art.getId()),GraphicsUtils.CARD_NAME_TEXT_STYLE)),
					new Element(graphicsContext.getTextureCache().get("resources/images/card_art_attachments/decal_"+ Card.TYPE_NAMES[card.getType()].toLowerCase()+ "_"+ Faction.FACTION_NAMES[card.getFaction()].toLowerCase()+ ".tba"))
				};
				
				Theme.ButtonStyle buttonStyle = uiContext.getTheme().getDeckCardStyles()[tier];
				
				final Reference<UIPanel> buttonPanelReference=new Reference<UIPanel>();
				
				
				final Card c = card;
				
				final Card thisCard=card;
				final Element finalDecalIcon=card==null?null:elements[3];
				final CardArt thisArt=art;
				final float rowHeightFactor=deckCardHeightFactor;
				
				// Clicking a filled row retracts any enlarged card. Otherwise the row's panel
				// slides out, swapped for same-height padding so the table keeps its shape, and
				// the card then opens enlarged from the decal's position.
				Runnable onSelected=new Runnable() {
					@Override
					public void run() {
						if (!expanding && !retracting && thisCard!=null) {
							if(expandedCard!=null){
								retractCard();
							}else{
								final UIPanel buttonPanel=buttonPanelReference.getValue();
								row.removeCell(buttonPanel);
								row.add(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, rowHeightFactor, 0)));
								
								deckTable.relayout();
								
								overlayPanel.addComponent(buttonPanel);
								// Queued for when the enlarged card retracts. It slides the panel
								// back toward the table and puts it into its row again.
								onRetracted=new Runnable(){
									@Override
									public void run(){
										// retractCard clears retracting just before it runs
										// onRetracted, so this sets it again to block input until
										// the slide back ends.
										retracting=true;
										overlayPanel.addComponent(buttonPanel);
										try {
											services.getAudioService().playSound("effect_deck_slide");
										}catch (Exception e) {
											//Doesn't matter
										}
										
										graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(CARD_EXPAND_TIMESPAN) {

											private float totalElapsed = 0;

											@Override
											public void onFrame(long frameLength) {
												totalElapsed += frameLength;
												// Slides from 0.40 to 0.05 of engine height right of
												// the table, reaching 0.05 at elapsed 275. With 300
												// elapsed it has gone about 0.018 past that before
												// onExpiry returns the panel to its row.
												buttonPanel.getX().setValue(deckTable.getX().getValue()+graphicsContext.getEngine().getHeight().getValue()*0.4f - graphicsContext.getEngine().getHeight().getValue()*((totalElapsed/(CARD_EXPAND_TIMESPAN-25))*0.35f));
												try{
													buttonPanel.recalculateDimensions(graphicsContext.getEngine());
												}catch(Exception e){
													//Doesn't Matter
												}
											}

											@Override
											public void onExpiry() {
												try{
													overlayPanel.removeComponent(buttonPanel);
													// Clears the padding left in the row and puts the
													// panel back, so the row shows the card again.
													row.clear();
													row.add(buttonPanel);
													graphicsContext.getEngine().recalculateDimensions();
												}catch(Exception e){
													uiContext.onError(e);
												}
												retracting = false;
											}
										});
									}
								};
								
					        	// Set before the slide starts, so no other input can begin while
					        	// the panel moves out.
					        	expanding = true;
								graphicsContext.getEngine().recalculateDimensions();
								
								try {
									services.getAudioService().playSound("effect_deck_slide");
								}catch (Exception e) {
									//Doesn't matter
								}
								
								graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(CARD_EXPAND_TIMESPAN) {

									private float totalElapsed = 0;

									@Override
									public void onFrame(long frameLength) {
										totalElapsed += frameLength;
										// Slides from 0.05 to 0.40 of engine height right of the
										// table over CARD_EXPAND_TIMESPAN; with a height of 1000
										// that is 50 to 400.
										buttonPanel.getX().setValue(deckTable.getX().getValue()+graphicsContext.getEngine().getHeight().getValue()*((totalElapsed/CARD_EXPAND_TIMESPAN)*0.35f+0.05f));
										try{
											buttonPanel.recalculateDimensions(graphicsContext.getEngine());
										}catch(Exception e){
											//Doesn't Matter
										}
									}

									@Override
									public void onExpiry() {
										try{
											overlayPanel.removeComponent(buttonPanel);
											// Converts the decal's screen position to a world
											// point so the enlarged card appears to rise from the
											// row.
											showDeckCard(PhotonUtils.getWorldPoint(new Vector2f(finalDecalIcon.getX().getValue(),finalDecalIcon.getY().getValue()), graphicsContext.getEngine().getPerspective()),c, thisArt);
										}catch(Exception e){
											uiContext.onError(e);
										}
									}
								});
							}
						}
					}
				};
				
				
				final int rowIndex=i;
				final Card rowCard=card;
				// Removing a row's card takes out the first entry equal to that card
				// (List.remove(Object)). The panel then slides out over 200, a flash sprite with
				// growing blur replaces it, the row is deleted, and resetCards refreshes the
				// owned-minus-deck counts on the book.
				Runnable removeCardRunnable = new Runnable() {
					@Override
					public void run() {
						if (!expanding && !retracting && rowCard!=null) {
							if(expandedCard!=null){
								retractCard();
							}else{
								changesMade=true;
								deckCards.remove(rowCard);
								
								try {
									resetCountPanel();
								}catch (final Exception e) {
									//Doesn't matter
								}
								
								try {
									services.getAudioService().playSound("effect_deck_slide");
								}catch (final Exception e) {
									//Doesn't matter
								}
								
								final UIPanel buttonPanel=buttonPanelReference.getValue();
								row.removeCell(buttonPanel);
								row.add(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, rowHeightFactor, 0)));
								
								deckTable.relayout();
								
								overlayPanel.addComponent(buttonPanel);
								
					        	// Input stays blocked from here until the flash animation ends or
					        	// the removal fails.
					        	retracting = true;
								graphicsContext.getEngine().recalculateDimensions();
								
								// Kept so the runnable can remove itself from removeCardRunnables
								// when its row goes.
								final Runnable thisRunnable = this;
								
								graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(200) {

									private float totalElapsed = 0;

									@Override
									public void onFrame(long frameLength) {
										totalElapsed += frameLength;
										buttonPanel.getX().setValue(deckTable.getX().getValue()+graphicsContext.getEngine().getHeight().getValue()*((totalElapsed/200)*0.35f+0.05f));
										try{
											buttonPanel.recalculateDimensions(graphicsContext.getEngine());
										}catch(Exception e){
											//Doesn't Matter
										}
									}

									@Override
									public void onExpiry() {
										try{
											// Flash placed at the panel's world point, shifted
											// 0.16 in X and 0.05 in Y.
											final SpriteEntity flashSprite=new SpriteEntity(new SpriteModel("card-flash",graphicsContext.getTextureCache().get("resources/images/ui/deck_card_flash.tba"),-1.0f),0.2f,false,false);
											flashSprite.getLocation().set(PhotonUtils.getWorldPoint(new Vector2f(buttonPanel.getX().getValue(), buttonPanel.getY().getValue()), graphicsContext.getEngine().getPerspective()));
											flashSprite.getLocation().setX(flashSprite.getLocation().getX()+0.16f);
											flashSprite.getLocation().setY(flashSprite.getLocation().getY()+0.05f);
											graphicsContext.getEngine().getPerspective().getUniverse().addEntity(effectsLayer, flashSprite);
											// Blur starts from the same values on every removal.
											// Over 200 of elapsed frame length the radius grows by
											// about 200/30 ≈ 6.7 and the intensity by 2.0.
											effectsLayer.getProperties().setBlurRadius(1.0f);
											effectsLayer.getProperties().setBlurIntensity(0.1f);
											overlayPanel.removeComponent(buttonPanel);
											row.remove();
											removeCardRunnables.remove(thisRunnable);
											// The shrink animation starts on the frame after the
											// row is removed.
											graphicsContext.getEngine().runNextFrame(new Runnable(){
												@Override
												public void run(){
													graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(200) {
														private float totalElapsed = 0;
														@Override
														public void onFrame(long frameLength) {
															totalElapsed += frameLength;
															effectsLayer.getProperties().setBlurRadius(effectsLayer.getProperties().getBlurRadius()+frameLength/30.0f);
															effectsLayer.getProperties().setBlurIntensity(effectsLayer.getProperties().getBlurIntensity()+frameLength/100.0f);
															// Size shrinks from 0.2 to 0 over the 200 span. The
															// X drift of 0.025 is added per frame, so the total
															// depends on the frame count.
															flashSprite.setSize(0.2f-(((float)totalElapsed/200)*0.2f));
															flashSprite.getLocation().setX(flashSprite.getLocation().getX()+(200/8000.0f));
														}
														@Override
														public void onExpiry() {
															try{
																deckTable.recalculateDimensions(graphicsContext.getEngine());
															}catch(Exception e){
																//Doesn't Matter
															}
															// Redraws the book so its counts include the copy
															// just returned to the collection.
															resetCards();
															graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(effectsLayer, flashSprite);
															retracting=false;
														}
													});
												}
											});
										}catch(final Exception e){
											uiContext.onError(e);
											retracting = false;
											return;
										}
										try {
											services.getAudioService().playSound("effect_remove_card");
										}catch (final Exception e) {
											//Doesn't matter
										}
									}
								});
								
							}
						}
					}
				};
				
				removeCardRunnables.add(removeCardRunnable);
				
				// A left click opens the card (onSelected); a right click removes it.
				UIButton button = new UIButton(buttonStyle.getRestSprite(),buttonStyle.getHoverSprite(), new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.01f, 0), onSelected, elements);
				button.setOnSelectedRightMouse(removeCardRunnable);
				button.setLayout(new UIBasicLayout());
				
				UIFlowLayout flowLayout = new UIFlowLayout(1, 5, 4, new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.001f, 0));
				UIPanel panel = new UIPanel(flowLayout);
			
				panel.getWidth().setProvider(new SumDimensionProvider(true,
						new FactorDimensionProvider(deckTable, 2, 1.0f, 0),
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, 0.078f, 0)));
				panel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, rowHeightFactor, 0));
				panel.addComponent(button);
				buttonPanelReference.setValue(panel);
				// The row at scrollY that holds the new card starts as padding with its panel held
				// aside; the queued onRetracted later slides the panel into it.
				if(c!=null && newCard!=null && newCard.equals(c)){
					if(rowIndex==scrollY){
						// The double cast widens Reference<UIPadding> into the
						// Reference<UIComponent> the local variable is typed as.
						deckCardPadding=(Reference<UIComponent>) (Reference<?>)Reference.create(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(), 3, rowHeightFactor, 0)));
						deckCardButtonPanel=buttonPanelReference;
						deckCardButtonRow=Reference.create(row);
						row.add(deckCardPadding.getValue());
					}else{
						row.add(panel);
					}
				}else{
					row.add(panel);
				}

				if (card != null) {
					
					// Places the cost badge, then the cost value relative to the badge, the name
					// across the middle and the decal toward the right. Each is given as fractions
					// of the button's position and size.
					elements[0].getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(button, 0, 1.0f, 0),
							new FactorDimensionProvider(button, 3, 0.35f, 0)));
					elements[0].getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(button, 1, 1.0f, 0),
							new FactorDimensionProvider(button, 3, 0.15f, 0)));
					elements[0].getWidth().setProvider(new FactorDimensionProvider(3, 1.0f, 0));
					elements[0].getHeight().setProvider(new FactorDimensionProvider(button, 3, 0.7f, 0));
					
					elements[1].getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(elements[0], 0, 1.0f, 0),
							new FactorDimensionProvider(elements[0], 2, 0.21f, 0)));
					elements[1].getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(elements[0], 1, 1.0f, 0),
							new FactorDimensionProvider(elements[0], 3, 0.22f, 0)));
					elements[1].getWidth().setProvider(new FactorDimensionProvider(3, 1.0f, 0));
					elements[1].getHeight().setProvider(new FactorDimensionProvider(button, 3, 0.4f, 0));
					
					elements[2].getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(button, 0, 1.0f, 0),
							new FactorDimensionProvider(button, 2, 0.3f, 0)));
					elements[2].getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(button, 1, 1.0f, 0),
							new FactorDimensionProvider(button, 3, 0.3f, 0)));
					elements[2].getWidth().setProvider(new FactorDimensionProvider(button, 2, 0.7f, 0));
					elements[2].getHeight().setProvider(new FactorDimensionProvider(button, 3, 0.4f, 0));
					
					elements[3].getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(button, 0, 1.0f, 0),
							new FactorDimensionProvider(button, 2, 0.8f, 0)));
					elements[3].getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(button, 1, 1.0f, 0),
							new FactorDimensionProvider(button, 3, 0.09f, 0)));
					elements[3].getWidth().setProvider(new FactorDimensionProvider(3, 1.0f, 0));
					elements[3].getHeight().setProvider(new FactorDimensionProvider(button, 3, 0.8f, 0));
				}
			}
			
			// Scroll is applied now and again on the next frame, after recalculateDimensions has
			// laid the table out.
			deckTable.scrollY(scrollY);
			
			graphicsContext.getEngine().recalculateDimensions();
			
			final int finalScrollY=scrollY;
			
			graphicsContext.getEngine().runNextFrame(new Runnable(){
				@Override
				public void run() {
					deckTable.scrollY(finalScrollY);
					graphicsContext.getEngine().recalculateDimensions();
				}});
			
			// Only when a new card's row was found. retracting stays true until that row's
			// slide-in ends.
			if(deckCardButtonPanel!=null){
				retracting=true;
				final UIPanel buttonPanel=deckCardButtonPanel.getValue();
				final UITablePanel.Row row = deckCardButtonRow.getValue();
				final UIComponent padding=deckCardPadding.getValue();
			
				graphicsContext.getEngine().runNextFrame(new Runnable(){
					@Override
					public void run(){
						// Computed a frame later so the padding has laid-out coordinates. The
						// point lies 0.4 of engine height right of the padding and is pushed 2
						// back in Z; retractCard flies the added card toward it.
						expandedCardInitialLocation=PhotonUtils.getWorldPoint(new Vector2f(padding.getX().getValue()+graphicsContext.getEngine().getHeight().getValue()*0.4f,padding.getY().getValue()), graphicsContext.getEngine().getPerspective());
						expandedCardInitialLocation.setZ(expandedCardInitialLocation.getZ()-2.0f);
						onRetracted=new Runnable(){
							@Override
							public void run(){
								retracting=true;
								buttonPanel.getX().setValue(padding.getX().getValue());
								buttonPanel.getY().setValue(padding.getY().getValue());
								overlayPanel.addComponent(buttonPanel);
								try {
									services.getAudioService().playSound("effect_deck_slide");
								}catch (Exception e) {
									//Doesn't matter
								}
								
								graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(100) {

									private float totalElapsed = 0;

									@Override
									public void onFrame(long frameLength) {
										totalElapsed += frameLength;
										// Slides from 0.40 to 0.05 of engine height over elapsed
										// 80. The event lasts 100, so by expiry the panel has
										// moved about 0.0375 past the table's X before it is put
										// back in the row.
										buttonPanel.getX().setValue(deckTable.getX().getValue()+graphicsContext.getEngine().getHeight().getValue()*0.4f - graphicsContext.getEngine().getHeight().getValue()*((totalElapsed/(80))*0.35f));
										try{
											buttonPanel.recalculateDimensions(graphicsContext.getEngine());
										}catch(Exception e){
											//Doesn't Matter
										}
									}

									@Override
									public void onExpiry() {
										try {
											overlayPanel.removeComponent(buttonPanel);
											row.clear();
											row.add(buttonPanel);
											graphicsContext.getEngine().recalculateDimensions();
										}catch(final Exception e) {
											uiContext.onError(e);
										}
										retracting = false;
									}
								});
							}
						};
					}
				});
			}
		}
		
		/**
		 * Tests the card meshes in order and acts on the first hit: with the flag true it enlarges
		 * the card, otherwise it adds it. A miss on every card is tested against the book, where a
		 * point in the left half turns back a page and one in the right half turns forward.
		 */
		private void selectCard(Vector2f screenPoint, boolean rightClick) {
			try {
				for(int i=0;i<cardMeshEntities.size();i++){
					MeshEntity entity=cardMeshEntities.get(i);
					SurfaceSelection surface = graphicsContext.getEngine().selectSurface(screenPoint,cardSurfaces,entity.getModelMatrix());
					if (surface != null) {
						Card card = displayedCards.get(i);
						if (rightClick) {
							expandCard(entity, card);
						} else {
							addCard(entity, card);
						}
						uiContext.getCursor().set(0);
						return;
					}
				}
				SurfaceSelection surface = graphicsContext.getEngine().selectSurface(screenPoint,bookSurfaces,bookEntity.getModelMatrix());
				if(surface!=null){
					// Converts the hit's barycentric coordinates into a local point, then through
					// the book's model matrix into world space.
					Vector3f cartesian=PhotonUtils.convertBarycentricsToCartesian(surface.getSurface(), surface.getBarycentricU(), surface.getBarycentricV());
					Vector4f worldPoint=Matrix4f.transform(bookEntity.getModelMatrix(), new Vector4f(cartesian.getX(),cartesian.getY(),cartesian.getZ(),1.0f), new Vector4f());
					// Hits more than 6.5 world units left or right of the book's centre X are
					// ignored.
					if(worldPoint.getX()<bookEntity.getLocation().getX()-6.5f || worldPoint.getX()>bookEntity.getLocation().getX()+6.5f){
						return;
					}
					if(worldPoint.getX()<bookEntity.getLocation().getX()){
						currentPage--;
					}else{
						currentPage++;
					}
					playPageSound();
					resetCards();
				}
			} catch (Exception e) {
				uiContext.onError(e);
			}
		}
		
		/**
		 * Shows cursor 1 over any displayed card mesh and cursor 0 elsewhere. Exceptions are
		 * swallowed.
		 */
		private void hoverCard(Vector2f screenPoint) {
			try {
				for(int i=0;i<cardMeshEntities.size();i++){
					MeshEntity entity=cardMeshEntities.get(i);
					SurfaceSelection surface = graphicsContext.getEngine().selectSurface(screenPoint,cardSurfaces, entity.getModelMatrix());
					if (surface != null) {
						uiContext.getCursor().set(1);
						return;
					}
				}
				uiContext.getCursor().set(0);
			} catch (Exception e) {}
		}
		
		/**
		 * Refuses the card, with an error sound, when the deck already has 40 cards or already
		 * holds as many copies as the account owns; an unowned card counts as owning none.
		 * Example: owned 2 with 2 already in the deck is refused. Otherwise the card is added and
		 * the row and flight animations start.
		 */
		private void addCard(MeshEntity entity,Card card) throws Exception {
			
			if(deckCards.size()>=40){
				try {
					services.getAudioService().playSound("effect_error");
				}catch (Exception e) {
					//Doesn't matter
				}
				return;
			}
			
			// Counts copies by id. The count is also passed to resetDeck as the zero-based copy
			// index of the card being added.
			int count=0;
			for (Card c : deckCards) {
				if (c.getId().equals(card.getId())) {
					count++;
				}
			}
			
			Integer cardCount=account.getCards().get(card.getId());
			if(cardCount==null || count>=cardCount){
				try {
					services.getAudioService().playSound("effect_error");
				}catch (Exception e) {
					//Doesn't matter
				}
				return;
			}
			
			changesMade=true;
			
			deckCards.add(card);
			// Keeps the current scroll unless resetDeck finds the new card's row and scrolls to
			// it.
			resetDeck(deckTable.getScrollY(),card,count);
			

			// Set at once so input is blocked during the frame before animateCardAddition starts.
			expanding=true;
			
			graphicsContext.getEngine().runNextFrame(new Runnable(){
				@Override
				public void run(){
					animateCardAddition(entity, card);
				}
			});
		}
		
		/**
		 * Shows a deck row's card enlarged using a new mesh, not a book entity. It flies from a
		 * point 3.0 along the normalised projection between the row's world point and the eye to a
		 * point in front of the camera, turning from π/2 to 0 about X. Card options are not shown
		 * on this path.
		 */
		private void showDeckCard(Vector3f location,Card card,CardArt art)throws Exception{
			
			try {
				services.getAudioService().playSound("effect_expand_card");
			}catch (Exception e) {
				//Doesn't matter
			}
			
			CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class, art.getTemplate());

        	final MeshEntity entity=createCardEntity(card, art, template);
        	
    		
    		graphicsContext.getEngine().getPerspective().getUniverse().addEntity(expansionLayer,entity);

    		expandedCardInitialLocation=PhotonUtils.translateInDirection(location, PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(location, graphicsContext.getCamera().getEyePosition())), 3.0f);
    		
    		// Only the initial pose; the first frame moves the entity to
    		// expandedCardInitialLocation.
    		entity.getLocation().set(location);
    		entity.getRotation().setX((float)Math.PI/2);
    		Vector3f point=PhotonUtils.translateInDirection(graphicsContext.getCamera().getEyePosition(), new Vector3f(0,0,-3), 1.0f);
    		final Vector3f destination=point;
    		final Vector3f direction=PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(destination,expandedCardInitialLocation));
    		final float distance=PhotonUtils.getDistance(expandedCardInitialLocation,destination);
    		final Card c=card;
    		
    		// Page buttons are hidden while a card is enlarged; retractCard adds them back.
    		pageLeftButton.remove();
    		pageRightButton.remove();
    		
			// Its span is the literal 300, while progress divides by CARD_EXPAND_TIMESPAN, which
			// is also 300, so progress runs from 0 to 1.
			graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(300) {

				private float totalElapsed = 0;

				@Override
				public void onFrame(long frameLength) {
					totalElapsed += frameLength;
					
					entity.getLocation().set(PhotonUtils.translateInDirection(expandedCardInitialLocation,direction,distance*((float)totalElapsed/(float)(CARD_EXPAND_TIMESPAN))));
					entity.getRotation().setX((float)Math.PI/2-((float)totalElapsed/(float)(CARD_EXPAND_TIMESPAN))*((float)Math.PI/2));
					entity.recalculateMatrix();

				}

				@Override
				public void onExpiry() {
					entity.getLocation().set(destination);
					entity.getRotation().setX(0.0f);
		    		entity.recalculateMatrix();
					expanding = false;
		    		addShade();
		    		addTraitDescriptions(c);
		    		filterPanel.remove();
				}
			});

        	// These are set right after the event is registered, before any of its frames run.
        	expanding = true;
        	expandedCard = card;
        	expandedCardEntity = entity;
        	expandedFromDeck=true;
			
		}

		/**
		 * The trait panel is added on the next frame; removeTraitDescriptions also removes it on a
		 * next frame, so the two stay in order.
		 */
		private void addTraitDescriptions(Card card){
			try {
				traitListPanel=uiContext.getTheme().createTraitDescriptionPanel(uiContext, card,services.getAssetService().get(CardArt.class, card.getArt()));
				graphicsContext.getEngine().runNextFrame(new Runnable(){
					@Override
					public void run() {
						overlayPanel.addComponent(traitListPanel);
						graphicsContext.getEngine().recalculateDimensions();
					}
				});
			}catch(Exception e) {
				uiContext.onError(e);
			}
		}
		
		/**
		 * Adds the owned-count label and, for tiers above 0, the token cost, the redeem button
		 * and, when spare copies exist, a scrap button. removeCardOptions takes them all away.
		 */
		private void displayCardOptions(){

			if(expandedCard==null){
				return;
			}
			
			try {
				
				Integer count=services.getAccountService().getCurrentAccount().getCards().get(expandedCard.getId());
				// No entry, one copy and several copies each get their own string; X-COUNT is
				// replaced with the number.
				String countText = count==null?
						uiContext.getStringProvider().getString("menu_string__93"):
							(count>1?uiContext.getStringProvider().getString("menu_string__91").replace("X-COUNT", String.valueOf(count)):
								uiContext.getStringProvider().getString("menu_string__92").replace("X-COUNT", String.valueOf(count))
								);
								
				expandedCardCountLabel=uiContext.getTheme().createLabel("label-card-count-expanded",countText, true,1.4f);
				expandedCardCountLabel.getY().setProvider(new FactorDimensionProvider(3, 0.8f, 0));
				expandedCardCountLabel.getX().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(graphicsContext.getEngine(), 2, 0.5f, 0),
						new FactorDimensionProvider(2, -0.5f, 0)));
				overlayPanel.addElement(expandedCardCountLabel);
				
				if(expandedCard.getTier()==0){
					//Cant redeem tier zero cards
					return;
				}
				
				int tokenCount=services.getAccountService().getAccountItems().getVictoryTokenCount();
				int redeemCost=GameUtils.REDEMPTION_COSTS[expandedCard.getTier()];
				// Affordability is fixed when the options are built. The redeem button stays
				// clickable and shows a message instead when the tokens don't cover the cost.
				final boolean canAfford=tokenCount>=redeemCost;
				tokenLabel=uiContext.getTheme().createLabel("label-token-count",tokenCount+" / "+redeemCost, false,1.7f);
				tokenLabel.getX().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(graphicsContext.getEngine(), 2, 1.0f, 0),
						new FactorDimensionProvider(2, -1.0f, 0),
						new FactorDimensionProvider(3, -1.5f, 0)));
				tokenLabel.getY().setProvider(new FactorDimensionProvider(expandedCardCountLabel, 1, 1.0f, 0));
				
				Texture tokenImage=graphicsContext.getTextureCache().get("resources/images/ui/icon_victory_token_small.tba");
				tokenIcon=new Element(tokenImage);
				tokenIcon.getX().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(tokenLabel, 0, 1.0f, 0),
						new FactorDimensionProvider(2, -1.2f, 0)));
				tokenIcon.getY().setProvider(new FactorDimensionProvider(tokenLabel, 1, 1.0f, 0));
				tokenIcon.getWidth().setProvider(new FactorDimensionProvider(3, 1.0f, 0));
				tokenIcon.getHeight().setProvider(new FactorDimensionProvider(tokenLabel, 3, 1.0f, 0));
				
				overlayPanel.addElement(tokenIcon);
				overlayPanel.addElement(tokenLabel);
				
				redeemButton=uiContext.getTheme().createMenuButton("button-redeem", uiContext.getStringProvider().getString("menu_string__90"), new Runnable(){
					@Override
					public void run(){
						
						if(!canAfford){
							displayMessageDialog(uiContext.getStringProvider().getString("menu_string__88"));
							return;
						}
						
						try{
							
							final Card card=expandedCard;
							final CardArt art=services.getAssetService().get(CardArt.class, card.getArt());
							
							uiContext.getTheme().displayConfirmationDialog(uiContext, null, uiContext.getStringProvider().getString("menu_string__89").replace("X-COST", String.valueOf(redeemCost)).replace("X-CARD",art.getName()), uiContext.getStringProvider().getString("menu_string__9"), uiContext.getStringProvider().getString("menu_string__6"), new Runnable(){
								@Override
								public void run(){
									try{
										final UIDialog loader = uiContext.getTheme().createLoaderDialog();
										// On success the local owned count goes up by one, the
										// token count is re-read and the labels are refreshed. The
										// book counts are redrawn after retract.
										services.getAccountService().processRedeemCard(card.getId(),new Callback<Void>(){
											@Override
											public void onSuccess(Void reference){
												loader.remove();
												Account account=services.getAccountService().getCurrentAccount();
												Integer count=account.getCards().get(card.getId());
												count=count==null?1:count+1;
												account.getCards().put(card.getId(), count);
												
												int tokenCount=services.getAccountService().getAccountItems().getVictoryTokenCount();
												
												try{
													String countText=count>1 ? uiContext.getStringProvider().getString("menu_string__91").replace("X-COUNT", String.valueOf(count)) : uiContext.getStringProvider().getString("menu_string__92").replace("X-COUNT", String.valueOf(count));
													services.getAudioService().playSound("effect_card_glow");
													expandedCardCountLabel.setText(new Text(countText,uiContext.getTheme().getLabelTextStyle(),true));
													
													tokenLabel.setText(new Text(tokenCount+" / "+redeemCost,uiContext.getTheme().getLabelTextStyle(),false));
													
													graphicsContext.getEngine().recalculateDimensions();
												}catch(Exception e){
													uiContext.onError(e);
												}
												resetCardsOnRetract=true;
											}
											@Override
											public void onFailure(Exception exception){
												loader.remove();
												uiContext.onError(exception);
											}
										});
									}catch(Exception e){
										uiContext.onError(e);
									}
								}
							});
				        }catch(Exception e){
				        	uiContext.onError(e);
				        }
					}
				});
				
				// Both sprites are set to the disabled look so hovering doesn't suggest the button
				// works.
				if(!canAfford){
					Sprite sprite=uiContext.getTheme().getMenuButtonStyle().getDisabledSprite();
					redeemButton.setHoverSprite(sprite);
					redeemButton.setRestSprite(sprite);
				}
				
				redeemButton.getX().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(tokenIcon, 0, 1.0f, 0),
						new FactorDimensionProvider(2, -1.1f, 0)));
				redeemButton.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(tokenIcon, 1, 1.0f, 0),
						new FactorDimensionProvider(tokenIcon, 3, 0.5f, 0),
						new FactorDimensionProvider(3, -0.5f, 0)));
				
				overlayPanel.addComponent(redeemButton);
				
				// Scrap needs more than one owned copy and more owned copies than any single deck
				// holds. Decks are checked for faction indices from 1 upward. Example: owned 3,
				// largest deck use 2 → shown; owned 2, one deck holding 2 → hidden.
				if(count!=null && count>1){
					
					int copiesInDecks=0;
					for(int fIndex=1;fIndex<Faction.FACTION_NAMES.length;fIndex++){
						Account.FactionState fState=account.getFactionStates().get(fIndex);
						if(fState==null){
							continue;
						}
						for(int dIndex=0;dIndex<fState.getDecks().size();dIndex++){
							Deck deck=fState.getDecks().get(dIndex);
							int deckCopies=0;
							if(deck!=null){
								for(String id:deck.getCards()){
									if(id.equals(expandedCard.getId())){
										deckCopies++;
									}
								}
							}
							copiesInDecks=Math.max(copiesInDecks, deckCopies);
						}
					}
					
					if (count-copiesInDecks<=0) {
						return;
					}
					
					scrapButton=uiContext.getTheme().createMenuButton("button-scrap", uiContext.getStringProvider().getString("menu_string__142"), new Runnable(){
						@Override
						public void run() {
							try{
								
								final Card card=expandedCard;
								final CardArt art=services.getAssetService().get(CardArt.class, card.getArt());
								
								int scrapReward=GameUtils.SCRAP_REWARDS[card.getTier()];
								// The account's play faction goes both into the message and to the
								// scrap request.
								final int faction = account.getPlayFaction();
								
								String messageText=uiContext.getStringProvider().getString("menu_string__94").replace("X-CARD", art.getName()).replace("X-GEMS", String.valueOf(scrapReward)).replace("X-FACTION", uiContext.getStringProvider().getString("faction_name_singular__"+faction));
								uiContext.getTheme().displayConfirmationDialog(uiContext, null, messageText, uiContext.getStringProvider().getString("menu_string__9"), uiContext.getStringProvider().getString("menu_string__6"), new Runnable(){
									@Override
									public void run(){
										try{
											final UIDialog loader = uiContext.getTheme().createLoaderDialog();
											services.getAccountService().processScrapCard(faction,card.getId(),new Callback<Void>(){
												@Override
												public void onSuccess(Void reference) {
													loader.remove();
													
													Account account=services.getAccountService().getCurrentAccount();
													Integer count=account.getCards().get(card.getId());
													// Lowers the local owned count. The scrap button is
													// removed once fewer than two copies remain.
													count=count==null?0:count-1;
													account.getCards().put(card.getId(), count);
													if(count<2 && scrapButton!=null){
														scrapButton.remove();
														scrapButton=null;
													}
													
													try{
														String countText=count>1 ? uiContext.getStringProvider().getString("menu_string__91").replace("X-COUNT", String.valueOf(count)) : uiContext.getStringProvider().getString("menu_string__92").replace("X-COUNT", String.valueOf(count));
														services.getAudioService().playSound("effect_scrap");
														expandedCardCountLabel.setText(new Text(countText,uiContext.getTheme().getLabelTextStyle(),true));
														graphicsContext.getEngine().recalculateDimensions();
													}catch(Exception e){
														uiContext.onError(e);
													}
													resetCardsOnRetract=true;
												}
												@Override
												public void onFailure(Exception exception){
													uiContext.onError(exception);
													loader.remove();
												}
											});
										}catch(Exception e){
											uiContext.onError(e);
										}
									}
								});
					        }catch(Exception e){
					        	uiContext.onError(e);
					        }
						}
					});
					scrapButton.getX().setProvider(new FactorDimensionProvider(redeemButton, 0, 1.0f, 0));
					scrapButton.getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(redeemButton, 1, 1.0f, 0),
							new FactorDimensionProvider(redeemButton, 3, 1.1f, 0)));
					overlayPanel.addComponent(scrapButton);
				}
				
			}catch(Exception e){
				uiContext.onError(e);
			}
		}
		
		/**
		 * tokenIcon, tokenLabel and redeemButton are created together, so checking the icon covers
		 * all three. Each field is set to null so onSelection stops testing the icon.
		 */
		private void removeCardOptions(){
			if(tokenIcon!=null){
				overlayPanel.removeElement(tokenIcon);
				overlayPanel.removeElement(tokenLabel);
				overlayPanel.removeComponent(redeemButton);
				tokenIcon=null;
				tokenLabel=null;
				redeemButton=null;
			}
			if(scrapButton!=null){
				overlayPanel.removeComponent(scrapButton);
				scrapButton=null;
			}
			if(expandedCardCountLabel!=null){
				overlayPanel.removeElement(expandedCardCountLabel);
				expandedCardCountLabel=null;
			}
		}
		
		private void displayMessageDialog(final String message){
			
			final UIDialog dialog=uiContext.createDialog();
			
			final UIPanel panel=new UIPanel();
			dialog.addComponent(panel);
			
			final UIFlowLayout flow=new UIFlowLayout(1,3,3);
			final UIBorderedPanel borderPanel=new UIBorderedPanel(flow,uiContext.getTheme().getStandardBorderedPanelTheme());
			borderPanel.setPaddedByBorder(false);
			borderPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.5f : 0.25f, 0));
			borderPanel.getWidth().setProvider(new FactorDimensionProvider(3, 3.5f , 0));
			dialog.addComponent(borderPanel);
			
			try{
				
				borderPanel.addElement(uiContext.getTheme().createLabel("message-label",message, true, uiContext.isSmallPhysicalScreen()?1.8f:1.3f));

				UIFlowLayout buttonLayout = new UIFlowLayout(0, 3, 3);
				UIPanel buttonPanel = new UIPanel(buttonLayout);
				buttonPanel.getX().setProvider(new FactorDimensionProvider(borderPanel, 0, 1.0f, 0));
				buttonPanel.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(borderPanel, 1, 1.0f, 0), 
						new FactorDimensionProvider(graphicsContext.getEngine(), 3, uiContext.getTheme().getBorderPanelOffset(),0)));
				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(borderPanel, 2, 1.0f, 0));
				panel.addComponent(buttonPanel);
				
				buttonPanel.addComponent(uiContext.getTheme().createMenuButton("continue",uiContext.getStringProvider().getString("menu_string__7"),new Runnable(){
					@Override
					public void run(){
						dialog.remove();
					}
				}));
			}catch(Exception e){
				uiContext.onError(e);
			}
		}
		
		private void removeTraitDescriptions() {
			graphicsContext.getEngine().runNextFrame(new Runnable(){
				@Override
				public void run() {
					if(traitListPanel!=null){
						traitListPanel.remove();
					}
				}
			});
		}

		/**
		 * Large quad at Z 1 on the book layer, drawn behind the enlarged card. retractCard removes
		 * it.
		 */
		private void addShade() {
			expandShadeEntity = new MeshEntity(new MeshModel("shade",GraphicsUtils.SHADE_MESH,graphicsContext.getTextureCache().get("resources/images/ui/dialog_fade.tba"),5),false,false);
			expandShadeEntity.getScale().set(10,10,10);
			expandShadeEntity.getLocation().setZ(1.0f);
			graphicsContext.getEngine().getPerspective().getUniverse().addEntity(entityLayer,expandShadeEntity);
		}

		/**
		 * Builds a card mesh from its template. Types 0 and 1 read damage and health from
		 * ArmyProperties, type 2 reads only damage from SupportProperties, and other types keep
		 * both at 0. Type 4 uses the template's mana attachments instead of its cost attachments.
		 */
		private MeshEntity createCardEntity(Card card, CardArt art, CardArtTemplate template) throws Exception {
			
        	int cost=card.getCost();
        	
        	int damage=0;
        	int health=0;
        	
        	switch(card.getType()){
        	case 0:
        		ArmyProperties armyProperties=((ArmyProperties)card.castProperties());
        		damage=armyProperties.getStatistics().getDamage();
        		health=armyProperties.getStatistics().getHealth();
        		break;
        	case 1:
        		ArmyProperties equipmentProperties=((ArmyProperties)card.castProperties());
        		damage=equipmentProperties.getStatistics().getDamage();
        		health=equipmentProperties.getStatistics().getHealth();
        		break;
        	case 2:
        		SupportProperties supportProperties=((SupportProperties)card.castProperties());
        		damage=supportProperties.getStatistics().getDamage();
        		health=0;
        		break;
        	}
        	
        	boolean isManaCost=card.getType()==4;
        	
			final MeshEntity entity = GraphicsUtils.createCardEntity(graphicsContext.getTextProvider(), graphicsContext.getTextureCache().get("resources/images/card_art_backs/card_back_"+Faction.FACTION_NAMES[card.getFaction()].toLowerCase()+".tba"), 
					graphicsContext.getTextureCache().get("resources/images/card_art_templates/"+template.getTemplateImageFile()), 
					(float)template.getNameAttachmentPoint().getX(), 
					(float)template.getNameAttachmentPoint().getY(), 
					art.getId(), 
					art.getName(), 
					template.getTemplateImageFile(), 
					(float)template.getDescriptionAttachmentPoint().getX(), 
					(float)template.getDescriptionAttachmentPoint().getY(), 
					(float)template.getPortraitAttachmentPoint().getX(), 
					(float)template.getPortraitAttachmentPoint().getY(), 
					(float)template.getPortraitWidth(), 
					(float)template.getPortraitHeight(), 
					graphicsContext.getTextureCache().get("resources/images/card_art_portraits/"+art.getPortraitImageFile()),
					(float)template.getTierAttachmentPoint().getX(), 
					(float)template.getTierAttachmentPoint().getY(), 
					(float)template.getTierWidth(), 
					(float)template.getTierHeight(), 
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/tier_"+card.getTier()+".tba"),
					(float)(isManaCost? template.getManaValueAttachmentPoint() : template.getCostValueAttachmentPoint()).getX(),
					(float)(isManaCost? template.getManaValueAttachmentPoint() : template.getCostValueAttachmentPoint()).getY(),
					(float)(isManaCost? template.getManaAttachmentPoint() : template.getCostAttachmentPoint()).getX(),
					(float)(isManaCost? template.getManaAttachmentPoint() : template.getCostAttachmentPoint()).getY(),
					(float)(isManaCost? template.getManaWidth() : template.getCostWidth()),
					(float)(isManaCost? template.getManaHeight() : template.getCostHeight()),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+(isManaCost? template.getManaImage() : template.getCostImage())),
					isManaCost,
					(float)template.getDamageValueAttachmentPoint().getX(),
					(float)template.getDamageValueAttachmentPoint().getY(),
					(float)template.getDamageAttachmentPoint().getX(),
					(float)template.getDamageAttachmentPoint().getY(),
					(float)template.getDamageWidth(),
					(float)template.getDamageHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+template.getDamageImage()),
					(float)template.getHealthValueAttachmentPoint().getX(),
					(float)template.getHealthValueAttachmentPoint().getY(),
					(float)template.getHealthAttachmentPoint().getX(),
					(float)template.getHealthAttachmentPoint().getY(),
					(float)template.getHealthWidth(),
					(float)template.getHealthHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+template.getHealthImage()),
					(float)template.getDecalAttachmentPoint().getX(),
					(float)template.getDecalAttachmentPoint().getY(),
					(float)template.getDecalWidth(),
					(float)template.getDecalHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+template.getDecalImages()[card.getType()]),
					cost,
					damage,
					health);
        	entity.getScale().set(1.05f,1.05f,1.05f);
        	return entity;
        	
		}

		/**
		 * Enlarges a book card: the mesh moves to the expansion layer and travels in a straight
		 * line to a point in front of the camera. On arrival the shade, traits and card options
		 * appear, and the filter panel and page buttons are hidden.
		 */
		private void expandCard(MeshEntity entity, Card card) {

			// Ignored while any animation runs or a card is already enlarged.
			if (expanding || retracting || expandedCard!=null) {
				return;
			}
			
			try {
				services.getAudioService().playSound("effect_expand_card");
			}catch (Exception e) {
				//Doesn't matter
			}

        	expanding = true;
        	expandedCard = card;
        	expandedCardEntity = entity;
        	expandedFromDeck=false;
    		
    		graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer,expandedCardEntity);
    		graphicsContext.getEngine().getPerspective().getUniverse().addEntity(expansionLayer,expandedCardEntity);

    		// A copy, so the retract target doesn't follow the entity as it moves.
    		expandedCardInitialLocation=new Vector3f(entity.getLocation());
    		
    		Vector3f point=PhotonUtils.translateInDirection(graphicsContext.getCamera().getEyePosition(), new Vector3f(0,0,-3), 1.0f);
    		final Vector3f destination=point;
    		final Vector3f direction=PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(destination,expandedCardInitialLocation));
    		final float distance=PhotonUtils.getDistance(expandedCardInitialLocation,destination);
    		final Card c=card;
    		
			graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(CARD_EXPAND_TIMESPAN) {

				private float totalElapsed = 0;

				@Override
				public void onFrame(long frameLength) {
					totalElapsed += frameLength;
					
					entity.getLocation().set(PhotonUtils.translateInDirection(expandedCardInitialLocation,direction,distance*((float)totalElapsed/(float)(CARD_EXPAND_TIMESPAN))));
		    		entity.recalculateMatrix();

				}

				@Override
				public void onExpiry() {
					entity.getLocation().set(destination);
					entity.getRotation().setY(0.0f);
		    		entity.recalculateMatrix();
					expanding = false;
		    		addShade();
		    		addTraitDescriptions(c);
		    		displayCardOptions();
		    		filterPanel.remove();
			    	pageLeftButton.remove();
			    	pageRightButton.remove();
				}
			});
		}

		/**
		 * Lifts a card just added to the deck 1 unit in Z over half of CARD_EXPAND_TIMESPAN,
		 * starting on the next frame. It then clears both flags and calls retractCard, which flies
		 * the card to the point resetDeck stored and runs the row slide-in.
		 */
		private void animateCardAddition(final MeshEntity entity, final Card card){

			try {
				services.getAudioService().playSound("effect_expand_card");
			}catch (Exception e) {
				//Doesn't matter
			}
			
        	expanding = true;
        	this.expandedCard = card;
        	this.expandedCardEntity = entity;
        	this.expandedFromDeck=true;

    		graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer,expandedCardEntity);
    		graphicsContext.getEngine().getPerspective().getUniverse().addEntity(expansionLayer,expandedCardEntity);

    		final Vector3f start=new Vector3f(entity.getLocation());
    		
    		Vector3f point=PhotonUtils.translateInDirection(start,new Vector3f(0,0,1), 1.0f);
    		final Vector3f destination=point;
    		final Vector3f direction=PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(destination,start));
    		final float distance=PhotonUtils.getDistance(start,destination);
			
			graphicsContext.getEngine().runNextFrame(new Runnable(){
				@Override
				public void run(){
					graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(CARD_EXPAND_TIMESPAN/2) {
	
						private float totalElapsed = 0;
	
						@Override
						public void onFrame(long frameLength) {
							totalElapsed += frameLength;
							
							entity.getLocation().set(PhotonUtils.translateInDirection(start,direction,distance*((float)totalElapsed/(float)(CARD_EXPAND_TIMESPAN/2))));
				    		entity.recalculateMatrix();
	
						}
	
						@Override
						public void onExpiry() {
							entity.getLocation().set(destination);
							entity.getRotation().setY(0.0f);
				    		entity.recalculateMatrix();
							expanding = false;
							retracting = false;
					    	filterPanel.remove();
					    	pageLeftButton.remove();
					    	pageRightButton.remove();
					    	
					    	// resetCards runs while the retract is still moving the lifted entity.
					    	// After the rebuild that entity is no longer in cardMeshEntities.
					    	retractCard();
					    	resetCards();
						}
					});
				}
			});
		}

		/**
		 * Sends the enlarged card back to expandedCardInitialLocation along a straight line.
		 * Before the flight it restores the filter panel and removes the shade, traits and
		 * options. It does nothing when no card is enlarged or an animation is already running.
		 */
		private void retractCard() {

			if (expandedCardEntity==null || retracting || expanding) {
				return;
			}
			
			try {
				services.getAudioService().playSound("effect_retract_card");
			}catch (Exception e) {
				//Doesn't matter
			}
			
			// Puts filterPanel back; the expand paths removed it. verticalPanel holds only the top
			// padding and this panel, so appending it keeps the order.
			verticalPanel.addComponent(filterPanel);

        	retracting = true;

        	if(expandShadeEntity!=null){
        		graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer,expandShadeEntity);
        	}
        	
        	removeTraitDescriptions();
        	
        	removeCardOptions();
			
			final Vector3f initialLocation = new Vector3f(expandedCardEntity.getLocation());
			final Vector3f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(expandedCardInitialLocation,initialLocation));
			final float distance = PhotonUtils.getDistance(initialLocation, expandedCardInitialLocation);
			
    		graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(CARD_EXPAND_TIMESPAN) {

				private float totalElapsed = 0;

				@Override
				public void onFrame(long frameLength) {
					totalElapsed += frameLength;
					expandedCardEntity.getLocation().set(PhotonUtils.translateInDirection(initialLocation, direction,distance* ((float) totalElapsed / CARD_EXPAND_TIMESPAN)));
					// Cards from the deck list turn from 0 back to π/2 about X as they fly back.
					if (expandedFromDeck) {
						expandedCardEntity.getRotation().setX(((float) totalElapsed / CARD_EXPAND_TIMESPAN)*(float)Math.PI/2);
					}
					expandedCardEntity.recalculateMatrix();
				}

				@Override
				public void onExpiry() {
					expandedCardEntity.getLocation().set(expandedCardInitialLocation);
					expandedCardEntity.recalculateMatrix();
					graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(expansionLayer,expandedCardEntity);
					// Book cards go back to the book layer. Deck-origin entities are left out of
					// every layer.
					if (!expandedFromDeck) {
						graphicsContext.getEngine().getPerspective().getUniverse().addEntity(entityLayer,expandedCardEntity);
					}
					// State is cleared and retracting lowered before onRetracted runs, so that
					// callback can start new animations that set the flags again.
					expandedCard = null;
					expandedCardEntity = null;
					retracting = false;
			    	overlayPanel.addComponent(pageLeftButton);
			    	overlayPanel.addComponent(pageRightButton);
					if(resetCardsOnRetract){
						resetCardsOnRetract=false;
						resetCards();
					}
					// Cleared after running, so each callback fires once.
					if(onRetracted!=null){
						onRetracted.run();
						onRetracted=null;
					}
				}
			});
		}
		
		/**
		 * Cards on the current page, in the order of cardMeshEntities.
		 */
		private List<Card> displayedCards;
		
		/**
		 * Rebuilds filteredCards from every card asset and sorts it with cardComparator. Cards
		 * with negative cost and cards of another faction (neither the deck's nor faction 0) are
		 * always left out; the four filter fields decide the rest. Resets the page to 0.
		 */
		private void filterCards(ClientServices services,Deck deck) throws Exception{
			
			filteredCards=new ArrayList<Card>();
			
			for(Card card:services.getAssetService().getAll(Card.class)){
				
				if(card.getCost()<0){
					continue;
				}
				
				if(card.getFaction()!=deck.getFaction() && card.getFaction()!=FACTION_BOTH){//Dont include cards from other faction
					continue;
				}
				
				Integer count=account.getCards().get(card.getId());
				// Only a missing map entry counts as unowned. Example: with
				// AVAILABILITY_AVAILABLE, an unowned card gives (0 != 0) = false and is dropped;
				// with AVAILABILITY_BOTH every card passes this step.
				boolean includeAvailability=count==null?currentAvailability!=AVAILABILITY_AVAILABLE:currentAvailability!=AVAILABILITY_UNAVAILABLE;
				
				if(includeAvailability && ((currentFaction==FACTION_DECK && card.getFaction()!=deck.getFaction()) || (currentFaction==FACTION_NEUTRAL && card.getFaction()!=FACTION_BOTH))){
					includeAvailability=false;
				}
				
				if(includeAvailability && currentType!=-1 && card.getType()!=currentType){
					includeAvailability=false;
				}
				
				if(includeAvailability && currentTier!=-1 && card.getTier()!=currentTier){
					includeAvailability=false;
				}
				
				if(includeAvailability){
					filteredCards.add(card);
				}
			}
			
			Collections.sort(filteredCards,cardComparator);
			
			currentPage=0;
		}
		
		/**
		 * Clears the previous page's meshes and count sprites, resets the camera, clamps
		 * currentPage and lays out up to cols × rows cards from the top row down. Each card's
		 * sprite shows owned copies minus the copies in the deck.
		 */
		private void resetCards(){
			try {
				for(SpriteEntity entity:cardTileSpriteEntities){
					graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer, entity);
					graphicsContext.getTextureManager().unloadTexture(entity.getModel().getSprite().getCurrentTexture());
				}
				for(SpriteEntity entity:decalTileEntities){
					graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer, entity);
				}
				for(MeshEntity entity:cardMeshEntities){
					graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer, entity);
				}
				this.cardMeshEntities.clear();
				this.cardTileSpriteEntities.clear();
				this.decalTileEntities.clear();
				displayedCards.clear();
				// Camera reset to the origin view with no orbit at distance 7. Card positions
				// below assume this view.
				graphicsContext.getCamera().getView().set(0,0,0);
				graphicsContext.getCamera().getOrbit().setX((float)Math.toRadians(0.0f));
				graphicsContext.getCamera().getOrbit().setY((float)Math.toRadians(0.0f));
				graphicsContext.getCamera().setDistanceFromView(7);
				graphicsContext.getCamera().update();
			
				int row=cardTableRows-1;
				int col=0;
				int halfCol=(cardTableCols/2);
				
				if(currentPage<0){
					currentPage=0;
				}
				// Example with 16 cards and 8 per page, starting on page 5: startIndex 40 is past
				// the end, so the page becomes 16/8 = 2 and startIndex 16. maxPage is 2, so the
				// clamp below sets page 1 and startIndex 8. With no cards, maxPage is 0, the clamp
				// is skipped and no card is laid out.
				int startIndex=currentPage*(cardTableCols*cardTableRows);
				
				if(startIndex>=filteredCards.size()){
					currentPage=(int)((double)filteredCards.size()/(double)(cardTableCols*cardTableRows));
					startIndex=currentPage*(cardTableCols*cardTableRows);
				}
			
				int endIndex=startIndex+(cardTableCols*cardTableRows);
				
				int maxPage=(int)Math.ceil(((double)filteredCards.size()/(double)(cardTableCols*cardTableRows)));
			
				if(currentPage>=maxPage && maxPage>0){
					currentPage=maxPage-1;
					startIndex=currentPage*(cardTableCols*cardTableRows);
					endIndex=startIndex+(cardTableCols*cardTableRows);
				}
				
				// The label shows currentPage + 1 against maxPage.
				cardPageLabel.setText(new Text(uiContext.getStringProvider().getString("menu_string__95")+" "+(currentPage+1)+" / "+maxPage,uiContext.getTheme().getDarkLabelTextStyle(),true));
				
				for(int i=startIndex;i<endIndex;i++){
					if(filteredCards.size()<=i){
						break;
					}
					Card card=filteredCards.get(i);
					int deckCardCount=0;
					for(Card dc:deckCards){
						if(dc.getId().equals(card.getId())){
							deckCardCount++;
						}
					}
					Integer cardCount=account.getCards().get(card.getId());
					CardArt art = services.getAssetService().get(CardArt.class, card.getArt());
					CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class, art.getTemplate());
					MeshEntity entity=createCardEntity(card, art, template);
					cardMeshEntities.add(entity);
					displayedCards.add(card);
					
					// With the book at BOOK_X the base push is 1.92 × 0.5 + 0.25 = 1.21. Columns
					// in the right half add (3/3) × 1.5 × 0.2 = 0.3 for the gap between pages.
					float leftPush=bookEntity.getLocation().getX()*0.5f+0.25f;
					if(col>=halfCol){
						leftPush+=(-bookEntity.getLocation().getZ()/3.0f)*1.5f*0.2f;
					}
					
					float yTranslate=row==0?0.8f:0.6f;
					// In the 2×2 grid the left column moves 0.3 left and the right column 0.2
					// right. For example, column 0 ends at X 0.91 − 0.9 = 0.01 and column 1 at
					// 1.71 + 0.9 = 2.61.
					if(shortAspectRatio){
						if(col==0){//Left Column
							leftPush-=0.2f;	
						}
						if(col==1){//Right Column
							leftPush+=0.2f;	
						}
						if(col==0){
							leftPush-=0.1f;	
						}
					}
					
					// In the 4×2 grid column 0 sits at X 1.21 − 2.7 = −1.49 and column 2 at 1.51 +
					// 0.9 = 2.41. The top row (row 1) sits at Y 0.6 + 1.15 = 1.75 and row 0 at Y
					// 0.8 − 1.35 = −0.55. Z is the book's Z minus BOOK_Z.
					entity.getLocation().set(leftPush+(((float)col*1.8f) - ((float)cardTableCols/2.0f*1.8f)+0.9f),yTranslate+(((float)row*2.5f) - ((float)cardTableRows/2.0f*1.8f)+0.45f),bookEntity.getLocation().getZ()-BOOK_Z);
					SpriteEntity countSpriteEntity=null;
					if(cardCount!=null){
						
						List<List<Text>> values = new ArrayList<List<Text>>();
						// Example: owned 3 with 1 in the deck shows "x 2". Unowned cards get no
						// sprite.
						values.add(new ArrayList<Text>(Arrays.asList(new Text[]{new Text("   x "+(cardCount-deckCardCount),uiContext.getTheme().getDarkLabelTextStyle(),true)})));
						countSpriteEntity = new SpriteEntity(
								new SpriteModel(
									card.getId()+"_count_value",
									graphicsContext.getTextProvider().getText(card.getId()+"_count_value", Text.parse(values), 150, 50, false, true, true),
									0), 
								0.2f, 
								false, 
								false);
						countSpriteEntity.getLocation().set(entity.getLocation());
						countSpriteEntity.getLocation().setZ(entity.getLocation().getZ()+0.02f);
						countSpriteEntity.getLocation().setY(entity.getLocation().getY()+0.95f);
						cardTileSpriteEntities.add(countSpriteEntity);
					}
					
					graphicsContext.getEngine().getPerspective().getUniverse().addEntity(entityLayer,entity);

					if(cardCount!=null){
						graphicsContext.getEngine().getPerspective().getUniverse().addEntity(entityLayer,countSpriteEntity);
					}
					
					entity.recalculateMatrix();
					
					col++;
					if(col>=cardTableCols){
						row--;
						col=0;
					}
				}
				
				// Runs after the page is final so that the loaded card memory matches the clamped
				// page.
				resetTransientCardMemory();
			}catch(Exception e){
				uiContext.onError(e);
			}
		}
		
		/**
		 * When transient card memory is in use, keeps loaded only the distinct deck cards plus the
		 * current page's cards: it unloads every other loaded id and then loads any kept card not
		 * yet loaded.
		 */
		private void resetTransientCardMemory() {
			if (!graphicsContext.usesTransientCardMemory()) {
				return;
			}
			
			List<Card> keepCards=new ArrayList<Card>();
			
			for(Card card:deckCards){
				if(keepCards.contains(card)){
					continue;
				}
				keepCards.add(card);
			}
			
			// Uses the same range formula as resetCards, after resetCards has clamped currentPage.
			int startIndex=currentPage*(cardTableCols*cardTableRows);
			int endIndex=startIndex+(cardTableCols*cardTableRows);
			for (int index = startIndex; index < endIndex; index++) {
				if(filteredCards.size()<=index){
					break;
				}
				if(index<0){
					continue;
				}
				Card card = filteredCards.get(index);
				if(keepCards.contains(card)){
					continue;
				}
				keepCards.add(card);
			}
			
			try{
				
				for(String card:graphicsContext.getTransientCardMemoryManager().getLoadedCards()){
					if(Utils.contains(keepCards, card)){
						continue;
					}
					graphicsContext.getTransientCardMemoryManager().unload(card);
				}
				
				Collection<String> loadedCards = graphicsContext.getTransientCardMemoryManager().getLoadedCards();
				for (Card card : keepCards) {
					
					if(loadedCards.contains(card.getId())){
						continue;
					}
					
					CardArt art=services.getAssetService().get(CardArt.class, card.getArt());
					
					graphicsContext.getTransientCardMemoryManager().load(card, art);
				}
			} catch (Exception e) {
				uiContext.onError(e);
			}
		}
		
		/**
		 * Orders type 4 cards after every other type. Otherwise it orders by cost, then tier, then
		 * id ignoring case. Example: a type 0 card costing 3 comes before a type 4 card costing 1;
		 * a type 2 costing 3 comes before a type 0 costing 5.
		 */
		private Comparator<Card> cardComparator=new Comparator<Card>(){
			@Override
			public int compare(Card first,Card second){
				if(first.getType()!=second.getType()){
					if(first.getType()==4){
						return 1;
					}
					if(second.getType()==4){
						return -1;
					}
				}
				int stat=Integer.compare(first.getCost(), second.getCost());
				if(stat==0){
					stat=Integer.compare(first.getTier(), second.getTier());
					if(stat==0){
						stat=first.getId().compareToIgnoreCase(second.getId());
					}
				}
				return stat;
			}
		};
		
		/**
		 * Removes the book, the card meshes and the count sprites (unloading their textures and
		 * ignoring failures), then all three layers. It also unloads all transient card memory
		 * when that is in use.
		 */
		@Override
		public void dispose(){
			graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer,bookEntity);
			for(MeshEntity entity:cardMeshEntities){
				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer, entity);
			}
			for(SpriteEntity entity:cardTileSpriteEntities){
				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(entityLayer, entity);
				try{
					graphicsContext.getTextureManager().unloadTexture(entity.getModel().getSprite().getCurrentTexture());
				}catch(Exception e){
					//Doesn't Matter
				}
			}
			cardMeshEntities.clear();
			graphicsContext.getEngine().getPerspective().getUniverse().removeLayer(entityLayer);
			graphicsContext.getEngine().getPerspective().getUniverse().removeLayer(expansionLayer);
			graphicsContext.getEngine().getPerspective().getUniverse().removeLayer(effectsLayer);
			if (graphicsContext.usesTransientCardMemory()) {
				try{
					graphicsContext.getTransientCardMemoryManager().unloadAll();
				}catch(Exception e){
					//Doesn't Matter
				}
			}
		}
		
		/**
		 * Assigned in initialise and read by the filter, rename and options handlers through the
		 * enclosing state.
		 */
		private Deck deck;
	}
}
