/*
 * Robolectric tests for Iruna2PluginMain's static update, version and memory calls, each run
 * against a set-up GalneniaGameActivity that those calls read their context from. The update test
 * serves a fixed 5000-byte body from a local HttpServer and polls GetFinished while the download
 * runs off the calling thread. It then checks the file on disk and whether an install activity was
 * started. An install intent appears only after the Robolectric package manager is told that the
 * archive's signatures match the installed package's.
 */
package com.galnenia.iruna2plugin;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.os.Environment;

import com.galnenia.plugin.GalneniaGameActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Iruna2PluginMainTest {
    @Test
    public void versionAndUpdateCheckComeFromTheManifest() {
        // Setting up the game activity comes first, because the static calls below have no context
        // until one exists.
        Robolectric.buildActivity(GalneniaGameActivity.class).setup();
        assertEquals(1, Iruna2PluginMain.getVersionCode());
        assertEquals("1.0", Iruna2PluginMain.getBundleIdentifier());
        // With the installed versionCode of 1, a server code of 2 counts as an update, while an
        // equal code of 1 does not.
        assertTrue(Iruna2PluginMain.CheckUpdate(2));
        assertFalse(Iruna2PluginMain.CheckUpdate(1));
    }

    @Test
    public void updateDownloadsTheApkAndInstallsOnlyASignedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        // The bytes run 0,1,…,255 and then wrap, so a truncated, padded or reordered download
        // fails assertArrayEquals.
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        // Recording Host plus path checks the whole download location and how many requests were
        // made. The call with code 1 must add no entry.
        List<String> requests = new ArrayList<>();
        // rs-jp.game.example is mapped to 127.0.0.2 by the hosts file that surefire hands the JVM.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        // Every path gets the same APK, so the request log, not the response, shows which URL was
        // asked for.
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        Intent install = null;
        try {
            Iruna2PluginMain.startUpdate("server", "chara", 1); // not newer: nothing happens
            Iruna2PluginMain.startUpdate("server", "chara", 2);
            // Polls for up to 100 × 100 ms = 10 s, ending early once the download reports
            // finished.
            for (int i = 0; i < 100 && !Iruna2PluginMain.GetFinished(); i++) {
                Thread.sleep(100);
            }
            assertTrue(Iruna2PluginMain.GetFinished());
            assertEquals(List.of("rs-jp.game.example/appli/android/ToramOnline.apk"), requests);
            // A finished download reports a rate of exactly 1.0.
            assertEquals(1.0f, Iruna2PluginMain.GetNewAppDownloadRate(), 0.0f);
            File downloaded = new File(activity.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS), "ToramOnline.apk");
            assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
            // No install activity starts here, because the package manager has no archive info or
            // signatures for the downloaded file.
            assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());

            // Signed like the installed app: the installer gets it through the app's FileProvider.
            Signature[] signatures = {new Signature("0102")};
            // Gives the installed package the same signature that the archive will report, so the
            // two compare equal.
            shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signatures = signatures;
            PackageInfo archive = new PackageInfo();
            archive.packageName = activity.getPackageName();
            archive.signatures = signatures;
            shadowOf(activity.getPackageManager()).setPackageArchiveInfo(downloaded.getPath(), archive);
            // Downloads again, now with matching signatures, and waits up to 10 s for the install
            // activity.
            Iruna2PluginMain.startUpdate("server", "chara", 2);
            for (int i = 0; i < 100 && install == null; i++) {
                Thread.sleep(100);
                install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            }
        } finally {
            // Stopping the server in finally frees the bound address even when an assertion inside
            // the try fails.
            server.stop(0);
        }
        assertEquals("content://com.galnenia.toramonline.fileprovider/downloads/ToramOnline.apk", install.getData().toString());
        // Masks the flags so that only the read-URI grant is checked, whatever other flags the
        // install intent carries.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void memory() {
        Activity activity = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        // GetFreeMemory must report ActivityManager's availMem unchanged: 123456789 in gives
        // 123456789 out.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(123456789L, Iruna2PluginMain.GetFreeMemory());
        // Only a lower bound is checked, above 1 MiB (1024 × 1024 = 1048576 bytes).
        assertTrue(Iruna2PluginMain.GetRamMemory() > 1024 * 1024);
    }
}
