/*
 * Exercises three custom widgets directly. LrcView is given a lyric file and fed play times, and
 * the test checks which line index it picks. ConfirmDialog is shown and its buttons are clicked,
 * with the listener calls recorded in one string whose order is asserted at the end. ScaleView is
 * laid out 1000 px wide, dragged, then laid out again, and the progress it reports must stay the
 * same across the layout.
 */
package com.my.texttomp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.my.lrcview.LrcView;
import com.my.texttomp3.base.ui.ConfirmDialog;
import com.my.texttomp3.base.ui.ScaleView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** The app's own widgets: the lyric line for a play time, the dialog buttons reaching the listener, the speed scale. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    @Test
    public void lrcViewFollowsThePlayTime() throws Exception {
        File lrc = File.createTempFile("work", ".lrc");
        // The second line carries two tags, so "two" appears at both 2.5 s and 60 s, and the
        // untagged line is dropped. After sorting this gives entries 0 at 1000 ms, 1 at 2500 ms, 2
        // at 4000 ms and 3 at 60000 ms.
        Files.write(lrc.toPath(), "[00:01.00]one\n[00:02.5][01:00.00]two\nno tag\n[00:04.00]three\n"
                .getBytes(StandardCharsets.UTF_8));
        LrcView view = new LrcView(RuntimeEnvironment.getApplication(), null);
        view.setLrcPath(lrc.getPath());
        long[] times = {500, 1000, 2499, 2500, 59999, 60000};
        int[] lines = {-1, 0, 0, 1, 2, 3};
        for (int i = 0; i < times.length; i++) {
            view.updateTime(times[i]);
            assertEquals("line at " + times[i] + " ms", lines[i], view.getCurrentLine());
        }
        view.endSeek();
        view.updateTime(1500);
        assertEquals(0, view.getCurrentLine());
    }

    @Test
    public void confirmDialogButtonsReachTheListener() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Each button click appends one word, so the final string records both which callbacks ran
        // and their order.
        final StringBuilder calls = new StringBuilder();
        ConfirmDialog.ConfirmListener listener = new ConfirmDialog.ConfirmListener() {
            @Override
            public void onConfirm() {
                calls.append("confirm ");
            }

            @Override
            public void onCancel() {
                calls.append("cancel ");
            }
        };
        ConfirmDialog dialog = new ConfirmDialog(activity, listener);
        dialog.show("Upload failed", "Cancel", "OK");
        dialog.findViewById(R.id.confirm_dialog_ok).performClick();
        // OK must also close the dialog, not just call the listener.
        assertFalse(dialog.isShowing());
        dialog.show("Upload failed", "Cancel", "OK");
        // The same dialog is shown again, so a second show after a close must work and route
        // Cancel to onCancel.
        dialog.findViewById(R.id.confirm_dialog_cancel).performClick();
        // An alert's only button confirms (SplashActivity exits on it).
        ConfirmDialog alert = new ConfirmDialog(activity, listener);
        alert.setSingleButton(true);
        alert.show("Permission denied", "I know");
        assertEquals(View.GONE, alert.findViewById(R.id.confirm_dialog_cancel).getVisibility());
        alert.findViewById(R.id.confirm_dialog_ok).performClick();
        // The expected string is confirm from OK, cancel from Cancel, and confirm from the alert's
        // only button.
        assertEquals("confirm cancel confirm ", calls.toString());
    }

    // The speed scale.

    @Test
    public void speedScaleKeepsTheDraggedThumbThroughALayout() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ScaleView scale = new ScaleView(activity, null);
        activity.setContentView(scale, new ViewGroup.LayoutParams(1000, 200));
        // Running the looper lets the layout pass give the view its 1000 px width before any touch
        // arrives.
        shadowOf(Looper.getMainLooper()).idle();
        float[] progress = new float[1];
        scale.setProgressListener(p -> progress[0] = p);
        // Every event uses the same timestamps because only the x position matters to the scale.
        long t = SystemClock.uptimeMillis();
        for (int action : new int[] {MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE, MotionEvent.ACTION_UP}) {
            scale.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 760, 100, 0));
        }
        // With the view 1000 px wide, a drag released at x 760 reports 75.
        assertEquals(75, progress[0], 0);
        scale.requestLayout();
        shadowOf(Looper.getMainLooper()).idle();
        scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 760, 100, 0));
        scale.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 760, 100, 0));
        // After a new layout pass, a tap at the same x must still report 75, so layout must not
        // move the thumb or change how x maps to progress.
        assertEquals(75, progress[0], 0);
    }
}
