package com.jalrilin.photon.ui.text.android;

import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;

import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.android.AndroidTextureMemorySource;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextProvider;
import com.jalrilin.photon.ui.text.TextStyle;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Android implementation of the {@link TextProvider} interface.
 */
public class AndroidTextProvider implements	TextProvider {
	
	/**
	 * Registered typefaces keyed by font family and style.
	 */
	private LinkedHashMap<String,Typeface> typefaces;
	
	/**
	 * Creates a new android text provider.
	 */
	public AndroidTextProvider(){
		
		//Create typefaces map
		typefaces=new LinkedHashMap<String,Typeface>();
		
	}
	
	/**
	 * Registers a new typeface that can be used when drawing text.
	 * 
	 * @param assetManager
	 * @param fontFamily
	 * @param fontStyle Font style constraints as per {@link TextStyle}
	 * @param assetPath
	 */
	public void registerTypeface(AssetManager assetManager,String fontFamily,int fontStyle,String assetPath){
		
		//Create typeface and map
		Typeface typeFace=Typeface.createFromAsset(assetManager, assetPath);
		// Registrations are keyed as "family:style" and createTypeFace looks them up with the same
		// format. Registering the same family and style again replaces the earlier typeface.
		typefaces.put(fontFamily+":"+fontStyle, typeFace);
		
	}
	
	/**
	 * Creates a new typeface for the supplied text style.
	 * 
	 * @param textStyle
	 * @return
	 */
	private Typeface createTypeFace(TextStyle textStyle){
		
		// Lookup order is the exact family and style, then style 0 of the same family, then a
		// device typeface created from the family name.
		Typeface typeface=typefaces.get(textStyle.getFamily()+":"+textStyle.getStyle());
		// A registered style 0 face is returned as is, so the requested bold or italic is not
		// applied to it.
		if(typeface==null){
			
			//Zero is always the style fallback
			typeface=typefaces.get(textStyle.getFamily()+":"+0);
			
			//If fallback could not be found use device style
			if(typeface==null){
				int deviceStyle=Typeface.NORMAL;
				// Styles 1, 2 and 3 map to bold, italic and bold italic. Any other value,
				// including 0, stays NORMAL.
				switch(textStyle.getStyle()){
					case 1:
						deviceStyle=Typeface.BOLD;
						break;
					case 2:
						deviceStyle=Typeface.ITALIC;
						break;
					case 3:
						deviceStyle=Typeface.BOLD_ITALIC;
						break;
				}
				typeface=Typeface.create(textStyle.getFamily(), deviceStyle);
			}else{
				//Return text fallback style
				return typeface;
			}
		}
		
		return typeface;
		
	}
	
	@Override
	public float determineTextWidth(ArrayList<ArrayList<Text>> lines, int height){
		
		//Calculate the height per line
		double sizePerLinePixels=(double)height/(double)lines.size();
		// Widths are summed as whole pixels per text. An empty list skips the loop and returns 0,
		// and null lines add nothing.
		int textWidth=0;
		for(ArrayList<Text> line:lines){
			if(line!=null){
				int lineWidth=0;
				for(Text text:line){
					
					//Create the text paint
					Paint paint=new Paint();
					paint.setTypeface(createTypeFace(text.getStyle()));
					// For example, height 60 over 3 lines gives 20 px per line, so
					// sizePerLinePixel 0.8 gives 16 px.
					paint.setTextSize((float)(text.getStyle().getSizePerLinePixel()*sizePerLinePixels));
					
					//Measure the bounds of the text
					Rect bounds=new Rect();
					paint.getTextBounds(text.getText(),0,text.getText().length(),bounds);
					
					//Scale the text size by its ratio to the font spacing
					float fontSpacing=paint.getFontSpacing();
					// This rescales so the font spacing, not the glyph size, fills the line. For
					// example, size 16 with spacing 20 gives a ratio of 0.8 and a new size of
					// 12.8, whose spacing is about 16.
					float lineRatio=paint.getTextSize()/fontSpacing;
					paint.setTextSize(paint.getTextSize()*lineRatio);
					
					//Measure the width of the text
					lineWidth+=Math.ceil(paint.measureText(text.getText()));
					
					/*
					 * Make space for italic overhang.
					 */
					if(text.getStyle().getStyle()==2 || text.getStyle().getStyle()==3){
						// The italic overhang is size/12 truncated but never below 2 px, so a 36
						// px font adds 3.
						lineWidth+=Math.max(2,((int)(paint.getTextSize()/12)));
					}
				}
				// The result is the widest line, not the sum of all lines.
				textWidth=Math.max(textWidth,lineWidth);
			}
		}
		
		return textWidth;
		
	}
	
	@Override
	public Texture getText(String textureId,ArrayList<ArrayList<Text>> lines,int width,int height,boolean colorise,boolean squareBitmap,boolean centerLines) throws Exception{
		
		//Calculate height per line
		double textHeightPerLine=(double)height/(double)lines.size();
		
		//Create the bitmap to draw text on
		if(squareBitmap){
			// Height per line was taken from the requested height before squaring, so squaring
			// adds empty space rather than larger text. For example, 100x40 becomes 100x100.
			width=Math.max(width,height);
			height=Math.max(width, height);
		}
		// Bitmap.createBitmap rejects non-positive sizes, so zero or negative sizes become 1 px.
		Bitmap bitmap=Bitmap.createBitmap(width>0?width:1,height>0?height:1,Bitmap.Config.ARGB_8888);
		
		//Create the canvas to draw on
		Canvas canvas=new Canvas(bitmap);
		
		//Create the paint to paint with
		Paint paint=new Paint();
		
		//Make background transparent
		paint.setColor(0x00);
		paint.setStyle(Paint.Style.FILL);
		canvas.drawRect(new Rect(0,0,width,height), paint);
		
		int startLine=0; // Vertical offset of the current line
		int runningCharWidth;
		for(ArrayList<Text> line:lines){
			if(line!=null){
				
				// Work out the line starting position if we are centering	
				int lineWidth;
				
				//Measure the start and end of the phrase if we are centering
				if(centerLines){
					
					//Work out lines width by iterating over each text phrase with a font measured into the canvas space
					lineWidth=0;
					for(Text text:line){
						
						//Work out font colouring
						paint.setARGB(255,(int)(text.getStyle().getColor().getX()*255),(int)(text.getStyle().getColor().getY()*255),(int)(text.getStyle().getColor().getZ()*255));
						
						// Set up the paint to draw with
						paint.setTypeface(createTypeFace(text.getStyle()));
						paint.setTextSize((float)(text.getStyle().getSizePerLinePixel()*textHeightPerLine));
						float fontSpacing=paint.getFontSpacing();
						float lineRatio=paint.getTextSize()/fontSpacing;
						paint.setTextSize(paint.getTextSize()*lineRatio);
						
						//Measure the bounds of the text
						Rect bounds=new Rect();
						paint.getTextBounds(text.getText(),0,text.getText().length(),bounds);
						
						//Append the text width
						lineWidth+=bounds.width();
						
					}
					
					//Start so that the line is centred in the width
					runningCharWidth=(width/2)-(lineWidth/2);
					lineWidth=runningCharWidth+lineWidth;
				}else{
					// Without line centering, per-text centering uses the full bitmap width as the
					// line end.
					lineWidth=width;
					runningCharWidth=0;
				}
				
				//Work out the line by iterating over each text phrase with a font measured into the canvas space
				int lineHeight=0;
				for(Text text:line){
					
					//Create the text paint
					paint=new Paint();
					paint.setAntiAlias(true);
					paint.setTypeface(createTypeFace(text.getStyle()));
					paint.setTextSize(((float)(text.getStyle().getSizePerLinePixel()*textHeightPerLine)));
					
					//Measure the bounds of the text
					Rect bounds=new Rect();
					paint.getTextBounds(text.getText(),0,text.getText().length(),bounds);
					
					//Scale the text size by its ratio to the font spacing
					float lineFontSpacing=paint.getFontSpacing();
					float lineRatio=paint.getTextSize()/lineFontSpacing;
					paint.setTextSize(paint.getTextSize()*lineRatio);
					
					//Work out font spacing	
					float fontSpacing=paint.getFontSpacing();
					int textWidth=(int)Math.ceil(paint.measureText(text.getText()));
					
					// Centre if we think the text could be vertically smaller than line height
					int verticalGap=0;
					// lineHeight is only set after a text is drawn, so the first text in a line
					// never gets a gap. For example, lineHeight 30 and spacing 20 give a gap of
					// 15-10=5.
					if(fontSpacing<lineHeight){
						verticalGap=(lineHeight/2)-((int)fontSpacing/2);
					}
					
					// If we are centering
					if(text.isCentered()){
						
						// Work out the remaining space available
						int start=runningCharWidth+(lineWidth-runningCharWidth)/2;
						
						// Move half the width back to centre the word
						runningCharWidth=start-(textWidth/2);
						
					}
					
					//Work out the number of outline pixels for this text
					float outlineSize=(float)(text.getStyle().getOutlinePerLinePixel()*textHeightPerLine)+text.getStyle().getFixedOutlinePixels();
					
					//Draw background
					if(outlineSize>0){
						// The outline is stroked before the fill so the fill covers the inner half
						// of the stroke.
						paint.setStyle(Paint.Style.STROKE);
						paint.setStrokeWidth(outlineSize);
						paint.setARGB(255,(int)(text.getStyle().getOutlineColor().getX()*255),(int)(text.getStyle().getOutlineColor().getY()*255),(int)(text.getStyle().getOutlineColor().getZ()*255));
						// Ascent is negative, so subtracting it puts the top of the text at the
						// line top.
						canvas.drawText(text.getText(),runningCharWidth,-paint.getFontMetricsInt().ascent+startLine+verticalGap, paint);
					}
					
					//Draw foreground
					paint.setStyle(Paint.Style.FILL);
					// The style is reset because the paint was left in STROKE mode. Colour
					// channels are taken as 0–1, and alpha is always 255.
					paint.setARGB(255,(int)(text.getStyle().getColor().getX()*255),(int)(text.getStyle().getColor().getY()*255),(int)(text.getStyle().getColor().getZ()*255));
					canvas.drawText(text.getText(),runningCharWidth,-paint.getFontMetricsInt().ascent+startLine+verticalGap,paint);
					
					// Move along by the width of the text
					runningCharWidth+=textWidth;
					
					//Calc font spacing adjusted to pixel
					int textHeight=(int)Math.ceil(fontSpacing);
					
					//Cache the line height
					lineHeight=Math.max(lineHeight,textHeight+text.getStyle().getSpacingOffset());
					
				}
				
				//Bump down so subsequent lines aren't drawn on top of eachother
				startLine+=lineHeight;
			}
		}
		
		//Create the texture from the bitmap and return
		return new Texture(textureId,new AndroidTextureMemorySource(bitmap,true));
		
	}
	
	/**
	 * Nothing is held across focus changes, so both focus callbacks do nothing.
	 */
	@Override
	public void onFocusLost() {
		
	}
	
	@Override
	public void onFocusGained() {
		
	}
	
}
