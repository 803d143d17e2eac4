/*
 * Drives BlackHorseVpnService through VpnModule as the app's hosts would: Hosts hands each started
 * intent to the service, and RecordingReactContext keeps, in order, what would reach JavaScript.
 * Each test starts the tunnel with CONFIG. It then checks the recorded promise results and events,
 * the builder settings held in ShadowVpnServiceBuilder.latest, and the child processes read from
 * the service's private fields by reflection. setUp clears the prepare result and the latest
 * builder before each test, and tearDown destroys the service if one is still running.
 */
package com.galmerix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.Intent;
import android.os.Build;

import com.galmerix.stubs.RecordingReactContext;
import com.galmerix.stubs.ShadowVpnServiceBuilder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowVpnService;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class BlackHorseVpnServiceTest {

    private static final String CONFIG = "{\"inbounds\":[{\"type\":\"socks\",\"listen\":\"127.0.0.1\","
            + "\"listen_port\":10808}],\"outbounds\":[{\"type\":\"vless\",\"tag\":\"proxy\","
            + "\"server\":\"127.0.0.2\",\"server_port\":443}]}";
    /**
     * These strings follow RecordingReactContext's formats, "CALL resolve VALUE" and "event NAME
     * DATA".
     */
    private static final String STARTING = "startVpn resolve starting";
    private static final String CONNECTED = "event vpnStateChange connected";
    private static final String ERROR = "event vpnStateChange error";
    private static final String DISCONNECTED = "event vpnStateChange disconnected";

    private final Hosts host = new Hosts();
    private final RecordingReactContext js = host.js;

    @Before
    public void setUp() {
        // A null prepare result means consent is already held, so startVpn starts the service
        // without a dialog and establish() yields a TUN.
        ShadowVpnService.setPrepareResult(null);
        // Clearing this lets a test tell whether any builder was created during it, as the
        // assertNull in missingOrDeadBinaryReportsError relies on.
        ShadowVpnServiceBuilder.latest = null;
    }

    @After
    public void tearDown() {
        if (host.service != null) host.service.destroy();
    }

    /**
     * Delivering the intents right after startVpn runs the service's start command, so its events
     * are recorded by the time this returns.
     */
    private void start() {
        host.module.startVpn(CONFIG, js.promise("startVpn"));
        host.deliverServiceIntents();
    }

    /**
     * getStatus settles its promise at once, so its result is the last entry; removing it keeps
     * later comparisons of received free of status lines.
     */
    private String status() {
        host.module.getStatus(js.promise("getStatus"));
        return js.received.remove(js.received.size() - 1);
    }

    /**
     * The arguments are joined with single spaces so that their tail can be matched with endsWith;
     * an absent argument list throws and fails the test.
     */
    private static String commandLine(ProcessHandle process) {
        return String.join(" ", process.info().arguments().orElseThrow());
    }

    @Test
    public void connectsThenStops() throws Exception {
        start();
        assertEquals(List.of(STARTING, CONNECTED), js.received);
        assertEquals("getStatus resolve connected", status());

        BlackHorseVpnService service = host.service.get();
        // The service writes the config to its files directory, and sing-box is expected to be
        // launched with "run -c" and that file's absolute path.
        File config = new File(service.getFilesDir(), "sing-box-config.json");
        assertEquals(CONFIG, Files.readString(config.toPath()));
        Process singBox = ReflectionHelpers.getField(service, "singBoxProcess");
        assertTrue(commandLine(singBox.toHandle()).endsWith("libsingbox.so run -c " + config.getAbsolutePath()));

        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.latest;
        // At the default SDK level the whole IPv4 space is routed and only the server's /32 is
        // excluded with excludeRoute; the app's own package is disallowed.
        assertEquals(List.of("10.0.0.1/24"), tun.addresses);
        assertEquals(List.of("8.8.8.8", "8.8.4.4"), tun.dnsServers);
        assertEquals(1500, tun.mtu);
        assertEquals(List.of("com.galmerix"), tun.disallowedApps);
        assertEquals(List.of("0.0.0.0/0"), tun.routes);
        assertEquals(List.of("127.0.0.2/32"), tun.excludedRoutes);

        // The service keeps tun2socks only as an int pid, so the process is found through
        // ProcessHandle.of, and orElseThrow fails the test if no such process exists.
        ProcessHandle tun2socks = ProcessHandle.of(ReflectionHelpers.<Integer>getField(service, "tun2socksPid")).orElseThrow();
        assertTrue(commandLine(tun2socks).endsWith(
                "libtun2socks.so -device fd://" + tun.tun.getFd() + " -proxy socks5://127.0.0.1:10808"));

        // Cleared so that only the entries recorded while stopping are compared.
        js.received.clear();
        host.module.stopVpn(js.promise("stopVpn"));
        host.deliverServiceIntents();
        // A null service means it stopped itself and Hosts destroyed it.
        assertNull(host.service);
        assertFalse(tun2socks.isAlive());
        // sing-box may need a moment to exit, so the test waits up to 5 s; waitFor returns false
        // on timeout, which fails the assertion.
        assertTrue(singBox.waitFor(5, TimeUnit.SECONDS));
        assertFalse(tun.tun.getFileDescriptor().valid());
        // onDestroy runs stopVpn a second time.
        assertEquals(List.of("stopVpn resolve stopping", DISCONNECTED, DISCONNECTED), js.received);
        assertEquals("getStatus resolve disconnected", status());
    }

    @Test
    public void secondStartReplacesTunnel() throws Exception {
        start();
        Process singBox = ReflectionHelpers.getField(host.service.get(), "singBoxProcess");
        ProcessHandle tun2socks = ProcessHandle.of(ReflectionHelpers.<Integer>getField(host.service.get(), "tun2socksPid")).orElseThrow();
        ShadowVpnServiceBuilder first = ShadowVpnServiceBuilder.latest;
        start();
        // The second start reports starting, then disconnected for the old tunnel, then connected
        // for the new one.
        assertEquals(List.of(STARTING, CONNECTED, STARTING, DISCONNECTED, CONNECTED), js.received);
        assertTrue(singBox.waitFor(5, TimeUnit.SECONDS));
        assertFalse(tun2socks.isAlive());
        // latest now points to the second builder, so the first TUN is checked through the
        // reference saved before the restart.
        assertFalse(first.tun.getFileDescriptor().valid());
        assertEquals("getStatus resolve connected", status());
    }

    @Test
    public void singBoxExitTearsDown() throws Exception {
        start();
        BlackHorseVpnService service = host.service.get();
        ShadowVpnServiceBuilder tun = ShadowVpnServiceBuilder.latest;
        ReflectionHelpers.<Process>getField(service, "singBoxProcess").destroy();
        // Polls at most 50 times, 100 ms apart (about 5 s), for the service to stop itself; on
        // timeout the loop simply ends and the next assertion fails.
        for (int i = 0; i < 50 && !shadowOf(service).isStoppedBySelf(); i++) Thread.sleep(100);
        assertEquals(List.of(STARTING, CONNECTED, ERROR, DISCONNECTED), js.received);
        assertFalse(tun.tun.getFileDescriptor().valid());
    }

    @Test
    public void belowApi33RoutesCoverAllButServer() {
        // excludeRoute is an API 33 method, so at SDK 32 the service has to express "everything
        // but the server" with routes alone.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 32);
        start();
        List<String> routes = ShadowVpnServiceBuilder.latest.routes;
        // The complement of one address in IPv4 is exactly 32 aligned blocks, one for each prefix
        // length from /1 to /32.
        assertEquals(32, routes.size());
        assertTrue(ShadowVpnServiceBuilder.latest.excludedRoutes.isEmpty());
        long server = 0x7F000002L;
        long covered = 0;
        for (String route : routes) {
            String[] parts = route.split("[./]");
            long base = 0;
            for (int i = 0; i < 4; i++) base = base << 8 | Long.parseLong(parts[i]);
            long size = 1L << (32 - Integer.parseInt(parts[4]));
            assertEquals(route + " is a CIDR block", 0, base % size);
            assertFalse(route + " holds the server", server >= base && server < base + size);
            covered += size;
        }
        // Blocks that leave the server out and add up to all other addresses cannot overlap.
        assertEquals((1L << 32) - 1, covered);
    }

    @Test
    public void missingOrDeadBinaryReportsError() throws Exception {
        // An empty native library directory, so the first start finds no binaries at all.
        File libs = Files.createTempDirectory("libs").toFile();
        host.app.getApplicationInfo().nativeLibraryDir = libs.getPath();
        start();
        File dead = new File(libs, "libsingbox.so");
        // A sing-box that exits at once; together with the missing binary above, no builder is
        // created.
        Files.writeString(dead.toPath(), "#!/bin/sh\nexit 1\n");
        assertTrue(dead.setExecutable(true));
        start();
        assertNull(ShadowVpnServiceBuilder.latest);
        // sing-box stays up, tun2socks is missing.
        Files.writeString(dead.toPath(), "#!/bin/sh\nexec sleep 60\n");
        start();
        // Each of the three starts records starting and then an error; the two disconnected events
        // come last, after the third error.
        assertEquals(List.of(STARTING, ERROR, STARTING, ERROR, STARTING, ERROR, DISCONNECTED, DISCONNECTED), js.received);
        assertFalse(ShadowVpnServiceBuilder.latest.tun.getFileDescriptor().valid());
    }

    @Test
    public void refusedTunDisconnects() {
        host.module.startVpn(CONFIG, js.promise("startVpn"));
        // Set after startVpn has already passed the consent check but before the service runs, so
        // only establish() sees the refusal and returns null.
        ShadowVpnService.setPrepareResult(new Intent());
        host.deliverServiceIntents();
        assertNull(ShadowVpnServiceBuilder.latest.tun);
        assertNull(host.service);
        assertEquals(List.of(STARTING, DISCONNECTED, DISCONNECTED), js.received);
    }

    @Test
    public void systemRestartBuildsNothing() {
        ServiceController<BlackHorseVpnService> restarted = Robolectric.buildService(BlackHorseVpnService.class).create();
        // A null intent is what Android delivers when it restarts a service on its own; the
        // service answers START_NOT_STICKY and builds no tunnel.
        assertEquals(Service.START_NOT_STICKY, restarted.get().onStartCommand(null, 0, 1));
        assertNull(ShadowVpnServiceBuilder.latest);
        assertTrue(js.received.isEmpty());
        restarted.destroy();
    }
}
