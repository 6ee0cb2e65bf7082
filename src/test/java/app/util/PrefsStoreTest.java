/*
 * Robolectric tests of PrefsStore's account storage. login() saves a login, pushes it onto the
 * account stack and stores its password, and the tests read the stack back as JSON. Stack
 * passwords carry a v1: prefix, the auth token is not kept as plain text under auth, a legacy
 * XOR-encoded password is rewritten when read, and privacy consent depends on the stored policy
 * version.
 */
package app.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;


import keystore.AndroidKeyStoreProvider;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PrefsStoreTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Installs the keystore provider before any password is stored or read.
        AndroidKeyStoreProvider.install();
    }

    private void login(int uid, String name, String pwd) {
        // Formhash and auth are derived from uid, so login 4 has the auth token auth-4.
        PrefsStore.saveLogin(ctx, uid, name, "", "fh" + uid, "auth-" + uid);
        PrefsStore.saveCurrentAccount(ctx);
        PrefsStore.saveAccountPassword(ctx, pwd);
    }

    @Test
    public void accountStackKeepsThreeNewestFirstWithEncryptedPasswords() throws Exception {
        login(1, "a", "pw-a");
        login(2, "b", "pw-b");
        login(3, "c", "pw-c");
        login(4, "d", "pw-d");
        JSONArray stack = PrefsStore.getAccountStack(ctx);
        // Four logins but three kept: 4, 3, 2, newest first; account 1 drops off and its password
        // reads as empty.
        assertEquals(3, stack.length());
        assertEquals(4, stack.getJSONObject(0).getInt("uid"));
        assertEquals(3, stack.getJSONObject(1).getInt("uid"));
        assertEquals(2, stack.getJSONObject(2).getInt("uid"));
        assertTrue(stack.getJSONObject(0).getString("pwd").startsWith("v1:"));
        assertEquals("pw-c", PrefsStore.getAccountPassword(ctx, 3));
        assertEquals("", PrefsStore.getAccountPassword(ctx, 1));
        assertEquals("auth-4", PrefsStore.getAuthToken(ctx));
        // The raw auth preference must not contain the token text.
        assertFalse(PrefsStore.getPrefs(ctx).getString("auth", "").contains("auth-4"));

        // logging in again moves the account to the front and keeps its password
        login(2, "b", "");
        assertEquals(2, PrefsStore.getAccountStack(ctx).getJSONObject(0).getInt("uid"));
        // An empty password here does not overwrite the stored pw-b.
        assertEquals("pw-b", PrefsStore.getAccountPassword(ctx, 2));
        PrefsStore.removeAccount(ctx, 2);
        // The stack was 2, 4, 3; removing 2 leaves two accounts.
        assertEquals(2, PrefsStore.getAccountStack(ctx).length());
    }

    @Test
    public void legacyXorPasswordIsMigratedOnRead() throws Exception {
        String legacy = PrefsStore.xorWithAndroidId("secret");
        // Writes a legacy stack straight into the preferences, bypassing the store's own save.
        PrefsStore.getPrefs(ctx).edit().putString("account_stack",
                new JSONArray().put(new org.json.JSONObject().put("uid", 9).put("pwd", legacy)).toString()).commit();
        assertEquals("secret", PrefsStore.getAccountPassword(ctx, 9));
        // The first read decodes the legacy value and rewrites it with the v1: prefix; the next
        // read gets the same password from the new form.
        assertTrue(PrefsStore.getAccountStack(ctx).getJSONObject(0).getString("pwd").startsWith("v1:"));
        assertEquals("secret", PrefsStore.getAccountPassword(ctx, 9));
    }

    @Test
    public void privacyNeedsTheCurrentPolicyVersion() {
        assertFalse(PrefsStore.isPrivacyAgreed(ctx));
        PrefsStore.setPrivacyAgreed(ctx, true);
        assertTrue(PrefsStore.isPrivacyAgreed(ctx));
        PrefsStore.getPrefs(ctx).edit().putInt("privacy_version", 1).commit();
        // A stored version of 1 differs from the current one, so the earlier agreement no longer
        // counts.
        assertFalse(PrefsStore.isPrivacyAgreed(ctx));
    }
}
