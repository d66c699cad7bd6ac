/*
 * establish() ignores the builder's settings and opens a temporary regular file, not a TUN device;
 * addDisallowedApplication records any name, even one not installed, where Android throws.
 */
package su.welnenix.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

/**
 * Host stand-in, test build only: Robolectric has no VPN, so its VpnService.Builder throws in
 * addDisallowedApplication and answers null from establish(). This shadow records the packages
 * kept out of the VPN and hands establish() an open file as the TUN descriptor.
 */
@Implements(VpnService.Builder.class)
public class ShadowVpnBuilder {
    public static final List<String> disallowed = new ArrayList<>();

    @RealObject
    private VpnService.Builder builder;

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) {
        disallowed.add(packageName);
        return builder;
    }

    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        File tun = File.createTempFile("tun", null);
        tun.deleteOnExit();
        return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
    }

    @Resetter
    public static void reset() {
        disallowed.clear();
    }
}
