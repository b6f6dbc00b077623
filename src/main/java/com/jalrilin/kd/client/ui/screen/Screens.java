/*
 * Registry of the client's screens, each a single shared instance created when the class loads.
 * The static block collects them into a list, and getScreen looks one up by id. Callers get the
 * same instances on every lookup, so any state held on a Screen, such as the menu overrides, is
 * shared.
 */
package com.jalrilin.kd.client.ui.screen;

import com.jalrilin.kd.client.ui.screen.campaign.CampaignScreen;
import com.jalrilin.kd.client.ui.screen.campaign.ChapterScreen;
import com.jalrilin.kd.client.ui.screen.campaign.MissionScreen;
import com.jalrilin.kd.client.ui.screen.deck.DeckScreen;
import com.jalrilin.kd.client.ui.screen.friend.FriendScreen;
import com.jalrilin.kd.client.ui.screen.main.LinkScreen;
import com.jalrilin.kd.client.ui.screen.main.LoginScreen;
import com.jalrilin.kd.client.ui.screen.main.MainScreen;
import com.jalrilin.kd.client.ui.screen.main.PlatformSignInScreen;
import com.jalrilin.kd.client.ui.screen.main.RegisterScreen;
import com.jalrilin.kd.client.ui.screen.main.ResetPasswordScreen;
import com.jalrilin.kd.client.ui.screen.match.MatchPreparationScreen;
import com.jalrilin.kd.client.ui.screen.match.MatchScreen;

import java.util.ArrayList;
import java.util.List;

public abstract class Screens
{
	private static List<Screen> screens;

	public static final RegisterScreen REGISTER=new RegisterScreen();
	public static final PlatformSignInScreen PLATFORM_SIGNIN=new PlatformSignInScreen();
	public static final LoginScreen LOGIN=new LoginScreen();
	public static final LinkScreen LINK=new LinkScreen();
	public static final ResetPasswordScreen RESET_PASSWORD=new ResetPasswordScreen();
	public static final MainScreen MAIN=new MainScreen();
	public static final DeckScreen DECK=new DeckScreen();
	public static final FriendScreen FRIEND=new FriendScreen();
	public static final MatchPreparationScreen MATCH_PREPARATION=new MatchPreparationScreen();
	public static final MatchScreen MATCH=new MatchScreen();
	public static final CampaignScreen CAMPAIGN=new CampaignScreen();
	public static final ChapterScreen CHAPTER=new ChapterScreen();
	public static final MissionScreen MISSION=new MissionScreen();

	/**
	 * List order differs from the field order, with MAIN added before RESET_PASSWORD, and the list
	 * is the order getScreens returns.
	 */
	static
	{
		screens=new ArrayList<>();

		screens.add(REGISTER);
		screens.add(PLATFORM_SIGNIN);
		screens.add(LOGIN);
		screens.add(LINK);
		screens.add(MAIN);
		screens.add(RESET_PASSWORD);
		screens.add(DECK);
		screens.add(FRIEND);
		screens.add(MATCH_PREPARATION);
		screens.add(MATCH);
		screens.add(CAMPAIGN);
		screens.add(CHAPTER);
		screens.add(MISSION);
	}

	/**
	 * Returns the internal list itself, so changes made by a caller affect later lookups.
	 */
	public static List<Screen> getScreens()
	{
		return screens;
	}

	/**
	 * Linear search by id: with duplicate ids the first in list order wins, and an unknown id
	 * returns null, so callers must handle null.
	 */
	public static Screen getScreen(String id)
	{
		for(Screen screen:screens)
		{
			if(screen.getId().equals(id))
			{
				return screen;
			}
		}

		return null;
	}
}
