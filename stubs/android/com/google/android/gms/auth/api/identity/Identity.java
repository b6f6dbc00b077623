// Stand-in for com.google.android.gms.auth.api.identity.Identity (Google Identity Services): hands out the stand-in sign-in client.
package com.google.android.gms.auth.api.identity;

import android.app.Activity;

public class Identity
{
	
	public static SignInClient getSignInClient( Activity activity )
	{
		return new SignInClient( activity );
	}
	
} // End Identity
