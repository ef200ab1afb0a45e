package com.cyveria;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.ResolveInfo;
import android.os.AsyncTask;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.cyveria.backend.BackendServer;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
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
        // FileProvider keeps each authority's folders, which are this test's folders only.
        Field roots = FileProvider.class.getDeclaredField("sCache");
        roots.setAccessible(true);
        ((Map<?, ?>) roots.get(null)).clear();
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
     * Leaves this device for a new one; returns what the SDK saved here, for returnTo.
     */
    protected Map<String, ?> leaveDevice() throws Exception {
        settle();
        Map<String, ?> saved = new HashMap<>(sdk.prefs.preferences.getAll());
        newDevice();
        return saved;
    }

    /**
     * Goes back to a device left with leaveDevice, as the app starts there again.
     */
    protected void returnTo(Map<String, ?> device) throws Exception {
        newDevice();
        for (Map.Entry<String, ?> entry : device.entrySet()) {
            Object value = entry.getValue();
            if (value instanceof String)
                sdk.prefs.editor.putString(entry.getKey(), (String) value);
            else if (value instanceof Boolean)
                sdk.prefs.editor.putBoolean(entry.getKey(), (Boolean) value);
            else if (value instanceof Integer)
                sdk.prefs.editor.putInt(entry.getKey(), (Integer) value);
            else
                sdk.prefs.editor.putLong(entry.getKey(), (Long) value);
        }
        sdk.prefs.editor.commit();
    }

    /**
     * Waits until the SDK has no request queued or in flight and no background work left.
     */
    @After
    public void settle() {
        await(() -> idle(AsyncTask.THREAD_POOL_EXECUTOR) && idle(CyveRia.executor)
                && sdk.currentRequest == null && sdk.requestQueue.requests.isEmpty());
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
     * Puts an app that can share text on the device.
     */
    protected void installShareApp(String packageName, String label) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        info.activityInfo.applicationInfo = new ApplicationInfo();
        info.activityInfo.applicationInfo.packageName = packageName;
        info.nonLocalizedLabel = label;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(new Intent(Intent.ACTION_SEND).setType("text/plain"), info);
    }

    /**
     * The campaigns as getCampaigns delivers them.
     */
    protected ArrayList<CampaignDetail> campaigns(Constants.GrowthHackType type) {
        AtomicReference<ArrayList<CampaignDetail>> result = new AtomicReference<>();
        sdk.getCampaigns(type, (campaigns, refreshImages, error) -> result.set(campaigns));
        await(() -> result.get() != null);
        return result.get();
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
