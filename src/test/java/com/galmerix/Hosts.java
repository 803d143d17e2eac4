package com.galmerix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.provider.Settings;

import com.galmerix.stubs.RecordingReactContext;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowVpnService;

import java.io.File;

/**
 * Plays the two hosts of the app with the stand-ins from stubs/: Android, as an install and the
 * system would, and React Native, which gets VpnModule from VpnPackage.
 */
class Hosts {

    static final String ANDROID_ID = "5d2f0c8a91b3e476";

    final Application app = RuntimeEnvironment.getApplication();
    final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    final VpnModule module;
    /** The running service, or null. */
    ServiceController<BlackHorseVpnService> service;
    final RecordingReactContext js;
    private int startId;

    Hosts() {
        this(new RecordingReactContext(RuntimeEnvironment.getApplication()));
    }

    Hosts(RecordingReactContext js) {
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, ANDROID_ID);
        app.getApplicationInfo().nativeLibraryDir = new File("target/native").getAbsolutePath();
        this.js = js;
        js.onHostResume(activity);
        module = (VpnModule) new VpnPackage().createNativeModules(js).get(0);
    }

    /** Answers the VPN consent dialog that the module showed. */
    void answerConsent(boolean accept) {
        ShadowActivity.IntentForResult dialog = shadowOf(activity).getNextStartedActivityForResult();
        if (accept) ShadowVpnService.setPrepareResult(null);
        js.onActivityResult(activity, dialog.requestCode, accept ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
    }

    /** Hands each intent that the module started to the service, and destroys it once it stops itself. */
    void deliverServiceIntents() {
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (service == null) service = Robolectric.buildService(BlackHorseVpnService.class, intent).create();
            service.withIntent(intent).startCommand(0, ++startId);
            if (shadowOf(service.get()).isStoppedBySelf()) {
                service.destroy();
                service = null;
            }
        }
    }
}
