/*
 * Turns a press-and-hold into recording events. A down press starts a background thread that
 * counts ticks every tickInterval ms and posts each one to a Handler, which reports the count
 * through onTick; up or cancel clears the volatile running flag to end the loop. tickInterval is
 * chosen so the count reaches half the screen width after about maxDuration. Vertical drag sets
 * cancelling, and the time held decides whether release reports a short press, a send or an
 * unsend.
 */
package com.dalsalix.messenger.message.sendpanel.video;

import android.content.Context;
import android.graphics.Point;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.WindowManager;
import android.widget.ImageButton;

public class RecordVideoButton extends ImageButton {
    /**
     * Set when the finger is more than 500 px above the start and cleared below 300 px; between
     * the two, the state is left as it was.
     */
    private boolean cancelling = false;
    private long pressStartTime;
    private float startRawY;
    /**
     * Milliseconds: presses under 1500 are short, and 8000 is the upper limit.
     */
    private final long minDuration = 1500;
    private final long maxDuration = 8000;

    private Handler handler;
    /**
     * volatile because the UI thread writes it and the tick thread reads it in its loop.
     */
    private volatile boolean running = true;
    private long tickInterval;
    /**
     * Counts ticks, not seconds; the tick thread resets it to 0 when it starts.
     */
    private int elapsedSeconds;

    private OnPressListener pressListener;

    public RecordVideoButton(Context context) {
        super(context);
        // With a screen width of 1080 this gives 8000 / 540 = 14 ms (integer division), so 540
        // ticks take about 7560 ms plus scheduling delay.
        tickInterval = maxDuration / (getScreenSize().x / 2);
        // Bound to the constructing thread's looper, so onTick runs on that thread; message 0 is
        // the tick.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0 : {
                        if (pressListener != null) {
                            pressListener.onTick(elapsedSeconds);
                        }
                        break;
                    }
                }
                return false;
            }
        });
    }

    public RecordVideoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Same tick handler as the other constructors.
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0 : {
                        if (pressListener != null) {
                            pressListener.onTick(elapsedSeconds);
                        }
                        break;
                    }
                }
                return false;
            }
        });
        tickInterval = maxDuration / (getScreenSize().x / 2);
    }

    public RecordVideoButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        tickInterval = maxDuration / (getScreenSize().x / 2);
        handler = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                switch (msg.what) {
                    case 0 : {
                        if (pressListener != null) {
                            pressListener.onTick(elapsedSeconds);
                        }
                        break;
                    }
                }
                return false;
            }
        });
    }

    public void stopRunning() {
        running = false;
    }

    public void setOnPressListener(OnPressListener onPressListener) {
        this.pressListener = onPressListener;
    }

    private Point getScreenSize() {
        Display display = ((WindowManager)this.getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);
        return size;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN : {
                // Raw screen coordinates keep the drag distance independent of the button's own
                // position.
                startRawY = event.getRawY();
                pressStartTime = System.currentTimeMillis();
                cancelling = false;
                setSelected(true);
                running = true;
                // Each down press starts a new tick thread.
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        elapsedSeconds = 0;
                        while (running) {
                            try {
                                elapsedSeconds++;
                                // The count is read when the message is handled, so onTick can see
                                // a value a little past the one at posting.
                                handler.obtainMessage(0).sendToTarget();
                                Thread.sleep(tickInterval);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }).start();
                if (pressListener != null) {
                    pressListener.onPressDown();
                }
                break;
            }
            case MotionEvent.ACTION_UP : {
                running = false;
                setSelected(false);
                // Held 1000 ms gives onShortPress; 5000 ms gives onRelease(5), or onUnSend if
                // cancelling; beyond 8000 ms no listener method is called.
                if (System.currentTimeMillis() - pressStartTime < minDuration) {
                    if (pressListener != null) {
                        pressListener.onShortPress();
                    }
                } else if (System.currentTimeMillis() - pressStartTime > maxDuration) {
                    if (pressListener != null) {
                    }
                } else {
                    if (!cancelling) {
                        if (pressListener != null) {
                            // Whole seconds, truncated: 5300 ms becomes 5.
                            pressListener.onRelease((System.currentTimeMillis() - pressStartTime) / 1000);
                        }
                    } else if (cancelling) {
                        if (pressListener != null) {
                            pressListener.onUnSend();
                        }
                    }
                }
                break;
            }
            case MotionEvent.ACTION_MOVE : {
                float currentRawY = event.getRawY();
                // Positive when the finger moves up, since screen y grows downward.
                float yMoved = startRawY - currentRawY;
                if (yMoved > 500) {
                    cancelling = true;
                    if (pressListener != null) {
                        pressListener.onDragUp();
                    }
                } else if (yMoved < 300) {
                    cancelling = false;
                    if (pressListener != null) {
                        pressListener.onDragBack();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL : {
                // A cancelled gesture counts as an unsend whatever the duration.
                running = false;
                setSelected(false);
                if (pressListener != null) {
                    pressListener.onUnSend();
                }
                break;
            }
        }
        // For a clickable ImageButton the superclass returns true, which keeps MOVE and UP events
        // arriving after DOWN.
        return super.onTouchEvent(event);
    }

    /**
     * Typical order: onPressDown, onTick calls with drag callbacks in between, then onShortPress,
     * onRelease or onUnSend.
     */
    public interface OnPressListener {
        void onShortPress();
        void onPressDown();
        void onTick(int length);
        void onRelease(long pressTime);
        void onUnSend();
        void onDragBack();
        void onDragUp();
    }
}
