/*
 * Opens system settings screens and checks SIM, mobile data and location state, using reflection
 * where the platform call is hidden. Openers build an Intent and either start it directly, falling
 * back to a plainer page on failure, or pass it to launchOrToast, which starts it only if
 * something resolves it and otherwise shows a toast. Permission pages are picked by manufacturer
 * from vendorRules, a static map of IntentEntry rows filled on first use and turned into Intents
 * by buildIntent.
 */
package com.sysaren.linkme.app.wifi.connect;

import android.annotation.SuppressLint;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.sysaren.linkme.immutable.utils.AppUtil;
import com.sysaren.linkme.lib.widget.ToastUtil;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

/**
 * Utility class for system settings pages and SIM, mobile data and location checks
 */
public class SettingsNavigator {

  /**
   * Maps an upper-case manufacturer name to its permission-page entry, with a DEFAULT key as
   * fallback. It is null until openVendorPermissionPage first runs, then built once and kept, so
   * it holds the package name of the first caller's context.
   */
  private static Map<String, IntentEntry> vendorRules;

  /**
   * Turns an entry into an Intent: an action with an optional data uri, an explicit component only
   * when both package and class are set, and at most one string extra. NEW_TASK is set because
   * callers may pass a non-activity Context, and starting an activity from one needs that flag.
   */
  private static Intent buildIntent(IntentEntry entry) {
    //create intent
    Intent intent = new Intent();
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (!TextUtils.isEmpty(entry.action)) {
      //first check uri
      if (!TextUtils.isEmpty(entry.uri)) {
        // Replacing the intent drops the flag set above, so it is set again here.
        intent = new Intent(entry.action, Uri.parse(entry.uri));
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
      } else {
        intent.setAction(entry.action);
      }
    }
    if (!TextUtils.isEmpty(entry.componentPackage)
        && !TextUtils.isEmpty(entry.componentClass)) {
      intent.setComponent(new ComponentName(entry.componentPackage, entry.componentClass));
    }
    if (!TextUtils.isEmpty(entry.extraKey)) {
      intent.putExtra(entry.extraKey, entry.extraValue);
    }
    return intent;
  }

  private static void launchOrToast(Context context, Intent intent) {

    // Resolution is checked first, so a missing settings screen gives a toast telling the user to
    // open settings by hand instead of an exception.
    if (AppUtil.isIntentAvailable(context, intent)) {
      context.startActivity(intent);
    } else {
      ToastUtil.toast(context, "当前系统不支持，请自行前往设置");
    }
  }

  /**
   * Reads system properties through the hidden SystemProperties.get by reflection. It returns true
   * when the VM name contains lemur or ro.yunos.version is non-blank. A reflection failure clears
   * vmName, but a version read before the failure still counts.
   */
  private static boolean isYunOs() {
    String yunosVersion = null;
    String vmName = null;
    try {
      Method get = Class.forName("android.os.SystemProperties").getMethod("get", new Class[]{String.class});
      yunosVersion = (String) get.invoke(null, new Object[]{"ro.yunos.version"});
      vmName = (String) get.invoke(null, new Object[]{"java.vm.name"});

    } catch (Exception ignored) {
      vmName = null;
    }

    if ((vmName != null && vmName.toLowerCase().contains("lemur")) || (yunosVersion != null && yunosVersion.trim().length() > 0)) {
      return true;
    } else {
      return false;
    }
  }

  /**
   * Below Lollipop only the default SIM state is read. If the per-slot reflection fails, the
   * states are null and the result is false.
   */
  public static boolean isSimReady(Context context) {

    boolean ready = false;

    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
      TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
      ready = (telephonyManager.getSimState() == TelephonyManager.SIM_STATE_READY);
    } else {
      // Ready if any slot reports a ready SIM
      ready = hasReadySim(getSimStates(context));
    }
    return ready;
  }

  /**
   * Once a ready state is seen, the flag stays true for the rest of the loop. For example,
   * {ABSENT, READY, ABSENT} gives false, true, true, so the result is true. Null or empty input
   * gives false.
   */
  private static boolean hasReadySim(int[] simStates) {

    boolean hasReady = false;

    if (simStates != null) {
      for (int state : simStates) {
        if (hasReady || state == TelephonyManager.SIM_STATE_READY) {
          hasReady = true;
          continue;
        }

        hasReady = false;
      }
    }
    return hasReady;
  }

  /**
   * From KitKat the secure LOCATION_MODE setting decides: a missing value counts as off, and any
   * exception leaves false. Earlier releases count location as on if either the GPS or the network
   * provider is enabled.
   */
  public static boolean isLocationEnabled(@NonNull Context context) {
    boolean locationEnabled = false;
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
      try {
        int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE, Settings.Secure.LOCATION_MODE_OFF);
        locationEnabled = (locationMode != Settings.Secure.LOCATION_MODE_OFF);
      } catch (Exception e) {
        e.printStackTrace();
      }
    } else {
      LocationManager locationManager = ((LocationManager) context.getSystemService(Context.LOCATION_SERVICE));
      boolean gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
      boolean networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
      locationEnabled = (gpsEnabled || networkEnabled);
    }
    return locationEnabled;
  }

  /**
   * Both checks always run, and the result is true only with a ready SIM and mobile data switched
   * on.
   */
  public static boolean isSimAndMobileDataReady(@NonNull Context context) {

    boolean ready = isSimReady(context);
    boolean dataEnabled = isMobileDataEnabled(context);
    return ready && dataEnabled;
  }

  /**
   * Calls the hidden status bar service by reflection: expand up to API 16,
   * expandNotificationsPanel after that. It returns true only when the call completes; any
   * exception, including a null service, gives false.
   */
  @SuppressLint("WrongConstant")
  public static boolean expandNotificationPanel(@NonNull Context context) {

    boolean expand = false;
    // Not attempted on YunOS
    if (!isYunOs()) {
      Object statusBarManager = context.getSystemService("statusbar");
      try {
        String methodName = (Build.VERSION.SDK_INT <= 16) ? "expand" : "expandNotificationsPanel";
        Method expandMethod = statusBarManager.getClass().getMethod(methodName);
        expandMethod.setAccessible(true);
        expandMethod.invoke(statusBarManager);
        expand = true;
      } catch (Exception ignored) {

      }
    }
    return expand;
  }

  public static void openLocationSettings(@NonNull Context context) {

    Intent intent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
    SettingsNavigator.launchOrToast(context, intent);
  }

  public static void openWifiSettings(@NonNull Context context) {

    Intent intent = new Intent(Settings.ACTION_WIFI_SETTINGS);
    SettingsNavigator.launchOrToast(context, intent);

  }

  public static void openDataRoamingSettings(@NonNull Context context) {

    // A null context skips both the panel attempt and the settings page.
    if (context != null && !SettingsNavigator.expandNotificationPanel(context)) {
      //only open settings when the notification panel could not be expanded
      Intent intent = new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS);
      //Samsung: open the data usage page directly
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT && Build.MANUFACTURER.equalsIgnoreCase("SAMSUNG")) {
        intent.setComponent(new ComponentName("com.android.settings", "com.android.settings.Settings$DataUsageSummaryActivity"));
      }
      try {
        context.startActivity(intent);
      } catch (Exception ignored) {
        // If the Samsung component or the plain action fails to start, the plain action is retried
        // through the resolution check, so the user gets a toast rather than a crash.
        SettingsNavigator.launchOrToast(context, new Intent(Settings.ACTION_DATA_ROAMING_SETTINGS));
      }
    }
  }

  public static void openPermissionSettings(final Context context) {
    SettingsNavigator.openVendorPermissionPage(context);
  }

  /**
   * Uses the hidden TelephonyManager methods getPhoneCount and getSimState(int) to fill one state
   * per slot. It returns null below Lollipop or when a method is missing; if an invocation fails
   * midway, slots not yet read stay 0. Only the three reflection exceptions are caught.
   */
  private static int[] getSimStates(Context context) {
    int[] simStates = null;
    try {
      TelephonyManager tm = null;
      Method method_getSimState = null;
      Method method_getPhoneCount = null;
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        method_getSimState = tm.getClass().getMethod("getSimState", int.class);
        method_getPhoneCount = tm.getClass().getMethod("getPhoneCount");
        method_getSimState.setAccessible(true);
        method_getPhoneCount.setAccessible(true);
        int count = (int) method_getPhoneCount.invoke(tm);
        simStates = new int[count];
        for (int i = 0; i < count; i++) {
          int simState = (int) method_getSimState.invoke(tm, i);
          simStates[i] = simState;
        }
      }

    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return simStates;
  }

  /**
   * Reads the hidden ConnectivityManager.getMobileDataEnabled by reflection, and any reflection
   * failure reports data as disabled.
   */
  private static boolean isMobileDataEnabled(Context context) {

    Method getMobileData = null;
    boolean enabled = false;
    try {
      ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
      getMobileData = cm.getClass().getMethod("getMobileDataEnabled");
      getMobileData.setAccessible(true);
      enabled = (Boolean) getMobileData.invoke(cm);
    } catch (NoSuchMethodException e) {
      e.printStackTrace();
    } catch (IllegalAccessException e) {
      e.printStackTrace();
    } catch (InvocationTargetException e) {
      e.printStackTrace();
    }
    return enabled;
  }

  /**
   * Upper-casing lets a maker reported as Xiaomi match the XIAOMI key, and unknown makers get
   * DEFAULT. The fallback goes through launchOrToast, so even a missing app details page ends in a
   * toast.
   */
  private static void openVendorPermissionPage(Context context) {

    String manufacturer = Build.MANUFACTURER.toUpperCase();

    if (vendorRules == null) {
      initVendorRules(context);
    }

    Intent intent = buildIntent(vendorRules.containsKey(manufacturer) ? vendorRules.get(manufacturer) : vendorRules.get("DEFAULT"));

    try {
      context.startActivity(intent);
    } catch (Exception e) {
      //if permission page is not available in this phone, then default
      launchOrToast(context, buildIntent(vendorRules.get("DEFAULT")));
    }
  }

  /**
   * Each vendor row names either an explicit component or a custom action, and some add the app
   * package under a vendor-specific extra key. DEFAULT pairs the app details action with a
   * package: uri, so buildIntent takes its action-plus-data branch.
   */
  private static void initVendorRules(Context context) {

    vendorRules = new HashMap<>();
    vendorRules.put("HUAWEI",
        new IntentEntry("HUAWEI",
            null,
            "com.huawei.systemmanager",
            "com.huawei.permissionmanager.ui.MainActivity",
            null,
            null));

    vendorRules.put("XIAOMI",
        new IntentEntry("XIAOMI",
            "miui.intent.action.APP_PERM_EDITOR",
            null,
            null,
            "extra_pkgname",
            context.getPackageName()));
    vendorRules.put("OPPO",
        new IntentEntry("OPPO",
            null,
            "com.coloros.safecenter",
            "com.coloros.safecenter.permission.singlepage.PermissionSinglePageActivity",
            null,
            null));
    vendorRules.put("VIVO", new VivoEntry("VIVO", context.getPackageName()));
    vendorRules.put("MEIZU",
        new IntentEntry("MEIZU",
            null,
            "com.meizu.safe",
            "com.meizu.safe.security.AppSecActivity",
            "packageName",
            context.getPackageName()));
    vendorRules.put("YULONG",
        new IntentEntry("YULONG",
            null,
            "com.yulong.android.security",
            "com.yulong.android.security.ui.activity.dataprotection.AppListActivity",
            "packageName",
            context.getPackageName()));
    vendorRules.put("DEFAULT", new IntentEntry("DEFAULT",
        "android.settings.APPLICATION_DETAILS_SETTINGS",
        "package:" + context.getPackageName()));
  }


  /**
   * Vivo entry whose component depends on the running release: one settings app below Android N
   * and another from N on, both given the app package under the packagename extra.
   */
  private static class VivoEntry extends IntentEntry {

    private String packageName;

    VivoEntry(String name, String packageName) {
      super(name);
      this.packageName = packageName;
      // Runs after packageName is assigned, because configure copies it into extraValue.
      this.configure();
    }

    private void configure() {

      if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
        componentPackage = "com.iqoo.secure";
        componentClass = "com.iqoo.secure.safeguard.PurviewTabActivity";
      } else {
        componentPackage = "com.vivo.permissionmanager";
        componentClass = "com.vivo.permissionmanager.activity.PurviewTabActivity";
      }
      extraKey = "packagename";
      extraValue = packageName;
    }
  }

  /**
   * Plain data row read by buildIntent, where null or empty fields are skipped; name is only a
   * label and is never used when building the Intent.
   */
  private static class IntentEntry {
    protected String name;
    protected String action;
    protected String uri;
    protected String componentPackage;
    protected String componentClass;
    protected String extraKey;
    protected String extraValue;

    IntentEntry(String name) {
      this.name = name;
    }

    /**
     * Action and data uri only, with no component or extra.
     */
    public IntentEntry(String name, String action, String uri) {
      this.name = name;
      this.action = action;
      this.uri = uri;
    }

    /**
     * Component and extra form, where uri stays null, so any action given here is set without
     * data.
     */
    public IntentEntry(String name, String action, String packageName, String className, String extraKey, String extraValue) {
      this.name = name;
      this.action = action;
      this.componentPackage = packageName;
      this.componentClass = className;
      this.extraKey = extraKey;
      this.extraValue = extraValue;
    }
  }
}
