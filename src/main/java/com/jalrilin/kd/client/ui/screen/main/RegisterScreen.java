/*
 * Presents a registration form for email, password, password confirmation and game alias, and
 * validates it on the client before calling the account service. The Confirm listener checks each
 * value in turn and throws an Exception with a user-facing message at the first failure; the
 * single catch passes it to uiContext.onError, so no loader is shown and no request is made. When
 * every check passes, registerWithEmailPassword is called with the fixed language code under a
 * loader dialog; success returns to the login screen rather than logging in, and failure reports
 * the error. Cancel also returns to login.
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

/**
 * Default register screen that allows a user to input a new email,
 * alias and password.
 * 
 */
public class RegisterScreen extends Screen {

  public RegisterScreen(){
    super("register", true, -1F);
    setMenuFactionOverride(0);
  }

  @Override
  public ScreenState createState(){

    return new RegisterScreenState();
  }

  private class RegisterScreenState extends ScreenState {

    /**
     * Set to "EN" at the start of every initialise and not changed anywhere in this state, so each
     * registration sends that code.
     */
    private String selectedLanguage;

    @Override
    public void initialise(ClientServices services, GraphicsContext context, UIContext uiContext, UIPanel background, UIFlowLayout backgroundLayout, String... args) throws Exception{

      // Default to English
      selectedLanguage = "EN";

      // Screen layout
      UIFlowLayout layout = new UIFlowLayout(1, 3, 3);
      UIPanel contentPanel = new UIPanel(layout);
      background.addComponent(contentPanel);

      // Top padding
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.05F, 0.0F)));

      // Add email, password, confirm and alias input fields
      final Pair<UIPanel,UITextField> emailPair = uiContext.getTheme().createDecoratedTextField("Enter Email Address", uiContext.getTheme().getTextFieldStyle(), "email", "", "");
      final UITextField emailField = emailPair.getValue();

      final Pair<UIPanel,UITextField> passwordPair = uiContext.getTheme().createDecoratedTextField("Enter Password", uiContext.getTheme().getTextFieldStyle(), "password", "", "");
      final UITextField passwordField = passwordPair.getValue();
      passwordField.setMasked(true);

      final Pair<UIPanel,UITextField> confirmPair = uiContext.getTheme().createDecoratedTextField("Confirm Password", uiContext.getTheme().getTextFieldStyle(), "confirm-password", "", "");
      final UITextField confirmPasswordField = confirmPair.getValue();
      confirmPasswordField.setMasked(true);

      final Pair<UIPanel,UITextField> aliasPair = uiContext.getTheme().createDecoratedTextField("Enter Game Alias", uiContext.getTheme().getTextFieldStyle(), "alias", "", "");
      final UITextField aliasField = aliasPair.getValue();
      // The 17-character cap on the field matches the upper bound that the Confirm check applies
      // to the trimmed alias.
      aliasField.setMaxCharacters(17);

      // Add the labels for the text fields
      float scale = uiContext.isSmallPhysicalScreen() ? 1.5F : 1.0F;
      // Each label is 0.03 of the engine high, or 0.045 on small physical screens; labels sit
      // 0.008 of the engine above their field, and field groups are separated by 0.02 of the
      // content panel.
      TextElement emailLabel = uiContext.getTheme().createLabel("label-email", "Enter Email Address", true);
      emailLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, scale * 0.03F, 0.0F));
      contentPanel.addElement(emailLabel);
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.008F, 0.0F)));
      contentPanel.addComponent(emailPair.getKey());
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.02F, 0.0F)));
      TextElement passwordLabel = uiContext.getTheme().createLabel("label-password", "Enter Password", true);
      passwordLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, scale * 0.03F, 0.0F));
      contentPanel.addElement(passwordLabel);
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.008F, 0.0F)));
      contentPanel.addComponent(passwordPair.getKey());
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.02F, 0.0F)));
      TextElement confirmLabel = uiContext.getTheme().createLabel("label-confirm", "Confirm Password", true);
      confirmLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, scale * 0.03F, 0.0F));
      contentPanel.addElement(confirmLabel);
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.008F, 0.0F)));
      contentPanel.addComponent(confirmPair.getKey());
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.02F, 0.0F)));
      TextElement aliasLabel = uiContext.getTheme().createLabel("label-alias", "Enter Game Alias", true);
      aliasLabel.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, scale * 0.03F, 0.0F));
      contentPanel.addElement(aliasLabel);
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(context.getEngine(), 3, 0.008F, 0.0F)));
      contentPanel.addComponent(aliasPair.getKey());
      // A larger 0.07 gap separates the last field from the Confirm button.
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.07F, 0.0F)));
      contentPanel.addComponent(uiContext.getTheme().createMenuButton("register", "Confirm", new Runnable() {

        @Override
        public void run() {

          try{

            // Get the text fields and check all values are all valid
            String email = emailField.getText().trim();
            if(!email.contains("@")){

              throw new Exception("Invalid email address.");
            }
            if(email.length() < 5){

              throw new Exception("Invalid email address.");
            }
            // The password is not trimmed: it needs 8 or more characters as typed and must equal
            // the confirmation exactly, spaces included.
            String password = passwordField.getText();
            if(password.length() < 8){

              throw new Exception("Password must be at least 8 characters long.");
            }
            if(!password.equals(confirmPasswordField.getText())){

              throw new Exception("Passwords do not match.");
            }
            // The trimmed alias must be 3 to 17 characters of ASCII letters and digits only, so
            // "Ab1" passes, "ab" is too short, and "ab c1" or "ab_c1" fail the pattern.
            String alias = aliasField.getText().trim();
            if(alias.length() < 3){

              throw new Exception("Alias must be at least 3 characters long.");
            }
            if(alias.length() > 17){

              throw new Exception("Alias must be under 18 characters long.");
            }
            // Alphanumeric only
            if(!alias.matches("[a-zA-Z0-9]+")){

              throw new Exception("Alias cannot contain spaces or special characters.");
            }

            // Try to register with the registration service now all checks are complete
            UIDialog loader = uiContext.getTheme().createLoaderDialog();
            // The loader is created only after every check has passed, so a validation failure
            // never opens a dialog.
            services.getAccountService().registerWithEmailPassword(email, password, alias, selectedLanguage, new Callback<Void>() {

              @Override
              public void onSuccess(Void result) {

                loader.remove();
                // Success does not sign the user in; it returns to the login screen so they can
                // log in with the new credentials.
                uiContext.getNavigator().navigate(Screens.LOGIN);
              }

              @Override
              public void onFailure(Exception ex) {

                loader.remove();
                uiContext.onError(ex);
              }

            });

          }
          catch(Exception ex){

            // Validation messages and any exception thrown while starting the request both end
            // here and are shown through uiContext.onError.
            uiContext.onError(ex);
          }
        }
      }));

      UIButton cancelButton = uiContext.getTheme().createMenuButton("cancel", "Cancel", new Runnable() {

        @Override
        public void run() {

          uiContext.getNavigator().navigate(Screens.LOGIN);
        }
      });
      contentPanel.addComponent(new UIPadding(new FactorDimensionProvider(contentPanel, 3, 0.01F, 0.0F)));
      contentPanel.addComponent(cancelButton);
      
      // Focus starts on the email field, the first field in the form.
      uiContext.focusComponent(emailPair.getValue());
    }

    @Override
    public void dispose(){

    }
  }
}
