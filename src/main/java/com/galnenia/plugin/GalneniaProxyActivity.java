/*
 * Trampoline activity that looks up the game activity class by name at runtime, starts it with
 * this activity's extras and no transition animation, then finishes itself whether or not the
 * launch worked.
 */
package com.galnenia.plugin;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

public class GalneniaProxyActivity extends Activity
{
	static final String gameActivityClassName = "com.galnenia.plugin.GalneniaGameActivity";
	static final String nativeActivityClassName = "com.galnenia.plugin.GalneniaGameNativeActivity";
	
@Override
protected void
onCreate( Bundle savedInstanceState )
{
    super.onCreate( savedInstanceState );
    
    // Forward to the game activity and close this one in any case
    try {
    	// If the class cannot be found or started, the exception is only printed and no activity
    	// is launched.
    	Class<?>    gameClass = Class.forName( gameActivityClassName );
    	launchActivity( gameClass );
    } catch( Throwable e ) {
    	e.printStackTrace();
    } finally {
    	finish();
    }
}

private void
launchActivity( Class<?> clazz )
{
	Intent	intent = new Intent( this, clazz );
	intent.addFlags( Intent.FLAG_ACTIVITY_NO_ANIMATION );
	
	// Extras are copied only when the launching intent carries some.
	Bundle	b = getIntent().getExtras();
	if( b != null ) {
		intent.putExtras( b );
	}
	startActivity( intent );
}
}
