/*
 * Unity game activity that forwards its lifecycle events, activity results, permission results and
 * XIGNCODE callbacks to the single GalneniaListenerManager. onCreate obtains that manager, starts
 * XIGNCODE when it is enabled, and creates a low-importance notification channel named from a
 * localized string resource. XIGNCODE is resumed, paused and cleaned up alongside the activity.
 */
package com.galnenia.plugin;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Bundle;

import com.unity3d.player.UnityPlayerActivity;
import com.wellbia.xigncode.XigncodeClient;
import com.wellbia.xigncode.XigncodeClientSystem;

// メインActivity
public class GalneniaGameActivity extends UnityPlayerActivity implements XigncodeClientSystem.Callback
{
	// リスナー管理クラス
	private static GalneniaListenerManager listenerManager;

    // XIGNCODE 使用する/しない
    private static boolean xigncodeEnabled = true;

	@Override protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// The static field is set here, so the other lifecycle methods rely on onCreate having run
		// first.
		listenerManager = GalneniaListenerManager.getInstance();

        if (xigncodeEnabled)
        {
            // XIGNCODE初期化
            int ret = XigncodeClient.getInstance().initialize(this, "eT_cpsditNre", "", this);
            // A non-zero initialization result is reported through the same path as a detection,
            // with the action "InitFail".
            if (ret != 0)
            {
                OnHackDetected(ret, "InitFail");
            }
        }

		// Notificationのチャンネル名を作成
		String channelName = getChannelName();
		int importance = NotificationManager.IMPORTANCE_LOW;
		NotificationChannel mChannel = new NotificationChannel("asbPushNotificationChannelID", channelName, importance);
		NotificationManager mNotificationManager = getSystemService(NotificationManager.class);
		mNotificationManager.createNotificationChannel(mChannel);
    }

	@Override protected void onRestart()
	{
		// Listeners hear restart, start, pause, stop and destroy before the base class handles
		// them, but hear resume only after it.
		listenerManager.onRestart();

		super.onRestart();
	}

	@Override protected void onStart()
	{
		listenerManager.onStart();

		super.onStart();
	}

	@Override protected void onResume()
	{
		super.onResume();

		listenerManager.onResume();
		if (xigncodeEnabled)
		{
		    XigncodeClient.getInstance().onResume();
		}
	}

	@Override protected void onPause()
	{
		listenerManager.onPause();

		super.onPause();
		if (xigncodeEnabled)
		{
		    XigncodeClient.getInstance().onPause();
		}
	}

	@Override protected void onStop()
	{
		listenerManager.onStop();

		super.onStop();
	}

	@Override protected void onDestroy()
	{
		listenerManager.onDestroy();

		super.onDestroy();
        if (xigncodeEnabled)
        {
            XigncodeClient.getInstance().cleanup();
        }
	}

	@Override protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// The base implementation is not called; the result goes only to the listener.
		listenerManager.onActivityResult(requestCode, resultCode, data);
	}

	// XIGNCODEからの検出報告
    @Override
    public void OnHackDetected(int code, String action)
    {
        listenerManager.OnHackDetected(code, action);
    }
    // XIGNCODEからのログ出力
    @Override
    public void OnLog(String logMsg)
    {
        listenerManager.OnLog(logMsg);
    }
    // XIGNCODEからパケットを送って欲しいと要求される
    @Override
    public int SendPacket(byte[] data)
    {
        listenerManager.SendPacket(data);
        // Always returns 0, whatever the listener does with the data.
        return 0;
    }


	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		// Forwarded only after the base class has handled it; the listener manager does not pass
		// the arguments on.
		listenerManager.OnRequestPermissionsResult(requestCode, permissions, grantResults);
	}

	// NotificationのChannel名をLocalizedなものにするための処理
	private String getChannelName()
	{
		// アプリケーションのコンテキストを取得
		Context newContext = getApplicationContext();

		// コンテキストからコンフィグレーションを取得
		Configuration newConfig = newContext.getResources().getConfiguration();

		// システムのロケールを設定
		newConfig.setLocale(Resources.getSystem().getConfiguration().locale);

		// システムのロケールで新しいコンテキストを作成
		newContext = newContext.createConfigurationContext(newConfig);

		// リソースを取得してChannel名を取得
		Resources newResources = newContext.getResources();
		// The string is looked up by name in the system-locale context. If no channel_name
		// resource exists, getIdentifier returns 0 and getString throws.
		int resId = newResources.getIdentifier("channel_name", "string", newContext.getPackageName());
		return newResources.getString(resId);
	}
}
