package com.c3733.sdk.update;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;

import com.c3733.sdk.GameSDK;
import com.c3733.sdk.entity.MetaData;
import com.c3733.sdk.update.parse.UpdateUtil;
import com.c3733.sdk.utils.DexLoader;
import com.c3733.sdk.utils.SDKUtil;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/**
 * The README's example: a game starts the SDK against the stand-in update server (stubs/),
 * which publishes core version 2; then the game starts again, as its next launch would.
 * Run it with: mvn -B test -Dtest=UpdateExample
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        File published = UpdateServer.writeCore(new File(Files.createTempDirectory("published").toFile(), "core.jar"), 2);
        UpdateServer server = new UpdateServer(published);
        // hosts and hostIndex are static, so they are set before the SDK starts.
        Update.hosts.clear();
        Update.hosts.add(closedHost());
        Update.hosts.add(server.url());
        Update.hostIndex = 0;

        MetaData metaData = new MetaData();
        metaData.appid = "1001";
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        Update update = GameSDK.defaultSDK().init(game, metaData);
        // Callbacks arrive through the main looper, which Robolectric runs only when it is idled.
        idleUntil(() -> update.downloaded);
        String libs = DexLoader.getLibsDir(game);
        System.out.println("stand-in received: " + server.lastRequest);
        System.out.println("hosts asked: " + Update.hostIndex + " of " + Update.hosts);
        System.out.println("downloaded " + libs + "/core_temp.jar, version "
                + UpdateUtil.readVersion(libs + "/core_temp.jar").versionCode);

        // the game's next launch: a new process starts again from the first host
        Update.hostIndex = 0;
        // This init installs core_temp.jar as core.jar, so the request sends sv 2 and nothing
        // newer is offered.
        Update next = GameSDK.defaultSDK().init(Robolectric.buildActivity(Activity.class).setup().get(), metaData);
        System.out.println("core.jar now holds version " + SDKUtil.getCoreLibVersion(game).versionCode);
        idleUntil(() -> !next.busy);
        // busy clears before any download ends, so this waits for a download that might still
        // start.
        Thread.sleep(500);
        System.out.println("stand-in received sv " + server.lastRequest.getInt("sv") + "; newer core downloaded: "
                + (next.downloaded || new File(libs + "/core_temp.jar").exists()));
        server.stop();
    }

    /** An address on this machine where nothing listens. */
    static String closedHost() throws Exception {
        // Port 0 picks a free port. Closing the socket leaves nothing listening there.
        ServerSocket socket = new ServerSocket(0);
        socket.close();
        return "http://127.0.0.1:" + socket.getLocalPort();
    }

    /** Runs the main looper until the condition holds, for 20 seconds at most. */
    static boolean idleUntil(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // Gives the final state so that tests can assert it; the example ignores it.
        return condition.getAsBoolean();
    }
}
