// Stand-in for androidx.appcompat.app.AlertDialog (AndroidX AppCompat): hands on to the platform
// android.app.AlertDialog, which it builds and shows.
package androidx.appcompat.app;

import android.content.Context;
import android.content.DialogInterface;

/**
 * Unlike AndroidX's AlertDialog, which extends AppCompatDialog, this stub is not a Dialog: it
 * wraps a platform dialog and offers only setTitle and show.
 */
public class AlertDialog
{
	
	private final android.app.AlertDialog dialog;
	
	private AlertDialog( android.app.AlertDialog dialog )
	{
		this.dialog = dialog;
	}
	
	public void setTitle( CharSequence title )
	{
		dialog.setTitle( title );
	}
	
	public void show( )
	{
		dialog.show();
	}
	
	public static class Builder
	{
		
		private final android.app.AlertDialog.Builder builder;
		
		public Builder( Context context )
		{
			this.builder = new android.app.AlertDialog.Builder( context );
		}
		
		public Builder setSingleChoiceItems( CharSequence[] items , int checkedItem , DialogInterface.OnClickListener listener )
		{
			builder.setSingleChoiceItems( items , checkedItem , listener );
			return this;
		}
		
		public Builder setOnDismissListener( DialogInterface.OnDismissListener listener )
		{
			builder.setOnDismissListener( listener );
			return this;
		}
		
		public Builder setPositiveButton( CharSequence text , DialogInterface.OnClickListener listener )
		{
			builder.setPositiveButton( text , listener );
			return this;
		}
		
		public AlertDialog create( )
		{
			return new AlertDialog( builder.create() );
		}
		
	}
	
} // End AlertDialog
