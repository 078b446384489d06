/*
 * Callbacks that a game script implements to follow the host activity's lifecycle, activity
 * results, anti-cheat detections, log lines, packet requests and the end of a permission request.
 */
package com.galnenia.plugin;

import android.content.Intent;

/**
 * Activityのライフサイクル並びにXIGNCODEのイベントを受け取るリスナー。ゲーム側のスクリプトが実装して
 * GalneniaListenerManager.setActivityListener に渡す。
 */
public interface GalneniaActivityListener
{
	void onRestart();

	void onStart();

	void onResume();

	void onPause();

	void onStop();

	void onDestroy();

	void onActivityResult(int requestCode, int resultCode, Intent data);

	// XIGNCODEからの検出報告
	void OnHackDetected(int code, String action);

	// XIGNCODEからのログ出力
	void OnLog(String logMsg);

	// XIGNCODEからパケットを送って欲しいと要求される
	void SendPacket(byte[] data);

	// パーミッションのリクエスト結果を受け取る
	void OnRequestPermissionsResult();
}
