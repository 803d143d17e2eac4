/*
 * Tests VpnModule on its own, without running BlackHorseVpnService: intents the module starts stay
 * queued in the application, where assertServiceStarted pops and inspects them. The consent dialog
 * is answered through Hosts.answerConsent, and the recorded strings show which promises settled
 * and how.
 */
package com.galmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import com.galmerix.stubs.RecordingReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowVpnService;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VpnModuleTest {

    /**
     * A minimal config; it is only compared with the intent's extra, never parsed.
     */
    private static final String CONFIG = "{\"outbounds\":[]}";

    private final Hosts host = new Hosts();
    private final RecordingReactContext js = host.js;

    /**
     * Pops the next queued service intent, so each call consumes one start; a null action or
     * config is compared as null.
     */
    private void assertServiceStarted(String action, String config) {
        Intent intent = shadowOf(host.app).getNextStartedService();
        assertEquals(BlackHorseVpnService.class.getName(), intent.getComponent().getClassName());
        assertEquals(action, intent.getAction());
        assertEquals(config, intent.getStringExtra(BlackHorseVpnService.EXTRA_CONFIG));
    }

    @Test
    public void startWithoutActivityRejects() {
        // This context never received onHostResume and so has no current activity, which makes the
        // module reject before any consent check.
        RecordingReactContext noActivity = new RecordingReactContext(host.app);
        VpnModule module = (VpnModule) new VpnPackage().createNativeModules(noActivity).get(0);
        module.startVpn(CONFIG, noActivity.promise("startVpn"));
        assertEquals(List.of("startVpn reject NO_ACTIVITY"), noActivity.received);
    }

    @Test
    public void consentDialogAcceptedStartsServiceWithSavedConfig() {
        host.module.startVpn(CONFIG, js.promise("startVpn"));
        // No prepare result has been set, so consent is missing; the module opens the dialog with
        // request code 1001 and starts no service until it is answered.
        assertEquals(1001, shadowOf(host.activity).peekNextStartedActivityForResult().requestCode);
        assertNull(shadowOf(host.app).peekNextStartedService());

        // Accepting also clears the prepare result, matching a system where consent has now been
        // granted.
        host.answerConsent(true);
        assertServiceStarted(BlackHorseVpnService.ACTION_START, CONFIG);
        assertEquals(List.of("startVpn resolve starting"), js.received);
    }

    @Test
    public void consentDialogDeclinedRejects() {
        host.module.startVpn(CONFIG, js.promise("startVpn"));
        host.answerConsent(false);
        assertEquals(List.of("startVpn reject VPN_PERMISSION_DENIED"), js.received);
        // After a refusal the service is never started.
        assertNull(shadowOf(host.app).peekNextStartedService());
    }

    @Test
    public void consentGivenStartsServiceAtOnce() {
        ShadowVpnService.setPrepareResult(null);
        host.module.startVpn(CONFIG, js.promise("startVpn"));
        assertNull(shadowOf(host.activity).peekNextStartedActivityForResult());
        assertServiceStarted(BlackHorseVpnService.ACTION_START, CONFIG);
        assertEquals(List.of("startVpn resolve starting"), js.received);
    }

    @Test
    public void stopVpnStopsService() {
        // Stopping sends ACTION_STOP with no config and resolves "stopping" at once, even though
        // no service is running.
        host.module.stopVpn(js.promise("stopVpn"));
        assertServiceStarted(BlackHorseVpnService.ACTION_STOP, null);
        assertEquals(List.of("stopVpn resolve stopping"), js.received);
    }

    @Test
    public void hardwareIdAndStatusWithoutService() {
        host.module.getHardwareId(js.promise("getHardwareId"));
        host.module.getStatus(js.promise("getStatus"));
        assertEquals(List.of("getHardwareId resolve " + Hosts.ANDROID_ID, "getStatus resolve disconnected"), js.received);
    }

    @Test
    public void sendEventReachesJavaScript() {
        // The event is sent through the application context, not the module, yet it reaches the
        // recorded JavaScript side.
        VpnModule.sendEvent(host.app, "vpnStateChange", "connected");
        assertEquals(List.of("event vpnStateChange connected"), js.received);
    }
}
