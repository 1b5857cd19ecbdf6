package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

/**
 * The lottery of a live class: while it is drawn (no name yet) the fruit machine turns; once the
 * winner's name comes, the name is shown instead.
 */
public class ErrorDialog extends Dialog implements View.OnClickListener {

    public ErrorDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.Layouts.rt_dialog_lottery);
        findViewById(AppResources.Ids.iv_lottery_close).setOnClickListener(this);
    }

    public void showError(int lotteryId, String name) {
        // show runs first, so onCreate has set the content view before the findViewById calls
        // below. Before that, they would return null.
        if (!isShowing()) {
            show();
        }
        // A null or empty name means the draw is still running.
        boolean drawing = TextUtils.isEmpty(name);
        findViewById(AppResources.Ids.rl_lottery).setVisibility(drawing ? View.VISIBLE : View.GONE);
        TextView winnerText = (TextView) findViewById(AppResources.Ids.tv_lottery_onemember);
        winnerText.setVisibility(drawing ? View.GONE : View.VISIBLE);
        winnerText.setText(name);
    }

    @Override
    public void onClick(View v) {
        // The close icon is the only view that has this listener.
        dismiss();
    }
}
