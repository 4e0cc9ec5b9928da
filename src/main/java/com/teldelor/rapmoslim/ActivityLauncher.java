/*
 * Starts a screen named relative to the app's own package. launchIntent hands a given intent to
 * ActivityHelper. launchByName loads the package name plus the simple name by reflection. If that
 * class is an Activity, it is started through ActivityHelper.prepare and then launch. Otherwise an
 * instance is created with its no-argument constructor, and each declared method named runIntent
 * is invoked with the activity.
 */
package com.teldelor.rapmoslim;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

/**
 * Generic code for launching an activity by name.
 */
public final class ActivityLauncher {
    public static void launchIntent(Activity activity, Intent intent) {
		ActivityHelper.prepare();
		ActivityHelper.launch(activity, new LaunchRequest(activity, intent));
	}

    public static void launchByName(Activity activity, String simpleName, String name) {
        // The package name and simple name join with a dot, e.g. com.teldelor.rapmoslim plus
        // Settings gives com.teldelor.rapmoslim.Settings, so simpleName must not already carry the
        // package.
        final String fullName = activity.getPackageName() + '.' + simpleName;
        try {
            final Class<?> target = Class.forName(fullName);
            //if the target is an Activity otherwise run runIntent method
            if (Activity.class.isAssignableFrom(target)) {
                final Intent intent = new Intent(activity, target);
                // CLEAR_TOP brings back an existing instance of the target in the task, finishing
                // the activities above it, instead of stacking another copy.
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                ActivityHelper.prepare();
                ActivityHelper.launch(activity, new LaunchRequest(activity, intent));
            } else {
                // Get the object.
                final Object instance = target.newInstance();
                // Get its declared methods.
                final Method[] methodList = target.getDeclaredMethods();
                // Run runIntent on the object.
                for (final Method mi : methodList) {
                    // The match is by name alone, so the loop invokes every declared method called
                    // runIntent.
                    if (mi.getName().equals("runIntent")) {
                        try {
                            //noinspection RedundantArrayCreation
                            mi.invoke(instance, new Object[] { activity });
                        } catch (InvocationTargetException ignored) {
                            // Ignored
                        }
                    }
                }
            }
        } catch (final ClassNotFoundException ignored) {
            // The name argument is used only in this log message.
            final String error = "Unknown class '" + fullName + "' for '" + name + "' activity.";
            Log.e("ActivityLauncher", error);
        } catch (final InstantiationException ignored) {
            // Ignored
        } catch (final IllegalAccessException ignored) {
            // Ignored
        }
    }
}
