/*
 * Robolectric test of PushRegistrar against the forum stub. A push token is stored, logging in
 * leads to an upload, and the stored upload signature shows whether the server accepted the
 * binding. PushRegistrar queues uploads on a static executor, so drain() waits for them before
 * each check, and each step relies on the token, auth and signature left by the step before.
 */
package app.push;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import android.content.Context;

import app.util.PrefsStore;

import java.lang.reflect.Field;
import java.util.concurrent.ExecutorService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.ForumStub;

@RunWith(RobolectricTestRunner.class)
public class PushRegistrarNetTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        ForumStub.start();
    }

    /** Waits until the uploads PushRegistrar has queued are done. */
    private static void drain() throws Exception {
        // Reads the static field by reflection; renaming it or making it non-static breaks this
        // helper.
        Field f = PushRegistrar.class.getDeclaredField("executor");
        f.setAccessible(true);
        ((ExecutorService) f.get(null)).submit(() -> { }).get();
    }

    private void storeAuth(String auth) {
        // Rewrites the stored login with every field read back unchanged except the auth token, so
        // only the auth differs between calls.
        PrefsStore.saveLogin(ctx, PrefsStore.getUid(ctx), PrefsStore.getUsername(ctx), PrefsStore.getAvatar(ctx), PrefsStore.getFormhash(ctx), auth);
    }

    @Test
    public void tokensAreBoundAfterLoginOnlyWhenTheServerAcceptsAndUnboundOnUnregister() throws Exception {
        // nanoTime makes the token new on each run, so no earlier binding can already match it.
        PrefsStore.setPushToken(ctx, "getui", "cid-" + System.nanoTime());
        ForumStub.login(ctx, "alice", "alice123");
        drain();
        String sig = PrefsStore.getPushUploadSig(ctx);
        assertFalse(sig.isEmpty());
        // Refreshing with the same token and auth leaves the signature unchanged.
        PushRegistrar.refreshTokens(ctx);
        drain();
        assertEquals(sig, PrefsStore.getPushUploadSig(ctx));

        // A new token with a wrong auth is refused by the server, so the old signature stays.
        String auth = PrefsStore.getAuthToken(ctx);
        PrefsStore.setPushToken(ctx, "getui", "cid-" + System.nanoTime());
        // A well-formed but wrong auth string.
        storeAuth("0123456789abcdef");
        PushRegistrar.refreshTokens(ctx);
        drain();
        assertEquals(sig, PrefsStore.getPushUploadSig(ctx));
        // With the real auth restored, the new token is uploaded and the signature changes.
        storeAuth(auth);
        PushRegistrar.refreshTokens(ctx);
        drain();
        assertNotEquals(sig, PrefsStore.getPushUploadSig(ctx));

        // Unregistering empties the signature once the queue has drained.
        PushRegistrar.unregister(ctx);
        drain();
        assertEquals("", PrefsStore.getPushUploadSig(ctx));
    }
}
