/*
 * Runs an on-screen keyboard in a dialog that edits a working copy of a text field's contents and
 * writes it back to the field when the dialog closes. show() replaces any earlier dialog,
 * registers the close listener that copies currentText into the field, and builds the panel
 * through renderKeyboard. Each key button either appends its label or, on the last row, deletes,
 * toggles caps or removes the dialog. Toggling caps and the first keystroke rebuild the whole
 * panel so the letter labels switch case, while other keystrokes only refresh the text element.
 */
package com.jalrilin.kd.client.ui.keyboard;

import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.AudioService;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.photon.PhotonUtils;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.sprite.Sprite;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.border.UIBorderedPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;
import com.jalrilin.photon.ui.text.UITextField;

import java.util.Arrays;
import java.util.List;

import org.lwjgl.util.vector.Vector3f;

public class UIKeyboard
{
	/**
	 * Digits and underscore; renderKeyboard never lowercases row 0, so these labels stay as
	 * written.
	 */
	private static final String[] KEY_ROW_1 =
	{
			"1",
			"2",
			"3",
			"4",
			"5",
			"6",
			"7",
			"8",
			"9",
			"0",
			"_"
	};
	private static final String[] KEY_ROW_2 =
	{
			"Q",
			"W",
			"E",
			"R",
			"T",
			"Y",
			"U",
			"I",
			"O",
			"P"
	};
	private static final String[] KEY_ROW_3 =
	{
			"A",
			"S",
			"D",
			"F",
			"G",
			"H",
			"J",
			"K",
			"L"
	};
	private static final String[] KEY_ROW_4 =
	{
			"Z",
			"X",
			"C",
			"V",
			"B",
			"N",
			"M"
	};
	/**
	 * Action keys, dispatched by position in the click handler: index 0 deletes, 1 toggles caps, 2
	 * closes, so reordering them changes what each key does.
	 */
	private static final String[] KEY_ROW_5 =
	{
			"DELETE",
			"CAPSLOCK",
			"ENTER"
	};
	/**
	 * A row's index in this list is the row number renderKeyboard tests, and index 4 is treated as
	 * the action row throughout.
	 */
	private static final List<String[]> KEY_ROWS = Arrays.asList(KEY_ROW_1,KEY_ROW_2,KEY_ROW_3,KEY_ROW_4,KEY_ROW_5);
	/**
	 * Shared by every key label and by the current-text display.
	 */
	private static final TextStyle KEY_STYLE = new TextStyle(PhotonUtils.getColorFromRgb(255, 255, 255), new Vector3f(), 0.05F,1,"Ropa Sans",1);
	private UIDialog dialog;
	private String title;
	private UIContext uiContext;
	private GraphicsContext graphicsContext;
	private AudioService audioService;
	private UITextField field;
	private FactorDimensionProvider keyboardHeightProvider;
	private Sprite keySprite;
	private Sprite longKeySprite;
	/**
	 * Starts true, so the first letter offered is uppercase.
	 */
	private boolean caps;
	/**
	 * Cleared by the first keystroke made while caps is on, which also switches caps off.
	 */
	private boolean firstKey;
	/**
	 * Working copy edited by the keys; the field itself is only updated from the dialog's close
	 * listener.
	 */
	private String currentText;

	public UIKeyboard(String title,UIContext uiContext,GraphicsContext graphicsContext,AudioService audioService,UITextField field,FactorDimensionProvider keyboardHeightProvider,Sprite keySprite,Sprite longKeySprite)
	{
		this.title=title;
		this.uiContext=uiContext;
		this.graphicsContext=graphicsContext;
		this.audioService=audioService;
		this.field=field;
		this.keyboardHeightProvider=keyboardHeightProvider;
		this.keySprite=keySprite;
		this.longKeySprite=longKeySprite;
		caps=true;
		firstKey=true;
		currentText=field.getText();
  }

	public void show()
	{
		// dialog is null before the first show() and after hide(); otherwise the old dialog is
		// removed so only one exists.
		if(dialog!=null)
		{
			dialog.remove();
		}

		dialog=uiContext.createDialog(false);

		// The text is written back here on close rather than on each key press.
		dialog.addCloseListener(new Runnable()
		{
			@Override
      public void run()
			{
				field.setText(currentText);
      }
		});

		renderKeyboard();
	}

	/**
	 * Builds a fresh panel on every call, so callers rebuilding it must remove the previous panel
	 * first, as the caps paths do; any exception goes to uiContext.onError.
	 */
	private void renderKeyboard()
	{
		try
		{
			UIBorderedPanel keyboard=new UIBorderedPanel(new UIFlowLayout(1,0,3),
					uiContext.getTheme().getStandardBorderedPanelTheme());
			keyboard.setPaddedByBorder(false);
			// Position is a sum of factor terms, two of X and one of Y tied to the field, so the
			// panel is placed relative to the field rather than at a fixed point.
			keyboard.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]
					{
							new FactorDimensionProvider(field,0,1,0),
							new FactorDimensionProvider(field,2,0.5F,0),
							new FactorDimensionProvider(2,0.5F,0)
					}));
			keyboard.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]
					{
							new FactorDimensionProvider(field,1,1,0),
							new FactorDimensionProvider(3,1,0)
					}));
			keyboard.getWidth().setProvider(new FactorDimensionProvider(3,2,0));
			keyboard.getHeight().setProvider(keyboardHeightProvider);
			dialog.addComponent(keyboard);

			// Shows the title as a placeholder while currentText is empty.
			final TextElement currentTextElement=new TextElement("ui-keyboard-text",graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),
					new Text(currentText.isEmpty()?title:currentText,KEY_STYLE,true));
			currentTextElement.getWidth().setProvider(new TextWidthCalculator(graphicsContext.getTextProvider()));
			currentTextElement.getHeight().setProvider(new FactorDimensionProvider(keyboard,3,0.08F,0));
			// Refreshes only the text label and recalculates layout without rebuilding the keys;
			// used by delete and by ordinary keys after the first.
			final Runnable resetCurrentText=new Runnable()
			{
				@Override
        public void run()
				{
					try
					{
						currentTextElement.setText(new Text[]
								{
										new Text(currentText.isEmpty()?title:currentText,KEY_STYLE,true)
								});
						graphicsContext.getEngine().recalculateDimensions();
					}
					catch(Exception e)
					{
						uiContext.onError(e);
					}
        }
			};

			keyboard.addComponent(new UIPadding(new FactorDimensionProvider(keyboard,2,0.05F,0)));
			keyboard.addElement(currentTextElement);
			keyboard.addComponent(new UIPadding(new FactorDimensionProvider(keyboard,2,0.02F,0)));

			for(int row=0;row<KEY_ROWS.size();row++)
			{
				// Extra gap before the action row.
				if(row==4)
				{
					keyboard.addComponent(new UIPadding(new FactorDimensionProvider(keyboard,2,0.02F,0)));
				}

				String[] keys=KEY_ROWS.get(row);

				UIPanel rowPanel=new UIPanel(new UIFlowLayout(0,3,3));
				rowPanel.getHeight().setProvider(new FactorDimensionProvider(keyboard,2,0.07F,0));
				keyboard.addComponent(rowPanel);

				for(int key=0;key<keys.length;key++)
				{
					if(key>0)
					{
						rowPanel.addComponent(new UIPadding(new FactorDimensionProvider(keyboard,2,0.015F,0)));
					}

					// Final copies of the loop values so the click handler below can capture them.
					final int rowIndex=row;
					final int keyIndex=key;
					// Action-row keys get a smaller height factor than character keys.
					final float keyHeightFactor=row==4?0.03F:0.045F;
					// Letter rows follow caps: with caps off, row 2 key 0 "A" becomes "a"; digits
					// and action labels never change. The label is fixed at render time.
					final String keyText=caps||row<=0||row>=4?keys[key]:keys[key].toLowerCase();
					final TextElement keyElement=new TextElement("ui-keyboard-"+row+"-"+key,graphicsContext.getTextProvider(),graphicsContext.getTextureManager(),
							new Text(keyText,KEY_STYLE,true));

					FactorDimensionProvider keyPadding=new FactorDimensionProvider(keyboard,2,0.01F,0);
					// Action keys use the long sprite and the others the normal one.
					UIButton keyButton=new UIButton(row==4?longKeySprite:keySprite,row==4?longKeySprite:keySprite,keyPadding,new Runnable()
					{
						@Override
		        public void run()
						{
							if(rowIndex==4)
							{
								switch(keyIndex)
								{
									// Delete drops the last character, "Abc" becoming "Ab", and
									// does nothing on empty text.
									case 0:
										if(!currentText.isEmpty())
										{
											try
											{
												// Sound failures are swallowed so they cannot stop
												// the edit.
												audioService.playSound("effect_error");
											}
											catch(Throwable t)
											{
											}

											currentText=currentText.substring(0,currentText.length()-1);
											resetCurrentText.run();
										}
										break;
									case 1:
										try
										{
											audioService.playSound("effect_menu_click");
										}
										catch(Throwable t)
										{
										}

										// The old panel is removed before rendering so two
										// keyboards are not stacked in the dialog.
										caps=!caps;
										keyboard.remove();
										renderKeyboard();
										break;
									case 2:
										try
										{
											audioService.playSound("effect_start_turn");
										}
										catch(Throwable t)
										{
										}

										// Enter only removes the dialog; copying the text to the
										// field is left to the close listener from show().
										dialog.remove();
										break;
								}
							}
							else
							{
								try
								{
									audioService.playSound("effect_menu_click");
								}
								catch(Throwable t)
								{
								}

								// Appends the label captured at render time, so its case is
								// whatever caps was when the panel was built.
								currentText+=keyText;

								// First character with caps on: "J" is appended, then caps goes
								// off and the panel is rebuilt with lowercase labels.
								if(firstKey&&caps)
								{
									firstKey=false;
									caps=false;
									keyboard.remove();
									renderKeyboard();
								}
								else
								{
									resetCurrentText.run();
								}
							}
		        }
					},keyElement);

					keyButton.setCursorType(1);

					// Action keys are four times as wide as character keys.
					keyButton.getWidth().setProvider(new FactorDimensionProvider(3,row==4?4:1,0));
					keyButton.getHeight().setProvider(new SumDimensionProvider(new DimensionProvider[]
							{
									new FactorDimensionProvider(keyboard,2,keyHeightFactor,0),
									keyPadding,keyPadding
							}));

					// The label's width and height come from the button's size combined with the
					// padding on both sides.
					keyElement.getWidth().setProvider(new SumDimensionProvider(true,new DimensionProvider[]
							{
									new FactorDimensionProvider(keyButton,2,1,0),
									keyPadding,keyPadding
							}));
					keyElement.getHeight().setProvider(new SumDimensionProvider(true,new DimensionProvider[]
							{
									new FactorDimensionProvider(keyButton,3,1,0),
									keyPadding,keyPadding
							}));
					keyElement.recalculateSize();

					rowPanel.addComponent(keyButton);
				}
			}

			// One layout pass after every row and key has been added.
			graphicsContext.getEngine().recalculateDimensions();
		}
		catch(Exception e)
		{
			uiContext.onError(e);
		}
	}

	/**
	 * Clearing the reference makes the next show() start without removing anything.
	 */
	public void hide()
	{
		if(dialog!=null)
		{
			dialog.remove();
			dialog=null;
		}
	}
}
