/*
 * Opens ReportOrderErrorAct for one order, presses its report button, and checks that a notice
 * dialog shows and that the dialog's button closes the screen.
 */
package com.dalsalix.messenger.educationPayment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Reporting a failed payment from the order's trouble menu. */
@RunWith(RobolectricTestRunner.class)
public class ReportOrderErrorActTest {

    @Test
    public void reportingTheErrorConfirmsAndClosesTheScreen() {
        // The error info extra is an empty string; the student id and order number are plain text
        // extras.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ReportOrderErrorAct.class)
                .putExtra("order_number", "NO-7")
                .putExtra("order_studentid", "55")
                .putExtra("order_error_info", "");
        Activity activity = Robolectric.buildActivity(ReportOrderErrorAct.class, intent).setup().get();

        activity.findViewById(R.id.btn_report_order_error).performClick();

        // getLatestDialog returns the most recently shown dialog, so it has to be read after the
        // report click and before anything else shows another dialog.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("提示", ((TextView) dialog.findViewById(R.id.tv_order_dialog_title)).getText().toString());
        // The dialog's button is expected to end the report screen, which Robolectric reports as
        // isFinishing rather than as a destroyed activity.
        dialog.findViewById(R.id.tv_order_dialog_btn).performClick();
        assertTrue(activity.isFinishing());
    }
}
