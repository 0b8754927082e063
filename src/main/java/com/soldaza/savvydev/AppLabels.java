package com.soldaza.savvydev;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;

/** Labels of the app's screens, which R.array.activity_000_classes lists by class name. */
public final class AppLabels {
    private AppLabels() {
    }

    /** The manifest label of the screen at index, or the app's label when index names none. */
    public static String getAppLabel(Context context, int index) {
        PackageManager packageManager = context.getPackageManager();
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        if (index >= 0 && index < classes.length) {
            String packageName = context.getPackageName();
            try {
                return packageManager.getActivityInfo(new ComponentName(packageName, packageName + "." + classes[index]), 0)
                        .loadLabel(packageManager).toString();
            } catch (PackageManager.NameNotFoundException notDeclared) {
                // the app's label below
            }
        }
        return context.getApplicationInfo().loadLabel(packageManager).toString();
    }

    /** The index of the context's own screen in the list, -1 when it is not listed. */
    public static int getLabelIndex(Context context) {
        String[] classes = context.getResources().getStringArray(R.array.activity_000_classes);
        for (int i = 0; i < classes.length; i++) {
            if ((context.getPackageName() + "." + classes[i]).equals(context.getClass().getName())) {
                return i;
            }
        }
        return -1;
    }
}
