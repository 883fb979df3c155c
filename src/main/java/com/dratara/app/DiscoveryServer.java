/*
 * Runs a UDP responder on port 8990 that answers discovery requests naming this device's id. Each
 * reply echoes the request's nonce and LegacyLanListener.PORT. start binds the socket, registers a
 * screen on/off receiver, syncs the multicast lock and runs receiveLoop on a background thread.
 * stop undoes each of these steps and is also the cleanup path when start fails. The multicast
 * lock is re-evaluated on every screen broadcast and held only while running with an interactive
 * screen.
 */
package com.dratara.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Locale;

/** Answers only discovery packets carrying this device's exact Wi-Fi discovery id. */
final class DiscoveryServer {
    private static final String TAG = "FrontsDiscovery";
    static final int PORT = 8990;
    private static final String REQUEST_PREFIX = "FRONTS_SUPPORT_DISCOVER/1";
    private static final String RESPONSE_PREFIX = "FRONTS_SUPPORT_HERE/1";
    /**
     * Size of the receive buffer; bytes of a datagram beyond this are lost on receive.
     */
    private static final int MAX_PACKET_BYTES = 256;

    private final Context context;
    private final String deviceId;
    private final WifiManager.MulticastLock multicastLock;
    private DatagramSocket socket;
    private Thread thread;
    /**
     * volatile because receiveLoop reads it on its own thread while start and stop write it
     * elsewhere.
     */
    private volatile boolean running;
    private boolean screenReceiverRegistered;
    private final BroadcastReceiver screenReceiver = new BroadcastReceiver() {
        @Override public void onReceive(Context ignored, Intent intent) {
            AccessibilityCallbackGuard.run(
                    DiscoveryServer.this::updateMulticastLock,
                    () -> Log.w(TAG, "Wi-Fi discovery power-state update unavailable"));
        }
    };
    DiscoveryServer(Context context, String deviceId) {
        this.context = context.getApplicationContext();
        // Stored normalized so the comparison in receiveLoop ignores case, spaces and hyphens:
        // "ab-12 cd" and "AB12CD" match.
        this.deviceId = normalize(deviceId);
        WifiManager wifi = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        multicastLock = wifi == null ? null : wifi.createMulticastLock("front-support-wifi-discovery");
        // Not reference counted, so one release frees the lock however often acquire ran; the
        // isHeld checks make both helpers idempotent.
        if (multicastLock != null) multicastLock.setReferenceCounted(false);
    }

    void start() throws SocketException {
        // A second start while running does nothing.
        if (running) return;

        // Bind before accepting responsibility for the UDP port. If Android
        // refuses the socket, no background receiver or Wi-Fi lock is left active.
        DatagramSocket candidate = new DatagramSocket(null);
        try {
            candidate.setReuseAddress(true);
            candidate.bind(new InetSocketAddress(PORT));
            // socket is set before registration can fail, so the stop() in the catch blocks also
            // closes it.
            socket = candidate;
            running = true;

            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);
            // Android 13 and later take an explicit export flag, and the receiver is registered as
            // not exported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                context.registerReceiver(screenReceiver, filter,
                        Context.RECEIVER_NOT_EXPORTED);
            } else {
                context.registerReceiver(screenReceiver, filter);
            }
            screenReceiverRegistered = true;
            updateMulticastLock();

            thread = new Thread(this::receiveLoop, "fronts-support-discovery");
            thread.start();
        } catch (SocketException error) {
            candidate.close();
            stop();
            throw error;
        } catch (RuntimeException error) {
            candidate.close();
            stop();
            SocketException wrapped =
                    new SocketException("Android could not enable Wi-Fi discovery: "
                            + error.getMessage());
            wrapped.initCause(error);
            throw wrapped;
        }
    }

    /**
     * running is cleared first so the blocked receive, which throws once the socket closes, exits
     * its loop silently. Because this method is synchronized with updateMulticastLock, a screen
     * broadcast during or after stop sees running false and releases rather than re-acquires the
     * lock.
     */
    synchronized void stop() {
        running = false;
        if (socket != null) {
            socket.close();
            socket = null;
        }
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
        releaseMulticastLock();
        // The flag lets repeated stop calls, including the one from a failed start, skip
        // unregistering.
        if (screenReceiverRegistered) {
            screenReceiverRegistered = false;
            try {
                context.unregisterReceiver(screenReceiver);
            } catch (RuntimeException ignored) {
                // The receiver may already be unregistered.
            }
        }
    }

    private synchronized void updateMulticastLock() {
        // Hold the multicast lock only while discovery runs and the device is interactive.
        PowerManager power =
                (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        if (running && power != null && power.isInteractive()) {
            acquireMulticastLock();
        } else {
            releaseMulticastLock();
        }
    }

    private void acquireMulticastLock() {
        if (multicastLock != null && !multicastLock.isHeld()) multicastLock.acquire();
    }

    private void releaseMulticastLock() {
        if (multicastLock != null && multicastLock.isHeld()) multicastLock.release();
    }

    private void receiveLoop() {
        byte[] buffer = new byte[MAX_PACKET_BYTES];
        while (running) {
            try {
                // Read once into a local so a concurrent stop nulling the field cannot break this
                // iteration.
                DatagramSocket activeSocket = socket;
                if (activeSocket == null) {
                    return;
                }
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                activeSocket.receive(packet);
                String payload = new String(packet.getData(), packet.getOffset(), packet.getLength(),
                        StandardCharsets.UTF_8).trim();
                // A request is "FRONTS_SUPPORT_DISCOVER/1 <id> <nonce>". Because the payload
                // splits on single spaces, the id cannot contain spaces, and any extra or doubled
                // space changes the count and drops the packet.
                String[] parts = payload.split(" ");
                // Invalid traffic is dropped without a reply.
                if (parts.length != 3 || !REQUEST_PREFIX.equals(parts[0])
                        || !constantTimeEquals(deviceId, normalize(parts[1]))
                        || !parts[2].matches("[A-Za-z0-9_-]{8,64}")) {
                    continue;
                }
                // The reply "FRONTS_SUPPORT_HERE/1 <nonce> <port>" goes back to the sender's
                // address and port, carrying the requester's nonce.
                byte[] response = (RESPONSE_PREFIX + " " + parts[2] + " " + LegacyLanListener.PORT)
                        .getBytes(StandardCharsets.UTF_8);
                activeSocket.send(new DatagramPacket(response, response.length, packet.getAddress(), packet.getPort()));
            } catch (IOException error) {
                // After stop closes the socket, receive throws; running is already false then, so
                // nothing is logged and the loop ends.
                if (running) Log.w(TAG, "Discovery receive failed", error);
            }
        }
    }

    private static String normalize(String value) {
        return value != null ? value.replace(" ", "").replace("-", "").toUpperCase(Locale.US)
                : "";
    }

    /**
     * MessageDigest.isEqual takes time that does not depend on where the bytes first differ.
     */
    private static boolean constantTimeEquals(String expected, String actual) {
        return MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8),
                actual.getBytes(StandardCharsets.UTF_8));
    }
}
