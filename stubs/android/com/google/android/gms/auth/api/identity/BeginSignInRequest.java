// Stand-in for com.google.android.gms.auth.api.identity.BeginSignInRequest (Google Identity Services): what a sign-in asks
// for. The stand-in account is a Google account that is always authorised, so no option changes the answer.
package com.google.android.gms.auth.api.identity;

/**
 * The builders ignore every option and build an empty request, unlike Google Identity Services,
 * whose request carries the options set.
 */
public class BeginSignInRequest
{
	
	public static Builder builder( )
	{
		return new Builder();
	}
	
	public static class Builder
	{
		
		public Builder setPasswordRequestOptions( PasswordRequestOptions options )
		{
			return this;
		}
		
		public Builder setGoogleIdTokenRequestOptions( GoogleIdTokenRequestOptions options )
		{
			return this;
		}
		
		public Builder setAutoSelectEnabled( boolean autoSelectEnabled )
		{
			return this;
		}
		
		public BeginSignInRequest build( )
		{
			return new BeginSignInRequest();
		}
		
	}
	
	public static class PasswordRequestOptions
	{
		
		public static Builder builder( )
		{
			return new Builder();
		}
		
		public static class Builder
		{
			
			public Builder setSupported( boolean supported )
			{
				return this;
			}
			
			public PasswordRequestOptions build( )
			{
				return new PasswordRequestOptions();
			}
			
		}
		
	}
	
	public static class GoogleIdTokenRequestOptions
	{
		
		public static Builder builder( )
		{
			return new Builder();
		}
		
		public static class Builder
		{
			
			public Builder setSupported( boolean supported )
			{
				return this;
			}
			
			public Builder setServerClientId( String serverClientId )
			{
				return this;
			}
			
			public Builder setFilterByAuthorizedAccounts( boolean filterByAuthorizedAccounts )
			{
				return this;
			}
			
			public GoogleIdTokenRequestOptions build( )
			{
				return new GoogleIdTokenRequestOptions();
			}
			
		}
		
	}
	
} // End BeginSignInRequest
