// Stand-in for com.google.android.play.core.review.ReviewManager (Play In-App Review): the review flow is granted and
// completes at once, showing nothing.
package com.google.android.play.core.review;

import android.app.Activity;

import com.google.android.gms.tasks.Task;

public class ReviewManager
{
	
	ReviewManager( )
	{
	}
	
	public Task<ReviewInfo> requestReviewFlow( )
	{
		return new Task<ReviewInfo>( new ReviewInfo() , null );
	}
	
	public Task<Void> launchReviewFlow( Activity activity , ReviewInfo reviewInfo )
	{
		return new Task<Void>( null , null );
	}
	
} // End ReviewManager
