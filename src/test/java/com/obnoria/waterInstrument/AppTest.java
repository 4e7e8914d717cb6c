/*
 * Checks under Robolectric that WXEntryActivity is declared exported and that it can be created
 * and set up with a window.
 */
package com.obnoria.waterInstrument;

import static org.junit.Assert.assertTrue;

import android.content.ComponentName;
import com.obnoria.waterInstrument.wxapi.WXEntryActivity;
import io.dcloud.application.DCLoudApplicationImpl;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void wxEntryActivityStartsAsAnExportedActivityOfTheApp() throws Exception {
        // The cast also checks that the application Robolectric builds is a DCLoudApplicationImpl.
        DCLoudApplicationImpl app = (DCLoudApplicationImpl) RuntimeEnvironment.getApplication();
        assertTrue(app.getPackageManager().getActivityInfo(new ComponentName(app, WXEntryActivity.class), 0).exported);
        assertTrue(Robolectric.buildActivity(WXEntryActivity.class).setup().get().getWindow() != null);
    }
}
