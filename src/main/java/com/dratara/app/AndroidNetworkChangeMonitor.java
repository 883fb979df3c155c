/*
 * Watches the device's connectivity and tells a listener when the set of internet-capable routes
 * changes, after a short debounce. Two callbacks, one for every internet network (VPNs included)
 * and one for the default network, send each event into scheduleEvaluation, which queues at most
 * one evaluate run 750 ms later on a single daemon thread. evaluate rebuilds a text fingerprint of
 * networks, transports, interfaces, addresses, routes and DNS servers, and it notifies the
 * listener only when the new fingerprint differs from the stored one. The lock guards the
 * registration flags, the pending task and the fingerprint; start begins monitoring, and close
 * ends it for good because the closed flag blocks any later start.
 */
package com.dratara.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkRequest;
import android.net.RouteInfo;
import android.util.Log;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

final class AndroidNetworkChangeMonitor implements AutoCloseable {
  /**
   * Receives true when the new fingerprint is non-empty and false when it is empty; it is invoked
   * on the monitor thread with the lock released.
   */
  interface Listener { void onRouteChanged(boolean available); }
  private static final String TAG = "FrontSupportNetwork";
  /**
   * Events that arrive while a run is pending are dropped, because that run reads the system state
   * after they happened.
   */
  private static final long DEBOUNCE_MILLIS = 750L;

  private final ConnectivityManager manager;
  private final Listener listener;
  /**
   * A single thread keeps evaluations from overlapping, and the daemon flag keeps it from holding
   * the process open.
   */
  private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(runnable -> {
        Thread thread = new Thread(runnable, "front-support-network-monitor");
        thread.setDaemon(true);
        return thread;
      });
  private final Object lock = new Object();
  /**
   * Separate callback instances let each registration be made and undone on its own.
   */
  private final ConnectivityManager.NetworkCallback callback;
  private final ConnectivityManager.NetworkCallback defaultCallback;
  private boolean registered;
  private boolean defaultRegistered;
  private boolean closed;
  private ScheduledFuture<?> pending;
  /**
   * Last seen fingerprint. It starts empty until start captures a baseline.
   */
  private String fingerprint = "";

  AndroidNetworkChangeMonitor(Context context, Listener listener) {
    if (context == null || listener == null) {
      throw new IllegalArgumentException("A network monitor context and listener are required");
    }
    // Can be null, so every later use checks it first.
    manager = (ConnectivityManager) context.getApplicationContext()
        .getSystemService(Context.CONNECTIVITY_SERVICE);
    this.listener = listener;
    callback = newCallback();
    defaultCallback = newCallback();
  }

  private ConnectivityManager.NetworkCallback newCallback() {
    return new ConnectivityManager.NetworkCallback() {
      @Override
      public void onAvailable(Network network) { scheduleEvaluation(); }

      @Override
      public void onLost(Network network) { scheduleEvaluation(); }

      @Override
      public void onLinkPropertiesChanged(Network network, LinkProperties properties) {
        scheduleEvaluation();
      }

      @Override
      public void onCapabilitiesChanged(Network network, NetworkCapabilities capabilities) {
        scheduleEvaluation();
      }
    };
  }

  void start() {
    synchronized (lock) {
      // Makes start a no-op when repeated, after close, or without a manager.
      if (closed || registered || defaultRegistered || manager == null) return;
      // The baseline is taken before registering so the first evaluation reports only later
      // differences.
      fingerprint = currentFingerprint();
      try {
        // Removing NOT_VPN means VPN networks match as well as ordinary ones that offer internet.
        NetworkRequest request = new NetworkRequest.Builder()
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build();
        manager.registerNetworkCallback(request, callback);
        registered = true;
      } catch (RuntimeException error) {
        Log.d(TAG, "Route monitoring is unavailable: " + error.getClass().getSimpleName());
      }
      try {
        manager.registerDefaultNetworkCallback(defaultCallback);
        defaultRegistered = true;
      } catch (RuntimeException error) {
        Log.d(TAG, "Default route monitoring is unavailable: "
            + error.getClass().getSimpleName());
      }
      // Forces one evaluation even if no callback fires, which catches changes between the
      // baseline and registration.
      scheduleEvaluation();
    }
  }

  boolean isRouteAvailableOrUnknown() {
    synchronized (lock) {
      // Returns true when neither callback is registered, including before start, or when the last
      // fingerprint is non-empty. For example, both registered with fingerprint "" gives false.
      return (!registered && !defaultRegistered) || !fingerprint.isEmpty();
    }
  }

  private void scheduleEvaluation() {
    synchronized (lock) {
      // Only one task is queued at a time, so a burst of events folds into one run.
      if (closed || pending != null) return;
      pending = executor.schedule(this::evaluate, DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
    }
  }

  private void evaluate() {
    synchronized (lock) {
      if (closed) return;
      // Cleared before the slow query so events during it schedule a fresh run instead of being
      // dropped.
      pending = null;
    }
    // Runs without the lock because it makes several system-service queries.
    String current = currentFingerprint();
    boolean changed;
    synchronized (lock) {
      // Rechecked because close may have run during the query.
      if (closed) return;
      changed = !current.equals(fingerprint);
      fingerprint = current;
    }
    // Called outside the lock so a slow listener does not hold up callbacks or close.
    if (changed) listener.onRouteChanged(!current.isEmpty());
  }

  /**
   * Builds one entry per internet-capable network and passes them, with the active network's text,
   * to NetworkRouteSnapshot.fingerprint. Sorting addresses and paths means a change in platform
   * ordering does not look like a route change.
   */
  private String currentFingerprint() {
    if (manager == null) return "";
    List<String> routes = new ArrayList<>();
    try {
      for (Network network : manager.getAllNetworks()) {
        NetworkCapabilities capabilities = manager.getNetworkCapabilities(network);
        if (capabilities == null
            || !capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) {
          continue;
        }
        LinkProperties properties = manager.getLinkProperties(network);
        StringBuilder value = new StringBuilder();
        // An entry for a Wi-Fi network looks like network text, then "|w", interface, sorted
        // addresses, then "dns=" items before "route=" items.
        value.append(network).append('|');
        appendTransport(value, capabilities, NetworkCapabilities.TRANSPORT_WIFI, 'w');
        appendTransport(value, capabilities, NetworkCapabilities.TRANSPORT_ETHERNET, 'e');
        appendTransport(value, capabilities, NetworkCapabilities.TRANSPORT_CELLULAR, 'c');
        appendTransport(value, capabilities, NetworkCapabilities.TRANSPORT_VPN, 'v');
        if (properties != null) {
          value.append('|').append(properties.getInterfaceName());
          List<String> addresses = new ArrayList<>();
          for (LinkAddress address : properties.getLinkAddresses()) {
            addresses.add(address.toString());
          }
          Collections.sort(addresses);
          for (String address : addresses) value.append('|').append(address);
          List<String> paths = new ArrayList<>();
          for (RouteInfo route : properties.getRoutes()) paths.add("route=" + route);
          for (InetAddress dns : properties.getDnsServers()) {
            paths.add("dns=" + dns.getHostAddress());
          }
          Collections.sort(paths);
          for (String path : paths) value.append('|').append(path);
        }
        routes.add(value.toString());
      }
      Network active = manager.getActiveNetwork();
      return NetworkRouteSnapshot.fingerprint(active == null ? "" : active.toString(), routes);
    } catch (RuntimeException error) {
      synchronized (lock) {
        return fingerprint.isEmpty() ? "unknown" : fingerprint;
      }
    }
  }

  private static void appendTransport(StringBuilder value, NetworkCapabilities capabilities,
      int transport, char marker) {
    if (capabilities.hasTransport(transport)) value.append(marker);
  }

  @Override
  public void close() {
    synchronized (lock) {
      if (closed) return;
      closed = true;
      if (pending != null) {
        // cancel(false) does not interrupt a run already in progress; that run's closed checks
        // make it return without notifying.
        pending.cancel(false);
        pending = null;
      }
      if (registered && manager != null) {
        // Failures are ignored so close always finishes clearing both flags.
        try {
          manager.unregisterNetworkCallback(callback);
        } catch (RuntimeException ignored) {
        }
      }
      registered = false;
      if (defaultRegistered && manager != null) {
        try {
          manager.unregisterNetworkCallback(defaultCallback);
        } catch (RuntimeException ignored) {
        }
      }
      defaultRegistered = false;
    }
    // Called after the lock is released; it interrupts the thread and discards any queued run.
    executor.shutdownNow();
  }
}
