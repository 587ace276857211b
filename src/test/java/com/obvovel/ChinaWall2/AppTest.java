/*
 * Checks that starting the application alone, with no activity built, shows exactly two long
 * toasts, the latest of them with non-empty text.
 */
package com.obvovel.ChinaWall2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.widget.Toast;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AppTest {
    @Test
    public void appStartShowsItsTextAsTwoLongToasts() {
        List<Toast> toasts = shadowOf(RuntimeEnvironment.getApplication()).getShownToasts();
        assertEquals(2, toasts.size());
        assertEquals(Toast.LENGTH_LONG, toasts.get(0).getDuration());
        assertEquals(Toast.LENGTH_LONG, toasts.get(1).getDuration());
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }
}
