/*
 * Runs the main menu screen and its card pack flow: a 3D scene of book, chest and gem sprites in
 * engine layers, with a 2D overlay panel of menu buttons on top. MainScreenState.initialise
 * creates the layers and looping frame events, then calls renderUI to build the menu. Selecting
 * the chest calls openChest, which asks the account service for a pack and passes it to openPack;
 * openPack animates the cards out of the chest, and the continue button flies them into the book
 * before the menu is rebuilt or the screen navigates back. The flags openingPack, gettingPacks,
 * cardsShown, expanding and retracting are shared by every handler and decide how the overlay
 * routes hover, selection and scroll input. dispose removes the events, entities and layers that
 * initialise and renderUI added.
 */
package com.jalrilin.kd.client.ui.screen.main;

import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.purchase.CardPack;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.Engine;
import com.jalrilin.photon.EntityLayer;
import com.jalrilin.photon.FrameEngineEvent;
import com.jalrilin.photon.MeshEntity;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.MultiplierDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.mesh.MeshModel;
import com.jalrilin.photon.mesh.Surface;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.UISlider;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * Screen that holds only the two glow models; all per-visit state lives in the MainScreenState
 * instances that createState returns.
 */
public class MainScreen extends Screen
{

	/**
	 * Length in milliseconds of both the expand and the retract animation; each frame moves the
	 * card by distance * elapsed / 300, so after 150 ms the card is halfway along its path.
	 */
	private static final long CARD_EXPAND_TIMESPAN = 300l;
	/**
	 * Joined to the lower-cased play faction name to build the account item key whose purchase
	 * count is the number of unopened packs, so a faction named "Abc" gives
	 * "card-pack-standard-abc".
	 */
	private static final String CARD_PACK_ITEM_ID_PREFIX = "card-pack-standard-";
	/**
	 * Prefix plus lower-cased faction name plus one of the three suffixes below gives the order
	 * type passed to processPurchaseOrder and getPurchaseOrderPrice, for example
	 * "card-pack-standard-abc-x10" for the ten-pack offer.
	 */
	private static final String CARD_PACK_ORDER_TYPE_PREFIX = "card-pack-standard-";
	private static final String CARD_PACK_ORDER_TYPE_SUFFIX_SINGLE = "-x1";
	private static final String CARD_PACK_ORDER_TYPE_SUFFIX_TEN = "-x10";
	private static final String CARD_PACK_ORDER_TYPE_SUFFIX_HUNDRED = "-x100";

	/**
	 * Glow meshes drawn behind tier 2 and tier 3 cards; openPack reads them through
	 * MainScreen.this, so setup must have run before any pack is opened.
	 */
	private MeshModel glowEpicModel;
	private MeshModel glowMythicModel;

	public MainScreen() {
		super("main",true,0.5f);
	}

	@Override
	public void setup(final UIContext uiContext,final GraphicsContext graphicsContext,final Callback<Void> callback) {
		// The parent setup runs first; the two glow models then take their textures from the
		// graphics context's texture cache and reuse the shared card mesh, so each glow has the
		// same shape as the card it sits behind.
		super.setup(uiContext,graphicsContext,callback);

		this.glowEpicModel = new MeshModel("card-glow-epic",GraphicsUtils.CARD_MESH,graphicsContext.getTextureCache().get("resources/images/ui/card_glow_epic.png"),1f);
		this.glowMythicModel = new MeshModel("card-glow-mythic",GraphicsUtils.CARD_MESH,graphicsContext.getTextureCache().get("resources/images/ui/card_glow_mythic.png"),1f);

	}

	@Override
	public ScreenState createState() {
		// Each call returns a fresh state, so every navigation to this screen, including the ones
		// made to switch faction, starts with empty lists, cleared flags and new layers.
		return new MainScreenState();
	}

	/**
	 * Per-visit state of the main screen: the layers and entities it adds to the engine universe,
	 * the overlay UI, and the flags that move the screen between menu, purchase options, pack
	 * opening and card expansion.
	 */
	private class MainScreenState extends ScreenState
	{

		private ClientServices services;
		private UIContext uiContext;
		private GraphicsContext graphicsContext;
		private Engine<?> engine;
		private EntityLayer cardLayer;
		private EntityLayer expansionLayer;
		private EntityLayer gemLayer;
		private EntityLayer spriteLayer;
		private EntityLayer glowLayer;

		private EntityLayer effectsLayerBlurred;

		/**
		 * Replaced on every renderUI call; the old sprite is taken off the gem layer first so only
		 * one gem is ever on that layer.
		 */
		private SpriteEntity gemEntity;

		/**
		 * Swapped for an open-chest sprite at the same location by displayPurchaseOptions and
		 * openPack, and removed when the opened cards fly into the book.
		 */
		private SpriteEntity chestEntity;
		private SpriteEntity bookEntity;

		/**
		 * Created anew by each openPack; index i here matches index i of displayedCards, which
		 * selectCard relies on to pair a hit entity with its Card.
		 */
		private List<MeshEntity> cardEntities;
		private MeshEntity expandedCardEntity;
		private List<SpriteEntity> spriteEntities;
		/**
		 * Cards currently on cardLayer; dispose removes each from that layer, and the continue
		 * animation drops each card once it reaches the book.
		 */
		private List<MeshEntity> meshEntities;
		/**
		 * Glow meshes on glowLayer, one per tier 2 or 3 card that has landed; cleared when the
		 * continue button sends the cards away.
		 */
		private List<MeshEntity> glowEntities;
		/**
		 * Frame events that dispose must take off the engine; the looping effects stay for the
		 * life of the state, while card animations add themselves and remove themselves on expiry.
		 */
		private List<FrameEngineEvent> engineEvents;
		/**
		 * Pending timed events that reveal one card each; every event removes itself on expiry,
		 * and a click before all have fired drains the list at once.
		 */
		private List<TimedEngineEvent> cardDisplayEvents;
		private List<Card> displayedCards;
		private UIPanel traitListPanel;
		private MeshEntity expandedShadeEntity;
		private UIPanel overlayPanel;
		private UIButton packButton;
		private TextElement gemCountElement;
		private TextElement packCountElement;

		private UIButton bookButton;
		private UIButton continueButton;
		private UIPanel packPanel;
		private UIPanel decksPanel;
		/**
		 * Extra vertical offset read on every layout by the decks panel's Y provider; renderUI
		 * resets it to zero.
		 */
		private Reference<Float> bookPanelYOffset;

		/**
		 * Set when the last card has landed or the player clicks to skip; card hover, selection
		 * and the continue button depend on it.
		 */
		private boolean cardsShown;
		/**
		 * True while the purchase options are shown; the overlay then hands input to its default
		 * handling and keeps the gem count visible.
		 */
		private boolean gettingPacks;
		/**
		 * Set from the moment a pack request starts until the opened cards have reached the book;
		 * it locks faction paging and switches the overlay's input handling.
		 */
		private boolean openingPack;

		private String cardPackItemId;

		/**
		 * First initialise argument; when set, the screen was opened from elsewhere just to open
		 * or buy packs, and it navigates back to this screen name once the player runs out of
		 * packs or is done buying.
		 */
		private String returnScreen;

		/**
		 * Surfaces of one card mesh, loaded once; hit tests pair them with each card entity's
		 * model matrix rather than keeping surfaces per card.
		 */
		private List<Surface> cardSurfaces;

		/**
		 * True only during the 300 ms expand or retract animation; selection, hover and the
		 * continue button ignore input while either is set.
		 */
		private boolean expanding;
		private boolean retracting;

		/**
		 * Layout position the expanded card came from, so retractCard can fly it back to the same
		 * spot.
		 */
		private Vector3f expandedCardInitialLocation;

		/**
		 * Play faction read once in initialise; paging to another faction navigates to a new
		 * state, so this value stays fixed for the state's life.
		 */
		private int faction;

		/**
		 * Non-null from the start of an expansion until the retract animation ends; a click or
		 * continue press while it is set retracts the card.
		 */
		private Card expandedCard;

		public MainScreenState()
		{
			// The constructor loads the card surfaces once, before initialise, so hit testing
			// never has to build them during a frame.
			cardSurfaces = GraphicsUtils.createCardMesh().loadSurfaces();
		}

		/**
		 * Builds the screen in a fixed order: layers first, because the looping events and
		 * entities reference them; then the effect loops, the pack item id, the continue button,
		 * the overlay, the book sprite, renderUI, and last the handling of the return-screen
		 * argument, which may open a chest or show purchase options straight away.
		 */
		@Override
		public void initialise(	final ClientServices services,
								final GraphicsContext graphicsContext,
								final UIContext uiContext,
								final UIPanel panel,
								final UIFlowLayout layout,
								final String... arguments) throws Exception {
			this.uiContext = uiContext;
			this.graphicsContext = graphicsContext;
			this.engine = graphicsContext.getEngine();
			this.engineEvents = new ArrayList<FrameEngineEvent>();
			this.meshEntities = new ArrayList<MeshEntity>();
			this.glowEntities = new ArrayList<MeshEntity>();
			this.spriteEntities = new ArrayList<SpriteEntity>();
			this.services = services;

			// Each layer is added to the perspective's universe and gets fragment culling; the
			// glow layer also turns off depth writing and depth testing, so glows are drawn
			// without being hidden by depth and without hiding what follows.
			this.expansionLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer(5);
			this.expansionLayer.getProperties().setFragmentCullingEnabled(true);
			this.cardLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer(4);
			this.cardLayer.getProperties().setFragmentCullingEnabled(true);
			this.gemLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer(2,1f);
			this.gemLayer.getProperties().setFragmentCullingEnabled(true);
			this.spriteLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer(1);
			this.spriteLayer.getProperties().setFragmentCullingEnabled(true);
			this.effectsLayerBlurred = graphicsContext.getEngine().getPerspective().getUniverse().addLayer(3,10f,0.4f);
			this.effectsLayerBlurred.getProperties().setFragmentCullingEnabled(true);
			this.glowLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer(3,3.5f,1f,-0.5f);
			this.glowLayer.getProperties().setDepthWritingEnabled(false);
			this.glowLayer.getProperties().setDepthTestEnabled(false);
			this.glowLayer.getProperties().setFragmentCullingEnabled(true);

			// Add blur loop

			final Random random = new Random();
			// Flicker loop for the glow layer: countdown drops by each frame's delta, and once it
			// goes below zero it is reset to a random 100 to 299 ms, while blur intensity is set
			// to 1 and radius to 3.5, each moved by up to 0.05 in a random direction.
			this.engineEvents.add(graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(0) {

				long countdown = 0l;

				@Override
				public void onFrame(final long delta) {
					this.countdown -= delta;

					if(this.countdown < 0l)
					{
						// nextInt(200) gives 0 to 199, so a draw of 50 sets the next change 150 ms
						// away.
						this.countdown = random.nextInt(200) + 100;

						MainScreenState.this.glowLayer.getProperties().setBlurIntensity((random.nextFloat() * 0.05f * (random.nextBoolean() ? 1f : -1f)) + 1f);
						MainScreenState.this.glowLayer.getProperties().setBlurRadius((random.nextFloat() * 0.05f * (random.nextBoolean() ? 1f : -1f)) + 3.5f);

					}

				}

				@Override
				public void onExpiry() {
				}

			}));

			// Pulse loop: total climbs by the frame delta up to 2000 ms, then falls back to 0, and
			// the decay factor is total / 2000 * 0.6 - 0.6, which runs from -0.6 at 0 to 0 at
			// 2000; at total 1000 it is -0.3.
			this.engineEvents.add(graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(0) {

				float total = 0f;
				boolean up = true;

				@Override
				public void onFrame(final long delta) {
					this.total += (float)(this.up ? delta : -delta);
					MainScreenState.this.glowLayer.getProperties().setBlurDecayFactor(((total / 2000f) * 0.6f) - 0.6f);

					// The bounds are checked after the update, so total can overshoot 2000 or drop
					// below 0 by one frame's delta before the direction flips.
					if(this.total >= 2000f)
					{
						this.up = false;
					}

					if(this.total <= 0)
					{
						this.up = true;
					}

				}

				@Override
				public void onExpiry() {
				}

			}));

			// Setup card pack item type

			this.faction = services.getAccountService().getCurrentAccount().getPlayFaction();
			// Fixed for this state; openChest, the pack count label and the return decision all
			// read this key.
			this.cardPackItemId = CARD_PACK_ITEM_ID_PREFIX + Faction.FACTION_NAMES[this.faction].toLowerCase();

			// Build continue button

			continueButton = uiContext.getTheme().createMenuButton("main-continue",uiContext.getStringProvider().getString("menu_string__7") ,new Runnable() {

				@Override
				public void run() {

					if(MainScreenState.this.expanding || MainScreenState.this.retracting)
					{
						return;
					}

					if(MainScreenState.this.expandedCard != null)
					{
						retractCard();

						return;
					}

					// Taking the button off first means it cannot be pressed a second time while
					// the cards are in flight.
					MainScreenState.this.overlayPanel.removeComponent(MainScreenState.this.continueButton);

					MainScreenState.this.engine.recalculateDimensions();

					try {
						services.getAudioService().playSound("effect_whoosh");
					} catch (final Exception e) {}

					// The target is a copy of the book's location moved one unit along Z, so the
					// book sprite itself is not moved.
					final Vector3f deckPoint = new Vector3f(MainScreenState.this.bookEntity.getLocation());
					deckPoint.setZ(deckPoint.getZ() + 1f);

					// Transport cards

					for(final MeshEntity cardEntity : MainScreenState.this.cardEntities)
					{
						// Each card flies in a straight line from where it rests to the deck point
						// over 500 ms while its X rotation goes from 0 to pi/2; at 250 ms it is
						// halfway there and turned by pi/4.
						final Vector3f origin = new Vector3f(cardEntity.getLocation());
						final Vector3f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(deckPoint,origin));
						final float distance = PhotonUtils.getDistance(origin,deckPoint);

						MainScreenState.this.engineEvents.add(MainScreenState.this.engine.addEngineEvent(new FrameEngineEvent(500) {

							float elapsed;

							@Override
							public void onFrame(final long delta) {
								this.elapsed += delta;
								final float elapsedProportion = elapsed / 500f;
								cardEntity.getLocation().set(PhotonUtils.translateInDirection(origin,direction,distance * elapsedProportion));
								cardEntity.getRotation().setX(elapsedProportion * (float)(Math.PI / 2f));
								cardEntity.recalculateMatrix();
							}

							// When the flight ends, the event leaves engineEvents and the card
							// leaves both cardLayer and meshEntities, so dispose does not try to
							// remove it again.
							@Override
							public void onExpiry() {
								MainScreenState.this.engineEvents.remove(this);
								MainScreenState.this.engine.getPerspective().getUniverse().removeEntity(MainScreenState.this.cardLayer,cardEntity);
								MainScreenState.this.meshEntities.remove(cardEntity);
							}

						}));

					}

					// Remove glow entities

					for(final MeshEntity entity : MainScreenState.this.glowEntities)
					{
						// Glows are removed at once rather than flown with their cards, since they
						// are separate entities on glowLayer.
						MainScreenState.this.engine.getPerspective().getUniverse().removeEntity(MainScreenState.this.glowLayer,entity);
					}

					MainScreenState.this.glowEntities.clear();

					// A 500 ms event with no per-frame work, used as a timer that ends with the
					// card flights; on expiry it plays a sound, removes the open chest and clears
					// openingPack before the follow-up work on the next frame.
					MainScreenState.this.engineEvents.add(MainScreenState.this.engine.addEngineEvent(new FrameEngineEvent(500) {

						@Override
						public void onFrame(final long delta) {
							// Do nothing
						}

						@Override
						public void onExpiry() {
							try {
								services.getAudioService().playSound("effect_cards_in_book");
							} catch (final Exception e) {}

							graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(MainScreenState.this.spriteLayer,MainScreenState.this.chestEntity);
							spriteEntities.remove(MainScreenState.this.chestEntity);

							MainScreenState.this.openingPack = false;

							final FrameEngineEvent event = this;
							// The cleanup runs on the next frame: it drops this timer from
							// engineEvents, frees transient card memory if the context uses it,
							// and then decides where the player goes.
							graphicsContext.getEngine().runNextFrame(new Runnable() {

								@Override
								public void run() {
									MainScreenState.this.engineEvents.remove(event);

									if(graphicsContext.usesTransientCardMemory())
									{
										try {
											graphicsContext.getTransientCardMemoryManager().unloadAll();
										} catch (final Exception e) {}

									}

									// With packs left, or with no return screen, the menu is
									// rebuilt here; with 0 packs and a return screen, navigating
									// to MAIN with that argument runs initialise again with
									// arguments[0] set, and because the count is 0 it shows the
									// purchase options.
									if(services.getAccountService().getAccountItems().getPurchaseItemCount(MainScreenState.this.cardPackItemId) > 0 || MainScreenState.this.returnScreen == null)
									{
										// Render UI

										MainScreenState.this.renderUI();
									} else {
										// Return to previous screen

										uiContext.getNavigator().navigate(Screens.MAIN,MainScreenState.this.returnScreen);
									}

								}
							});
						}

					}));

				}
			});

			// Position comes from dimension providers rather than fixed numbers, so each
			// recalculateDimensions, including the one after a resize, places the button again.
			continueButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(this.engine,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
			continueButton.getY().setProvider(new FactorDimensionProvider(this.engine,3,0.02f,0f));

			// Build UI

			panel.addComponent(this.overlayPanel = new UIPanel() {

				@Override
				protected UIComponent onHover(final Vector2f point) {

					// Hide count labels unless the pack button is hovered

					if(!MainScreenState.this.gettingPacks && MainScreenState.this.gemCountElement != null)
					{
						MainScreenState.this.gemCountElement.setVisibleBounds(0f,0f,0f,0f);
					}

					if(MainScreenState.this.packCountElement != null)
					{
						MainScreenState.this.packCountElement.setVisibleBounds(0f,0f,0f,0f);
					}

					if(!openingPack)
					{

						if(gettingPacks)
						{
							return super.onHover(point);
						}

						// The book button is tested before the pack button, so where the two
						// overlap the book wins.
						if(bookButton != null && bookButton.containsPoint(point))
						{
							return bookButton;
						}

						if(MainScreenState.this.packButton.containsPoint(point))
						{

							// Only the middle of the pack button counts: 20 to 80 percent of its
							// width and height. For a button at x 100 with width 200, the point's
							// x must lie between 140 and 260.
							if(MainScreenState.this.packButton.getX().getValue() + (MainScreenState.this.packButton.getWidth().getValue() * 0.2f) <= point.getX()
									&& MainScreenState.this.packButton.getX().getValue() + (MainScreenState.this.packButton.getWidth().getValue() * 0.8f) >= point.getX()
									&& MainScreenState.this.packButton.getY().getValue() + (MainScreenState.this.packButton.getHeight().getValue() * 0.2f) <= point.getY()
									&& MainScreenState.this.packButton.getY().getValue() + (MainScreenState.this.packButton.getHeight().getValue() * 0.8f) >= point.getY())
							{

								if(MainScreenState.this.gemCountElement != null)
								{
									MainScreenState.this.gemCountElement.setVisibleBounds(0f,1f,0f,1f);
								}

								if(MainScreenState.this.packCountElement != null)
								{
									MainScreenState.this.packCountElement.setVisibleBounds(0f,1f,0f,1f);
								}

								uiContext.getCursor().set(1);

								return MainScreenState.this.packButton;

							}

						}

						return super.onHover(point);

					} else {

						// While a pack is open, UI components get the hover first; the cursor only
						// changes over cards once they are all shown and no card is expanded or
						// moving.
						final UIComponent hoveredComponent = super.onHover(point);

						if(hoveredComponent == null && MainScreenState.this.cardsShown && MainScreenState.this.expandedCard == null && !MainScreenState.this.expanding && !MainScreenState.this.retracting)
						{
							MainScreenState.this.hoverCard(point);
						}

						return hoveredComponent;

					}

				}

				// Same routing as onHover, except that a click inside the pack hotspot starts
				// openChest; while a pack is open, clicks first skip the reveal, then expand or
				// retract cards.
				@Override
				protected UIComponent onSelection(final Vector2f point,final boolean isTouch) {

					if(!openingPack)
					{
						if(gettingPacks)
						{
							return super.onSelection(point,isTouch);
						}

						if(bookButton != null && bookButton.containsPoint(point))
						{
							return bookButton;
						}

						if(MainScreenState.this.packButton.containsPoint(point))
						{

							if(MainScreenState.this.packButton.getX().getValue() + (MainScreenState.this.packButton.getWidth().getValue() * 0.2f) <= point.getX()
									&& MainScreenState.this.packButton.getX().getValue() + (MainScreenState.this.packButton.getWidth().getValue() * 0.8f) >= point.getX()
									&& MainScreenState.this.packButton.getY().getValue() + (MainScreenState.this.packButton.getHeight().getValue() * 0.2f) <= point.getY()
									&& MainScreenState.this.packButton.getY().getValue() + (MainScreenState.this.packButton.getHeight().getValue() * 0.8f) >= point.getY())
							{
								openChest();

								return MainScreenState.this.packButton;

							}

						}

						return super.onSelection(point,isTouch);

					}

					final UIComponent selectedComponent = super.onSelection(point,isTouch);

					if(selectedComponent != null)
					{
						return selectedComponent;
					}

					// A click during an expand or retract animation does nothing, so the expanded
					// card and its shade stay consistent.
					if(MainScreenState.this.expanding || MainScreenState.this.retracting)
					{
						return selectedComponent;
					}

					// Show cards

					if(!cardsShown)
					{
						// onCardsShown runs before the pending events are drained, so cardsShown
						// is already true when each event's expiry starts its card flight; those
						// flights are created with a 1 ms span and snap straight to their layout
						// positions.
						onCardsShown();

						// Remove screen show events

						while(!MainScreenState.this.cardDisplayEvents.isEmpty())
						{
							// Each drained event is taken off the engine and expired by hand; its
							// onExpiry removes it from cardDisplayEvents, which is what shrinks
							// the list and ends this loop.
							final TimedEngineEvent event = MainScreenState.this.cardDisplayEvents.get(0);
							MainScreenState.this.engine.removeEngineEvent(event);

							event.onExpiry();

						}

						return selectedComponent;

					}

					if(MainScreenState.this.expandedCard == null)
					{
						// No card currently expanded

						selectCard(point);
					} else {
						// Retract card

						retractCard();
					}

					return selectedComponent;

				}

				@Override
				protected boolean onScroll(final Vector2f point,final int scrollAmount) {

					if(openingPack)
					{
						return super.onScroll(point,scrollAmount);
					}

					// Faction ids run from 1 to FACTION_NAMES.length - 1 and index 0 is skipped.
					// With 5 names, scrolling up from 4 gives 5, which wraps to 1, and scrolling
					// down from 1 gives 0, which wraps to 4.
					int newFaction = services.getAccountService().getCurrentAccount().getPlayFaction() + (scrollAmount > 0 ? 1 : -1);

					if(newFaction == 0)
					{
						newFaction = Faction.FACTION_NAMES.length - 1;
					}

					if(newFaction >= Faction.FACTION_NAMES.length)
					{
						newFaction = 1;
					}

					services.getAccountService().getCurrentAccount().setPlayFaction(newFaction);

					// Navigating to MAIN again builds a new state, so the faction-specific
					// textures and the pack item id are all reloaded for the new faction.
					uiContext.getNavigator().navigate(Screens.MAIN);

					return true;
				}

			});

			// The book sprite is textured per faction and placed at the wide-screen position;
			// calculateAspectRatio moves it inward later on narrower screens.
			final String texturePrefix = Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase();

			final Texture bookTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/deck_book.tba");
			bookEntity = new SpriteEntity(new SpriteModel("book-sprite-model",bookTexture,-1f),2f,false,false);
			bookEntity.getLocation().set(-9.6f,-1.8f,-11f);

			engine.getPerspective().getUniverse().addEntity(spriteLayer,bookEntity);
			this.spriteEntities.add(bookEntity);

			// Bobbing loop for the book: distance moves toward +max or -max by max * delta / 1000,
			// so a full swing from -0.005 to 0.005 takes 2 seconds, and the sprite's Y is -1.8
			// plus distance * 0.03 * engine height; at height 1000 the offset stays within 0.15.
			this.engineEvents.add(this.engine.addEngineEvent(new FrameEngineEvent(0) {

				float distance;
				boolean up;
				float max = 0.005f;

				@Override
				public void onFrame(final long delta) {
					float diff = (max * ((float)delta / 1000f));

					if(!up)
					{
						diff = -diff;
					}

					this.distance = Math.max(-max,Math.min(max,this.distance + diff));
					MainScreenState.this.bookEntity.getLocation().setY(-1.8f + (distance * 0.03f * MainScreenState.this.engine.getHeight().getValue()));

					try {
						// decksPanel is assigned in renderUI; it is recalculated every frame so
						// the book button follows the moving sprite, and any exception here,
						// including one while it is unset, is ignored so the bobbing continues.
						decksPanel.recalculateDimensions(graphicsContext.getEngine());
					} catch (Exception e) {}

					if(this.distance >= max || this.distance <= -max)
					{
						// The XOR flips the direction once the clamped distance reaches either
						// bound; up starts false, so the first swing goes down.
						this.up ^= true;
					}

				}

				@Override
				public void onExpiry() {
					// Do nothing
				}

			}));

			// Build gem blur

			this.engineEvents.add(graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(0) {

				long elapsed = 0l;

				boolean up = true;

				@Override
				public void onFrame(final long delta) {

					if(this.up)
					{
						this.elapsed += delta;

						if(this.elapsed > 500l)
						{
							this.elapsed = 500l;
							this.up = !this.up;
						}

					} else {
						this.elapsed -= delta;

						if(this.elapsed <= 0l)
						{
							this.elapsed = 10l;
							this.up = !this.up;
						}

					}

					final float proportion = (float)this.elapsed / 500f;

					MainScreenState.this.gemLayer.getProperties().setBlurRadius(proportion * 4f);

				}

				@Override
				public void onExpiry() {
				}

			}));

			this.renderUI();

			// An argument means another screen sent the player here to use packs: with packs in
			// stock the chest opens at once, otherwise the purchase options are shown over the
			// menu renderUI has just built.
			if(arguments.length > 0)
			{
				this.returnScreen = arguments[0];

				if(services.getAccountService().getAccountItems().getPurchaseItemCount(cardPackItemId) > 0)
				{
					// Open chest

					openChest();

				} else {
					// Display purchase options

					displayPurchaseOptions();

				}

			}
		}

		/**
		 * A resize recalculates the layout and then moves the sprites for the new aspect ratio; a
		 * NullPointerException here, such as from a resize before the sprites exist, is ignored.
		 */
		@Override
		public void onViewResized() {

			try {
				graphicsContext.getEngine().recalculateDimensions();
				calculateAspectRatio();
			} catch (final NullPointerException e) {}

		}

		/**
		 * Below a width-to-height ratio of 1.75 the book, chest and gem move 2 units toward the
		 * centre: at 1600 by 1000 (1.6) the book sits at x -7.6, at 1920 by 1080 (about 1.78) at x
		 * -9.6.
		 */
		private void calculateAspectRatio()
		{

			try {
				final float aspectRatio = graphicsContext.getEngine().getWidth().getValue() / graphicsContext.getEngine().getHeight().getValue();

				if(aspectRatio < 1.75f)
				{
					bookEntity.getLocation().set(-7.6f,-1.8f,-11f);
					chestEntity.getLocation().set(7.6f,-1.8f,-11f);
					gemEntity.getLocation().set(4.8f,-2.7f,-10f);
				} else {
					bookEntity.getLocation().set(-9.6f,-1.8f,-11f);
					chestEntity.getLocation().set(9.6f,-1.8f,-11f);
					gemEntity.getLocation().set(6.8f,-2.7f,-10f);
				}

				// The layout is recalculated again because the pack panel, decks panel and count
				// labels take their X from providers built on these sprite locations.
				graphicsContext.getEngine().recalculateDimensions();
			} catch (final NullPointerException e) {}

		}

		/**
		 * Rebuilds the whole menu: it clears the overlay and purchase mode, adds new chest and gem
		 * sprites and their hit panels, sets the count labels, then shows any pending account
		 * messages and places the sprites for the current aspect ratio.
		 */
		private void renderUI()
		{

			if(gemEntity != null)
			{
				graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(MainScreenState.this.gemLayer,MainScreenState.this.gemEntity);
			}

			this.gettingPacks = false;

			// Read before the overlay is cleared; it picks the chest texture and the pack label
			// text below.
			final int packCount = services.getAccountService().getAccountItems().getPurchaseItemCount(this.cardPackItemId);

			try {
				this.overlayPanel.clear();

				final String texturePrefix = Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase();
				// The play faction's state is captured here so the book button later opens the
				// deck screen on that faction's play deck.
				final Account.FactionState factionState = services.getAccountService().getCurrentAccount().getFactionStates().get(services.getAccountService().getCurrentAccount().getPlayFaction());

				// Create (0,0) UIPanel to hold all UI elements

				final UIFlowLayout layout = new UIFlowLayout(1,0,4);
				final UIPanel panel = new UIPanel(layout);
				panel.getX().setProvider(new FactorDimensionProvider(this.engine,0,1f,0f));
				panel.getY().setProvider(new FactorDimensionProvider(this.engine,1,1f,0f));
				panel.getWidth().setProvider(new FactorDimensionProvider(this.engine,2,1f,0f));
				panel.getHeight().setProvider(new FactorDimensionProvider(this.engine,3,1f,0f));
				this.overlayPanel.addComponent(panel);

				// Add padding

				final FactorDimensionProvider paddingProvider = new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.02f,0f);
				panel.addComponent(new UIPadding(paddingProvider));

				// Create UIFlowLayout for panel to hold menu options

				final UIFlowLayout menuLayout = new UIFlowLayout(0,3,3);
				final UIPanel menuPanel = new UIPanel(menuLayout);

				// Set menu panel dimensions

				menuPanel.getHeight().setProvider(new FactorDimensionProvider(panel,3,0.1f,0f));

				// Add menu panel to primary panel

				panel.addComponent(menuPanel);

				// Create UIFlowLayout to hold cards panel

				final UIFlowLayout cardsLayout = new UIFlowLayout(0,3,3);
				final UIPanel cardsPanel = new UIPanel(cardsLayout);
				cardsPanel.getHeight().setProvider(new FactorDimensionProvider(panel,3,0.5f,0f));

				panel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.2f,0f)));

				// Add cards panel to primary panel

				panel.addComponent(cardsPanel);

				// Add button to menu panel

				menuPanel.addComponent(uiContext.getTheme().createMenuButton("main-campaign",uiContext.getStringProvider().getString("menu_string__0"),new Runnable() {

					@Override
					public void run() {
						uiContext.getNavigator().navigate(Screens.CAMPAIGN);
					}

				}));

				menuPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f,0f)));

				// Add button to menu panel

				menuPanel.addComponent(uiContext.getTheme().createMenuButton("main-match",uiContext.getStringProvider().getString("menu_string__1"),new Runnable() {

					@Override
					public void run() {
						// Match preparation is entered with one empty-string argument.
						uiContext.getNavigator().navigate(Screens.MATCH_PREPARATION,"");
					}

				}));

				menuPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f,0f)));

				// Add button to menu panel

				menuPanel.addComponent(uiContext.getTheme().createMenuButton("main-settings",uiContext.getStringProvider().getString("menu_string__2"),new Runnable() {

					@Override
					public void run() {
						// The settings dialog receives the play faction so its slider textures
						// match that faction's theme.
						displaySettingsDialog(uiContext,services.getAccountService().getCurrentAccount().getPlayFaction());
					}

				}));

				menuPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f,0f)));

				// Add button to menu panel

				menuPanel.addComponent(uiContext.getTheme().createMenuButton("main-friends",uiContext.getStringProvider().getString("menu_string__3"),new Runnable() {

					@Override
					public void run() {
						uiContext.getNavigator().navigate(Screens.FRIEND);
					}

				}));

				menuPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f,0f)));

				// Add button to menu panel

				menuPanel.addComponent(uiContext.getTheme().createMenuButton("main-logout",uiContext.getStringProvider().getString("menu_string__4"),new Runnable() {

					@Override
					public void run() {

						try {

							// Logging out needs a confirmation; once the logout call is made, both
							// its success and failure paths go to the login screen.
							uiContext.getTheme().displayConfirmationDialog(uiContext,"",uiContext.getStringProvider().getString("menu_string__61"),uiContext.getStringProvider().getString("menu_string__4"),uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {

								@Override
								public void run() {
									services.getAccountService().logout(new Callback<Void>() {

										@Override
										public void onSuccess(final Void value) {
											uiContext.getNavigator().navigate(Screens.LOGIN);
										}

										@Override
										public void onFailure(final Exception e) {
											uiContext.getNavigator().navigate(Screens.LOGIN);
										}

									},true);
								}

							});

						} catch(final Exception e) {
							uiContext.onError(e);
						}

					}

				}));

				// The card back between the page buttons shows the current play faction's card
				// back texture.
				final Element cardBack = new Element(graphicsContext.getTextureCache().get("resources/images/card_art_backs/card_back_" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + ".tba"));

				final UIFlowLayout cardPanelLayout = new UIFlowLayout(1,3,3);
				final UIPanel cardPanel = new UIPanel(cardPanelLayout) {

					@Override
					protected UIComponent onSelection(final Vector2f point,final boolean touch) {
						return super.onSelection(point,touch);
					}

				};
				cardPanel.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.5f,0f));

				cardsPanel.addComponent(cardPanel);

				cardBack.getWidth().setProvider(new FactorDimensionProvider(3,0.641f,0f));
				// Height is a share of the card panel, 0.9 on small physical screens and 0.7
				// otherwise, so the card back is larger where the screen is small.
				cardBack.getHeight().setProvider(new FactorDimensionProvider(cardPanel,3,uiContext.isSmallPhysicalScreen() ? 0.9f : 0.7f,0f));

				final FactorDimensionProvider leftPageButtonPaddingProvider = new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.02f,0f);
				// The left page button steps back one faction and wraps 1 to the last id, skipping
				// 0; it does nothing while a pack is open, so paging cannot interrupt the reveal.
				final UIButton leftPageButton = new UIButton(this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_left_rest.tba"),this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_left_hover.tba"),leftPageButtonPaddingProvider,new Runnable() {

					@Override
					public void run() {

						if(openingPack)
						{
							return;
						}

						int newFaction = services.getAccountService().getCurrentAccount().getPlayFaction() - 1;

						if(newFaction == 0)
						{
							newFaction = Faction.FACTION_NAMES.length - 1;
						}

						services.getAccountService().getCurrentAccount().setPlayFaction(newFaction);

						uiContext.getNavigator().navigate(Screens.MAIN);

					}
				});
				leftPageButton.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.07f : 0.05f,0f));
				leftPageButton.setCursorType(1);
				leftPageButton.getWidth().setProvider(new FactorDimensionProvider(3,0.823f,0f));

				final FactorDimensionProvider rightPageButtonPaddingProvider = new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.02f,0f);
				// The right page button steps forward and wraps the last id to 1: with 5 names,
				// faction 4 goes to 1.
				final UIButton rightPageButton = new UIButton(this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_right_rest.tba"),this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_right_hover.tba"),rightPageButtonPaddingProvider,new Runnable() {

					@Override
					public void run() {

						if(openingPack)
						{
							return;
						}

						int newFaction = services.getAccountService().getCurrentAccount().getPlayFaction() + 1;

						if(newFaction == Faction.FACTION_NAMES.length)
						{
							newFaction = 1;
						}

						services.getAccountService().getCurrentAccount().setPlayFaction(newFaction);

						uiContext.getNavigator().navigate(Screens.MAIN);

					}
				});
				rightPageButton.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.07f : 0.05f,0f));
				rightPageButton.setCursorType(1);
				rightPageButton.getWidth().setProvider(new FactorDimensionProvider(3,0.823f,0f));

				final UIPanel pageControlsPanel = new UIPanel(new UIFlowLayout(0,3,3));
				pageControlsPanel.addComponent(leftPageButton);
				pageControlsPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.01f,0f)));
				pageControlsPanel.addElement(cardBack);
				pageControlsPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.01f,0f)));
				pageControlsPanel.addComponent(rightPageButton);

				if(uiContext.isSmallPhysicalScreen())
				{
					// Add padding

					cardPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.2f,0f)));
				}

				cardPanel.addComponent(pageControlsPanel);

				// The toggle is labelled with the plural faction name looked up by the play
				// faction id, and clicking it advances the faction the same way as the right page
				// button.
				final UIButton cardToggleButton = uiContext.getTheme().createButton(uiContext.getTheme().getToggleButtonStyle(),"button-card-toggle",uiContext.getStringProvider().getString("faction_name_plural__" + services.getAccountService().getCurrentAccount().getPlayFaction()),new Runnable() {

					@Override
					public void run() {

						if(openingPack)
						{
							return;
						}

						int newFaction = services.getAccountService().getCurrentAccount().getPlayFaction() + 1;

						if(newFaction == Faction.FACTION_NAMES.length)
						{
							newFaction = 1;
						}

						services.getAccountService().getCurrentAccount().setPlayFaction(newFaction);

						uiContext.getNavigator().navigate(Screens.MAIN);

					}

				});

				if(uiContext.isSmallPhysicalScreen())
				{
					cardToggleButton.getHeight().setProvider(new MultiplierDimensionProvider(uiContext.getTheme().getToggleButtonStyle().getHeightProvider(),1.2f));
				}

				cardPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.23f : 0.2f,0f)));
				cardPanel.addComponent(cardToggleButton);

				// The highlighted closed-chest texture is used whenever at least one pack is
				// waiting.
				final String chestImageState = packCount == 0 ? "chest_closed" : "chest_closed_highlight";

				final Texture chestTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/" + chestImageState +  ".tba");
				// A new chest sprite is added on every call; it is registered in spriteEntities so
				// dispose can remove it.
				this.chestEntity = new SpriteEntity(new SpriteModel("chest-sprite-model",chestTexture,-1f),5f,false,false);
				this.chestEntity.getLocation().set(9.6f,-1.8f,-11);

				engine.getPerspective().getUniverse().addEntity(spriteLayer,this.chestEntity);
				this.spriteEntities.add(this.chestEntity);

				final UIFlowLayout packLayout = new UIFlowLayout(1,0,3);
				packPanel = new UIPanel(packLayout);
				// The pack panel's X is built from the chest location through the perspective, so
				// it follows the chest when calculateAspectRatio moves it.
				packPanel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),this.chestEntity.getLocation(),0),new FactorDimensionProvider(2,-0.5f,0f)}));
				packPanel.getY().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.7f,0f));

				this.overlayPanel.addComponent(packPanel);

				final Texture transparentTexture = graphicsContext.getTextureCache().get("resources/images/ui/transparent.tba");
				// The pack button is a transparent hotspot with an empty action; clicks on it are
				// handled by the overlay's onSelection, which only accepts its inner region.
				packButton = new UIButton(transparentTexture,transparentTexture,new FactorDimensionProvider(3,0f,0f),new Runnable() {

					@Override
					public void run() {
					}

				});
				packButton.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.6f,0f));
				packButton.getWidth().setProvider(new FactorDimensionProvider(3,1f,0f));

				packPanel.addComponent(packButton);

				final Texture gemTexture = graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/" + "gems.tba");
				gemEntity = new SpriteEntity(new SpriteModel("gems-sprite",gemTexture,-1f),1f,false,false);
				gemEntity.setTranslucency(0.9f);
				gemEntity.getLocation().set(6.8f,-2.7f,-10f);

				graphicsContext.getEngine().getPerspective().getUniverse().addEntity(gemLayer,gemEntity);

				// The gem count is read for the faction captured in initialise. At 0 or below, the
				// gem sprite's translucency is set to 0 and no count label is built.
				final int gemCount = services.getAccountService().getAccountItems().getGemCount(this.faction);

				if(gemCount <= 0)
				{
					gemEntity.setTranslucency(0f);
				} else {
					gemCountElement = new TextElement("label-gem-count",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(gemCount == 0 ? "" : String.valueOf(gemCount),new TextStyle(new Vector3f(0.8f,0.8f,0.8f),new Vector3f(0f,0f,0f),0.1,1.0,uiContext.getStringProvider().getLabelFontName(),1),true));
					gemCountElement.getX().setProvider(new SumDimensionProvider(true,new DimensionProvider[] {new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),this.gemEntity.getLocation(),0),new FactorDimensionProvider(2,0.5f,0f)}));
					gemCountElement.getY().setProvider(new SumDimensionProvider(true,new DimensionProvider[] {new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),this.gemEntity.getLocation(),1),new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.07f,0f)}));
					gemCountElement.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.03f,0f));
					gemCountElement.getWidth().setProvider(new FactorDimensionProvider(3,5f,0f));

					// Both count labels start with zero visible bounds; the overlay's onHover
					// widens them only while the pack hotspot is hovered.
					gemCountElement.setVisibleBounds(0f,0f,0f,0f);

					this.overlayPanel.addElement(gemCountElement);
				}

				// The label text depends on the pack count: 0 uses one string key, 1 gives "1 "
				// plus a second key, and any other count, such as 7, gives "7 " plus a third key.
				packCountElement = new TextElement("label-pack-count",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(packCount == 0 ? uiContext.getStringProvider().getString("menu_string__58") : (packCount == 1 ? ("1 " + uiContext.getStringProvider().getString("menu_string__59")) : (packCount + " " + uiContext.getStringProvider().getString("menu_string__60"))),new TextStyle(new Vector3f(0.8f,0.8f,0.8f),new Vector3f(0f,0f,0f),0.1,1.0,uiContext.getStringProvider().getLabelFontName(),1),true));
				packCountElement.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),this.gemEntity.getLocation(),0),new FactorDimensionProvider(2,1.4f,0f)}));
				packCountElement.getY().setProvider(new SumDimensionProvider(true,new DimensionProvider[] {new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),this.gemEntity.getLocation(),1),new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.04f,0f)}));
				packCountElement.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.03f,0f));
				packCountElement.getWidth().setProvider(new FactorDimensionProvider(3,5f,0f));

				packCountElement.setVisibleBounds(0f,0f,0f,0f);

				this.overlayPanel.addElement(packCountElement);

				this.gemLayer.getProperties().setBlurIntensity(0.2f);

				bookPanelYOffset = Reference.create(0f);

				decksPanel = new UIPanel(new UIFlowLayout(1,0,3));
				this.decksPanel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new WorldPointDimensionProvider(graphicsContext.getEngine().getPerspective(),this.bookEntity.getLocation(),0),new FactorDimensionProvider(2,-0.5f,0f)}));
				// The decks panel's Y adds bookPanelYOffset to an engine-based share through an
				// inline provider, so changing the reference moves the panel on the next layout.
				this.decksPanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.55f,0f),new DimensionProvider() {

					@Override
					public float provideDimension(final Dimensional dimensional) {
						return bookPanelYOffset.getValue();
					}

				}}));

				this.overlayPanel.addComponent(this.decksPanel);

				// The book button plays a sound and opens the deck screen with the faction id and
				// that faction's play deck as string arguments.
				bookButton = new UIButton(transparentTexture,transparentTexture,new FactorDimensionProvider(3,0f,0f),new Runnable() {

					@Override
					public void run() {

						try {
							services.getAudioService().playSound("effect_open_book");
						} catch (final Exception e) {}

						uiContext.getNavigator().navigate(Screens.DECK,String.valueOf(services.getAccountService().getCurrentAccount().getPlayFaction()),String.valueOf(factionState.getPlayDeck()));

					}

				});
				this.bookButton.setCursorType(1);
				this.bookButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.25f,0f));
				this.bookButton.getWidth().setProvider(new FactorDimensionProvider(3,1.0f,0f));

				this.decksPanel.addComponent(bookButton);


			} catch(final Throwable e) {
				uiContext.onError(new Exception(e));
			}

			this.graphicsContext.getEngine().recalculateDimensions();

			// Show messages

			List<AccountMessage> accountMessages = new ArrayList<AccountMessage>(services.getAccountService().getAccountMessages());
			services.getAccountService().getAccountMessages().clear();

			for(final AccountMessage message : accountMessages)
			{
				this.displayMessageDialog(message);
			}

			// Placement runs last, once the chest and gem sprites it moves have been created.
			this.calculateAspectRatio();

		}

		/**
		 * Opens a dialog with the message localized for the current locale and a continue button
		 * that closes it; the dialog is returned so callers can add close listeners, as account
		 * deletion does.
		 */
		private UIDialog displayMessageDialog(final AccountMessage accountMessage)
		{
			final UIDialog dialog = this.uiContext.createDialog();
			final UIPanel holder = new UIPanel();
			dialog.addComponent(holder);

			final UIFlowLayout panelLayout = new UIFlowLayout(1,3,3);
			final UIBorderedPanel panel = new UIBorderedPanel(panelLayout,this.uiContext.getTheme().getStandardBorderedPanelTheme());
			panel.setPaddedByBorder(false);

			panel.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,this.uiContext.isSmallPhysicalScreen() ? 0.5f : 0.25f,0f));
			panel.getWidth().setProvider(new FactorDimensionProvider(3,3f,0f));
			dialog.addComponent(panel);

			try {
				panel.addElement(this.uiContext.getTheme().createLabel("message-label",accountMessage.getLocalizedMessage(uiContext.getStringProvider().getLocale()),true,this.uiContext.isSmallPhysicalScreen() ? 1.7f : 1f));

				// Build close button

				final UIFlowLayout closeLayout = new UIFlowLayout(0,3,3);
				final UIPanel closePanel = new UIPanel(closeLayout);
				closePanel.getX().setProvider(new FactorDimensionProvider(panel,0,1f,0f));
				// The close panel sits below the bordered panel, shifted by the theme's border
				// offset taken as a share of the engine's dimensions.
				closePanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(panel,1,1f,0f),new FactorDimensionProvider(this.graphicsContext.getEngine(),3,this.uiContext.getTheme().getBorderPanelOffset(),0f)}));
				closePanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,1f,0f));

				holder.addComponent(closePanel);

				closePanel.addComponent(this.uiContext.getTheme().createMenuButton("continue",this.uiContext.getStringProvider().getString("menu_string__7"),new Runnable() {

					@Override
					public void run() {
						dialog.remove();
					}
				}));

			} catch(final Exception e) {
				uiContext.onError(e);
			}

			return dialog;
		}

		/**
		 * openingPack is set before the request, so paging and menu input are locked while the
		 * loader dialog is up; every failure path clears it again.
		 */
		private void openChest()
		{
			try {
				this.openingPack = true;

				final UIDialog loaderDialog = uiContext.getTheme().createLoaderDialog();

				// Get pack

				this.services.getAccountService().openCardPack(this.cardPackItemId,new Callback<CardPack>() {

					@Override
					public void onSuccess(final CardPack cardPack) {
						loaderDialog.remove();

						// On success the local pack count drops by one to match the opened pack,
						// so the return decision and the next label see the new count without a
						// reload.
						MainScreenState.this.services.getAccountService().getAccountItems().setPurchaseItemCount(MainScreenState.this.cardPackItemId,MainScreenState.this.services.getAccountService().getAccountItems().getPurchaseItemCount(MainScreenState.this.cardPackItemId) - 1);

						openPack(cardPack);

					}

					@Override
					public void onFailure(final Exception e) {
						MainScreenState.this.openingPack = false;
						loaderDialog.remove();

						// A failure whose message contains the no-packs phrase, in any letter
						// case, shows the purchase options; any other failure is reported as an
						// error.
						if(e.getMessage() != null && e.getMessage().toLowerCase().contains("you do not have any of these card packs"))
						{
							displayPurchaseOptions();
						} else {
							uiContext.onError(e);
						}

					}

				});

			} catch (final Exception e) {
				this.openingPack = false;
				uiContext.onError(e);
			}

		}

		/**
		 * Builds the settings dialog; its close listener saves the settings, so every slider or
		 * check box change here is written when the dialog closes.
		 */
		private void displaySettingsDialog(final UIContext uiContext,final int faction)
		{
			final UIDialog dialog = uiContext.createDialog();
			dialog.addCloseListener(new Runnable() {

				@Override
				public void run() {
					uiContext.getSettings().save();
				}

			});

			final UIPanel holder = new UIPanel();
			dialog.addComponent(holder);

			final FactorDimensionProvider panelPaddingProvider = new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.005f,0f);
			final UIFlowLayout panelLayout = new UIFlowLayout(1,3,3,panelPaddingProvider);
			final UIBorderedPanel panel = new UIBorderedPanel(panelLayout,uiContext.getTheme().getStandardBorderedPanelTheme());
			panel.setPaddedByBorder(false);

			panel.getHeight().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.6f : 0.38f,0f));
			panel.getWidth().setProvider(new FactorDimensionProvider(3,2f,0f));
			dialog.addComponent(panel);

			try {
				final Texture backgroundTexture = MainScreenState.this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[faction].toLowerCase() + "/slider_background.tba");
				final Texture foregroundTexture = MainScreenState.this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[faction].toLowerCase() + "/slider_foreground.tba");
				final Texture handleRestTexture = MainScreenState.this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[faction].toLowerCase() + "/slider_handle_rest.tba");
				final Texture handleHoverTexture = MainScreenState.this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[faction].toLowerCase() + "/slider_handle_hover.tba");

				// Build music slider

				final UISlider musicSlider = new UISlider(backgroundTexture,foregroundTexture,handleRestTexture,handleHoverTexture,0.0382f,1.2f,0.75f,uiContext.getSettings().getMusicVolume() / 100f,new UISlider.Listener() {

					@Override
					public void onValueChanged(final float value) {
						// The slider value from 0 to 1 becomes a whole volume from 0 to 100 by
						// truncation and clamping: 0.456 gives 45 and 1.02 gives 100.
						uiContext.getSettings().setMusicVolume(Math.max(0,Math.min(100,(int)(value * 100f))));
					}

				});
				musicSlider.getHeight().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.07f : 0.04f,0f));
				musicSlider.getWidth().setProvider(new FactorDimensionProvider(3,12.36f,0f));

				final TextElement musicLabel = uiContext.getTheme().createLabel("settings-music",uiContext.getStringProvider().getString("menu_string__42"),true,uiContext.isSmallPhysicalScreen() ? 2f : 1f);
				panel.addElement(musicLabel);
				panel.addComponent(musicSlider);

				// Add padding

				panel.addComponent(new UIPadding(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.getTheme().getDeckScreenFilterPanelShift(),0f)));

				// Build sound slider

				final UISlider soundSlider = new UISlider(backgroundTexture,foregroundTexture,handleRestTexture,handleHoverTexture,0.0382f,1.2f,0.75f,uiContext.getSettings().getSoundVolume() / 100f,new UISlider.Listener() {

					long lastSoundPlayed;

					@Override
					public void onValueChanged(final float value) {
						uiContext.getSettings().setSoundVolume(Math.max(0,Math.min(100,(int)(value * 100f))));

						// While the sound slider is dragged, a sample plays at most once every 300
						// ms, so the player hears the new volume without a burst of overlapping
						// sounds.
						if(System.currentTimeMillis() - lastSoundPlayed > 300l)
						{
							lastSoundPlayed = System.currentTimeMillis();

							// Play sound

							try {
								services.getAudioService().playSound("combat_magic_1");
							} catch (final Exception e) {
								e.printStackTrace();
							}

						}

					}

				});
				soundSlider.getHeight().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.07f : 0.04f,0f));
				soundSlider.getWidth().setProvider(new FactorDimensionProvider(3,12.36f,0f));

				final TextElement soundLabel = uiContext.getTheme().createLabel("settings-sound",uiContext.getStringProvider().getString("menu_string__43"),true,uiContext.isSmallPhysicalScreen() ? 2f : 1f);
				panel.addElement(soundLabel);
				panel.addComponent(soundSlider);

				// Build toggle settings

				final UIPanel togglesPanel = new UIPanel(new UIFlowLayout(0,0,3));
				togglesPanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,1f,0f));
				panel.addComponent(new UIPadding(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.07f : 0.03f,0f)));
				panel.addComponent(togglesPanel);

				// Build tips check

				final UICheckBox tipsCheckBox = uiContext.getTheme().createCheckBox(uiContext.getSettings().areTipsEnabled());
				// The check box callbacks write the tips setting straight away; it is saved when
				// the dialog closes.
				tipsCheckBox.setOnCleared(new Runnable() {

					@Override
					public void run() {
						uiContext.getSettings().setTipsEnabled(false);
					}

				});
				tipsCheckBox.setOnChecked(new Runnable() {

					@Override
					public void run() {
						uiContext.getSettings().setTipsEnabled(true);
					}

				});

				final UIPanel tipsPanel = new UIPanel(new UIFlowLayout(0,0,3));
				tipsPanel.getHeight().setProvider(new FactorDimensionProvider(tipsCheckBox,3,1f,0f));
				tipsPanel.getWidth().setProvider(new FactorDimensionProvider(togglesPanel,2,0.37f,0f));
				tipsPanel.addComponent(new UIPadding(new FactorDimensionProvider(panel,3,0.4f,0f)));
				tipsPanel.addComponent(tipsCheckBox);
				tipsPanel.addComponent(new UIPadding(new FactorDimensionProvider(panel,3,0.01f,0f)));
				tipsPanel.addElement(uiContext.getTheme().createLabel("tips-check",uiContext.getStringProvider().getString("menu_string__44"),false,uiContext.isSmallPhysicalScreen() ? 1.8f : 1f));

				togglesPanel.addComponent(tipsPanel);

				// The window mode row is only built when the settings report window mode as
				// supported.
				if(uiContext.getSettings().windowModeSupported())
				{
					// Build window mode check

					final UICheckBox windowCheckBox = uiContext.getTheme().createCheckBox(uiContext.getSettings().isWindowMode());
					windowCheckBox.setOnCleared(new Runnable() {

						@Override
						public void run() {
							uiContext.getSettings().setWindowMode(false);
						}

					});
					windowCheckBox.setOnChecked(new Runnable() {

						@Override
						public void run() {
							uiContext.getSettings().setWindowMode(true);
						}

					});

					final UIPanel windowPanel = new UIPanel(new UIFlowLayout(0,0,3));
					windowPanel.getHeight().setProvider(new FactorDimensionProvider(windowCheckBox,3,1f,0f));
					windowPanel.getWidth().setProvider(new FactorDimensionProvider(togglesPanel,2,0.37f,0f));
					windowPanel.addComponent(new UIPadding(new FactorDimensionProvider(panel,3,0.4f,0f)));
					windowPanel.addComponent(windowCheckBox);
					windowPanel.addComponent(new UIPadding(new FactorDimensionProvider(panel,3,0.01f,0f)));
					windowPanel.addElement(uiContext.getTheme().createLabel("window-check",uiContext.getStringProvider().getString("menu_string__45"),false));

					togglesPanel.addComponent(windowPanel);

				}

				// Build close button

				final UIFlowLayout closeLayout = new UIFlowLayout(0,3,3);
				final UIPanel closePanel = new UIPanel(closeLayout);
				closePanel.getX().setProvider(new FactorDimensionProvider(panel,0,1f,0f));
				closePanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(panel,1,1f,0f),new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.getTheme().getBorderPanelOffset(),0f)}));
				closePanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,1f,0f));

				holder.addComponent(closePanel);

				closePanel.addComponent(this.uiContext.getTheme().createMenuButton("continue",this.uiContext.getStringProvider().getString("menu_string__7"),new Runnable() {

					@Override
					public void run() {
						dialog.remove();
					}
				}));

				closePanel.addComponent(new UIPadding(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.03f,0f)));

				// The account and community buttons close this dialog before opening their own, so
				// only one dialog is open at a time.
				closePanel.addComponent(this.uiContext.getTheme().createMenuButton("account",this.uiContext.getStringProvider().getString("menu_string__46"),new Runnable() {

					@Override
					public void run() {

						dialog.remove();

						displayAccountDialog();

					}
				}));

				closePanel.addComponent(new UIPadding(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.03f,0f)));

				// Build community button

				closePanel.addComponent(this.uiContext.getTheme().createMenuButton("community",this.uiContext.getStringProvider().getString("menu_string__138"),new Runnable() {

					@Override
					public void run() {

						dialog.remove();

						displayCommunityDialog();

					}
				}));

			} catch(final Exception e) {
				uiContext.onError(e);
			}

		}

		/**
		 * Builds a dialog with one clickable icon row per community entry; each icon opens its
		 * link through the UI context and closes the dialog.
		 */
		private void displayCommunityDialog()
		{

			try {
				final UIDialog dialog = uiContext.createDialog();
				final UIPanel holder = new UIPanel();
				dialog.addComponent(holder);

				final FactorDimensionProvider panelPaddingProvider = new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.05f : 0.005f,0f);
				final UIFlowLayout panelLayout = new UIFlowLayout(1,3,0,panelPaddingProvider);
				final UIBorderedPanel panel = new UIBorderedPanel(panelLayout,uiContext.getTheme().getStandardBorderedPanelTheme());
				panel.setPaddedByBorder(false);

				panel.getHeight().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.6f : 0.4f,0f));
				panel.getWidth().setProvider(new FactorDimensionProvider(3,1.6f,0f));
				dialog.addComponent(panel);

				// Create community panel

				final FactorDimensionProvider communityIconPadding = new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f,0f);
				final FactorDimensionProvider communityTextPadding = new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.02f,0f);

				// Entries of id, label key and link
				final String[] communityDetails = new String[] {"discord","menu_string__139","https://chat.example/invite","twitter","menu_string__140","https://social.example/profile","discuss","menu_string__141","https://forum.example/discussions/"};
				final float labelScale = this.uiContext.isSmallPhysicalScreen() ? 1.5f : 1f;

				// Entries are read three at a time, so the array length must be a multiple of 3;
				// the nine entries give three rows.
				for(int i = 0;i < communityDetails.length;i+=3)
				{

					final String communityId = communityDetails[i];
					final String labelKey = communityDetails[i+1];
					final String url = communityDetails[i+2];

					// The icon texture path is "sm_" plus the entry id, and the label id uses the
					// same id.
					final Texture communityTexture = this.graphicsContext.getTextureCache().get("resources/images/ui/sm_" + communityId + ".tba");
					final UIButton communityButton = new UIButton(communityTexture,communityTexture,new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.025f,0f),new Runnable() {

						@Override
						public void run() {
							uiContext.openUrl(url);
							dialog.remove();
						}

					});
					communityButton.setCursorType(1);
					communityButton.getWidth().setProvider(new FactorDimensionProvider(3,1f,0f));
					// labelScale also sizes the icon: on small screens the height factor is 0.05 *
					// 1.5 = 0.075.
					communityButton.getHeight().setProvider(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f * labelScale,0f));

					final UIPanel communityPanel = new UIPanel(new UIFlowLayout(0,0,3));
					communityPanel.addComponent(new UIPadding(communityIconPadding));
					communityPanel.addComponent(communityButton);
					communityPanel.addComponent(new UIPadding(communityTextPadding));
					communityPanel.addElement(uiContext.getTheme().createLabel("label-sm-" + communityId,uiContext.getStringProvider().getString(labelKey),false,labelScale));
					communityPanel.getWidth().setProvider(new FactorDimensionProvider(6,1f,0f));
					communityPanel.getHeight().setProvider(new FactorDimensionProvider(7,1f,0f));
					panel.addComponent(communityPanel);

					// Add padding

					panel.addComponent(new UIPadding(communityTextPadding));
				}

				// Build close button

				final UIFlowLayout closeLayout = new UIFlowLayout(0,3,3);
				final UIPanel closePanel = new UIPanel(closeLayout);
				closePanel.getX().setProvider(new FactorDimensionProvider(panel,0,1f,0f));
				closePanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(panel,1,1f,0f),new FactorDimensionProvider(this.graphicsContext.getEngine(),3,this.uiContext.getTheme().getBorderPanelOffset(),0f)}));
				closePanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,1f,0f));

				holder.addComponent(closePanel);

				closePanel.addComponent(this.uiContext.getTheme().createMenuButton("continue",this.uiContext.getStringProvider().getString("menu_string__7"),new Runnable() {

					@Override
					public void run() {
						dialog.remove();
					}
				}));

				// The layout is recalculated once all rows and the close panel are added, so the
				// dialog is sized with every row in place.
				this.graphicsContext.getEngine().recalculateDimensions();

			} catch(final Exception e) {
				uiContext.onError(e);
			}

		}

		/**
		 * Builds the account dialog: alias and id on the left, actions on the right, namely
		 * requesting a linking code and, where the UI context supports it, deleting the account.
		 */
		private void displayAccountDialog()
		{
			final UIDialog dialog = uiContext.createDialog();
			dialog.addCloseListener(new Runnable() {

				@Override
				public void run() {
					uiContext.getSettings().save();
				}

			});

			final UIPanel holder = new UIPanel();
			dialog.addComponent(holder);

			final FactorDimensionProvider panelPaddingProvider = new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.005f,0f);
			final UIFlowLayout panelLayout = new UIFlowLayout(1,3,3,panelPaddingProvider);
			final UIBorderedPanel panel = new UIBorderedPanel(panelLayout,uiContext.getTheme().getStandardBorderedPanelTheme());
			panel.setPaddedByBorder(false);

			panel.getHeight().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen() ? 0.6f : 0.4f,0f));
			panel.getWidth().setProvider(new FactorDimensionProvider(3,2f,0f));
			dialog.addComponent(panel);

			try {

				// Build options panel

				final UIPanel optionsPanel = new UIPanel(new UIFlowLayout(1,3,3));
				optionsPanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,0.4f,0f));

				optionsPanel.addComponent(uiContext.getTheme().createButton(uiContext.getTheme().getTextTitleStyle(),"button-linking-code",uiContext.getStringProvider().getString("menu_string__49"),new Runnable() {

					@Override
					public void run() {

						try {
							final UIDialog loadingDialog = uiContext.getTheme().createLoaderDialog();

							services.getAccountService().generateLinkingCode(new Callback<String>() {

								@Override
								public void onSuccess(final String linkingCode) {
									loadingDialog.remove();

									try {
										// Show linking code

										optionsPanel.clear();

										final TextElement label = uiContext.getTheme().createLabel("label-linking-code",uiContext.getStringProvider().getString("menu_string__50"),true,uiContext.isSmallPhysicalScreen() ? 2f : 1.2f);
										optionsPanel.addElement(label);
										optionsPanel.addElement(uiContext.getTheme().createLabel("field-linking-code",linkingCode,true,uiContext.getTheme().getDefaultFieldTextStyle(),uiContext.isSmallPhysicalScreen() ? 2f : 1.2f));
										optionsPanel.addComponent(new UIPadding(new FactorDimensionProvider(label,3,2f,0f)));

										optionsPanel.addComponent(new UIPadding(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.03f,0f)));

										graphicsContext.getEngine().recalculateDimensions();

									} catch (final Exception e) {
										uiContext.onError(e);
									}

								}

								@Override
								public void onFailure(final Exception e) {
									loadingDialog.remove();

									uiContext.onError(e);
								}

							});

						} catch (final Exception e) {
							uiContext.onError(e);
						}

					}

				}));

				// Deleting takes three steps: a detailed warning dialog, a second confirmation,
				// then the delete request under a loader dialog.
				if(uiContext.isAccountDeletionSupported())
				{
					optionsPanel.addComponent(uiContext.getTheme().createButton(uiContext.getTheme().getTextTitleStyle(),"button-delete-account",uiContext.getStringProvider().getString("menu_string__79"),new Runnable() {

						@Override
						public void run() {

							try {
								final UIDialog confirmationDialog = uiContext.createDialog();

								final UIPanel confirmationHolder = new UIPanel();
								confirmationDialog.addComponent(confirmationHolder);

								final UIFlowLayout confirmationLayout = new UIFlowLayout(1,3,3,new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.005f,0f));
								final UIBorderedPanel confirmationPanel = new UIBorderedPanel(confirmationLayout,uiContext.getTheme().getStandardBorderedPanelTheme());
								confirmationPanel.setPaddedByBorder(false);
								confirmationPanel.getHeight().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.7f,0f));
								confirmationPanel.getWidth().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),2,0.7f,0f));
								confirmationDialog.addComponent(confirmationPanel);

								// Build title panel

								final UIFlowLayout titleLayout = new UIFlowLayout(0,3,3);
								final UIPanel titlePanel = new UIPanel(titleLayout);
								titlePanel.getX().setProvider(new FactorDimensionProvider(confirmationPanel,0,1f,0f));
								// The title panel's Y adds the panel's Y, the panel's height and
								// the negated border offset, which puts the title at the top edge
								// of the confirmation panel.
								titlePanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(confirmationPanel,1,1f,0f),new FactorDimensionProvider(confirmationPanel,3,1f,0f),new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,-uiContext.getTheme().getBorderPanelOffset(),0f)}));
								titlePanel.getWidth().setProvider(new FactorDimensionProvider(confirmationPanel,2,1f,0f));

								confirmationHolder.addComponent(titlePanel);

								titlePanel.addComponent(uiContext.getTheme().createDecoratedPanel(uiContext.getTheme().getTextTitleStyle(),uiContext.getTheme().createLabel("confirmation-title","ARE YOU SURE?",true,uiContext.isSmallPhysicalScreen() ? 2f : 1f)));

								// Build message panel

								final TextElement confirmationMessage = uiContext.getTheme().createLabel("confirmation-message","Are you sure you want to delete your account?\n\nDeleting your account cannot be undone. All your data will be deleted immediately.\n\nYou will lose all your progress,\nall purchased items, all cards, and all other data.\n\nYou will not receive a refund for items purchased.\n\nDo you still want to delete your account?",true,!uiContext.isSmallPhysicalScreen() ? 1.3f : 2f);
								confirmationPanel.addElement(confirmationMessage);

								// Build confirmation panel

								final UIFlowLayout confirmLayout = new UIFlowLayout(0,3,3);
								final UIPanel confirmPanel = new UIPanel(confirmLayout);
								confirmPanel.getX().setProvider(new FactorDimensionProvider(confirmationPanel,0,1f,0f));
								confirmPanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(confirmationPanel,1,1f,0f),new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.getTheme().getBorderPanelOffset(),0f)}));
								confirmPanel.getWidth().setProvider(new FactorDimensionProvider(confirmationPanel,2,1f,0f));

								confirmationHolder.addComponent(confirmPanel);

								confirmPanel.addComponent(uiContext.getTheme().createMenuButton("cancel",uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {

									@Override
									public void run() {
										confirmationDialog.remove();
									}

								}));

								confirmPanel.addComponent(new UIPadding(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.02f,0f)));

								confirmPanel.addComponent(uiContext.getTheme().createMenuButton("confirm",uiContext.getStringProvider().getString("menu_string__79"),new Runnable() {

									@Override
									public void run() {
										confirmationDialog.remove();

										// Get final confirmation

										try {

											uiContext.getTheme().displayConfirmationDialog(uiContext,"ARE YOU CERTAIN?",(uiContext.isTouchScreen() ? "Tap" : "Click") + " 'DELETE' to delete your account.","DELETE","Cancel",new Runnable() {

												@Override
												public void run() {

													try {
														final UIDialog loadingDialog = uiContext.getTheme().createLoaderDialog();
														services.getAccountService().deleteAccount(new Callback<Void>() {

															@Override
															public void onSuccess(final Void value) {
																loadingDialog.remove();

																// Show final message

																try {

																	// After a successful deletion the final message
																	// dialog is shown, and its close listener logs out
																	// of the session with both callbacks empty.
																	displayMessageDialog(new AccountMessage("Your account has been deleted.",new Attributes<String>())).addCloseListener(new Runnable() {

																		@Override
																		public void run() {

																			// Log out of session

																			services.getAccountService().logout(new Callback<Void>() {

																				@Override
																				public void onSuccess(final Void value) {
																					// Do nothing
																				}

																				@Override
																				public void onFailure(final Exception e) {
																					// Do nothing
																				}

																			},false);

																		}

																	});

																} catch (final Exception e) {
																	uiContext.onError(e);
																}

															}

															@Override
															public void onFailure(final Exception e) {
																loadingDialog.remove();

																uiContext.onError(e);
															}

														});

													} catch (final Exception e) {
														uiContext.onError(e);
													}

												}

											});

										} catch (final Exception e) {
											uiContext.onError(e);
										}

									}

								}));

							} catch (final Exception e) {
								uiContext.onError(e);
							}

						}

					}));

				}

				final UIFlowLayout detailsLayout = new UIFlowLayout(1,3,0);
				final UIPanel detailsPanel = new UIPanel(detailsLayout);
				detailsPanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,0.4f,0f));

				final UIFlowLayout detailsHolderLayout = new UIFlowLayout(0,3,3);
				final UIPanel detailsHolderPanel = new UIPanel(detailsHolderLayout);
				detailsHolderPanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,1f,0f));

				panel.addComponent(detailsHolderPanel);
				detailsHolderPanel.addComponent(detailsPanel);
				detailsHolderPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.05f,0f)));
				detailsHolderPanel.addComponent(optionsPanel);

				// Build labels

				detailsPanel.addElement(this.uiContext.getTheme().createLabel("label-account-alias",this.uiContext.getStringProvider().getString("menu_string__47"),true,this.uiContext.isSmallPhysicalScreen() ? 2f : 1.2f));
				detailsPanel.addElement(this.uiContext.getTheme().createLabel("field-account-alias",services.getAccountService().getCurrentAccount().getAlias(),true,this.uiContext.getTheme().getDefaultFieldTextStyle(),this.uiContext.isSmallPhysicalScreen() ? 2f : 1.2f));
				detailsPanel.addComponent(new UIPadding(new FactorDimensionProvider(this.graphicsContext.getEngine(),3,0.03f,0f)));
				detailsPanel.addElement(this.uiContext.getTheme().createLabel("label-account-id",this.uiContext.getStringProvider().getString("menu_string__48"),true,this.uiContext.isSmallPhysicalScreen() ? 2f : 1.2f));
				detailsPanel.addElement(this.uiContext.getTheme().createLabel("field-account-id",services.getAccountService().getCurrentAccount().getId(),true,this.uiContext.getTheme().getDefaultFieldTextStyle(),this.uiContext.isSmallPhysicalScreen() ? 2f : 1.2f));

				// Build close button

				final UIFlowLayout closeLayout = new UIFlowLayout(0,3,3);
				final UIPanel closePanel = new UIPanel(closeLayout);
				closePanel.getX().setProvider(new FactorDimensionProvider(panel,0,1f,0f));
				closePanel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(panel,1,1f,0f),new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,uiContext.getTheme().getBorderPanelOffset(),0f)}));
				closePanel.getWidth().setProvider(new FactorDimensionProvider(panel,2,1f,0f));

				holder.addComponent(closePanel);

				closePanel.addComponent(this.uiContext.getTheme().createMenuButton("continue",this.uiContext.getStringProvider().getString("menu_string__7"),new Runnable() {

					@Override
					public void run() {
						dialog.remove();
					}
				}));

				this.graphicsContext.getEngine().recalculateDimensions();

			} catch(final Exception e) {
				uiContext.onError(e);
			}

		}

		/**
		 * Switches the screen to purchase mode: it sets gettingPacks, clears the overlay, keeps
		 * the gem count fully visible, removes the book sprite from its layer, swaps in an open
		 * chest, and lays out three offers and a continue button.
		 */
		private void displayPurchaseOptions()
		{

			try {
				services.getAudioService().playSound("effect_purchase_options");
			} catch (final Exception e) {}

			final String texturePrefix = Faction.FACTION_NAMES[this.faction].toLowerCase();
			// Order type ids are built from the faction captured in initialise, for example prefix
			// + "abc" + "-x1" for a faction named "Abc".
			final String cardPackPurchaseTypeSingle = MainScreen.CARD_PACK_ORDER_TYPE_PREFIX + texturePrefix + MainScreen.CARD_PACK_ORDER_TYPE_SUFFIX_SINGLE;
			final String cardPackPurchaseTypeTenId = MainScreen.CARD_PACK_ORDER_TYPE_PREFIX + texturePrefix + MainScreen.CARD_PACK_ORDER_TYPE_SUFFIX_TEN;
			final String cardPackPurchaseTypeHundredId = MainScreen.CARD_PACK_ORDER_TYPE_PREFIX + texturePrefix + MainScreen.CARD_PACK_ORDER_TYPE_SUFFIX_HUNDRED;

			this.gettingPacks = true;

			// Remove UI

			this.overlayPanel.clear();

			if(this.gemCountElement != null)
			{
				this.gemCountElement.setVisibleBounds(0f,1f,0f,1f);
				this.overlayPanel.addElement(this.gemCountElement);
			}

			// The book sprite leaves the layer but stays in spriteEntities, so dispose still tries
			// to remove it.
			graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(spriteLayer,MainScreenState.this.bookEntity);

			// Add open chest

			final Vector3f chestLocation = this.chestEntity.getLocation();

			// The old chest's location vector is kept and copied onto the new open-chest sprite
			// before the old one is removed, so the swap does not move the chest.
			graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(spriteLayer,MainScreenState.this.chestEntity);
			spriteEntities.remove(MainScreenState.this.chestEntity);

			this.chestEntity = new SpriteEntity(new SpriteModel("chest-sprite-model",graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/" + "chest_open.tba"),-1f),5,false,false);
			this.chestEntity.getLocation().set(chestLocation);

			graphicsContext.getEngine().getPerspective().getUniverse().addEntity(spriteLayer,this.chestEntity);
			spriteEntities.add(this.chestEntity);

			final TextStyle textStyle = new TextStyle(new Vector3f(1f,1f,1f),new Vector3f(0f,0f,0f),0.1f,1.0,this.uiContext.getStringProvider().getLabelFontName(),1);

			try {
				// Add single pack scroll

				final Element singleScroll = new Element(this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/scroll.tba"));

				singleScroll.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.2f,0f));
				singleScroll.getWidth().setProvider(new FactorDimensionProvider(3,1f,0f));
				singleScroll.getX().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0f));
				singleScroll.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.25f,0f));

				this.overlayPanel.addElement(singleScroll);

				// Add label shade

				final Element singleShade = new Element(this.graphicsContext.getTextureCache().get("resources/images/ui/label_shade.tba"));
				singleShade.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.07f,0f));
				singleShade.getWidth().setProvider(new FactorDimensionProvider(3,8f,0f));
				// Each shade is centred on its scroll through a sum of the scroll's X, half the
				// scroll's width and minus half the shade's own width, then lowered by an
				// engine-based share.
				singleShade.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(singleScroll,0,1f,0f),new FactorDimensionProvider(singleScroll,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				singleShade.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(singleScroll,1,1f,0f),new FactorDimensionProvider(singleScroll,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-0.08f,0f)}));
				this.overlayPanel.addElement(singleShade);

				// Add label

				final TextElement singlePackLabel = uiContext.getTheme().createLabel("count-label-1",uiContext.getStringProvider().getString("menu_string__12"),true,textStyle);
				singlePackLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.04f,0f));
				singlePackLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(singleShade,0,1f,0f),new FactorDimensionProvider(singleShade,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				singlePackLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(singleShade,1,1f,0f),new FactorDimensionProvider(singleShade,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f)}));
				this.overlayPanel.addElement(singlePackLabel);

				// Add purchase button

				final UIButton singlePurchaseButton = uiContext.getTheme().createMenuButton("purchase-1",uiContext.getStringProvider().getString("menu_string__11"),new Runnable() {

					@Override
					public void run() {

						// The single-pack offer is paid in gems: with fewer than 100 for this
						// faction, for example 99, an error built from a faction-specific key and
						// a second key is shown and no confirmation appears.
						if(MainScreenState.this.services.getAccountService().getAccountItems().getGemCount(MainScreenState.this.faction) < 100)
						{
							uiContext.onError(new Exception(uiContext.getStringProvider().getString("menu_string__72_faction_" + MainScreenState.this.faction) + "\n" + uiContext.getStringProvider().getString("menu_string__80")));

							return;
						}

						try {

							uiContext.getTheme().displayConfirmationDialog(uiContext,"",uiContext.getStringProvider().getString("menu_string__73_faction_" + MainScreenState.this.faction),uiContext.getStringProvider().getString("menu_string__9"),uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {

								@Override
								public void run() {

									try {
										final UIDialog dialog = uiContext.getTheme().createLoaderDialog();

										// Process purchase

										services.getAccountService().processPurchaseOrder(cardPackPurchaseTypeSingle,new Callback<Void>() {

											@Override
											public void onSuccess(final Void value) {

												dialog.remove();

												try {
													services.getAudioService().playSound("effect_purchase_" + texturePrefix + "_1");
												} catch (final Exception e) {}

												MainScreenState.this.onPurchaseComplete(singleScroll,1);

											}

											@Override
											public void onFailure(final Exception e) {
												dialog.remove();

												uiContext.onError(e);
											}

										});

									} catch (final Exception e) {
										uiContext.onError(e);
									}

								}

							});

						} catch(final Exception e) {
							uiContext.onError(e);
						}

					}

				});
				singlePurchaseButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(singleScroll,0,1f,0f),new FactorDimensionProvider(singleScroll,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				singlePurchaseButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(singleScroll,1,1f,0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-0.1f,0f)}));

				this.overlayPanel.addComponent(singlePurchaseButton);

				// Add ten scroll

				final Element tenScroll = new Element(this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/scroll.tba"));

				tenScroll.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.2f,0f));
				tenScroll.getWidth().setProvider(new FactorDimensionProvider(3,1f,0f));
				tenScroll.getX().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.3f,0f));
				// The ten and hundred scrolls take their Y from the single scroll, so all three
				// offers share one row.
				tenScroll.getY().setProvider(new FactorDimensionProvider(singleScroll,1,1f,0f));

				this.overlayPanel.addElement(tenScroll);

				// Add label shade

				final Element tenShade = new Element(this.graphicsContext.getTextureCache().get("resources/images/ui/label_shade.tba"));
				tenShade.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.07f,0f));
				tenShade.getWidth().setProvider(new FactorDimensionProvider(3,8f,0f));
				tenShade.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(tenScroll,0,1f,0f),new FactorDimensionProvider(tenScroll,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				tenShade.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(tenScroll,1,1f,0f),new FactorDimensionProvider(tenScroll,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-0.08f,0f)}));
				this.overlayPanel.addElement(tenShade);

				// Add label

				final TextElement tenPackLabel = uiContext.getTheme().createLabel("count-label-10",uiContext.getStringProvider().getString("menu_string__13"),true,textStyle);
				tenPackLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.04f,0f));
				tenPackLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(tenShade,0,1f,0f),new FactorDimensionProvider(tenShade,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				tenPackLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(tenShade,1,1f,0f),new FactorDimensionProvider(tenShade,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f)}));
				this.overlayPanel.addElement(tenPackLabel);

				// Add purchase button

				final UIButton tenPurchaseButton = uiContext.getTheme().createMenuButton("purchase-10",this.services.getAccountService().getPurchaseOrderPrice(cardPackPurchaseTypeTenId),new Runnable() {

					@Override
					public void run() {

						try {

							// A local-login account is asked to sign in to the platform instead of
							// buying, and no purchase order is sent.
							if(services.getAccountService().isLocalLoginType())
							{
								uiContext.getTheme().displayConfirmationDialog(uiContext,"",uiContext.getStringProvider().getString("menu_string__135"),uiContext.getStringProvider().getString("menu_string__9"),uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {

									@Override
									public void run() {
										uiContext.getNavigator().navigate(Screens.PLATFORM_SIGNIN);
									}

								});

								return;
							}

							final UIDialog dialog = uiContext.getTheme().createLoaderDialog();

							// Process purchase

							services.getAccountService().processPurchaseOrder(cardPackPurchaseTypeTenId,new Callback<Void>() {

								@Override
								public void onSuccess(final Void value) {

									dialog.remove();

									try {
										services.getAudioService().playSound("effect_purchase_" + texturePrefix + "_10");
									} catch (final Exception e) {}

									MainScreenState.this.onPurchaseComplete(singleScroll,1);

								}

								@Override
								public void onFailure(final Exception e) {
									dialog.remove();

									uiContext.onError(e);
								}

							});

						} catch (final Exception e) {
							uiContext.onError(e);
						}

					}

				});
				tenPurchaseButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(tenScroll,0,1f,0f),new FactorDimensionProvider(tenScroll,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				tenPurchaseButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(tenScroll,1,1f,0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-0.1f,0f)}));

				this.overlayPanel.addComponent(tenPurchaseButton);

				// Add hundred scroll

				final Element hundredScroll = new Element(this.graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/scroll.tba"));

				hundredScroll.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.2f,0f));
				hundredScroll.getWidth().setProvider(new FactorDimensionProvider(3,1f,0f));
				hundredScroll.getX().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.1f,0f));
				hundredScroll.getY().setProvider(new FactorDimensionProvider(singleScroll,1,1f,0f));

				this.overlayPanel.addElement(hundredScroll);

				// Add label shade

				final Element hundredShade = new Element(this.graphicsContext.getTextureCache().get("resources/images/ui/label_shade.tba"));
				hundredShade.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.07f,0f));
				hundredShade.getWidth().setProvider(new FactorDimensionProvider(3,8f,0f));
				hundredShade.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(hundredScroll,0,1f,0f),new FactorDimensionProvider(hundredScroll,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				hundredShade.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(hundredScroll,1,1f,0f),new FactorDimensionProvider(hundredScroll,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-0.08f,0f)}));
				this.overlayPanel.addElement(hundredShade);

				// Add label

				final TextElement hundredPackLabel = uiContext.getTheme().createLabel("count-label-100",uiContext.getStringProvider().getString("menu_string__14"),true,textStyle);
				hundredPackLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.04f,0f));
				hundredPackLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(hundredShade,0,1f,0f),new FactorDimensionProvider(hundredShade,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				hundredPackLabel.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(hundredShade,1,1f,0f),new FactorDimensionProvider(hundredShade,3,0.5f,0f),new FactorDimensionProvider(3,-0.5f,0f)}));
				this.overlayPanel.addElement(hundredPackLabel);

				// Add purchase button

				final UIButton hundredPurchaseButton = uiContext.getTheme().createMenuButton("purchase-100",services.getAccountService().getPurchaseOrderPrice(cardPackPurchaseTypeHundredId),new Runnable() {

					@Override
					public void run() {

						try {

							if(services.getAccountService().isLocalLoginType())
							{
								uiContext.getTheme().displayConfirmationDialog(uiContext,"",uiContext.getStringProvider().getString("menu_string__135"),uiContext.getStringProvider().getString("menu_string__9"),uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {

									@Override
									public void run() {
										uiContext.getNavigator().navigate(Screens.PLATFORM_SIGNIN);
									}

								});

								return;
							}

							final UIDialog dialog = uiContext.getTheme().createLoaderDialog();

							// Process purchase

							services.getAccountService().processPurchaseOrder(cardPackPurchaseTypeHundredId,new Callback<Void>() {

								@Override
								public void onSuccess(final Void value) {

									dialog.remove();

									try {
										services.getAudioService().playSound("effect_purchase_" + texturePrefix + "_100");
									} catch (final Exception e) {}

									MainScreenState.this.onPurchaseComplete(singleScroll,1);

								}

								@Override
								public void onFailure(final Exception e) {
									dialog.remove();

									uiContext.onError(e);
								}

							});

						} catch (final Exception e) {
							uiContext.onError(e);
						}

					}

				});
				hundredPurchaseButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(hundredScroll,0,1f,0f),new FactorDimensionProvider(hundredScroll,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
				hundredPurchaseButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(hundredScroll,1,1f,0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-0.1f,0f)}));

				this.overlayPanel.addComponent(hundredPurchaseButton);

				// Add continue button

				final UIButton continueButton = uiContext.getTheme().createMenuButton("purchase-continue",uiContext.getStringProvider().getString("menu_string__7"),new Runnable() {

					@Override
					public void run() {

						// Continue goes back to the screen named by returnScreen when one was
						// given, otherwise it rebuilds this screen.
						if(MainScreenState.this.returnScreen != null)
						{
							uiContext.getNavigator().navigate(Screens.getScreen(MainScreenState.this.returnScreen));
						} else {
							uiContext.getNavigator().navigate(Screens.MAIN);
						}

					}
				});
				continueButton.getX().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.75f,0f));
				continueButton.getY().setProvider(new FactorDimensionProvider(hundredPurchaseButton,1,1f,0f));

				this.overlayPanel.addComponent(continueButton);

			} catch (final Exception e) {
				uiContext.onError(e);
			}

			this.engine.recalculateDimensions();

		}

		/**
		 * Plays the purchase animation: the overlay keeps only the given scroll, which rises,
		 * rests, turns into a world sprite that flies into the chest, and then the screen
		 * navigates on.
		 */
		private void onPurchaseComplete(final Element scrollElement,final int packCount)
		{
			// Remove purchase options

			this.overlayPanel.clear();

			// Add scroll

			this.overlayPanel.addElement(scrollElement);

			final String texturePrefix = Faction.FACTION_NAMES[this.faction].toLowerCase();

			// Perform scroll animation

			graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(2000) {

				float y = 0.25f;

				@Override
				public void onFrame(final long delta) {
					// y gains 0.25 per second over the 2000 ms event, from 0.25 up to 0.75; after
					// 1000 ms it is 0.5.
					this.y += ((float)delta / 2000f) * 0.5f;
					scrollElement.getY().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,this.y,0f));
					MainScreenState.this.graphicsContext.getEngine().recalculateDimensions();
				}

				@Override
				public void onExpiry() {

					scrollElement.getY().setProvider(new FactorDimensionProvider(MainScreenState.this.graphicsContext.getEngine(),3,0.75f,0f));
					MainScreenState.this.graphicsContext.getEngine().recalculateDimensions();

					// A 500 ms timed event makes the pause between the scroll's rise and its
					// flight.
					MainScreenState.this.graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent(500,1) {

						@Override
						public void onInvocation() {
							// Do nothing
						}

						@Override
						public void onExpiry() {

							try {
								services.getAudioService().playSound("effect_scroll_open_" + texturePrefix);
							} catch (final Exception e) {}

							MainScreenState.this.overlayPanel.removeElement(scrollElement);

							// Project scroll into world

							Vector3f scrollPoint = new Vector3f(PhotonUtils.getWorldPoint(new Vector2f(scrollElement.getX().getValue(),scrollElement.getY().getValue()),MainScreenState.this.graphicsContext.getEngine().getPerspective()));
							// The scroll's screen point becomes a world point, which is then moved
							// along the direction between it and the camera eye by the negated
							// chest Z, 11 units with the chest at z -11.
							scrollPoint = PhotonUtils.translateInDirection(scrollPoint,PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(scrollPoint,MainScreenState.this.graphicsContext.getCamera().getEyePosition())),-MainScreenState.this.chestEntity.getLocation().getZ());
							final Vector3f origin = new Vector3f(scrollPoint);

							// Animate to chest

							try {
								final SpriteEntity energyEntity = new SpriteEntity(new SpriteModel("book-sprite-model",scrollElement.getSprite().getCurrentTexture(),-1f),1f,false,false);
								energyEntity.getLocation().set(origin);

								MainScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse().addEntity(MainScreenState.this.effectsLayerBlurred,energyEntity);

								// Move energy entity to chest

								final Vector3f destination = MainScreenState.this.chestEntity.getLocation();
								// The flight stops 0.1 short of the chest: totalDistance grows by
								// distance * delta / 300, reaching the full distance over the 300
								// ms event.
								final float distance = PhotonUtils.getDistance(origin,destination) - 0.1f;
								final Vector3f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(destination,origin));

								MainScreenState.this.graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent((long)300) {

									float totalDistance;

									@Override
									public void onFrame(final long delta) {
										this.totalDistance += (distance * ((float)delta / 300f));
										energyEntity.getLocation().set(PhotonUtils.translateInDirection(origin,direction,this.totalDistance));
									}

									@Override
									public void onExpiry() {

										// Remove scroll

										MainScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(MainScreenState.this.effectsLayerBlurred,energyEntity);

										// Move on to next action

										if(MainScreenState.this.services.getAccountService().getAccountItems().getPurchaseItemCount(cardPackItemId) == 1 && MainScreenState.this.returnScreen != null)
										{
											uiContext.getNavigator().navigate(Screens.MAIN,MainScreenState.this.returnScreen);
										} else {
											uiContext.getNavigator().navigate(Screens.MAIN);
										}

									}

								});
							} catch (final Exception e) {
								uiContext.onError(e);
							}

						}

					});

				}

			});

		}

		/**
		 * Opens a received pack: card art may be preloaded, the overlay is cleared, the chest is
		 * opened, and each card is created and set to appear one second after the last, flying
		 * from the chest to a two-row grid.
		 */
		private void openPack(final CardPack cardPack)
		{

			// Preload cards

			if(graphicsContext.usesTransientCardMemory())
			{
				// With transient card memory each card and its art are loaded first; a failure is
				// reported, and the cards are still built below.
				try {
					for(final String cardId : cardPack.getCards())
					{
						final Card card = services.getAssetService().get(Card.class,cardId);
						final CardArt art = services.getAssetService().get(CardArt.class,card.getArt());
						graphicsContext.getTransientCardMemoryManager().load(card,art);
					}

				} catch (final Exception e) {
					uiContext.onError(e);
				}

			}

			final String texturePrefix = Faction.FACTION_NAMES[this.faction].toLowerCase();

			try {
				services.getAudioService().playSound("effect_open_pack_" + texturePrefix);
			} catch (final Exception e) {}

			// Remove UI

			this.overlayPanel.clear();

			this.openingPack = true;
			this.cardsShown = false;
			// A fresh list each time, so events from a previous pack cannot be drained by a click
			// on this one.
			this.cardDisplayEvents = new ArrayList<TimedEngineEvent>();

			final Universe universe = this.engine.getPerspective().getUniverse();

			// Add open chest

			final Vector3f chestLocation = this.chestEntity.getLocation();

			universe.removeEntity(this.spriteLayer,this.chestEntity);
			this.spriteEntities.remove(this.chestEntity);

			this.chestEntity = new SpriteEntity(new SpriteModel("chest-sprite-model",graphicsContext.getTextureCache().get("resources/images/ui/theme/" + texturePrefix + "/" + "chest_open.tba"),-1f),5,false,false);
			this.chestEntity.getLocation().set(chestLocation);

			universe.addEntity(this.spriteLayer,this.chestEntity);
			spriteEntities.add(this.chestEntity);

			this.engine.recalculateDimensions();

			try {
				this.cardEntities = new ArrayList<MeshEntity>();
				this.displayedCards = new ArrayList<Card>();

				// Flag whether an epic or better card was found

				boolean epicCardFound = false;

				// Add cards

				int i = 0;
				// Card i is shown after time = 1 + 1000 * i ms, so the third card (i = 2) appears
				// at 2001 ms.
				long time = 1;

				for(final String cardId : cardPack.getCards())
				{
					final Card card = services.getAssetService().get(Card.class,cardId);
					final CardArt art = services.getAssetService().get(CardArt.class,card.getArt());
					final CardArtTemplate template = services.getAssetService().get(CardArtTemplate.class,art.getTemplate());

					// Build card

					final MeshEntity cardEntity = createCardEntity(this.graphicsContext,card,art,template);
					// Tier 2 or higher counts as epic here, and the glow sound at the end is
					// played only if such a card was found.
					epicCardFound = card.getTier() > 1 ? true : epicCardFound;

					this.cardEntities.add(cardEntity);
					this.displayedCards.add(card);

					// Animate entity moving from chest to card layout position

					final int x = i >= 3 ? i - 3 : i;
					final int y = i >= 3 ? 0 : 1;

					final float xLocation = -1.7f + (x * 1.7f);
					final float yLocation = -1.15f + (y * 2.3f);

					final int cardIndex = i;

					// Each reveal is a one-shot timed event; its expiry starts the card's flight,
					// so skipping the reveal only has to expire these events early.
					this.cardDisplayEvents.add(this.engine.addEngineEvent(new TimedEngineEvent(time,time,1) {

						@Override
						public void onInvocation() {
							// Do nothing
						}

						@Override
						public void onExpiry() {

							try {
								services.getAudioService().playSound("effect_draw_card");
							} catch (final Exception e) {}

							MainScreenState.this.cardDisplayEvents.remove(this);

							// Cards start one unit above the chest and aim 0.3 above their grid
							// spot at z 1; the scale is reset to 1 here, replacing the 1.1 set by
							// createCardEntity.
							final Vector3f origin = new Vector3f(MainScreenState.this.chestEntity.getLocation());
							origin.setY(origin.getY() + 1f);

							final Vector3f target = new Vector3f(xLocation,yLocation + 0.3f,1f);
							final Vector3f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(target,origin));

							final float distance = PhotonUtils.getDistance(origin,target);

							// Set up card

							cardEntity.getLocation().set(origin);
							cardEntity.getScale().set(1f,1f,1f);
							cardEntity.getRotation().setX((float)(Math.PI/2f));
							cardEntity.recalculateMatrix();

							MainScreenState.this.engine.getPerspective().getUniverse().addEntity(MainScreenState.this.cardLayer,cardEntity);
							MainScreenState.this.meshEntities.add(cardEntity);

							// Animate card

							MainScreenState.this.engineEvents.add(MainScreenState.this.engine.addEngineEvent(new FrameEngineEvent(MainScreenState.this.cardsShown ? 1 : 500) {

								float elapsed;
								boolean completed;

								@Override
								public void onFrame(final long delta) {

									// After a skip, onFrame calls onExpiry itself and takes the
									// event off the engine on the next frame; the completed flag
									// keeps the engine's later expiry call from placing the card
									// or adding its glow twice.
									if(MainScreenState.this.cardsShown)
									{
										onExpiry();

										final FrameEngineEvent event = this;

										MainScreenState.this.engine.runNextFrame(new Runnable() {

											@Override
											public void run() {
												MainScreenState.this.engine.removeEngineEvent(event);
											}

										});

										return;
									}

									this.elapsed += delta;

									final float elapsedProportion = this.elapsed / 500f;

									cardEntity.getLocation().set(PhotonUtils.translateInDirection(origin,direction,distance * elapsedProportion));
									// X rotation goes from pi/2 to 0 over the flight, (0.25 - p *
									// 0.25) * 2pi; at p = 0.5 it is pi/4.
									cardEntity.getRotation().setX(((0.25f - (elapsedProportion * 0.25f)) * (float)(Math.PI*2f)));
									cardEntity.recalculateMatrix();

								}

								@Override
								public void onExpiry() {

									if(!this.completed)
									{
										this.completed = true;

										MainScreenState.this.engineEvents.remove(this);

										cardEntity.getLocation().set(target);
										cardEntity.getRotation().setX(0f);
										cardEntity.recalculateMatrix();

										if(card.getTier() > 1)
										{
											// Tier 3 cards get the mythic glow and tier 2 the epic
											// glow; the glow copies the card's pose and sits
											// 0.00001 behind it on Z.
											final MeshEntity glowEntity = new MeshEntity(card.getTier() == 3 ? MainScreen.this.glowMythicModel : MainScreen.this.glowEpicModel,false,false);
											glowEntity.getLocation().set(cardEntity.getLocation());
											glowEntity.getLocation().setZ(glowEntity.getLocation().getZ() - 0.00001f);
											glowEntity.getScale().set(cardEntity.getScale());
											glowEntity.getRotation().set(cardEntity.getRotation());
											glowEntity.recalculateMatrix();

											MainScreenState.this.engine.getPerspective().getUniverse().addEntity(MainScreenState.this.glowLayer,glowEntity);
											MainScreenState.this.glowEntities.add(glowEntity);

										}

										// The last card to land announces that all cards are
										// shown, unless a click already did so.
										if(!MainScreenState.this.cardsShown && cardIndex == cardPack.getCards().size() - 1)
										{
											onCardsShown();
										}

									}

								}

							}));

						}

					})	);

					time += 1000;
					i++;

				}

				if(!epicCardFound)
				{
					return;
				}

			} catch(final Exception e) {
				uiContext.onError(e);

				return;
			}

			try {
				services.getAudioService().playSound("effect_card_glow");
			} catch (final Exception e) {}

		}

		/**
		 * Marks the reveal as finished and shows the continue button; it is called by the last
		 * card's landing or by a click that skips the reveal.
		 */
		private void onCardsShown()
		{
			this.cardsShown = true;

			// Display next button

			this.overlayPanel.addComponent(this.continueButton);

			this.engine.recalculateDimensions();

		}

		/**
		 * Tests the cards in list order against the shared card surfaces transformed by each
		 * entity's model matrix; the first hit expands and the cursor is reset. Exceptions are
		 * ignored, so a failed test selects nothing.
		 */
		private void selectCard(final Vector2f point)
		{

			try {

				for(int i = 0;i < this.cardEntities.size();i++)
				{
					final MeshEntity entity = this.cardEntities.get(i);

					if(graphicsContext.getEngine().selectSurface(point,MainScreenState.this.cardSurfaces,entity.getModelMatrix()) != null)
					{
						// Expand card

						expandCard(entity,this.displayedCards.get(i));

						uiContext.getCursor().set(0);

						// Success

						return;
					}

				}

			} catch(final Exception e) {}

		}

		/**
		 * Uses the same hit test as selectCard to pick the cursor: type 1 over any card, type 0
		 * elsewhere.
		 */
		private void hoverCard(final Vector2f point)
		{

			try {

				for(int i = 0;i < this.cardEntities.size();i++)
				{
					final MeshEntity entity = this.cardEntities.get(i);

					if(graphicsContext.getEngine().selectSurface(point,MainScreenState.this.cardSurfaces,entity.getModelMatrix()) != null)
					{
						uiContext.getCursor().set(1);

						return;
					}

				}

				uiContext.getCursor().set(0);

			} catch(final Exception e) {}

		}

		/**
		 * Disables the glow layer and flags the animation, removes the continue button, and moves
		 * the card from cardLayer to expansionLayer before flying it toward the camera over 300
		 * ms.
		 */
		private void expandCard(final MeshEntity entity,final Card card)
		{
			this.glowLayer.getProperties().setEnabled(false);

			try {
				services.getAudioService().playSound("effect_expand_card");
			} catch (final Exception e) {}

			this.expanding = true;
			this.expandedCard = card;
			this.expandedCardEntity = entity;

			// Remove continue button

			this.continueButton.remove();

			// Move card

			graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(this.cardLayer,this.expandedCardEntity);
			graphicsContext.getEngine().getPerspective().getUniverse().addEntity(this.expansionLayer,this.expandedCardEntity);

			this.expandedCardInitialLocation = new Vector3f(entity.getLocation());

			// The destination is the camera eye moved by 1 along (0, 0, -3), and it is fixed when
			// the animation starts.
			final Vector3f destination = PhotonUtils.translateInDirection(this.graphicsContext.getCamera().getEyePosition(),new Vector3f(0,0,-3f),1f);

			final Vector3f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(destination,this.expandedCardInitialLocation));
			final float distance = PhotonUtils.getDistance(this.expandedCardInitialLocation,destination);

			graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(MainScreen.CARD_EXPAND_TIMESPAN) {

				float totalElapsed;

				@Override
				public void onFrame(final long delta) {
					this.totalElapsed += delta;
					entity.getLocation().set(PhotonUtils.translateInDirection(expandedCardInitialLocation, direction, distance * (totalElapsed / MainScreen.CARD_EXPAND_TIMESPAN)));
					entity.recalculateMatrix();
				}

				@Override
				public void onExpiry() {
					// The card is placed exactly on the destination at expiry, since the summed
					// frame deltas can end short of or past it; only then are the shade and trait
					// panel added.
					entity.getLocation().set(destination);
					entity.getRotation().setY(0f);
					entity.recalculateMatrix();

					MainScreenState.this.expanding = false;

					// Add shade

					addShade();

					// Add trait list

					addTraitDescriptions(card);

				}

			});

		}

		/**
		 * Runs expandCard in reverse: the shade and trait panel go and the continue button comes
		 * back at once, while the card flies back over 300 ms and only the expiry clears
		 * expandedCard and retracting.
		 */
		private void retractCard()
		{

			try {
				services.getAudioService().playSound("effect_retract_card");
			} catch (final Exception e) {}

			this.retracting = true;

			// Remove shade

			graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(this.cardLayer,this.expandedShadeEntity);

			// Remove trait list

			removeTraitDescriptions();

			// Show continue button

			this.overlayPanel.addComponent(this.continueButton);

			// Move card

			final Vector3f initialPosition = new Vector3f(this.expandedCardEntity.getLocation());

			final Vector3f direction = PhotonUtils.normaliseVector(PhotonUtils.getProjectionVector(this.expandedCardInitialLocation,initialPosition));
			final float distance = PhotonUtils.getDistance(initialPosition,this.expandedCardInitialLocation);

			graphicsContext.getEngine().addEngineEvent(new FrameEngineEvent(MainScreen.CARD_EXPAND_TIMESPAN) {

				float totalElapsed;

				@Override
				public void onFrame(final long delta) {
					this.totalElapsed += delta;
					MainScreenState.this.expandedCardEntity.getLocation().set(PhotonUtils.translateInDirection(initialPosition,direction,distance * (this.totalElapsed / MainScreen.CARD_EXPAND_TIMESPAN)));
					MainScreenState.this.expandedCardEntity.recalculateMatrix();
				}

				@Override
				public void onExpiry() {

					// At the end the glow layer is turned back on, the card is put back on its
					// layout spot and cardLayer, and the expansion state is cleared, which lets
					// input through again.
					MainScreenState.this.glowLayer.getProperties().setEnabled(true);

					MainScreenState.this.expandedCardEntity.getLocation().set(MainScreenState.this.expandedCardInitialLocation);
					MainScreenState.this.expandedCardEntity.recalculateMatrix();

					MainScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse().removeEntity(MainScreenState.this.expansionLayer,MainScreenState.this.expandedCardEntity);
					MainScreenState.this.graphicsContext.getEngine().getPerspective().getUniverse().addEntity(MainScreenState.this.cardLayer,MainScreenState.this.expandedCardEntity);

					MainScreenState.this.expandedCard = null;
					MainScreenState.this.expandedCardEntity = null;
					MainScreenState.this.retracting = false;

				}

			});

		}

		private void addTraitDescriptions(final Card card)
		{
			try {
				// The trait panel is built at once, so a build error is reported here, but it is
				// only added to the overlay on the next frame.
				this.traitListPanel = uiContext.getTheme().createTraitDescriptionPanel(uiContext,card, services.getAssetService().get(CardArt.class,card.getArt()));

				graphicsContext.getEngine().runNextFrame(new Runnable() {

					@Override
					public void run() {

						// Add trait list

						MainScreenState.this.overlayPanel.addComponent(traitListPanel);

						graphicsContext.getEngine().recalculateDimensions();

					}
				});

			} catch (final Exception e) {
				uiContext.onError(e);
			}

		}

		/**
		 * Removal is deferred to the next frame, so a retract begun straight after an expansion
		 * removes the panel after the deferred add has put it in place.
		 */
		private void removeTraitDescriptions()
		{
			graphicsContext.getEngine().runNextFrame(new Runnable() {

				@Override
				public void run() {
					MainScreenState.this.traitListPanel.remove();
				}
			});

		}

		/**
		 * Adds a large shade mesh, scaled 10 and placed at z 2, on cardLayer behind the expanded
		 * card, which is then on expansionLayer.
		 */
		private void addShade()
		{
			// Create shade

			this.expandedShadeEntity = new MeshEntity(new MeshModel("shade", GraphicsUtils.SHADE_MESH,this.graphicsContext.getTextureCache().get("resources/images/ui/dialog_fade.tba"),5f),false,false);
			this.expandedShadeEntity.getScale().set(10f,10f,10f);
			this.expandedShadeEntity.getLocation().setZ(2f);

			graphicsContext.getEngine().getPerspective().getUniverse().addEntity(MainScreenState.this.cardLayer,this.expandedShadeEntity);

		}

		/**
		 * Works out cost, damage and health from the card type and passes them with the template's
		 * attachment points and textures to GraphicsUtils.createCardEntity.
		 */
		private MeshEntity createCardEntity(final GraphicsContext graphicsContext,final Card card,final CardArt art,final CardArtTemplate template) throws Exception
		{

			// Get properties

			int health;
			int damage;
			final int cost;

			cost = card.getCost();

			switch(card.getType())
			{
			// Types 0 and 1 read army statistics for damage and health, type 2 reads support
			// damage with health 0, and types 3, 4 and any unknown type use 0 for both.
			case 0:
			case 1:
				// Army properties

				final ArmyProperties armyProperties = (ArmyProperties)card.castProperties();

				damage = armyProperties.getStatistics().getDamage();
				health = armyProperties.getStatistics().getHealth();

				break;

			case 2:
				// Support

				final SupportProperties supportProperties = (SupportProperties)card.castProperties();

				damage = supportProperties.getStatistics().getDamage();
				health = 0;

				break;

			case 3:
				health = 0;
				damage = 0;

				break;

			case 4:
				health = 0;
				damage = 0;

				break;

			default:
				// Unknown

				health = 0;
				damage = 0;

				break;

			}

			// Type 4 cards draw the mana image and its attachment points in the cost slot; every
			// other type uses the cost image and points.
			final boolean isMana = card.getType() == 4;

			final MeshEntity cardEntity = GraphicsUtils.createCardEntity(graphicsContext.getTextProvider(),
					graphicsContext.getTextureCache().get("resources/images/card_art_backs/" + "card_back_" + Faction.FACTION_NAMES[card.getFaction()].toLowerCase() + ".tba"),
					graphicsContext.getTextureCache().get("resources/images/card_art_templates/" + template.getTemplateImageFile()),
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
					graphicsContext.getTextureCache().get("resources/images/card_art_portraits/" + art.getPortraitImageFile()),
					(float)template.getTierAttachmentPoint().getX(),
					(float)template.getTierAttachmentPoint().getY(),
					(float)template.getTierWidth(),
					(float)template.getTierHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + "tier_" + card.getTier() + ".tba"),
					(float)(isMana ? template.getManaValueAttachmentPoint() : template.getCostValueAttachmentPoint()).getX(),
					(float)(isMana ? template.getManaValueAttachmentPoint() : template.getCostValueAttachmentPoint()).getY(),
					(float)(isMana ? template.getManaAttachmentPoint() : template.getCostAttachmentPoint()).getX(),
					(float)(isMana ? template.getManaAttachmentPoint() : template.getCostAttachmentPoint()).getY(),
					(float)(isMana ? template.getManaWidth() : template.getCostWidth()),
					(float)(isMana ? template.getManaHeight() : template.getCostHeight()),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + (isMana ? template.getManaImage() : template.getCostImage())),
					isMana,
					(float)template.getDamageValueAttachmentPoint().getX(),
					(float)template.getDamageValueAttachmentPoint().getY(),
					(float)template.getDamageAttachmentPoint().getX(),
					(float)template.getDamageAttachmentPoint().getY(),
					(float)template.getDamageWidth(),
					(float)template.getDamageHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDamageImage()),
					(float)template.getHealthValueAttachmentPoint().getX(),
					(float)template.getHealthValueAttachmentPoint().getY(),
					(float)template.getHealthAttachmentPoint().getX(),
					(float)template.getHealthAttachmentPoint().getY(),
					(float)template.getHealthWidth(),
					(float)template.getHealthHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getHealthImage()),
					(float)template.getDecalAttachmentPoint().getX(),
					(float)template.getDecalAttachmentPoint().getY(),
					(float)template.getDecalWidth(),
					(float)template.getDecalHeight(),
					graphicsContext.getTextureCache().get("resources/images/card_art_attachments/" + template.getDecalImages()[card.getType()]),
					cost,
					damage,
					health
					);

			// This 1.1 scale only holds until openPack shows the card, where the scale is set back
			// to 1.
			cardEntity.getScale().set(1.1f,1.1f,1.1f);

			return cardEntity;

		}

		/**
		 * Each event in engineEvents is taken off the engine and then expired by hand, so its
		 * cleanup in onExpiry still runs.
		 */
		private void removeEvents()
		{

			for(final FrameEngineEvent engineEvent : this.engineEvents)
			{
				this.engine.removeEngineEvent(engineEvent);
				engineEvent.onExpiry();
			}

		}

		/**
		 * Tears down in order: events first, so no frame touches the entities being removed, then
		 * the gem, the sprites and the card meshes, and finally all six layers.
		 */
		@Override
		public void dispose() {
			removeEvents();

			// Remove gem

			this.engine.getPerspective().getUniverse().removeEntity(this.gemLayer,this.gemEntity);

			// Remove entities

			for(final SpriteEntity entity : this.spriteEntities)
			{
				this.engine.getPerspective().getUniverse().removeEntity(this.spriteLayer,entity);
			}

			for(final MeshEntity entity : this.meshEntities)
			{
				this.engine.getPerspective().getUniverse().removeEntity(this.cardLayer,entity);
			}

			// Remove layers

			this.engine.getPerspective().getUniverse().removeLayer(this.gemLayer);
			this.engine.getPerspective().getUniverse().removeLayer(this.spriteLayer);
			this.engine.getPerspective().getUniverse().removeLayer(this.cardLayer);
			this.engine.getPerspective().getUniverse().removeLayer(this.expansionLayer);
			this.engine.getPerspective().getUniverse().removeLayer(this.effectsLayerBlurred);
			this.engine.getPerspective().getUniverse().removeLayer(this.glowLayer);
		}
	}
}
