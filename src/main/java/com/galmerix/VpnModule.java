/*
 * Connects the JavaScript layer to BlackHorseVpnService. startVpn first asks Android for VPN
 * consent when it is needed, keeping the config and promise until the consent screen returns, then
 * starts the service with a start intent; stopVpn sends a stop intent the same way. Both promises
 * settle as soon as the intent is sent, so the real outcome reaches JavaScript later as
 * "vpnStateChange" events, which the service sends through sendEvent. getStatus asks the service's
 * static instance whether the tunnel is up.
 */
package com.galmerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import com.facebook.react.bridge.ActivityEventListener;
import com.facebook.react.bridge.BaseActivityEventListener;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReactMethod;
import com.facebook.react.modules.core.DeviceEventManagerModule;

public class VpnModule extends ReactContextBaseJavaModule {

    private static final String MODULE_NAME = "VpnModule";
    private static final int VPN_REQUEST_CODE = 1001;

    /**
     * Static so that the service can emit events through sendEvent without holding a module; the
     * module built most recently supplies it.
     */
    private static ReactApplicationContext reactContext;
    /**
     * Set only while the consent screen is open, so that onActivityResult can settle the call that
     * opened it.
     */
    private Promise vpnStartPromise;

    private String pendingConfig;

    public VpnModule(ReactApplicationContext context) {
        super(context);
        reactContext = context;
        context.addActivityEventListener(activityEventListener);
    }

    @Override
    public String getName() {
        return MODULE_NAME;
    }

    private final ActivityEventListener activityEventListener = new BaseActivityEventListener() {
        @Override
        public void onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
            // Results for other request codes are ignored here.
            if (requestCode == VPN_REQUEST_CODE) {
                if (resultCode == Activity.RESULT_OK) {
                    launchVpnService(pendingConfig, vpnStartPromise);
                } else {
                    if (vpnStartPromise != null) {
                        vpnStartPromise.reject("VPN_PERMISSION_DENIED", "User denied VPN permission");
                        vpnStartPromise = null;
                    }
                }
            }
        }
    };

    @ReactMethod
    public void startVpn(String configJson, Promise promise) {
        try {
            Activity currentActivity = getCurrentActivity();
            if (currentActivity == null) {
                promise.reject("NO_ACTIVITY", "No activity available");
                return;
            }

            // prepare returns null when this app already holds VPN consent; otherwise it returns
            // the intent for the system consent screen.
            Intent vpnIntent = android.net.VpnService.prepare(reactContext);
            if (vpnIntent != null) {
                // Need VPN permission - store config and promise
                vpnStartPromise = promise;
                pendingConfig = configJson;
                currentActivity.startActivityForResult(vpnIntent, VPN_REQUEST_CODE);
            } else {
                // Already have permission
                launchVpnService(configJson, promise);
            }
        } catch (Exception e) {
            promise.reject("VPN_ERROR", e.getMessage());
        }
    }

    private void launchVpnService(String config, Promise promise) {
        try {
            Intent intent = new Intent(reactContext, BlackHorseVpnService.class);
            intent.setAction(BlackHorseVpnService.ACTION_START);
            intent.putExtra(BlackHorseVpnService.EXTRA_CONFIG, config);
            reactContext.startService(intent);
            // "starting" means only that the intent was delivered; a failure inside the service
            // shows up later as an "error" event, not as a rejection.
            if (promise != null) promise.resolve("starting");
        } catch (Exception e) {
            if (promise != null) promise.reject("VPN_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void stopVpn(Promise promise) {
        try {
            Intent intent = new Intent(reactContext, BlackHorseVpnService.class);
            intent.setAction(BlackHorseVpnService.ACTION_STOP);
            reactContext.startService(intent);
            promise.resolve("stopping");
        } catch (Exception e) {
            promise.reject("VPN_ERROR", e.getMessage());
        }
    }

    @ReactMethod
    public void getHardwareId(Promise promise) {
        try {
            // On failure the promise resolves with null instead of rejecting, so the JavaScript
            // side gets no error code.
            String androidId = android.provider.Settings.Secure.getString(
                    reactContext.getContentResolver(),
                    android.provider.Settings.Secure.ANDROID_ID
            );
            promise.resolve(androidId);
        } catch (Exception e) {
            promise.resolve(null);
        }
    }

    /**
     * Left empty because events are emitted through DeviceEventManagerModule; React Native's event
     * emitter still calls this and removeListeners on the native module.
     */
    @ReactMethod
    public void addListener(String eventName) {}

    @ReactMethod
    public void removeListeners(Integer count) {}

    @ReactMethod
    public void getStatus(Promise promise) {
        try {
            BlackHorseVpnService instance = BlackHorseVpnService.getInstance();
            // isRunning is true only when the running flag is set, sing-box is alive and the TUN
            // is open; any exception is reported as "disconnected".
            boolean running = instance != null && instance.isRunning();
            promise.resolve(running ? "connected" : "disconnected");
        } catch (Exception e) {
            promise.resolve("disconnected");
        }
    }

    public static void sendEvent(Context context, String eventName, String data) {
        // Events raised before any module has been constructed are dropped without error.
        if (reactContext != null) {
            reactContext
                    .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class)
                    .emit(eventName, data);
        }
    }
}
