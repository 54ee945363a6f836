/*
 * Launches the first screen through the inherited launch() and asserts its start state: the empty
 * text shows, the list is gone, the billing answer is stored but the user is not premium, the
 * consent dialog is open and the menu has an add-section item. It then prints the screen's class
 * and title, the empty text, the visible menu titles, the dialog state and the banner container's
 * child count.
 */
package com.belrorio.appdrawerpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.Menu;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.belrorio.appdrawerpro.util.Globals;
import com.google.android.gms.ads.AdView;

import org.junit.Test;

/**
 * Job 1: the launcher starts the sections screen. Also the README's start command, which prints
 * what the first screen shows.
 */
public class StartAppTest extends AppTestBase {

    @Test
    public void launcherShowsTheSectionsScreen() {
        ListSectionsActivity activity = launch();

        TextView empty = activity.findViewById(R.id.tEmptyListSections);
        // With no saved sections, the empty text is visible while the list view is gone.
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.lSections).getVisibility());
        // Billing answered unpaid.
        assertTrue(app.getSharedPreferences("inapp", 0).contains("com.belrorio.appdrawerpro.inapp.premium"));
        // The stub store holds no purchase, so the stored key must still read as not premium.
        assertFalse(Globals.isPremiumUser(app));
        // The consent dialog opens on the first start.
        assertNotNull(latestDialog());
        assertTrue(latestDialog().isShowing());

        // Robolectric's shadow gives the options menu that the activity created.
        Menu menu = shadowOf(activity).getOptionsMenu();
        assertNotNull(menu.findItem(R.id.addSection));

        System.out.println("Screen: " + activity.getClass().getSimpleName() + " \"" + activity.getTitle() + "\"");
        System.out.println("List: " + empty.getText());
        for (int i = 0; i < menu.size(); i++) {
            // Hidden items are skipped, so the printout lists only what a user sees.
            if (menu.getItem(i).isVisible()) {
                System.out.println("Menu: " + menu.getItem(i).getTitle());
            }
        }
        FrameLayout ads = activity.findViewById(R.id.ad_view_container);
        System.out.println("Consent dialog open: " + latestDialog().isShowing() + "; banner slots: " + ads.getChildCount());
    }
}
