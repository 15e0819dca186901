/*
 * STAND-IN for the OS's VPN device (not Android's): a Robolectric shadow of VpnService.Builder.
 *
 * Robolectric cannot hand out a TUN fd. This shadow keeps what the service sets, where a test can
 * read it, and establish() returns one end of a packet socket pair as the TUN fd; the other end,
 * the device side, stays in {@link #device}: write packets into it, or close it to end the core's
 * session (that is how a lost tunnel shows). Registered for every test in robolectric.properties.
 */
package com.belledor.android.stubs;

import android.content.pm.PackageManager;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    static {
        System.loadLibrary("vpn_device");
    }

    /** The builder whose establish() gave the last TUN fd. */
    public static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject private VpnService.Builder realBuilder;

    public String session;
    public int mtu;
    public final List<String> addresses = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    /** The device side of the TUN socket pair. */
    public ParcelFileDescriptor device;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        // Android throws IllegalArgumentException for an MTU of zero or less; this stub stores any
        // value.
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        // Android rejects an invalid address or prefix length with IllegalArgumentException; this
        // stub records any pair as "address/prefix" without checking.
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        if (!isNumericAddress(address)) throw new IllegalArgumentException("Bad address " + address);
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        // Unchecked here too, unlike Android, which rejects an invalid route.
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName)
            throws PackageManager.NameNotFoundException {
        // Android throws NameNotFoundException for a package that is not installed; this stub
        // never throws and records any name.
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    /** Null while the app is not prepared for VPN, as on Android. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        if (VpnService.prepare(RuntimeEnvironment.getApplication()) != null) return null;
        File dir = RuntimeEnvironment.getTempDirectory().createIfNotExists("vpn-device").toFile();
        int mode = ParcelFileDescriptor.MODE_READ_WRITE;
        ParcelFileDescriptor tun = ParcelFileDescriptor.open(File.createTempFile("tun", null, dir), mode);
        device = ParcelFileDescriptor.open(File.createTempFile("device", null, dir), mode);
        int err = socketPair(tun.getFd(), device.getFd());
        if (err != 0) throw new IOException("socketpair failed, errno " + err);
        lastEstablished = this;
        return tun;
    }

    private static boolean isNumericAddress(String a) {
        if (a.matches("((25[0-5]|2[0-4]\\d|1?\\d?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1?\\d?\\d)")) return true;
        if (!a.contains(":") || !a.matches("[0-9a-fA-F:][0-9a-fA-F:.]*")) return false;
        try {
            InetAddress.getByName(a); // an IPv6 literal: parsed, never looked up
            return true;
        } catch (UnknownHostException e) {
            return false;
        }
    }

    private static native int socketPair(int tunFd, int deviceFd);
}
