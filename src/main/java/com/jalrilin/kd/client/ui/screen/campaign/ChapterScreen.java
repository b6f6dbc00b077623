/*
 * Shows one campaign chapter as a page of mission icons that open the mission screen.
 * ChapterScreen builds shared text styles in setup and hands out a ChapterScreenState. That
 * state's initialise reads the single chapter id argument, loads the player's faction campaign and
 * the chapter, and collects the unlocked missions. render clears and rebuilds the whole overlay
 * from that state: a heading, up to five mission buttons with borders and labels, paging arrows
 * when more than five missions are listed, and a back button. The paging arrows only move
 * missionIndex and call render again, so the page is rebuilt on every page change rather than
 * updated.
 */
package com.jalrilin.kd.client.ui.screen.campaign;

import com.jalrilin.kd.asset.campaign.Campaign;
import com.jalrilin.kd.asset.campaign.CampaignChapter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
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

public class ChapterScreen extends Screen {

	/**
	 * Static, so all instances share these styles, and each setup call assigns them again. render
	 * reads all three, so setup must have run before any state renders.
	 */
	private static TextStyle HEADING_STYLE;
	private static TextStyle MISSION_NUMBER_STYLE;
	private static TextStyle MISSION_NAME_STYLE;

	public ChapterScreen() {
		super("chapter",true,-0.75f);
	}

	@Override
	public void setup(UIContext inUIContext,GraphicsContext inGraphicsContext,Callback<Void> inCallback) {

		// The font names come from the UI context's string provider, so the styles can only be
		// built here and not at class load. The three styles differ in colour (white, white, grey
		// 200), in font name and in the final argument.
		HEADING_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),new Vector3f(0,0,0),0.05f,1.0,inUIContext.getStringProvider().getLabelFontName(),1);
		MISSION_NUMBER_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255,255,255),new Vector3f(0,0,0),0.05f,1.0,inUIContext.getStringProvider().getHeadingFontName(),0);
		MISSION_NAME_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(200,200,200),new Vector3f(0,0,0),0.05f,1.0,inUIContext.getStringProvider().getLabelFontName(),1);

		// The styles are assigned before this delegation, so they are already set whatever the
		// base setup goes on to do.
		super.setup(inUIContext,inGraphicsContext,inCallback);
	}

	@Override
	public ScreenState createState() {
		return new ChapterScreenState();
	}

	/**
	 * Per-screen state. initialise must run before render, because render uses every field that
	 * initialise sets.
	 */
	private class ChapterScreenState extends ScreenState {

		private ClientServices services;
		private GraphicsContext graphicsContext;
		private UIContext uiContext;

		private Campaign campaign;
		private CampaignChapter chapter;
		private List<CampaignMission> missionList;
		/**
		 * Offset into missionList of the first mission shown. It starts at 0 and only the paging
		 * buttons change it, keeping it within 0..size-1.
		 */
		private int missionIndex;

		/**
		 * Holds everything render creates. It is cleared at the start of each render, so rebuilt
		 * buttons and labels never pile up.
		 */
		private UIPanel overlayPanel;

		/**
		 * Any exception raised while building is passed to uiContext.onError rather than thrown,
		 * which leaves the overlay as far as it got after the clear.
		 */
		public void render() {

			overlayPanel.clear();

			DimensionProvider spacingProvider = new FactorDimensionProvider(graphicsContext.getEngine(),3,0.03f,0);
			UIFlowLayout pageLayout = new UIFlowLayout(1,0,3,spacingProvider);

			UIPanel pagePanel = new UIPanel(pageLayout);

			// In this file, indices 0 to 3 are used for x, y, width and height. The page panel
			// copies all four from the engine at factor 1.
			pagePanel.getX().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),0,1,0));
			pagePanel.getY().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),1,1,0));

			pagePanel.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,1,0));
			pagePanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,1,0));

			overlayPanel.addComponent(pagePanel);

			try {

				Element label = uiContext.getTheme().createHeading("heading",uiContext.getStringProvider().getString("campaign_chapter_name__" + chapter.getId()),true,HEADING_STYLE);

				// The heading's x is half the engine's index-2 value plus minus half the
				// source-less index-2 term. Its y is 85% of the engine's index-3 value.
				label.getX().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0),
						new FactorDimensionProvider(2,-0.5f,0)
						));

				label.getY().setProvider(new SumDimensionProvider(
						new FactorDimensionProvider(graphicsContext.getEngine(),3,0.85f,0)
						));

				label.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.08f,0));

				pagePanel.addElement(label);

				UIFlowLayout contentLayout = new UIFlowLayout(0,
						3,
						3);

				UIPanel contentPanel = new UIPanel(contentLayout);

				contentPanel.getWidth().setProvider(new FactorDimensionProvider(pagePanel,2,1,0));

				// The content row's height comes from the page layout's growth provider with a
				// factor of 0.87.
				contentPanel.getHeight().setProvider(pageLayout.createGrowthDimensionProvider(0.87f));

				pagePanel.addComponent(contentPanel);

				// Show up to five missions starting at the current page offset, wrapping around the list
				for (int i = 0;i < 5 && i < missionList.size();i++) {

					// This local shadows the field. The wrap subtracts size only once, which is
					// enough because the offset can be non-zero only when more than five missions
					// are listed. Example: with 7 missions and offset 5, the indices shown are 5,
					// 6, 0, 1, 2.
					int missionIndex = this.missionIndex + i;
					if (missionIndex >= missionList.size()) missionIndex = missionIndex - missionList.size();

					final CampaignMission mission = missionList.get(missionIndex);

					UIFlowLayout missionLayout = new UIFlowLayout(1,3,3);

					UIPanel missionPanel = new UIPanel(missionLayout);

					missionPanel.getWidth().setProvider(new FactorDimensionProvider(3,.5f,0));

					missionPanel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,.44f,0));

					contentPanel.addComponent(missionPanel);

					final Texture iconTexture = graphicsContext.getTextureCache().get("resources/images/campaign_icons/" + mission.getIconFile());
					Texture iconBorder = graphicsContext.getTextureCache().get("resources/images/avatar_borders/" + campaign.getIconBorderImageFile());

					// Clicking opens the mission screen with three arguments: the chapter id, the
					// mission id and the string "false".
					UIButton missionButton = new UIButton(iconTexture,iconTexture,new FactorDimensionProvider(overlayPanel,3,0,0),new Runnable() {

						@Override
						public void run() {
							uiContext.getNavigator().navigate(Screens.MISSION,chapter.getId(),mission.getId(),String.valueOf(false));
						}
					});

					missionButton.setCursorType(1);

					missionButton.getWidth().setProvider(new FactorDimensionProvider(missionPanel,2,1,0));
					missionButton.getHeight().setProvider(new FactorDimensionProvider(missionPanel,2,1,0));

					missionPanel.addComponent(missionButton);

					DimensionProvider borderSizeProvider = new FactorDimensionProvider(missionButton,3,.08f,0);

					// The border is built with the button as its first argument and a size of 8%
					// of the button's index-3 value. It is added to the overlay, not to
					// missionPanel, so missionPanel's flow layout does not place it.
					Element iconBorderElement = new Element(missionButton,borderSizeProvider);
					iconBorderElement.setSprite(iconBorder);

					overlayPanel.addElement(iconBorderElement);

					// Every "1" in the localized text is replaced by the 1-based position in
					// missionList. For example, a list position of 2 shows as 3.
					Element numberLabel = uiContext.getTheme().createLabel("label-chapter-number-" + i,
							uiContext.getStringProvider().getString("menu_string__24").replace("1",String.valueOf(missionIndex+1)),true,MISSION_NUMBER_STYLE);

					// x is the button's x plus half its width minus half the source-less index-2
					// term. y is the button's y minus 28% of its height; the name label below uses
					// 42% instead.
					numberLabel.getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(missionButton,0,1,0),
							new FactorDimensionProvider(missionButton,2,.5f,0),
							new FactorDimensionProvider(2,-.5f,0)
							));

					numberLabel.getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(missionButton,1,1,0),
							new FactorDimensionProvider(missionButton,3,-.28f,0)
							));

					numberLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.04f,0));

					overlayPanel.addElement(numberLabel);

					Element nameLabel = uiContext.getTheme().createLabel("label-chapter-name-" + i,
							uiContext.getStringProvider().getString("campaign_mission_name__" + mission.getId()),true,MISSION_NAME_STYLE);

					nameLabel.getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(missionButton,0,1,0),
							new FactorDimensionProvider(missionButton,2,.5f,0),
							new FactorDimensionProvider(2,-.5f,0)
							));

					nameLabel.getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(missionButton,1,1,0),
							new FactorDimensionProvider(missionButton,3,-.42f,0)
							));

					nameLabel.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.035f,0));

					overlayPanel.addElement(nameLabel);

					// Padding is added only between shown missions, never after the last one. With
					// 3 missions it follows i=0 and i=1; with 8 missions it follows i=0 to 3.
					if (i < 4 && i < missionList.size() - 1) {
						contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.02f,0)));
					}
				}

				DimensionProvider pageControlSizeProvider = new FactorDimensionProvider(graphicsContext.getEngine(),3,.02f,0);
				
				// The arrows exist only for lists of more than five missions, so shorter lists
				// always render from offset 0.
				if (missionList.size() > 5) {

					// Theme textures are found under the lowercased name of the account's play
					// faction. initialise uses the same key to load the campaign.
					UIButton leftButton = new UIButton(
							graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_left_rest.tba"),
							graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_left_hover.tba"),
							pageControlSizeProvider,
							new Runnable() {

								@Override
								public void run() {

									// The offset stops at 0, and then the whole page is rebuilt
									// from that offset.
									missionIndex--;
									if (missionIndex < 0) missionIndex = 0;
									render();
								}
							});

					leftButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0));
					leftButton.setCursorType(1);
					leftButton.getWidth().setProvider(new FactorDimensionProvider(3,0.823f,0));
					// The left arrow's x is the source-less index-2 term at factor 1. The right
					// arrow's x is the engine's index-2 value minus twice that term. Both arrows
					// take y as the content panel's y plus half its height minus half the
					// source-less index-3 term.
					leftButton.getX().setProvider(new FactorDimensionProvider(2,1,0));
					leftButton.getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(contentPanel,1,1,0),
							new FactorDimensionProvider(contentPanel,3,0.5f,0),
							new FactorDimensionProvider(3,-0.5f,0)
							));
					
					overlayPanel.addComponent(leftButton);

					UIButton rightButton = new UIButton(
							graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_right_rest.tba"),
							graphicsContext.getTextureCache().get("resources/images/ui/theme/" + Faction.FACTION_NAMES[services.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase() + "/page_right_hover.tba"),
							pageControlSizeProvider,
							new Runnable() {

								@Override
								public void run() {

									// The offset stops at the last mission. Because the loop
									// wraps, offset size-1 shows the last mission followed by the
									// first four.
									missionIndex++;
									if (missionIndex >= missionList.size()) missionIndex = missionList.size()-1;
									render();
								}
							});

					rightButton.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0));
					rightButton.setCursorType(1);
					rightButton.getWidth().setProvider(new FactorDimensionProvider(3,0.823f,0));
					rightButton.getX().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(graphicsContext.getEngine(),2,1,0),
							new FactorDimensionProvider(2,-2,0)
							));

					rightButton.getY().setProvider(new SumDimensionProvider(
							new FactorDimensionProvider(contentPanel,1,1,0),
							new FactorDimensionProvider(contentPanel,3,0.5f,0),
							new FactorDimensionProvider(3,-0.5f,0)
							));

					overlayPanel.addComponent(rightButton);
				}
				
				UIFlowLayout buttonLayout = new UIFlowLayout(0,3,3,spacingProvider);

				UIPanel buttonPanel = new UIPanel(buttonLayout);

				buttonPanel.getWidth().setProvider(new FactorDimensionProvider(pagePanel,2,1,0));

				pagePanel.addComponent(buttonPanel);

				// The back button returns to the campaign screen.
				buttonPanel.addComponent(uiContext.getTheme().createMenuButton("button-back",uiContext.getStringProvider().getString("menu_string__5"),new Runnable() {
					@Override
					public void run() {
						uiContext.getNavigator().navigate(Screens.CAMPAIGN);
					}
				}));

				// Dimensions are recomputed once, after every provider on the page has been
				// attached.
				graphicsContext.getEngine().recalculateDimensions();

			} catch (Exception exception) {
				uiContext.onError(exception);
			}
		}

		@Override
		public void initialise(ClientServices inServices,GraphicsContext inGraphicsContext,UIContext inUIContext,UIPanel inBasePanel,UIFlowLayout inLayout,String... inArgs) throws Exception {

			services = inServices;
			graphicsContext = inGraphicsContext;
			uiContext = inUIContext;

			// Exactly one argument, the chapter id, is accepted. It is trimmed before the lookup.
			if (inArgs.length != 1) {
				throw new Exception("Expected mission id arg");
			}

			// The campaign is keyed by the lowercased name of the account's play faction.
			campaign = inServices.getAssetService().get(Campaign.class,Faction.FACTION_NAMES[inServices.getAccountService().getCurrentAccount().getPlayFaction()].toLowerCase());

			chapter = inServices.getAssetService().get(CampaignChapter.class,inArgs[0].trim());
			missionList = new ArrayList<CampaignMission>();

			for (int i = 0;i < chapter.getMissions().size();i++) {

				String id = chapter.getMissions().get(i);

				// A mission is listed once the one before it has been completed
				if (i == 0 || inServices.getAccountService().getAccountCampaignState().getMissonsCompleted().contains(chapter.getMissions().get(i-1))) {
					missionList.add(inServices.getAssetService().get(CampaignMission.class,id));
				}
			}

			overlayPanel = new UIPanel() {

				// Consume scroll events
				@Override
				protected boolean onScroll(Vector2f inMouseWorld,int inScrollAmount) {
					return true;
				}
			};

			// The overlay is attached to the base panel before the first render, so everything
			// render adds to it is already part of the screen.
			inBasePanel.addComponent(overlayPanel);

			render();
		}

		@Override
		public void dispose() {

		}
	}
}
