package com.belrorio.appdrawerpro;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;

/**
 * Drives the app's real screens as a user would: starts the launcher from the manifest, follows
 * the intents the screens start, answers dialogs and installs apps in Robolectric's package
 * manager.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected Application app;
    private final List<ActivityController<?>> mControllers = new ArrayList<>();

    @Before
    public void setUpApp() {
        app = RuntimeEnvironment.getApplication();
        // AsyncTask work runs at once; its result is posted to the main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @After
    public void tearDownApp() {
        for (int i = mControllers.size() - 1; i >= 0; i--) {
            ActivityController<?> controller = mControllers.get(i);
            if (!controller.get().isDestroyed()) {
                controller.pause().stop().destroy();
            }
        }
        ShadowPausedAsyncTask.reset();
        // Screens keep state in static fields that outlive one test.
        MainActivity.mListGroups = new ArrayList<>();
        ListSectionsActivity.dataChanged = false;
        MainActivity.dataChanged = false;
        ListGroupsActivity.dataChanged = false;
        ListFavoritesActivity.dataChanged = false;
        ListAppsActivity.dataChanged = false;
    }

    /** Starts the activity that the manifest's launcher entry names. */
    protected ListSectionsActivity launch() {
        Intent intent = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        return (ListSectionsActivity) open(intent);
    }

    /** Starts the activity an intent names and brings it to the front. */
    @SuppressWarnings("unchecked")
    protected <T extends Activity> T open(Intent intent) {
        try {
            Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
            ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
            mControllers.add(controller);
            idle();
            return controller.get();
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
    }

    /** Starts a screen as open does, but leaves what it posted, such as a load result, waiting. */
    protected <T extends Activity> ActivityController<T> openPending(Intent intent, Class<T> type) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).create().start().resume();
        mControllers.add(controller);
        return controller;
    }

    /** Follows the next intent that the app started, which must name one of its screens. */
    protected <T extends Activity> T openNext() {
        return open(nextStarted());
    }

    protected Intent nextStarted() {
        return shadowOf(app).getNextStartedActivity();
    }

    /** Delivers an intent to a running singleTop screen, as FLAG_ACTIVITY_CLEAR_TOP does. */
    protected void deliver(Activity activity, Intent intent) {
        for (ActivityController<?> controller : mControllers) {
            if (controller.get() == activity) {
                controller.newIntent(intent);
                controller.resume();
            }
        }
        idle();
    }

    /** Pauses a screen and resumes it, as returning to it from another screen does. */
    protected void returnTo(Activity activity) {
        for (ActivityController<?> controller : mControllers) {
            if (controller.get() == activity) {
                controller.pause().stop().restart().start().resume();
            }
        }
        idle();
    }

    protected void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected void menu(Activity activity, int itemId) {
        shadowOf(activity).clickMenuItem(itemId);
        idle();
    }

    protected Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    protected void confirm() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        idle();
    }

    protected void decline() {
        ((AlertDialog) latestDialog()).getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    protected String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    protected String text(int id) {
        return app.getString(id);
    }

    /** Lays out a list so that its rows exist, and returns the row views. */
    protected List<android.view.View> rows(ListView list) {
        list.measure(0, 0);
        list.layout(0, 0, 1080, 10000);
        List<android.view.View> views = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            views.add(list.getChildAt(i));
        }
        return views;
    }

    /** Installs an app with a launcher activity in Robolectric's package manager. */
    protected void installApp(String packageName, String label) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.name = label;
        info.applicationInfo.nonLocalizedLabel = label;
        shadowOf(app.getPackageManager()).installPackage(info);
        ComponentName main = new ComponentName(packageName, packageName + ".Main");
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(main);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(main, filter);
    }

    protected void uninstallApp(String packageName) {
        shadowOf(app.getPackageManager()).removePackage(packageName);
    }
}
