/*
 * Holds one shared instance, created lazily on the first getInstance call, that relays activity
 * lifecycle, activity-result, permission and XIGNCODE events to at most one
 * GalneniaActivityListener. Each relay checks the listener for null, so events arriving before
 * setActivityListener or after onClear are dropped.
 */
package com.galnenia.plugin;

import android.content.Intent;

/**
 * 各種リスナー並びにActivityのライフサイクル用イベントを飛ばすための管理クラス
 */
public class GalneniaListenerManager
{
	private GalneniaActivityListener activityListener;
	private static GalneniaListenerManager instance;

	public static GalneniaListenerManager getInstance()
	{
		if (GalneniaListenerManager.instance == null)
		{
			GalneniaListenerManager.instance = new GalneniaListenerManager();
		}

		return GalneniaListenerManager.instance;
	}

	public void setActivityListener(GalneniaActivityListener ownerListener)
	{
		// Replaces any earlier listener, so only one listener receives events.
		this.activityListener = ownerListener;
	}

	public void onRestart()
	{
		if (this.activityListener != null)
		{
			this.activityListener.onRestart();
		}
	}

	public void onStart()
	{
		if (this.activityListener != null)
		{
			this.activityListener.onStart();
		}
	}

	public void onResume()
	{
		if (this.activityListener != null)
		{
			this.activityListener.onResume();
		}
	}

	public void onPause()
	{
		if (this.activityListener != null)
		{
			this.activityListener.onPause();
		}
	}

	public void onStop()
	{
		if (this.activityListener != null)
		{
			this.activityListener.onStop();
		}
	}

	public void onDestroy()
	{
		if (this.activityListener != null)
		{
			this.activityListener.onDestroy();
		}
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (this.activityListener != null)
		{
			this.activityListener.onActivityResult(requestCode, resultCode, data);
		}
	}

	// XIGNCODEからの検出報告
	public void OnHackDetected(int code, String action)
	{
		if (this.activityListener != null)
		{
			this.activityListener.OnHackDetected(code, action);
		}
	}
	// XIGNCODEからのログ出力
	public void OnLog(String logMsg)
	{
		if (this.activityListener != null)
		{
			this.activityListener.OnLog(logMsg);
		}
	}
	// XIGNCODEからパケットを送って欲しいと要求される
	public void SendPacket(byte[] data)
	{
		if (this.activityListener != null)
		{
			this.activityListener.SendPacket(data);
		}
	}

	// パーミッションのリクエスト結果を受け取る
	public void OnRequestPermissionsResult(int requestCode,
										   String[] permissions,
										   int[] grantResults)
	{
		if (this.activityListener != null)
		{
			// Only the arrival of a result is passed on; the request code, permissions and grant
			// results are not forwarded.
			this.activityListener.OnRequestPermissionsResult();
		}
	}
	public void onClear()
	{
		// After this, every relay method does nothing until a new listener is set.
		this.activityListener = null;
	}
}
