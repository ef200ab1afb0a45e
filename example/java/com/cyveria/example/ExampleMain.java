/*
 * The main method starts BackendServer with a campaigns file, the first argument or
 * stubs/backend/campaigns.json. It then runs this class's single test through JUnit, stops the
 * server, prints each failure's trace and exits with 0 on success or 1 otherwise. The test builds
 * ExampleActivity under Robolectric and keeps running the main looper until the activity's done
 * flag is set. The nested runner points Robolectric at the example app's manifest, resource apk
 * and package.
 */
package com.cyveria.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.cyveria.backend.BackendServer;

import java.nio.file.Paths;
import java.util.Properties;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the stand-in backend, then runs the example app under Robolectric, the Android host here.
 */
@RunWith(ExampleMain.ExampleHost.class)
public class ExampleMain {

    public static void main(String[] args) throws Exception {
        BackendServer backend = BackendServer.start(Paths.get(args.length > 0 ? args[0] : "stubs/backend/campaigns.json"));
        Result result = JUnitCore.runClasses(ExampleMain.class);
        // runClasses returns only once the test has finished, so the server is not stopped under a
        // running call.
        backend.stop();
        result.getFailures().forEach(failure -> System.out.println(failure.getTrace()));
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void runExampleApp() throws Exception {
        Robolectric.buildActivity(ExampleActivity.class).setup();
        // The loop ends after 60000 ms. Each pass runs the callbacks posted to the main looper,
        // then sleeps 20 ms so work on other threads can move on.
        long end = System.currentTimeMillis() + 60000;
        while (!ExampleActivity.done && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        if (!ExampleActivity.done)
            throw new AssertionError("The example app did not finish in time.");
    }

    /**
     * Robolectric with the example app's manifest and resources instead of the tests' ones.
     */
    public static class ExampleHost extends RobolectricTestRunner {
        public ExampleHost(Class<?> testClass) throws InitializationError {
            super(testClass);
        }

        @Override
        protected Properties getBuildSystemApiProperties() {
            Properties properties = new Properties();
            // Paths are resolved against the working directory, so the program must be started
            // from the folder holding example and target.
            properties.setProperty("android_merged_manifest", Paths.get("example/AndroidManifest.xml").toAbsolutePath().toString());
            properties.setProperty("android_resource_apk", Paths.get("target/example-host.apk").toAbsolutePath().toString());
            properties.setProperty("android_custom_package", "com.cyveria.example");
            return properties;
        }
    }
}
