/*
 * Launches whatever activity the manifest names for the launcher, with the permissions the
 * manifest requests, and prints its view tree as text indented by depth.
 */
package com.sollavan.geomer;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as Android does from the launcher, here under Robolectric, and prints its screen:
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PackageManager pm = app.getPackageManager();
        // an install at this target grants the manifest's permissions
        shadowOf(app).grantPermissions(pm.getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Intent intent = pm.getLaunchIntentForPackage(app.getPackageName());
        // The class comes from the launch intent's component, so the test follows the manifest
        // rather than naming an activity.
        Class<? extends Activity> launcher = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity a = Robolectric.buildActivity(launcher, intent).setup().get();
        print(a.getWindow().getDecorView(), "");
    }

    static void print(View v, String indent) {
        // EditText is tested first because it is also a TextView; buttons fall to the TextView
        // branch, and views that are neither a TextView nor a group, such as images, print
        // nothing.
        if (v instanceof EditText) {
            EditText e = (EditText) v;
            System.out.println(indent + "[" + e.getText() + "] (" + e.getHint() + ")");
        } else if (v instanceof TextView) {
            System.out.println(indent + v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        } else if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) print(((ViewGroup) v).getChildAt(i), indent + "  ");
        }
    }
}
