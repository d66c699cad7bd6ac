/*
 * Calls each ApiClient endpoint group against the ApiStandIn server and checks both the success
 * results and the ApiException status and code that callers branch on. Each test registers a fresh
 * device and uses the baseUrl of the returned client as the token for later calls. The tests also
 * use host.api to set up the server side: subscriptions, invoices, promotion keys and failures
 * that apply to the next request only. The last test checks that SecureStore writes encrypted
 * values and that a new instance can read them back.
 */
package su.welnenix.vpn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.experimental.LazyApplication;

import java.util.List;
import java.util.UUID;

import app.vpn.ui.ApiClient;
import app.vpn.ui.ApiException;
import app.vpn.ui.DeviceEntry;
import app.vpn.ui.DevicePlan;
import app.vpn.ui.IdStamp;
import app.vpn.ui.SecureStore;
import app.vpn.ui.ServerCatalog;
import app.vpn.ui.SubscriptionPlan;
import app.vpn.ui.TimedSample;
import app.vpn.ui.XrayConfig;

/**
 * ApiClient against the API stand-in, one endpoint group a test, then the error paths
 * the callers branch on; SecureStore over the keystore stand-in. The admin endpoints run through
 * the app in AdminTest.
 */
@RunWith(RobolectricTestRunner.class)
@LazyApplication(LazyApplication.LazyLoad.ON)
public class ApiClientTest {
    AppHost host;
    ApiClient api;

    @Before
    public void start() throws Exception {
        host = new AppHost();
        // ApiClient is created after AppHost, which sets the server address property it reads.
        api = new ApiClient();
    }

    @After
    public void stop() {
        host.close();
    }

    /**
     * Lets lambdas that throw checked exceptions be passed to assertFails.
     */
    interface Call {
        void run() throws Exception;
    }

    /**
     * The AssertionError thrown by fail() is not an ApiException, so it is not caught here and a
     * call that succeeds fails the test. The status is 0 when no HTTP status applies, as with
     * response_invalid and network_unavailable.
     */
    static void assertFails(int status, String code, Call call) throws Exception {
        try {
            call.run();
            fail("expected " + code);
        } catch (ApiException error) {
            assertEquals(code, error.message);
            assertEquals(status, error.code);
        }
    }

    @Test
    public void devicesSessionsInvitesAndRecovery() throws Exception {
        ApiClient owner = api.registerDevice(UUID.randomUUID().toString(), "Owner phone");
        SubscriptionPlan session = api.getSession(owner.baseUrl);
        assertFalse(session.active);
        assertEquals("free", session.tier);
        // Pairing needs a paid subscription.
        assertFails(402, "subscription_required", () -> api.createInvite(owner.baseUrl));
        // Expiry is in epoch seconds, one day ahead here, so the session is active when checked
        // right away.
        host.api.grantSubscription(owner.baseUrl, System.currentTimeMillis() / 1000L + 86400L);
        assertTrue(api.getSession(owner.baseUrl).active);
        // The invite code is read from the result's child field.
        String code = (String) api.createInvite(owner.baseUrl).child;
        String joinerInstall = UUID.randomUUID().toString();
        ApiClient joiner = api.registerDevice(joinerInstall, "Second phone");
        // The code is redeemed with its dashes removed and in lower case, which shows that the
        // server accepts this normalized form.
        api.redeemInvite(joiner.baseUrl, code.replace("-", "").toLowerCase());
        ServerCatalog devices = api.getDevices(owner.baseUrl);
        // The owner and the joined device are both listed and both count as used.
        assertEquals(2, ((List<DeviceEntry>) devices.first).size());
        assertEquals(2, ((DevicePlan) devices.second).used);
        assertFails(403, "device_owner_required", () -> api.getDevices(joiner.baseUrl));
        // The recovery code moves the device to a new token; the old one stops working.
        String recovered = api.recoverDeviceAccess(joiner.userAgent.toLowerCase(), joinerInstall, "Second phone");
        assertNotEquals(joiner.baseUrl, recovered);
        // The recovered token keeps the subscription it shares with the owner, and the old token
        // now answers 401.
        assertTrue(api.getSession(recovered).active);
        assertFails(401, "unauthorized", () -> api.getSession(joiner.baseUrl));
        assertFails(404, "recovery_code_invalid", () -> api.recoverDeviceAccess("000000-000000-000000-000000", joinerInstall, "x"));
    }

    @Test
    public void serversConfigAndDiagnostics() throws Exception {
        String token = api.registerDevice(UUID.randomUUID().toString(), "Phone").baseUrl;
        ServerCatalog catalog = api.getServers();
        // Compares the catalog's first field with the server id string.
        assertEquals("nl-ams", catalog.first);
        assertEquals("Frankfurt", catalog.findServer("de-fra").name);
        assertFails(402, "subscription_required", () -> api.getXrayConfig(token, "auto"));
        host.api.grantSubscription(token, System.currentTimeMillis() / 1000L + 86400L);
        // The returned config text names the chosen server's host.
        XrayConfig config = api.getXrayConfig(token, "fi-hel");
        assertTrue(config.second.contains("fi-hel.proxy.example"));
        assertFails(404, "server_unavailable", () -> api.getXrayConfig(token, "xx-nowhere"));
        // A null second argument is accepted, and a positive timestamp and a positive value are
        // expected.
        TimedSample speed = api.runSpeedTest(token, null);
        assertTrue(speed.timestamp >= 1 && speed.value > 0);
        api.sendDiagnostic(token, "xray_start_failed code=7");
        // The diagnostic text reaches the server unchanged and is its only recorded entry.
        assertEquals(List.of("xray_start_failed code=7"), host.api.diagnostics());
    }

    @Test
    public void checkoutInvoicesAndAccessKeys() throws Exception {
        String token = api.registerDevice(UUID.randomUUID().toString(), "Phone").baseUrl;
        // The checkout result carries the chosen plan as a plan=quarter parameter.
        assertTrue(api.createCheckoutSession(token, "quarter").contains("plan=quarter"));
        String invoice = host.api.createInvoice(token, "month");
        // An unpaid invoice reports "active" and, once paid, an expiresAt in the future.
        assertEquals("active", api.getInvoice(token, invoice).status);
        host.api.markInvoicePaid(invoice);
        assertTrue(api.getInvoice(token, invoice).expiresAt > System.currentTimeMillis() / 1000L);
        host.api.addPromotionKey("PROMO-2024", 7);
        String install = UUID.randomUUID().toString();
        String other = api.registerDevice(install, "Other").baseUrl;
        // Surrounding spaces around the key are accepted.
        IdStamp promotion = api.redeemAccessKey(other, install, " PROMO-2024 ");
        assertEquals(1, promotion.index);
        assertTrue(api.getSession(other).active);
        // The same key redeemed twice on the same install gives 409, while an unknown key gives
        // 400.
        assertFails(409, "promotion_already_redeemed", () -> api.redeemAccessKey(other, install, "PROMO-2024"));
        assertFails(400, "access_key_invalid", () -> api.redeemAccessKey(other, install, "NO-SUCH-KEY"));
    }

    @Test
    public void errorCodesInvalidAnswersAndNoNetwork() throws Exception {
        String token = api.registerDevice(UUID.randomUUID().toString(), "Phone").baseUrl;
        // The failure's code passes through unchanged as the exception's message, with its status.
        host.api.failNext(401, "device_revoked");
        assertFails(401, "device_revoked", () -> api.getSession(token));
        // A 2xx answer without the fields the call needs fails validation.
        host.api.failNext(200, "ok");
        assertFails(0, "response_invalid", () -> api.getServers());
        host.api.failNext(200, "ok");
        assertFails(0, "response_invalid", () -> api.getSession(token));
        // Once the server is stopped, failures are reported as network_unavailable with status 0
        // and no HTTP status.
        host.api.stop();
        assertFails(0, "network_unavailable", () -> api.getServers());
        assertFails(0, "network_unavailable", () -> api.runSpeedTest(token, null));
    }

    @Test
    public void secureStoreKeepsSecretsEncryptedAndReadsThemBack() throws Exception {
        SecureStore store = new SecureStore((WelnenixVpnApp) host.app, 1);
        store.putSecret("recovery_code", "ABCDEF-123456-ABCDEF-123456");
        // The stored preference value does not contain the plain text.
        assertFalse(store.prefs.getString("recovery_code", "").contains("ABCDEF"));
        // A second instance decrypts the value, so reading back does not depend on the instance
        // that wrote it.
        assertEquals("ABCDEF-123456-ABCDEF-123456", new SecureStore((WelnenixVpnApp) host.app, 1).getSecret("recovery_code"));
    }
}
