package com.galmerix;

import android.content.Intent;
import android.net.VpnService;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public class BlackHorseVpnService extends VpnService {

    private static final String TAG = "BlackHorseVPN";
    public static final String ACTION_START = "com.galmerix.START";
    public static final String ACTION_STOP = "com.galmerix.STOP";
    public static final String EXTRA_CONFIG = "config";

    private static BlackHorseVpnService instance;

    private Process singBoxProcess;
    private Process tun2socksProcess;
    private ParcelFileDescriptor tunInterface;
    private volatile boolean running = false;
    private Thread monitorThread;
    private int tun2socksPid = -1;
    private int dupTunFd = -1;

    private native int nativeSpawnTun2socks(String binaryPath, int tunFd, String proxyUrl);
    private native void nativeKillProcess(int pid);
    private native void nativeCloseFd(int fd);

    public static BlackHorseVpnService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        try {
            // A load failure is only logged, and later native calls will fail.
            System.loadLibrary("tunhelper");
        } catch (UnsatisfiedLinkError e) {
            Log.e(TAG, "tunhelper load failed: " + e.getMessage());
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A null intent arrives when the system restarts the sticky service; the tunnel is not
        // rebuilt then.
        if (intent == null) return START_NOT_STICKY;

        String action = intent.getAction();
        
        if (ACTION_START.equals(action)) {
            String config = intent.getStringExtra(EXTRA_CONFIG);
            startVpn(config);
        } else if (ACTION_STOP.equals(action)) {
            stopVpn(true);
        }

        return START_STICKY;
    }

    private void startVpn(String config) {
        // A start while the tunnel is up releases the old one first; the service stays.
        if (running) stopVpn(false);
        try {
            String nativeLibDir = getApplicationInfo().nativeLibraryDir;

            // Extract server IP for route exclusion (prevent loop)
            String serverHost = null;
            try {
                // A null or malformed config lands in the catch and leaves serverHost null. A null
                // config then fails at the file write and goes through the outer error path.
                org.json.JSONObject configJson = new org.json.JSONObject(config);
                org.json.JSONArray outbounds = configJson.getJSONArray("outbounds");
                for (int i = 0; i < outbounds.length(); i++) {
                    org.json.JSONObject ob = outbounds.getJSONObject(i);
                    if ("proxy".equals(ob.optString("tag"))) {
                        serverHost = ob.getString("server");
                        break;
                    }
                }
            } catch (Exception e) {
                Log.w(TAG, "Could not parse server host: " + e.getMessage());
            }

            String serverIp = null;
            if (serverHost != null) {
                try {
                    // Resolution runs before the TUN exists, so it uses the underlying network, and
                    // off the main thread, where network access is forbidden.
                    final String host = serverHost;
                    java.util.concurrent.FutureTask<java.net.InetAddress> lookup =
                        new java.util.concurrent.FutureTask<>(() -> java.net.InetAddress.getByName(host));
                    new Thread(lookup).start();
                    serverIp = lookup.get().getHostAddress();
                    Log.d(TAG, "Server resolved: " + serverHost + " -> " + serverIp);
                } catch (Exception e) {
                    Log.w(TAG, "DNS resolve failed for " + serverHost + ": " + e.getMessage());
                }
            }

            // Write config to file
            File configFile = new File(getFilesDir(), "sing-box-config.json");
            try (FileOutputStream fos = new FileOutputStream(configFile)) {
                fos.write(config.getBytes());
            }

            // Start sing-box FIRST so SOCKS5 proxy is ready
            File binary = new File(nativeLibDir, "libsingbox.so");
            if (!binary.exists()) {
                Log.e(TAG, "sing-box not found");
                VpnModule.sendEvent(getApplicationContext(), "vpnStateChange", "error");
                return;
            }

            ProcessBuilder pb = new ProcessBuilder(
                binary.getAbsolutePath(), "run", "-c", configFile.getAbsolutePath()
            );
            pb.redirectErrorStream(true);
            pb.environment().put("HOME", getFilesDir().getAbsolutePath());
            pb.directory(getFilesDir());
            singBoxProcess = pb.start();
            logProcess("sing-box", singBoxProcess);

            // Fixed 1.5 s wait with no readiness probe: only an immediate exit is detected here,
            // and a slower SOCKS listener would still be treated as ready.
            Thread.sleep(1500); // Give sing-box time to set up SOCKS5
            if (!singBoxProcess.isAlive()) {
                Log.e(TAG, "sing-box failed to start");
                VpnModule.sendEvent(getApplicationContext(), "vpnStateChange", "error");
                return;
            }
            Log.d(TAG, "sing-box SOCKS5 ready on 127.0.0.1:10808");

            // Now establish VPN TUN with split routes excluding server IP
            VpnService.Builder builder = new VpnService.Builder();
            builder.setSession("Black Horse VPN");
            builder.addAddress("10.0.0.1", 24);
            builder.addDnsServer("8.8.8.8");
            builder.addDnsServer("8.8.4.4");
            builder.setMtu(1500);
            // Excluding this package keeps its own sockets, including those of processes started
            // here under the same uid, off the TUN, so the proxy's upstream traffic does not loop
            // back.
            builder.addDisallowedApplication(getPackageName());

            // Split routes: cover all traffic except server IP (prevents loop)
            if (serverIp != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // API 33+: single route + excludeRoute()
                builder.addRoute("0.0.0.0", 0);
                try {
                    android.net.IpPrefix excludePrefix = new android.net.IpPrefix(
                        java.net.InetAddress.getByName(serverIp), 32);
                    builder.excludeRoute(excludePrefix);
                    Log.d(TAG, "Excluded " + serverIp + " from VPN routes");
                } catch (Exception e) {
                    Log.w(TAG, "excludeRoute failed: " + e.getMessage());
                }
            } else if (serverIp != null) {
                // API < 33: split into non-overlapping CIDRs excluding server IP
                try {
                    java.util.List<String[]> routes = splitRoutesExcluding(serverIp);
                    for (String[] r : routes) {
                        builder.addRoute(r[0], Integer.parseInt(r[1]));
                    }
                    Log.d(TAG, "Split routes applied excluding " + serverIp);
                } catch (Exception e) {
                    Log.w(TAG, "Split routes failed: " + e.getMessage());
                    builder.addRoute("0.0.0.0", 0); // fallback
                }
            } else {
                builder.addRoute("0.0.0.0", 0); // no server IP known
            }

            tunInterface = builder.establish();
            if (tunInterface == null) {
                Log.e(TAG, "Failed to establish TUN");
                // Reports "disconnected", not "error", because stopVpn sends that event.
                stopVpn(true);
                return;
            }
            Log.d(TAG, "TUN established fd=" + tunInterface.getFd());

            // Dup the TUN fd so both Java ParcelFileDescriptor and tun2socks
            // have independent copies
            int tunFd = tunInterface.getFd();
            // On success, tun2socks gets its own descriptor, recorded in dupTunFd so stopVpn can
            // close it. On any failure dupTunFd stays -1 and the original fd is passed, and only
            // tunInterface.close() releases it.
            try {
                java.io.FileDescriptor dupFd = android.system.Os.dup(tunInterface.getFileDescriptor());
                // Get the duped fd value via reflection
                java.lang.reflect.Field f = java.io.FileDescriptor.class.getDeclaredField("descriptor");
                f.setAccessible(true);
                tunFd = f.getInt(dupFd);
                Log.d(TAG, "Duped TUN fd -> " + tunFd);
                dupTunFd = tunFd;
            } catch (Exception e) {
                Log.w(TAG, "fd dup failed, using original: " + e.getMessage());
            }

            // Start tun2socks → forwards TUN packets to sing-box SOCKS5
            File tun2socksBin = new File(nativeLibDir, "libtun2socks.so");
            if (tun2socksBin.exists()) {
                String socksUrl = "socks5://127.0.0.1:10808";
                // A pid above 0 counts as started; otherwise the error path below reports "error"
                // and tears down. The 500 ms sleep does not check whether the process is still alive.
                tun2socksPid = nativeSpawnTun2socks(tun2socksBin.getAbsolutePath(), tunFd, socksUrl);
                Thread.sleep(500);
                if (tun2socksPid > 0) {
                    Log.d(TAG, "tun2socks started with TUN fd=" + tunFd);
                } else {
                    throw new IOException("tun2socks exited early");
                }
            } else {
                throw new IOException("tun2socks binary not found");
            }

            running = true;

            // Monitor thread: runs while sing-box is alive, and tears down if it exits while up
            monitorThread = new Thread(() -> {
                try {
                    while (running) {
                        Process process = singBoxProcess;
                        if (process == null || !process.isAlive()) {
                            break;
                        }
                        Thread.sleep(2000);
                    }
                } catch (InterruptedException e) {
                    Log.d(TAG, "Monitor thread interrupted");
                }
                Log.d(TAG, "Monitor thread ended");
                if (running) {
                    VpnModule.sendEvent(getApplicationContext(), "vpnStateChange", "error");
                    stopVpn(true);
                }
            });
            monitorThread.start();

            VpnModule.sendEvent(getApplicationContext(), "vpnStateChange", "connected");
            Log.d(TAG, "VPN connected - TUN + tun2socks + SOCKS5");

        } catch (Exception e) {
            Log.e(TAG, "startVpn failed: " + e.getMessage());
            VpnModule.sendEvent(getApplicationContext(), "vpnStateChange", "error");
            stopVpn(true);
        }
    }

    /**
     * Split 0.0.0.0/0 into non-overlapping CIDRs excluding the given IP/32.
     * Returns a list of [address, prefixLength] pairs.
     */
    private java.util.List<String[]> splitRoutesExcluding(String excludeIp) throws Exception {
        java.util.List<String[]> routes = new java.util.ArrayList<>();
        byte[] excludeBytes = java.net.InetAddress.getByName(excludeIp).getAddress();
        int excludeInt = ((excludeBytes[0] & 0xFF) << 24) 
                       | ((excludeBytes[1] & 0xFF) << 16)
                       | ((excludeBytes[2] & 0xFF) << 8)
                       | (excludeBytes[3] & 0xFF);

        // Walk from 0.0.0.0, split around each bit of the excluded IP
        int currentBase = 0;
        for (int bit = 0; bit < 32; bit++) {
            int mask = 1 << (31 - bit);
            if ((excludeInt & mask) != 0) {
                // Exclude IP has bit set → take left half (0-side at this level)
                routes.add(new String[]{intToIp(currentBase), String.valueOf(bit + 1)});
                // Continue right (1-side)
                currentBase |= mask;
            } else {
                // Exclude IP has bit 0 → take right half (1-side) as the route
                routes.add(new String[]{intToIp(currentBase | mask), String.valueOf(bit + 1)});
                // Continue left (0-side stays)
            }
        }
        // currentBase now == excludeInt, which we skip
        return routes;
    }

    private String intToIp(int ip) {
        // The >> shift is arithmetic, so the copied sign bits are masked off by & 0xFF. For
        // example, -1 prints as 255.255.255.255.
        return ((ip >> 24) & 0xFF) + "."
             + ((ip >> 16) & 0xFF) + "."
             + ((ip >> 8) & 0xFF) + "."
             + (ip & 0xFF);
    }

    private void logProcess(String name, Process proc) {
        new Thread(() -> {
            try {
                byte[] buf = new byte[1024];
                while (true) {
                    int n = proc.getInputStream().read(buf);
                    // End of stream ends the thread. Chunks may split lines, and each chunk is
                    // trimmed separately.
                    if (n <= 0) break;
                    Log.d(TAG, name + ": " + new String(buf, 0, n).trim());
                }
            } catch (Exception e) {
                Log.e(TAG, name + " log error: " + e.getMessage());
            }
        }).start();
    }

    private void stopVpn(boolean stopService) {
        // Cleared first so the monitor loop and isRunning() report stopped during teardown.
        running = false;

        try {
            if (monitorThread != null) {
                monitorThread.interrupt();
                monitorThread = null;
            }

            // Kill tun2socks and wait briefly for it to release its dup'd fd
            if (tun2socksPid > 0) {
                nativeKillProcess(tun2socksPid);
                tun2socksPid = -1;
                try { Thread.sleep(300); } catch (InterruptedException ignored) {}
            }

            if (singBoxProcess != null) {
                singBoxProcess.destroy();
                singBoxProcess = null;
            }

        } catch (Throwable t) {
            Log.e(TAG, "stopVpn cleanup error: " + t.getMessage());
        } finally {
            // Close tun2socks's dup'd fd BEFORE closing the Java TUN fd
            if (dupTunFd >= 0) {
                try { nativeCloseFd(dupTunFd); } catch (Throwable ignored) {}
                dupTunFd = -1;
            }

            // Now close the Java TUN fd (system cleans up VPN routing)
            if (tunInterface != null) {
                try { tunInterface.close(); } catch (IOException ignored) {}
                tunInterface = null;
            }

            Log.d(TAG, "VPN stopped");
            VpnModule.sendEvent(getApplicationContext(), "vpnStateChange", "disconnected");
            // onDestroy calls stopVpn again. Fields are already reset, so that call only re-sends
            // "disconnected".
            if (stopService) stopSelf();
        }
    }

    @Override
    public void onDestroy() {
        stopVpn(true);
        instance = null;
        super.onDestroy();
    }

    /**
     * Connected means all three: the flag set, sing-box alive, and the TUN open.
     */
    public boolean isRunning() {
        if (running) {
            Process process = singBoxProcess;
            return process != null && process.isAlive() && tunInterface != null;
        }
        return false;
    }
}
