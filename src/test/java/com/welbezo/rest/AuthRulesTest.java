/*
 * Tests how the SDK signs in against a stubbed backend, driving a Host phone and checking what the
 * backend recorded as posted. Each test starts a Host with an account file and a fresh state
 * folder, initialises the SDK in one authentication mode, queues calls through the manager, then
 * runs the phone until the backend's posted lists reach the expected sizes. Token requests are
 * recorded under "tokens", so a test can count how many times a token was fetched.
 */
package com.welbezo.rest;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.welbezo.WelbeZoApplication;
import com.welbezo.WelbeZoManager;
import com.welbezo.rest.auth.persistence.OAuthManagerPersistence;
import com.welbezo.rest.auth.util.AuthenticationMode;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.Collections;
import java.util.HashMap;
import java.util.concurrent.Callable;

import host.Host;

import static com.welbezo.service.SdkCallsTest.UUID;
import static com.welbezo.service.SdkCallsTest.logcat;
import static com.welbezo.service.SdkCallsTest.rangedRegions;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The rules of signing in: requests wait for the token, the token expires, a refused PIN. */
@RunWith(RobolectricTestRunner.class)
public class AuthRulesTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();
    private Host host;
    private WelbeZoManager manager;

    /**
     * Builds the phone, takes its manager and initialises the SDK; host and manager are only set
     * here, so every test calls this first.
     */
    private void start(File account, AuthenticationMode mode) throws Exception {
        host = new Host(account, tmp.newFolder("state"));
        manager = WelbeZoApplication.getWelbeZoManager(host.app);
        manager.initSDK(mode);
    }

    @After
    public void tearDown() {
        if (host != null) {
            host.stop();
        }
    }

    /**
     * Fails the test unless the condition holds within the 30000 given to runUntil, so a wait that
     * never ends shows up as a failure.
     */
    private void until(Callable<Boolean> condition) throws Exception {
        assertTrue(host.runUntil(30000, condition));
    }

    /**
     * A map of one key, which is posted as {"n":1} for n = 1, the text the first test compares.
     */
    private static HashMap<String, Object> profile(int n) {
        HashMap<String, Object> p = new HashMap<>();
        p.put("n", n);
        return p;
    }

    @Test
    public void requestsMadeBeforeTheTokenRunAfterItOncePerKind() throws Exception {
        start(Host.stubs("backend/sample-account.json"), AuthenticationMode.CLIENT_SECRET_BASED);
        manager.sendGenericUserProfile(profile(1));
        manager.sendGenericUserProfile(profile(2));
        manager.sendDeviceToken("gcm-1", null);
        // Waits until each kind has arrived once.
        until(() -> host.backend.posted("user-profiles").size() == 1 && host.backend.posted("device-tokens").size() == 1);
        // One more second lets a late duplicate or a second token request arrive before counting.
        host.run(1000);
        assertEquals(1, host.backend.posted("tokens").size());
        // a second request of the same kind made while waiting is dropped
        assertEquals(Collections.singletonList("{\"n\":1}"), host.backend.posted("user-profiles"));
    }

    @Test
    public void anExpiredTokenIsReplacedBeforeTheNextRequest() throws Exception {
        JsonObject data = JsonParser.parseString(new String(Files.readAllBytes(
                Host.stubs("backend/sample-account.json").toPath()), "UTF-8")).getAsJsonObject();
        // A token that lives 5 s, so the test can wait out its expiry.
        data.getAsJsonObject("config").addProperty("token_expires_in", 5);
        File account = tmp.newFile("account.json");
        Files.write(account.toPath(), data.toString().getBytes("UTF-8"));
        start(account, AuthenticationMode.CLIENT_SECRET_BASED);
        manager.sendGenericUserProfile(profile(1));
        until(() -> host.backend.posted("user-profiles").size() == 1);
        manager.sendGenericUserProfile(profile(2));
        until(() -> host.backend.posted("user-profiles").size() == 2);
        // Both profiles so far went out under the first token.
        assertEquals(1, host.backend.posted("tokens").size());
        // The expiry is read from the stored token after two posts, so the wait below targets the
        // token actually in use.
        final Calendar expiry = new OAuthManagerPersistence(host.app)
                .loadAccessToken(AuthenticationMode.CLIENT_SECRET_BASED).getExpireDate();
        until(() -> expiry.before(Calendar.getInstance()));
        // Made after the expiry, this request must cause a second token request.
        manager.sendGenericUserProfile(profile(3));
        until(() -> host.backend.posted("user-profiles").size() == 3);
        assertEquals(2, host.backend.posted("tokens").size());
    }

    @Test
    public void aRefusedPinKeepsTheRequestWaitingForTheRightOne() throws Exception {
        start(Host.stubs("backend/sample-account.json"), AuthenticationMode.PIN_BASED);
        // A wrong PIN; the test waits for the failure to be logged.
        manager.setAuthExtraData("9999");
        until(() -> logcat().contains("Request for new access token failed"));
        // The refused attempt leaves nothing in the backend's posted tokens.
        assertEquals(Collections.emptyList(), host.backend.posted("tokens"));
        manager.setAuthExtraData("1234");
        // Ranging the account's UUID shows the SDK went on once the right PIN got a token.
        until(() -> rangedRegions(host).equals(UUID));
        assertEquals(1, host.backend.posted("tokens").size());
    }
}
