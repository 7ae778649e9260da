/*
 * Shared setup for the center tests. login adds an account on the fake server with the common
 * password and logs in with it, and tapFloatButton builds the started UserCenterActivity and keeps
 * its controller for later lifecycle calls. The dialog helpers find, wait for, read and click
 * views inside shown dialogs.
 */
package com.peldelia.gamelunesdk.ui.center;

import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.widget.TextView;

import com.peldelia.gamelunesdk.util.ResourceUtil;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;

import testsupport.SdkTestBase;

/** The player logs in with an account and opens the user center with the float button. */
abstract class CenterTestBase extends SdkTestBase {
    /**
     * Every account made by login uses this password, so tests type it into the password forms.
     */
    static final String PASSWORD = "secret1";
    ActivityController<UserCenterActivity> centerController;
    UserCenterActivity center;

    void login(String username) throws Exception {
        server.addAccount(username, PASSWORD, username + "@example.com");
        loginWithAccount(username, PASSWORD);
    }

    /** The player's tap on the float button; the system opens the user center it starts. */
    void tapFloatButton() {
        tap(floatButton());
        // Robolectric records started activities without launching them, so the next started
        // Intent is built into a real activity and taken to resumed with setup.
        centerController = Robolectric.buildActivity(UserCenterActivity.class,
                shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
        center = centerController.get();
    }

    /** The showing dialog that holds the view, or null. */
    static Dialog dialogWith(String id) {
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // Searches from the newest shown dialog backwards, skipping dismissed ones, so the latest
        // showing dialog that holds the id is returned.
        for (int i = dialogs.size() - 1; i >= 0; i--) {
            Dialog dialog = dialogs.get(i);
            if (dialog.isShowing() && dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id)) != null) {
                return dialog;
            }
        }
        return null;
    }

    static Dialog waitForDialog(final String id) throws InterruptedException {
        waitFor(() -> dialogWith(id) != null);
        // Looks the dialog up again after the wait, since the wait condition does not keep the
        // dialog it found.
        return dialogWith(id);
    }

    static String text(Dialog dialog, String id) {
        return ((TextView) dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id))).getText().toString();
    }

    static void clickIn(Dialog dialog, String id) throws Exception {
        allowTap();
        dialog.findViewById(ResourceUtil.getId(dialog.getContext(), id)).performClick();
        // Idling after the click runs what the click queued on the main looper before the next
        // check.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
