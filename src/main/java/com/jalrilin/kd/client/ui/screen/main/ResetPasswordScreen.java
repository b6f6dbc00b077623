/*
 * Builds a password-reset form with email, reset code, new password and confirmation fields, and
 * hands them to the account service when Confirm is pressed. The screen's createState supplies a
 * new inner state object, and its initialise method lays out the labels, fields, padding and
 * buttons inside one content panel. Pressing Confirm first checks the input locally; only valid
 * input reaches the service, and a loader dialog is shown while that call is outstanding. A
 * successful reset and the Cancel button both lead to the login screen, while validation errors
 * and service failures both go to the UI context's error handler.
 */
package com.jalrilin.kd.client.ui.screen.main;

import com.jalrilin.infinity.Pair;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.UITextField;

public class ResetPasswordScreen extends Screen
{   
    public ResetPasswordScreen( )
    {
        super( "reset-password" , true , -1 );
        
        setMenuFactionOverride( 0 );
    }
    
    @Override
    public ScreenState createState( )
    {
        // Each call returns a new state, so every display of this screen gets its own set of
        // widgets and button handlers.
        return new ResetPasswordScreenState( );
    }
    
    /**
     * Holds no fields of its own: every widget is a local in initialise, and the button runnables
     * capture them as effectively final locals.
     */
    private class ResetPasswordScreenState extends ScreenState
    {
        public ResetPasswordScreenState( )
        {
        }
        
        @Override
        public void initialise( ClientServices services , GraphicsContext context , UIContext uiContext , UIPanel panel , UIFlowLayout layout , String... arguments ) throws Exception
        {
            // Create content layout
            UIFlowLayout contentLayout = new UIFlowLayout( 1 , 3 , 3 );
            
            // Create content panel
            UIPanel contentPanel = new UIPanel( contentLayout );
            // Every later component is added to this panel, so the order of the addComponent and
            // addElement calls below is the top-to-bottom order on screen.
            panel.addComponent( contentPanel );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( contentPanel , 3 , 0.05f , 0 ) ) );
            
            // Only the four label heights use this scale, so on a small physical screen their
            // factor grows from 0.03 to 0.045 while the padding factors stay the same.
            float scale = 1.0f;
            if( uiContext.isSmallPhysicalScreen( ) )
            {
                scale = 1.5f;
            }
            
            // Dialog items
            Pair<UIPanel,UITextField> email = uiContext.getTheme( ).createDecoratedTextField( "Enter Email Address" , uiContext.getTheme( ).getTextFieldStyle( ) , "email" , arguments.length > 0 ? arguments[0] : services.getAccountService( ).getLastAccountEmail( ) == null ? "" : services.getAccountService( ).getLastAccountEmail( ) , "" );
            // The email field's starting text comes from the nested ternary above: the first
            // screen argument if there is one, otherwise the account service's last account email,
            // or an empty string when that is null. With no arguments and no stored email, the
            // field starts empty.
            final UITextField emailField = email.getValue( );
            
            Pair<UIPanel,UITextField> code = uiContext.getTheme( ).createDecoratedTextField( "Enter Reset Code" , uiContext.getTheme( ).getTextFieldStyle( ) , "code" , "" , "" );
            final UITextField codeField = code.getValue( );
            
            Pair<UIPanel,UITextField> password = uiContext.getTheme( ).createDecoratedTextField( "Enter New Password" , uiContext.getTheme( ).getTextFieldStyle( ) , "password" , "" , "" );
            final UITextField passwordField = password.getValue( );
            // Only the two password fields are masked; the reset code field shows its text
            // plainly.
            passwordField.setMasked( true );
            
            Pair<UIPanel,UITextField> confirmPassword = uiContext.getTheme( ).createDecoratedTextField( "Confirm New Password" , uiContext.getTheme( ).getTextFieldStyle( ) , "confirm-password" , "" , "" );
            final UITextField confirmPasswordField = confirmPassword.getValue( );
            confirmPasswordField.setMasked( true );
            
            // Dialog email label
            TextElement emailEntry = uiContext.getTheme( ).createLabel( "label-email" , "Enter Email Address" , true );
            // Label heights and the small 0.008 gap under each label are sized from the engine,
            // while the 0.02 gaps between field groups are sized from contentPanel.
            emailEntry.getHeight( ).setProvider( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.03f * scale , 0 ) );
            contentPanel.addElement( emailEntry );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.008f , 0 ) ) );
            
            // Dialog email field
            contentPanel.addComponent( email.getKey( ) );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( contentPanel , 3 , 0.02f , 0 ) ) );
            
            // Dialog code label
            TextElement codeEntry = uiContext.getTheme( ).createLabel( "label-code" , "Enter Reset Password Code" , true );
            codeEntry.getHeight( ).setProvider( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.03f * scale , 0 ) );
            contentPanel.addElement( codeEntry );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.008f , 0 ) ) );
            
            // Dialog resetCode field
            contentPanel.addComponent( code.getKey( ) );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( contentPanel , 3 , 0.02f , 0 ) ) );
            
            // Dialog password label
            TextElement passwordEntry = uiContext.getTheme( ).createLabel( "label-password" , "Enter Password" , true );
            passwordEntry.getHeight( ).setProvider( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.03f * scale , 0 ) );
            contentPanel.addElement( passwordEntry );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.008f , 0 ) ) );
            
            // Dialog password field
            contentPanel.addComponent( password.getKey( ) );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( contentPanel , 3 , 0.02f , 0 ) ) );
            
            // Dialog confirm password label
            TextElement confirmPasswordEntry = uiContext.getTheme( ).createLabel( "label-confirm" , "Confirm Password" , true );
            confirmPasswordEntry.getHeight( ).setProvider( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.03f * scale , 0 ) );
            contentPanel.addElement( confirmPasswordEntry );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( context.getEngine( ) , 3 , 0.008f , 0 ) ) );
            
            // Dialog confirm password field
            contentPanel.addComponent( confirmPassword.getKey( ) );
            
            // Add padding
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( contentPanel , 3 , 0.02f , 0 ) ) );
            
            // Confirm button
            contentPanel.addComponent( uiContext.getTheme( ).createMenuButton( "confirm" , "Confirm" , new Runnable( )
            {
                @Override
                public void run( )
                {
                    // Each local check below throws a plain Exception whose message is passed to
                    // uiContext.onError by the catch at the end, so the first failing check stops
                    // the rest.
                    try
                    {
                        // Validate email
                        String email = emailField.getText( ).trim( );
                        // The email is trimmed first, then must contain "@" and be at least 5
                        // characters long. For example, "a@b" passes the first check but fails the
                        // length check, and it gets the same message.
                        if( !email.contains( "@" ) )
                        {
                            throw new Exception( "Invalid email address." );
                        }
                        if( email.length( ) < 5 )
                        {
                            throw new Exception( "Invalid email address." );
                        }
                        
                        // Validate password
                        String password = passwordField.getText( );
                        // The password is not trimmed, so leading or trailing spaces count toward
                        // the 8-character minimum and must match the confirmation exactly.
                        if( password.length( ) < 8 )
                        {
                            throw new Exception( "Password must be at least 8 characters long." );
                        }
                        if( !password.equals( confirmPasswordField.getText( ) ) )
                        {
                            throw new Exception( "Passwords do not match." );
                        }
                        
                        // The loader is created only after every check has passed, so invalid
                        // input never brings up the loading dialog.
                        final UIDialog loader = uiContext.getTheme( ).createLoaderDialog( );
                            
                        // The service receives the trimmed email, the untrimmed new password and
                        // the trimmed reset code, in that order. The reset code has no local check
                        // beyond trimming, so an empty code still reaches the service.
                        services.getAccountService( ).resetPassword( email , password , codeField.getText( ).trim( ) , new Callback<Void>( )
                        {
                            @Override
                            public void onSuccess( Void result )
                            {
                                // The loader is removed before navigating, so it is not left on
                                // screen when the login screen replaces this one.
                                loader.remove( );

                                // Navigate to login
                                uiContext.getNavigator( ).navigate( Screens.LOGIN );
                            }

                            @Override
                            public void onFailure( Exception exception )
                            {
                                // The loader is removed before the error is shown, so the form can
                                // be corrected and submitted again.
                                loader.remove( );

                                // Display error
                                uiContext.onError( exception );
                            }
                        } );
                    }
                    catch( Exception exception )
                    {
                        // This handler receives the validation exceptions thrown above and
                        // anything the resetPassword call itself throws before returning, not the
                        // failures reported later through the callback.
                        uiContext.onError( exception );
                    }
                    
                }
            } ) );
            
            // Cancel button
            UIButton cancelButton = uiContext.getTheme( ).createMenuButton( "cancel" , "Cancel" , new Runnable( )
            {
                @Override
                public void run( )
                {
                    // Navigate to login
                    uiContext.getNavigator( ).navigate( Screens.LOGIN );
                }
            } );
            // A smaller 0.01 gap, sized from contentPanel, separates Cancel from the Confirm
            // button added just above.
            contentPanel.addComponent( new UIPadding( new FactorDimensionProvider( contentPanel , 3 , 0.01f , 0 ) ) );
            contentPanel.addComponent( cancelButton );
            
            // Focus textfield
            uiContext.focusComponent( email.getValue( ) );
        }

        /**
         * Nothing is released here because the state keeps no fields, and the widgets it built
         * belong to the panel passed to initialise.
         */
        @Override
        public void dispose( )
        {
        }
    }
}
