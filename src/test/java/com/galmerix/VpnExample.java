package com.galmerix;

import com.galmerix.stubs.RecordingReactContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Starts the app as its hosts would, and brings the tunnel up and down again:
 * mvn -q test -Dtest=VpnExample -Dconfig=FILE [-Dconsent=deny] [-Dseconds=5]
 * It prints each promise's result, each event and the service's log lines as they come.
 */
@RunWith(RobolectricTestRunner.class)
public class VpnExample {

    @Test
    public void run() throws Exception {
        ShadowLog.stream = System.out;
        RecordingReactContext js = new RecordingReactContext(RuntimeEnvironment.getApplication()) {
            @Override
            protected void record(String entry) {
                super.record(entry);
                System.out.println(entry);
            }
        };
        Hosts host = new Hosts(js);
        VpnModule module = host.module;
        module.getHardwareId(js.promise("getHardwareId"));
        module.getStatus(js.promise("getStatus"));
        module.startVpn(Files.readString(Path.of(System.getProperty("config"))), js.promise("startVpn"));
        host.answerConsent(!"deny".equals(System.getProperty("consent")));
        host.deliverServiceIntents();
        module.getStatus(js.promise("getStatus"));
        Thread.sleep(1000L * Integer.getInteger("seconds", 5));
        module.stopVpn(js.promise("stopVpn"));
        host.deliverServiceIntents();
        module.getStatus(js.promise("getStatus"));
    }
}
