/*
 * Wraps text greedily by word. On each size pass it splits the text on whitespace, packs words
 * into lines that fit the panel's current width as measured by the TextProvider, and gives those
 * lines to a single TextElement. The number of lines times the per-line height becomes the panel's
 * own height, through a height provider that returns the cached calculatedHeight.
 */
package com.jalrilin.photon.ui;

import com.jalrilin.photon.View;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.Dimensional;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.texture.TextureManager;
import com.jalrilin.photon.ui.text.Text;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.TextProvider;
import com.jalrilin.photon.ui.text.TextStyle;
import com.jalrilin.photon.ui.text.TextWidthCalculator;

import java.util.ArrayList;

public class UITextWrapPanel extends UIPanel  {

    // Constants
    private static final String SPLIT_REGEX = "\\s+";

    // Fields
    private TextProvider textProvider;
    /**
     * Set only in the constructor; each size pass rewraps this same string.
     */
    private String text;
    private TextStyle style;
    private DimensionProvider heightPerLine;
    /**
     * Stays 0 until the first size pass with a positive width, so the panel starts with no height.
     */
    private float calculatedHeight;
    private TextElement textElement;

    // Constructors
    public UITextWrapPanel(String fontName,String text,TextStyle style,TextProvider textProvider,TextureManager<?> textureManager,DimensionProvider heightPerLine) throws Exception  {
        this(fontName,text,style,textProvider,textureManager,heightPerLine,false);
    }
    public UITextWrapPanel(String fontName,String text,TextStyle style,TextProvider textProvider,TextureManager<?> textureManager,DimensionProvider heightPerLine,boolean centerAlign) throws Exception  {
        this.textProvider = textProvider;
        this.text = text;
        this.style = style;
        this.heightPerLine = heightPerLine;
        this.calculatedHeight = 0f;
        this.textElement = new TextElement(fontName,textProvider,textureManager);
        // Starts with a single empty line, so nothing shows until the first wrap.
        this.textElement.setText(new Text[]{new Text("",style)});
        this.textElement.setCentered(centerAlign);
        if(centerAlign)  {
            this.textElement.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{new FactorDimensionProvider(this,0,1f,0f),new FactorDimensionProvider(this,2,0.5f,0f),new FactorDimensionProvider(2,-0.5f,0f)}));
        }else  {
            this.textElement.getX().setProvider(new FactorDimensionProvider(this,0,1f,0f));
        }
        this.textElement.getY().setProvider(new FactorDimensionProvider(this,1,1f,0f));
        this.textElement.getWidth().setProvider(new TextWidthCalculator(textProvider));
        addElement(this.textElement);
        // Height follows the last wrap result, so it changes only when onRecalculateSizes updates
        // calculatedHeight.
        getHeight().setProvider(new DimensionProvider()  {
            @Override
            public float provideDimension(Dimensional dimensional)  {
                return UITextWrapPanel.this.calculatedHeight;
            }
        });
    }

    @Override
    protected boolean onRecalculateSizes(View view) throws Exception  {
        // Width is resolved before wrapping because the line breaks depend on it; super
        // recalculates it again afterwards.
        getWidth().calculateValue(this);
        float width = getWidth().getValue();
        // A zero or negative width skips wrapping and keeps the previous lines and height.
        if(width > 0f)  {
            // Truncated to a whole number, for example 18.7 becomes 18.
            int heightPerline = (int) this.heightPerLine.provideDimension(this);
            ArrayList<ArrayList<Text>> textLines = new ArrayList<ArrayList<Text>>();
            String[] words = this.text.split(SPLIT_REGEX);
            String lastLine = "";
            String lineBuilder = "";

            int i = 0;
            int count = 0;
            // Each word is tried appended to the current line. If the line still fits, the word is
            // kept and i advances; otherwise the current line is flushed and the same word is
            // retried on an empty line. For width 100 with each word plus its space 40 wide, "aa
            // bb cc" gives the lines "aa bb " and "cc ".
            while(true)  {
                if(i >= words.length)  {
                    lastLine = lineBuilder;
                    break;
                }
                String word = words[i];
                String testLine = lineBuilder + word + " ";
                ArrayList<ArrayList<Text>> testText = new ArrayList<ArrayList<Text>>();
                ArrayList<Text> innerText = new ArrayList<Text>();
                innerText.add(new Text(testLine,this.style));
                testText.add(innerText);
                // Measured as one line of one styled run at the truncated line height; lines keep
                // their trailing space, so it counts toward the width.
                float lineWidth = this.textProvider.determineTextWidth(testText,heightPerline);

                if(lineWidth > width)  {
                    ArrayList<Text> lineText = new ArrayList<Text>();
                    lineText.add(new Text(lineBuilder,this.style));
                    textLines.add(lineText);

                    // A single word is wider than the panel, stop wrapping
                    if(count == 0)  {
                        // The flushed line is empty and lastLine stays empty, so this word and
                        // every later one are left out of the result.
                        break;
                    }

                    // Start a new line and retry the same word
                    lineBuilder = "";
                    count = 0;
                }else  {
                    lineBuilder = testLine;
                    count++;
                    i++;
                }
            }
            // Empty when no words were collected for the final line, as after the oversized-word
            // break.
            if(!lastLine.isEmpty())  {
                ArrayList<Text> lineText = new ArrayList<Text>();
                lineText.add(new Text(lastLine,this.style));
                textLines.add(lineText);
            }

            this.textElement.setText(textLines);
            // Height is the line count times the truncated line height, for example 3 lines of 18
            // give 54. It is cached so the panel's height provider returns it when super
            // recalculates sizes.
            this.textElement.getHeight().setValue(heightPerline * textLines.size());
            this.calculatedHeight = this.textElement.getHeight().getValue();
        }
        return super.onRecalculateSizes(view);
    }

}
