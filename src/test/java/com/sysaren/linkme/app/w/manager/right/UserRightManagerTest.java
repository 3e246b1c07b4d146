/*
 * Tests how the stored Wi-Fi connect right for user 10001 follows the server replacement. Each
 * test first writes a right into the shared preferences through store(). It then asks
 * UserRightManager to fetch or poll, and reads the result back with stored(). Replies arrive
 * asynchronously on the main looper, so waitFor() runs that looper until the stored value or a log
 * count shows the call finished. Only the signed-in tests call loginAsync first; the third test
 * relies on the server refusing the request.
 */
package com.sysaren.linkme.app.w.manager.right;

import static com.sysaren.linkme.app.testing.Logs.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;

import com.sysaren.linkme.app.wifi.connect.AuthInfo;
import com.sysaren.linkme.lib.bisauth.ILibBisAuthContract;
import com.sysaren.linkme.lib.storage.ILibStorageContract;
import com.sysaren.linkme.stub.server.StubServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.function.BooleanSupplier;

/**
 * The connect right against the server replacement, whose data file gives user 10001 the right "1".
 */
@RunWith(RobolectricTestRunner.class)
public class UserRightManagerTest {

    private static final String UID = "10001";

    private final UserRightManager manager = UserRightManager.getInstance();
    private Context context;

    @Before
    public void setUp() {
        StubServer.start();
        context = RuntimeEnvironment.getApplication();
    }

    @Test
    public void signedInTheStoredRightFollowsTheServer() {
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        store("0");
        // With "0" stored, the manager reports the right as lacking before any fetch.
        assertTrue(manager.lacksUserRight(context, AuthInfo.getUserId()));

        manager.fetchUserRight(context, AuthInfo.getUserId());

        // The fetch finishes later, so the test waits until the reply has overwritten the stored
        // "0".
        waitFor(() -> "1".equals(stored()));
        assertFalse(manager.lacksUserRight(context, UID));
    }

    @Test
    public void pollingFetchesOnlyUntilTheRightIsHeld() {
        ILibBisAuthContract.Factory.getSingleInstance().loginAsync();
        store("0");

        manager.pollUserRight(context, UID, 2000, 2);

        // Two interval ticks are logged but only one network fetch starts. After the first fetch
        // stores "1", the second tick finds the right held and does not fetch again.
        waitFor(() -> logged("interval onNext") == 2);
        assertEquals("1", stored());
        assertEquals(1, logged("get user right from net start"));
    }

    @Test
    public void anUnknownSessionLeavesTheStoredRightUnchanged() {
        // No loginAsync here, so the server answers 401, and the stored "0" must survive that
        // error.
        store("0");

        manager.fetchUserRight(context, UID);

        waitFor(() -> logged("error code = 401") == 1);
        assertEquals("0", stored());
        assertTrue(manager.lacksUserRight(context, UID));
    }

    private void store(String right) {
        // The preference key is the user id plus a fixed suffix, in the
        // "com.sysaren.linkme.app.wifi" file that stored() reads.
        ILibStorageContract.Factory.getSingleInstance(context)
                .getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                .put(UID + "_hasUserRightsForConnectWiFi", right);
    }

    private String stored() {
        return ILibStorageContract.Factory.getSingleInstance(context)
                .getSharedPreference(context, "com.sysaren.linkme.app.wifi")
                .get(UID + "_hasUserRightsForConnectWiFi", "");
    }

    /** Runs the main looper, where the replies are delivered, until the condition holds. */
    private static void waitFor(BooleanSupplier condition) {
        // Fifteen seconds of wall time, because the fetches run on background threads that the
        // looper alone does not advance.
        long deadline = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < deadline);
            // Runs the replies already queued on the main looper; the 20 ms sleep then gives the
            // background threads time to post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
