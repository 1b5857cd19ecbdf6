/*
 * Shows a roll-call prompt over a live-class player. showStatus records which roll call is open
 * and shows the dialog, and the sign button acknowledges that id through the player, then
 * dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import com.gensee.player.Player;

/**
 * The teacher's roll call in a live class: the sign-in button answers it and closes the dialog.
 */
public class StatusDialog extends Dialog implements View.OnClickListener {
    private Player player;
    private int rollcallId;

    public StatusDialog(Context context, Player player, int theme) {
        super(context, theme);
        this.player = player;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.rt_dialog_rollcall);
        // A touch outside does not close it; only the button, or a cancel, ends the prompt.
        setCanceledOnTouchOutside(false);
        findViewById(AppResources.Ids.btn_rt_sign).setOnClickListener(this);
    }

    public void showStatus(int rollcallId) {
        // Set before show(): onClick acknowledges the stored id, which is 0 if showStatus was
        // never called.
        this.rollcallId = rollcallId;
        show();
    }

    @Override
    public void onClick(View v) {
        player.rollcallAck(rollcallId);
        dismiss();
    }
}
