// Stand-in for com.google.android.play.core.review.ReviewInfo (Play In-App Review): the grant to show one review flow.
package com.google.android.play.core.review;

public class ReviewInfo
{
	
	ReviewInfo( )
	{
	}
	
} // End ReviewInfo
