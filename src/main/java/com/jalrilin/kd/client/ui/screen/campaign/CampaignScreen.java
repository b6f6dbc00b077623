/*
 * Shows the chapters of the campaign for the account's play faction as a row of clickable icons,
 * five at a time, with left and right page buttons and a back button. setup builds three shared
 * text styles and then defers to Screen, and createState gives each use of the screen its own
 * inner state object. That state's initialise loads the campaign and its chapter assets, adds a
 * null placeholder chapter when every mission is done, attaches an overlay panel and calls render.
 * render clears the overlay and rebuilds the whole layout from chapterIndex, and the page buttons
 * change chapterIndex and call render again.
 */
package com.jalrilin.kd.client.ui.screen.campaign;

import com.jalrilin.kd.asset.campaign.Campaign;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;
import org.lwjgl.util.vector.Vector3f;

/**
 * This screen shows the chapters of the campaign for the current faction.
 */
public class CampaignScreen extends Screen    
{   
    /**
     * Static and null until setup runs; every later setup call replaces it for all instances, and
     * render reads it for the title.
     */
    private static TextStyle HEADING_STYLE;
    
    /**
     * Built from the heading font with a final argument of 0, unlike the other two styles, which
     * use the label font and 1.
     */
    private static TextStyle CHAPTER_NUMBER_STYLE;
    
    /**
     * Drawn in grey (200, 200, 200) so chapter names stand apart from the white chapter numbers.
     */
    private static TextStyle CHAPTER_NAME_STYLE;
    
    /**
     * Creates a new campaign screen
     */
    public CampaignScreen()
    {
        super("campaign", true, -0.75f);
    }
    
    @Override
    public void setup(UIContext uiContext,GraphicsContext graphicsContext,Callback<Void> callback)
    {
        // Styles are built here rather than in a static initialiser because they need the font
        // names from the UIContext's string provider; they are assigned before super.setup so they
        // exist before the rest of setup runs.
        HEADING_STYLE=new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0,0,0), 0.05f, 1.0, uiContext.getStringProvider().getLabelFontName(), 1);
        CHAPTER_NUMBER_STYLE=new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(0,0,0), 0.05f, 1.0, uiContext.getStringProvider().getHeadingFontName(), 0);
        CHAPTER_NAME_STYLE=new TextStyle(PhotonUtils.getColorFromRgb(200, 200, 200), new Vector3f(0,0,0), 0.05f, 1.0, uiContext.getStringProvider().getLabelFontName(), 1);
        
        super.setup(uiContext, graphicsContext, callback);
    }
    
    
    @Override
    public ScreenState createState()
    {
        // Each call returns a fresh state, so chapterIndex and the loaded chapter list start over
        // for each state created.
        return new CampaignScreenState();
    }        
    
    /**
     * Non-static inner class, so it reads the outer screen's static styles; initialise must run
     * before render, because render relies on the fields it fills.
     */
    private class CampaignScreenState extends ScreenState
    {
        /**
         * Campaign asset for the play faction; render uses it only for the icon border image,
         * which is the same for every chapter.
         */
        private Campaign campaign;
        
        /**
         * Container that each render clears and refills; border elements, chapter labels and page
         * buttons go straight into it rather than into a flow layout, so their own providers alone
         * place them.
         */
        private UIPanel overlayPanel;
        
        /**
         * Index in chapterList of the first chapter on the page; starts at 0 and the page buttons
         * keep it between 0 and chapterList.size()-1.
         */
        private int chapterIndex;
        
        /**
         * Chapters in campaign order, ending in a null placeholder when every mission has been
         * completed.
         */
        private List<CampaignChapter> chapterList;
        
        private GraphicsContext graphicsContext;        

        private ClientServices services;

        private UIContext uiContext;
        
        /**
         * Rebuilds every element from scratch on each call, so it is safe to call again after
         * chapterIndex changes.
         */
        public void render()
        {
            // Without clearing, each page change would stack a second copy of every element on top
            // of the first.
            overlayPanel.clear();
            
            // Three percent of the engine height, shared by the vertical overlay layout and the
            // horizontal menu row further down.
            FactorDimensionProvider headingHeightProvider = new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.03f,0f);
            UIFlowLayout overlayLayout = new UIFlowLayout(UIFlowLayout.VERTICAL, 0, UIFlowLayout.CENTRE, headingHeightProvider);
            UIPanel overlayChapterListPanel = new UIPanel(overlayLayout);

            // The chapter list panel takes the engine's full x, y, width and height (factor 1,
            // offset 0).
            overlayChapterListPanel.getX().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), DimensionProvider.DIMENSION_X, 1, 0));
            overlayChapterListPanel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), DimensionProvider.DIMENSION_Y, 1, 0));
            overlayChapterListPanel.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), DimensionProvider.DIMENSION_WIDTH, 1, 0));
            overlayChapterListPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), DimensionProvider.DIMENSION_HEIGHT, 1, 0));

            overlayPanel.addComponent(overlayChapterListPanel);  
            
            try
            {
                // The title string has its "X-FACTION" marker replaced by the singular faction
                // name, whose key ends with the play faction number; for faction 2 the key is
                // "faction_name_singular__2".
                Element title=uiContext.getTheme().createHeading("heading", uiContext.getStringProvider().getString("menu_string__99").replace("X-FACTION", uiContext.getStringProvider().getString("faction_name_singular__"+services.getAccountService().getCurrentAccount().getPlayFaction())), true, HEADING_STYLE);
                // Half the engine width plus minus half the title's own width, which centres it:
                // with an engine width of 1000 and a title width of 200, x = 500 - 100 = 400.
                title.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_WIDTH,0.5f,0),new FactorDimensionProvider(DimensionProvider.DIMENSION_WIDTH,-0.5f,0)}));
                // A one-term sum that puts the title at 85% of the engine height.
                title.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.85f,0)}));
                title.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.08f,0));
                overlayChapterListPanel.addElement(title);
                
                UIFlowLayout chaptersLayout=new UIFlowLayout(UIFlowLayout.HORIZONTAL, UIFlowLayout.CENTRE, UIFlowLayout.CENTRE);
                UIPanel chaptersPanel=new UIPanel(chaptersLayout);                
                chaptersPanel.getWidth().setProvider(new FactorDimensionProvider(overlayChapterListPanel,DimensionProvider.DIMENSION_WIDTH,1,0));            
                // Height comes from the vertical layout's growth provider with factor 0.87 rather
                // than from a fixed share of the engine.
                chaptersPanel.getHeight().setProvider(overlayLayout.createGrowthDimensionProvider(0.87f));
                overlayChapterListPanel.addComponent(chaptersPanel);
                               
                // At most five chapters per page; a list of three draws only three, because the
                // loop also stops at chapterList.size().
                int pageSize=5;
                for (int i=0;i<pageSize && i<chapterList.size();i++)
                {
                    // Wrap around to the start of the list
                    int chapterIndex=this.chapterIndex+i;
                    // Only the right button can push chapterIndex near the end, so a page may run
                    // past the end and wrap; with seven entries and chapterIndex 4, slot i=3 gives
                    // 7, which becomes 0, so the page shows 4, 5, 6, 0, 1.
                    if (chapterIndex>=chapterList.size())
                    {
                        chapterIndex-=chapterList.size();
                    }     
                    
                    // May be null when this slot holds the placeholder added in initialise.
                    final CampaignChapter chapter=chapterList.get(chapterIndex);
                    
                    UIFlowLayout chapterLayout=new UIFlowLayout(UIFlowLayout.VERTICAL, UIFlowLayout.CENTRE, UIFlowLayout.CENTRE);
                    UIPanel chapterPanel=new UIPanel(chapterLayout);                    
                    // Width is half the panel's own height, and height is 44% of the engine
                    // height; with an engine height of 1000 the panel is 220 wide and 440 high.
                    chapterPanel.getWidth().setProvider(new FactorDimensionProvider(DimensionProvider.DIMENSION_HEIGHT,0.5f,0));
                    chapterPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.44f,0));
                    
                    chaptersPanel.addComponent(chapterPanel);     
                    
                    // The null placeholder has no icon file of its own, so it uses unknown.png.
                    Texture icon=graphicsContext.getTextureCache().get("resources/images/campaign_icons/"+(chapter==null ? "unknown.png" : chapter.getIconFile()));
                    Texture iconBorder=graphicsContext.getTextureCache().get("resources/images/avatar_borders/"+campaign.getIconBorderImageFile());
                    
                    // Uses the same texture for rest and hover; the size provider passed here has
                    // factor 0, and the width and height set below replace it.
                    UIButton chapterIcon=new UIButton(icon,icon,new FactorDimensionProvider(overlayPanel,DimensionProvider.DIMENSION_HEIGHT,0,0),new Runnable()
                    {
                        @Override
                        public void run()
                        {                    
                            // Clicking the placeholder does nothing.
                            if (chapter!=null)
                            {
                                // Opens the chapter screen and passes the chapter id as its
                                // parameter.
                                uiContext.getNavigator().navigate(Screens.CHAPTER,chapter.getId());                           
                            }
                        }                
                    }); 
                    // Same cursor type as the page buttons.
                    chapterIcon.setCursorType(1);
                    
                    // Width and height both follow the chapter panel's width, so the icon is
                    // square; in the example above it is 220 by 220.
                    chapterIcon.getWidth().setProvider(new FactorDimensionProvider(chapterPanel,DimensionProvider.DIMENSION_WIDTH,1,0));
                    chapterIcon.getHeight().setProvider(new FactorDimensionProvider(chapterPanel,DimensionProvider.DIMENSION_WIDTH,1,0));
                    
                    chapterPanel.addComponent(chapterIcon);
                    
                    // The border is built from the icon and a provider of 8% of the icon's height,
                    // and goes into overlayPanel rather than chapterPanel so the flow layout does
                    // not place it.
                    FactorDimensionProvider widthProvider=new FactorDimensionProvider(chapterIcon, DimensionProvider.DIMENSION_HEIGHT, 0.08f, 0f);
                    Element iconBorderElement=new Element(chapterIcon, widthProvider);
                    iconBorderElement.setSprite(iconBorder);
                    overlayPanel.addElement(iconBorderElement);
                    
                    // Label ids use the page slot i, but the text uses the chapter's 1-based
                    // position in the whole list; each "1" in the string is replaced, so
                    // chapterIndex 6 shows 7.
                    Element chapterNumber=uiContext.getTheme().createLabel("label-chapter-number-"+i,
                                                                           uiContext.getStringProvider().getString("menu_string__23").replace("1", String.valueOf(chapterIndex+1)),
                                                                           true,
                                                                           CHAPTER_NUMBER_STYLE);
                    
                    // Icon x plus half the icon width, minus half the label's own width, centres
                    // the label on the icon.
                    chapterNumber.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_X,1.00f,0f),
                                                                                                       new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_WIDTH,0.5f,0f),
                                                                                                       new FactorDimensionProvider(DimensionProvider.DIMENSION_WIDTH,-0.5f,0)}));
                    
                    // Offset from the icon's y by minus 28% of the icon height; the name label
                    // uses minus 42%, so both labels sit on the same side, with the name further
                    // away.
                    chapterNumber.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_Y,1.00f,0f),
                                                                                                       new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_HEIGHT,-0.28f,0f)}));                   

                    
                    // The number label is 4% of the engine height, a little taller than the 3.5%
                    // name label.
                    chapterNumber.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.04f,0));                    
                    overlayPanel.addElement(chapterNumber);
                    
                    // The placeholder uses menu_string__100; real chapters look up
                    // "campaign_chapter_name__" plus their id.
                    Element chapterName=uiContext.getTheme().createLabel("label-chapter-name-"+i,
		                                                         chapter==null ? uiContext.getStringProvider().getString("menu_string__100") :
		                                                             uiContext.getStringProvider().getString("campaign_chapter_name__"+chapter.getId()),
		                                                         true,
		                                                         CHAPTER_NAME_STYLE);
                    
                    // Centred on the icon the same way as the number label.
                    chapterName.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_X,1.00f,0f),
                                                                                                     new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_WIDTH,0.5f,0f),
                                                                                                     new FactorDimensionProvider(DimensionProvider.DIMENSION_WIDTH,-0.5f,0)}));

                    chapterName.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_Y,1.00f,0f),
                                                                                                     new FactorDimensionProvider(chapterIcon,DimensionProvider.DIMENSION_HEIGHT,-0.42f,0f)}));
                    
                    chapterName.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.035f,0));                    
                    overlayPanel.addElement(chapterName);
                    
                    // Padding goes only between icons, never after the last slot on a page or the
                    // last list entry; with three chapters, slots 0 and 1 get padding and slot 2
                    // does not.
                    if (i<pageSize-1 && i<chapterList.size()-1)
                    {
                        chaptersPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.02f,0)));                        
                    }
                }
                
                // Two percent of the engine height, passed as the buttons' initial size before the
                // height provider set below replaces it.
                FactorDimensionProvider pageButtonSizeProvider=new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.02f,0f);
                // Page buttons appear only when the chapters cannot all fit on one page.
                if (this.chapterList.size()>pageSize)
                {
                    // Texture paths use the lowercased faction name, so each faction has its own
                    // theme folder.
                    UIButton leftSelectorButton=new UIButton(graphicsContext.getTextureCache().get("resources/images/ui/theme/"+Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase()+"/page_left_rest.tba"),
                                                             graphicsContext.getTextureCache().get("resources/images/ui/theme/"+Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase()+"/page_left_hover.tba"),
                                                             pageButtonSizeProvider,
                                                             new Runnable()
                                                             {
                                                                 @Override
                                                                 public void run()
                                                                 {
                                                                     // Stops at 0 rather than wrapping, so the left
                                                                     // button has no effect on the first page.
                                                                     chapterIndex--;
                                                                     if (chapterIndex<0)
                                                                     {
                                                                         chapterIndex=0;
                                                                     }    
                                                                     
                                                                     // Rebuilds the page from the new chapterIndex.
                                                                     render();
                                                                 }
                                                             }); 
                    leftSelectorButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.05f,0));
                    leftSelectorButton.setCursorType(1);
                    // Width is 82.3% of the button's own height.
                    leftSelectorButton.getWidth().setProvider(new FactorDimensionProvider(DimensionProvider.DIMENSION_HEIGHT,0.823f,0));
                    // X equals the button's own width, leaving a gap of one button width from the
                    // left edge.
                    leftSelectorButton.getX().setProvider(new FactorDimensionProvider(DimensionProvider.DIMENSION_WIDTH,1,0));
                    // The button's centre lines up with the centre of the chapters panel.
                    leftSelectorButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(chaptersPanel,DimensionProvider.DIMENSION_Y,1.00f,0f),
                                                                                                            new FactorDimensionProvider(chaptersPanel,DimensionProvider.DIMENSION_HEIGHT,0.5f,0f),
                                                                                                            new FactorDimensionProvider(DimensionProvider.DIMENSION_HEIGHT,-0.5f,0)}));
                    overlayPanel.addComponent(leftSelectorButton);
                                            
                    UIButton rightSelectorButton=new UIButton(graphicsContext.getTextureCache().get("resources/images/ui/theme/"+Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase()+"/page_right_rest.tba"),
                                                              graphicsContext.getTextureCache().get("resources/images/ui/theme/"+Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase()+"/page_right_hover.tba"),                                                            
                                                              pageButtonSizeProvider,
                                                              new Runnable()
                                                              {
                                                                  @Override
                                                                  public void run()
                                                                  {
                                                                      // Stops at the last entry, so the last page can
                                                                      // start on the final chapter and wrap to the start
                                                                      // of the list.
                                                                      chapterIndex++;
                                                                      if (chapterIndex>=chapterList.size())
                                                                      {
                                                                          chapterIndex=chapterList.size()-1;
                                                                      }
                                                                      
                                                                      render();
                                                                  }
                                                              }); 
                    rightSelectorButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_HEIGHT,0.05f,0));
                    rightSelectorButton.setCursorType(1);
                    rightSelectorButton.getWidth().setProvider(new FactorDimensionProvider(DimensionProvider.DIMENSION_HEIGHT,0.823f,0));
                    // Engine width minus twice the button's own width, the mirror image of the
                    // left button's gap.
                    rightSelectorButton.getX().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(graphicsContext.getEngine(),DimensionProvider.DIMENSION_WIDTH,1.00f,0f),
                            																				     new FactorDimensionProvider(DimensionProvider.DIMENSION_WIDTH,-2,0)}));                                                                                                                                                                                          
                    rightSelectorButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[] {new FactorDimensionProvider(chaptersPanel,DimensionProvider.DIMENSION_Y,1.00f,0f),
                                                                                                             new FactorDimensionProvider(chaptersPanel,DimensionProvider.DIMENSION_HEIGHT,0.5f,0f),
                                                                                                             new FactorDimensionProvider(DimensionProvider.DIMENSION_HEIGHT,-0.5f,0)}));               
                    
                    overlayPanel.addComponent(rightSelectorButton);
                }                                                              

                // The bottom row of the vertical overlay layout; it holds only the back button.
                UIPanel menuPanel=new UIPanel(new UIFlowLayout(UIFlowLayout.HORIZONTAL, UIFlowLayout.CENTRE, UIFlowLayout.CENTRE, headingHeightProvider));
                menuPanel.getWidth().setProvider(new FactorDimensionProvider(overlayChapterListPanel, DimensionProvider.DIMENSION_WIDTH, 1, 0));

                overlayChapterListPanel.addComponent(menuPanel);

                // Returns to the main screen without changing any state.
                menuPanel.addComponent(uiContext.getTheme().createMenuButton("button-back", uiContext.getStringProvider().getString("menu_string__5"), new Runnable()
                {
                    @Override
                    public void run()
                    {
                        uiContext.getNavigator().navigate(Screens.MAIN);
                    }
                }));
                
                // Runs once, after every provider has been set, so the new elements get their
                // sizes and positions together.
                graphicsContext.getEngine().recalculateDimensions();
            }
            catch (Exception e)
            {
                // Any exception thrown while building is passed to the UI context, and whatever
                // was already added stays in the overlay.
                uiContext.onError(e);
            }
        }
        
        /**
         * Stores the services and contexts for render, loads the data, then draws the first page.
         */
        @Override
        public void initialise(ClientServices services,GraphicsContext graphicsContext,final UIContext uiContext,UIPanel uiPanel,UIFlowLayout uiLayout,String... parameters) throws Exception
        {
            this.services=services;
            this.graphicsContext=graphicsContext;
            this.uiContext=uiContext;
            
            // The campaign asset is keyed by the lowercased name of the play faction.
            campaign=services.getAssetService().get(Campaign.class,Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase());
            chapterList=new ArrayList<>();
            boolean allChaptersComplete=true;
            for (String chapterName : campaign.getChapters())
            {
                // Chapters are loaded in the order the campaign lists them, which sets their
                // display numbers.
                chapterList.add(services.getAssetService().get(CampaignChapter.class, chapterName));
                CampaignChapter chapter=chapterList.get(chapterList.size()-1);
                
                for (String missionId : chapter.getMissions())
                {
                    // A single missing mission in any chapter clears the flag; a chapter with no
                    // missions never clears it.
                    if (!services.getAccountService().getAccountCampaignState().getMissonsCompleted().contains(missionId))
                    {
                        allChaptersComplete=false;
                    }
                }
            }
            
            // A null entry is shown as a placeholder chapter once every mission is completed
            if (allChaptersComplete)
            {
                chapterList.add(null);
            }
            // Returns true for every scroll without doing anything else.
            overlayPanel = new UIPanel()
            {
                @Override
                protected boolean onScroll(Vector2f mouse, int wheel)
                {
                    return true;                    
                }
            };
            // Attached before render runs, so the first build goes into a panel already on the
            // screen.
            uiPanel.addComponent(overlayPanel);     
            
            render();
        }

        /**
         * Has nothing to release; the panels are left in uiPanel.
         */
        @Override
        public void dispose()
        {
        }
    }

}
