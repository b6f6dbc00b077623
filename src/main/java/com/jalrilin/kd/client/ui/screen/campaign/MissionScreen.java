/*
 * Shows one campaign mission in three phases: a prologue laid out as pages of an open book, a
 * scripted briefing in which character avatars appear and speak in dialog bubbles, and an end view
 * with a floating deck book, objectives, rewards and a button that starts the match. The outer
 * screen keeps the chapter id, mission id, skip flag and text styles, so every state it creates
 * shares them. MissionScreenState.initialise reads the arguments, creates two render layers and an
 * overlay panel, then either jumps to renderBriefing or paginates the prologue on the next frame
 * and shows it through renderBookPage. renderBriefing feeds briefing events one at a time through
 * a shared processNextEvent runnable and calls renderBriefingEnd when none remain. dispose undoes
 * the layers, entities and frame events that the earlier steps added.
 */
package com.jalrilin.kd.client.ui.screen.campaign;

import com.jalrilin.infinity.Reference;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.asset.campaign.Campaign;
import com.jalrilin.kd.asset.campaign.CampaignBriefing;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignCharacter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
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
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.SpriteEntity;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.dimension.WorldPointDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.sprite.SpriteModel;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

public class MissionScreen extends Screen
{
	public MissionScreen()
	{
		super( "mission", true, -0.75f );
	}
	
	/**
	 * Kept on the outer screen, not the state, so they outlive one visit. initialise replaces them
	 * only when it gets exactly three arguments; any other argument count reuses the values from
	 * the previous visit.
	 */
	private String chapterId = "";
	private String missionId = "";
	/**
	 * renderBriefingEnd sets this to true. A later visit that reuses the stored ids therefore
	 * skips both the prologue and the briefing pauses.
	 */
	private boolean skipBriefing = false;
	
	/**
	 * Builds the shared text styles from the string provider's heading and label fonts, then
	 * delegates to Screen.setup. The styles are static, so each setup call replaces them for every
	 * MissionScreen.
	 */
	@Override
	public void setup( UIContext uiContext, GraphicsContext graphicsContext, Callback<Void> callback )
	{
		NUMBER_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 255, 255, 255 ), new Vector3f( 0f, 0f, 0f ), 0.03f, 1.0d, uiContext.getStringProvider().getHeadingFontName(), 0 );
		NAME_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 50, 50, 50 ), new Vector3f( 0f, 0f, 0f ), 0.0d, 1, uiContext.getStringProvider().getLabelFontName(), 1 );
		PROLOGUE_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 50, 50, 50 ), new Vector3f( 0f, 0f, 0f ), 0.0d, 1, uiContext.getStringProvider().getLabelFontName(), 1 );
		DIALOG_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 255, 255, 255 ), new Vector3f( 0f, 0f, 0f ), 0.0d, 1, uiContext.getStringProvider().getLabelFontName(), 1 );
		CONTINUE_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 150, 150, 150 ), new Vector3f( 0f, 0f, 0f ), 0.0d, 1, uiContext.getStringProvider().getLabelFontName(), 1 );
		PANEL_HEADING_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 255, 255, 255 ), new Vector3f( 0f, 0f, 0f ), 0.1f, 1, uiContext.getStringProvider().getHeadingFontName(), 0 );
		PANEL_TEXT_STYLE = new TextStyle( PhotonUtils.getColorFromRgb( 255, 255, 255 ), new Vector3f( 0f, 0f, 0f ), 0.0d, 1, uiContext.getStringProvider().getLabelFontName(), 1 );
		super.setup( uiContext, graphicsContext, callback );
	}
	
	/**
	 * Static and null until setup runs. Every label, page and dialog built by the state reads
	 * them, so setup must run before any state renders.
	 */
	private static TextStyle NUMBER_STYLE;
	private static TextStyle NAME_STYLE;
	private static TextStyle PROLOGUE_STYLE;
	private static TextStyle DIALOG_STYLE;
	private static TextStyle CONTINUE_STYLE;
	private static TextStyle PANEL_HEADING_STYLE;
	private static TextStyle PANEL_TEXT_STYLE;
	
	/**
	 * Each state is an inner instance bound to this screen, so it reads and writes the outer
	 * chapterId, missionId and skipBriefing directly.
	 */
	@Override
	public ScreenState createState()
	{
		return new MissionScreenState();
	}
	
	/**
	 * Holds all UI and engine objects for one visit. Unless the skip flag is set, the prologue
	 * book comes first. The briefing comes next, then the end view. Each phase swaps what is on
	 * overlayPanel.
	 */
	public class MissionScreenState extends ScreenState
	{
		private ClientServices services;
		private GraphicsContext graphicsContext;
		private UIContext uiContext;
		/**
		 * Frame events registered by renderBriefingEnd. removeEvents detaches them on dispose.
		 * Timed briefing waits are not kept here; the disposed flag stops those.
		 */
		private List<FrameEngineEvent> engineEvents;
		/**
		 * Holds the gems sprite, whose blur is pulsed. bookLayer holds the 3D deck book. Both
		 * layers are created in initialise and removed in dispose.
		 */
		private EntityLayer spriteLayer;
		private EntityLayer bookLayer;
		/**
		 * Created in initialise even when the prologue is skipped, but added to the universe only
		 * in renderBriefingEnd.
		 */
		private SpriteEntity bookEntity;
		/**
		 * Flat open-book image for the prologue. It stays null when the prologue is skipped, and
		 * every page position is computed relative to it.
		 */
		private Element bookElement;
		/**
		 * Null until renderBriefingEnd. calculateAspectRatio mirrors its X against the book, so
		 * the null check there matters before that point.
		 */
		private SpriteEntity gemsSprite;
		private UIPanel overlayPanel;
		private UIButton bookButton;
		/**
		 * Read lazily through the anonymous provider on decksPanel's Y. Changing the value moves
		 * the panel at the next dimension recalculation. Only renderBriefingEnd assigns it, to 0.
		 */
		private Reference<Float> bookPanelYOffset;
		private UIPanel decksPanel;
		/**
		 * Everything a book page added to overlayPanel. renderBookPage removes these entries
		 * before drawing the next page.
		 */
		private List<UIComponent> currentBookComponents;
		private List<Element> currentBookElements;
		/**
		 * Invoked by the overlay on any selection. onCharacterDialog sets it while a dialog bubble
		 * is showing. Dismissal clears it, and renderBriefingEnd clears it as well.
		 */
		private Reference<Runnable> clickHandler;
		/**
		 * The briefing-phase back button. It is moved under the deck book once the briefing events
		 * run out.
		 */
		private UIButton backButton;
		/**
		 * Paginated prologue. It is null when the prologue is skipped, and its pages exist only
		 * after recalculatePages has run on the next frame.
		 */
		private BookState bookState;
		/**
		 * Set first in dispose. A timed briefing wait that fires after disposal checks it and
		 * returns without advancing the script.
		 */
		private boolean disposed;
		
		public MissionScreenState()
		{
		}
		
		/**
		 * Index into bookState's pages. Page 0 shows the chapter details on the left and page 0's
		 * text on the right. Later spreads show page n on the left and n+1 on the right, so the
		 * visited indices run 0, 1, 3, 5 and so on.
		 */
		private int currentBookPage;
		
		@Override
		public void initialise( final ClientServices services, final GraphicsContext graphicsContext, final UIContext uiContext, UIPanel uiPanel, UIFlowLayout uiLayout, String... args ) throws Exception
		{
			this.services = services;
			this.graphicsContext = graphicsContext;
			this.uiContext = uiContext;
			
			this.clickHandler = new Reference<Runnable>();
			
			// Exactly three arguments are expected: chapter id, mission id and the skip flag. The
			// third goes through Boolean.parseBoolean, so any text other than a case-insensitive
			// "true" reads as false.
			if ( args.length == 3 )
			{
				MissionScreen.this.chapterId = args[0].trim();
				MissionScreen.this.missionId = args[1].trim();
				MissionScreen.this.skipBriefing = Boolean.parseBoolean( args[2].trim() );
			}
			
			// This also fails when no arguments came in and no earlier visit stored ids, because
			// both fields start as empty strings.
			if ( MissionScreen.this.chapterId.isEmpty() || MissionScreen.this.missionId.isEmpty() ) throw new Exception( "Missing args." );
			
			this.engineEvents = new ArrayList<FrameEngineEvent>();
			
			// Each layer gets culling enabled right after creation. The book layer is created
			// before the sprite layer.
			this.bookLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer( 1 );
			this.bookLayer.getProperties().setFragmentCullingEnabled( true );
			this.spriteLayer = graphicsContext.getEngine().getPerspective().getUniverse().addLayer( 2 );
			this.spriteLayer.getProperties().setFragmentCullingEnabled( true );
			
			this.currentBookComponents = new ArrayList<>();
			this.currentBookElements = new ArrayList<>();
			this.currentBookPage = 0;
			
			// The play faction index picks a name from Faction.FACTION_NAMES. Its lower-cased form
			// is the folder for the faction's theme images.
			final String factionName = Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase();
			
			final Texture bookTexture = graphicsContext.getTextureCache().get( "resources/images/ui/theme/" + factionName + "/deck_book.tba" );
			
			this.bookEntity = new SpriteEntity( new SpriteModel( "book-sprite-model", bookTexture, -1f ), 2f, false, false );
			// This is the wide-screen position. calculateAspectRatio moves X to -7.6 on narrower
			// views.
			this.bookEntity.getLocation().set( -9.6f, -1.8f, -11f );
			
			final Campaign campaign = services.getAssetService().get( Campaign.class, Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() );
			final CampaignChapter chapter = services.getAssetService().get( CampaignChapter.class, MissionScreen.this.chapterId );
			final CampaignMission mission = services.getAssetService().get( CampaignMission.class, MissionScreen.this.missionId );
			
			// These are zero-based positions in the campaign's and chapter's id lists. The page
			// labels show them plus one.
			final int chapterIndex = campaign.getChapters().indexOf( chapter.getId() );
			final int missionIndex = chapter.getMissions().indexOf( mission.getId() );
			
			final int playFactionIndex = services.getAccountService().getCurrentAccount().getPlayFaction();
			
			// Any selection on the overlay first runs the current click handler; this is how a
			// click anywhere advances briefing dialog. The handler is set only while a dialog is
			// showing.
			this.overlayPanel = new UIPanel()
			{
				@Override
				protected UIComponent onSelection( Vector2f locationVector, boolean click )
				{
					if ( MissionScreenState.this.clickHandler.getValue() != null ) MissionScreenState.this.clickHandler.getValue().run();
					
					return super.onSelection( locationVector, click );
				}
			};
			uiPanel.addComponent( this.overlayPanel );
			
			// Skipping leaves bookElement and bookState null and adds no prologue buttons. The
			// briefing starts at once, and its events also run without pauses because skipBriefing
			// is true.
			if ( MissionScreen.this.skipBriefing )
			{
				renderBriefing( chapter, mission );
				
				return;
			}
			
			this.bookElement = new Element( graphicsContext.getTextureCache().get( "resources/images/ui/theme/" + Faction.FACTION_NAMES[playFactionIndex].toLowerCase() + "/deck_book_open.tba" ) );
			
			// This centres the open book horizontally: half the engine's width minus half the
			// element's own width. The next line places its vertical centre at 55% of the engine's
			// height in the same way.
			this.bookElement.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
			this.bookElement.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.55f, 0f ), new FactorDimensionProvider( 3, -0.5f, 0f ) ) );
			// Width is 1.78 times the element's own height. Height is 1.1 times the engine's
			// height. For an engine 1000 high that gives 1100 by 1958.
			this.bookElement.getWidth().setProvider( new FactorDimensionProvider( 3, 1.78f, 0f ) );
			this.bookElement.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 1.1f, 0f ) );
			this.overlayPanel.addElement( this.bookElement );
			
			final Sprite avatarBorderTexture = graphicsContext.getTextureCache().get( "resources/images/avatar_borders/" + campaign.getIconBorderImageFile() );
			
			// Used only for its size, 22% of the book's width by 39% of its height. BookState
			// wraps text against this size, and every page element copies it.
			final UIPanel bookPanel = new UIPanel();
			bookPanel.getWidth().setProvider( new FactorDimensionProvider( this.bookElement, 2, 0.22f, 0f ) );
			bookPanel.getHeight().setProvider( new FactorDimensionProvider( this.bookElement, 3, 0.39f, 0f ) );
			this.overlayPanel.addComponent( bookPanel );
			
			// The prologue text is looked up by mission id. Pages hold 10 lines on small physical
			// screens and 15 otherwise.
			this.bookState = new BookState( uiContext.getStringProvider().getString( "campaign_prologue__" + mission.getId() ), PROLOGUE_STYLE, uiContext.isSmallPhysicalScreen() ? 10 : 15, bookPanel );
			
			UIFlowLayout backButtonLayout = new UIFlowLayout( 0, 3, 3 );
			
			final UIPanel backButtonPanel = new UIPanel( backButtonLayout );
			backButtonPanel.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.1f, 0f ) );
			backButtonPanel.getWidth().setProvider( new FactorDimensionProvider( uiPanel, 2, 1f, 0f ) );
			this.overlayPanel.addComponent( backButtonPanel );
			
			// Steps back in the same pattern that continue steps forward. From page 0 it leaves
			// for the chapter screen. From 1 it returns to 0. From any other page it goes back by
			// 2, so 3 returns to 1.
			backButtonPanel.addComponent( uiContext.getTheme().createMenuButton( "button-back", uiContext.getStringProvider().getString( "menu_string__5" ), new Runnable()
			{
				@Override
				public void run()
				{
					if ( MissionScreenState.this.currentBookPage == 0 )
					{
						uiContext.getNavigator().navigate( Screens.CHAPTER, chapter.getId() );
					}
					else
					{
						if ( MissionScreenState.this.currentBookPage == 1 )
						{
							MissionScreenState.this.currentBookPage -= 1;
						}
						else
						{
							MissionScreenState.this.currentBookPage -= 2;
						}
						
						renderBookPage( missionIndex, mission, chapterIndex, chapter, campaign, avatarBorderTexture );
					}
				}
			} ) );
			
			backButtonPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.05f, 0f ) ) );
			
			backButtonPanel.addComponent( uiContext.getTheme().createMenuButton( "button-continue", uiContext.getStringProvider().getString( "menu_string__7" ), new Runnable()
			{
				@Override
				public void run()
				{
					// On the last page index the briefing starts. Otherwise continue moves 0 to 1
					// and later steps by 2. With three pages (0 to 2), the steps go 0, 1, then 3.
					// Index 3 is past the end, so renderBookPage's fallback starts the briefing.
					if ( MissionScreenState.this.currentBookPage == ( ( MissionScreenState.this.bookState.getPageElements().size() - 1 ) ) )
					{
						renderBriefing( chapter, mission );
					}
					else
					{
						if ( MissionScreenState.this.currentBookPage == 0 )
						{
							MissionScreenState.this.currentBookPage += 1;
						}
						else
						{
							MissionScreenState.this.currentBookPage += 2;
						}
						
						renderBookPage( missionIndex, mission, chapterIndex, chapter, campaign, avatarBorderTexture );
					}
				}
			} ) );
			
			// Pagination reads bookPanel's current width and height values, so it is deferred to
			// the next frame instead of running right after the providers are set. Errors go to
			// uiContext.onError rather than escaping the engine callback.
			graphicsContext.getEngine().runNextFrame( new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						MissionScreenState.this.bookState.recalculatePages();
						MissionScreenState.this.currentBookPage = 0;
						renderBookPage( missionIndex, mission, chapterIndex, chapter, campaign, avatarBorderTexture );
					}
					catch ( Exception exception )
					{
						uiContext.onError( exception );
					}
				}
			} );
		}
		
		/**
		 * Splits one block of prologue text into page-sized TextElements. Each page has exactly
		 * totalLines rows and the anchor's size.
		 */
		private class BookState
		{
			private TextStyle style;
			private Dimensional sizeAnchor;
			
			private String bookText;
			private int totalLines;
			
			private List<TextElement> pageElements;
			
			/**
			 * Stores its inputs only. The page list stays empty until recalculatePages runs.
			 */
			public BookState( String bookText, TextStyle style, int totalLines, Dimensional sizeAnchor ) throws Exception
			{
				this.bookText = bookText;
				this.style = style;
				this.totalLines = totalLines;
				this.sizeAnchor = sizeAnchor;
				
				this.pageElements = new ArrayList<>();
			}
			
			public List<TextElement> getPageElements()
			{
				return this.pageElements;
			}
			
			// Wraps the book text into lines that fit the anchor width and groups them into pages of totalLines lines
			public void recalculatePages() throws Exception
			{
				// The anchor's width, truncated to int, is the widest a line may measure. Its
				// height, also truncated, is the size passed to the text width measurement.
				int maxSize = (int) this.sizeAnchor.getWidth().getValue();
				int fontSize = (int) this.sizeAnchor.getHeight().getValue();
				
				// A list of pages, each a list of rows, each row a list of Text runs.
				List<List<List<Text>>> spreads = new ArrayList<>();
				List<List<Text>> spread = new ArrayList<>( this.totalLines );
				String currentLine = "";
				// True while currentLine is empty or ends in a space, so the next word is appended
				// without adding another space.
				boolean lastWasWhite = true;
				
				// Empty pieces between line breaks mark paragraph breaks. Other pieces are wrapped
				// word by word.
				for ( final String sentence : this.bookText.split( MissionScreenState.this.uiContext.getRegexProvider().getLineBreakRegex() ) )
				{
					// A paragraph break flushes the current line, even when it is empty, then adds
					// a blank spacer row. If the flush has just filled the page, the spacer is
					// dropped, so no page begins with one. For example, with 15 lines and 14
					// already used, the flush closes the page and no blank row is added.
					if ( sentence.isEmpty() )
					{	
						spread.add( new ArrayList( Arrays.asList( new Text( currentLine, this.style ) ) ) );
						
						if ( spread.size() == this.totalLines )
						{
							spreads.add( spread );
							spread = new ArrayList<>( this.totalLines );
						}
						else
						{
							spread.add( new ArrayList( Arrays.asList( new Text( "", this.style ) ) ) );
							
							if ( spread.size() == this.totalLines )
							{
								spreads.add( spread );
								spread = new ArrayList<>( this.totalLines );
							}
						}
						
						currentLine = "";
						lastWasWhite = true;
						
						continue;
					}
					
					for ( String word : sentence.split( "\\s+" ) )
					{
						// This is the line as it was before the new word. It becomes the emitted
						// line if adding the word overflows.
						String lastLine = new String( currentLine );
						
						if ( !lastWasWhite ) currentLine += " ";
						currentLine += word;
						lastWasWhite = false;
						
						// The candidate line is measured as the first row of a block padded to
						// totalLines rows, the same shape as a real page.
						List<List<Text>> lines = new ArrayList<>();
						lines.add( new ArrayList( Arrays.asList( new Text( currentLine, this.style ) ) ) );
						while ( lines.size() < this.totalLines ) lines.add( new ArrayList<Text>() );
						
						// On overflow, the line without this word is emitted and the word starts a
						// new line with a trailing space. For example, with maxSize 200: "the
						// quick" fits, "the quick brown" measures 230, so "the quick" is emitted
						// and currentLine becomes "brown ".
						if ( MissionScreenState.this.graphicsContext.getTextProvider().determineTextWidth( Text.parse( lines ), fontSize ) > maxSize )
						{
							spread.add( new ArrayList( Arrays.asList( new Text( lastLine, this.style ) ) ) );
							currentLine = word + " ";
							lastWasWhite = true;
						}
						
						// The page is checked after every word, so a full page is closed as soon
						// as its last row arrives.
						if ( spread.size() == this.totalLines )
						{
							spreads.add( spread );
							spread = new ArrayList<>( this.totalLines );
						}
					}
					
				}
				
				// Words still pending after the last piece become one final row, which may close a
				// page.
				if ( !currentLine.isEmpty() )
				{
					String lastText = lastWasWhite ? currentLine : currentLine + " ";
					spread.add( new ArrayList( Arrays.asList( new Text( lastText, this.style ) ) ) );
					
					if ( spread.size() == this.totalLines )
					{
						spreads.add( spread );
						spread = new ArrayList<>( this.totalLines );
					}
				}
				
				// Pads the last page to totalLines rows. If the previous step has just closed a
				// page, this produces an all-blank page, which the emptiness filter below drops.
				while ( spread.size() < this.totalLines )
				{
					spread.add( new ArrayList<Text>() );
				}
				
				if ( !spread.isEmpty() )
				{
					spreads.add( spread );
				}
				
				// Clearing first makes a repeat call replace the pages instead of appending to
				// them.
				this.pageElements.clear();
				
				for ( List<List<Text>> pageLines : spreads )
				{
					// A page counts as empty when every Text on it trims to nothing. Empty pages
					// produce no element, so an all-blank prologue yields no pages at all.
					boolean empty = true;
					for ( List<Text> line : pageLines )
					{
						if ( !line.isEmpty() )
						{
							for ( Text text : line )
							{
								if ( !text.getText().trim().isEmpty() )
								{
									empty = false;
									break;
								}
							}
						}
						if ( !empty ) break;
					}
					
					if ( !empty )
					{
						// Each page gets the anchor's width and height. renderBookPage sets its X
						// and Y each time it is shown.
						TextElement textElement = new TextElement( "ui-mission-book-page", MissionScreenState.this.graphicsContext.getTextProvider(), MissionScreenState.this.graphicsContext.getTextureManager() );
						textElement.getWidth().setProvider( new FactorDimensionProvider( this.sizeAnchor, 2, 1.0f, 0f ) );
						textElement.getHeight().setProvider( new FactorDimensionProvider( this.sizeAnchor, 3, 1.0f, 0f ) );
						textElement.setText( Text.parse( pageLines ) );
						
						this.pageElements.add( textElement );
					}
				}
			}
		}
		
		/**
		 * Fills the left half of the opening spread with the chapter number, name and icon. Each
		 * piece is recorded in the current-page lists so the next renderBookPage removes it.
		 */
		private void renderChapterPage( int chapterIndex, CampaignChapter chapter, Campaign campaign, Sprite avatarBorderTexture ) throws Exception
		{
			UIFlowLayout pageLayout = new UIFlowLayout( 1, 0, 3 );
			
			UIPanel pageDetailsPanel = new UIPanel( pageLayout );
			// X is the book's left edge plus 26% of its width. Y is the book's origin plus 31.7%
			// of its height. This is the same left-column offset the later left pages use.
			pageDetailsPanel.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 0, 1.0f, 0f ), new FactorDimensionProvider( bookElement, 2, 0.26f, 0f ) ) );
			pageDetailsPanel.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 1, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 3, 0.317f, 0f ) ) );
			pageDetailsPanel.getWidth().setProvider( new FactorDimensionProvider( this.bookElement, 2, 0.21f, 0f ) );
			pageDetailsPanel.getHeight().setProvider( new FactorDimensionProvider( this.bookElement, 3, 0.476f, 0f ) );
			this.overlayPanel.addComponent( pageDetailsPanel );
			this.currentBookComponents.add( pageDetailsPanel );
			
			// Every "1" in the localised string is replaced with the one-based chapter number. For
			// chapterIndex 2 that is "3".
			TextElement chapterLabel = this.uiContext.getTheme().createLabel( "label-chapter-number", this.uiContext.getStringProvider().getString( "menu_string__23" ).replace( "1", String.valueOf( chapterIndex + 1 ) ), true, NUMBER_STYLE );
			chapterLabel.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.1f, 0f ) );
			pageDetailsPanel.addElement( chapterLabel );
			
			TextElement chapterName = this.uiContext.getTheme().createLabel( "label-chapter-name", this.uiContext.getStringProvider().getString( "campaign_chapter_name__" + chapter.getId() ), true, NAME_STYLE );
			chapterName.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.06f, 0f ) );
			pageDetailsPanel.addElement( chapterName );
			
			pageDetailsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.07f, 0f ) ) );
			
			final Texture chapterIcon = graphicsContext.getTextureCache().get( "resources/images/campaign_icons/" + chapter.getIconFile() );
			// A button with an empty action, used only to show the chapter icon.
			UIButton chapterIconPanel = new UIButton( chapterIcon, chapterIcon, new FactorDimensionProvider( overlayPanel, 3, 0f, 0f ), new Runnable()
			{
				@Override
				public void run()
				{	
				}
			} );
			
			// Width equals the icon's own height, which is half of the details panel's width.
			chapterIconPanel.getWidth().setProvider( new FactorDimensionProvider( 3, 1.0f, 0f ) );
			chapterIconPanel.getHeight().setProvider( new FactorDimensionProvider( pageDetailsPanel, 2, 0.5f, 0f ) );
			
			pageDetailsPanel.addComponent( chapterIconPanel );
			
			// The border is an element tied to the icon, with padding of 8% of the icon's height,
			// and it uses the campaign's border image.
			FactorDimensionProvider avatarPaddingProvider = new FactorDimensionProvider( chapterIconPanel, 3, 0.08f, 0f );
			Element avatarBorderElement = new Element( chapterIconPanel, avatarPaddingProvider );
			avatarBorderElement.setSprite( avatarBorderTexture );
			
			this.overlayPanel.addElement( avatarBorderElement );
			this.currentBookElements.add( avatarBorderElement );
		}
		
		/**
		 * Removes the previous page's pieces and then draws the spread for currentBookPage. It
		 * reuses the TextElements from bookState and resets their positions each time.
		 */
		private void renderBookPage( int missionIndex, CampaignMission mission, int chapterIndex, CampaignChapter chapter, Campaign campaign, Sprite avatarBorderTexture )
		{
			for ( Element element : this.currentBookElements )
			{
				this.overlayPanel.removeElement( element );
			}
			
			for ( UIComponent component : this.currentBookComponents )
			{
				this.overlayPanel.removeComponent( component );
			}
			
			try
			{
				// Page 0 puts the chapter page on the left and page 0's text on the right at 52%
				// of the book width. If the prologue produced no pages, get(0) throws here and the
				// error goes to uiContext.onError.
				if ( this.currentBookPage == 0 )
				{
					renderChapterPage( chapterIndex, chapter, campaign, avatarBorderTexture );
					
					TextElement pageText = this.bookState.getPageElements().get( this.currentBookPage );
					
					pageText.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 0, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 2, 0.52f, 0f ) ) );
					pageText.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 1, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 3, 0.3f, 0f ) ) );
					this.overlayPanel.addElement( pageText );
					this.currentBookElements.add( pageText );
					
					renderPageHeader( missionIndex, mission, avatarBorderTexture, false );
				}
				else
				{
					// An index past the last page is reached when continue steps by 2 beyond the
					// end. The briefing then starts, and the page-turn sound is not played.
					if ( this.bookState.getPageElements().size() > this.currentBookPage )
					{
						TextElement pageText = this.bookState.getPageElements().get( this.currentBookPage );
						
						pageText.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 0, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 2, 0.26f, 0f ) ) );
						pageText.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 1, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 3, 0.3f, 0f ) ) );
						this.overlayPanel.addElement( pageText );
						this.currentBookElements.add( pageText );
						
						// A true flag places the header over the left column at 26% of the book
						// width. A false flag places it over the right column, so each shown text
						// page gets its own header.
						renderPageHeader( missionIndex, mission, avatarBorderTexture, true );
						
						// The right-hand page appears only when one exists. A final odd page is
						// shown alone on the left.
						if ( this.bookState.getPageElements().size() > ( this.currentBookPage + 1 ) )
						{
							TextElement opposedPage = this.bookState.getPageElements().get( this.currentBookPage + 1 );
							
							opposedPage.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 0, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 2, 0.52f, 0f ) ) );
							opposedPage.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 1, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 3, 0.3f, 0f ) ) );
							this.overlayPanel.addElement( opposedPage );
							this.currentBookElements.add( opposedPage );
							
							renderPageHeader( missionIndex, mission, avatarBorderTexture, false );
						}
					}
					else
					{
						renderBriefing( chapter, mission );
						
						return;
					}
				}
			}
			catch ( Exception exception )
			{
				this.uiContext.onError( exception );
			}
			
			// One of three page-turn effects is picked at random, with suffixes 1 to 3. Audio
			// failures are ignored so a missing sound never stops paging.
			Random random = new Random();
			
			try
			{
				this.services.getAudioService().playSound( "effect_page_turn_" + ( random.nextInt( 3 ) + 1 ) );
			}
			catch ( Exception exception )
			{
			}
			
			// Recalculating lays out the elements just added and the positions just reassigned.
			this.graphicsContext.getEngine().recalculateDimensions();
		}
		
		/**
		 * Adds the mission name, its number beneath it, and the mission icon with border.
		 * Everything is registered in the current-page lists for removal on the next turn.
		 */
		private void renderPageHeader( int missionIndex, CampaignMission mission, Sprite avatarBorderTexture, boolean singlePage ) throws Exception
		{
			TextElement missionName = this.uiContext.getTheme().createLabel( "label-mission-name", this.uiContext.getStringProvider().getString( "campaign_mission_name__" + mission.getId() ), true, NAME_STYLE );
			
			// The name sits 6% of the book width to the right of the icon, at 58% for the right
			// column or 32% for the left. Both the name and the icon sit at 72% of the book's
			// height.
			missionName.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 0, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 2, singlePage ? 0.32f : 0.58f, 0f ) ) );
			missionName.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 1, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 3, 0.72f, 0f ) ) );
			
			missionName.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.05f, 0f ) );
			this.overlayPanel.addElement( missionName );
			this.currentBookElements.add( missionName );
			
			// Every "1" in the localised template is replaced with the one-based mission number,
			// and a full stop is appended.
			TextElement missionNumber = this.uiContext.getTheme().createLabel( "label-mission-number", this.uiContext.getStringProvider().getString( "menu_string__24" ).replace( "1", String.valueOf( missionIndex + 1 ) ) + ".", true, NAME_STYLE );
			missionNumber.getX().setProvider( new FactorDimensionProvider( missionName, 0, 1f, 0f ) );
			// Y is the name's Y plus the name's height, so the number sits directly next to the
			// name along the vertical axis.
			missionNumber.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( missionName, 1, 1.0f, 0f ), new FactorDimensionProvider( missionName, 3, 1f, 0f ) ) );
			missionNumber.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.03f, 0f ) );
			this.overlayPanel.addElement( missionNumber );
			this.currentBookElements.add( missionNumber );
			
			final Texture missionIcon = graphicsContext.getTextureCache().get( "resources/images/campaign_icons/" + mission.getIconFile() );
			UIButton missionIconPanel = new UIButton( missionIcon, missionIcon, new FactorDimensionProvider( overlayPanel, 3, 0f, 0f ), new Runnable()
			{
				@Override
				public void run()
				{	
				}
			} );
			
			missionIconPanel.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 0, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 2, singlePage ? 0.26f : 0.52f, 0f ) ) );
			missionIconPanel.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( this.bookElement, 1, 1.0f, 0f ), new FactorDimensionProvider( this.bookElement, 3, 0.72f, 0f ) ) );
			// The icon is square, with a height of 4.62% of the book's width.
			missionIconPanel.getWidth().setProvider( new FactorDimensionProvider( 3, 1.0f, 0f ) );
			missionIconPanel.getHeight().setProvider( new FactorDimensionProvider( this.bookElement, 2, 0.0462f, 0f ) );
			this.overlayPanel.addComponent( missionIconPanel );
			this.currentBookComponents.add( missionIconPanel );
			
			FactorDimensionProvider avatarPaddingProvider = new FactorDimensionProvider( missionIconPanel, 3, 0.08f, 0f );
			Element avatarBorderElement = new Element( missionIconPanel, avatarPaddingProvider );
			avatarBorderElement.setSprite( avatarBorderTexture );
			
			this.overlayPanel.addElement( avatarBorderElement );
			this.currentBookElements.add( avatarBorderElement );
		}
		
		/**
		 * Dimensions are recalculated before calculateAspectRatio reads the engine's width and
		 * height, so it sees the new size.
		 */
		@Override
		public void onViewResized()
		{
			this.graphicsContext.getEngine().recalculateDimensions();
			
			calculateAspectRatio();
		}
		
		/**
		 * Moves the 3D book nearer the centre on narrow views and keeps the gems mirrored on the
		 * other side.
		 */
		private void calculateAspectRatio()
		{
			// Returns until initialise has created the book entity.
			if ( this.bookEntity == null ) return;
			
			// The threshold is a width-to-height ratio of 1.75. A 1600x1000 view (1.6) uses -7.6.
			// A 1920x1080 view (about 1.78) uses -9.6.
			if ( this.graphicsContext.getEngine().getWidth().getValue() / this.graphicsContext.getEngine().getHeight().getValue() < 1.75f )
			{	
				this.bookEntity.getLocation().set( -7.6f, -1.8f, -11f );
			}
			else
			{
				this.bookEntity.getLocation().set( -9.6f, -1.8f, -11f );
			}
			
			if ( this.gemsSprite != null ) this.gemsSprite.getLocation().setX( -this.bookEntity.getLocation().getX() );
			
			this.graphicsContext.getEngine().recalculateDimensions();
		}
		
		/**
		 * Creates a border around an avatar slot, padded by 8% of the avatar's height. It starts
		 * transparent, and onCharacterAdded swaps in the character's border image.
		 */
		private Element createAvatarBorder( Element avatarElement )
		{
			FactorDimensionProvider avatarPaddingProvider = new FactorDimensionProvider( avatarElement, 3, 0.08f, 0f );
			Element avatarBorderElement = new Element( avatarElement, avatarPaddingProvider );
			Texture texture = graphicsContext.getTextureCache().get( "resources/images/ui/transparent.tba" );
			avatarBorderElement.setSprite( texture );
			
			return avatarBorderElement;
		}
		
		/**
		 * Replaces everything on the overlay with the briefing scene. It then runs the briefing's
		 * events one at a time until the list is empty, and finishes with renderBriefingEnd.
		 */
		private void renderBriefing( final CampaignChapter chapter, final CampaignMission mission )
		{
			try
			{
				this.overlayPanel.clear();
				
				UIFlowLayout backButtonLayout = new UIFlowLayout( 0, 3, 3 );
				
				UIPanel backButtonPanel = new UIPanel( backButtonLayout );
				backButtonPanel.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.1f, 0f ) );
				backButtonPanel.getWidth().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 1f, 0f ) );
				this.overlayPanel.addComponent( backButtonPanel );
				
				this.backButton = this.uiContext.getTheme().createMenuButton( "button-back", this.uiContext.getStringProvider().getString( "menu_string__5" ), new Runnable()
				{
					@Override
					public void run()
					{
						uiContext.getNavigator().navigate( Screens.CHAPTER, chapter.getId() );
					}
				} );
				
				// This is the position for the briefing phase. When the events run out, the back
				// button is moved under the deck book.
				this.backButton.getY().setProvider( new FactorDimensionProvider( backButtonPanel, 1, 1f, 0f ) );
				this.backButton.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
				
				this.overlayPanel.addComponent( this.backButton );
				
				final Texture transparentTexture = this.graphicsContext.getTextureCache().get( "resources/images/ui/transparent.tba" );
				final Texture dialogImageTexture = this.graphicsContext.getTextureCache().get( "resources/images/ui/dialog_bubble.tba" );
				final Element[] avatarElements = new Element[4];
				final Element[] avatarBorderElements = new Element[4];
				final CampaignCharacter[] characters = new CampaignCharacter[4];
				
				// Small physical screens place avatars further from the centre (0.75 of the engine
				// height against 0.49) and make them larger (0.22 against 0.15).
				final float avatarSpaceOffset = this.uiContext.isSmallPhysicalScreen() ? 0.75f : 0.49f;
				final float avatarSpace = this.uiContext.isSmallPhysicalScreen() ? 0.22f : 0.15f;
				
				// Slots 1 to 3 sit on one side of the centre, offset by avatarSpaceOffset times
				// the engine height and flipped horizontally. Slot 0 uses the opposite offset and
				// is not flipped. For an engine 1000 high on a normal screen, that is 490 on
				// either side, with avatars 150 high.
				Element rightFivePlayerAvatar = new Element( transparentTexture );
				rightFivePlayerAvatar.setFlipX( 1f );
				rightFivePlayerAvatar.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( graphicsContext.getEngine(), 3, -avatarSpaceOffset, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
				rightFivePlayerAvatar.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.75f, 0f ) );
				rightFivePlayerAvatar.getWidth().setProvider( new FactorDimensionProvider( 3, 1f, 0f ) );
				rightFivePlayerAvatar.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, avatarSpace, 0f ) );
				
				this.overlayPanel.addElement( rightFivePlayerAvatar );
				avatarElements[3] = rightFivePlayerAvatar;
				
				// Slots 1 and 2 are built from slot 3, then given their own Y at 50% and 25% of
				// the engine height.
				Element rightThreePlayerAvatar = new Element( rightFivePlayerAvatar );
				rightThreePlayerAvatar.setFlipX( 1f );
				rightThreePlayerAvatar.setSprite( transparentTexture );
				rightThreePlayerAvatar.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.5f, 0f ) );
				
				this.overlayPanel.addElement( rightThreePlayerAvatar );
				avatarElements[2] = rightThreePlayerAvatar;
				
				Element rightOnePlayerAvatar = new Element( rightFivePlayerAvatar );
				rightOnePlayerAvatar.setFlipX( 1f );
				rightOnePlayerAvatar.setSprite( transparentTexture );
				rightOnePlayerAvatar.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.25f, 0f ) );
				
				this.overlayPanel.addElement( rightOnePlayerAvatar );
				avatarElements[1] = rightOnePlayerAvatar;
				
				// Slot 0 is built from slot 3 and keeps everything except X, which is mirrored to
				// the other side of the centre.
				Element leftFivePlayerAvatar = new Element( rightFivePlayerAvatar );
				leftFivePlayerAvatar.setSprite( transparentTexture );
				leftFivePlayerAvatar.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( graphicsContext.getEngine(), 3, avatarSpaceOffset, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
				
				this.overlayPanel.addElement( leftFivePlayerAvatar );
				avatarElements[0] = leftFivePlayerAvatar;
				
				// Every slot gets a border element. All four stay transparent until a character
				// takes the slot.
				for ( int i = 0; i < 4; i++ )
				{
					Element avatarElement = avatarElements[i];
					
					Element avatarBorderElement = createAvatarBorder( avatarElement );
					
					this.overlayPanel.addElement( avatarBorderElement );
					avatarBorderElements[i] = avatarBorderElement;
				}
				
				// The speech bubble is centred, three times as wide as it is high. It stays
				// transparent until a dialog event gives it the bubble image.
				final Element dialogImage = new Element( transparentTexture );
				
				dialogImage.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
				dialogImage.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.5f, 0f ), new FactorDimensionProvider( 3, -0.5f, 0f ) ) );
				dialogImage.getWidth().setProvider( new FactorDimensionProvider( 3, 3f, 0f ) );
				dialogImage.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.39f : 0.22f, 0f ) );
				
				this.overlayPanel.addElement( dialogImage );
				
				// Held in a Reference so the listener, which is built first, can call the runnable
				// assigned afterwards. Character, sound and skip-mode events advance at once. A
				// dialog waits for a click, and a wait waits for its timer.
				final Reference<Runnable> processNextEvent = new Reference<Runnable>();
				// Starts at -1 and is incremented before each lookup, so the first dialog line
				// uses index 0.
				final Reference<Integer> briefingDialogIndex = Reference.create( -1 );
				
				final CampaignBriefing briefing = services.getAssetService().get( CampaignBriefing.class, mission.getBriefingId() );
				CampaignBriefing.CampaignBriefingListener briefingListener = new CampaignBriefing.CampaignBriefingListener()
				{
					@Override
					public void onCharacterAdded( String characterId, int location )
					{
						try
						{
							CampaignCharacter character = services.getAssetService().get( CampaignCharacter.class, characterId );
							
							// The character's avatar and border images replace the transparent
							// placeholders in the slot. The character is stored so later dialog
							// events can read its name and colour.
							avatarElements[location].setSprite( graphicsContext.getTextureCache().get( "resources/images/avatars/" + character.getAvatarImageFile() ) );
							avatarBorderElements[location].setSprite( graphicsContext.getTextureCache().get( "resources/images/avatar_borders/" + character.getBorderImageFile() ) );
							
							characters[location] = character;
						}
						catch ( Exception exception )
						{
							uiContext.onError( exception );
						}
						
						// The script advances even when loading failed, so one bad character does
						// not stall the briefing.
						processNextEvent.getValue().run();
					}
					
					@Override
					public void onCharacterRemoved( int location )
					{
						// The slot goes back to transparent images and no stored character, then
						// the script continues.
						avatarElements[location].setSprite( transparentTexture );
						avatarBorderElements[location].setSprite( transparentTexture );
						
						characters[location] = null;
						
						processNextEvent.getValue().run();
					}
					
					@Override
					public void onCharacterDialog( int location, String dialog )
					{
						briefingDialogIndex.setValue( briefingDialogIndex.getValue() + 1 );
						// The text comes from the string provider, keyed by briefing id and the
						// running dialog index. The third dialog of briefing <id> reads
						// "campaign_briefing_dialog__<id>__2".
						final String dialogText = uiContext.getStringProvider().getString( "campaign_briefing_dialog__" + briefing.getId() + "__" + briefingDialogIndex.getValue() );
						
						// This is the bubble's vertical centre as a fraction of the engine height:
						// 0.75 for slot 3, 0.3 for slot 1, 0.72 for slot 0 and 0.5 otherwise.
						float calloutElementYOffset = location == 3 ? 0.75f : location == 1 ? 0.3f : location == 0 ? 0.72f : 0.5f;
						
						dialogImage.setSprite( dialogImageTexture );

						dialogImage.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, calloutElementYOffset, 0f ), new FactorDimensionProvider( 3, -0.5f, 0f ) ) );
						
						Element calloutElement = new Element( graphicsContext.getTextureCache().get( "resources/images/ui/dialog_callout_0.tba" ) );
						
						if ( location != 0 )
						{
							calloutElement.setFlipX( 1f );
						}
						
						// For slot 0 the tail starts at 98.9% of the bubble's width. For other
						// slots it ends just before the bubble's left edge at 1.1% and is flipped,
						// so it points toward the speaker's side.
						calloutElement.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( dialogImage, 0, 1f, 0f ), new FactorDimensionProvider( dialogImage, 2, location == 0 ? 0.989f : 0.010999978f, 0f ), new FactorDimensionProvider( 2, location == 0 ? 0f : -1f, 0f ) ) );
						calloutElement.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( dialogImage, 1, 1f, 0f ), new FactorDimensionProvider( dialogImage, 3, 0.6415f, 0f ) ) );
						calloutElement.getWidth().setProvider( new FactorDimensionProvider( dialogImage, 2, 0.09f, 0f ) );
						calloutElement.getHeight().setProvider( new FactorDimensionProvider( dialogImage, 3, 0.3427f, 0f ) );
						overlayPanel.addElement( calloutElement );
						
						try
						{
							FactorDimensionProvider dialogPadding = new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.05f, 0f );
							final TextElement dialogLabel = new TextElement( "ui-character-dialog-text", graphicsContext.getTextProvider(), graphicsContext.getTextureManager() );
							
							// If no character holds this slot, reading its id throws inside this
							// try. The error goes to uiContext.onError, no click handler is set,
							// and the script does not advance.
							CampaignCharacter character = characters[location];
							
							List<List<Text>> fullSet = new ArrayList<>();
							
							List<Text> nameRow = new ArrayList<>();
							// The first row is the character's localised name plus a colon, in the
							// character's own text colour. A blank row follows, then one row per
							// line-break-separated piece of the dialog.
							nameRow.add( new Text( uiContext.getStringProvider().getString( "character_name__" + character.getId() ) + ":", new TextStyle( new Vector3f( character.getTextColor()[0], character.getTextColor()[1], character.getTextColor()[2] ), new Vector3f( 0.8f, 0.8f, 0.8f ), 0d, 1.5d, uiContext.getStringProvider().getLabelFontName(), 1 ), false ) );
							
							fullSet.add( nameRow );
							fullSet.add( new ArrayList<Text>( Arrays.asList( new Text( "", DIALOG_STYLE, false ) ) ) );
							
							String[] lines = dialogText.split( uiContext.getRegexProvider().getLineBreakRegex() );
							
							for ( String line : lines )
							{
								fullSet.add( new ArrayList<Text>( Arrays.asList( new Text( line, DIALOG_STYLE, false ) ) ) );
							}
							
							// Rows are padded to 7 (small screens) or 5 times the
							// "briefing_text_lines" size setting, truncated. With a factor of 1 on
							// a normal screen, a name, a blank row and two lines get one padding
							// row.
							int requiredSize = (int) ( ( uiContext.isSmallPhysicalScreen() ? 7 : 5 ) * uiContext.getStringProvider().getFontSize( "briefing_text_lines" ) );
							
							while ( fullSet.size() < requiredSize )
							{
								fullSet.add( new ArrayList<Text>( Arrays.asList( new Text( "", DIALOG_STYLE, false ) ) ) );
							}
							
							dialogLabel.setText( Text.parse( fullSet ) );
							// The label is inset from the bubble's origin by a padding of 5% of
							// the engine's height. Its size is derived from the bubble's size and
							// both paddings.
							dialogLabel.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( dialogImage, 0, 1f, 0f ), dialogPadding ) );
							dialogLabel.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( dialogImage, 1, 1f, 0f ), dialogPadding ) );
							dialogLabel.getWidth().setProvider( new SumDimensionProvider( true, new FactorDimensionProvider( dialogImage, 2, 1f, 0f ), dialogPadding, dialogPadding ) );
							dialogLabel.getHeight().setProvider( new SumDimensionProvider( true, new FactorDimensionProvider( dialogImage, 3, 1f, 0f ), dialogPadding, dialogPadding ) );
							
							overlayPanel.addElement( dialogLabel );
							
							Theme theme = uiContext.getTheme();
							
							// Touch screens get a different prompt string from pointer screens.
							final TextElement clickElement = theme.createLabel( "ui-click-element", uiContext.isTouchScreen() ? uiContext.getStringProvider().getString( "menu_string__22" ) : uiContext.getStringProvider().getString( "menu_string__21" ), true, CONTINUE_STYLE );
							clickElement.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( dialogImage, 0, 1f, 0f ), new FactorDimensionProvider( dialogImage, 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
							clickElement.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( dialogImage, 1, 1f, 0f ), new FactorDimensionProvider( dialogImage, 3, 0.05f, 0f ) ) );
							clickElement.getWidth().setProvider( new FactorDimensionProvider( dialogImage, 2, 1f, 0f ) );
							clickElement.getHeight().setProvider( new FactorDimensionProvider( dialogImage, 3, 0.1f, 0f ) );
							overlayPanel.addElement( clickElement );
							
							// Dismissing the dialog hides the bubble, removes the per-dialog
							// elements and clears the handler before advancing. If the next event
							// is another dialog, it installs its own handler, and clearing
							// afterwards would erase it.
							clickHandler.setValue( new Runnable()
							{
								@Override
								public void run()
								{
									dialogImage.setSprite( transparentTexture );
									overlayPanel.removeElement( clickElement );
									overlayPanel.removeElement( calloutElement );
									overlayPanel.removeElement( dialogLabel );
									
									clickHandler.setValue( null );
									processNextEvent.getValue().run();
								}
							} );
							
							// In skip mode the dialog is dismissed at once. Every event then runs
							// in one nested chain of calls with no pauses.
							if ( MissionScreen.this.skipBriefing ) clickHandler.getValue().run();
							else graphicsContext.getEngine().recalculateDimensions();
						}
						catch ( Exception exception )
						{
							uiContext.onError( exception );
						}
					}
					
					@Override
					public void onWait( long milliseconds )
					{
						// Skip mode ignores the delay and continues at once.
						if ( MissionScreen.this.skipBriefing )
						{
							processNextEvent.getValue().run();
							
							return;
						}
						
						// The timed event is not kept in engineEvents, so dispose does not remove
						// it. The disposed check stops it from advancing a briefing that has been
						// torn down.
						graphicsContext.getEngine().addEngineEvent( new TimedEngineEvent( milliseconds, 1 )
						{
							@Override
							public void onInvocation()
							{
								if ( disposed ) return;
								processNextEvent.getValue().run();
							}

							@Override
							public void onExpiry()
							{
							}
						} );
					}
					
					@Override
					public void onPlaySound( String sound )
					{
						// Skip mode plays no sounds. Otherwise a failed sound is reported, and the
						// script continues either way.
						if ( MissionScreen.this.skipBriefing )
						{
							processNextEvent.getValue().run();
							
							return;
						}
						
						try
						{
							services.getAudioService().playSound( sound );
						}
						catch ( Exception exception )
						{
							uiContext.onError( exception );
						}
						
						processNextEvent.getValue().run();
					}
				};
				
				// Copies the list so events are consumed from the copy and the briefing asset's
				// own list is left as it is.
				final List<CampaignBriefing.Event> events = new ArrayList<>( briefing.getEvents() );
				
				processNextEvent.setValue( new Runnable()
				{
					@Override
					public void run()
					{
						// With no events left, the briefing is done. A continue button that starts
						// the match is added, slot 0 moves to the centre as a larger portrait, and
						// renderBriefingEnd builds the end view.
						if ( events.isEmpty() )
						{
							try
							{
								UIButton continueButton = uiContext.getTheme().createMenuButton( "button-continue", uiContext.getStringProvider().getString( "menu_string__8" ), new Runnable()
								{
									@Override
									public void run()
									{
										try
										{
											final UIDialog loaderDialog = uiContext.getTheme().createLoaderDialog();
											
											// The loader dialog is removed on both success and
											// failure. Only success navigates to the match screen
											// with the chapter and mission ids.
											services.getMatchService().startCampaignMission( MissionScreen.this.chapterId, MissionScreen.this.missionId, new Callback<Void>()
											{
												@Override
												public void onSuccess( Void value )
												{
													try
													{
														services.getAudioService().playSound( "effect_match_started" );
													}
													catch ( Exception exception )
													{
													}
													
													loaderDialog.remove();
													
													uiContext.getNavigator().navigate( Screens.MATCH, chapterId, missionId );
												}
												
												@Override
												public void onFailure( Exception cause )
												{
													loaderDialog.remove();
													
													uiContext.onError( cause );
												}
											} );
										}
										catch ( Exception exception )
										{
											uiContext.onError( exception );
										}
									}
								} );
								
								backButtonPanel.addComponent( continueButton );
								// The back button takes its Y from the continue button so the two
								// line up.
								backButton.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( continueButton, 1, 1f, 0f ) ) );
								
								// Slot 0 moves to the horizontal centre at 65% of the engine
								// height, with a size of 20% of the engine height.
								leftFivePlayerAvatar.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
								leftFivePlayerAvatar.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.65f, 0f ) );
								leftFivePlayerAvatar.getWidth().setProvider( new FactorDimensionProvider( 3, 1f, 0f ) );
								leftFivePlayerAvatar.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.2f, 0f ) );
								
								renderBriefingEnd( mission );
							}
							catch ( Exception exception )
							{
								uiContext.onError( exception );
							}
							
							// bookButton is created in renderBriefingEnd, so this must come after
							// that call. It centres the back button horizontally on the deck book.
							backButton.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( bookButton, 0, 1f, 0f ), new FactorDimensionProvider( bookButton, 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
							
							// Removing and adding again puts the back button after the components
							// renderBriefingEnd added to the overlay.
							overlayPanel.removeComponent( backButton );
							overlayPanel.addComponent( backButton );
							
							graphicsContext.getEngine().recalculateDimensions();

							return;
						}
						
						// Events are taken from the front, in script order. handleEvent calls one
						// listener method, and that method decides when processNextEvent runs
						// next.
						CampaignBriefing.Event event = events.remove( 0 );
						event.handleEvent( briefingListener );
					}
				} );
				
				// Runs the first event. After that, events advance only through the listener and
				// click callbacks.
				processNextEvent.getValue().run();
			}
			catch ( Exception exception )
			{
				uiContext.onError( exception );
			}
		}
		
		/**
		 * Builds the end view: the bobbing 3D deck book with a clickable area over it, the
		 * objectives panel, and the rewards heading with pulsing gems. Tips may also appear.
		 */
		private void renderBriefingEnd( CampaignMission mission ) throws Exception
		{
			// Marks the briefing as seen on the outer screen, so a later visit that reuses these
			// ids skips straight through. It also stops any further dialog from waiting for a
			// click.
			MissionScreen.this.skipBriefing = true;
			
			this.clickHandler.setValue( null );
			
			// The play faction's state supplies the play deck index passed to the deck screen.
			final Account.FactionState factionState = services.getAccountService().getCurrentAccount().getFactionStates().get( services.getAccountService().getCurrentAccount().getPlayFaction() );
			
			final String factionName = Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase();
			final Texture transparentTexture = graphicsContext.getTextureCache().get( "resources/images/ui/transparent.tba" );
			
			graphicsContext.getEngine().getPerspective().getUniverse().addEntity( this.bookLayer, this.bookEntity );
			
			// Bobs the book up and down
			this.engineEvents.add( graphicsContext.getEngine().addEngineEvent( new FrameEngineEvent( 0 )
			{
				private boolean up;
				private float distance;
				private float max = 0.005f;
				
				@Override
				public void onFrame( long timeSpent )
				{
					// The offset moves by max per second and is clamped to plus or minus max, then
					// reverses at either bound. For a 16 ms frame the change is 0.00008, so a full
					// swing of 0.01 takes about 2 s.
					float actualDistance = ( timeSpent / 1000f ) * max;
					if ( !up ) actualDistance = -actualDistance;
					
					this.distance += actualDistance;
					this.distance = Math.max( -max, Math.min( max, distance ) );
					
					// This is scaled by 0.03 times the engine height around -1.8. For a height of
					// 1000, the book moves 0.15 either way.
					bookEntity.getLocation().setY( distance * 0.03f * graphicsContext.getEngine().getHeight().getValue() + -1.8f );
					
					try
					{
						// Recalculates every frame so the deck panel, positioned from the book's
						// world point, keeps following it. Failures here are ignored.
						decksPanel.recalculateDimensions( graphicsContext.getEngine() );
					}
					catch ( Exception exception )
					{
					}
					
					if ( distance >= max || distance <= -max )
					{
						up = !up;
					}
				}

				@Override
				public void onExpiry()
				{
				}
			} ) );
			
			this.bookPanelYOffset = Reference.create( 0f );
			
			this.decksPanel = new UIPanel( new UIFlowLayout( 1, 0, 3 ) );
			// X is the screen X of the book's world location minus half the panel's width, which
			// centres the panel on the book. Y is 55% of the engine height plus bookPanelYOffset.
			this.decksPanel.getX().setProvider( new SumDimensionProvider( new WorldPointDimensionProvider( graphicsContext.getEngine().getPerspective(), this.bookEntity.getLocation(), 0 ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
			this.decksPanel.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.55f, 0f ), new DimensionProvider()
			{
				@Override
				public float provideDimension( Dimensional dimensional )
				{
					return bookPanelYOffset.getValue();
				}
			} ) );
			this.overlayPanel.addComponent( this.decksPanel );
			
			// A transparent square button over the book, 25% of the engine height. It opens the
			// deck screen with the play faction, its play deck and this screen's id.
			this.bookButton = new UIButton( transparentTexture, transparentTexture, new FactorDimensionProvider( 3, 0.0f, 0f ), new Runnable()
			{
				@Override
				public void run()
				{
					try
					{
						services.getAudioService().playSound( "effect_open_book" );
					}
					catch ( Exception exception )
					{
					}
					
					uiContext.getNavigator().navigate( Screens.DECK, String.valueOf( services.getAccountService().getCurrentAccount().getPlayFaction() ), String.valueOf( factionState.getPlayDeck() ), MissionScreen.this.getId() );
				}
			} );
			this.bookButton.setCursorType( 1 );
			this.bookButton.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.25f, 0f ) );
			this.bookButton.getWidth().setProvider( new FactorDimensionProvider( 3, 1f, 0f ) );
			this.decksPanel.addComponent( this.bookButton );
			
			UIPanel campaignRewardsPanel = new UIPanel( new UIFlowLayout( 1, 0, 3 ) );
			// The panel is centred horizontally. Its vertical centre is 35% of the engine height
			// from the engine's origin. It is 20% of the engine height tall and three times as
			// wide.
			campaignRewardsPanel.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
			campaignRewardsPanel.getY().setProvider( new SumDimensionProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 1, 1f, 0f ), new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.35f, 0f ), new FactorDimensionProvider( 3, -0.5f, 0f ) ) );
			campaignRewardsPanel.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.2f, 0f ) );
			campaignRewardsPanel.getWidth().setProvider( new FactorDimensionProvider( 3, 3f, 0f ) );
			
			this.overlayPanel.addComponent( campaignRewardsPanel );
			
			// A shade image sized to the rewards panel, used as its background.
			final Element transparentElement = new Element( campaignRewardsPanel );
			transparentElement.setSprite( this.graphicsContext.getTextureCache().get( "resources/images/ui/label_shade.tba" ) );
			this.overlayPanel.addElement( transparentElement );
			
			// Declared outside the try because the rewards heading below takes its Y from this
			// heading.
			TextElement objectivesHeading = null;
			
			try
			{
				FactorDimensionProvider border = new FactorDimensionProvider( graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.075f : 0.05f, 0f );
				objectivesHeading = this.uiContext.getTheme().createLabel( "ui-heading-objectives", this.uiContext.getStringProvider().getString( "menu_string__101" ), true, PANEL_HEADING_STYLE, border );
				
				campaignRewardsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.03f, 0f ) ) );
				campaignRewardsPanel.addElement( objectivesHeading );
				
				campaignRewardsPanel.addComponent( new UIPadding( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.03f, 0f ) ) );
				
				FactorDimensionProvider objectiveSpace = new FactorDimensionProvider( graphicsContext.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.045f : 0.03f, 0f );
				// Exactly one main objective is listed: survive, burn forests, or the default
				// destroy. Gold and power targets are added only when above zero. Every
				// non-survival mission also gets the protect line. For example, a destroy mission
				// with 500 gold lists destroy, "Accumulate 500 gold" and protect.
				if ( mission.getWinCondition().isSurvival() )
				{
					campaignRewardsPanel.addElement( this.uiContext.getTheme().createLabel( "ui-objective-survive", this.uiContext.getStringProvider().getString( "objective_string__survive" ), true, PANEL_TEXT_STYLE, objectiveSpace ) );
				}
				else if ( mission.getWinCondition().isBurnForests() )
				{
					campaignRewardsPanel.addElement( this.uiContext.getTheme().createLabel( "ui-objective-burn", this.uiContext.getStringProvider().getString( "objective_string__burn" ), true, PANEL_TEXT_STYLE, objectiveSpace ) );
				}
				else
				{
					campaignRewardsPanel.addElement( this.uiContext.getTheme().createLabel( "ui-objective-base", this.uiContext.getStringProvider().getString( "objective_string__destroy" ), true, PANEL_TEXT_STYLE, objectiveSpace ) );
				}
				
				if ( mission.getWinCondition().getGoldObtained() > 0 )
				{
					campaignRewardsPanel.addElement( this.uiContext.getTheme().createLabel( "ui-accumulate-gold", "Accumulate " + mission.getWinCondition().getGoldObtained() + " gold", true, PANEL_TEXT_STYLE, objectiveSpace ) );
				}
				
				if ( mission.getWinCondition().getPowerObtained() > 0 )
				{
					campaignRewardsPanel.addElement( this.uiContext.getTheme().createLabel( "ui-accumulate-power", "Accumulate " + mission.getWinCondition().getPowerObtained() + " power", true, PANEL_TEXT_STYLE, objectiveSpace ) );
				}
				
				if ( !mission.getWinCondition().isSurvival() )
				{
					campaignRewardsPanel.addElement( this.uiContext.getTheme().createLabel( "ui-protect-base", this.uiContext.getStringProvider().getString( "objective_string__protect" ), true, PANEL_TEXT_STYLE, objectiveSpace ) );
				}
			}
			catch ( Exception exception )
			{
				uiContext.onError( exception );
			}
			
			try
			{
				// The gems sit at the book's X mirrored across zero, at Y -4 and at the book's
				// depth.
				Texture gemsTexture = graphicsContext.getTextureCache().get( "resources/images/ui/theme/" + factionName + "/gems.tba" );
				this.gemsSprite = new SpriteEntity( new SpriteModel( "gems-sprite", gemsTexture, -1.0f ), 1.5f, false, false );
				this.gemsSprite.getLocation().setX( -this.bookEntity.getLocation().getX() );
				this.gemsSprite.getLocation().setY( -4f );
				this.gemsSprite.getLocation().setZ( this.bookEntity.getLocation().getZ() );
				
				// Whether the mission is already completed selects the heading string and its
				// height (0.1 against 0.07). It also decides whether the gems sprite, its pulse
				// and the "+N" label are shown at all.
				boolean completedAlready = services.getAccountService().getAccountCampaignState().getMissonsCompleted().contains( mission.getId() );
				
				TextElement rewardsHeading = this.uiContext.getTheme().createLabel( "ui-heading-rewards", completedAlready ? this.uiContext.getStringProvider().getString( "menu_string__103" ) : this.uiContext.getStringProvider().getString( "menu_string__102" ), true, uiContext.getTheme().getRewardStyles()[services.getAccountService().getCurrentAccount().getPlayFaction()] );
				// The heading is centred on the gems' screen X and shares the objectives heading's
				// Y.
				rewardsHeading.getX().setProvider( new SumDimensionProvider( new WorldPointDimensionProvider( graphicsContext.getEngine().getPerspective(), this.gemsSprite.getLocation(), 0 ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
				rewardsHeading.getY().setProvider( new FactorDimensionProvider( objectivesHeading, 1, 1f, 0f ) );
				rewardsHeading.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, completedAlready ? 0.1f : 0.07f, 0f ) );
				overlayPanel.addElement( rewardsHeading );
				
				if ( !completedAlready )
				{
					graphicsContext.getEngine().getPerspective().getUniverse().addEntity( this.spriteLayer, this.gemsSprite );
					// The blur is set once here. The frame event below then changes only the
					// radius.
					this.spriteLayer.getProperties().setBlurIntensity( 0.2f );
					
					// Pulses the blur on the gems
					this.engineEvents.add( graphicsContext.getEngine().addEngineEvent( new FrameEngineEvent( 0 )
					{
						private boolean up = true;
						private long elapsed = 0;
						
						@Override
						public void onFrame( long timeSpent )
						{
							// elapsed climbs to 500 ms, then falls back. At the bottom it restarts
							// from 10 rather than 0. The radius is elapsed / 500 * 4, so it ranges
							// up to 4; at 250 ms it is 2.
							if ( up )
							{
								elapsed += timeSpent;
								if ( elapsed > 500 )
								{
									elapsed = 500;
									up = !up;
								}
							}
							else
							{
								elapsed -= timeSpent;
								if ( elapsed <= 0 )
								{
									elapsed = 10;
									up = !up;
								}
							}
							
							spriteLayer.getProperties().setBlurRadius( elapsed / 500f * 4f );
						}
						
						@Override
						public void onExpiry()
						{
						}
					} ) );
					
					// The label shows the mission's gem reward with a plus sign, centred under the
					// gems at 18% of the engine height.
					TextElement increasedGemsHeading = this.uiContext.getTheme().createLabel( "gems-increase-label", "+" + mission.getGemReward(), true, uiContext.getTheme().getRewardStyles()[services.getAccountService().getCurrentAccount().getPlayFaction()] );
					increasedGemsHeading.getX().setProvider( new SumDimensionProvider( new WorldPointDimensionProvider( graphicsContext.getEngine().getPerspective(), this.gemsSprite.getLocation(), 0 ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
					increasedGemsHeading.getY().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.18f, 0f ) );
					increasedGemsHeading.getHeight().setProvider( new FactorDimensionProvider( graphicsContext.getEngine(), 3, 0.07f, 0f ) );
					overlayPanel.addElement( increasedGemsHeading );
				}
				
				// The button navigates to the main screen, passing this screen's id. It sits at
				// the back button's Y, centred on the rewards heading.
				UIButton getCardsButton = this.uiContext.getTheme().createMenuButton( "button-get-cards", this.uiContext.getStringProvider().getString( "menu_string__10" ), new Runnable()
				{
					@Override
					public void run()
					{
						uiContext.getNavigator().navigate( Screens.MAIN, MissionScreen.this.getId() );
					}
				});
				getCardsButton.getY().setProvider( new FactorDimensionProvider( backButton, 1, 1f, 0f ) );
				getCardsButton.getX().setProvider( new SumDimensionProvider( new FactorDimensionProvider( rewardsHeading, 0, 1f, 0f ), new FactorDimensionProvider( rewardsHeading, 2, 0.5f, 0f ), new FactorDimensionProvider( 2, -0.5f, 0f ) ) );
				overlayPanel.addComponent( getCardsButton );
				
				// At most one tip appears, and only when tips are enabled. With 100 or more gems,
				// the card-pack tip shows. Otherwise the deck tip wins, and the c1_m3 tip shows
				// only if the deck tip does not.
				if ( this.uiContext.getSettings().areTipsEnabled() )
				{
					Account account = this.services.getAccountService().getCurrentAccount();
					final int playFactionIndex = account.getPlayFaction();
					
					if ( this.services.getAccountService().getAccountItems().getGemCount( playFactionIndex ) < 100 )
					{
						// cardsInDeck counts the play deck's entries with a tier above 0,
						// duplicates included. uniqueNonStarterCards counts owned card ids of the
						// play faction or faction 0 with a tier above 0.
						int cardsInDeck = 0;
						int uniqueNonStarterCards = 0;
						
						Deck deck = account.getFactionStates().get( playFactionIndex ).getDecks().get( account.getFactionStates().get( playFactionIndex ).getPlayDeck() );
						
						for ( String cardId : deck.getCards() )
						{
							Card card = this.services.getAssetService().get( Card.class, cardId );
							if ( card.getTier() == 0 ) continue;
							
							cardsInDeck += 1;
						}
						
						for ( String cardId : account.getCards().keySet() )
						{
							Integer count = account.getCards().get( cardId );
							// Ids with a null count are skipped. A zero count still counts.
							if ( count == null ) continue;
							
							Card card = this.services.getAssetService().get( Card.class, cardId );
							if ( card.getFaction() != playFactionIndex && card.getFaction() != 0 ) continue;
							if ( card.getTier() == 0 ) continue;
							
							uniqueNonStarterCards += 1;
						}
						
						// For example, a deck with 3 qualifying cards and 6 qualifying owned ids
						// shows the deck tip. With 5 in the deck it falls through to the c1_m3
						// check.
						if ( cardsInDeck <= 4 && uniqueNonStarterCards > 4 )
						{
							this.uiContext.getTheme().displayTip( "tip-need-to-update-deck", this.uiContext.getStringProvider().getString( "tip_string__49" ), null );
						}
						else
						{
							if ( mission.getId().endsWith( "c1_m3" ) )
							{
								this.uiContext.getTheme().displayTip( "tip-start-c1-m3", this.uiContext.getStringProvider().getString( "tip_string__50" ), null );
							}
						}
					}
					else
					{
						this.uiContext.getTheme().displayTip( "tip-enough-gems-for-card-pack", this.uiContext.getStringProvider().getString( "tip_string__48" ), null );
					}
				}
			}
			catch ( Exception exception )
			{
				uiContext.onError( exception );
			}
			
			// Places the book and gems for the current view ratio now that both entities exist.
			calculateAspectRatio();
		}
		
		@Override
		public void dispose()
		{
			// The flag is set before anything else so a timed briefing wait firing later does
			// nothing. Entities are removed only if they were created, and both layers from
			// initialise are removed.
			this.disposed = true;
			removeEvents();
			
			if ( this.bookEntity != null ) graphicsContext.getEngine().getPerspective().getUniverse().removeEntity( this.bookLayer, this.bookEntity );
			if ( this.gemsSprite != null ) graphicsContext.getEngine().getPerspective().getUniverse().removeEntity( this.spriteLayer, this.gemsSprite );
			
			graphicsContext.getEngine().getPerspective().getUniverse().removeLayer( this.bookLayer );
			graphicsContext.getEngine().getPerspective().getUniverse().removeLayer( this.spriteLayer );
		}
		
		private void removeEvents()
		{
			// Each event is detached from the engine and then has onExpiry called directly. Both
			// events registered here have empty onExpiry bodies.
			for ( FrameEngineEvent event : engineEvents )
			{
				graphicsContext.getEngine().removeEngineEvent( event );
				event.onExpiry();
			}
		}
	}
}
