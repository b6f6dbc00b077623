package com.jalrilin.photon.ui.text;

import com.jalrilin.photon.View;
import com.jalrilin.photon.input.InputDevice;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.lwjgl.util.vector.Vector2f;

/**
 * Component for allowing user input.
 */
public class UITextField extends UIPanel
{
	/**
	 * Contains the text to display.
	 */
	private TextElement				element;
	/**
	 * The plain text currently entered.
	 */
	private String					text;
	/**
	 * The style of the text entered.
	 */
	private TextStyle				style;
	/**
	 * Whether this text field is multiline.
	 */
	private boolean					multiline;
	/**
	 * The minimum number of lines this text element should display.
	 */
	private int						rows;
	/**
	 * Whether this text field is currently selected.
	 */
	private boolean					selected;
	/**
	 * The current listeners associated with this text field.
	 */
	private List<Listener>			listeners;
	/**
	 * The caret.
	 */
	private String					caret;
	/**
	 * The default text to display when this text field is empty.
	 */
	private String					defaultText;
	/**
	 * The default text style.
	 */
	private TextStyle				defaultTextStyle;
	/**
	 * Whether the entered text is masked.
	 */
	private boolean					masked;
	/**
	 * The character to mask with.
	 */
	private String					maskCharacter;
	/**
	 * The maximum number of characters this input should accept, zero for no limit.
	 */
	private int						maxCharacters;

	/**
	 * Constructs a text field.
	 * 
	 * @param element The initial text element to display.
	 * @param text    The initial text that will be seeded for this text field.
	 */
	public UITextField( TextElement element , String text )
	{
		// A single-line field keeps exactly one row.
		this( element , text , false , 1 );
	}

	/**
	 * Constructs a UI text field.
	 * 
	 * @param element   The initial text element to display.
	 * @param text      The initial text that will be seeded for this text field.
	 * @param multiline Whether this input will support multiline entry.
	 * @param rows      The minimum number of rows this input should contain.
	 */
	public UITextField( TextElement element , String text , boolean multiline , int rows )
	{
		super( new UIFlowLayout( 0 , 5 , 4 ) );

		this.element = element;
		this.text = text;
		// The element must already hold at least one line with at least one Text. Typed text takes
		// that first piece's style.
		style = element.getText().get( 0 ).get( 0 ).getStyle();
		this.multiline = multiline;
		this.rows = rows;
		selected = false;
		listeners = new ArrayList<Listener>();
		caret = "_";
		defaultText = "";
		// The placeholder uses the typed-text style until setDefaultTextStyle is called.
		defaultTextStyle = style;
		masked = false;
		maskCharacter = "*";

		// maxCharacters is left at its default of 0, meaning no limit.
		addElement( element );
	}

	/**
	 * Adds a listener to this text field.
	 * 
	 * @param listener The listener to add.
	 */
	public void addListener( Listener listener )
	{
		listeners.add( listener );
	}

	/**
	 * Gets the text to display as the caret.
	 * 
	 * @return The text to display as the caret.
	 */
	public String getCaret()
	{
		return caret;
	}

	/**
	 * Sets the text to display as the caret.
	 * 
	 * @param caret The text to display as the caret.
	 */
	public void setCaret( String caret )
	{
		this.caret = caret;
	}

	/**
	 * Gets the default text.
	 * 
	 * @return The default text.
	 */
	public String getDefaultText()
	{
		return defaultText;
	}

	/**
	 * Sets the default text.
	 * 
	 * @param defaultText The default text.
	 */
	public void setDefaultText( String defaultText )
	{
		this.defaultText = defaultText;
	}

	/**
	 * Gets the default text style.
	 * 
	 * @return The default text style.
	 */
	public TextStyle getDefaultTextStyle()
	{
		return defaultTextStyle;
	}

	/**
	 * Sets the default text style.
	 * 
	 * @param defaultTextStyle The default text style.
	 */
	public void setDefaultTextStyle( TextStyle defaultTextStyle )
	{
		this.defaultTextStyle = defaultTextStyle;
	}

	/**
	 * Gets whether to mask the user's input.
	 * 
	 * @return Whether to mask the user's input.
	 */
	public boolean isMasked()
	{
		return masked;
	}

	/**
	 * Sets whether to mask the user's input.
	 * 
	 * @param masked Whether to mask the user's input.
	 */
	public void setMasked( boolean masked )
	{
		this.masked = masked;
	}

	/**
	 * Gets the mask character.
	 * 
	 * @return The mask character.
	 */
	public String getMaskCharacter()
	{
		return maskCharacter;
	}

	/**
	 * Sets the mask character.
	 * 
	 * @param maskCharacter The mask character.
	 */
	public void setMaskCharacter( String maskCharacter )
	{
		this.maskCharacter = maskCharacter;
	}

	/**
	 * Gets the maximum number of characters allowed.
	 * 
	 * @return The maximum number of characters allowed.
	 */
	public int getMaxCharacters()
	{
		return maxCharacters;
	}

	/**
	 * Sets the maximum number of characters allowed.
	 * 
	 * @param maxCharacters The maximum number of characters allowed.
	 */
	public void setMaxCharacters( int maxCharacters )
	{
		this.maxCharacters = maxCharacters;
	}

	/**
	 * Checks whether this text field is currently selected.
	 * 
	 * @return Whether this text field is currently selected.
	 */
	public boolean isSelected()
	{
		return selected;
	}

	@Override
	public void onSelected( boolean keyboardSelect )
	{
		selected = true;

		drawText();

		// Notify all listeners

		for( Listener listener : listeners )
		{
			// Listeners run after the caret has already been drawn.
			listener.onSelected();
		}
	}

	@Override
	public void onDeselected()
	{
		selected = false;

		drawText();

		// Notify all listeners

		for( Listener listener : listeners )
		{
			listener.onDeselected();
		}
	}

	/**
	 * Clears the text field.
	 */
	public void clearText()
	{
		setText( "" );
	}

	/**
	 * Sets the text, clearing what is entered.
	 * 
	 * @param text The text to set.
	 */
	public void setText( String text )
	{
		this.text = text;

		drawText();
	}

	/**
	 * Gets the plain text currently entered.
	 * 
	 * @return The plain text currently entered.
	 */
	public String getText()
	{
		return text;
	}

	/**
	 * Gets the style applied to the text entered.
	 * 
	 * @return The style applied to the text entered.
	 */
	public TextStyle getStyle()
	{
		return style;
	}

	/**
	 * Sets the style applied to the text entered.
	 * 
	 * @param style The style to apply to the text entered.
	 */
	public void setStyle( TextStyle style )
	{
		// The style is not redrawn here. It applies from the next drawText, as do the caret, mask
		// and default-text setters.
		this.style = style;
	}

	@Override
	public float getInnerBoundWidth()
	{
		// The reported inner width is the field's own width, not the width of its text.
		return getWidth().getValue();
	}

	@Override
	protected boolean isTabInstance( UIComponent component )
	{
		// Tabbing moves only between text fields.
		return component instanceof UITextField;
	};

	@Override
	protected boolean onRecalculateSizes( View view ) throws Exception
	{
		// Recalculate sizes

		boolean recalculateSizes = super.onRecalculateSizes( view );

		// Redraw the text since the panel has been resized

		drawText();

		return recalculateSizes;
	}

	@Override
	protected void onKey( Vector2f position , int key , boolean down )
	{
		// Ensure this text field is selected

		if( selected == false )
		{
			return;
		}

		switch( key )
		{
		case 506:
			// Backspace: if the current text isn't blank, remove the last typed character

			if( text.length() > 0 )
			{
				// Only the last char is removed, so a surrogate pair loses one half.
				text = text.substring( 0 , text.length() - 1 );
			}
			break;
		case 519:
			// Escape

			selected = false;

			drawText();

			// Notify listeners that the user has cancelled data entry

			for( Listener listener : listeners )
			{
				listener.onEscape();
			}

			// This returns early because the text has already been redrawn above.
			return;
		case 535:
			// Return

			if( multiline && !down )
			{
				text += "\n";

				drawText();

				// Notify listeners that data entry is in progress on a new line

				for( Listener listener : listeners )
				{
					listener.onNewLine();
				}

				return;
			}

			selected = false;

			drawText();

			// Notify the user that data entry has finished

			for( Listener listener : listeners )
			{
				listener.onEnter( text );
			}

			return;
		case 515:
			// Clears all entered text

			if( text.length() > 0 )
			{
				text = "";
			}
			break;
		default:
			// Get the character corresponding to this key

			Character character = InputDevice.getCharForKey( key , down );

			// If a character was found, append it to the text

			if( character == null )
			{
				// Keys with no character leave the text untouched and skip the redraw.
				return;
			}

			text += character;
		}

		// Redraw the text field

		drawText();
	}

	/**
	 * Updates the text displayed on this UITextField.
	 */
	public void drawText()
	{
		// Truncation rewrites the stored text, so the limit also applies to setText. For example,
		// a limit of 5 turns "abcdefg" into "abcde".
		if( maxCharacters > 0 && text.length() > maxCharacters )
		{
			text = text.substring( 0 , maxCharacters );
		}

		String characterPipeline = text;

		if( masked && !characterPipeline.isEmpty() )
		{
			// replaceAll takes regex arguments. "." skips line terminators, so newlines survive
			// and the line count is unchanged. "$" or "\" in maskCharacter are treated as
			// replacement syntax.
			characterPipeline = text.replaceAll( "." , maskCharacter );
		}

		// If selected, display the text with the caret, if not, display the default/placeholder text

		boolean showingDefaultText;

		if( selected )
		{
			// The caret follows the masked text, so it lands at the end of the last line.
			characterPipeline += caret;
			showingDefaultText = false;
		}
		else
		{
			// The placeholder shows only when the field is unselected and empty. A selected empty
			// field shows just the caret.
			if( text.isEmpty() )
			{
				characterPipeline = defaultText;
				showingDefaultText = true;
			}
			else
			{
				showingDefaultText = false;
			}
		}

		// Set the text on the text element

		@SuppressWarnings( "unchecked" )
		Text copy = element.getText().get( 0 ).get( 0 );

		ArrayList<ArrayList<Text>> lines = new ArrayList<ArrayList<Text>>();
		// Trailing empty strings are dropped. "ab\n" shows one line when unselected, while "ab\n_"
		// with the caret shows two.
		for( String line : characterPipeline.split( "\n" ) )
		{
			lines.add( new ArrayList<Text>( Arrays.asList( new Text[] {
				new Text(
					line ,
					showingDefaultText ? defaultTextStyle : style ,
					copy.isCentered()
				)
			} ) ) );
		}

		// Rows pad with blank lines in the same style. For example, rows 3 with one line of text
		// adds two empty lines.
		while( lines.size() < rows )
		{
			lines.add( new ArrayList<Text>( Arrays.asList( new Text[] {
				new Text(
					"" ,
					showingDefaultText ? defaultTextStyle : style ,
					copy.isCentered()
				)
			} ) ) );
		}

		try
		{
			// Exceptions from redrawing are discarded, so callers of drawText never see them.
			element.setText( lines );
		}
		catch( Exception e )
		{}
	}

	@Override
	protected boolean canTabToNextInstance()
	{
		return true;
	}

	/**
	 * Listener for receiving callbacks when a text field has been edited.
	 */
	public static abstract class Listener
	{
		/**
		 * Called when this text field has been deselected.
		 */
		public void onDeselected()
		{}

		/**
		 * Called when the user has finished typing into this text field.
		 * 
		 * @param text The text entered.
		 */
		public void onEnter( String text )
		{}

		/**
		 * Called when the user has pressed the escape key to cancel the editing.
		 */
		public void onEscape()
		{}

		/**
		 * Called when a newline has been added.
		 */
		public void onNewLine()
		{}

		/**
		 * Called when the user has focused on this text field.
		 */
		public void onSelected()
		{}
	}
}
