/*
 * Runs the update flow end to end under Robolectric against a local UpdateServer: each test points
 * Update's static host list at real sockets, starts the SDK and drives the main looper until the
 * async request settles. Because hosts and hostIndex are static, setUp resets them and tearDown
 * stops the server so no test sees another's state.
 */
package com.c3733.sdk.update;

import static com.c3733.sdk.update.UpdateExample.closedHost;
import static com.c3733.sdk.update.UpdateExample.idleUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.c3733.sdk.GameSDK;
import com.c3733.sdk.entity.MetaData;
import com.c3733.sdk.update.parse.UpdateUtil;
import com.c3733.sdk.utils.DexLoader;
import com.c3733.sdk.utils.SDKUtil;

import java.io.File;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class UpdateTest {
    /** A host that takes requests and never answers; it stays open so that no late answer reaches a later test. */
    private static ServerSocket silent;
    /** The hosts that the code names, taken before a test replaces them. */
    private static final List<String> namedHosts = new ArrayList<>(Update.hosts);

    private Activity game;
    private String libs;
    private UpdateServer server;

    @Before
    public void setUp() {
        game = Robolectric.buildActivity(Activity.class).setup().get();
        libs = DexLoader.getLibsDir(game);
        Update.hosts.clear();
        Update.hostIndex = 0;
    }

    @After
    public void tearDown() {
        if (server != null) {
            server.stop();
        }
    }

    /**
     * Writes a jar whose properties hold versionCode into a fresh temp dir, serves it, and returns
     * the base URL to add to hosts.
     */
    private String publish(int versionCode) throws Exception {
        File jar = new File(Files.createTempDirectory("published").toFile(), "core.jar");
        server = new UpdateServer(UpdateServer.writeCore(jar, versionCode));
        return server.url();
    }

    private Update start() {
        MetaData metaData = new MetaData();
        metaData.appid = "1001";
        return GameSDK.defaultSDK().init(game, metaData);
    }

    /**
     * Created once and reused by every test, so its port stays bound and requests to it hang.
     */
    private static String silentHost() throws Exception {
        if (silent == null) {
            silent = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        }
        return "http://127.0.0.1:" + silent.getLocalPort();
    }

    @Test
    public void startChecksAndDownloadsNewerCore() throws Exception {
        Update.hosts.add(publish(2));
        Update update = start();

        // No core.jar exists, so sv is 0; the server offers version 2 because 2 > 0.
        assertTrue(idleUntil(() -> update.downloaded));
        assertEquals(2, UpdateUtil.readVersion(libs + "/core_temp.jar").versionCode);
        JSONObject request = server.lastRequest;
        assertEquals("1001", request.getString("a"));
        assertEquals(0, request.getInt("sv"));
        assertEquals("3", request.getString("from"));
    }

    @Test
    public void startInstallsOnlyHigherDownloadedCore() throws Exception {
        File temp = new File(libs + "/core_temp.jar");
        UpdateServer.writeCore(new File(libs + "/core.jar"), 1);
        UpdateServer.writeCore(temp, 2);
        // Installed 1 and downloaded 2: start moves the higher temp jar into place.
        start();
        assertEquals(2, SDKUtil.getCoreLibVersion(game).versionCode);
        assertFalse(temp.exists());

        // Now both are 2, so start leaves the temp jar where it is.
        UpdateServer.writeCore(temp, 2);
        start();
        assertEquals(2, SDKUtil.getCoreLibVersion(game).versionCode);
        assertTrue(temp.exists());
    }

    @Test
    public void refusedHostFailsOverToNext() throws Exception {
        Update.hosts.add(closedHost());
        Update.hosts.add(publish(0));
        Update update = start();

        // The closed port fails at once, HttpPostTask yields null and CheckCallback asks the next
        // host; two hosts asked leave hostIndex at 2.
        assertTrue(idleUntil(() -> !update.busy));
        assertNotNull(server.lastRequest);
        assertEquals(2, Update.hostIndex);
        for (String host : namedHosts) {
            assertTrue(host + " is not https", host.startsWith("https://"));
        }
    }

    @Test
    public void timeoutAsksNextHostOnlyWhileBusy() throws Exception {
        Update.hosts.add(silentHost());
        Update.hosts.add(publish(0));
        Update update = start();
        // Advances looper time so the delayed what=2 message fires while the silent request is
        // still busy.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertTrue(idleUntil(() -> !update.busy));
        assertNotNull(server.lastRequest);

        Update.hosts.add(Update.hosts.remove(0)); // the stand-in first, the silent host next
        Update.hostIndex = 0;
        Update answered = start();
        assertTrue(idleUntil(() -> !answered.busy));
        // The first host has answered and busy is false, so the same wait asks nobody else and
        // hostIndex stays 1.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
        assertEquals(1, Update.hostIndex);
    }

    @Test
    public void coreNotNewerThanInstalledIsNotDownloaded() throws Exception {
        UpdateServer.writeCore(new File(libs + "/core.jar"), 2);
        Update.hosts.add(publish(2));
        Update update = start();

        assertTrue(idleUntil(() -> !update.busy));
        // Gives any download thread time to start, so a missing core_temp.jar means none ran.
        Thread.sleep(500);
        // Published 2 is not greater than sv 2, so the answer carries no data.
        assertEquals(2, server.lastRequest.getInt("sv"));
        assertFalse(update.downloaded);
        assertFalse(new File(libs + "/core_temp.jar").exists());
    }
}
