/*
 * Static helpers the screens call directly; they hold no state of their own beyond the
 * SharedPreferences files they read and write. The "inapp" file holds the premium flag written by
 * PremiumActivity. The "preferences" file holds the ads consent written through AdsHelper and the
 * EEA flag. The intent helpers build and start Intents for in-app screens, web links, sharing,
 * email, other apps and an app's settings page.
 */
package com.belrorio.appdrawerpro.util;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Toast;

import com.belrorio.appdrawerpro.BuildConfig;
import com.belrorio.appdrawerpro.R;

import java.util.List;

/**
 * Small helpers the screens share: starting activities and external intents, messages, stored
 * flags (premium, EEA) and the soft keyboard.
 */
public class Globals {

    public static void startGenericActivity(Context context, Bundle bundle, int flags, Class<?> activityClass) {
        Intent intent = new Intent(context, activityClass);
        // A null bundle is accepted and starts the activity without extras.
        if (bundle != null) {
            intent.putExtras(bundle);
        }
        // addFlags ORs the given bits into the intent, so passing 0 adds nothing.
        intent.addFlags(flags);
        context.startActivity(intent);
    }

    /**
     * Registers a receiver for the app's own broadcasts only: not exported from Android 13 on, and
     * guarded by the app's signature permission before that.
     */
    public static void registerAppReceiver(Context context, BroadcastReceiver receiver, IntentFilter filter) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter, context.getPackageName() + ".permission.APP_BROADCAST", null);
        }
    }

    public static String getStringFromResources(int id, Context context) {
        return context.getResources().getString(id);
    }

    public static void showToastMessage(String message, Context context) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static boolean isValidValue(String value) {
        // An empty string counts as invalid, so HelpActivity hides its tutorials button for both
        // null and "".
        return value != null && !value.isEmpty();
    }

    public static boolean isValidValue(String[] values) {
        // Only the length is checked, so an array holding only nulls still counts as valid.
        return values != null && values.length > 0;
    }

    public static boolean isValidValue(List<?> values) {
        return values != null && !values.isEmpty();
    }

    public static void savePreferences(String key, boolean value, String file, Context context) {
        // apply saves in the background, but the new value is visible to reads of the same file
        // right away.
        context.getSharedPreferences(file, Context.MODE_PRIVATE).edit().putBoolean(key, value).apply();
    }

    /**
     * Reads the flag that ListSectionsActivity stores after querying the purchases.
     */
    public static boolean isPremiumUser(Context context) {
        // Defaults to false, so a user with no stored flag is treated as not premium.
        return context.getSharedPreferences("inapp", Context.MODE_PRIVATE)
                .getBoolean("com.belrorio.appdrawerpro.inapp.premium", false);
    }

    /**
     * Reads the flag that ListSectionsActivity stores after the consent update.
     */
    public static boolean isRequestLocationInEeaOrUnknown(Context context) {
        return context.getSharedPreferences("preferences", Context.MODE_PRIVATE)
                .getBoolean("is_eea_or_unknown", false);
    }

    @SuppressWarnings("deprecation")
    public static boolean isConnected(Context context) {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = manager.getActiveNetworkInfo();
        // No active network gives null, which counts as not connected.
        return info != null && info.isConnected();
    }

    public static void startExternalActivity(String url, String action, Activity activity) {
        // The action is chosen by the caller; HelpActivity passes ACTION_VIEW so the system picks
        // a handler for the link.
        activity.startActivity(new Intent(action, Uri.parse(url)));
    }

    /**
     * Shares the url as plain text.
     */
    public static void startExternalActivity(String url, Activity activity) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT, url);
        activity.startActivity(intent);
    }

    public static void startEmailActivity(Activity activity, String[] to, String subject, String body) {
        // A mailto: URI with no address limits the handlers to email apps; the recipients come
        // from EXTRA_EMAIL.
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:"));
        intent.putExtra(Intent.EXTRA_EMAIL, to);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, body);
        activity.startActivity(intent);
    }

    public static String getSupportEmailSubject(Activity activity) {
        // The app name and the build's version name are joined by a single space.
        return activity.getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME;
    }

    /**
     * Does nothing when the package has no launch intent.
     */
    public static void openApp(Context context, String packageName) {
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        }
    }

    public static void openAppInfo(Context context, String packageName) {
        // The package: URI names the app whose system details page opens.
        context.startActivity(new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS,
                Uri.parse("package:" + packageName)));
    }

    public static void hideKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Any view in the window provides the token; flags 0 hides the keyboard however it was
        // opened.
        manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    public static void showKeyboard(Activity activity, View view) {
        InputMethodManager manager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // SHOW_IMPLICIT marks the request as implicit rather than one the user forced.
        manager.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }
}
