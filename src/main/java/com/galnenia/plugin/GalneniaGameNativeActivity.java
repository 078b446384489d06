/*
 * Forwards each lifecycle callback and activity result of this Unity native activity to the shared
 * GalneniaListenerManager singleton. Most hooks notify the manager before calling super; onResume
 * is the exception, notifying it after super.
 */
package com.galnenia.plugin;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerNativeActivity;

public class GalneniaGameNativeActivity extends UnityPlayerNativeActivity
{
    private static GalneniaListenerManager   listenerManager;

@Override
protected void
onCreate( Bundle savedInstanceState )
{
    super.onCreate( savedInstanceState );
    
    // Static field set only here, yet every later callback dereferences it, so onCreate must have
    // run first.
    listenerManager = GalneniaListenerManager.getInstance();
}

@Override
protected void
onActivityResult( int requestCode, int resultCode, Intent data )
{
    // Super is not called, so the result reaches only the manager.
    listenerManager.onActivityResult( requestCode, resultCode, data );
}

@Override
protected void
onStart()
{
    listenerManager.onStart();
    
    super.onStart();
}

@Override
protected void
onResume()
{
    super.onResume();
    listenerManager.onResume();
}

@Override
protected void
onPause()
{
    listenerManager.onPause();
    
    super.onPause();
}

@Override
protected void
onStop()
{
    listenerManager.onStop();
    
    super.onStop();
}

@Override
protected void
onDestroy()
{
    listenerManager.onDestroy();
    
    super.onDestroy();
}

@Override
protected void
onRestart()
{
    listenerManager.onRestart();
    
    super.onRestart();
}
}
