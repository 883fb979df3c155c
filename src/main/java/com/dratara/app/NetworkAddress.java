/*
 * Gathers this device's private LAN and VPN addresses as direct-connection endpoints, and tests
 * whether a remote address shares a physical LAN subnet. directEndpointCandidates walks
 * ConnectivityManager networks and then the NetworkInterface list, feeding both through
 * addCandidate into one map keyed by scope, family and address so repeats collapse. isSameLanPeer
 * uses the same two sources but skips VPNs and compares subnets with samePrefix.
 */
package com.dratara.app;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;

import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InterfaceAddress;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class NetworkAddress {
  static final int MAX_ENDPOINT_CANDIDATES = 8;

  private NetworkAddress() {
  }

  static List<DirectEndpoint> directEndpointCandidates(Context context) {
    Map<String, DirectEndpoint> result = new LinkedHashMap<>();
    ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      try {
        for (Network network : connectivity.getAllNetworks()) {
          NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
          LinkProperties link = connectivity.getLinkProperties(network);
          String scope = networkScope(capabilities);
          // Networks that are neither VPN nor Wi-Fi, Ethernet or USB, such as cellular, contribute
          // nothing.
          if (scope == null || link == null) {
            continue;
          }
          for (LinkAddress address : link.getLinkAddresses()) {
            addCandidate(result, address.getAddress(), scope);
          }
        }
      } catch (RuntimeException ignored) {
        // Fall back to interface enumeration.
      }
    }
    // Runs even when the network walk succeeded, so interfaces it missed are added; duplicates
    // overwrite the same map key.
    addInterfaceFallback(result);
    List<DirectEndpoint> sorted = new ArrayList<>(result.values());
    sorted.sort(Comparator.comparing(DirectEndpoint::scope).thenComparing(DirectEndpoint::family).thenComparing(DirectEndpoint::address));
    return limitEndpointCandidates(sorted);
  }

  /**
   * Ten sorted candidates become a new eight-element list; eight or fewer return the same list
   * object.
   */
  static List<DirectEndpoint> limitEndpointCandidates(List<DirectEndpoint> candidates) {
    return candidates.size() > MAX_ENDPOINT_CANDIDATES
        ? new ArrayList<>(candidates.subList(0, MAX_ENDPOINT_CANDIDATES))
        : candidates;
  }

  /**
   * Accepts only private or shared unicast addresses; null, wildcard, loopback, link-local and
   * multicast fail first.
   */
  static boolean isDirectEndpointAddress(InetAddress address) {
    if (address == null || address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress() || address.isMulticastAddress()) {
      return false;
    }
    byte[] bytes = address.getAddress();
    if (address instanceof Inet4Address && bytes.length == 4) {
      int first = bytes[0] & 0xff;
      int second = bytes[1] & 0xff;
      return first == 10 || (first == 172 && second >= 16 && second <= 31) || (first == 192 && second == 168) || (first == 100 && second >= 64 && second <= 127);
    }
    // Masking with 0xfe keeps the top seven bits, so fc and fd prefixes (fc00::/7) pass.
    return address instanceof Inet6Address && bytes.length == 16 && (bytes[0] & 0xfe) == 0xfc;
  }

  /**
   * True when some local non-VPN LAN address shares its network prefix with remoteAddress, which
   * itself must pass isDirectEndpointAddress.
   */
  static boolean isSameLanPeer(Context context, InetAddress remoteAddress) {
    if (!isDirectEndpointAddress(remoteAddress)) {
      return false;
    }
    ConnectivityManager connectivity = (ConnectivityManager) context.getApplicationContext().getSystemService(Context.CONNECTIVITY_SERVICE);
    if (connectivity != null) {
      try {
        for (Network network : connectivity.getAllNetworks()) {
          NetworkCapabilities capabilities = connectivity.getNetworkCapabilities(network);
          LinkProperties link = connectivity.getLinkProperties(network);
          if (!isPhysicalLan(capabilities) || link == null) {
            continue;
          }
          for (LinkAddress local : link.getLinkAddresses()) {
            if (samePrefix(local.getAddress(), remoteAddress, local.getPrefixLength())) return true;
          }
        }
      } catch (RuntimeException ignored) {
        // Fall back to interface enumeration.
      }
    }
    // Reached only when no ConnectivityManager network matched; uses name-based scope instead of
    // transports, and any exception yields false.
    try {
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!"lan".equals(interfaceScope(iface.getName())) || !iface.isUp() || iface.isLoopback()) continue;
        for (InterfaceAddress local : iface.getInterfaceAddresses()) {
          if (samePrefix(local.getAddress(), remoteAddress, local.getNetworkPrefixLength())) return true;
        }
      }
    } catch (Exception ignored) {
      return false;
    }
    return false;
  }

  /**
   * Compares the first prefixLength bits of two same-family addresses; identical addresses, mixed
   * families and prefixes outside 1 to the address bit length all give false.
   */
  static boolean samePrefix(InetAddress left, InetAddress right, int prefixLength) {
    if (left == null || right == null || left.equals(right)) return false;
    byte[] a = left.getAddress();
    byte[] b = right.getAddress();
    if (a.length != b.length || prefixLength < 1 || prefixLength > a.length * 8) return false;
    int bytes = prefixLength / 8;
    int bits = prefixLength % 8;
    for (int index = 0; index < bytes; index++) {
      if (a[index] != b[index]) return false;
    }
    if (bits == 0) return true;
    int mask = 0xff << (8 - bits);
    return (a[bytes] & mask) == (b[bytes] & mask);
  }

  /**
   * Classifies an interface by case-insensitive name prefix, VPN-style names checked before
   * LAN-style ones; unknown names and null give null, which callers skip.
   */
  static String interfaceScope(String name) {
    if (name == null) return null;
    String lower = name.toLowerCase(Locale.ROOT);
    if (lower.startsWith("tun") || lower.startsWith("tap") || lower.startsWith("ppp") || lower.startsWith("wg") || lower.startsWith("ipsec")
        || lower.startsWith("tailscale") || lower.startsWith("zerotier") || lower.startsWith("zt")) {
      return "vpn";
    }
    if (lower.startsWith("wlan") || lower.startsWith("wifi") || lower.startsWith("eth") || lower.startsWith("en")
        || lower.startsWith("usb") || lower.startsWith("rndis")) {
      return "lan";
    }
    return null;
  }

  /**
   * Order-sensitive: the same endpoints in another order give a different string; an empty list
   * gives "".
   */
  static String fingerprint(List<DirectEndpoint> endpoints) {
    StringBuilder value = new StringBuilder();
    for (DirectEndpoint endpoint : endpoints) {
      value.append(endpoint.scope()).append('|').append(endpoint.family()).append('|').append(endpoint.address()).append(';');
    }
    return value.toString();
  }

  /**
   * Returns the first private IPv4 host on an up, non-loopback LAN-named interface, in enumeration
   * order, or null if none is found or enumeration throws.
   */
  static String findLanIpv4() {
    try {
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        if (!iface.isUp() || iface.isLoopback() || !"lan".equals(interfaceScope(iface.getName()))) {
          continue;
        }
        for (InetAddress address : Collections.list(iface.getInetAddresses())) {
          if (address instanceof Inet4Address && isDirectEndpointAddress(address)) {
            return address.getHostAddress();
          }
        }
      }
    } catch (Exception ignored) {
      return null;
    }
    return null;
  }

  /**
   * A VPN transport wins over any other transport the network also reports, so a VPN over Wi-Fi is
   * scoped "vpn".
   */
  private static String networkScope(NetworkCapabilities capabilities) {
    if (capabilities == null) return null;
    if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return "vpn";
    boolean lan = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    // USB transport is only checked from API level 31, where the constant exists.
    if (Build.VERSION.SDK_INT >= 31) {
      lan = lan || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB);
    }
    return lan ? "lan" : null;
  }

  private static boolean isPhysicalLan(NetworkCapabilities capabilities) {
    if (capabilities == null || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) return false;
    boolean lan = capabilities.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET);
    if (Build.VERSION.SDK_INT >= 31) lan = lan || capabilities.hasTransport(NetworkCapabilities.TRANSPORT_USB);
    return lan;
  }

  /**
   * Adds addresses from up, non-loopback interfaces whose names map to a scope; an exception stops
   * the walk but keeps entries already added.
   */
  private static void addInterfaceFallback(Map<String, DirectEndpoint> result) {
    try {
      for (NetworkInterface iface : Collections.list(NetworkInterface.getNetworkInterfaces())) {
        String scope = interfaceScope(iface.getName());
        if (scope == null || !iface.isUp() || iface.isLoopback()) continue;
        for (InetAddress address : Collections.list(iface.getInetAddresses())) addCandidate(result, address, scope);
      }
    } catch (Exception ignored) {
      // Return whatever was learned above.
    }
  }

  private static void addCandidate(Map<String, DirectEndpoint> result, InetAddress address, String scope) {
    if (!isDirectEndpointAddress(address)) {
      return;
    }
    String value = address.getHostAddress();
    if (value == null || value.isEmpty()) {
      return;
    }
    // Strips an IPv6 zone suffix so "fd00::1%wlan0" becomes "fd00::1" before lowercasing, letting
    // the same address from both sources share one key.
    int zone = value.indexOf('%');
    if (zone >= 0) {
      value = value.substring(0, zone);
    }
    String family = address instanceof Inet6Address ? "ipv6" : "ipv4";
    DirectEndpoint endpoint = new DirectEndpoint(value.toLowerCase(Locale.ROOT), family, scope);
    result.put(scope + '|' + family + '|' + endpoint.address(), endpoint);
  }

  static final class DirectEndpoint {
    private final String address;
    private final String family;
    private final String scope;

    DirectEndpoint(String address, String family, String scope) {
      this.address = address;
      this.family = family;
      this.scope = scope;
    }

    String address() {
      return address;
    }

    String family() {
      return family;
    }

    String scope() {
      return scope;
    }

    String canonicalCandidate() {
      String host = "ipv6".equals(family) ? "[" + address + "]" : address;
      return "tcp://" + host + ":" + LegacyLanListener.PORT;
    }
  }
}
