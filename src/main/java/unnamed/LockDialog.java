/*
 * Asks the user to take over paying an order, keeping the pay button locked until orderTime.
 * onCreate turns orderTime into remainingSeconds; if that is within countdownSeconds, it disables
 * the button and sends the first message to countdownHandler. Each handled message lowers the
 * count by one, then either schedules the next message a second later or unlocks the button with
 * changeButtonText and a yellow background. The unlocked button reports through UnlockListener,
 * and the other button cancels the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.educationPayment.OrderProfileAct;

/**
 * Shows a countdown that keeps the pay button disabled until orderTime, then enables it; with
 * more than countdownSeconds left the button is enabled at once.
 */
public class LockDialog extends Dialog {

    /**
     * May stay null, in which case a tap on the unlocked pay button does nothing.
     */
    private UnlockListener listener;
    /**
     * Epoch milliseconds, compared with System.currentTimeMillis; 0 means no wait.
     */
    long orderTime;
    int countdownSeconds = 600;
    TextView messageView;
    long remainingSeconds;
    Button payButton;
    String message = "\u6b64\u8ba2\u5355\u6709\u53e6\u4e00\u4f4d\u5bb6\u957f\u6b63\u5728\u5c1d\u8bd5\u8fdb\u884c\u652f\u4ed8\u3002\u4e3a\u907f\u514d\u91cd\u590d\u7f34\u8d39\uff0c\u5bfc\u81f4\u8d44\u91d1\u635f\u5931\uff0c\u8bf7\u786e\u8ba4\u662f\u5426\u6362\u7531\u60a8\u8fdb\u884c\u652f\u4ed8\u3002";
    String changeButtonText = "\u6362\u6211\u652f\u4ed8";
    public LockDialog(Context context, int themeResId, long orderTime) {
        super(context , themeResId);
        this.orderTime = orderTime;
    }
    /**
     * Does the same as the other constructor, then replaces the default message and button texts.
     */
    public LockDialog(OrderProfileAct context, int themeResId, long time, String msg, String btnText) {
       this(context, themeResId,   time);
       message = msg;
       changeButtonText = btnText;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_order_lock);
        // An orderTime of 0 gives 0 seconds, so the button starts disabled and the first tick,
        // which lowers the count to -1, unlocks it.
        if (this.orderTime == 0)
            remainingSeconds = 0;
        else {
            Log.e("currentTime:", "" + System.currentTimeMillis());
            // The time left until orderTime, e.g. an orderTime 10000 ms ahead counts down from 9
            // or 10.
            remainingSeconds = (this.orderTime - System.currentTimeMillis()) / 1000;
        }
        messageView = (TextView) findViewById(R.id.tv_order_dialog_message);
        messageView.setText(message);
        payButton = (Button) findViewById(R.id.orderUnlockPay);
        payButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onUnlock();
            }
        });
        if (remainingSeconds <= countdownSeconds) {
            String time = formatDuration(remainingSeconds);
            payButton.setText(time + "\u540e\u53ef\u66f4\u6362\u652f\u4ed8\u8005");
            payButton.setEnabled(false);
            // The first tick is sent right away, so the first label is at once replaced by one
            // showing a second less.
            countdownHandler.obtainMessage(222).sendToTarget();
        } else {
            payButton.setText(changeButtonText);
            payButton.setBackgroundResource(R.drawable.bg_yellow);
            payButton.setEnabled(true);
        }

        findViewById(R.id.orderUnlockWaive).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                cancel();
            }
        });
        // Makes the window MATCH_PARENT wide.
        getWindow().getAttributes().width = ViewGroup.LayoutParams.MATCH_PARENT;

    }

    public void setListener(UnlockListener listener) {
        this.listener = listener;
    }

    public interface UnlockListener {
        void onUnlock();
    }

    /**
     * Values up to 60, negatives included, print as seconds alone, so 60 stays 60 seconds. Above
     * that, 125 splits into 2 minutes and 5 seconds, each number followed by its unit text.
     */
    String formatDuration(long duration) {
        if (duration == 0)
            return "0\u79d2";
        else if (duration <= 60)
            return duration + "\u79d2";
        else {
            long minute = duration / 60;
            long second = duration % 60;
            return minute + "\u5206\u949f" + second + "\u79d2";

        }



    }

    // ticks once per second until the pay button is unlocked
    Handler countdownHandler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            switch (msg.what){
                case 222:
                        // Each tick lowers the count first. While it stays above zero, the label
                        // is redrawn and the next tick is posted 1000 ms later; at zero or below,
                        // the button unlocks.
                        remainingSeconds--;
                        if (remainingSeconds > 0){
                            String time = formatDuration(remainingSeconds);
                            payButton.setText(time + "\u540e\u53ef\u66f4\u6362\u652f\u4ed8\u8005");
                            countdownHandler.postDelayed(new Runnable() {
                                @Override
                                public void run() {
                                    countdownHandler.obtainMessage(222).sendToTarget();
                                }
                            },1000);
                        }else{
                            payButton.setText(changeButtonText+"");
                            payButton.setBackgroundResource(R.drawable.bg_yellow);
                            payButton.setEnabled(true);
                        }
                    break;
            }
        }
    };
}
