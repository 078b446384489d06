/*
 * Checks whether a newer build exists, downloads it and starts the system installer, and also
 * reports device memory to the Unity side. startUpdate compares the installed versionCode with the
 * one it is given. If the installed one is older, a background thread downloads the APK into the
 * app's external Downloads folder and writes its progress to the shared volatile fields
 * DownloadRate and IsFinished, which callers poll through GetNewAppDownloadRate and GetFinished.
 * Before any install intent is sent, hasSameSignature must accept the file. runInstall repeats
 * only the install step for the file already on disk, and downloadReceiver calls it.
 */
package com.galnenia.iruna2plugin;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.Arrays;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class Iruna2PluginMain {
	final static String versionurl = "http://rc.game.example/resources/";
	final static String appurl = "http://rs-jp.game.example/appli/android/";
	/**
	 * Appended to appurl to form the download address; the local file name is fixed separately.
	 */
	static String appname = "ToramOnline.apk";

	static Iruna2PluginMain instance;
	static WebView wv;
	/**
	 * Volatile because the download thread writes it while another thread polls it; it becomes
	 * true after a failed download as well as after the install step.
	 */
	static volatile boolean IsFinished = false;
	/**
	 * Fraction of bytes received over Content-Length, e.g. 262144 of 1048576 bytes gives 0.25.
	 */
	static volatile float DownloadRate = 0;

	/**
	 * Creates the object on the first call and returns the same one afterwards.
	 */
	public static Iruna2PluginMain getInstance()
	{
		if (instance != null)
		{
			return instance;
		}
		instance = new Iruna2PluginMain();
		return instance;
	}

	/**
	 * Returns 0 when the package info cannot be read, so CheckUpdate then reports an update for
	 * any positive latest code.
	 */
	public static int getVersionCode() {
		Activity activity = UnityPlayer.currentActivity;
		PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo != null ? packageInfo.versionCode : 0;
	}

	/**
	 * Returns the versionName string, or "unknown" when the package info cannot be read.
	 */
	public static String getBundleIdentifier() {
		Activity activity = UnityPlayer.currentActivity;
		PackageInfo packageInfo = null;
		try {
			packageInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), PackageManager.GET_ACTIVITIES);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		return packageInfo != null ? packageInfo.versionName : "unknown";
	}

	/**
	 * Example: installed 120 and latest 121 gives true; equal codes give false.
	 */
	public static boolean CheckUpdate(int latestVersionCode) {
		return getVersionCode() < latestVersionCode;
	}

	/**
	 * Returns at once, either because no update is needed or after starting the thread, so the
	 * caller must poll for progress.
	 */
	public static void startUpdate(String _server, String _chara, int latestVersionCode) {
		if(CheckUpdate(latestVersionCode) == false) {
			return;
		}
		final Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				byte[] buf = new byte[512];

				InputStream is = null;
				OutputStream fileOutput = null;

				HttpResponse res;

				// Reset inside the thread, so a poll made just after start() can still see the
				// previous run's values.
				IsFinished = false;
				DownloadRate = 0;

				Context context = UnityPlayer.currentActivity.getApplicationContext();
				File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
				String path = dir.getAbsolutePath();
				if(!dir.exists()) {
					dir.mkdirs();
				}
				// The same fixed name runInstall rebuilds, so both install paths read this one
				// file.
				String apkPath = path + "/"+ "ToramOnline.apk";
				try {
					//	Get APK FIle
					HttpClient hc = new DefaultHttpClient();
					HttpGet hg = new HttpGet(URI.create(appurl+ appname));
					res = hc.execute(hg);
					is = res.getEntity().getContent();
					fileOutput = new FileOutputStream(apkPath);
					// A missing Content-Length header throws here and ends in the catch as a
					// failed download; the zero check also keeps the division below from dividing
					// by zero.
					int ApkFileSize = Integer.parseInt(res.getFirstHeader("Content-Length").getValue());
					if (ApkFileSize <= 0) {
						throw new Exception("error ApkFileSize : ZERO");
					}
					int length;
					int downloadSize = 0;
					// Progress is updated after every chunk of up to 512 bytes until the stream
					// ends.
					while ((length = is.read(buf)) > 0) {
						fileOutput.write(buf, 0, length);
						downloadSize += length;
						DownloadRate = (float)downloadSize / ApkFileSize;
					}
				} catch (Exception e) {
					System.out.println(e);
					// No install of a partial file: finished with the rate short of 1
					IsFinished = true;
					return;
				} finally {
					// Runs on the failure path too, since the catch returns only after finally
					// closes both streams.
					if (fileOutput != null) {
						try {
							fileOutput.close();
						} catch (IOException e2) {
							e2.printStackTrace();
						}
					}
					if (is != null) {
						try {
							is.close();
						} catch (IOException e3) {
							e3.printStackTrace();
						}
					}
				}

				//	Install
				try {
					System.out.println("installApp:"+ apkPath);

					if (!hasSameSignature(context, apkPath)) {
						throw new SecurityException("package signature mismatch: " + apkPath);
					}

					Intent intent = new Intent(Intent.ACTION_VIEW);
					// The authority is the package name plus ".fileprovider"; getUriForFile throws
					// if no provider with that authority covers the path, and the catch below logs
					// it.
					intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath)), APK_MIME_TYPE);
					// The read grant lets the installer open the content URI, and NEW_TASK is
					// needed because the start comes from an application context.
					intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
					context.startActivity(intent);

				} catch (Exception ex) {
					System.out.println("install exception :"+ ex);
				}

				IsFinished = true;
			}
		});
		thread.start();
	}

	/**
	 * Runs the install synchronously on the caller's thread and sets IsFinished even when it
	 * fails.
	 */
	static void runInstall()
	{
		try {
			Context context = UnityPlayer.currentActivity.getApplicationContext();
			File dir = context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS);
			String path = dir.getAbsolutePath();
			String apkPath = path + "/"+ "ToramOnline.apk";

			System.out.println("installApp Path:"+ apkPath);

			if (!hasSameSignature(context, apkPath)) {
				throw new SecurityException("package signature mismatch: " + apkPath);
			}

			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setDataAndType(FileProvider.getUriForFile(context, context.getPackageName() + ".fileprovider", new File(apkPath)), APK_MIME_TYPE);
			intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			intent.addFlags(Intent.FLAG_ACTIVITY_MULTIPLE_TASK);
			context.startActivity(intent);
		}
		catch(Exception ex)
		{
			System.out.println("install exception :"+ ex);
		}

		IsFinished = true;
	}
	
	static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

	/**
	 * True only if the archive parses, declares this app's package name and carries a signature
	 * array equal to the installed one; any missing data gives false.
	 */
	private static boolean hasSameSignature(Context context, String apkPath) {
		try {
			PackageManager pm = context.getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apkPath, PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0) {
				return false;
			}
			if (!context.getPackageName().equals(archive.packageName)) {
				return false;
			}
			PackageInfo installed = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_SIGNATURES);
			// Arrays.equals needs equal lengths and equal signatures at each position.
			return installed.signatures != null && Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}

	static boolean GetFinished()
	{
		return IsFinished;
	}

	static float GetNewAppDownloadRate()
	{
		return DownloadRate;
	}

	static long GetFreeMemory()
	{
		// availMem is in bytes.
		ActivityManager activityManager = (ActivityManager) UnityPlayer.currentActivity.getSystemService(Context.ACTIVITY_SERVICE);
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		activityManager.getMemoryInfo(memoryInfo);
		return memoryInfo.availMem;
	}

	/**
	 * Reads at most the first 1024 bytes in one call and converts the MemTotal value from kB to
	 * bytes, e.g. "MemTotal: 3896000 kB" gives 3989504000.
	 */
	static long GetRamMemory()
	{
		byte[] buffer = new byte[1024];

		int len;
		long memory = 0;

		try {
			FileInputStream stream = new FileInputStream("/proc/meminfo");
			len = stream.read(buffer);
			stream.close();
		} catch(IOException e) {
			return 0;
		}

		// Stops once a value is found; the inner loop moves i to the newline, so the next i++
		// lands on the start of the next line.
		for(int i = 0; i < len && memory == 0; i++){
			if(matchText(buffer, i, "MemTotal")){
				// Skips the 8 letters of "MemTotal"; extractMemValue passes over the colon and
				// spaces.
				i += 8;
				memory = extractMemValue(buffer, i);
			}
			while(i < 1024 && buffer[i] != '\n'){
				i++;
			}
		}

		return memory;
	}

	/**
	 * Compares bytes to chars one by one and returns false unless at least one byte of the buffer
	 * follows the text.
	 */
	private static boolean matchText(byte[] buffer, int index, String text){
		int len = text.length();

		if(index + len >= buffer.length){
			return false;
		}

		for(int i = 0; i < len; i++){
			if(buffer[index + i] != text.charAt(i)){
				return false;
			}
		}

		return true;
	}

	/**
	 * Skips non-digits on the current line, takes the first run of digits and multiplies it by
	 * 1024; a line without digits gives 0.
	 */
	private static long extractMemValue(byte[] buffer, int index){
		while(index < buffer.length && buffer[index] != '\n'){
			if(buffer[index] >= '0' && buffer[index] <= '9'){
				int start = index;
				index++;

				while(index < buffer.length && buffer[index] >= '0' && buffer[index] <= '9'){
					index++;
				}

				// The hibyte of 0 maps each byte straight to a char.
				String str = new String(buffer, 0, start, index - start);
				return ((long)Integer.parseInt(str)) * 1024;
			}
			index++;
		}

		return 0;
	}

	/**
	 * Ignores broadcasts whose action does not contain "DOWNLOAD_COMPLETE".
	 */
	private static BroadcastReceiver downloadReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (action.indexOf("DOWNLOAD_COMPLETE") != -1){

				Iruna2PluginMain.runInstall();
			}
		}
	};
}
