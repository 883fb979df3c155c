/*
 * Builds a device description map (schema, platform, manufacturer, model, OS version, serial, MAC)
 * for a shared HostAssetPublisher, which calls collect with the consent flag. Serial and MAC are
 * read only when consent is given. The serial read is further gated by permission and ownership
 * checks passed to AndroidHardwareIdentifierPolicy. initialize should run before observe: without
 * a context, serial reads are allowed only below API 26 and the MAC is reported unavailable.
 */
package com.dratara.app;

import android.Manifest;
import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.dratara.p2p.HostAssetPublisher;

import java.util.LinkedHashMap;
import java.util.Map;

final class AndroidHostAssetCollector {
  /**
   * volatile so a context set by initialize is visible to whatever thread runs collect.
   */
  private static volatile Context context;
  private static final HostAssetPublisher PUBLISHER =
      new HostAssetPublisher("front-support-android-assets");

  static void initialize(Context value) {
    // Stores the application context, so the static field does not hold a shorter-lived component.
    context = value.getApplicationContext();
  }
  static void observe(
      String consentId,
      boolean consented,
      HostAssetPublisher.Transport transport) {
    PUBLISHER.observe(consentId, consented, AndroidHostAssetCollector::collect, transport);
  }

  private static Map<String, Object> collect(boolean consented) {
    Map<String, Object> asset = new LinkedHashMap<>();
    asset.put("schemaVersion", 1);
    asset.put("platform", "ANDROID");
    asset.put("manufacturer", safe(Build.MANUFACTURER));
    asset.put("model", safe(Build.MODEL));
    asset.put("osVersion", safe(Build.VERSION.RELEASE + " (API " + Build.VERSION.SDK_INT + ")"));
    // Without consent, serial and MAC are filled with NOT_REQUESTED placeholders and the device is
    // not queried.
    if (!consented) {
      asset.put("serial", Map.of("state", "NOT_REQUESTED", "value", ""));
      asset.put("mac", HostAssetPublisher.mac(null, "NOT_REQUESTED", "UNKNOWN"));
      return asset;
    }
    asset.put("serial", serial());
    asset.put("mac", mac());
    return asset;
  }

  private static Map<String, Object> serial() {
    if (!serialReadAllowed()) return Map.of("state", "RESTRICTED", "value", "");
    try {
      // Build.getSerial is used from API 26; older releases expose the Build.SERIAL field.
      String serial = Build.VERSION.SDK_INT >= 26 ? Build.getSerial() : Build.SERIAL;
      return HostAssetPublisher.identifier(serial, "UNAVAILABLE");
    } catch (SecurityException ignored) {
      return Map.of("state", "RESTRICTED", "value", "");
    } catch (RuntimeException ignored) {
      return Map.of("state", "UNAVAILABLE", "value", "");
    }
  }

  private static boolean serialReadAllowed() {
    Context owner = context;
    // Without a context no permission can be checked, so only pre-26 devices, where Build.SERIAL
    // is used, are allowed.
    if (owner == null) return Build.VERSION.SDK_INT < 26;
    try {
      boolean systemHardwareIdentifier =
          owner.checkSelfPermission("android.permission.READ_PRIVILEGED_PHONE_STATE")
              == PackageManager.PERMISSION_GRANTED;
      boolean declaredLegacyHardwareIdentifier =
          owner.checkSelfPermission(Manifest.permission.READ_PHONE_STATE)
              == PackageManager.PERMISSION_GRANTED;
      DevicePolicyManager policy =
          (DevicePolicyManager) owner.getSystemService(Context.DEVICE_POLICY_SERVICE);
      boolean deviceOwner =
          policy != null
              && policy.isDeviceOwnerApp(owner.getPackageName());
      boolean managedProfileOwner =
          policy != null
              && Build.VERSION.SDK_INT >= 30
              && policy.isProfileOwnerApp(owner.getPackageName())
              && policy.isOrganizationOwnedDeviceWithManagedProfile();
      return AndroidHardwareIdentifierPolicy.serialReadAllowed(
          Build.VERSION.SDK_INT,
          systemHardwareIdentifier,
          declaredLegacyHardwareIdentifier,
          deviceOwner,
          managedProfileOwner);
    } catch (SecurityException ignored) {
      return false;
    } catch (RuntimeException ignored) {
      return false;
    }
  }

  private static Map<String, Object> mac() {
    Context owner = context;
    if (owner == null) return HostAssetPublisher.mac(null, "UNAVAILABLE", "UNKNOWN");
    try {
      WifiManager wifi = (WifiManager) owner.getSystemService(Context.WIFI_SERVICE);
      // wifi.getConnectionInfo is called twice: once to test for null and once to read the
      // address.
      String address = wifi == null || wifi.getConnectionInfo() == null
          ? null
          : wifi.getConnectionInfo().getMacAddress();
      return HostAssetPublisher.mac(address, "RESTRICTED", "UNKNOWN");
    } catch (SecurityException ignored) {
      return HostAssetPublisher.mac(null, "RESTRICTED", "UNKNOWN");
    } catch (RuntimeException ignored) {
      return HostAssetPublisher.mac(null, "UNAVAILABLE", "UNKNOWN");
    }
  }

  /**
   * null becomes an empty string, and longer values are cut to 120 characters.
   */
  private static String safe(String value) {
    if (value == null) return "";
    return value.length() > 120 ? value.substring(0, 120) : value;
  }

}
