package cloud.zalrefen.weather;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import stubs.WeatherServer;

/**
 * Plays the system's part for the tests and the start example: the stand-in server that the app's
 * weather.server setting points at, the services that the app asks to start, and waiting for the
 * app's worker threads.
 */
public class SystemPart {

    /** Starts stubs/WeatherServer on a free port of this machine and points the app at it. */
    public static WeatherServer startServer(File updates) throws IOException {
        WeatherServer server = new WeatherServer(new File("stubs/cities.txt"), updates);
        // Port 0 lets the server take a free port; start returns the bound one for the URL.
        System.setProperty("weather.server", "http://127.0.0.1:" + server.start(0));
        return server;
    }

    /**
     * Sets the device's clock, which Robolectric starts at 1970, to the real time, and forgets the
     * Persistence of an earlier test, which holds that test's application.
     */
    public static void freshApp() {
        SystemClock.setCurrentTimeMillis(System.currentTimeMillis());
        Persistence.INSTANCE = null;
    }

    /** Runs each service that the app has asked to start, as the system would. */
    @SuppressWarnings("unchecked")
    public static void runStartedServices() throws ClassNotFoundException {
        Application app = RuntimeEnvironment.getApplication();
        // Start ids rise from 1 across this call, as the system numbers starts.
        int startId = 1;
        // Each intent is taken off the queue, so each start runs once; services started during a
        // run are picked up by the same loop.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null;) {
            // The service is built from the component's class name, so only intents naming a
            // component can be run.
            Class<? extends Service> service = (Class<? extends Service>) Class.forName(
                    intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, startId++);
        }
    }

    /** Lets the main thread run until the condition holds, for at most ten seconds. */
    public static boolean waitUntil(BooleanSupplier condition) throws InterruptedException {
        // 200 rounds of 50 ms make the ten seconds; the sleep gives worker threads time to post
        // their results.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(50);
        }
        // A last idle runs what a worker posted during the final sleep; when the condition held at
        // once, this is the only idle.
        shadowOf(Looper.getMainLooper()).idle();
        return condition.getAsBoolean();
    }
}
