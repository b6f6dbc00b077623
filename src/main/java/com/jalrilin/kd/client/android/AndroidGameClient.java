/*
 * Adapts the shared game client to Android. It builds the OpenGL engine, caches, fonts and
 * services, then routes engine input and activity lifecycle events into the base-class handlers,
 * with touch treated as mouse button 0. The nested account and match services send blocking socket
 * requests to the management server on two single-thread executors. Every result goes back through
 * engine.runNextFrame, so callbacks run on the engine's thread rather than on a worker. initialise
 * must run before the other hooks, because they use the engine, caches and services it creates.
 * Login fills the account service's session key and account state, which the match service and the
 * Play Billing purchase flow read afterwards.
 */
package com.jalrilin.kd.client.android;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.opengl.GLES20;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.jalrilin.infinity.Attributes;
import com.jalrilin.infinity.Pair;
import com.jalrilin.infinity.Reference;
import com.jalrilin.infinity.ServerUtils;
import com.jalrilin.infinity.StringPair;
import com.jalrilin.infinity.Utils;
import com.jalrilin.infinity.call.channel.ChannelActions;
import com.jalrilin.infinity.call.channel.ChannelListener;
import com.jalrilin.infinity.call.channel.socket.SocketChannelManager;
import com.jalrilin.infinity.call.request.socket.SocketRequestCaller;
import com.jalrilin.infinity.call.socket.DefaultSocketFactoryProvider;
import com.jalrilin.infinity.transfer.TransferableList;
import com.jalrilin.infinity.transfer.TransferableString;
import com.jalrilin.kd.account.Account;
import com.jalrilin.kd.account.AccountCampaignState;
import com.jalrilin.kd.account.AccountItems;
import com.jalrilin.kd.account.AccountMessage;
import com.jalrilin.kd.account.Deck;
import com.jalrilin.kd.account.LadderStatistics;
import com.jalrilin.kd.asset.Asset;
import com.jalrilin.kd.asset.NoSuchAssetException;
import com.jalrilin.kd.asset.audio.SoundEffect;
import com.jalrilin.kd.asset.campaign.CampaignCharacter;
import com.jalrilin.kd.asset.campaign.CampaignMission;
import com.jalrilin.kd.asset.card.ArmyProperties;
import com.jalrilin.kd.asset.card.Card;
import com.jalrilin.kd.asset.card.CardArt;
import com.jalrilin.kd.asset.card.CardArtTemplate;
import com.jalrilin.kd.asset.card.SupportProperties;
import com.jalrilin.kd.client.ActionQueue;
import com.jalrilin.kd.client.Callback;
import com.jalrilin.kd.client.GameClient;
import com.jalrilin.kd.client.LoadingListener;
import com.jalrilin.kd.client.art.graphics.FilteredTextureProvider;
import com.jalrilin.kd.client.art.graphics.GraphicsContext;
import com.jalrilin.kd.client.art.graphics.GraphicsUtils;
import com.jalrilin.kd.client.art.graphics.MeshCache;
import com.jalrilin.kd.client.art.graphics.TextureCache;
import com.jalrilin.kd.client.art.graphics.TransientCardMemoryManager;
import com.jalrilin.kd.client.service.AccountService;
import com.jalrilin.kd.client.service.AssetService;
import com.jalrilin.kd.client.service.AudioService;
import com.jalrilin.kd.client.service.ClientServices;
import com.jalrilin.kd.client.service.MatchService;
import com.jalrilin.kd.client.ui.RegexProvider;
import com.jalrilin.kd.client.ui.StringProvider;
import com.jalrilin.kd.client.ui.UIContext;
import com.jalrilin.kd.client.ui.UISettings;
import com.jalrilin.kd.faction.Faction;
import com.jalrilin.kd.match.instance.MatchEvent;
import com.jalrilin.kd.match.instance.MatchOutcomeListener;
import com.jalrilin.kd.match.instance.SEMatchInstance;
import com.jalrilin.kd.purchase.CardPack;
import com.jalrilin.kd.server.management.ManagementServerOperations;
import com.jalrilin.kd.server.management.account.AccountDeletionRequest;
import com.jalrilin.kd.server.management.account.AccountGenerateLinkingCodeRequest;
import com.jalrilin.kd.server.management.account.AccountLogInEmailPasswordRequest;
import com.jalrilin.kd.server.management.account.AccountLogInResult;
import com.jalrilin.kd.server.management.account.AccountLogOutRequest;
import com.jalrilin.kd.server.management.account.AccountPasswordResetRequest;
import com.jalrilin.kd.server.management.account.AccountRegistrationEmailPasswordRequest;
import com.jalrilin.kd.server.management.account.AssetOverridesResult;
import com.jalrilin.kd.server.management.account.CampaignStatusRequest;
import com.jalrilin.kd.server.management.account.CardRedeemRequest;
import com.jalrilin.kd.server.management.account.CardScrapRequest;
import com.jalrilin.kd.server.management.account.CheckAssetOverridesRequest;
import com.jalrilin.kd.server.management.account.CreateDeckRequest;
import com.jalrilin.kd.server.management.account.FriendState;
import com.jalrilin.kd.server.management.account.GeneratePasswordResetCodeRequest;
import com.jalrilin.kd.server.management.account.ItemStatusRequest;
import com.jalrilin.kd.server.management.account.LadderInformation;
import com.jalrilin.kd.server.management.account.LoadFriendsRequest;
import com.jalrilin.kd.server.management.account.LoadLadderInformationRequest;
import com.jalrilin.kd.server.management.account.LoadMessagesRequest;
import com.jalrilin.kd.server.management.account.LoadQuestsResult;
import com.jalrilin.kd.server.management.account.MissionOutcomeStatusRequest;
import com.jalrilin.kd.server.management.account.OpenCardPackRequest;
import com.jalrilin.kd.server.management.account.QuestStatusRequest;
import com.jalrilin.kd.server.management.account.RemoveFriendRequest;
import com.jalrilin.kd.server.management.account.RequestFriendRequest;
import com.jalrilin.kd.server.management.account.UpdateDeckRequest;
import com.jalrilin.kd.server.management.account.payment.ProductInitiatePurchaseOrderRequest;
import com.jalrilin.kd.server.management.account.payment.ProductItemUnlockRequest;
import com.jalrilin.kd.server.management.account.payment.ProductProcessPurchaseOrderRequest;
import com.jalrilin.kd.server.management.account.payment.PurchaseOrderInitiation;
import com.jalrilin.kd.server.management.account.payment.google.GooglePurchaseOrderInitiationMetadata;
import com.jalrilin.kd.server.management.account.payment.google.GooglePurchaseOrderProcessingMetadata;
import com.jalrilin.kd.server.management.account.token.AccountLinkWithMultipleTokensRequest;
import com.jalrilin.kd.server.management.account.token.AccountLinkWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.AccountLogInWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.AccountRegistrationWithTokenRequest;
import com.jalrilin.kd.server.management.account.token.google.GoogleAuthenticationToken;
import com.jalrilin.kd.server.management.account.token.guest.GuestAuthenticationToken;
import com.jalrilin.kd.server.management.match.CancelFriendlyMatchRequest;
import com.jalrilin.kd.server.management.match.CancelLadderMatchSearchRequest;
import com.jalrilin.kd.server.management.match.FriendlyMatchInitiationRequest;
import com.jalrilin.kd.server.management.match.GetMatchServerRegionDetailsRequest;
import com.jalrilin.kd.server.management.match.LadderMatchSearchRequest;
import com.jalrilin.kd.server.management.match.MatchConnectionProperties;
import com.jalrilin.kd.server.management.match.MatchRecord;
import com.jalrilin.kd.server.management.match.MatchServerRegionDetails;
import com.jalrilin.kd.server.management.player.Player;
import com.jalrilin.kd.server.management.player.PlayerMeta;
import com.jalrilin.kd.server.management.quest.QuestStatistics;
import com.jalrilin.kd.server.management.session.ManagementClientSession;
import com.jalrilin.kd.server.match.MatchActions;
import com.jalrilin.kd.server.match.MatchChannel;
import com.jalrilin.kd.server.match.MatchClientSession;
import com.jalrilin.kd.server.match.MatchCommand;
import com.jalrilin.kd.server.match.MatchListener;
import com.jalrilin.kd.server.match.MatchServerOperations;
import com.jalrilin.kd.server.match.PingRequest;
import com.jalrilin.photon.EngineAdapter;
import com.jalrilin.photon.EngineListener;
import com.jalrilin.photon.TimedEngineEvent;
import com.jalrilin.photon.Universe;
import com.jalrilin.photon.camera.OrbitCamera;
import com.jalrilin.photon.file.android.AndroidAssetsFileManager;
import com.jalrilin.photon.mesh.FileMesh;
import com.jalrilin.photon.mesh.Mesh;
import com.jalrilin.photon.mesh.format.WavefrontMeshFormat;
import com.jalrilin.photon.opengl.OpenGLSettings;
import com.jalrilin.photon.opengl.android.AndroidOpenGLEngine;
import com.jalrilin.photon.opengl.android.AndroidOpenGLTextureManager;
import com.jalrilin.photon.sound.SoundManagerListener;
import com.jalrilin.photon.sound.Track;
import com.jalrilin.photon.sound.android.AndroidMusic;
import com.jalrilin.photon.sound.android.AndroidSound;
import com.jalrilin.photon.sound.android.AndroidSoundManager;
import com.jalrilin.photon.texture.Texture;
import com.jalrilin.photon.texture.TextureData;
import com.jalrilin.photon.texture.TextureSource;
import com.jalrilin.photon.texture.android.AndroidTextureFileSource;
import com.jalrilin.photon.texture.android.AndroidTextureFilteredSource;
import com.jalrilin.photon.texture.android.AndroidTextureMemorySource;
import com.jalrilin.photon.ui.cursor.UICursor;
import com.jalrilin.photon.ui.text.UITextField;
import com.jalrilin.photon.ui.text.android.AndroidTextProvider;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.commons.csv.CSVFormat;
import org.apache.commons.csv.CSVRecord;
import org.lwjgl.util.vector.Vector2f;

/**
 * Android OpenGL implementation of GameClient
 */
public class AndroidGameClient extends GameClient {
	
	/**
	 * SharedPreferences key for the language code picked in the first-run dialog. When it is
	 * missing, the empty default makes preloadBootResources show the dialog.
	 */
	private static final String SAVED_PROPERTY_LOCALE = "user-selected-locale";
	
	/**
	 * Holds "true" once the in-app review flow has been requested, so updateItemStatus asks for a
	 * review at most once while this preference survives.
	 */
	private static final String SAVED_PROPERTY_REVIEW_ASKED = "asked-for-review";

	/**
	 * The three guest keys together make up the local-device credential. attemptAutoLogin reuses
	 * them only when all three are non-empty; otherwise it generates and stores a fresh set.
	 */
	private static final String SAVED_PROPERTY_GUEST_ID = "local-guest-id";
	private static final String SAVED_PROPERTY_GUEST_TIMESTAMP = "local-guest-timestamp";
	private static final String SAVED_PROPERTY_GUEST_PASSCODE = "local-guest-passcode";
	
	/**
	 * Milliseconds of back-to-back loading after which loadNextResource hands control back to the
	 * engine for a frame instead of recursing straight away. With 50, quick textures load in one
	 * burst until 50 ms have passed since the last hand-off.
	 */
	private static final long PRELOADING_RESOURCE_TIMER_THRESHOLD = 50;
	
	/**
	 * These settings are stored as strings and parsed back in loadUISettings.
	 */
	private static final String UI_SETTING_MUSIC_VOLUME = "music-volume";
	private static final String UI_SETTING_SOUND_VOLUME = "sound-volume";
	private static final String UI_SETTING_TIPS_ENABLED = "tips-enabled";
	
	/**
	 * Time of the last hand-off in loadNextResource. It starts at 0, so the first resource loaded
	 * always exceeds the threshold and yields a frame.
	 */
	private long lastResourceLoadedFrame;
	private SharedPreferences sharedPreferences;
	private MainActivity androidContext;
	private AndroidFilteredTextureProvider filteredTextureProvider;
	private OpenGLSettings glSettings;
	private UIContext uiContext;
	private AndroidOpenGLEngine engine;
	private AndroidAssetsFileManager fileManager;
	private GraphicsContext graphicsContext;
	private AndroidTextureCache textureCache;
	private AndroidMeshCache meshCache;
	private AndroidAudioService audioService;
	private ClientServices services;
	private AndroidAccountService accountService;
	private AndroidOpenGLTextureManager textureManager;
	private AndroidAssetService assetService;
	private UISettings uiSettings;
	/**
	 * initialise always sets this to false, so shouldPreloadResources returns true.
	 */
	private boolean isDevMode;
	/**
	 * True when the display diagonal is under 8 inches. It caps render resolution in the engine
	 * override and stops AndroidTextureCache from substituting high-res images.
	 */
	private boolean isSmallScreen;
	private int sdkVersion;
	/**
	 * Starts true and is cleared by processLogInResult. Until then, every touch-up asks the
	 * surface view for pointer capture again.
	 */
	private boolean firstTap;
	/**
	 * Server requests and most deferred work run one at a time, in submission order, on the
	 * primary executor. Cancellation, logout and the language-dialog hop use the secondary one, so
	 * a cancel can still run while a 90-second match search blocks the primary thread.
	 */
	private ExecutorService primaryThreadService;
	private ExecutorService secondaryThreadService;

	/**
	 * Only stores the activity and preferences. Everything else is built later in initialise.
	 */
	public AndroidGameClient(MainActivity androidContext,SharedPreferences sharedPreferences){
		this.androidContext=androidContext;
		this.sharedPreferences=sharedPreferences;
		firstTap=true;
	}
	
	/**
	 * Valid only after initialise has created the engine; before that the engine field is null.
	 */
	public GLSurfaceView getView(){
		return engine.getSurfaceView();
	}
	
	/**
	 * Builds everything the client needs. Any exception goes to handleError, which logs it and
	 * exits the process with status 1.
	 */
	protected void initialise(){
		System.out.println("Starting Kingdom Draw 0.14");
		isDevMode=false;
		try{
			primaryThreadService=Executors.newSingleThreadExecutor();
			secondaryThreadService=Executors.newSingleThreadExecutor();
			// getPhysicalScreenSize returns 0 when metrics cannot be read, and 0 is below 8, so
			// such devices are treated as small screens.
			final double physicalScreenSize=getPhysicalScreenSize();
			System.out.println("Physical screen size: "+physicalScreenSize);
			isSmallScreen=physicalScreenSize<8;
			this.sdkVersion=Build.VERSION.SDK_INT;
			final Universe universe=new Universe();
			final OrbitCamera camera=new OrbitCamera(1.0f,3.0f*10);
			camera.setInvertX(true);
			camera.setInvertY(false);
			camera.getOrbit().setX((float)Math.toRadians(0));
			camera.getOrbit().setY((float)Math.toRadians(0));
			camera.setDistanceFromView(10);
			// Each font is registered under a family name plus a style. One family can carry
			// several styles, as Ropa Sans, Overlock and Fira Sans Compressed do here.
			final AndroidTextProvider provider=new AndroidTextProvider();
			provider.registerTypeface(androidContext.getAssets(),"Germania One",Typeface.NORMAL,"resources/fonts/GermaniaOne-Regular.ttf");
			provider.registerTypeface(androidContext.getAssets(),"Ropa Sans",Typeface.ITALIC,"resources/fonts/RopaSans-Italic.ttf");
			provider.registerTypeface(androidContext.getAssets(),"Ropa Sans",Typeface.NORMAL,"resources/fonts/RopaSans-Regular.ttf");
			provider.registerTypeface(androidContext.getAssets(),"Overlock",Typeface.NORMAL,"resources/fonts/Overlock-Regular.ttf");
			provider.registerTypeface(androidContext.getAssets(),"Overlock",Typeface.BOLD,"resources/fonts/Overlock-Bold.ttf");
			provider.registerTypeface(androidContext.getAssets(),"Dense Letters",Typeface.BOLD,"resources/fonts/DenseLetters.otf");
			provider.registerTypeface(androidContext.getAssets(),"Fira Sans Compressed",Typeface.NORMAL,"resources/fonts/firasanscompressed-regular.otf");
			provider.registerTypeface(androidContext.getAssets(),"Fira Sans Compressed",Typeface.BOLD,"resources/fonts/FiraSansCompressed-Bold.otf");
			// The file manager must exist before createServices, because the account and asset
			// service constructors read config files through it.
			fileManager=new AndroidAssetsFileManager(androidContext.getAssets());
			textureCache=new AndroidTextureCache();
			filteredTextureProvider=new AndroidFilteredTextureProvider();
			meshCache=new AndroidMeshCache();
			// Services are created before loadUISettings, which ends by pushing the loaded volumes
			// into audioService.
			services=createServices();
			loadUISettings();
			glSettings=new OpenGLSettings(2,2,1,1,GLES20.GL_LINEAR,GLES20.GL_LINEAR,GLES20.GL_LINEAR,128);
			// Anonymous engine subclass that only logs a lost GL context and overrides the render
			// resolution used for the surface.
			engine=new AndroidOpenGLEngine(androidContext,4,createEngineListener(),universe,camera,glSettings,1000000,true,0.02f){
				
				@Override
				protected void handleContextLost(){
					System.out.println("Context lost!");
				}
				
				@Override
				public double getRenderResolutionFactor(int deviceWidth,int deviceHeight){
					
					// Large screens always render at factor 1.0. Small screens taller than 800
					// pixels scale down to 800 lines: a device height of 1200 gives 800/1200 ≈
					// 0.667. Heights of 800 or less use the engine's default factor.
					if(isSmallScreen==true){
						System.out.println("Aspect ratio: "+((double)deviceWidth/deviceHeight));
						if(deviceHeight>800){
							final double factor=(800.0/deviceHeight);
							System.out.println("Returning fractional resolution factor: "+factor);
							return factor;
						}
						else{
							System.out.println("Returning default resolution factor");
							return super.getRenderResolutionFactor(deviceWidth,deviceHeight);
						}
					}
					else{
						return 1.0;
					}
				}
			};
			// Cast to the Android manager, whose loadTexture takes the GL settings. The card
			// memory manager and the preload code both call it.
			textureManager=(AndroidOpenGLTextureManager)engine.getTextureManager();
			// The transient card manager loads and unloads card textures through the same texture
			// manager and GL settings as the rest of the client.
			final TransientCardMemoryManager transientCardManager=new TransientCardMemoryManager(services.getAssetService(),textureCache,new TransientCardMemoryManager.TextureLoader(){
				
				@Override
				public void loadTexture(Texture texture) throws Exception{
					textureManager.loadTexture(texture,glSettings);
				}

				@Override
				public void unloadTexture(Texture texture) throws Exception{
					textureManager.unloadTexture(texture);
				}
			});
			graphicsContext=new GraphicsContext(engine,camera,textureManager,textureCache,filteredTextureProvider,meshCache,provider,services.getAssetService(),transientCardManager,true);
			System.out.println("Using OpenGL engine");
		}
		catch(Exception error){
			handleError(error);
		}
	}
	
	/**
	 * Toasts are shown on the activity's UI thread through runOnUiThread, so this can be called
	 * from any worker or engine thread.
	 */
	private void toast(final String text,final int length){
		androidContext.runOnUiThread(new Runnable(){
			
			@Override
			public void run(){
				Toast.makeText(androidContext,text,length).show();
			}
		});
	}
	
	/**
	 * Gives the diagonal in inches from pixel counts divided by dots per inch. For 1080×1920 at
	 * 440 dpi on both axes: 2.45 × 4.36 inches, √(6.03+19.04) ≈ 5.0 inches, so the device counts
	 * as a small screen.
	 */
	private double getPhysicalScreenSize(){
		try{
			final DisplayMetrics metrics=androidContext.getResources().getDisplayMetrics();
			final float phiysicalWidthInches=metrics.widthPixels/metrics.xdpi;
			final float phiysicalHeightInches=metrics.heightPixels/metrics.ydpi;
			final double physicalScreenSize=Math.sqrt(Math.pow(phiysicalWidthInches,2)+Math.pow(phiysicalHeightInches,2));
			return physicalScreenSize;
		}
		catch(Throwable error){
			return 0;
		}
	}
	
	/**
	 * Defaults of 20, 60 and true apply when a key is absent. If a parse throws, values already
	 * parsed are kept and the rest stay at their defaults: a bad sound value leaves the parsed
	 * music volume with the default sound volume and tips flag.
	 */
	private void loadUISettings(){
		int tempMusicVolume=20;
		int tempSoundVolume=60;
		boolean tempTipsEnabled=true;
		try{
			tempMusicVolume=Integer.parseInt(sharedPreferences.getString(UI_SETTING_MUSIC_VOLUME,"20"));
			tempSoundVolume=Integer.parseInt(sharedPreferences.getString(UI_SETTING_SOUND_VOLUME,"60"));
			tempTipsEnabled=Boolean.parseBoolean(sharedPreferences.getString(UI_SETTING_TIPS_ENABLED,"true"));
		}
		catch(final Exception error){
		}
		// Subclass whose setters also update the audio service and preferences. Window mode is
		// reported as unsupported, so the windowMode argument stays false.
		uiSettings=new UISettings(tempMusicVolume,tempSoundVolume,false,tempTipsEnabled){
			
			@Override
			public boolean windowModeSupported(){
				return false;
			}
			
			@Override
			public void setMusicVolume(int musicVolume){
				// super runs first so audioService reads the new value from uiSettings when it
				// recomputes its 0–1 fraction. The base client is then told about the change.
				super.setMusicVolume(musicVolume);
				audioService.onMusicVolumeChanged();
				AndroidGameClient.this.onMusicVolumeChanged();
			}
			
			@Override
			public void setSoundVolume(int soundVolume){
				super.setSoundVolume(soundVolume);
				audioService.onSoundVolumeChanged();
			}

			@Override
			public void setWindowMode(boolean windowMode){
				super.setWindowMode(windowMode);
			}
			
			// Turning tips back on resets every stored "tip--" flag to false, so each tip can show
			// again. Turning them off leaves the flags untouched.
			@Override
			public void setTipsEnabled(boolean tipsEnabled){
				super.setTipsEnabled(tipsEnabled);
				if(tipsEnabled==true){
					final SharedPreferences.Editor editor=sharedPreferences.edit();
					for(final String key:sharedPreferences.getAll().keySet()){
						if(key.startsWith("tip--")){
							editor.putString(key,String.valueOf(false));
						}
					}
					editor.apply();
				}
			}

			@Override
			public boolean hasTipBeenDisplayed(String tipId){
				// A tip with no stored flag reads as not yet displayed, because the default is
				// "false".
				return Boolean.parseBoolean(sharedPreferences.getString("tip--"+tipId,"false"));
			}

			@Override
			public void setTipDisplayed(String tipId){
				final SharedPreferences.Editor editor=sharedPreferences.edit();
				editor.putString("tip--"+tipId,String.valueOf(true));
				editor.apply();
			}
			
			// Saving is queued on the primary executor behind any pending server requests. The
			// values are read when the task runs, not when save is called.
			@Override
			public void save(){
				primaryThreadService.execute(new Runnable(){
					
					@Override
					public void run(){
						saveUISettings();
					}
				});
			}
		};
		// Applies the loaded volumes at once. This needs audioService, which createServices has
		// already built.
		audioService.onSoundVolumeChanged();
		audioService.onMusicVolumeChanged();
	}

	/**
	 * Editor.apply writes asynchronously. A failure here still ends the process through
	 * handleError.
	 */
	private void saveUISettings(){
		try{
			final SharedPreferences.Editor editor=sharedPreferences.edit();
			editor.putString(UI_SETTING_MUSIC_VOLUME,String.valueOf(uiSettings.getMusicVolume()));
			editor.putString(UI_SETTING_SOUND_VOLUME,String.valueOf(uiSettings.getSoundVolume()));
			editor.putString(UI_SETTING_TIPS_ENABLED,String.valueOf(uiSettings.areTipsEnabled()));
			editor.apply();
		}
		catch(Exception error){
			handleError(error);
		}
	}
	
	@Override
	protected RegexProvider createRegexProvider(){
		return new RegexProvider(){

			@Override
			public String getLineBreakRegex(){
				// "\\R" is the Java regex for any line-break sequence, so "\r\n" counts as one
				// break rather than two.
				return "\\R";
			}
		};
	}
	
	@Override
	protected UIContext.TextFieldHandler createTextFieldHandler(){
		return new UIContext.TextFieldHandler(){
			
			// The focus and keyboard calls are posted to the activity's UI thread. The GL view
			// takes focus before showSoftInput, so the keyboard attaches to it.
			@Override
			public void onTextFieldSelected(final UITextField field){
				androidContext.runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						final InputMethodManager inputMethodManager=(InputMethodManager)androidContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						getView().requestFocus();
						inputMethodManager.showSoftInput(getView(),InputMethodManager.SHOW_FORCED);
					}
				});
			}
			
			// Hides the keyboard using the GL view's window token, also on the UI thread.
			@Override
			public void onTextFieldDeselected(final UITextField field){
				androidContext.runOnUiThread(new Runnable(){
					
					@Override
					public void run(){
						final InputMethodManager inputMethodManager=(InputMethodManager)androidContext.getSystemService(Context.INPUT_METHOD_SERVICE);
						inputMethodManager.hideSoftInputFromWindow(getView().getWindowToken(),0);
					}
				});
			}
		};
	}


	@Override
	protected void openUrlOnDevice(String url){
		System.out.println("Opening URL "+url);
		// ACTION_VIEW lets the system pick the app for the URI. startActivity throws
		// ActivityNotFoundException when no app can handle it.
		final Intent newIntent=new Intent(Intent.ACTION_VIEW,Uri.parse(url));
		androidContext.startActivity(newIntent);
	}

	/**
	 * Starts from the default strings and overwrites them key by key with the locale's strings. A
	 * key only in default keeps its default text, while a key in both takes the localised one.
	 * Font names and sizes look in the locale first, with the default set as parent fallback.
	 */
	@Override
	protected StringProvider createStringProvider() throws Exception{
		final HashMap<String,String> strings=loadStrings("default");
		final HashMap<String,String> localisedStrings=loadStrings(accountService.getLocale());
		for(final String key:localisedStrings.keySet()){
			strings.put(key,localisedStrings.get(key));
		}
		final Attributes<String> fontNames=loadFontNames(accountService.getLocale());
		fontNames.addParent(loadFontNames("default"));
		final Attributes<Float> fontSizes=loadFontSizes(accountService.getLocale());
		fontSizes.addParent(loadFontSizes("default"));
		return new StringProvider(accountService.getLocale(),strings,fontNames,fontSizes);
	}
	
	/**
	 * A locale without a strings file returns an empty map, so every lookup falls back to default.
	 * Each CSV record must have at least two columns: column 0 is the key and column 1 the text,
	 * with all double quotes removed.
	 */
	private HashMap<String,String> loadStrings(String locale) throws Exception{
		HashMap<String,String> stringMap=new HashMap<String,String>();
		final String stringsFilePath="resources/locale/strings/"+locale;
		if(fileManager.fileExists(stringsFilePath)==false){
			return stringMap;
		}
		System.out.println("Loading locale strings ["+locale+"].");
        // The reader is closed in the finally block even when parsing throws.
        final InputStreamReader reader=new InputStreamReader(fileManager.readFile(stringsFilePath),"UTF-8");
        try{
        	final Iterator<CSVRecord> records=CSVFormat.DEFAULT.parse(reader).iterator();
        	while(records.hasNext()){
        		final CSVRecord record=records.next();
        		stringMap.put(record.get(0),record.get(1).replace("\"",""));
        	}
        }
        finally{
        	reader.close();
        }
        return stringMap;
	}
	
	/**
	 * A missing file gives an empty Attributes, so lookups fall through to the default parent that
	 * createStringProvider attaches.
	 */
	private Attributes<String> loadFontNames(String locale) throws Exception{
		final String fontNamesFilePath="resources/locale/font_names/"+locale;
		if(fileManager.fileExists(fontNamesFilePath)==false){
			return new Attributes<String>();
		}
		return ServerUtils.readConfig(fileManager.loadTextFile(fontNamesFilePath));
	}
	
	/**
	 * Reads key=value text and converts each value to a float. A non-numeric value throws
	 * NumberFormatException and aborts building the string provider.
	 */
	private Attributes<Float> loadFontSizes(String locale) throws Exception{
		final Attributes<Float> fontSizes=new Attributes<Float>();
		final String fontSizesFilePath="resources/locale/font_sizes/"+locale;
		if(fileManager.fileExists(fontSizesFilePath)==false){
			return fontSizes;
		}
		final Attributes<String> sizeValues=ServerUtils.readConfig(fileManager.loadTextFile(fontSizesFilePath));
		for(final String key:sizeValues.getKeys()){
			fontSizes.setValue(key,Float.parseFloat(sizeValues.getValue(key)));
		}
		return fontSizes;
	}
	
	/**
	 * Forwards engine events to the base-class handlers and maps touch onto mouse button 0. A
	 * touch-down moves the pointer and then presses. A touch-up releases and then moves the
	 * pointer far off-screen, so no hover state stays where the finger lifted.
	 */
	private EngineListener createEngineListener(){
		return new EngineAdapter(){
        	
        	@Override
        	public void onEngineInitialisation(){
        		// Failures are swallowed so initialisation continues when pointer capture cannot
        		// be requested.
        		try{
        			engine.getSurfaceView().requestPointerCapture();
        		}
        		catch(Throwable error){
        		}
        		try{
					// Whether the device reports a touchscreen is passed to the base client along
					// with the shared services and graphics context.
					final boolean touchScreen=androidContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN);
					onInitialised(services,graphicsContext,new AndroidUICursor(),uiSettings,isSmallScreen,touchScreen,true);
        		}
        		catch(Exception error){
        			handleError(error);
        		}
        	}
        	
        	@Override
        	public void onKeyUp(Integer key){
        		handleKeyUp(key);
        	}

        	@Override
        	public void onKeyDown(Integer key){
        		handleKeyDown(key);
        	}

        	@Override
        	public void onMousePointerDown(int button,Vector2f position){
        		handleMousePointerDown(button,position);
        	}

        	@Override
        	public void onMousePointerUp(int button,boolean inside,Vector2f position){
        		handleMousePointerUp(button,inside,position);
        	}

        	@Override
        	public void onMousePointerMoved(Vector2f position){
        		handleMousePointerMoved(position);
        	}
        	
        	@Override
        	public void onTouchUp(Vector2f position,int pointerId){
        		System.out.println("ON TOUCH UP "+position);
        		// Until the first login clears firstTap, every touch-up requests pointer capture
        		// again. Failures are ignored.
        		if(firstTap==true){
        			try{
	        			engine.getSurfaceView().requestPointerCapture();
        			}
        			catch(Throwable error){
        			}
        		}
        		onMousePointerUp(0,true,position);
        		// Moves the pointer to (-100000, -100000), well outside any UI element, after the
        		// release.
        		onMousePointerMoved(new Vector2f(-100000,-100000));
        	}
        	
        	@Override
        	public void onTouchDown(Vector2f position,int pointerId){
        		System.out.println("ON TOUCH DOWN "+position);
        		// The pointer is moved before the press, so handlers see it at the touch point
        		// when the button goes down.
        		onMousePointerMoved(position);
        		onMousePointerDown(0,position);
        	}

        	@Override
        	public void onMouseWheelRolled(int rolled){
        		handleScroll(rolled);
        	}

        	@Override
        	public void onError(Exception error){
        		handleError(error);
        	}

        	@Override
        	public void onEngineResized(){
        		handleEngineResized();
        	}
        	
        	@Override
        	public void onTouchSwiped(final Vector2f from,final Vector2f to,int pointerId){
        		System.out.println("[Android] Swiping "+from+" to "+to);
        		handleSwipe(from,to);
        	}
        	
        	@Override
        	public void onTouchDragged(final Vector2f from,final Vector2f to,int pointerId){
        		handleTouchDragged(from,to);
        	}
        	
        	@Override
        	public void onPinchZoom(final Vector2f center,final float scalePercentage){
        		handlePinchZoom(center,scalePercentage);
        	}
        };
	}
	
	/**
	 * Order matters here. The AndroidMatchService constructor reads host and port from
	 * accountService, so the account service is built first. That constructor blocks on an HTTP
	 * fetch, and the asset service deserialises every asset from disk before returning.
	 */
	private ClientServices createServices() throws Exception{
		this.accountService=new AndroidAccountService();
		final MatchService matchService=new AndroidMatchService();
		this.assetService=new AndroidAssetService();
		this.audioService=new AndroidAudioService();
		return new ClientServices(accountService,assetService,matchService,audioService);
	}

	/**
	 * With no saved locale, shows a language dialog and calls the callback only after Continue.
	 * With a saved locale, applies it if needed and loads the loading-screen textures right away
	 * on the calling thread.
	 */
	@Override
	protected void preloadBootResources(UIContext uiContext,Callback<Void> preloadBootResourcesCallback){
		this.uiContext=uiContext;
		// Uploads the three loading-screen textures and then reports success. The texture cache
		// stores the ".tba" path under its ".png" name.
		final Runnable preloadDefaultTextures=new Runnable(){
			
			@Override
			public void run(){
				try{
					textureManager.loadTexture(textureCache.get("resources/images/ui/theme/neutral/loading_background.tba"),glSettings);
					textureManager.loadTexture(textureCache.get("resources/images/ui/theme/neutral/loading_bar_background.png"),glSettings);
					textureManager.loadTexture(textureCache.get("resources/images/ui/theme/neutral/loading_bar_fill.png"),glSettings);
					preloadBootResourcesCallback.onSuccess(null);
				}
				catch(Exception error){
					handleError(error);
				}
			}
		};

		// The empty default means no language has been chosen yet.
		final String savedLocale=sharedPreferences.getString(SAVED_PROPERTY_LOCALE,"");
		final Reference<String> locale=Reference.create(accountService.getLocale());
		if(savedLocale.isEmpty()){
			// The dialog is built on the activity's UI thread. The work hops through the secondary
			// executor first and is then posted with runOnUiThread.
			secondaryThreadService.execute(new Runnable() {
				@Override
				public void run() {
					androidContext.runOnUiThread(new Runnable() {
						@Override
						public void run() {
							final String[] localeStrings={"English","Русский","Français"};
							final String[] localeOptions={"en","ru","fr"};
							// Preselects the current locale when it is listed, else the first
							// entry. A device language of "de" gives indexOf -1, and max(0,-1) = 0
							// selects English.
							final int checkedItem=Math.max(0,Arrays.asList(localeOptions).indexOf(locale.getValue()));
							// Tells a Continue press apart from any other dismissal. Any other
							// dismissal calls preloadBootResources again, and since nothing was
							// saved, the dialog reappears.
							final Reference<Boolean> languageSelected=Reference.create(false);
							final AlertDialog.Builder builder=new AlertDialog.Builder(androidContext);
							builder.setSingleChoiceItems(localeStrings,checkedItem,new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,int itemIndex){
									// Tapping an item only records the choice; nothing is applied
									// until Continue.
									locale.setValue(localeOptions[itemIndex]);
								}
							});
							builder.setOnDismissListener(new DialogInterface.OnDismissListener() {
								@Override
								public void onDismiss(DialogInterface dialogInterface) {
									if(!languageSelected.getValue()){
										preloadBootResources(uiContext, preloadBootResourcesCallback);
									}
								}
							});
							builder.setPositiveButton("Continue", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialogInterface,int index){
									try{
										// Applies the locale, rebuilds strings and persists the
										// choice before setting the flag. Texture loading is
										// deferred to the next engine frame instead of running on
										// the UI thread.
										accountService.setLocale(locale.getValue());
										uiContext.getStringProvider().resetTo(createStringProvider());
										final SharedPreferences.Editor editor=sharedPreferences.edit();
										editor.putString(SAVED_PROPERTY_LOCALE,locale.getValue());
										editor.apply();
										languageSelected.setValue(true);
										engine.runNextFrame(preloadDefaultTextures);
									}
									catch(Exception error){
										// If rebuilding strings throws, the error goes to the UI
										// context and languageSelected stays false, so dismissing
										// the dialog opens it again.
										uiContext.onError(error);
									}
								}
							});
							final AlertDialog dialog=builder.create();
							dialog.setTitle("Select Language");
							dialog.show();
						}
					});
				}
			});
		}
		else{
			// accountService starts with the device language. A saved choice that differs replaces
			// it and rebuilds the strings; an equal one keeps the provider already built.
			if(!locale.getValue().equals(savedLocale)){
				accountService.setLocale(savedLocale);
				try{
					uiContext.getStringProvider().resetTo(createStringProvider());
				}
				catch(final Exception error){
					uiContext.onError(error);
				}
			}
			preloadDefaultTextures.run();
		}
	}
	
	@Override
	protected boolean shouldPreloadResources(){
		return !isDevMode;
	}
	
	/**
	 * Runs three chained phases through loadNextResource: pre-decoded images, then card entities,
	 * then every texture GraphicsUtils reports as cached. Progress goes to the listener after each
	 * item, and onComplete fires only after the last phase.
	 */
	@Override
	protected void preloadResources(final LoadingListener loadingListener){
		final long start=System.currentTimeMillis();
		// Image files are decoded on up to 8 pool threads in parallel, while GL uploads happen one
		// at a time on the engine thread. Each PreLoadedTextureImage makes the uploader wait until
		// its own decode is done.
		final ExecutorService preloadImageService=Executors.newFixedThreadPool(8);
		final Semaphore smallTexturePreLoadSemaphore=new Semaphore(8);
		try{
			final List<Card> allCards=assetService.getAll(Card.class);
			assetService.list(SoundEffect.class);
			final List<String> allFilenames=new ArrayList<String>();
			fileManager.crawlFileNames(allFilenames,"resources/images/");
			final List<PreLoadedTextureImage> preloadImagesList=new ArrayList<PreLoadedTextureImage>();
			for(final String filename:allFilenames){
				// Skips paths already cached and anything under theme, portrait or "_highres/"
				// folders. Those load on demand through the texture cache instead.
				if(!textureCache.has(filename) && !filename.contains("/ui/theme/") && !filename.contains("/card_art_portraits/") && !filename.contains("_highres/")){
					final PreLoadedTextureImage textureImage=new PreLoadedTextureImage(filename);
					preloadImagesList.add(textureImage);
				}
			}
			// loadNextResource removes items from the list it is given, so the decode tasks
			// iterate their own copy.
			final List<PreLoadedTextureImage> copyList=new ArrayList<PreLoadedTextureImage>();
			copyList.addAll(preloadImagesList);
			for(final PreLoadedTextureImage textureImage:copyList){
				preloadImageService.execute(new Runnable(){

					@Override
					public void run(){
						try{
							textureImage.loadTexture();
							smallTexturePreLoadSemaphore.acquire();
						}
						catch(Exception error){
							smallTexturePreLoadSemaphore.release();
							handleError(error);
						}
					}
				});
			}
			
			// The progress denominator counts file names, cards and a fixed 500. With 300 file
			// names and 100 cards, totalFiles = 900, so 250 loaded images read as 250/900 ≈ 0.28.
			final float sounds=500;
			final float totalFiles=allFilenames.size()+allCards.size()+sounds;
			final Reference<Float> loadedCount=Reference.create(0f);
			// Wraps each pre-decoded image in a Texture under its path, caches it and uploads it,
			// then drops the decoded data. The semaphore permit is released even when the upload
			// throws.
			final ResourceLoader<PreLoadedTextureImage> textureLoader=new ResourceLoader<PreLoadedTextureImage>(){
				
				@Override
				protected void loadResource(PreLoadedTextureImage resource) throws Exception{
					try{
						final Texture texture=new Texture(resource.getId(),resource);
						textureCache.put(texture);
						textureManager.loadTexture(texture,glSettings);
						resource.dispose();
					}
					finally{
						smallTexturePreLoadSemaphore.release();
					}
				}
			};
			
			// Builds the display entity for every card from its art and template. Types 0 and 1
			// read army damage and health, type 2 reads support damage only, and any other type
			// keeps 0/0. The decal image is chosen by card type as an array index.
			final ResourceLoader<Card> cardLoader=new ResourceLoader<Card>(){

				@Override
				protected void loadResource(Card card) throws Exception{
					final CardArt art=assetService.get(CardArt.class,card.getArt());
					final CardArtTemplate template=assetService.get(CardArtTemplate.class,art.getTemplate());

					int cardCost=card.getCost();
					int cardDamage=0;
					int cardHealth=0;

					switch (card.getType()) {
						case 0:
							cardDamage=((ArmyProperties)card.castProperties()).getStatistics().getDamage();
							cardHealth=((ArmyProperties)card.castProperties()).getStatistics().getHealth();
							break;
						case 2:
							cardDamage=((SupportProperties)card.castProperties()).getStatistics().getDamage();
							break;
						case 1:
							cardDamage=((ArmyProperties)card.castProperties()).getStatistics().getDamage();
							cardHealth=((ArmyProperties)card.castProperties()).getStatistics().getHealth();
							break;
					}

					// Type 4 cards use the template's mana attachment, value position and image in
					// place of the cost ones.
					final boolean isHero = card.getType() == 4;

					GraphicsUtils.createCardEntity(graphicsContext.getTextProvider(),
							graphicsContext.getTextureCache().get("resources/images/card_art_backs/card_back_" + Faction.FACTION_NAMES[card.getFaction()].toLowerCase() + ".png"),
							graphicsContext.getTextureCache().get("resources/images/card_art_templates/" + template.getTemplateImageFile()),
							(float)template.getNameAttachmentPoint().getX(),(float)template.getNameAttachmentPoint().getY(),
							art.getId(),art.getName(),
							template.getTemplateImageFile(),
							(float)template.getDescriptionAttachmentPoint().getX(),(float)template.getDescriptionAttachmentPoint().getY(),
							(float)template.getPortraitAttachmentPoint().getX(),(float)template.getPortraitAttachmentPoint().getY(),
							(float)template.getPortraitWidth(),(float)template.getPortraitHeight(),
							graphicsContext.getTextureCache().get("resources/images/card_art_portraits/"+art.getPortraitImageFile()),
							(float)template.getTierAttachmentPoint().getX(),(float)template.getTierAttachmentPoint().getY(),
							(float)template.getTierWidth(),(float)template.getTierHeight(),
							graphicsContext.getTextureCache().get("resources/images/card_art_attachments/tier_"+card.getTier()+".png"),

							 // Cost or Mana
							 (float)(isHero ? template.getManaValueAttachmentPoint() : template.getCostValueAttachmentPoint()).getX(), (float)(isHero ? template.getManaValueAttachmentPoint() : template.getCostValueAttachmentPoint()).getY(),
							 (float)(isHero ? template.getManaAttachmentPoint() : template.getCostAttachmentPoint()).getX(), (float)(isHero ? template.getManaAttachmentPoint() : template.getCostAttachmentPoint()).getY(), (float)(isHero ? template.getManaWidth() : template.getCostWidth()), (float)(isHero ? template.getManaHeight() : template.getCostHeight()),
							 graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+ (isHero ? template.getManaImage() : template.getCostImage())), isHero,

							 // Damage
							 (float)template.getDamageValueAttachmentPoint().getX(), (float)template.getDamageValueAttachmentPoint().getY(),
							 (float)template.getDamageAttachmentPoint().getX(),(float)template.getDamageAttachmentPoint().getY(), (float)template.getDamageWidth(), (float)template.getDamageHeight(),
							 graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+template.getDamageImage()),

							 // Health
							 (float)template.getHealthValueAttachmentPoint().getX(), (float)template.getHealthValueAttachmentPoint().getY(),
							 (float)template.getHealthAttachmentPoint().getX(),(float)template.getHealthAttachmentPoint().getY(), (float)template.getHealthWidth(), (float)template.getHealthHeight(),
							 graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+template.getHealthImage()),

							(float)template.getDecalAttachmentPoint().getX(),(float)template.getDecalAttachmentPoint().getY(),
							(float)template.getDecalWidth(),(float)template.getDecalHeight(),
							graphicsContext.getTextureCache().get("resources/images/card_art_attachments/"+template.getDecalImages()[card.getType()]),

							 cardCost, cardDamage, cardHealth
							);
					}
				};
				
			// Separate list that the first phase consumes from the front.
			final List<PreLoadedTextureImage> remainingResource=new ArrayList<PreLoadedTextureImage>();
			remainingResource.addAll(preloadImagesList);
			loadNextResource(textureLoader,new Callback<Void>(){
				
				@Override
				public void onSuccess(Void success){
					loadNextResource(cardLoader,new Callback<Void>(){
						
						@Override
						public void onSuccess(Void success){
							// The third phase uploads every texture GraphicsUtils reports as
							// cached, whether or not it is already loaded. Its progress
							// denominator is that count plus file names and cards, without the
							// 500.
							final ResourceLoader<Texture> finalTextureLoader=new ResourceLoader<Texture>(){

								@Override
								protected void loadResource(Texture texture) throws Exception{
									textureManager.loadTexture(texture,glSettings);
								}
							};
							
							
							List<Texture> finalMissingTextures=GraphicsUtils.getAllCachedTextures();
							loadNextResource(finalTextureLoader, new Callback<Void>(){

								@Override
								public void onSuccess(Void success){
									// Makes one more attempt at anything still not loaded.
									// Failures are ignored here, so loading always finishes once
									// this phase is reached.
									final List<Texture> stillMissingTextures=GraphicsUtils.getAllCachedTextures();
									for(final Texture texture:stillMissingTextures){
										if(texture.isLoaded()==false){
											try {
												textureManager.loadTexture(texture,glSettings);
											} catch (Exception e) {
											}
										}
									}
									final long finished=System.currentTimeMillis();
									{
										System.out.println("Loading took "+Utils.getTimeString(finished-start,false,true,false));
									}
									loadingListener.onComplete();
								}

								@Override
								public void onFailure(Exception error) {
									handleError(error);									
								}
							}, finalMissingTextures, loadingListener, loadedCount, finalMissingTextures.size()+(totalFiles-sounds));
						}
						
						@Override
						public void onFailure(Exception error){
							handleError(error);
						}
					}, allCards, loadingListener, loadedCount, totalFiles);
				}
				
				@Override
				public void onFailure(Exception error){
					handleError(error);
				}
			}, remainingResource, loadingListener, loadedCount, totalFiles);
		}
		catch(Exception error){
			handleError(error);
		}
		finally{
			// shutdown only blocks new submissions. Decode tasks already queued keep running after
			// this method returns, while the loading phases continue on later engine frames.
			preloadImageService.shutdown();
		}
	}
	
	/**
	 * Takes one resource from the front of the list per call. It recurses directly until 50 ms
	 * have passed since the last hand-off, then schedules the rest through a timed engine event
	 * and runNextFrame, so the engine can draw progress between batches. An empty list succeeds at
	 * once; the first exception stops the chain and calls onFailure.
	 */
	private <T> void loadNextResource(ResourceLoader<T> loader,Callback<Void> finished,List<T> resources,LoadingListener listener,Reference<Float> loadedCount,float totalFiles){
		if(resources.isEmpty()){
			finished.onSuccess(null);
		}
		else{
			try{
				final T resource=resources.remove(0);
				loader.loadResource(resource);
				loadedCount.setValue(loadedCount.getValue()+1f);
				// Reports the running count over the phase's denominator, for example 120 loaded
				// out of 900 gives 0.133.
				listener.onLoadingProgress((float)loadedCount.getValue()/(float)totalFiles);
				if((System.currentTimeMillis()-lastResourceLoadedFrame)>=PRELOADING_RESOURCE_TIMER_THRESHOLD){
					this.lastResourceLoadedFrame=System.currentTimeMillis();
					graphicsContext.getEngine().addEngineEvent(new TimedEngineEvent(1,1){
						
						@Override
						public void onInvocation(){
						}
						
						@Override
						public void onExpiry(){
							graphicsContext.getEngine().runNextFrame(new Runnable(){
								
								@Override
								public void run(){
									loadNextResource(loader,finished,resources,listener,loadedCount,totalFiles);
								}
							});
						}
					});
				}
				else{
					loadNextResource(loader,finished,resources,listener,loadedCount,totalFiles);
				}
			}
			catch(final Exception error){
				finished.onFailure(error);
			}
		}
	}

	/**
	 * Backed by a ConcurrentLinkedQueue, so actions added from network threads are safely visible
	 * to the thread draining them. getNext returns null when the queue is empty.
	 */
	@Override
	protected ActionQueue createMatchActionQueue(){
		return new ActionQueue(){

			private ConcurrentLinkedQueue<Runnable> queue=new ConcurrentLinkedQueue<Runnable>();

			@Override
			public boolean isEmpty(){
				return queue.isEmpty();
			}

			@Override
			public Runnable getNext(){
				return queue.poll();
			}

			@Override
			public void add(Runnable runnable){
				queue.add(runnable);
			}
		};
	}

	@Override
	protected void logMessage(String message){
		System.out.println(message);
	}
	
	@Override
	protected void logError(Exception error){
		error.printStackTrace();
	}
	
	/**
	 * Shows the error in the UI only once preloadBootResources has stored a UI context; before
	 * that the error is dropped.
	 */
	protected void displayErrorAndroid(final Exception error){
		if(this.uiContext!=null){
			uiContext.onError(error);
		}
	}
	
	/**
	 * Every error routed here is logged and then ends the process with exit status 1.
	 */
	protected void handleError(Exception error){
		logError(error);
		System.exit(1);
	}

	@Override
	protected void terminateClient(){
		System.out.println("Terminating client.");
		// Logs out on the secondary executor; that logout path ends the process with status 0.
		accountService.logoutAndTerminate();
	}

	/**
	 * The engine field is copied to a local, so the null check and the call see the same
	 * reference; it is null until initialise has run.
	 */
	protected void onWindowFocus(){
		final AndroidOpenGLEngine engine=this.engine;
		if(engine!=null){
			engine.getSurfaceView().requestPointerCapture();
		}
	}

	/**
	 * Mutes the current music track and pauses the engine. Anything thrown is swallowed, so the
	 * activity callback itself never fails.
	 */
	protected void onActivityPaused(){
		try{
			if(audioService!=null){
				super.muteCurrentMusicTrack();
			}
			final AndroidOpenGLEngine engine=this.engine;
			if(engine!=null){
				engine.pause();
			}
		}
		catch(Throwable error){
		}
	}

	/**
	 * Mirrors onActivityPaused: unmutes the track, resumes the engine and swallows any error.
	 */
	protected void onActivityResumed(){
		try{
			if(audioService!=null){
				super.unMuteCurrentMusicTrack();
			}
			final AndroidOpenGLEngine engine=this.engine;
			if(engine!=null){
				engine.resume();
			}
		}
		catch(Throwable error){
		}
	}

	/**
	 * Releases the sound manager; audioService must already exist, so this needs createServices to
	 * have run.
	 */
	public void dispose(){
		audioService.dispose();
	}

	/**
	 * Plays sound effects and music. Effects are cached by id and created lazily from the
	 * SoundEffect asset's file name, while each music track is created anew when played. Volumes
	 * are kept as fractions of the 0–100 settings: a setting of 60 becomes 0.6.
	 */
	private class AndroidAudioService implements AudioService{
		
		/**
		 * Effect file names from SoundEffect assets are appended to this folder.
		 */
		private static final String SOUND_EFFECT_PATH="resources/audio/sound_effects/";
		private static final String MUSIC_PATH="resources/audio/music/";
		
		private AndroidSoundManager soundManager;
		private HashMap<String,AndroidSound> soundCache;
		private ReentrantLock soundCacheLock;
		private float musicVolume;
		private float soundVolume;
		
		public AndroidAudioService(){
			// Finished music goes to the base client's onMusicComplete. Playback errors are only
			// printed.
			this.soundManager=new AndroidSoundManager(new SoundManagerListener<AndroidSound,AndroidMusic>(){

				@Override
				public void onMusicFinished(AndroidMusic finishedMusic){
					onMusicComplete();
				}

				@Override
				public void onMusicError(AndroidMusic music,Exception error){
					System.out.println("Error playing music ["+music.getId()+"]:");
					error.printStackTrace(System.out);
				}

				@Override
				public void onSoundError(AndroidSound sound,Exception error){
					System.out.println("Error playing sound ["+sound.getId()+"]:");
					error.printStackTrace(System.out);
				}

				@Override
				public void onSoundFinished(AndroidSound finishedSound){
				}
			},androidContext.getAssets(),30);
			this.soundCache=new HashMap<String,AndroidSound>();
			// A fair lock guards soundCache, so concurrent playSound and preloadSoundEffect calls
			// create at most one AndroidSound per id.
			this.soundCacheLock=new ReentrantLock(true);
		}

		@Override
		public boolean usesTransientSoundMemory(){
			return true;
		}
		
		/**
		 * Unloads every sound and empties the cache, so later plays rebuild their AndroidSound
		 * objects. Errors are ignored.
		 */
		@Override
		public void unloadSounds(){
			try{
				soundManager.unloadAllSounds();
				soundCache.clear();
			}
			catch(Exception error){
			}
		}
		
		public void onSoundVolumeChanged(){
			this.soundVolume=uiSettings.getSoundVolume()/100f;
		}
		
		public void onMusicVolumeChanged(){
			this.musicVolume=uiSettings.getMusicVolume()/100f;
		}

		@Override
		public void playSound(String id) throws Exception{
			this.soundManager.playSound(getCachedSoundEffect(id),soundVolume,0.5f);
		}

		@Override
		public Track playMusic(String id) throws Exception{
			try{
				// A new AndroidMusic is built for each call from the music folder plus the id.
				// Errors are printed and rethrown to the caller.
				return soundManager.playMusic(new AndroidMusic(id,MUSIC_PATH+id),musicVolume);
			}
			catch(Exception error){
				System.out.println("Error playing music!");
				error.printStackTrace(System.out);
				throw error;
			}
		}

		protected void preloadSoundEffect(String id) throws Exception{
			this.soundManager.loadSound(getCachedSoundEffect(id));
		}
		
		/**
		 * Lookup-or-create under the lock. An id with no SoundEffect asset throws
		 * NoSuchAssetException from the asset service, and nothing is cached.
		 */
		private AndroidSound getCachedSoundEffect(String id) throws Exception{
			soundCacheLock.lock();
			try{
				AndroidSound sound=soundCache.get(id);
				if(sound==null){
					final SoundEffect soundEffect=services.getAssetService().get(SoundEffect.class,id);
					sound=new AndroidSound(id,SOUND_EFFECT_PATH+soundEffect.getSoundFile());
					soundCache.put(id,sound);
				}
				return sound;
			}
			finally{
				soundCacheLock.unlock();
			}
		}

		public void dispose(){
			this.soundManager.dispose();
		}
	}
	
	/**
	 * Holds the logged-in session: session key, account, items, campaign state, messages, ladder
	 * and quest caches. Request methods run on the primary executor and report through
	 * invokeCallbackSuccess or invokeCallbackFailure, so callers see results on the engine's next
	 * frame.
	 */
	private class AndroidAccountService implements AccountService{

		private String managementServerHost;
		private int managementServerPort;
		private Account account;
		private AccountItems items;
		private AccountCampaignState campaignState;
		private List<AccountMessage> messages;
		private String sessionKey;
		private HashMap<Integer,LoadQuestsResult> factionQuests;
		private LadderInformation ladderInformation;
		private long ladderInformationLoaded;
		/**
		 * Requests sent before login, such as registration and log-in itself, pass "" as the
		 * session key.
		 */
		private SocketRequestCaller<ManagementClientSession,ManagementServerOperations> requestCaller;
		private String platformVariant;
		private boolean localDeviceAccount;
		private GoogleAuthenticationToken accountToken;
		private BillingClient billingClient;
		/**
		 * Keyed by billing product id, which uses underscores, while game item ids use hyphens.
		 * Every lookup converts, so "card-pack-x" is looked up as "card_pack_x".
		 */
		private HashMap<String,SkuDetails> purchaseOrderDetails;
		/**
		 * Set by processPurchaseOrder(String, Callback) just before the billing flow starts, and
		 * read by the purchases listener when the result arrives, so only one purchase is tracked
		 * at a time.
		 */
		private Callback<Void> currentPurchaseOrderCallback;
		private String currentPurchaseOrderItemId;
		private String locale;
		private String matchRegion;
		private boolean billingClientReady;

		public AndroidAccountService() throws Exception{
			final Attributes<String> config=readConfig(fileManager.loadTextFile("config/config.ini"));
			final ExecutorService service=Executors.newSingleThreadExecutor();
			// The management address comes from a blocking HTTP fetch while the constructor runs,
			// from config.ini's MANAGEMENT_SERVER_HOST_URL or else the URL below.
			// The body must be "host:port": "h:9000" gives host h and port 9000. The millisecond
			// query parameter makes every fetch a distinct request.
			final String[] serverHostData=service.submit(new Callable<String>(){

				@Override
				public String call() throws Exception{
					return ServerUtils.sendHttpRequest(config.getValue("MANAGEMENT_SERVER_HOST_URL","https://www.game-portal.example/transient/management_server.host")+"?v="+System.currentTimeMillis(),false);
				}
			}).get().trim().split("\\:");
			service.shutdown();
			this.managementServerHost=serverHostData[0].trim();
			this.managementServerPort=Integer.parseInt(serverHostData[1].trim());
			this.factionQuests=new HashMap<Integer,LoadQuestsResult>();
			this.requestCaller=new SocketRequestCaller<ManagementClientSession,ManagementServerOperations>(managementServerHost,managementServerPort,new DefaultSocketFactoryProvider());
			this.platformVariant="Android - "+Build.MODEL;
			// The device's language code, for example "en"; preloadBootResources replaces it with
			// a saved choice.
			this.locale=Locale.getDefault().getLanguage();
			this.matchRegion=null;
			// Handles billing results. On OK it processes the first purchased item whose product
			// list contains the current item id with hyphens turned into underscores. Cancelled,
			// already-owned and other errors fail the current callback with a message.
			PurchasesUpdatedListener purchasesUpdatedListener=new PurchasesUpdatedListener() {

				@Override
				public void onPurchasesUpdated(BillingResult responseCode, List<Purchase> purchases) {
					if(responseCode.getResponseCode()==BillingResponseCode.OK && purchases!=null){
						for(Purchase purchase:purchases){
							if(purchase.getPurchaseState()==Purchase.PurchaseState.PURCHASED && purchase.getSkus().contains(currentPurchaseOrderItemId.replace("-","_"))){
								processPurchaseOrder(purchase,currentPurchaseOrderCallback);
								return;
							}
						}
					}
					else if(responseCode.getResponseCode()==BillingResponseCode.USER_CANCELED){
						invokeCallbackFailure(currentPurchaseOrderCallback,new Exception("User cancelled payment."));
					}
					else if(responseCode.getResponseCode()==BillingResponseCode.ITEM_ALREADY_OWNED){
						invokeCallbackFailure(currentPurchaseOrderCallback,new Exception("Error consuming purchased item. Log back in again to retrieve it."));
					}
					else{
						System.out.println("Billing error: "+responseCode.getDebugMessage());
						invokeCallbackFailure(currentPurchaseOrderCallback,new Exception("Unable to to process payment."));
					}
				}
				
			};
			// The billing client is only built here; it connects on demand in
			// ensureBillingClientReady.
			this.billingClient=BillingClient.newBuilder(androidContext).setListener(purchasesUpdatedListener).enablePendingPurchases().build();
			this.billingClientReady=false;
		}
		
		@Override
		public String getLocale(){
			return locale;
		}
		
		public void setLocale(String locale){
			this.locale=locale;
		}
		
		public List<StringPair> getLocaleChoices(){
			return Arrays.asList(new StringPair("en","English"),new StringPair("ru","Русский"));
		}

		/**
		 * Asks the server for asset overrides for every configured asset type and replaces
		 * matching local assets by id. Any failure is logged and still reported as success, so
		 * loading continues with the assets read from disk.
		 */
		@Override
		public void performPreLoadingChecks(final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						final CheckAssetOverridesRequest checkRequest=new CheckAssetOverridesRequest(0.14,new ArrayList<String>(assetService.getTypes()));
						final AssetOverridesResult assetOverrides=requestCaller.send("",checkRequest);
						if(assetOverrides.hasOverrides()){
							for(final String type:assetOverrides.getOverrides().keySet()){
								for(final Asset asset:assetOverrides.getOverrides().get(type)){
									assetService.overrideAsset(asset);
								}
							}
						}
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						ServerUtils.log("Error performing preloading checks:",error);
						invokeCallbackSuccess(callback,null);
					}
				}
			});
		}
		
		@Override
		public void setLoginType(boolean localDeviceAccount){
			this.localDeviceAccount=localDeviceAccount;
		}
		
		@Override
		public boolean isLocalLoginType(){
			return this.localDeviceAccount;
		}
		
		/**
		 * Pings each region's ping address three times, averages the times and returns the fastest
		 * region. A region whose ping throws or times out keeps -1 and is skipped. null, logged as
		 * "Default", comes back when no region answers or the lookup itself fails.
		 */
		private String determineBestMatchRegion(){
			try{
				final MatchServerRegionDetails details=requestCaller.send("",new GetMatchServerRegionDetailsRequest());
				// Four threads per region: three pings plus one collector, so every region's work
				// can run at the same time.
				final ExecutorService service=Executors.newFixedThreadPool(details.getRegions().size()*4);
				final ConcurrentHashMap<String,Double> locationDurations=new ConcurrentHashMap<String,Double>();
				final CountDownLatch latch=new CountDownLatch(details.getRegions().size());
				for(final String currRegion : details.getRegions().keySet()){
					final MatchServerRegionDetails.MatchServerRegionDetailsEntry entry=details.getRegions().get(currRegion);
					final Reference<Throwable> exception=Reference.create(null);
					final List<Future<?>> futures=new ArrayList<Future<?>>();
					final List<Long> durations=Collections.synchronizedList(new ArrayList<Long>());
					locationDurations.put(currRegion,-1.0);
					final SocketRequestCaller caller=new SocketRequestCaller<>(entry.getPingAddress(),entry.getPingSocketPort(),new DefaultSocketFactoryProvider());
					for(int i=0;i<3;i++){
						futures.add(service.submit(new Runnable(){
							
							@Override
							public void run(){
								try{
									final long start=System.currentTimeMillis();
									caller.send("",new PingRequest(),5000);
									final long end=System.currentTimeMillis();
									final long duration=end-start;
									durations.add(duration);
								}
								catch(final Throwable error){
									exception.setValue(error);
								}
							}
						}));					
					}
					final Runnable collector;
					service.execute(collector=new Runnable(){
						@Override
						public void run(){
							try{
								for(final Future<?> future:futures){
									// Each ping gets up to 3 seconds; a timeout jumps to the catch
									// and leaves the region at -1.
									future.get(3000,TimeUnit.MILLISECONDS);;
								}
								if(exception.getValue()==null){
									double average=0.0;
									// Averages the three ping times, for example 40, 50 and 60 ms
									// average to 50.
									for(int i=0;i<3;i++){
										final Long duration=durations.get(i);
										if(duration!=null){
											average+=((double)duration);
										}
									}
									average/=3;
									locationDurations.put(currRegion,average);
								}
								else{
									ServerUtils.log("Error pinging "+currRegion+": "+exception.getValue().getClass().getName()+":",exception.getValue());
								}
							}
							catch(final Throwable error){
								ServerUtils.log("Timeout pinging "+currRegion);
							}
							finally{
								latch.countDown();
							}
						}
					});
				}
				// Waits at most 10 seconds for all collectors; regions that have not finished
				// still read -1 and are ignored.
				latch.await(10,TimeUnit.SECONDS);
				service.shutdown();
				// Starts at Long.MAX_VALUE as a double, so any measured average is smaller.
				double minValue=Long.MAX_VALUE;
				String minRegion=null;
				for(final String region : locationDurations.keySet()){
					final double currDur=locationDurations.get(region);
					System.out.println("Duration "+currDur+" for "+region);
					if(currDur>=0.0){
						if(currDur<minValue){
							minValue=currDur;
							minRegion=region;
						}
					}
				}
				logMessage("Selected match region: "+(minRegion==null?"Default":minRegion));
				return minRegion;
			}
			catch(Throwable error){
				ServerUtils.log("Error determining best match region: ",error);
				return null;
			}
		}
		
		/**
		 * Uses the locale's sign-in button when that file exists, otherwise the default one.
		 * Errors while checking also fall back to default.
		 */
		@Override
		public Texture getSigninButtonTexture(){
			try{
				if(fileManager.fileExists("resources/images/ui/sign_in/google/"+locale+"/button.png")){
					return textureCache.get("resources/images/ui/sign_in/google/"+locale+"/button.png");
				}
			}
			catch(Throwable error){
			}
			return textureCache.get("resources/images/ui/sign_in/google/default/button.png");
		}
		
		@Override
		public Texture getLocalLoginButtonTexture(){
			try{
				if(fileManager.fileExists("resources/images/ui/sign_in/google/"+locale+"/button_local.png")){
					return textureCache.get("resources/images/ui/sign_in/google/"+locale+"/button_local.png");
				}
			}
			catch(Throwable error){
			}
			return textureCache.get("resources/images/ui/sign_in/google/default/button_local.png");
		}
		
		/**
		 * Completes a store purchase in three steps: the server records the order, the purchase is
		 * consumed, and only after a successful consume does the server process it and return new
		 * items. Item ids turn underscores back into hyphens. Price and currency come from
		 * purchaseOrderDetails, so loadPurchaseOrderCosts must have run first.
		 */
		private void processPurchaseOrder(Purchase purchase,Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						String token=purchase.getPurchaseToken();
						String orderId=purchase.getOrderId();
						
						String itemId=purchase.getSkus().get(0).replace("_","-");
						final SkuDetails details=purchaseOrderDetails.get(itemId.replace("-","_"));
						final PurchaseOrderInitiation initiation=requestCaller.send(sessionKey,new ProductInitiatePurchaseOrderRequest(itemId,new GooglePurchaseOrderInitiationMetadata(token,orderId,details.getPriceCurrencyCode(),details.getPriceAmountMicros())));

						ConsumeParams consumeParams=ConsumeParams.newBuilder()
								.setPurchaseToken(purchase.getPurchaseToken())
								.build();					
						ConsumeResponseListener listener=new ConsumeResponseListener() {
							@Override
							public void onConsumeResponse(BillingResult billingResult,String purchaseToken){
								primaryThreadService.execute(new Runnable() {

									@Override
									public void run(){
										try{
											if(billingResult.getResponseCode()==BillingResponseCode.OK){
												items=requestCaller.send(sessionKey,new ProductProcessPurchaseOrderRequest(itemId,initiation.getTransactionId(),new GooglePurchaseOrderProcessingMetadata(purchaseToken,orderId,details.getPriceCurrencyCode(),details.getPriceAmountMicros())));
												invokeCallbackSuccess(callback,null);
											}
											else{
												invokeCallbackFailure(callback,new Exception("Error consuming purchased item. Log back in again to retrieve it."));
											}
										} catch(Throwable error){
											invokeCallbackFailure(callback,new Exception(error));
										}
										finally{
											try{
												// Pointer capture is requested again after the
												// billing flow, whatever the outcome.
												engine.getSurfaceView().requestPointerCapture();
											}
											catch(Throwable error){
											}
										}
									}
								});							
							}
						};

						billingClient.consumeAsync(consumeParams,listener);
					} catch(Throwable error){
						invokeCallbackFailure(callback, new Exception(error));
					}
				}
			});
		}
		
		/**
		 * Connects the billing client once and calls onReady straight away when it is already
		 * ready. A service disconnect clears the flag, so the next call reconnects.
		 */
		private void ensureBillingClientReady(final Callback<Void> onReady){
			if(billingClientReady){
				onReady.onSuccess(null);
				return;
			}
			else{
			    billingClient.startConnection(new BillingClientStateListener(){
			        @Override
			        public void onBillingSetupFinished(BillingResult billingResult){
			            if(billingResult.getResponseCode()==BillingResponseCode.OK){
							billingClientReady=true;
							onReady.onSuccess(null);
			            }
			            else if(billingResult.getResponseCode()==BillingResponseCode.BILLING_UNAVAILABLE){
			            	billingClientReady=false;
			            	System.out.println("Billing unavailable");
				        	onReady.onFailure(new Exception("No connection to the billing service."));
			            }
			        }
			        @Override
			        public void onBillingServiceDisconnected(){
			        	billingClientReady=false;
			        }
			    });
			}
		}

		protected String getManagementServerHost(){
			return managementServerHost;
		}

		protected int getManagementServerPort(){
			return managementServerPort;
		}

		@Override
		public Account getCurrentAccount(){
			return account;
		}
		
		@Override
		public AccountItems getAccountItems(){
			return items;
		}
		
		@Override
		public AccountCampaignState getAccountCampaignState(){
			return campaignState;
		}
		
		@Override
		public List<AccountMessage> getAccountMessages(){
			return messages;
		}

		protected String getSessionKey(){
			return sessionKey;
		}
		
		/**
		 * Registration runs before any session exists, so the session key is "" and the current
		 * locale is sent along.
		 */
		@Override
		public void registerWithEmailPassword(final String email,final String password,final String alias,final String language,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send("",new AccountRegistrationEmailPasswordRequest(email,password,alias,language,locale));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void registerWithAuthenticationToken(final String alias,final String language,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						// Guest registration reads the stored guest credentials. An empty stored
						// timestamp makes Long.parseLong throw, which reports a failure.
						if(localDeviceAccount){
							String guestId = sharedPreferences.getString(SAVED_PROPERTY_GUEST_ID,"");
							String guestTimestamp = sharedPreferences.getString(SAVED_PROPERTY_GUEST_TIMESTAMP,"");
							String guestPasscode = sharedPreferences.getString(SAVED_PROPERTY_GUEST_PASSCODE,"");
							
							requestCaller.send("",new AccountRegistrationWithTokenRequest("GUEST",new GuestAuthenticationToken(guestId,Long.parseLong(guestTimestamp),guestPasscode),alias,language,locale));
							invokeCallbackSuccess(callback,null);
						}
						else{
							requestCaller.send("",new AccountRegistrationWithTokenRequest("Android",accountToken,alias,language,locale));
							invokeCallbackSuccess(callback,null);
						}
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void linkWithAuthenticationToken(final String email,final String password,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send("",new AccountLinkWithTokenRequest("Android",accountToken,email,password));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void generateResetPasswordCode(final String email,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send("",new GeneratePasswordResetCodeRequest(email));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void resetPassword(final String email,final String password,final String resetPasswordCode,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send("",new AccountPasswordResetRequest(email,password,resetPasswordCode));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void generateLinkingCode(final Callback<String> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						final TransferableString transfer=requestCaller.send(sessionKey,new AccountGenerateLinkingCodeRequest());
						invokeCallbackSuccess(callback,transfer.getValue());
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void attemptAutoLogin(final Callback<Boolean> callback){
			// Reports true when logged in and false when the server's error message contains
			// AccountNotRegisteredException; any other error is a failure. Success waits for the
			// store product prices to load.
			if(localDeviceAccount){
				primaryThreadService.execute(new Runnable(){
	
					@Override
					public void run(){
						try{
							String guestId = sharedPreferences.getString(SAVED_PROPERTY_GUEST_ID,"");
							String guestTimestamp = sharedPreferences.getString(SAVED_PROPERTY_GUEST_TIMESTAMP,"");
							String guestPasscode = sharedPreferences.getString(SAVED_PROPERTY_GUEST_PASSCODE,"");

							// Guest credentials are generated only when any of the three is
							// missing, then stored. Later launches reuse them, so the device keeps
							// the same guest account.
							if(guestId==null||guestId.isEmpty()||guestTimestamp==null||guestTimestamp.isEmpty()||guestPasscode==null||guestPasscode.isEmpty()){
								// The id is two random UUIDs joined by "_". The passcode is 20
								// decimal digits drawn from SecureRandom.
								final Random random=new SecureRandom();
								guestId=UUID.randomUUID().toString()+"_"+UUID.randomUUID().toString();
								guestTimestamp=String.valueOf(System.currentTimeMillis());
								guestPasscode="";
								
								for(int i=0;i<20;i++){
									guestPasscode+=(random.nextInt(10));
								}
								final SharedPreferences.Editor editor=sharedPreferences.edit();
								editor.putString(SAVED_PROPERTY_GUEST_ID,guestId);
								editor.putString(SAVED_PROPERTY_GUEST_TIMESTAMP,guestTimestamp);
								editor.putString(SAVED_PROPERTY_GUEST_PASSCODE,guestPasscode);
								editor.apply();
							}
							// A fresh best region is measured before every log-in and sent with
							// the request.
							matchRegion=determineBestMatchRegion();
							AccountLogInResult result=requestCaller.send("",new AccountLogInWithTokenRequest("GUEST",platformVariant,locale,matchRegion,new GuestAuthenticationToken(guestId,Long.parseLong(guestTimestamp),guestPasscode),0.14));
							processLogInResult(result);
							loadPurchaseOrderCosts(new Callback<Void>(){
								
								@Override
								public void onSuccess(Void success){
									invokeCallbackSuccess(callback,true);
								}
								
								@Override
								public void onFailure(Exception error){
									invokeCallbackFailure(callback, error);
								}
							});
						}
						catch(Throwable error){
							if(error.getMessage()!=null&&error.getMessage().contains("AccountNotRegisteredException")){
								invokeCallbackSuccess(callback,false);
							}
							else{
								invokeCallbackFailure(callback,new Exception(error));
							}
						}
					}
				});
			}
			else{
				primaryThreadService.execute(new Runnable(){
	
					@Override
					public void run(){
						androidContext.login(new GoogleLoginTokenReceiver(){
							
							@Override
							public void onToken(String token){
								accountToken=new GoogleAuthenticationToken(token);								
								// The token may arrive on another thread, so the log-in requests
								// are pushed back onto the primary executor.
								primaryThreadService.execute(new Runnable(){
									
									@Override
									public void run(){
										try{				
											matchRegion=determineBestMatchRegion();
											AccountLogInResult result=requestCaller.send("",new AccountLogInWithTokenRequest("Android",platformVariant,locale,matchRegion,accountToken,0.14));
											processLogInResult(result);
											loadPurchaseOrderCosts(new Callback<Void>(){
												
												@Override
												public void onSuccess(Void success){
													invokeCallbackSuccess(callback,true);
												}
												
												@Override
												public void onFailure(Exception error){
													invokeCallbackFailure(callback,error);
												}
											});
										}
										catch(Throwable error){
											// When the token account is not registered but guest
											// credentials exist, both tokens are linked on the
											// server and the user logs in with the token. The
											// guest account is thus carried over instead of
											// reporting "not registered".
											if(error.getMessage()!=null&&error.getMessage().contains("AccountNotRegisteredException")){
												String guestId = sharedPreferences.getString(SAVED_PROPERTY_GUEST_ID,"");
												String guestTimestamp = sharedPreferences.getString(SAVED_PROPERTY_GUEST_TIMESTAMP,"");
												String guestPasscode = sharedPreferences.getString(SAVED_PROPERTY_GUEST_PASSCODE,"");
												if(guestId!=null&&!guestId.isEmpty()&&guestTimestamp!=null&&!guestTimestamp.isEmpty()&&guestPasscode!=null&&!guestPasscode.isEmpty()){
													try{
														requestCaller.send("",new AccountLinkWithMultipleTokensRequest("Android",accountToken,"GUEST",new GuestAuthenticationToken(guestId,Long.parseLong(guestTimestamp),guestPasscode)));
														loginWithAuthenticationToken(new Callback<Void>(){
	
															@Override
															public void onSuccess(Void success){
																invokeCallbackSuccess(callback, true);
															}
	
															@Override
															public void onFailure(Exception error){
																invokeCallbackFailure(callback, error);
															}
														});
													}
													catch(Throwable error2){
														invokeCallbackFailure(callback,new Exception(error2));
													}
												}
												else{
													invokeCallbackSuccess(callback, false);
												}
											}
											else{
												invokeCallbackFailure(callback,new Exception(error));
											}
										}	
									}
								});
							}
							
							@Override
							public void onError(Exception error){
								// A token failure is passed to handleError on the next frame,
								// which ends the process.
								engine.runNextFrame(new Runnable(){
									
									@Override
									public void run(){
										handleError(error);
									}
								});
							}
						},false);
					}
				});
			}
		}
		
		@Override
		public void loginWithEmailPassword(final String email,final String password,final boolean rememberPassword,final boolean autoLogin,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						matchRegion=determineBestMatchRegion();
						AccountLogInResult result= requestCaller.send("",new AccountLogInEmailPasswordRequest(email,password,"Android",platformVariant,locale,matchRegion,0.14));
						processLogInResult(result);
						loadPurchaseOrderCosts(new Callback<Void>(){
							
							@Override
							public void onSuccess(Void success){
								invokeCallbackSuccess(callback, null);
							}
							
							@Override
							public void onFailure(Exception error){
								invokeCallbackFailure(callback, error);
							}
						});
					}
					catch(Throwable error){
						invokeCallbackFailure(callback, new Exception(error.getMessage(), error));
					}
				}
			});
		}
		
		/**
		 * Logs in with the stored guest credentials or with the token saved during
		 * attemptAutoLogin, depending on the login type set through setLoginType.
		 */
		@Override
		public void loginWithAuthenticationToken(final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						matchRegion=determineBestMatchRegion();
						AccountLogInResult result;
						if(localDeviceAccount){
							String guestId=sharedPreferences.getString(SAVED_PROPERTY_GUEST_ID,"");
							String guestTimestamp=sharedPreferences.getString(SAVED_PROPERTY_GUEST_TIMESTAMP,"");
							String guestPasscode=sharedPreferences.getString(SAVED_PROPERTY_GUEST_PASSCODE,"");
							result=requestCaller.send("",new AccountLogInWithTokenRequest("GUEST",platformVariant,locale,matchRegion,new GuestAuthenticationToken(guestId,Long.parseLong(guestTimestamp),guestPasscode),0.14));
						}
						else{
							result=requestCaller.send("",new AccountLogInWithTokenRequest("Android",platformVariant,locale,matchRegion,accountToken,0.14));
						}
						processLogInResult(result);
						loadPurchaseOrderCosts(new Callback<Void>(){
							
							@Override
							public void onSuccess(Void success){
								invokeCallbackSuccess(callback, null);
							}
							
							@Override
							public void onFailure(Exception error){
								invokeCallbackFailure(callback, error);
							}
						});
					}
					catch(Throwable error){
						invokeCallbackFailure(callback, new Exception(error));
					}
				}
			});
		}

		/**
		 * Replaces all session state from the log-in result. Clearing firstTap stops the repeated
		 * capture requests on touch-up.
		 */
		private void processLogInResult(AccountLogInResult result){
			this.sessionKey=result.getSessionKey();
			this.account=result.getAccount();
			this.items=result.getItems();
			this.campaignState=result.getCampaignState();
			this.messages=result.getMessages();
			try{
				firstTap=false;
				engine.getSurfaceView().requestPointerCapture();
			}
			catch(Throwable error){
			}
		}
		
		/**
		 * Queries two pack sizes per faction name. For a faction named "Stone" these are
		 * card_pack_standard_stone_x10 and card_pack_standard_stone_x100. On success it rebuilds
		 * purchaseOrderDetails and starts processing leftover purchases.
		 */
		private void loadPurchaseOrderCosts(final Callback<Void> callback){
			ensureBillingClientReady(new Callback<Void>(){

				@Override
				public void onSuccess(Void success){
					List<String> skuList = new ArrayList<>();
					for(String key:Faction.FACTION_NAMES){
						key = key.toLowerCase();
				        skuList.add("card_pack_standard_"+key+"_x10");
				        skuList.add("card_pack_standard_"+key+"_x100");
					}
			        SkuDetailsParams.Builder params=SkuDetailsParams.newBuilder();
			        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
			        billingClient.querySkuDetailsAsync(params.build(),new SkuDetailsResponseListener() {
						@Override
						public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> skuDetails) {
							if(billingResult.getResponseCode()==BillingResponseCode.OK){
								purchaseOrderDetails=new HashMap<String, SkuDetails>();
								for(SkuDetails details:skuDetails){
									String sku=details.getSku();
									purchaseOrderDetails.put(sku,details);
								}
								//Process pending purchases
						        billingClient.queryPurchasesAsync(BillingClient.SkuType.INAPP,new PurchasesResponseListener() {
									@Override
									public void onQueryPurchasesResponse(BillingResult billingResult, List<Purchase> purchases) {
										if(billingResult.getResponseCode()==BillingResponseCode.OK){
											for(final Purchase purchase:purchases){
												if(!purchase.isAcknowledged()){
													processPurchaseOrder(purchase,new Callback<Void>() {
														@Override
														public void onSuccess(Void response) {
															toast("A previously unfulfilled purchase has now been processed.",Toast.LENGTH_SHORT);
															System.out.println("Successfully fulfilled stalled purchase order "+purchase.getOrderId()+".");
														}

														@Override
														public void onFailure(Exception error) {
															System.out.println("Failed to fulfill stalled purchase order "+purchase.getOrderId()+".");
															error.printStackTrace(System.out);
														}
													});
												}
											}
										}
										else{
											System.out.println("Failed to fulfill stalled purchase orders: "+billingResult.getDebugMessage());
										}
								    }
						        });						        
								// Success is reported right after the pending-purchase query
								// starts, so log-in does not wait for leftovers to be fulfilled.
								callback.onSuccess(null);
							}
							else{
							 	callback.onFailure(new Exception(billingResult.getDebugMessage()));
							}
					    }
					});
				}
				
				@Override
				public void onFailure(Exception error){
					callback.onFailure(error);
				}
			});
		}

		@Override
		public String getPurchaseOrderPrice(String id){
			// Looks up the price by the id with underscores. A product the store did not return
			// shows "Unavailable".
			final SkuDetails details=purchaseOrderDetails.get(id.replace("-","_"));
			return details==null?"Unavailable":details.getPrice();
		}
		
		@Override
		public void logout(final Callback<Void> callback,boolean unbindToken){
			logout(callback,unbindToken,false);
		}
		
		private void logoutAndTerminate(){
			logout(null,false,true);
		}

		/**
		 * Runs on the secondary executor. It sends a log-out request when an account is set, and
		 * the process exits with status 0 whether or not the request succeeds.
		 */
		private void logout(final Callback<Void> callback,boolean unbindToken,boolean terminate){
			secondaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						if(account!=null){
							requestCaller.send(sessionKey,new AccountLogOutRequest(account.getId()));
						}
						System.out.println("Logged out and exiting game.");
						System.exit(0);
					}
					catch(Throwable error){
						System.exit(0);
					}
				}
			});
		}

		@Override
		public String getLastAccountEmail(){
			return "";
		}

		@Override
		public void createDeck(final int faction,final int deckIndex,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						// The server returns the new deck, which replaces the local deck at
						// deckIndex. That index must already exist in the faction's deck list, or
						// List.set throws and the callback fails.
						Deck deck=requestCaller.send(sessionKey,new CreateDeckRequest(faction,deckIndex));
						account.getFactionStates().get(faction).getDecks().set(deckIndex,deck);
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void updateDeck(final int faction,final int deckIndex,final String deckName,final List<String> cardIds,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						Deck deck=requestCaller.send(sessionKey,new UpdateDeckRequest(faction,deckIndex,deckName,cardIds));
						account.getFactionStates().get(faction).getDecks().set(deckIndex,deck);
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		@Override
		public void loadFriends(final Callback<TransferableList<FriendState>> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						invokeCallbackSuccess(callback,requestCaller.send(sessionKey,new LoadFriendsRequest()));
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		@Override
		public void requestFriend(final String friendAlias,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send(sessionKey,new RequestFriendRequest(friendAlias));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		@Override
		public void removeFriend(final String friendAlias,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send(sessionKey,new RemoveFriendRequest(friendAlias));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		private void reloadLadderInformation(final Callback<LadderInformation> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						ladderInformation=requestCaller.send(sessionKey,new LoadLadderInformationRequest());
						ladderInformationLoaded=System.currentTimeMillis();
						invokeCallbackSuccess(callback,ladderInformation);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		/**
		 * Reloads when there is no cached ladder data, when more than 60 s have passed since the
		 * season's end time, or when the data is over 10 minutes (600000 ms) old. Data loaded 5
		 * minutes ago, in a season still running, is returned straight away.
		 */
		@Override
		public void loadLadderInformation(final Callback<LadderInformation> callback){
			if(ladderInformation==null || ((System.currentTimeMillis()-ladderInformation.getSeasonEnds())>60000) || ((System.currentTimeMillis()-ladderInformationLoaded)>600000)){
				reloadLadderInformation(callback);
			}
			else{
				callback.onSuccess(ladderInformation);
			}
		}
		
		private void reloadQuests(final int faction,final Callback<LoadQuestsResult> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						final LoadQuestsResult result=requestCaller.send(sessionKey,new QuestStatusRequest(faction));
						factionQuests.put(faction,result);
						invokeCallbackSuccess(callback,result);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		/**
		 * Quests are cached per faction and reloaded once 86,340,000 ms (24 hours minus one
		 * minute) have passed since the last quest was gained.
		 */
		@Override
		public void loadQuestStatus(final int faction,final Callback<LoadQuestsResult> callback){
			final LoadQuestsResult previousResult=factionQuests.get(faction);
			if(previousResult==null || (System.currentTimeMillis()-previousResult.getFactionQuests().getLastQuestGained())>=(24*60*60*1000-(60*1000))){
				reloadQuests(faction,callback);
			}
			else{
				callback.onSuccess(previousResult);
			}
		}

		@Override
		public void processRedeemCard(final String cardId,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						// The server returns the full updated item set, which replaces the local
						// one.
						items=requestCaller.send(sessionKey,new CardRedeemRequest(cardId));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		@Override
		public void processScrapCard(final int faction,final String cardId,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						items=requestCaller.send(sessionKey,new CardScrapRequest(faction,cardId));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		/**
		 * Refreshes items, campaign state, messages, ladder and play-faction quests in that order,
		 * and fails at the first error. After two or more campaign missions are completed, it
		 * requests the review flow once and reports success after the flow completes.
		 */
		@Override
		public void updateItemStatus(final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						items=requestCaller.send(sessionKey,new ItemStatusRequest());
						campaignState=requestCaller.send(sessionKey,new CampaignStatusRequest());
						messages=requestCaller.send(sessionKey,new LoadMessagesRequest());
						ladderInformation=requestCaller.send(sessionKey,new LoadLadderInformationRequest());
						ladderInformationLoaded=System.currentTimeMillis();
						factionQuests.put(account.getPlayFaction(),requestCaller.send(sessionKey,new QuestStatusRequest(account.getPlayFaction())));
						if(campaignState.getMissonsCompleted().size()>=2){
							if(!Boolean.parseBoolean(sharedPreferences.getString(SAVED_PROPERTY_REVIEW_ASKED,"false"))){
								final SharedPreferences.Editor editor=sharedPreferences.edit();
								editor.putString(SAVED_PROPERTY_REVIEW_ASKED,String.valueOf(true));
								editor.apply();
								final ReviewManager manager=ReviewManagerFactory.create(androidContext);
								manager.requestReviewFlow().addOnCompleteListener(task->{
								    if(task.isSuccessful()){
								        manager.launchReviewFlow(androidContext,task.getResult()).addOnCompleteListener(task2->{
									        invokeCallbackSuccess(callback,null);
								        });
								    }
								    else{
								        task.getException().printStackTrace(System.out);
								        invokeCallbackSuccess(callback,null);
								    }
								});
							}
							else{
								invokeCallbackSuccess(callback,null);
							}
						}
						else{
							invokeCallbackSuccess(callback,null);
						}
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		/**
		 * A product the store returned launches the billing flow, and its result arrives through
		 * the purchases listener set up in the constructor. An item with no store product is sent
		 * to the server as an initiate-then-process pair with empty metadata and an amount of 100.
		 */
		@Override
		public void processPurchaseOrder(final String item,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					currentPurchaseOrderItemId=item;
					currentPurchaseOrderCallback=callback;
					if(purchaseOrderDetails.containsKey(item.replace("-","_"))){
						BillingFlowParams flowParams=BillingFlowParams.newBuilder().setSkuDetails(purchaseOrderDetails.get(item.replace("-","_"))).build();
						if(billingClient.launchBillingFlow(androidContext,flowParams).getResponseCode()!=BillingResponseCode.OK){
							invokeCallbackFailure(callback,new Exception("Billing unavailable"));
						}
					}
					else{
						try{
							final PurchaseOrderInitiation initiation=requestCaller.send(sessionKey,new ProductInitiatePurchaseOrderRequest(item,new GooglePurchaseOrderInitiationMetadata("","","",100)));
							items=requestCaller.send(sessionKey,new ProductProcessPurchaseOrderRequest(item,initiation.getTransactionId(),new GooglePurchaseOrderProcessingMetadata("","","",100)));
							invokeCallbackSuccess(callback,null);
						}
						catch(Throwable error){
							invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
						}
					}
				}
			});
		}

		@Override
		public void processUnlockItem(final String type,final String item,final int faction,final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						items=requestCaller.send(sessionKey,new ProductItemUnlockRequest(type,item,faction));
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		/**
		 * Adds each card in the opened pack to the local counts, duplicates included. With "a"
		 * absent and a pack of [a, a, b], the counts become a=2 and b=1.
		 */
		@Override
		public void openCardPack(final String item,final Callback<CardPack> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						final CardPack pack=requestCaller.send(sessionKey,new OpenCardPackRequest(item));
						for(final String cardId: pack.getCards()){
							final Integer currQuantity=account.getCards().get(cardId);
							account.getCards().put(cardId,currQuantity==null?1:currQuantity+1);
						}
						invokeCallbackSuccess(callback, pack);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback, new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public void deleteAccount(final Callback<Void> callback){
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send(sessionKey,new AccountDeletionRequest());
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}

		@Override
		public float getSigninButtonWidthRatio(){
			return 4.15f;
		}

		@Override
		public boolean requiresSigninButton(){
			return true;
		}
	}
	
	/**
	 * Runs the callback on the engine's next frame, so results from executor threads reach the
	 * game on the engine's thread.
	 */
	private <T> void invokeCallbackSuccess(final Callback<T> callback,final T success){
		engine.runNextFrame(new Runnable(){
			
			@Override
			public void run(){
				callback.onSuccess(success);
			}
		});
	}
	
	/**
	 * Failure counterpart of invokeCallbackSuccess, also delivered on the next engine frame.
	 */
	private void invokeCallbackFailure(final Callback<?> callback,final Exception error){
		engine.runNextFrame(new Runnable(){
			
			@Override
			public void run(){
				callback.onFailure(error);
			}
		});
	}

	/**
	 * Parses key=value lines. Lines starting with "#" and lines whose "=" is missing or first are
	 * skipped. "  port = 9000 " gives key "port" and value "9000", and "a=b=c" gives key "a" and
	 * value "b=c". A trailing "\r" is removed by trim.
	 */
	public static Attributes<String> readConfig(String config) throws Exception{
		final Attributes<String> attributes=new Attributes<String>();
		for(final String line:config.split("\n")){
			final String trimmed=line.trim();
			if(!trimmed.startsWith("#")){
				final int separatorIndex=trimmed.indexOf("=");
				if(separatorIndex>0){
					final String key=trimmed.substring(0,separatorIndex).trim();
					attributes.setValue(key,trimmed.substring(separatorIndex+1,trimmed.length()).trim());
				}
			}
		}
		return attributes;
	}

	/**
	 * One load step for loadNextResource; an exception it throws ends that phase's chain.
	 */
	private abstract class ResourceLoader<T>{
		
		protected abstract void loadResource(T resource) throws Exception;

	}
	
	/**
	 * Maps resource paths to Texture objects, storing ".tba" paths under their ".png" name. get
	 * creates missing entries lazily; on large screens it reads from an "images_highres" copy when
	 * one exists, but stores it under the requested path.
	 */
	private class AndroidTextureCache implements TextureCache{

		private HashMap<String,Texture> cache;

		protected AndroidTextureCache(){
			this.cache=new HashMap<String,Texture>();
		}

		public boolean has(String resourcePath){
			if(resourcePath.endsWith(".tba")){
				resourcePath=resourcePath.replace(".tba",".png");
			}
			return cache.containsKey(resourcePath);
		}
		
		@Override
		public Texture get(String resourcePath){
			if(resourcePath.endsWith(".tba")){
				resourcePath=resourcePath.replace(".tba",".png");
			}
			Texture texture=cache.get(resourcePath);
			if(texture==null){
				System.out.println("Returning non-cached texture source for "+resourcePath);
				String path;
				// For example, "resources/images/x.png" reads from
				// "resources/images_highres/x.png" when that file exists; otherwise, or on any
				// error, it uses the original path.
				if(!isSmallScreen && resourcePath.contains("images/")){
					try{
						String tempPath=resourcePath.replace("/images/","/images_highres/");
						if(fileManager.fileExists(tempPath)){
							path=tempPath;
							System.out.println("Upgraded to highres variant at "+path);
						}
						else{
							path=resourcePath;
						}
					}
					catch(Throwable error){
						path=resourcePath;
					}
				}
				else{
					path=resourcePath;
				}
				texture=new Texture(resourcePath,new AndroidTextureFileSource(androidContext,path));
				cache.put(resourcePath,texture);
			}
			return texture;
		}
		
		public void put(Texture texture){
			String textureId=texture.getId();
			if(textureId.endsWith(".tba")){
				textureId=textureId.replace(".tba",".png");
			}
			System.out.println("Caching texture for "+textureId);
			cache.put(textureId,texture);
		}
		
		/**
		 * Unloads the GL data of loaded theme textures but keeps their entries, so later gets
		 * return the same Texture objects to load again. Unload errors are ignored.
		 */
		@Override
		public void unloadThemeTextures(){
			for(String resourcePath:cache.keySet()){
				if(resourcePath.contains("ui/theme/") && cache.get(resourcePath).isLoaded()){
					try{
						graphicsContext.getTextureManager().unloadTexture(cache.get(resourcePath));
					}
					catch(Exception error){
						
					}
				}
			}
			System.gc();
		}
	}
	
	/**
	 * config/assets.ini maps asset class names to storage folders. Each configured type gets a
	 * cache that deserialises every file in its folder during construction. A class name that
	 * cannot be found, or that does not extend Asset, aborts construction.
	 */
	private class AndroidAssetService implements AssetService{

		private HashMap<String,AssetCache<? extends Asset>> assets;
		private Attributes<String> storagePaths;
		
		public AndroidAssetService() throws Exception{
			initialise();
		}
		
		public void initialise() throws Exception{
			storagePaths=readConfig(fileManager.loadTextFile("config/assets.ini"));
			assets=new HashMap<String,AssetCache<? extends Asset>>();
			for(final Object key:storagePaths.getKeys()){
				final String type=key.toString();
				assets.put(type,createAssetCache(type,Class.forName(type).asSubclass(Asset.class)));
			}
		}
		
		private <T extends Asset> AssetCache<T> createAssetCache(final String type,final Class<T> assetClass) throws Exception{
			return new AssetCache<T>(type);
		}
		
		/**
		 * Looks up by the class's full name. A type not listed in assets.ini throws.
		 */
		public <T extends Asset> AssetCache<T> getAssetCache(final Class<T> type) throws Exception{
			if(!assets.containsKey(type.getName())){
				throw new Exception("Asset type ["+type.getName()+"] is not configured as storable.");
			}
			return (AssetCache<T>)assets.get(type.getName());
		}
		
		/**
		 * Throws NoSuchAssetException for an unknown id instead of returning null.
		 */
		@Override
		public <T extends Asset> T get(final Class<T> type,final String id) throws NoSuchAssetException, Exception{
			final T asset=getAssetCache(type).get(id);
			if(asset==null){
				throw new NoSuchAssetException("Asset of type ["+type.getName()+"] and ID ["+id+"] does not exist.");
			}
			return asset;
		}
		
		@Override
		public <T extends Asset> List<T> getAll(final Class<T> type) throws NoSuchAssetException, Exception{
			return getAssetCache(type).getAll();
		}
		
		@Override
		public <T extends Asset> List<String> list(final Class<T> type) throws Exception{
			return getAssetCache(type).list();
		}
		
		/**
		 * Returns the map's live key view of configured type names.
		 */
		public Collection<String> getTypes(){
			return assets.keySet();
		}
		
		/**
		 * The cache is chosen by the asset's runtime class, and the asset replaces any local one
		 * with the same id or is added.
		 */
		protected <T extends Asset> void overrideAsset(final T asset) throws Exception{
			getAssetCache((Class<T>)asset.getClass()).overrideAsset(asset);
		}
		
		private class AssetCache<T extends Asset>{
			
			private String type;
			private HashMap<String,T> map;
			
			public AssetCache(final String type) throws Exception{
				this.type=type;
				this.map=new HashMap<String,T>();
				loadAssetsFromDisk();
			}
			
			public T get(String id){
				return map.get(id);
			}
			
			/**
			 * Both list methods return new lists, so callers can change them without touching the
			 * cache.
			 */
			public List<T> getAll(){
				return new ArrayList<T>(map.values());
			}
			
			public List<String> list(){
				return new ArrayList<String>(map.keySet());
			}
			
			private void overrideAsset(final T asset){
				map.put(asset.getId(),asset);
			}
			
			/**
			 * Each file holds one Java-serialised asset. A later file with the same id overwrites
			 * an earlier one.
			 */
			private void loadAssetsFromDisk() throws Exception{
				for(final String assetPath:fileManager.listFileNames("assets/"+(String)storagePaths.getValue(type)+"/")){
					final ObjectInputStream assetInputStream=new ObjectInputStream(fileManager.readFile("assets/"+(String)storagePaths.getValue(type)+"/"+assetPath));
					try{
						System.out.println("Loading "+assetPath);
						final T asset=(T)assetInputStream.readObject();
						map.put(asset.getId(),asset);
					}
					finally{
						assetInputStream.close();
					}
				}
			}
		}
	}
	
	/**
	 * Meshes are cached by path alone. The object name is passed only when a path's mesh is first
	 * created.
	 */
	private class AndroidMeshCache implements MeshCache{

		private HashMap<String,Mesh> cache;
		
		protected AndroidMeshCache(){
			this.cache=new HashMap<String,Mesh>();
		}
		
		@Override
		public Mesh get(String path){
			return get(path,null);
		}
		
		@Override
		public Mesh get(String path,String objectName){
			Mesh mesh=cache.get(path);
			if(mesh==null){
				mesh=new FileMesh(WavefrontMeshFormat.get(),path,objectName,fileManager);
				cache.put(path,mesh);
			}
			return mesh;
		}
	}
	
	private class AndroidFilteredTextureProvider implements FilteredTextureProvider{
		
		@Override
		public void getFilteredTextureSource(String resourcePath,Filter filter,Callback<TextureSource> sourceReceiveCallback){
			// Delivers the filtered source synchronously through the callback, applying the
			// filter's translucency to the file source.
			sourceReceiveCallback.onSuccess(new AndroidTextureFilteredSource(new AndroidTextureFileSource(androidContext,resourcePath),filter.getTranslucency()));
		}
	}
	
	/**
	 * Decoded on a pool thread by loadTexture and read on the engine thread by bufferTextureData.
	 * The count-down latch makes the reader wait until that decode has finished. dispose drops the
	 * references once the texture has been uploaded.
	 */
	private class PreLoadedTextureImage extends TextureSource{

		private String path;
		private String id;
		private TextureData data;
		private CountDownLatch latch;

		public PreLoadedTextureImage(final String path){
			this.path=path;
			this.id=path;
			this.latch=new CountDownLatch(1);
		}
		
		public String getId(){
			return id;
		}

		public void loadTexture() throws Exception{
			this.data=new AndroidTextureFileSource(androidContext,path).bufferTextureData();
			latch.countDown();
		}

		@Override
		public TextureData bufferTextureData() throws Exception{
			latch.await();
			return data;
		}

		public void dispose() {
			this.latch=null;
			this.data=null;
			this.path=null;
		}
		
	}
	
	/**
	 * Loads the three pointer images with their hotspots once, and changes the system pointer icon
	 * only when a different type is set. set accepts indices 0 to 2; any other value throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private class AndroidUICursor extends UICursor{
		
		private CursorType[] cursorTypes=new CursorType[3];
		private int currentCursorType=-1;
		
		protected AndroidUICursor() throws Exception{
			this.cursorTypes[0]=loadCursorImage("resources/cursors/cursor_standard.png",22,8);
			this.cursorTypes[1]=loadCursorImage("resources/cursors/cursor_button.png",10,8);
			this.cursorTypes[2]=loadCursorImage("resources/cursors/cursor_field.png",22,8);
			set(0);
		}
		
		/**
		 * Decodes the image from the app assets and closes the stream before the bitmap is wrapped
		 * in a texture.
		 */
		private CursorType loadCursorImage(String path,int hotspotX,int hotspotY) throws Exception{
			final InputStream stream=androidContext.getAssets().open(path);
			final Bitmap bitmap;
			try{
				bitmap=BitmapFactory.decodeStream(stream);
			}
			finally{
				stream.close();
			}
			return new CursorType(new Texture(path,new AndroidTextureMemorySource(bitmap,false)),hotspotX,hotspotY,bitmap.getWidth(),bitmap.getHeight());
		}
		
		@Override
		public void set(final int cursorType){
			if(this.currentCursorType!=cursorType){
				this.currentCursorType=cursorType;
				final CursorType type=cursorTypes[cursorType];
				engine.setPointerIcon(type.getTexture(),type.getHotspotX(),type.getHotspotY(),type.getWidth(),type.getHeight());
			}
		}
		
		private class CursorType{
			
			private Texture texture;
			private int hotspotX;
			private int hotspotY;
			private int width;
			private int height;

			public CursorType(Texture texture,int hotspotX,int hotspotY,int width,int height){
				this.texture=texture;
				this.hotspotX=hotspotX;
				this.hotspotY=hotspotY;
				this.width=width;
				this.height=height;
			}
			
			public Texture getTexture(){
				return this.texture;
			}
			
			public int getHotspotX(){
				return hotspotX;
			}

			public int getHotspotY(){
				return hotspotY;
			}
			
			public int getWidth(){
				return width;
			}

			public int getHeight(){
				return height;
			}
		}
	}
	
	/**
	 * Repeats every 100 ms on the main looper until the view takes focus and showSoftInput returns
	 * true. Nothing is attempted unless the context and view are set and the view is focusable in
	 * both modes.
	 */
	public static class SoftInputService implements Runnable{

		private static final String TAG="SoftInputService";
		private static final int INTERVAL_MS=100;
		private Context context;
		private View targetView;
		private Handler handler;

		public SoftInputService(final Context context,final View targetView){
			this.context=context;
			this.targetView=targetView;
			this.handler=new Handler(Looper.getMainLooper());
		}

		@Override
		public void run(){
			if(context!=null&&targetView!=null){
				final InputMethodManager imm=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
				if(targetView.isFocusable()&&targetView.isFocusableInTouchMode()){
					if(!targetView.requestFocus()){
						post();
					}
					else if(!imm.showSoftInput(targetView,InputMethodManager.SHOW_IMPLICIT)){
						post();
					}
				}
			}
		}

		public void show(){
			handler.post(this);
		}

		public static void hide(final Context context,final IBinder windowToken){
			final InputMethodManager inputManager=(InputMethodManager)context.getSystemService(Context.INPUT_METHOD_SERVICE);
			inputManager.hideSoftInputFromWindow(windowToken,0);
		}

		protected void post(){
			handler.postDelayed(this,INTERVAL_MS);
		}
	}

	/**
	 * Starts and connects matches: type 0 is ladder, 1 friendly and 2 a local campaign mission. It
	 * uses its own request caller to the management server. connectionProperties and matchActions
	 * are volatile because worker threads write them while other threads read them.
	 */
	private class AndroidMatchService implements MatchService{

		private SocketRequestCaller<ManagementClientSession,ManagementServerOperations> requestCaller;
		private volatile MatchConnectionProperties connectionProperties;
		/**
		 * Number of counted events received, sent when the match channel is opened; each start
		 * method resets it to 0.
		 */
		private int matchEventIndex;
		private int matchType;
		private volatile ChannelActions<MatchCommand> matchActions;
		private SEMatchInstance localCampaignMatch;
		private CountDownLatch localCampaignLatch;

		public AndroidMatchService() throws Exception{
			this.requestCaller=new SocketRequestCaller<ManagementClientSession,ManagementServerOperations>(accountService.getManagementServerHost(),accountService.getManagementServerPort(),new DefaultSocketFactoryProvider());
		}

		/**
		 * In campaign matches the local player is always index 0. Online matches need connection
		 * properties from a finished search or invitation.
		 */
		@Override
		public int getPlayerIndex() throws Exception{
			if(matchType==2){
				return 0;
			}
			if(connectionProperties==null){
				throw new Exception("Match connection unavailable.");
			}
			return connectionProperties.getPlayerIndex();
		}
		
		@Override
		public int getMatchType(){
			return matchType;
		}
		
		/**
		 * Builds a local match in which the account's play deck is player 0 and the mission's
		 * opponent character and deck are player 1. It runs on the calling thread and only reports
		 * through the next-frame callback.
		 */
		@Override
		public void startCampaignMission(final String campaignId,final String missionId,final Callback<Void> callback){
			this.matchEventIndex=0;
			this.matchType=2;
			try{
				final List<Pair<PlayerMeta,String>> players=new ArrayList<Pair<PlayerMeta,String>>();
				final Account.FactionState localFactionState=accountService.getCurrentAccount().getFactionStates().get(accountService.getCurrentAccount().getPlayFaction());
				final Player localPlayer=new Player(accountService.getCurrentAccount().getAlias(),localFactionState.getAvatar(),localFactionState.getAvatarBorder(),accountService.getCurrentAccount().getPlayFaction());
				final CampaignMission mission=assetService.get(CampaignMission.class,missionId);
				final CampaignCharacter character=assetService.get(CampaignCharacter.class,mission.getOpponentCharacterId());
				final Player campaignPlayer=new Player(character.getDisplayName(),character.getAvatarImageFile(),character.getBorderImageFile(),mission.getOpponentFaction());
				final Deck campaignDeck=new Deck("deck",mission.getOpponentFaction());
				campaignDeck.getCards().addAll(mission.getOpponentDeck());
				final PlayerMeta campaignPlayerMeta=new PlayerMeta("",campaignPlayer,new LadderStatistics(),campaignDeck);
				final PlayerMeta localPlayerMeta=new PlayerMeta(accountService.getCurrentAccount().getId(),localPlayer,new LadderStatistics(),localFactionState.getDecks().get(localFactionState.getPlayDeck()));
				players.add(Pair.create(localPlayerMeta,"local"));
				players.add(Pair.create(campaignPlayerMeta,"local"));
				this.localCampaignMatch=new SEMatchInstance("local",assetService,players,matchType,missionId,false,new MatchOutcomeListener(){

					@Override
					public void onMatchEnded(MatchRecord matchRecord,QuestStatistics localPlayerStatistics,QuestStatistics opponentStatistics){
						// Only a win by player 0 is reported to the server. The latch is released
						// either way, so the disconnect action can proceed.
						if(matchRecord.getResult().getVictoriousPlayer()==0){
							try{
								accountService.requestCaller.send(accountService.sessionKey,new MissionOutcomeStatusRequest(mission.getId(),localPlayer.getFaction(),matchRecord));
							}
							catch(final Throwable error){
								displayErrorAndroid(new Exception("Unable to contact the account server.",error));
							}
						}
						localCampaignLatch.countDown();
					}					
				});
				invokeCallbackSuccess(callback,null);
			}
			catch(Throwable error){
				invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
			}
		}

		/**
		 * The search request may block the primary executor for up to 90 seconds before connection
		 * properties arrive.
		 */
		@Override
		public void searchForLadderMatch(final Callback<Void> callback){
			this.matchEventIndex=0;
			this.matchType=0;
			primaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						final Account.FactionState factionState=accountService.getCurrentAccount().getFactionStates().get(accountService.getCurrentAccount().getPlayFaction());
						connectionProperties=requestCaller.send(accountService.getSessionKey(),new LadderMatchSearchRequest(accountService.getCurrentAccount().getPlayFaction(),factionState.getPlayDeck(),factionState.getAvatar(),factionState.getAvatarBorder()),90000);
						invokeCallbackSuccess(callback,null);
					}
					catch(Throwable error){
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}				
			});
		}

		@Override
		public void cancelLadderMatchSearch(){
			secondaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send(accountService.getSessionKey(),new CancelLadderMatchSearchRequest());
					}
					catch(Throwable error){
					}
				}
			});
		}
		
		@Override
		public void initiateFriendlyMatch(final Callback<Void> callback,final String friendAlias){
			this.matchEventIndex=0;
			this.matchType=1;
			primaryThreadService.submit(new Runnable(){

				@Override
				public void run(){
					try{
						final Account.FactionState factionState=accountService.getCurrentAccount().getFactionStates().get(accountService.getCurrentAccount().getPlayFaction());
						connectionProperties=requestCaller.send(accountService.getSessionKey(),new FriendlyMatchInitiationRequest(accountService.getCurrentAccount().getPlayFaction(),factionState.getPlayDeck(),factionState.getAvatar(),factionState.getAvatarBorder(),friendAlias),90000);
						invokeCallbackSuccess(callback,null);
						System.out.println("Success");
					}
					catch(Throwable error){
						System.out.println(error);
						invokeCallbackFailure(callback,new Exception(error.getMessage(),error));
					}
				}
			});
		}
		
		@Override
		public void cancelFriendlyMatch(){
			secondaryThreadService.execute(new Runnable(){

				@Override
				public void run(){
					try{
						requestCaller.send(accountService.getSessionKey(),new CancelFriendlyMatchRequest());
					}
					catch(Throwable error){
					}
				}
			});
		}

		/**
		 * Campaign matches join the local instance, and the disconnect action waits until the
		 * outcome handler has released the latch. Online matches open a socket channel to the
		 * match host and resume from matchEventIndex.
		 */
		@Override
		public void openMatchChannel(final MatchListener listener,final Runnable onDisconnect,final Runnable onConnectionRefused,final Callback<ChannelActions<MatchCommand>> connectionOpenCallback) throws Exception{
			if(matchType==2){
				primaryThreadService.execute(new Runnable(){

					@Override
					public void run(){
						try{
							localCampaignLatch=new CountDownLatch(1);
							final Reference<MatchActions> actionsReference=new Reference<MatchActions>();
							final Runnable matchEnded=new Runnable(){
								
								@Override
								public void run(){
									secondaryThreadService.execute(new Runnable(){
										
										@Override
										public void run(){
											try{
												localCampaignLatch.await();
											}
											catch(Exception error){
											}
											onDisconnect.run();
										}
									});
								}
							};
							localCampaignMatch.joinGame(new MatchClientSession(accountService.getCurrentAccount().getId()),"local",listener,0,matchEnded,actionsReference,new Runnable(){
								
								@Override
								public void run(){
									connectionOpenCallback.onSuccess(matchActions);
								}
							});
							connectionOpenCallback.onSuccess(matchActions);
						}
						catch(Throwable error){
							ServerUtils.log("Error connecting to match server:",error);
							onConnectionRefused.run();
						}
					}
				});
			}
			else{
				// Without connection properties from a search or invitation, online matches cannot
				// open, and this throws on the calling thread.
				if(connectionProperties==null){
					throw new Exception("Match connection unavailable.");
				}
				
				primaryThreadService.execute(new Runnable(){

					@Override
					public void run(){
						try{
							final SocketChannelManager<MatchClientSession,MatchServerOperations> matchClientChannel=new SocketChannelManager<MatchClientSession,MatchServerOperations>(connectionProperties.getHost(),connectionProperties.getSocketPort(),accountService.getSessionKey(),new DefaultSocketFactoryProvider());
							final MatchChannel matchChannel=new MatchChannel(connectionProperties.getMatchId(),accountService.getCurrentAccount().getId(),connectionProperties.getMatchKey(),matchEventIndex);
							matchClientChannel.open(matchChannel,new ChannelListener<MatchEvent,MatchCommand>(){
	
								@Override
								public void onStreamOpen(ChannelActions<MatchCommand> actions){
									matchActions=actions;
									connectionOpenCallback.onSuccess(actions);
								}
				
								@Override
								public void onStreamClosed(){
									// The disconnect handler runs before the action reference is
									// cleared.
									onDisconnect.run();
									matchActions=null;
								}
				
								@Override
								public void onError(Exception error){
									handleError(error);
								}
				
								@Override
								public void onMessage(final MatchEvent event){
									// Siege and game-message events are not counted in the index
									// sent when the channel reopens.
									if(!event.getClass().equals(MatchEvent.TileSiegeEvent.class) && !event.getClass().equals(MatchEvent.GameMessageEvent.class)){
										matchEventIndex++;
									}
									event.handle(listener,matchActions);
								}
							});
						}
						catch(Throwable error){
							ServerUtils.log("Error connecting to match server:",error);
							onConnectionRefused.run();
						}
					}
				});
			}
		}
	}
}
