/*
 * Checks under Robolectric that MainActivity, once created, started and resumed, has loaded its
 * launch page into the Cordova web view.
 */
package com.brirovo.kiddopia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherLoadsTheLaunchPageOfConfigXml() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // CordovaActivity gives its web view the id 100.
        String page = shadowOf((WebView) activity.findViewById(100)).getLastLoadedUrl();
        System.out.println("MainActivity loaded " + page);
        // The shadow records only the last url loaded, so this fails if anything is loaded after
        // the launch page.
        assertEquals("https://localhost/index.html", page);
    }
}
