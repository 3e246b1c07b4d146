/*
 * Hosts each widget on a plain Activity built fresh before every test. Two tests remove the view
 * from its parent and read private animator or thread fields by reflection to see them stopped.
 * One builds a widget from an attribute set and reads its paint. The field names passed to
 * ReflectionHelpers must match the widgets' private fields.
 */
package com.sysaren.linkme.app.w.ui.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;
import android.view.ViewGroup;

import com.sysaren.linkme.app.w.R;
import com.sysaren.linkme.app.wifi.ui.widget.NetSpeedTestView;
import com.sysaren.linkme.app.wifi.ui.widget.luck.AroundCircleBall;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** Widgets that no page shows yet, each put on a page of its own. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    private Activity host;

    @Before
    public void setUp() {
        host = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @Test
    public void duckStopsItsAnimatorsWhenTakenOffThePage() {
        DuckLoadingView duck = new DuckLoadingView(host);
        host.setContentView(duck);
        duck.setState(DuckLoadingView.STATE_JUST_NEED_DUCK);
        // its first frame starts the swim, the tilt and the water
        duck.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
        assertTrue(running(duck, "moveAnimator"));

        // Removing the view detaches it from the window, the point at which the test expects all
        // three animators to have stopped.
        takeOff(duck);
        for (String animator : new String[] {"moveAnimator", "tiltAnimator", "scrollAnimator"}) {
            assertFalse(animator, running(duck, animator));
        }
    }

    @Test
    public void speedDialEndsItsThreadWhenTakenOffThePage() throws Exception {
        NetSpeedTestView dial = new NetSpeedTestView(host);
        host.setContentView(dial);
        Thread thread = ReflectionHelpers.getField(dial, "renderThread");
        assertTrue(thread.isAlive());

        takeOff(dial);
        // join waits at most 5 seconds, so a thread that never ends fails the assertion instead of
        // hanging the test.
        thread.join(5000);
        assertFalse(thread.isAlive());
    }

    @Test
    @Config(qualifiers = "xhdpi")
    public void circleIsDrawnAsThickAsItsAttributeSays() {
        AroundCircleBall ball = new AroundCircleBall(host, Robolectric.buildAttributeSet()
                .addAttribute(R.attr.circle_stroke_width, "2dp").build());
        Paint circle = ReflectionHelpers.getField(ball, "mPaint");
        assertEquals(4, circle.getStrokeWidth(), 0);
    }

    private static boolean running(View view, String animator) {
        ValueAnimator a = ReflectionHelpers.getField(view, animator);
        // An animator field that was never set counts as not running.
        return a != null && a.isRunning();
    }

    private static void takeOff(View view) {
        ((ViewGroup) view.getParent()).removeView(view);
    }
}
