/*
 * Holds per-platform UI state and hooks shared by screens: device traits fixed at construction,
 * settings, navigator, cursor, text field handler and strings, plus a current theme and a map of
 * themes by faction. Subclasses supply dialogs, action queues, logging, focus, URL opening and the
 * callbacks for errors, match end and exiting the game. The theme and faction themes are not
 * constructor arguments. They stay null until setTheme and setFactionThemes are called, so those
 * setters must run before the matching getters are used.
 */
package com.jalrilin.kd.client.ui;

import com.jalrilin.kd.client.ActionQueue;
import com.jalrilin.kd.client.ui.screen.ScreenNavigator;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.cursor.UICursor;
import com.jalrilin.photon.ui.text.UITextField;

import java.util.HashMap;

public abstract class UIContext
{
    /**
     * Null until setFactionThemes is called.
     */
    private HashMap<Integer, Theme> factionThemes;
    /**
     * Null until setTheme is called.
     */
    private Theme theme;
    private boolean smallPhysicalScreen;
    private boolean touchScreen;
    private boolean accountDeletionSupported;
    private ScreenNavigator navigator;
    private UISettings settings;
    private RegexProvider regexProvider;
    private UICursor cursor;
    private TextFieldHandler textFieldHandler;
    private StringProvider stringProvider;
    
    
    public UIContext(boolean smallPhysicalScreen, boolean touchScreen, boolean accountDeletionSupported, ScreenNavigator navigator, UISettings settings, RegexProvider regexProvider, UICursor cursor, TextFieldHandler textFieldHandler, StringProvider stringProvider)
    {
        super();
        this.smallPhysicalScreen = smallPhysicalScreen;
        this.touchScreen = touchScreen;
        this.accountDeletionSupported = accountDeletionSupported;
        this.navigator = navigator;
        this.settings = settings;
        this.regexProvider = regexProvider;
        this.cursor = cursor;
        this.textFieldHandler = textFieldHandler;
        this.stringProvider = stringProvider;
    }
    
    public abstract ActionQueue createActionQueue();
    
    public abstract UIDialog createDialog();
    
    /**
     * The overload with no arguments leaves the closeable behaviour to the subclass.
     */
    public abstract UIDialog createDialog(boolean closeable);
    
    public abstract void removeAllDialogs();
    
    public abstract void log(String message);
    
    public abstract void focusComponent(UIComponent component);
    
    public abstract void openUrl(String url);
    
    /**
     * won is true when the local player won the match.
     */
    public abstract void onMatchEnded(boolean won);
    
    public abstract void onError(Exception e);
    
    public abstract void onExitGame();
    
    /* Getters/Setters */
    
    public void setFactionThemes(HashMap<Integer, Theme> factionThemes)
    {
        this.factionThemes = factionThemes;
    }
    
    public boolean isSmallPhysicalScreen()
    {
        return smallPhysicalScreen;
    }
    
    public boolean isTouchScreen()
    {
        return touchScreen;
    }
    
    public boolean isAccountDeletionSupported()
    {
        return accountDeletionSupported;
    }
    
    public ScreenNavigator getNavigator()
    {
        return navigator;
    }
    
    public RegexProvider getRegexProvider()
    {
        return regexProvider;
    }
    
    public Theme getTheme()
    {
        return theme;
    }
    
    public void setTheme(Theme theme)
    {
        this.theme = theme;
    }
    
    /**
     * Throws NullPointerException if called before setFactionThemes; once the map is set, a
     * faction with no entry gives null.
     */
    public Theme getFactionTheme(int faction)
    {
        return factionThemes.get(faction);
    }
    
    public UICursor getCursor()
    {
        return cursor;
    }
    
    public TextFieldHandler getTextFieldHandler()
    {
        return textFieldHandler;
    }
    
    public UISettings getSettings()
    {
        return settings;
    }
    
    public StringProvider getStringProvider()
    {
        return stringProvider;
    }
    
    
    /**
     * Notified when a text field gains or loses selection, so a platform can react, for example by
     * showing or hiding an on-screen keyboard.
     */
    public static interface TextFieldHandler
    {
        void onTextFieldSelected(UITextField textField);
        
        void onTextFieldDeselected(UITextField textField);
    }
}
