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
        Robolectric.buildActivity(GalneniaGameActivity.class).setup();
        assertEquals(1, Iruna2PluginMain.getVersionCode());
        assertEquals("1.0", Iruna2PluginMain.getBundleIdentifier());
        assertTrue(Iruna2PluginMain.CheckUpdate(2));
        assertFalse(Iruna2PluginMain.CheckUpdate(1));
    }

    @Test
    public void updateDownloadsTheApkAndRefusesAnUnsignedOne() throws Exception {
        Activity activity = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        byte[] apk = new byte[5000];
        for (int i = 0; i < apk.length; i++) {
            apk[i] = (byte) i;
        }
        List<String> requests = new ArrayList<>();
        // rs-jp.game.example is mapped to 127.0.0.2 by the hosts file that surefire hands the JVM.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.2", 80), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestHeaders().getFirst("Host") + exchange.getRequestURI());
            exchange.sendResponseHeaders(200, apk.length);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(apk);
            }
        });
        server.start();
        try {
            Iruna2PluginMain.startUpdate("server", "chara", 1); // not newer: nothing happens
            Iruna2PluginMain.startUpdate("server", "chara", 2);
            for (int i = 0; i < 100 && !Iruna2PluginMain.GetFinished(); i++) {
                Thread.sleep(100);
            }
        } finally {
            server.stop(0);
        }
        assertTrue(Iruna2PluginMain.GetFinished());
        assertEquals(List.of("rs-jp.game.example/appli/android/ToramOnline.apk"), requests);
        assertEquals(1.0f, Iruna2PluginMain.GetNewAppDownloadRate(), 0.0f);
        File downloaded = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "ToramOnline.apk");
        assertArrayEquals(apk, Files.readAllBytes(downloaded.toPath()));
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void memory() {
        Activity activity = Robolectric.buildActivity(GalneniaGameActivity.class).setup().get();
        ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
        info.availMem = 123456789L;
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(info);
        assertEquals(123456789L, Iruna2PluginMain.GetFreeMemory());
        assertTrue(Iruna2PluginMain.GetRamMemory() > 1024 * 1024);
    }
}
