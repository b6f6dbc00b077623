/*
 * Shows a description label and two image buttons that both start an automatic sign-in through the
 * account service. The buttons differ only in the value passed to setLoginType before
 * attemptAutoLogin: false for the sign-in button and true for the local-login button. A loader
 * dialog covers the asynchronous call; a true result opens the main screen, false opens the link
 * screen, and any error goes to uiContext.onError. Both button textures and the shared width ratio
 * come from the account service.
 */
package com.jalrilin.kd.client.ui.screen.main;

import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.screen.Screen;
import com.jalrilin.kd.client.ui.screen.ScreenState;
import com.jalrilin.kd.client.ui.screen.Screens;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.ui.UIButton;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextStyle;

import org.lwjgl.util.vector.Vector3f;

/**
 * Basic scene that signs the user in using the current client service.
 * 
 */
public class PlatformSignInScreen extends Screen {

  public PlatformSignInScreen(){
    super("signin", true, 0F);
    setMenuFactionOverride(0);
  }

  @Override
  public ScreenState createState(){

    return new PlatformSignInScreenState();
  }

  private class PlatformSignInScreenState extends ScreenState {

    @Override
    public void initialise(ClientServices services, GraphicsContext context, UIContext uiContext, UIPanel background, UIFlowLayout backgroundLayout, String... args) throws Exception{

      // Screen layout
      UIFlowLayout layout = new UIFlowLayout(0, 3, 3);
      UIPanel contentPanel = new UIPanel(layout);
      background.addComponent(contentPanel);

      // Inner content panel
      UIFlowLayout signinLayout = new UIFlowLayout(1, 3, 3);
      UIPanel signinPanel = new UIPanel(signinLayout);
      contentPanel.addComponent(signinPanel);

      // Add the button that starts the sign in process
      Texture signinTexture = services.getAccountService().getSigninButtonTexture();
      
      // The same texture is passed twice, and the zero-factor size given here is replaced by the
      // width and height providers set after construction.
      UIButton signinButton = new UIButton(signinTexture, signinTexture, new FactorDimensionProvider(context.getEngine(), 3, 0.0F, 0.0F), new Runnable() {

        @Override
        public void run() {

          try{
            UIDialog loader = uiContext.getTheme().createLoaderDialog();
            // The inner catch removes the loader when setLoginType or attemptAutoLogin throws
            // synchronously, then rethrows so the outer catch still reports the error.
            try{
              services.getAccountService().setLoginType(false);
              services.getAccountService().attemptAutoLogin(new Callback<Boolean>() {

                @Override
                public void onSuccess(Boolean loggedIn) {

                  loader.remove();
                  // A successful call can still return false; that case opens LINK instead of
                  // being treated as an error.
                  if(loggedIn){

                    uiContext.getNavigator().navigate(Screens.MAIN);
                  }
                  else{

                    uiContext.getNavigator().navigate(Screens.LINK);
                  }
                }

                @Override
                public void onFailure(Exception ex) {

                  loader.remove();
                  uiContext.onError(ex);
                }
              
              });
            }
            catch(Exception ex){
              loader.remove();
              throw ex;
            }
          }
          catch(Exception ex){
            uiContext.onError(ex);
          }
        }
        
      });
      // Width uses the service's ratio as a factor with no source element given, while height
      // comes from the engine: 0.17 on small physical screens, 0.07 otherwise.
      signinButton.getWidth().setProvider(new FactorDimensionProvider(3, services.getAccountService().getSigninButtonWidthRatio(), 0.0F));
      signinButton.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.17F : 0.07F, 0.0F));
      signinButton.setCursorType(1);
      
      Texture localLoginTexture = services.getAccountService().getLocalLoginButtonTexture();
      UIButton localLoginButton = new UIButton(localLoginTexture, localLoginTexture, new FactorDimensionProvider(context.getEngine(), 3, 0.0F, 0.0F), new Runnable() {

        @Override
        public void run() {

          try{
            UIDialog loader = uiContext.getTheme().createLoaderDialog();
            try{
              // The only difference from the sign-in button: true is set as the login type before
              // the same auto-login call and navigation.
              services.getAccountService().setLoginType(true);
              services.getAccountService().attemptAutoLogin(new Callback<Boolean>() {

                @Override
                public void onSuccess(Boolean loggedIn) {

                  loader.remove();
                  if(loggedIn){

                    uiContext.getNavigator().navigate(Screens.MAIN);
                  }
                  else{

                    uiContext.getNavigator().navigate(Screens.LINK);
                  }
                }

                @Override
                public void onFailure(Exception ex) {

                  loader.remove();
                  uiContext.onError(ex);
                }
              
              });
            }
            catch(Exception ex){
              loader.remove();
              throw ex;
            }
          }
          catch(Exception ex){
            uiContext.onError(ex);
          }
        }
        
      });
      localLoginButton.getWidth().setProvider(new FactorDimensionProvider(3, services.getAccountService().getSigninButtonWidthRatio(), 0.0F));
      localLoginButton.getHeight().setProvider(new FactorDimensionProvider(context.getEngine(), 3, uiContext.isSmallPhysicalScreen() ? 0.17F : 0.07F, 0.0F));
      localLoginButton.setCursorType(1);
      
      // Add the label for the button
      TextStyle labelStyle = new TextStyle(uiContext.getTheme().getLabelTextStyle());
      // The label uses a new style built from the theme's label style, given a black outline at
      // 0.07 per line pixel.
      labelStyle.setOutlineColor(new Vector3f(0F, 0F, 0F));
      labelStyle.setOutlinePerLinePixel(0.07D);
      // The description text is looked up by key in the string provider; the label scale is 3 on
      // small physical screens and 2.2 otherwise.
      signinPanel.addElement(uiContext.getTheme().createLabel("label-signin-description", uiContext.getStringProvider().getString("menu_string__136"), true, labelStyle, uiContext.isSmallPhysicalScreen() ? 3F : 2.2F));
      // Both spacers take their size from the local-login button, 0.4 above the sign-in button and
      // 0.3 between the two buttons, so the gaps track that button's size.
      signinPanel.addComponent(new UIPadding(new FactorDimensionProvider(localLoginButton, 3, 0.4F, 0.0F)));
      signinPanel.addComponent(signinButton);
      signinPanel.addComponent(new UIPadding(new FactorDimensionProvider(localLoginButton, 3, 0.3F, 0.0F)));
      signinPanel.addComponent(localLoginButton);
    }

    @Override
    public void dispose(){

    }
  }
}
