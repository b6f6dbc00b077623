/*
 * Builds the account screen, which offers two paths: create a new account under a chosen alias, or
 * link an existing account with an id and a code. LinkScreen only supplies a LinkScreenState. Its
 * initialise method lays out two icon-and-button columns inside the supplied panel, and choosing
 * either column clears that panel and rebuilds it as a form. Each form's submit action calls the
 * account service and, on success, chains a token login before navigating to the main screen. Each
 * service failure removes the loader dialog and reports through uiContext.onError.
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
import com.jalrilin.photon.Element;
import com.jalrilin.photon.dimension.FactorDimensionProvider;
import com.jalrilin.photon.ui.UIComponent;
import com.jalrilin.photon.ui.UIDialog;
import com.jalrilin.photon.ui.UIPadding;
import com.jalrilin.photon.ui.UIPanel;
import com.jalrilin.photon.ui.layout.UIFlowLayout;
import com.jalrilin.photon.ui.text.TextElement;
import com.jalrilin.photon.ui.text.UITextField;

import org.lwjgl.util.vector.Vector2f;

public class LinkScreen extends Screen{
	
	public LinkScreen() {
		
		super("link", true, 0.0f);
		setMenuFactionOverride(0);
	}
	
	@Override
	public ScreenState createState() {
		
		// A new state is created per call, and every closure built in initialise captures that
		// call's services, contexts and panel.
		return new LinkScreenState();
	}

	private class LinkScreenState extends ScreenState{

		@Override
		public void initialise(final ClientServices services, final GraphicsContext graphicsContext, final UIContext uiContext, final UIPanel panel, final UIFlowLayout layout, String... arguments) throws Exception {
			
			// Both icons get the same sizing: height is a 0.3 factor taken through the engine, and
			// width is a 1.0 factor built without an engine reference.
			final Element newAccountElement=new Element(graphicsContext.getTextureCache().get("resources/images/ui/icon_new_account.tba"));
			newAccountElement.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.3f,0.0f));
			newAccountElement.getWidth().setProvider(new FactorDimensionProvider(3,1.0f,0.0f));
			final Element linkAccountElement=new Element(graphicsContext.getTextureCache().get("resources/images/ui/icon_link_account.tba"));
			linkAccountElement.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.3f,0.0f));
			linkAccountElement.getWidth().setProvider(new FactorDimensionProvider(3,1.0f,0.0f));
			
			// Replaces the chooser with the alias form. The panel is cleared before the try, so
			// the chooser is gone even if building the form throws; recalculateDimensions sits
			// after the catch so the layout is refreshed in either case.
			final Runnable onClickNewAccount=new Runnable() {
				@Override
				public void run() {
					
					panel.clear();
					try {
						
						// On small physical screens the middle layout argument drops from 3 to 0,
						// labels scale by 2.5 and fields by 1.5; elsewhere both scales are 1.0.
						UIFlowLayout layout=new UIFlowLayout(1,(uiContext.isSmallPhysicalScreen())?0:3,3);
						final UIPanel panel1 = new UIPanel(layout);
						panel.addComponent(panel1);
						
						float labelScale=(uiContext.isSmallPhysicalScreen())?2.5f:1.0f;
						float fieldScale=(uiContext.isSmallPhysicalScreen())?1.5f:1.0f;
						final Pair<UIPanel,UITextField> aliasPair=uiContext.getTheme().createDecoratedTextField(uiContext.getStringProvider().getString("menu_string__63"),uiContext.getTheme().getTextFieldStyle(),"alias","","",fieldScale);
						final UITextField aliasField=aliasPair.getValue();
						// The 17-character cap matches the upper length check in onRegister, which
						// still runs on the submitted text.
						aliasField.setMaxCharacters(17);
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(panel1,3,0.04f,0.0f)));
						final TextElement element = uiContext.getTheme().createLabel("label-alias", uiContext.getStringProvider().getString("menu_string__63"), true, labelScale);
						// Label height factor is labelScale times 0.03, e.g. 2.5 * 0.03 = 0.075 on
						// small screens, otherwise 0.03.
						element.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, labelScale*0.03f, 0.0f));
						panel1.addElement(element);
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.012f,0.0f)));
						panel1.addComponent(aliasPair.getKey());
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(panel1,3,0.04f,0.0f)));
						
						// Validates the trimmed alias before any service call. For example, " ab "
						// trims to "ab", whose length of 2 fails the minimum of 3, and "Bob_1"
						// fails the ASCII letters-and-digits pattern. Each failure throws an
						// exception whose message is a localized string, and the catch hands it to
						// onError before any loader dialog exists.
						final Runnable onRegister = new Runnable() {
							@Override
							public void run() {
								
								try {
									
									String alias=aliasField.getText().trim();
									
									if(alias.length()<3) {

										throw new Exception(uiContext.getStringProvider().getString("menu_string__64"));
									}
									if(alias.length()>17) {

										throw new Exception(uiContext.getStringProvider().getString("menu_string__65"));
									}
									if(!alias.matches("[a-zA-Z0-9]+")) {

										throw new Exception(uiContext.getStringProvider().getString("menu_string__66"));
									}
									
									final UIDialog loader=uiContext.getTheme().createLoaderDialog();
									// Registration is passed an empty second argument, and login
									// only starts inside its success callback. The loader is
									// removed on all three outcomes (login success, login failure,
									// registration failure), and MAIN is reached only when both
									// calls succeed.
									services.getAccountService().registerWithAuthenticationToken(alias,"",new Callback<Void>() {
										@Override
										public void onSuccess(Void result) {
											
											services.getAccountService().loginWithAuthenticationToken(new Callback<Void>() {
												@Override
												public void onSuccess(Void result) {
													
													loader.remove();
													uiContext.getNavigator().navigate(Screens.MAIN);
												}
												@Override
												public void onFailure(Exception exception) {
													
													loader.remove();
													uiContext.onError(exception);
												}
											});
										}
										@Override
										public void onFailure(Exception exception) {
											
											loader.remove();
											uiContext.onError(exception);
										}
									});
								}
								catch(Exception e) {
									
									uiContext.onError(e);
								}
							}
						};
						
						// Enter submits the form only on non-touch devices; touch users submit
						// through the register button.
						if(!uiContext.isTouchScreen()) {
							
							aliasField.addListener(new UITextField.Listener() {
								@Override
								public void onEnter(String text) {
									
									onRegister.run();
								}
							});
						}
						
						panel1.addComponent(uiContext.getTheme().createMenuButton("register",uiContext.getStringProvider().getString("menu_string__7"),onRegister));
						panel1.addComponent(uiContext.getTheme().createMenuButton("back",uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {
							@Override
							public void run() {
								
								// Sends the user to platform sign-in only when the login type is
								// local and the service requires a sign-in button; otherwise it
								// navigates to the link screen.
								if(services.getAccountService().isLocalLoginType() && services.getAccountService().requiresSigninButton()) {

									uiContext.getNavigator().navigate(Screens.PLATFORM_SIGNIN);
								}
								else {

									uiContext.getNavigator().navigate(Screens.LINK);
								}
							}
						}));
						
						if(!uiContext.isTouchScreen()) {
							
							// Focus is deferred to the next frame so it is applied after this run
							// finishes, including the recalculateDimensions call at its end.
							graphicsContext.getEngine().runNextFrame(new Runnable() {
								@Override
								public void run() {

									uiContext.focusComponent(aliasField);
								}
							});
						}
					}
					catch(Exception e) {
						
						uiContext.onError(e);
					}
					
					// Runs whether or not building the form threw, because the panel has already
					// been cleared by then.
					graphicsContext.getEngine().recalculateDimensions();
				}
			};
			
			// Replaces the chooser with the id-and-code form, built with the same structure,
			// padding and scaling rules as the alias form.
			final Runnable onClickLinkAccount=new Runnable() {
				@Override
				public void run() {
					
					panel.clear();
					try {

						UIFlowLayout layout=new UIFlowLayout(1,(uiContext.isSmallPhysicalScreen())?0:3,3);
						final UIPanel panel1 = new UIPanel(layout);
						panel.addComponent(panel1);
						
						float labelScale=(uiContext.isSmallPhysicalScreen())?2.5f:1.0f;
						float fieldScale=(uiContext.isSmallPhysicalScreen())?1.5f:1.0f;
						final Pair<UIPanel,UITextField> idPair=uiContext.getTheme().createDecoratedTextField(uiContext.getStringProvider().getString("menu_string__67"),uiContext.getTheme().getTextFieldStyle(),"id","","",fieldScale);
						final UITextField idTextField=idPair.getValue();
						final Pair<UIPanel,UITextField> codePair=uiContext.getTheme().createDecoratedTextField(uiContext.getStringProvider().getString("menu_string__68"),uiContext.getTheme().getTextFieldStyle(),"code","","",fieldScale);
						final UITextField codeTextField=codePair.getValue();
						
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(panel1,3,0.02f,0.0f)));
						final TextElement idElement = uiContext.getTheme().createLabel("label-id", uiContext.getStringProvider().getString("menu_string__67"), true, labelScale);
						idElement.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, labelScale*0.03f, 0.0f));
						panel1.addElement(idElement);
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.012f,0.0f)));
						panel1.addComponent(idPair.getKey());
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(panel1,3,0.02f,0.0f)));
						final TextElement codeElement = uiContext.getTheme().createLabel("label-code", uiContext.getStringProvider().getString("menu_string__68"), true, labelScale);
						codeElement.getHeight().setProvider(new FactorDimensionProvider(graphicsContext.getEngine(), 3, labelScale*0.03f, 0.0f));
						panel1.addElement(codeElement);
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.012f,0.0f)));
						panel1.addComponent(codePair.getKey());
						panel1.addComponent(new UIPadding(new FactorDimensionProvider(panel1,3,0.02f,0.0f)));
						
						// No client-side validation happens here: both fields are passed exactly
						// as typed, untrimmed, and any rejection comes back through the link
						// call's onFailure.
						final Runnable onRegister = new Runnable() {
							@Override
							public void run() {
								
								try {
									
									final UIDialog loader=uiContext.getTheme().createLoaderDialog();
									// Linking follows the same chain as registration: link, then
									// token login, then MAIN. The loader is removed on every
									// callback outcome.
									services.getAccountService().linkWithAuthenticationToken(idTextField.getText(), codeTextField.getText(),new Callback<Void>() {
										@Override
										public void onSuccess(Void result) {
											
											services.getAccountService().loginWithAuthenticationToken(new Callback<Void>() {
												@Override
												public void onSuccess(Void result) {
													
													loader.remove();
													uiContext.getNavigator().navigate(Screens.MAIN);
												}
												@Override
												public void onFailure(Exception exception) {
													
													loader.remove();
													uiContext.onError(exception);
												}
											});
										}
										@Override
										public void onFailure(Exception exception) {
											
											loader.remove();
											uiContext.onError(exception);
										}
									});
								}
								catch(Exception e) {
									
									uiContext.onError(e);
								}
							}
						};
						
						// On non-touch devices, Enter in the id field moves focus to the code
						// field, and Enter in the code field submits.
						if(!uiContext.isTouchScreen()) {
								
							idTextField.addListener(new UITextField.Listener() {
								@Override
								public void onEnter(String text) {
									
									uiContext.focusComponent(codeTextField);
								}
							});
							codeTextField.addListener(new UITextField.Listener() {
								@Override
								public void onEnter(String text) {
									
									onRegister.run();
								}
							});
						}
						
						panel1.addComponent(uiContext.getTheme().createMenuButton("register",uiContext.getStringProvider().getString("menu_string__69"),onRegister));
						panel1.addComponent(uiContext.getTheme().createMenuButton("back",uiContext.getStringProvider().getString("menu_string__6"),new Runnable() {
							@Override
							public void run() {
								
								// Unlike the alias form's back button, this one always returns to
								// the link screen.
								uiContext.getNavigator().navigate(Screens.LINK);
							}
						}));
						
						if(!uiContext.isTouchScreen()) {
								
							graphicsContext.getEngine().runNextFrame(new Runnable() {
								@Override
								public void run() {

									uiContext.focusComponent(idTextField);
								}
							});
						}
					}
					catch(Exception e) {
						
						uiContext.onError(e);
					}
					
					graphicsContext.getEngine().recalculateDimensions();
				}
			};
			
			final UIFlowLayout layout2=new UIFlowLayout(0,3,3);
			// Returning null after running an icon's action reports no selected component. Clicks
			// outside both icons fall through to the default handling, which is what reaches the
			// buttons.
			final UIPanel panel2=new UIPanel(layout2) {
				// Clicking an icon triggers the same action as its button
				@Override
				protected UIComponent onSelection(Vector2f mousePosition, boolean rightClick) {
					
					if(newAccountElement.containsPoint(mousePosition)) {

						onClickNewAccount.run();
						return null;
					}
					else if(linkAccountElement.containsPoint(mousePosition)) {
						
						onClickLinkAccount.run();
						return null;
					}
					else {
						
						return super.onSelection(mousePosition, rightClick);
					}
				}
			};
			panel.addComponent(panel2);
			
			final UIFlowLayout layout3=new UIFlowLayout(1,3,3);
			final UIPanel panel3=new UIPanel(layout3);
			panel2.addComponent(panel3);
			
			// Spacer between the two columns, sized as a 0.3 factor through the engine along
			// dimension 2.
			panel2.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),2,0.3f,0.0f)));
			
			final UIFlowLayout layout4=new UIFlowLayout(1,3,3);
			final UIPanel panel4=new UIPanel(layout4);
			panel2.addComponent(panel4);
			
			// Each column stacks its icon, a small 0.01 spacer and its button, and the button runs
			// the same action as the icon.
			panel3.addElement(newAccountElement);
			panel3.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.01f,0.0f)));
			panel3.addComponent(uiContext.getTheme().createMenuButton("ui-new-account",uiContext.getStringProvider().getString("menu_string__70"),onClickNewAccount));
			
			panel4.addElement(linkAccountElement);
			panel4.addComponent(new UIPadding(new FactorDimensionProvider(graphicsContext.getEngine(),3,0.01f,0.0f)));
			panel4.addComponent(uiContext.getTheme().createMenuButton("ui-link-account",uiContext.getStringProvider().getString("menu_string__71"),onClickLinkAccount));
			
			// For local login types the chooser is built and then immediately cleared, because the
			// new-account form replaces it before the user sees it.
			if(services.getAccountService().isLocalLoginType()) {
				
				onClickNewAccount.run();
			}
		}

		/**
		 * Nothing to release here: every component was added to the panel passed to initialise,
		 * and this state keeps no fields of its own.
		 */
		@Override
		public void dispose() {
			
			
		}
	}
}
