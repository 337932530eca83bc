/*
 * Measures the view inside an exact 1000x1000 spec and checks that one side shrinks to keep the
 * set ratio, with padding left out of it.
 */
package com.serenegiant.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.view.View.MeasureSpec;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AspectRatioSurfaceViewTest
{
    private final AspectRatioSurfaceView view = new AspectRatioSurfaceView(RuntimeEnvironment.getApplication());

    /**
     * Both specs are EXACTLY 1000, so the result shows which side the view shortened.
     */
    private String measure() {
        int spec = MeasureSpec.makeMeasureSpec(1000, MeasureSpec.EXACTLY);
        view.measure(spec, spec);
        return view.getMeasuredWidth() + "x" + view.getMeasuredHeight();
    }

    @Test
    public void contentKeepsTheRatioWithPaddingKeptOut() {
        view.setPadding(10, 10, 10, 10);
        view.setAspectRatio(16, 9);
        assertEquals(16 / 9.0, view.getAspectRatio(), 1e-9);
        // Content width 980 gives height 980/(16/9), about 551, and adding 20 of padding makes
        // 571.
        assertEquals("1000x571", measure());
        view.setAspectRatio(0.5);
        // Content height 980 at ratio 0.5 gives width 490, and adding 20 makes 510.
        assertEquals("510x1000", measure());
        view.setAspectRatio(1.005);
        // A ratio this near 1 leaves 1000x1000, not the 995 height an exact fit would give.
        assertEquals("1000x1000", measure());
    }

    @Test
    public void negativeRatioThrows() {
        assertThrows(IllegalArgumentException.class, () -> view.setAspectRatio(-1.0));
    }
}
