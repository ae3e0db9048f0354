/*
 * Builds a SlidingPanel from an attribute set and reads its private fields by reflection to check
 * the parsed duration and the loaded fade. It then calls the panel's animation listener by hand
 * and checks that the panel ends up hidden.
 */
package com.bridetix.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SlidingPanelTest {
    private static Object field(Object o, String name) throws Exception {
        // Only fields declared on SlidingPanel itself are found; a field inherited from a
        // superclass would throw NoSuchFieldException.
        Field f = SlidingPanel.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(o);
    }

    @Test
    public void readsDurationLoadsFadeAndHidesWhenAnimationEnds() throws Exception {
        AttributeSet attrs = Robolectric.buildAttributeSet()
                .addAttribute(R.attr.animationDuration, "750").build();
        SlidingPanel panel = new SlidingPanel(RuntimeEnvironment.getApplication(), attrs);
        // 750 is boxed to an Integer, so the field must hold an int; a long of 750 would not be
        // equal.
        assertEquals(750, field(panel, "duration"));
        Animation fade = (Animation) field(panel, "fadeAnimation");
        assertNotNull(fade);

        fade.setAnimationListener(panel.animationListener);
        // The end callback is called directly, without running the animation, so the test is not
        // timed.
        panel.animationListener.onAnimationEnd(fade);
        assertEquals(View.GONE, panel.getVisibility());
    }
}
