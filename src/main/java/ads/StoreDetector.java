/*
 * Maps the installer package name to a StoreType by exact string comparison, and returns UNKNOWN
 * when nothing matches.
 */
package ads;

import android.content.Context;

/**
 * Tells which store installed the app, from the installer package that the package manager
 * records. Ads and the consent form run only for the Play store (GMS).
 */
public abstract class StoreDetector {

    public enum StoreType { GMS, AMAZON, HUAWEI, UNKNOWN }

    public static StoreType detectStore(Context context) {
        String installer = null;
        try {
            // A null result, or any exception, which leaves installer null, ends in UNKNOWN,
            // because each equals is called on the constant.
            installer = context.getPackageManager().getInstallerPackageName(context.getPackageName());
        } catch (Exception e) {
            AppUtils.logError(e, "quaveRenCodeSD", "20");
        }
        if ("com.android.vending".equals(installer)) return StoreType.GMS;
        if ("com.amazon.venezia".equals(installer)) return StoreType.AMAZON;
        if ("com.huawei.appmarket".equals(installer)) return StoreType.HUAWEI;
        return StoreType.UNKNOWN;
    }
}
