package app.tornelor.fastalk;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.concurrent.Callable;

import org.robolectric.shadows.ShadowMediaPlayer;

import backend.Backend;

/** What the tests share: the stand-ins started, and the main looper run until a condition holds. */
final class Host {
    private Host() {
    }

    /** Starts the backend stand-in, and lets every sound play for 100 ms. */
    static void start() throws Exception {
        Backend.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(100, 0));
    }

    /** Runs the main looper, its clock moving with real time, until done holds; false after 20 s. */
    static boolean until(Callable<Boolean> done) throws Exception {
        long deadline = System.currentTimeMillis() + 20000;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            if (done.call()) {
                return true;
            }
            Thread.sleep(10);
        } while (System.currentTimeMillis() < deadline);
        return false;
    }
}
