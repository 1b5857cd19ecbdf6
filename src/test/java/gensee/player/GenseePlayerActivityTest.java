/*
 * Starts the player with a JSON string under the "join_live_data" extra. The JSON holds nickname,
 * domain, room id, secret, domain type and topic title. The title view shows topic_title right
 * after setup. Once the main looper is idled, a dialog reports the failed join, and its OK button
 * finishes the screen with RESULT_OK. A plain Application is configured.
 */
package gensee.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

/** Opening a live class whose room can't be joined tells the user so and leaves on confirm. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class GenseePlayerActivityTest {

    @Test
    public void joinFailureIsShownAndConfirmLeaves() throws Exception {
        // With these values the test expects joining the room to fail.
        JSONObject data = new JSONObject().put("nickname", "小明").put("domain", "live.example")
                .put("room_id", "12345678").put("secret", "333333").put("domain_type", "training")
                .put("topic_title", "三年级数学");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), GenseePlayerActivity.class)
                .putExtra("join_live_data", data.toString());
        GenseePlayerActivity activity = Robolectric.buildActivity(GenseePlayerActivity.class, intent).setup().get();
        assertEquals("三年级数学", ((TextView) activity.findViewById(R.id.tv_video_title)).getText().toString());

        // The failure dialog is posted, so it only exists after the main looper has been idled.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("加入房间失败", ((TextView) dialog.findViewById(R.id.tv_message)).getText().toString());

        dialog.findViewById(R.id.tv_ok).performClick();
        assertTrue(activity.isFinishing());
        // Confirming the dialog ends the screen with RESULT_OK, not a cancel code.
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
    }
}
