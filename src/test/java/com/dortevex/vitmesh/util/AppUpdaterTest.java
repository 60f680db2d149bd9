/*
 * Runs AppUpdater.checkVersion against a BackendStub that answers with a given minimum version, or
 * with success=false for null. It uses the shared await helper to see whether a dialog appears.
 */
package com.dortevex.vitmesh.util;

import static com.dortevex.vitmesh.MainActivityTest.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.dortevex.vitmesh.network.ApiConfig;
import com.dortevex.vitmesh.stubs.BackendStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppUpdaterTest {

    private BackendStub backend;

    /** Checks the installed versionCode, 1 in the manifest, against the stand-in's minimum. */
    private boolean dialogShownFor(Integer latestAllowed) throws Exception {
        backend = new BackendStub(latestAllowed);
        // The base URL is set directly, so the version check asks this backend.
        ApiConfig.updateBaseUrl(backend.baseUrl());
        AppUpdater.checkVersion(Robolectric.buildActivity(AppCompatActivity.class).setup().get());
        // With no dialog, await returns false only after its 5 s limit, so the tests that expect
        // nothing each take that long.
        return await(() -> ShadowDialog.getLatestDialog() != null);
    }

    @After
    public void tearDown() {
        // The backend is created inside dialogShownFor, which every test calls.
        backend.stop();
    }

    @Test
    public void aNewerMinimumShowsABlockingUpdateDialog() throws Exception {
        // A minimum of 2 is above the installed 1, so the dialog must show.
        assertTrue(dialogShownFor(2));
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Update Required",
                ((TextView) dialog.findViewById(androidx.appcompat.R.id.alertTitle)).getText().toString());
        assertEquals("Update Now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        // The dialog cannot be cancelled, so it blocks the app until the user updates.
        assertFalse(shadowOf(dialog).isCancelable());
    }

    @Test
    public void anEqualMinimumShowsNothing() throws Exception {
        // Equal versions, 1 and 1, show no dialog.
        assertFalse(dialogShownFor(1));
    }

    @Test
    public void anUnsuccessfulAnswerShowsNothing() throws Exception {
        // A success=false answer shows no dialog.
        assertFalse(dialogShownFor(null));
    }
}
