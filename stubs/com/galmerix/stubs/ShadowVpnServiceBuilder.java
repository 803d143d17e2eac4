package com.galmerix.stubs;

import android.net.IpPrefix;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for Android's VPN system and its TUN device, which Robolectric lacks: it records what
 * the service asks of VpnService.Builder, and establish() opens a temporary file as the TUN, only
 * while the app is prepared (VpnService.prepare gives null), else gives null, as Android does.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {

    /** The builder most recently created, or null. */
    public static ShadowVpnServiceBuilder latest;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> excludedRoutes = new ArrayList<>();
    public final List<String> disallowedApps = new ArrayList<>();
    /** The TUN that establish() gave, or null. */
    public ParcelFileDescriptor tun;

    @RealObject private VpnService.Builder builder;
    private VpnService service;

    @Implementation
    protected void __constructor__(VpnService service) {
        this.service = service;
        latest = this;
    }

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return builder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return builder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return builder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return builder;
    }

    @Implementation
    protected VpnService.Builder excludeRoute(IpPrefix prefix) {
        excludedRoutes.add(prefix.toString());
        return builder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowedApps.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(service) != null) return null;
        File device = File.createTempFile("tun", null);
        device.deleteOnExit();
        tun = ParcelFileDescriptor.open(device, ParcelFileDescriptor.MODE_READ_WRITE);
        return tun;
    }
}
