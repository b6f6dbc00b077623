/*
 * Serves localized strings by key, and font names and sizes by role key, from maps passed in at
 * construction. Lookups never return null for a missing key: strings fall back to an empty string,
 * font names to "Overlock", and sizes to 1.0. resetTo swaps in another provider's locale and data,
 * so holders of this instance see the change without a new object.
 */
package com.jalrilin.kd.client.ui;

import com.jalrilin.infinity.Attributes;

import java.util.HashMap;

public class StringProvider
{
    public static final String FONT__HEADING = "heading";
    public static final String FONT__DENSE = "dense";
    public static final String FONT__LABEL = "label";
    public static final String FONT__FIELD = "field";
    public static final String FONT__NUMBER = "number";
    
    private String locale;
    private HashMap<String,String> strings;
    private Attributes<String> fontNames;
    private Attributes<Float> fontSizes;
    
    
    public StringProvider(String locale, HashMap<String,String> strings, Attributes<String> fontNames, Attributes<Float> fontSizes)
    {
        this.locale = locale;
        this.strings = strings;
        this.fontNames = fontNames;
        this.fontSizes = fontSizes;
    }
    
    /**
     * Copies the references, not the contents, so this provider and the source then share the same
     * maps, and a later change to one shows in both.
     */
    public void resetTo(StringProvider stringProvider)
    {
        this.locale = stringProvider.getLocale();
        this.strings = stringProvider.strings;
        this.fontNames = stringProvider.fontNames;
        this.fontSizes = stringProvider.fontSizes;
    }
    
    public String getLocale()
    {
        return locale;
    }
    
    /**
     * A missing key and a key stored with a null value both give "".
     */
    public String getString(String key)
    {
        String string = strings.get(key);
        if(string == null) return "";
        
        // The ## sequence marks a line break
        return string.replace(" ## ", "\n").replace("##", "\n");
    }
    
    public String getFontName(String key)
    {
        return fontNames.getValue(key, "Overlock");
    }
    
    public String getHeadingFontName()
    {
        return getFontName(FONT__HEADING);
    }
    
    public String getDenseFontName()
    {
        return getFontName(FONT__DENSE);
    }
    
    public String getLabelFontName()
    {
        return getFontName(FONT__LABEL);
    }
    
    public String getFieldFontName()
    {
        return getFontName(FONT__FIELD);
    }
    
    public String getNumberFontName()
    {
        return getFontName(FONT__NUMBER);
    }
    
    /**
     * Passes 1.0f as the fallback, so a key with no size configured yields 1.0.
     */
    public float getFontSize(String key)
    {
        return fontSizes.getValue(key, 1.0f);
    }
}
