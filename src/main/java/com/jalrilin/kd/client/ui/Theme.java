/*
 * Builds the client's themed widgets from styles, textures and layout constants handed to the
 * constructor: text fields, labels and headings, check boxes, buttons, decorated panels,
 * confirmation and tip dialogs, card trait panels and a loader dialog. Sizes are set through
 * dimension providers, so each widget follows the engine or a parent component rather than holding
 * fixed values. Each family of overloads funnels into one fully parameterised method that fills in
 * the default style, scale or centring. The dialog and panel builders are composed from the
 * smaller factories (createLabel, createHeading, createCheckBox, createMenuButton,
 * createDecoratedPanel). The nested ButtonStyle and CheckBoxStyle classes carry the sprites,
 * padding and sizing those factories read.
 */
package com.jalrilin.kd.client.ui;

import com.jalrilin.infinity.Pair;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.AudioService;
import com.jalrilin.kd.client.ui.keyboard.UIKeyboard;
import com.jalrilin.kd.unit.UnitTraits;
import com.jalrilin.photon.Element;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.MultiplierDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureAnimationEvent;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanelTheme;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.scrollbar.UIScrollBarTheme;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;
import com.jalrilin.photon.ui.text.UITextField;

import java.util.ArrayList;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

/**
 * Central store of UI styles and a factory for widgets built from them; apart from the reward
 * styles, every field is set once from the constructor and only read afterwards.
 */
public class Theme
{
	/**
	 * Supplies the touch-screen and small-screen flags, string and regex providers, settings,
	 * dialog creation and error reporting used by the factories.
	 */
	private UIContext uiContext;
	/**
	 * Source of the engine, text provider, texture manager and animation provider that the widgets
	 * are built against.
	 */
	private GraphicsContext graphicsContext;
	private AudioService audioService;

	private Texture dialogFadeTexture;

	/**
	 * Key texture handed to each on-screen keyboard opened from a text field on touch screens.
	 */
	private Texture keyboardKeyTexture;

	private UIBorderedPanelTheme standardBorderedPanelTheme;
	private UIBorderedPanelTheme thinBorderedPanelTheme;

	private UIScrollBarTheme scrollBarTheme;

	private TextStyle headingTextStyle;
	private TextStyle labelTextStyle;
	private TextStyle darkLabelTextStyle;
	private TextStyle fieldTextStyle;
	private TextStyle defaultFieldTextStyle;
	private TextStyle thickTextStyle;

	private ButtonStyle menuButtonStyle;
	private ButtonStyle toggleButtonStyle;
	private ButtonStyle selectionButtonStyle;
	private ButtonStyle passiveButtonStyle;
	/**
	 * Only exposed through its getter here; decorated text fields take their style as a parameter
	 * instead.
	 */
	private ButtonStyle textFieldStyle;
	/**
	 * Besides its getter, its rest sprite is passed to on-screen keyboards and it decorates the
	 * confirmation dialog's title.
	 */
	private ButtonStyle textTitleStyle;
	private ButtonStyle purchaseStyle;
	private ButtonStyle itemButtonStyle;

	private CheckBoxStyle checkBoxStyle;

	/**
	 * Only exposed through getDeckCardStyles, which returns this array itself.
	 */
	private ButtonStyle[] deckCardStyles;

	/**
	 * The deck screen values below are stored for other screens and are only read through their
	 * getters in this class.
	 */
	private float deckScreenUpperPadding;

	private float deckScreenMidPadding;

	private float deckScreenLowerPadding;

	private float deckScreenCountPadding;

	private float deckScreenCountPanelOffset;

	private float deckScreenFilterCenterPadding;

	private float deckScreenFilterPanelOffset;

	private float deckScreenFilterButtonSizeFactor;

	private float deckScreenFilterPanelShift;

	/**
	 * Scaled by the engine in the dialogs: the button rows add it to their Y position and the
	 * confirmation title row subtracts it.
	 */
	private float borderPanelOffset;

	/**
	 * Looked up in the animation provider each time createLoaderDialog runs; the factor scales the
	 * loader element's height.
	 */
	private String loaderAnimationId;
	private float loaderAnimationFactor;

	/**
	 * Only exposed through its getter here.
	 */
	private float loadingAnimationLabelOffset;

	/**
	 * The one style set built by this class rather than passed in.
	 */
	private TextStyle rewardStyles[];

	/**
	 * Stores each argument as given. uiContext must be non-null here, because the reward styles
	 * need its string provider for the heading font.
	 */
	public Theme(final UIContext uiContext,final GraphicsContext graphicsContext,final AudioService audioService,final Texture dialogFadeTexture,final Texture keyboardKeyTexture,final UIBorderedPanelTheme standardBorderedPanelTheme,final UIBorderedPanelTheme thinBorderedPanelTheme,final UIScrollBarTheme scrollBarTheme,final TextStyle headingTextStyle,final TextStyle labelTextStyle,final TextStyle darkLabelTextStyle,final TextStyle fieldTextStyle,final TextStyle defaultFieldTextStyle,final TextStyle thickTextStyle,final ButtonStyle menuButtonStyle,final ButtonStyle toggleButtonStyle,final ButtonStyle selectionButtonStyle,final ButtonStyle passiveButtonStyle,final ButtonStyle textFieldStyle,final ButtonStyle textTitleStyle,final ButtonStyle purchaseStyle,final ButtonStyle itemButtonStyle,final CheckBoxStyle checkBoxStyle,final ButtonStyle[] deckCardStyles,final float deckScreenUpperPadding,final float deckScreenMidPadding,final float deckScreenLowerPadding,final float deckScreenCountPadding,final float deckScreenCountPanelOffset,final float deckScreenFilterCenterPadding,final float deckScreenFilterPanelOffset,final float deckScreenFilterButtonSizeFactor,final float deckScreenFilterPanelShift,final float borderPanelOffset,final String loaderAnimationId,final float loaderAnimationFactor,final float loadingAnimationLabelOffset)
	{
		this.uiContext=uiContext;
		this.graphicsContext=graphicsContext;
		this.audioService=audioService;
		this.dialogFadeTexture=dialogFadeTexture;
		this.keyboardKeyTexture=keyboardKeyTexture;
		this.standardBorderedPanelTheme=standardBorderedPanelTheme;
		this.thinBorderedPanelTheme=thinBorderedPanelTheme;
		this.scrollBarTheme=scrollBarTheme;
		this.headingTextStyle=headingTextStyle;
		this.labelTextStyle=labelTextStyle;
		this.darkLabelTextStyle=darkLabelTextStyle;
		this.fieldTextStyle=fieldTextStyle;
		this.defaultFieldTextStyle=defaultFieldTextStyle;
		this.thickTextStyle=thickTextStyle;
		this.menuButtonStyle=menuButtonStyle;
		this.toggleButtonStyle=toggleButtonStyle;
		this.selectionButtonStyle=selectionButtonStyle;
		this.passiveButtonStyle=passiveButtonStyle;
		this.textFieldStyle=textFieldStyle;
		this.textTitleStyle=textTitleStyle;
		this.purchaseStyle=purchaseStyle;
		this.itemButtonStyle=itemButtonStyle;
		this.checkBoxStyle=checkBoxStyle;
		this.deckCardStyles=deckCardStyles;
		this.deckScreenUpperPadding=deckScreenUpperPadding;
		this.deckScreenMidPadding=deckScreenMidPadding;
		this.deckScreenLowerPadding=deckScreenLowerPadding;
		this.deckScreenCountPadding=deckScreenCountPadding;
		this.deckScreenCountPanelOffset=deckScreenCountPanelOffset;
		this.deckScreenFilterCenterPadding=deckScreenFilterCenterPadding;
		this.deckScreenFilterPanelOffset=deckScreenFilterPanelOffset;
		this.deckScreenFilterButtonSizeFactor=deckScreenFilterButtonSizeFactor;
		this.deckScreenFilterPanelShift=deckScreenFilterPanelShift;
		this.borderPanelOffset=borderPanelOffset;
		this.loaderAnimationId=loaderAnimationId;
		this.loaderAnimationFactor=loaderAnimationFactor;
		this.loadingAnimationLabelOffset=loadingAnimationLabelOffset;
		// Five reward styles that differ only in their RGB colour; each uses the heading font, a
		// zero vector and the same numeric settings. getRewardStyles returns this array itself, so
		// a caller writing into it changes what every later caller sees.
		rewardStyles=new TextStyle[]
		             {
				new TextStyle(PhotonUtils.getColorFromRgb(0,255,0),new Vector3f(0.0f,0.0f,0.0f),0.05f,1.0,uiContext.getStringProvider().getHeadingFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(238,221,56),new Vector3f(0.0f,0.0f,0.0f),0.05f,1.0,uiContext.getStringProvider().getHeadingFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(108,103,227),new Vector3f(0.0f,0.0f,0.0f),0.05f,1.0,uiContext.getStringProvider().getHeadingFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(222,171,104),new Vector3f(0.0f,0.0f,0.0f),0.05f,1.0,uiContext.getStringProvider().getHeadingFontName(),0),
				new TextStyle(PhotonUtils.getColorFromRgb(133,215,182),new Vector3f(0.0f,0.0f,0.0f),0.05f,1.0,uiContext.getStringProvider().getHeadingFontName(),0)
		             };
	}

	public TextStyle[] getRewardStyles()
	{
		return rewardStyles;
	}

	/**
	 * Uncentred field in the regular field text style.
	 */
	public UITextField createTextField(final String title,final String elementName,final String text,final String defaultText) throws Exception
	{
		return createTextField(title,elementName,text,defaultText,false);
	}

	public UITextField createTextField(final String title,final String elementName,final String text,final String defaultText,final boolean centered) throws Exception
	{
		return createTextField(title,elementName,text,defaultText,centered,fieldTextStyle);
	}

	/**
	 * Wraps the initial text in a TextElement in the given style and centring. The placeholder
	 * always uses defaultFieldTextStyle, whatever style is passed. Only touch screens get the
	 * selection listener that opens a keyboard.
	 */
	public UITextField createTextField(final String title,final String elementName,final String text,final String defaultText,final boolean centered,final TextStyle style) throws Exception
	{
		final TextElement element=new TextElement(elementName,graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(text,style,centered));

		final UITextField field=new UITextField(element,text);
		field.setDefaultText(defaultText);
		field.setDefaultTextStyle(defaultFieldTextStyle);

		// Touch screens get an on-screen keyboard when the field is selected
		if(uiContext.isTouchScreen())
		{
			field.addListener(new UITextField.Listener()
			{
				@Override
				public void onSelected()
				{
					// A new keyboard is built on every selection, titled with title and bound to
					// this field; its size factor is 0.9 on small physical screens and 0.6
					// otherwise.
					final UIKeyboard keyboard=new UIKeyboard(title,uiContext,graphicsContext,audioService,field,new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen()?0.9f:0.6f,0.0f),keyboardKeyTexture,textTitleStyle.getRestSprite());

					keyboard.show();
				}
			});
		}

		return field;
	}

	/**
	 * Same as the full overload with heightScale 1.0, which keeps the style's height unchanged.
	 */
	public Pair<UIPanel,UITextField> createDecoratedTextField(final String title,final ButtonStyle style,final String elementName,final String text,final String defaultText) throws Exception
	{
		return (createDecoratedTextField(title,style,elementName,text,defaultText,1.0f));
	}

	/**
	 * Returns the decorating panel together with the field inside it, so callers can place the
	 * panel in a layout while still holding the field.
	 */
	public Pair<UIPanel,UITextField> createDecoratedTextField(final String title,final ButtonStyle style,final String elementName,final String text,final String defaultText,final float heightScale) throws Exception
	{
		// Text style and centring come from the button style, not from fieldTextStyle.
		final UITextField field=createTextField(title,elementName,text,defaultText,style.isCentered(),style.getTextStyle());

		final Element element=new Element(style.getRestSprite());

		final UIPanel panel=new UIPanel();

		panel.getWidth().setProvider(new FactorDimensionProvider(3,style.getWidthRadio(),0.0f));
		// heightScale multiplies the style's height provider, so 1.0 keeps the style height and
		// 2.0 doubles it.
		panel.getHeight().setProvider(new MultiplierDimensionProvider(style.getHeightProvider(),heightScale));

		panel.setCursorType(2);

		panel.addElement(element);
		panel.addComponent(field);

		// The field's providers reference the panel, so they follow it when it resizes; position
		// terms add one padding provider, and size terms use the true flag with the padding
		// provider twice.
		field.getX().setProvider(new SumDimensionProvider(false,new FactorDimensionProvider(panel,0,1.0f,0.0f),style.getPaddingProvider()));
		field.getY().setProvider(new SumDimensionProvider(false,new FactorDimensionProvider(panel,1,1.0f,0.0f),style.getPaddingProvider()));
		field.getWidth().setProvider(new SumDimensionProvider(true,new FactorDimensionProvider(panel,2,1.0f,0.0f),style.getPaddingProvider(),style.getPaddingProvider()));
		field.getHeight().setProvider(new SumDimensionProvider(true,new FactorDimensionProvider(panel,3,1.0f,0.0f),style.getPaddingProvider(),style.getPaddingProvider()));

		// The sprite element copies the panel's values with factor 1.0 and no offset, so the
		// decoration covers the whole panel.
		element.getX().setProvider(new FactorDimensionProvider(panel,0,1.0f,0.0f));
		element.getY().setProvider(new FactorDimensionProvider(panel,1,1.0f,0.0f));
		element.getWidth().setProvider(new FactorDimensionProvider(panel,2,1.0f,0.0f));
		element.getHeight().setProvider(new FactorDimensionProvider(panel,3,1.0f,0.0f));

		return (Pair.create(panel,field));
	}

	/**
	 * Applies the same decoration as createDecoratedTextField around any Dimensional, using the
	 * style height without scaling.
	 */
	public UIPanel createDecoratedPanel(final ButtonStyle style,final Dimensional dimensional) throws Exception
	{
		final Element element=new Element(style.getRestSprite());

		final UIPanel panel=new UIPanel();

		panel.getWidth().setProvider(new FactorDimensionProvider(3,style.getWidthRadio(),0.0f));
		panel.getHeight().setProvider(style.getHeightProvider());

		panel.addElement(element);

		// Elements go in through addElement; anything else is cast to UIComponent, so a
		// Dimensional that is neither throws ClassCastException.
		if(dimensional instanceof Element)
		{
			panel.addElement((Element)dimensional);
		}
		else
		{
			panel.addComponent((UIComponent)dimensional);
		}

		// Same padding rule as the decorated text field: one padding term for position, two for
		// size.
		dimensional.getX().setProvider(new SumDimensionProvider(false,new FactorDimensionProvider(panel,0,1.0f,0.0f),style.getPaddingProvider()));
		dimensional.getY().setProvider(new SumDimensionProvider(false,new FactorDimensionProvider(panel,1,1.0f,0.0f),style.getPaddingProvider()));
		dimensional.getWidth().setProvider(new SumDimensionProvider(true,new FactorDimensionProvider(panel,2,1.0f,0.0f),style.getPaddingProvider(),style.getPaddingProvider()));
		dimensional.getHeight().setProvider(new SumDimensionProvider(true,new FactorDimensionProvider(panel,3,1.0f,0.0f),style.getPaddingProvider(),style.getPaddingProvider()));

		element.getX().setProvider(new FactorDimensionProvider(panel,0,1.0f,0.0f));
		element.getY().setProvider(new FactorDimensionProvider(panel,1,1.0f,0.0f));
		element.getWidth().setProvider(new FactorDimensionProvider(panel,2,1.0f,0.0f));
		element.getHeight().setProvider(new FactorDimensionProvider(panel,3,1.0f,0.0f));

		return (panel);
	}

	/**
	 * Uncentred or centred label at scale 1.0 in the label style.
	 */
	public TextElement createLabel(final String name,final String text,final boolean centered) throws Exception
	{
		return (createLabel(name,text,centered,1.0f));
	}

	/**
	 * Each line's height is scale times 0.025 of an engine dimension; for example, scale 1.3 gives
	 * 0.0325 per line.
	 */
	public TextElement createLabel(final String name,final String text,final boolean centered,final float scale) throws Exception
	{
		return(createLabel(name,text,centered,labelTextStyle,new FactorDimensionProvider(graphicsContext.getEngine(),3,scale*0.025f,0.0f)));
	}

	public TextElement createLabel(final String name,final String text,final boolean centered,final TextStyle style) throws Exception
	{
		return (createLabel(name,text,centered,style,1.0f));
	}

	/**
	 * Same 0.025-per-scale line height as above, but with a caller-chosen style.
	 */
	public TextElement createLabel(final String name,final String text,final boolean centered,final TextStyle style,final float scale) throws Exception
	{
		return(createLabel(name,text,centered,style,new FactorDimensionProvider(graphicsContext.getEngine(),3,scale*0.025f,0.0f)));
	}

	public TextElement createHeading(final String name,final String text,final boolean centered) throws Exception
	{
		return (createHeading(name,text,centered,1.0f));
	}

	/**
	 * Uses the heading text style.
	 */
	public TextElement createHeading(final String name,final String text,final boolean centered,final float scale) throws Exception
	{
		return (createHeading(name,text,centered,headingTextStyle,scale));
	}

	public TextElement createHeading(final String name,final String text,final boolean centered,final TextStyle style) throws Exception
	{
		return(createHeading(name,text,centered,style,1.0f));
	}

	/**
	 * Headings reuse createLabel with a larger base factor of 0.03 per scale, so at scale 2 each
	 * line gets 0.06, against 0.05 for a label.
	 */
	public TextElement createHeading(final String name,final String text,final boolean centered,final TextStyle style,final float scale) throws Exception
	{
		return(createLabel(name,text,centered,style,new FactorDimensionProvider(graphicsContext.getEngine(),3,scale*0.03f,0.0f)));
	}

	/**
	 * minLines 0 adds no blank lines.
	 */
	public TextElement createLabel(final String name,final String text,final boolean centered,final TextStyle style,final DimensionProvider provider) throws Exception
	{
		return (createLabel(name,text,centered,style,provider,0));
	}

	/**
	 * Splits text on the UI's line-break regex and makes one Text per line in style and centring.
	 * String.split drops trailing empty pieces and turns an empty string into one empty line. For
	 * example, text with one break and minLines 3 gives two text lines plus one appended empty
	 * line.
	 */
	public TextElement createLabel(final String name,final String text,final boolean centered,final TextStyle style,final DimensionProvider provider,final int minLines) throws Exception
	{
		final List<List<Text>> lines=new ArrayList<>();

		for(final String line:text.split(uiContext.getRegexProvider().getLineBreakRegex()))
		{
			final List<Text> textLine=new ArrayList<>();
			lines.add(textLine);

			textLine.add(new Text(line,style,centered));
		}

		// Pad with empty lines up to the requested minimum
		while(lines.size()<minLines)
		{
			lines.add(new ArrayList<Text>());
		}

		// Text.parse turns the nested per-line lists into the element's content.
		final TextElement element=new TextElement(name,graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),Text.parse(lines));

		// Height is the per-line provider times the final line count, padded lines included; three
		// lines give three times the provider's value.
		element.getHeight().setProvider(new MultiplierDimensionProvider(provider,lines.size()));

		// Width is computed from the rendered text, not from a fixed factor.
		element.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));

		return (element);
	}

	/**
	 * Both axes use the same engine factor, 0.06 on small physical screens and 0.04 otherwise, so
	 * the box stays square.
	 */
	public UICheckBox createCheckBox(final boolean checked)
	{
		// UICheckBox takes the checked sprite first, the reverse of the order in CheckBoxStyle's
		// constructor.
		final UICheckBox box=new UICheckBox(checkBoxStyle.getCheckedSprite(),checkBoxStyle.getClearedSprite(),checked);

		box.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen()?0.06f:0.04f,0.0f));
		box.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen()?0.06f:0.04f,0.0f));

		return (box);
	}

	/**
	 * Button in the theme's menu style.
	 */
	public UIButton createMenuButton(final String name,final String text,final Runnable onClick) throws Exception
	{
		return(createButton(getMenuButtonStyle(),name,text,onClick));
	}

	/**
	 * The label text uses the style's text style and centring.
	 */
	public UIButton createButton(final ButtonStyle style,final String name,final String text,final Runnable onClick) throws Exception
	{
		return (createButton(style,new TextElement(name,graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),new Text(text,style.getTextStyle(),style.isCentered())),onClick));
	}

	/**
	 * Only the rest and hover sprites are passed to UIButton; the style's disabled sprite is not
	 * used here.
	 */
	public UIButton createButton(final ButtonStyle style,final TextElement element,final Runnable onClick) throws Exception
	{
		final UIButton button=new UIButton(style.getRestSprite(),style.getHoverSprite(),style.getPaddingProvider(),onClick,element);

		// Width comes from the style's width ratio; the style's height provider instance is shared
		// by every button built from that style.
		button.getWidth().setProvider(new FactorDimensionProvider(3,style.getWidthRadio(),0.0f));
		button.getHeight().setProvider(style.getHeightProvider());

		button.setCursorType(1);

		// The label's size derives from the button's values and the padding provider twice, so
		// text stays within the padded area.
		element.getWidth().setProvider(new SumDimensionProvider(true,new FactorDimensionProvider(button,2,1.0f,0.0f),style.getPaddingProvider(),style.getPaddingProvider()));
		element.getHeight().setProvider(new SumDimensionProvider(true,new FactorDimensionProvider(button,3,1.0f,0.0f),style.getPaddingProvider(),style.getPaddingProvider()));

		// Called after the providers are set, so the element's size reflects them.
		element.recalculateSize();

		return (button);
	}

	/**
	 * Builds a dialog from context.createDialog: a bordered message panel, an optional title row
	 * and a row with cancel and confirm buttons. Styles and factories come from context.getTheme()
	 * rather than from this instance. onConfirm must be non-null, because confirm calls it
	 * unconditionally.
	 */
	public UIDialog displayConfirmationDialog(final UIContext context,final String title,final String message,final String confirmText,final String cancelText,final Runnable onConfirm) throws Exception
	{
		final UIDialog dialog=context.createDialog();

		// Holder for the title and button rows, which are positioned from panel2's providers
		// instead of by a layout.
		final UIPanel panel=new UIPanel();

		dialog.addComponent(panel);

		final UIFlowLayout layout=new UIFlowLayout(1,3,3,new FactorDimensionProvider(graphicsContext.getEngine(),3,0.005f,0.0f));

		final UIBorderedPanel panel2=new UIBorderedPanel(layout,context.getTheme().getStandardBorderedPanelTheme());

		panel2.setPaddedByBorder(false);

		// Taller and wider on small physical screens: height factor 0.55 against 0.4, width factor
		// 3.0 against 2.0.
		panel2.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,context.isSmallPhysicalScreen()?0.55f:0.4f,0.0f));
		panel2.getWidth().setProvider(new FactorDimensionProvider(3,context.isSmallPhysicalScreen()?3.0f:2.0f,0.0f));

		dialog.addComponent(panel2);

		// A null or empty title skips the title row entirely.
		if(title!=null && !title.isEmpty())
		{
			final UIFlowLayout flow=new UIFlowLayout(0,3,3);

			final UIPanel p=new UIPanel(flow);
			p.getX().setProvider(new FactorDimensionProvider(panel2,0,1.0f,0.0f));
			// The title row's Y subtracts the engine-scaled border offset, where the button row
			// below adds it.
			p.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(panel2,1,1.0f,0.0f),new FactorDimensionProvider(panel2,3,1.0f,0.0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,-context.getTheme().getBorderPanelOffset(),0.0f)));

			p.getWidth().setProvider(new FactorDimensionProvider(panel2,2,1.0f,0.0f));

			panel.addComponent(p);

			// The title label is centred, at scale 2.0 on small screens and 1.0 otherwise, inside
			// a panel in the text title style.
			p.addComponent(context.getTheme().createDecoratedPanel(context.getTheme().getTextTitleStyle(),context.getTheme().createLabel("confirmation-title",title,true,context.isSmallPhysicalScreen()?2.0f:1.0f)));
		}

		// The message is centred, at scale 2.0 on small screens and 1.3 otherwise.
		panel2.addElement(context.getTheme().createLabel("confirmation-message",message,true,context.isSmallPhysicalScreen()?2.0f:1.3f));

		final UIFlowLayout flow=new UIFlowLayout(0,3,3);

		final UIPanel p=new UIPanel(flow);
		p.getX().setProvider(new FactorDimensionProvider(panel2,0,1.0f,0.0f));
		p.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(panel2,1,1.0f,0.0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,context.getTheme().getBorderPanelOffset(),0.0f)));

		p.getWidth().setProvider(new FactorDimensionProvider(panel2,2,1.0f,0.0f));

		panel.addComponent(p);

		// Cancel only removes the dialog; onConfirm never runs.
		p.addComponent(context.getTheme().createMenuButton("cancel",cancelText,new Runnable()
		{
			@Override
			public void run()
			{
				dialog.remove();
			}
		}));

		// Fixed 0.02 engine-relative gap between the two buttons.
		p.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.02f,0.0f)));

		p.addComponent(context.getTheme().createMenuButton("confirm",confirmText,new Runnable()
		{
			@Override
			public void run()
			{
				// The dialog is removed before onConfirm runs, so an exception from onConfirm is
				// thrown after the dialog is already gone.
				dialog.remove();
				onConfirm.run();
			}
		}));

		return (dialog);
	}

	/**
	 * Shows the tip subject to the tips setting, with the Show Tips check box.
	 */
	public void displayTip(final String tipId,final String message,final Runnable onClose)
	{
		displayTip(tipId,message,onClose,true);
	}

	/**
	 * With showTipsToggle true, the tip is skipped when tips are disabled or tipId was already
	 * shown, and onClose runs at once so callers proceed the same way in both cases. With it
	 * false, the tip is always shown and has no check box.
	 */
	public void displayTip(final String tipId,final String message,final Runnable onClose,final boolean showTipsToggle)
	{
		if(showTipsToggle && (!uiContext.getSettings().areTipsEnabled() || uiContext.getSettings().hasTipBeenDisplayed(tipId)))
		{
			if(onClose!=null)
			{
				onClose.run();
			}

			return;
		}

		// Marked before the dialog is built, so a failure while building still counts the tip as
		// displayed; this also happens when showTipsToggle is false.
		uiContext.getSettings().setTipDisplayed(tipId);

		final UIDialog dialog=uiContext.createDialog();

		if(onClose!=null)
		{
			// onClose is registered as a close listener rather than tied to the Continue button.
			dialog.addCloseListener(onClose);
		}

		final UIPanel panel=new UIPanel();

		dialog.addComponent(panel);

		// Construction failures are passed to uiContext.onError instead of propagating, which is
		// why this method declares no exception.
		try
		{
			final TextElement label=uiContext.getTheme().createLabel("tip-label",message,false,uiContext.isSmallPhysicalScreen()?1.7f:1.0f);

			final FactorDimensionProvider padding=new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0.0f);

			final UIFlowLayout layout=new UIFlowLayout(1,0,0,padding);

			final UIBorderedPanel panel2=new UIBorderedPanel(layout,uiContext.getTheme().getStandardBorderedPanelTheme());

			panel2.setPaddedByBorder(false);

			panel2.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.isSmallPhysicalScreen()?0.56f:0.4f,0.0f));
			// panel2's width derives from the message label plus the 0.05 padding twice, so a
			// longer message widens the dialog.
			panel2.getWidth().setProvider(new SumDimensionProvider(new FactorDimensionProvider(label,2,1.0f,0.0f),padding,padding));

			dialog.addComponent(panel2);

			final float checkBoxSpacing=0.01f;
			// The gap before the check box is always 0.01; the gap between box and label grows to
			// 0.03 on small screens.
			final float checkLabelSpacing=uiContext.isSmallPhysicalScreen()?0.03f:checkBoxSpacing;

			panel2.addComponent(new UIPadding(new FactorDimensionProvider(panel2,3,0.01f,0.0f)));

			// The heading text is the literal "Tip", at scale 3.1 on small screens and 2.0
			// otherwise.
			panel2.addElement(uiContext.getTheme().createHeading("tip-heading","Tip",false,uiContext.isSmallPhysicalScreen()?3.1f:2.0f));

			panel2.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.02f,0.0f)));

			panel2.addElement(label);

			panel2.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.02f,0.0f)));

			if(showTipsToggle)
			{
				// This branch is only reached when tips were enabled, so the box always starts
				// checked.
				final UICheckBox box=uiContext.getTheme().createCheckBox(uiContext.getSettings().areTipsEnabled());

				// Each toggle writes the setting and saves it immediately, so clearing the box
				// stops later tips even if the dialog is never closed normally.
				box.setOnCleared(new Runnable()
				{
					@Override
					public void run()
					{
						uiContext.getSettings().setTipsEnabled(false);

						uiContext.getSettings().save();
					}
				});

				box.setOnChecked(new Runnable()
				{
					@Override
					public void run()
					{
						uiContext.getSettings().setTipsEnabled(true);

						uiContext.getSettings().save();
					}
				});

				// The row's height follows the check box, and its width follows panel2.
				final UIPanel p=new UIPanel(new UIFlowLayout(0,0,3));

				p.getHeight().setProvider(new FactorDimensionProvider(box,3,1.0f,0.0f));
				p.getWidth().setProvider(new FactorDimensionProvider(panel2,2,1.0f,0.0f));

				p.addComponent(new UIPadding(new FactorDimensionProvider(panel2,3,checkBoxSpacing,0.0f)));

				p.addComponent(box);

				p.addComponent(new UIPadding(new FactorDimensionProvider(panel2,3,checkLabelSpacing,0.0f)));

				p.addElement(uiContext.getTheme().createLabel("tips-check","Show Tips",false,uiContext.isSmallPhysicalScreen()?1.8f:1.0f));

				panel2.addComponent(p);
			}

			final UIFlowLayout flow=new UIFlowLayout(0,3,3);

			final UIPanel p=new UIPanel(flow);
			p.getX().setProvider(new FactorDimensionProvider(panel2,0,1.0f,0.0f));
			p.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(panel2,1,1.0f,0.0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,uiContext.getTheme().getBorderPanelOffset(),0.0f)));

			p.getWidth().setProvider(new FactorDimensionProvider(panel2,2,1.0f,0.0f));

			panel.addComponent(p);

			// Continue only removes the dialog; any onClose work is left to the close listener
			// added above.
			p.addComponent(uiContext.getTheme().createMenuButton("continue","Continue",new Runnable()
			{
				@Override
				public void run()
				{
					dialog.remove();
				}
			}));

			// Forces the engine to evaluate the new providers before the dialog is drawn.
			graphicsContext.getEngine().recalculateDimensions();
		}
		catch(final Exception e)
		{
			uiContext.onError(e);
		}
	}

	/**
	 * Collects trait ids for the card, then delegates. Types 0 and 1 read ArmyProperties and type
	 * 2 reads SupportProperties. Type 4 scans the art description, and every other type gets an
	 * empty list. art is only read for type 4.
	 */
	public UIPanel createTraitDescriptionPanel(final UIContext context,final Card card,final CardArt art) throws Exception
	{
		final List<Integer> traits;

		if((card.getType()==0) ||
		   (card.getType()==1))
		{
			traits=((ArmyProperties)card.castProperties()).getTraits().getTraits();
		}
		else if(card.getType()==2)
		{
			traits=((SupportProperties)card.castProperties()).getTraits().getTraits();
		}
		else
		{
			traits=new ArrayList<>();

			// Traits named in the art description
			if(card.getType()==4)
			{
				// The trait id is the index into TRAIT_NAMES. The match is a case-insensitive
				// substring test, so a trait name inside a longer word also counts, and each id is
				// added at most once.
				for(int traitId=0;traitId<UnitTraits.TRAIT_NAMES.length;traitId++)
				{
					final String traitName=UnitTraits.TRAIT_NAMES[traitId].toLowerCase();

					if(art.getDescription().toLowerCase().contains(traitName))
					{
						traits.add(traitId);
					}
				}
			}
		}

		return (createTraitDescriptionPanel(context,card,traits));
	}

	/**
	 * Stacks a header box for the card followed by one bordered box per trait, in list order; each
	 * box's height is computed from its text's line count. An empty list yields only the header
	 * box.
	 */
	public UIPanel createTraitDescriptionPanel(final UIContext context,final Card card,final List<Integer> traits) throws Exception
	{
		final UIPanel p=new UIPanel(new UIFlowLayout(1,0,0));
		p.getX().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.5f,0.0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,0.27f,0.0f)));
		p.getY().setProvider(new SumDimensionProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.5f,0.0f),new FactorDimensionProvider(graphicsContext.getEngine(),3,0.35f,0.0f)));

		final FactorDimensionProvider padding=new FactorDimensionProvider(graphicsContext.getEngine(),3,0.02f,0.0f);

		// The header joins four localised strings, separated by spaces: tier, singular faction
		// name, type name and a fixed menu string.
		final String name=context.getStringProvider().getString("card_tier__"+card.getTier())+" "+context.getStringProvider().getString("faction_name_singular__"+card.getFaction())+" "+context.getStringProvider().getString("card_type_name__"+card.getType())+" "+context.getStringProvider().getString("menu_string__96");

		final String description=context.getStringProvider().getString("card_type_description__"+card.getType());

		// The line count is kept as a float because it only feeds the height arithmetic.
		final float descriptionLines=description.split(context.getRegexProvider().getLineBreakRegex()).length;

		// Small physical screens scale both box widths and font size by 1.35.
		final float smallFactor=context.isSmallPhysicalScreen()?1.35f:1.0f;

		final float baseElementHeight=0.111f;
		final float fontRatio=0.005f;

		final float fontSize=context.getStringProvider().getFontSize("trait_panel")*smallFactor;
		final float lineFontSize=context.getStringProvider().getFontSize("trait_panel_line");

		final UIFlowLayout layout=new UIFlowLayout(1,0,0,padding);

		final UIBorderedPanel panel2=new UIBorderedPanel(layout,context.getFactionTheme(card.getFaction()).getThinBorderedPanelTheme());

		panel2.setPaddedByBorder(false);

		panel2.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.4f*smallFactor,0.0f));
		// Height is fontSize*(lines*lineFontSize+0.111); for example, fontSize 1.0, lineFontSize
		// 0.05 and a two-line description give 1.0*(0.1+0.111)=0.211.
		panel2.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,fontSize*((descriptionLines*lineFontSize)+baseElementHeight),0.0f));

		p.addComponent(panel2);

		panel2.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,fontSize*fontRatio,0.0f)));

		panel2.addElement(createHeading("card-header-name",name,false,fontSize));

		panel2.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,fontSize*0.02f,0.0f)));

		panel2.addElement(createLabel("card-header-description",description,false,fontSize));

		for(final int traitId:traits)
		{
			String traitName=context.getStringProvider().getString("card_trait_name__"+traitId);
			final String traitDescription=context.getStringProvider().getString("card_trait_description__"+traitId);

			// For types 0 and 1, a trait missing from the card's own list gets a localised suffix.
			// Through the art-based overload those types pass exactly that list, so the suffix
			// only appears when this overload is called with other ids.
			if(((card.getType()==0) || (card.getType()==1)) && !((ArmyProperties)card.castProperties()).getTraits().getTraits().contains(traitId))
			{
				traitName+=" ("+context.getStringProvider().getString("menu_string__97")+")";
			}

			// Each trait box is sized from its own description's line count, with the same formula
			// as the header.
			final float lines=traitDescription.split(context.getRegexProvider().getLineBreakRegex()).length;

			final UIFlowLayout layout2=new UIFlowLayout(1,0,0,padding);

			final UIBorderedPanel panel3=new UIBorderedPanel(layout2,context.getFactionTheme(card.getFaction()).getThinBorderedPanelTheme());

			panel3.setPaddedByBorder(false);

			panel3.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.4f*smallFactor,0.0f));
			panel3.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,fontSize*((lines*lineFontSize)+baseElementHeight),0.0f));

			p.addComponent(panel3);

			panel3.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,fontSize*fontRatio,0.0f)));

			panel3.addElement(createHeading("trait-name-"+traitId,traitName,false,fontSize));

			panel3.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,fontSize*0.02f,0.0f)));

			panel3.addElement(createLabel("trait-description-"+traitId,traitDescription,false,fontSize));
		}

		// Recalculates once after all boxes are added, so the new providers are evaluated before
		// the panel is returned.
		graphicsContext.getEngine().recalculateDimensions();

		return (p);
	}

	/**
	 * Creates a new animation event from loaderAnimationId, registers it with the engine and shows
	 * it in an engine-sized dialog built with createDialog(false). The event stays registered
	 * until the dialog's close listener removes it.
	 */
	public UIDialog createLoaderDialog() throws Exception
	{
		final TextureAnimationEvent animation=graphicsContext.getAnimationProvider().getTextureAnimation(loaderAnimationId).createEvent();

		graphicsContext.getEngine().addEngineEvent(animation);

		final UIDialog dialog=uiContext.createDialog(false);

		dialog.getWidth().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),2,1.0f,0.0f));
		dialog.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,1.0f,0.0f));

		// Stop the loader animation once the dialog closes
		dialog.addCloseListener(new Runnable()
		{
			@Override
			public void run()
			{
				// Without this listener the animation event would stay registered with the engine
				// after the dialog is gone. Removal is deferred to the next frame.
				graphicsContext.getEngine().runNextFrame(new Runnable()
				{
					@Override
					public void run()
					{
						graphicsContext.getEngine().removeEngineEvent(animation);
					}
				});
			}
		});

		final Element element=new Element(animation);

		// Height is loaderAnimationFactor*0.3 of an engine dimension, times 1.5 on small screens;
		// for example, a factor of 1.0 gives 0.3, or 0.45 on a small screen.
		element.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,loaderAnimationFactor*0.3f*(uiContext.isSmallPhysicalScreen()?1.5f:1.0f),0.0f));
		element.getWidth().setProvider(new FactorDimensionProvider(3,1.0f,0.0f));

		dialog.addElement(element);

		if(uiContext.isSmallPhysicalScreen())
		{
			// Small screens get an extra 0.05 padding component after the animation.
			dialog.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.05f,0.0f)));
		}

		return (dialog);
	}

	public Texture getDialogFadeTexture()
	{
		return (dialogFadeTexture);
	}

	public UIScrollBarTheme getScrollBarTheme()
	{
		return (scrollBarTheme);
	}

	/**
	 * Returns the stored array itself, not a copy.
	 */
	public ButtonStyle[] getDeckCardStyles()
	{
		return (deckCardStyles);
	}

	public UIBorderedPanelTheme getStandardBorderedPanelTheme()
	{
		return (standardBorderedPanelTheme);
	}

	public UIBorderedPanelTheme getThinBorderedPanelTheme()
	{
		return (thinBorderedPanelTheme);
	}

	public ButtonStyle getToggleButtonStyle()
	{
		return (toggleButtonStyle);
	}

	public ButtonStyle getSelectionButtonStyle()
	{
		return (selectionButtonStyle);
	}

	public ButtonStyle getPassiveButtonStyle()
	{
		return (passiveButtonStyle);
	}

	public ButtonStyle getMenuButtonStyle()
	{
		return (menuButtonStyle);
	}

	public ButtonStyle getTextFieldStyle()
	{
		return (textFieldStyle);
	}

	public ButtonStyle getTextTitleStyle()
	{
		return (textTitleStyle);
	}

	public ButtonStyle getPurchaseStyle()
	{
		return (purchaseStyle);
	}

	public ButtonStyle getItemButtonStyle()
	{
		return itemButtonStyle;
	}

	public CheckBoxStyle getCheckBoxStyle()
	{
		return checkBoxStyle;
	}

	public TextStyle getHeadingTextStyle()
	{
		return (headingTextStyle);
	}

	public TextStyle getLabelTextStyle()
	{
		return (labelTextStyle);
	}

	public TextStyle getDarkLabelTextStyle()
	{
		return (darkLabelTextStyle);
	}

	public TextStyle getFieldTextStyle()
	{
		return (fieldTextStyle);
	}

	public TextStyle getDefaultFieldTextStyle()
	{
		return (defaultFieldTextStyle);
	}

	public TextStyle getThickTextStyle()
	{
		return (thickTextStyle);
	}

	public float getDeckScreenUpperPadding()
	{
		return (deckScreenUpperPadding);
	}

	public float getDeckScreenMidPadding()
	{
		return (deckScreenMidPadding);
	}

	public float getDeckScreenLowerPadding()
	{
		return (deckScreenLowerPadding);
	}

	public float getDeckScreenCountPadding()
	{
		return deckScreenCountPadding;
	}

	public float getDeckScreenCountPanelOffset()
	{
		return deckScreenCountPanelOffset;
	}

	public float getDeckScreenFilterCenterPadding()
	{
		return deckScreenFilterCenterPadding;
	}

	public float getDeckScreenFilterPanelOffset()
	{
		return deckScreenFilterPanelOffset;
	}

	public float getDeckScreenFilterButtonSizeFactor()
	{
		return (deckScreenFilterButtonSizeFactor);
	}

	public float getDeckScreenFilterPanelShift()
	{
		return deckScreenFilterPanelShift;
	}

	/**
	 * Unscaled value; the dialogs multiply it through an engine-relative FactorDimensionProvider.
	 */
	public float getBorderPanelOffset()
	{
		return borderPanelOffset;
	}

	public float getLoadingAnimationLabelOffset()
	{
		return loadingAnimationLabelOffset;
	}

	/**
	 * Per-widget sprites, sizing and text settings read by createButton, createDecoratedPanel and
	 * createDecoratedTextField. The same padding and height provider instances end up on every
	 * widget built from one style.
	 */
	public static class ButtonStyle
	{
		private Sprite restSprite;
		private Sprite hoverSprite;
		/**
		 * Only exposed through its getter; none of the factories here use it.
		 */
		private Sprite disabledSprite;
		private DimensionProvider paddingProvider;
		private DimensionProvider heightProvider;
		private TextStyle textStyle;
		/**
		 * Factor for the width providers of buttons and decorated panels built from this style.
		 */
		private float widthRadio;
		/**
		 * Passed as the Text centring flag for labels and text fields in this style.
		 */
		private boolean centered;

		public ButtonStyle(final Sprite restSprite,final Sprite hoverSprite,final Sprite disabledSprite,final DimensionProvider paddingProvider,final DimensionProvider heightProvider,final TextStyle textStyle,final float widthRadio,final boolean centered)
		{
			this.restSprite=restSprite;
			this.hoverSprite=hoverSprite;
			this.disabledSprite=disabledSprite;
			this.paddingProvider=paddingProvider;
			this.heightProvider=heightProvider;
			this.textStyle=textStyle;
			this.widthRadio=widthRadio;
			this.centered=centered;
		}

		public Sprite getRestSprite()
		{
			return (restSprite);
		}

		public Sprite getHoverSprite()
		{
			return (hoverSprite);
		}

		public Sprite getDisabledSprite()
		{
			return (disabledSprite);
		}

		public DimensionProvider getPaddingProvider()
		{
			return (paddingProvider);
		}

		public DimensionProvider getHeightProvider()
		{
			return (heightProvider);
		}

		public TextStyle getTextStyle()
		{
			return (textStyle);
		}

		public float getWidthRadio()
		{
			return (widthRadio);
		}

		public boolean isCentered()
		{
			return (centered);
		}
	}

	/**
	 * Pair of sprites for the two states of a check box, read by createCheckBox.
	 */
	public static class CheckBoxStyle
	{
		private Sprite clearedSprite;
		private Sprite checkedSprite;

		public CheckBoxStyle(final Sprite clearedSprite,final Sprite checkedSprite)
		{
			this.clearedSprite=clearedSprite;
			this.checkedSprite=checkedSprite;
		}

		public Sprite getClearedSprite()
		{
			return (clearedSprite);
		}

		public Sprite getCheckedSprite()
		{
			return (checkedSprite);
		}
	}
}
