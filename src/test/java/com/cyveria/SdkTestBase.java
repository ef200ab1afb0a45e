package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.AsyncTask;
import android.os.Looper;

import com.cyveria.backend.BackendServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Runs the SDK as a host app does, against the stand-in backend started once in this JVM.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class SdkTestBase {
    private static BackendServer backend;

    protected Application context;
    protected CyveRia sdk;

    @BeforeClass
    public static void startBackend() throws Exception {
        if (backend == null)
            backend = BackendServer.start(Paths.get("stubs/backend/campaigns.json"));
    }

    @Before
    public void newApp() throws Exception {
        context = RuntimeEnvironment.getApplication();
        newDevice();
    }

    /**
     * Forgets the SDK's process-wide state, as a fresh install on another device would have none.
     */
    protected void newDevice() throws Exception {
        if (sdk != null)
            settle();
        context.getSharedPreferences("cyveria_user_details", 0).edit().clear().commit();
        CyveRia.instance = null;
        CyveRia.config = null;
        CyveRia.loggingOut = false;
        CyveRia.productCodeSet = false;
        DeviceUtils.instance = null;
        Field prefs = UserPrefs.class.getDeclaredField("instance");
        prefs.setAccessible(true);
        prefs.set(null, null);
        ShakeDetector.registered = false;
        sdk = CyveRia.getInstance(context, new Config());
    }

    /**
     * Lets the main looper run until the condition holds; background requests finish meanwhile.
     */
    protected static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 30000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                fail("Timed out");
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Waits until the SDK has no request queued or in flight and no background work left.
     */
    @After
    public void settle() {
        await(() -> idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(CyveRia.executor)
                && sdk.currentRequest == null && sdk.requestQueue.mQueue.isEmpty());
    }

    private static boolean idle(Executor executor) {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) executor;
        return pool == null || pool.getActiveCount() == 0 && pool.getQueue().isEmpty();
    }

    protected static UserDetails user(String name) {
        UserDetails details = new UserDetails();
        details.setUserName(name);
        details.setUserEmail(name.toLowerCase() + "@example.com");
        return details;
    }

    /**
     * init as an app calls it; returns the details that onInitFinished got.
     */
    protected JSONObject startSession(UserDetails details) {
        AtomicReference<Object[]> result = new AtomicReference<>();
        sdk.init(details, (success, initDetails, error) -> result.set(new Object[]{success, initDetails, error}));
        await(() -> result.get() != null);
        assertNull(result.get()[2]);
        assertEquals(true, result.get()[0]);
        settle();
        assertTrue(sdk.isSessionInitialized());
        return (JSONObject) result.get()[1];
    }
}
