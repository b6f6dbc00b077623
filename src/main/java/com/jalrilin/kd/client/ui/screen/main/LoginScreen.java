/*
 * Builds the email-and-password login screen and wires its buttons to the account service. Each
 * time a state is created, initialise lays out labelled email and password fields, two linked
 * checkboxes, the log-in button and a corner panel holding exit, reset-password and register
 * buttons plus a version label. The account service's last used email pre-fills the email field,
 * pre-ticks "Remember me" and decides which field gets focus. Log-in and reset requests are
 * asynchronous: a loader dialog is shown first, and each callback removes it before navigating on
 * success or passing the exception to uiContext.onError on failure.
 */
package com.jalrilin.kd.client.ui.screen.main;

import com.jalrilin.infinity.Pair;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.Theme;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.photon.dimension.DimensionProvider;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.dimension.SumDimensionProvider;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UICheckBox;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.UITextField;

/**
 * Default login screen that allows a user to input their email and
 * password.
 *
 */
public class LoginScreen extends Screen {

  public LoginScreen(){
    super("login", true, 0F);
    setMenuFactionOverride(0);
  }

  @Override
  public ScreenState createState(){

    return new LoginScreenState();
  }

  /**
   * Per-display state that keeps the log-in and register buttons as fields; every other widget
   * lives only in initialise's locals and in the listeners that capture them.
   */
  private class LoginScreenState extends ScreenState {

    private UIButton loginButton;
    private UIButton registerButton;

    @Override
    public void initialise(ClientServices services, GraphicsContext context, UIContext uiContext, UIPanel background, UIFlowLayout backgroundLayout, String... args) throws Exception{

      // Text scale for small physical screens; label heights multiply it in, so a 0.03 height
      // factor becomes 0.045 there, and the two checkbox labels receive 1.5 directly.
      float scale = uiContext.isSmallPhysicalScreen() ? 1.5F : 1.0F;

      // Screen layout
      UIFlowLayout layout = new UIFlowLayout(1, 3, 3);
      UIPanel contentPanel = new UIPanel(layout);
      background.addComponent(contentPanel);

      // Top spacer sized from the content panel itself with factor 0.2, pushing the form down
      // before the first label.
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.2F, 0.0F)));

      // Add email and password text fields
      final Pair<UIPanel,UITextField> emailPair = uiContext.getTheme().createDecoratedTextField("Enter Email Address", uiContext.getTheme().getTextFieldStyle(), "email", services.getAccountService().getLastAccountEmail() == null ? "" : services.getAccountService().getLastAccountEmail(), "");
      // A null last email is replaced by an empty string as the initial text; the same email also
      // drives the remember box and the focus choice at the end.
      final UITextField emailField = emailPair.getValue();

      final Pair<UIPanel,UITextField> passwordPair = uiContext.getTheme().createDecoratedTextField("Enter Password", uiContext.getTheme().getTextFieldStyle(), "password", "", "");
      final UITextField passwordField = passwordPair.getValue();
      // Masking is applied to the inner field held as the pair's value, while the pair's key is
      // the decorated panel that is actually added to the layout.
      passwordField.setMasked(true);

      // Add the labels for the text fields
      TextElement emailLabel = uiContext.getTheme().createLabel("label-email", "Enter Email Address", true);
      emailLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, scale * 0.03F, 0.0F));
      contentPanel.addElement(emailLabel);
      // Label-to-field gaps use 0.008 of the engine, while the gap between the email field and the
      // password label is larger at 0.035.
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.008F, 0.0F)));
      contentPanel.addComponent(emailPair.getKey());
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.035F, 0.0F)));
      TextElement passwordLabel = uiContext.getTheme().createLabel("label-password", "Enter Password", true);
      passwordLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, scale * 0.03F, 0.0F));
      contentPanel.addElement(passwordLabel);
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.008F, 0.0F)));

      contentPanel.addComponent(passwordPair.getKey());

      // Stay logged in checkbox
      final UICheckBox stayLoggedInBox = uiContext.getTheme().createCheckBox(false);
      
      // Remember me checkbox
      final UICheckBox rememberBox = uiContext.getTheme().createCheckBox(services.getAccountService().getLastAccountEmail() != null && !services.getAccountService().getLastAccountEmail().isEmpty());
      // Stay-logged-in always starts unticked, whereas remember is pre-ticked only when a
      // non-null, non-empty last email exists; unticking remember also unticks stay-logged-in, so
      // that pair cannot be left as stay on with remember off through this path.
      rememberBox.setOnCleared(new Runnable() {
        
        @Override
        public void run() {
          // Can't stay logged in without remembering
          stayLoggedInBox.setChecked(false);
        }
      });
      
      UIPanel rememberPanel = new UIPanel(new UIFlowLayout(0, 0, 3));
      // Both row heights follow the remember box with factor 1.0, so the two rows match even
      // though the second row holds the other checkbox.
      rememberPanel.getHeight().setProvider(new FactorDimensionProvider(rememberBox, 3, 1.0F, 0.0F));
      rememberPanel.addComponent(rememberBox);
      rememberPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.01F, 0.0F)));
      rememberPanel.addElement(uiContext.getTheme().createLabel("remember-check", "Remember me", false, scale));
      
      UIPanel stayLoggedInPanel = new UIPanel(new UIFlowLayout(0, 0, 3));
      stayLoggedInPanel.getHeight().setProvider(new FactorDimensionProvider(rememberBox, 3, 1.0F, 0.0F));
      stayLoggedInPanel.addComponent(stayLoggedInBox);
      stayLoggedInPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.01F, 0.0F)));
      stayLoggedInPanel.addElement(uiContext.getTheme().createLabel("stay-logged-in-check", "Keep me logged in", false, scale));
      
      // Stacks the two rows; its width is set to 0.2 of the engine dimension, independent of its
      // contents.
      UIPanel checkPanel = new UIPanel(new UIFlowLayout(1, 0, 0));
      checkPanel.getWidth().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.2F, 0.0F));
      checkPanel.addComponent(rememberPanel);
      checkPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.01F, 0.0F)));
      checkPanel.addComponent(stayLoggedInPanel);
      
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.03F, 0.0F)));
      contentPanel.addComponent(checkPanel);
      // Space above the log-in button grows from 0.15 to 0.2 on small physical screens.
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, uiContext.isSmallPhysicalScreen() ? 0.2F : 0.15F, 0.0F)));

      // Add the main login button
      final Theme theme = uiContext.getTheme();

      loginButton = theme.createMenuButton("login", "Log in", new Runnable() {

        @Override
        public void run() {
          // A failure to play the click sound is swallowed so that it cannot stop the login
          // attempt.
          try{
            services.getAudioService().playSound("effect_menu_click");
          }
          catch(Exception ex){}
          try{
            // The loader appears before the request and is removed in both callbacks; success
            // opens the main screen, while failure reports the exception and leaves the form as it
            // was.
            final UIDialog loader = uiContext.getTheme().createLoaderDialog();
            
            // The email is trimmed but the password is sent exactly as typed, so its leading or
            // trailing spaces count; both checkbox states are read at click time.
            services.getAccountService().loginWithEmailPassword(emailField.getText().trim(), passwordField.getText(), rememberBox.isChecked(), stayLoggedInBox.isChecked(), new Callback<Void>() {

              @Override
              public void onSuccess(Void result) {

                loader.remove();
                uiContext.getNavigator().navigate(Screens.MAIN);
              }

              @Override
              public void onFailure(Exception ex) {

                loader.remove();
                uiContext.onError(ex);
              }
            });
          }
          catch(Exception ex){
            // Reports exceptions thrown while creating the loader or starting the request.
            uiContext.onError(ex);
          }
        }
      });
      contentPanel.addComponent(loginButton);

      // Panel for the corner buttons and the version number label
      UIPanel versionPanel = new UIPanel();
      // The corner panel is created without a layout; each child gets explicit X and Y providers
      // below.
      contentPanel.addComponent(versionPanel);

      // Exit button
      UIButton exitButton = uiContext.getTheme().createMenuButton("exit", "Exit Game", new Runnable() {

        @Override
        public void run() {

          uiContext.onExitGame();
        }
      });
      exitButton.getX().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F));
      exitButton.getY().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F));
      versionPanel.addComponent(exitButton);

      // Reset button
      UIButton resetButton = uiContext.getTheme().createMenuButton("register", "Reset Password", new Runnable() {

        @Override
        public void run() {

          // An empty or whitespace-only email is rejected before any loader appears, so no request
          // is sent.
          if(emailField.getText().trim().isEmpty()){

            uiContext.onError(new Exception("Enter your email address to reset your password."));
            return;
          }

          try{
            final UIDialog loader = uiContext.getTheme().createLoaderDialog();

            services.getAccountService().generateResetPasswordCode(emailField.getText().trim(), new Callback<Void>() {

              @Override
              public void onSuccess(Void result) {

                loader.remove();
                // The trimmed email is passed as a navigation argument, read from the field again
                // when the success reply arrives.
                uiContext.getNavigator().navigate(Screens.RESET_PASSWORD, emailField.getText().trim());
              }

              @Override
              public void onFailure(Exception ex) {

                loader.remove();
                uiContext.onError(ex);
              }
            });
          }
          catch(Exception ex){
            uiContext.onError(ex);
          }
        }
      });
      resetButton.getX().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F));
      // Exit, reset and register share the same X and the engine-based 0.02 Y offset; their Y
      // differs only in the second term, absent for exit, factor 1.0 here and 2.0 for register,
      // giving the three buttons distinct heights.
      resetButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{ new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F), new FactorDimensionProvider(3, 1.0F, 0.0F) }));
      versionPanel.addComponent(resetButton);

      // Final registration scene redirect button
      registerButton = uiContext.getTheme().createMenuButton("register", "Register", new Runnable() {

        @Override
        public void run() {

          uiContext.getNavigator().navigate(Screens.REGISTER);
        }
      });
      registerButton.getX().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F));
      registerButton.getY().setProvider(new SumDimensionProvider(new DimensionProvider[]{ new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F), new FactorDimensionProvider(3, 2.0F, 0.0F) }));
      versionPanel.addComponent(registerButton);

      TextElement versionLabel = uiContext.getTheme().createLabel("ui-label-game-version", "v0.14", false);
      // X is the sum of 0.99 of the engine dimension and a -1.0 factor term; this is the only
      // place on the screen that passes 2 rather than 3 as that argument.
      versionLabel.getX().setProvider(new SumDimensionProvider(new DimensionProvider[]{ new FactorDimensionProvider(context.getEngine(), 2, 0.99F, 0.0F), new FactorDimensionProvider(2, -1.0F, 0.0F) }));
      versionLabel.getY().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.01F, 0.0F));
      versionLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, 0.02F, 0.0F));
      versionPanel.addElement(versionLabel);
      
      // Focus goes to the email field when there is no last email or the field is empty, otherwise
      // to the password field, so a returning user can type the password straight away.
      uiContext.focusComponent(services.getAccountService().getLastAccountEmail() == null || emailField.getText().isEmpty() ? emailField : passwordField);
    }

    @Override
    public void dispose(){

    }
  }
}
