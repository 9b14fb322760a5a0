/*
 * Runs the launcher flow under Robolectric, from the pop-up to the home screen. The stub servers
 * start first, then the onboarding screen is polled until its flipper holds both images. Tapping
 * close must start MainActivity, whose views are then polled for the served notice text.
 */
package com.bratevio.portilloavanza;

import static com.bratevio.portilloavanza.StartApp.texts;
import static com.bratevio.portilloavanza.StartApp.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;

import com.bratevio.portilloavanza.Widgets.CustomViewFlipper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stubserver.StubServers;

/** Job 1: the launcher shows the pop-up message's images, and closing it leads to the home screen with the served notices. */
@RunWith(RobolectricTestRunner.class)
public class StartJobTest {

    @Test
    public void launcherShowsPopUpImagesThenHomeWithNotices() throws Exception {
        StubServers.start();
        OnBoarding onBoarding = Robolectric.buildActivity(OnBoarding.class).setup().get();
        CustomViewFlipper flipper = onBoarding.findViewById(R.id.viewFlipper);
        // The test fails if the two images have not arrived before the 15000 timeout.
        assertTrue(waitUntil(() -> flipper.getChildCount() == 2, 15000));
        onBoarding.findViewById(R.id.iconoCerrar).performClick();
        // Gives the intent fired by the close tap; were it null, the next line would throw.
        Intent next = shadowOf(onBoarding).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // Built from that same intent, so MainActivity gets whatever extras onboarding set.
        View root = Robolectric.buildActivity(MainActivity.class, next).setup().get().getWindow().getDecorView();
        assertTrue(waitUntil(() -> texts(root).contains("Obras en la Alameda Principal"), 10000));
        // Checked once, without polling, after the notice has already appeared.
        assertTrue(texts(root).contains("Tiempos de llegada"));
    }
}
