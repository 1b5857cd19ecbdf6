package com.dalsalix.messenger.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import stubserver.StubServers;

/**
 * Starts the app as a person would, with Robolectric as the host: starts the stub servers, launches
 * the manifest's launcher activity (the application, ApplicationC, is created first), follows each
 * activity a screen starts, saves a screenshot of every screen to target/screens/ and prints its
 * visible texts. Not a test: it runs only with the start profile (README, Start).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-mdpi")
public class StartApp {

    /**
     * Caps the walk so a loop of screens ends after eight.
     */
    private static final int MAX_SCREENS = 8;
    /** How long a screen is given (app time) to open the next one. */
    private static final long WAIT_MILLIS = 6000;
    /** The text of the button a person taps to leave a screen that waits for them. */
    private static final String TAP_TEXT = "立即体验";

    @Test
    public void start() throws Exception {
        // The app's servers, on 127.0.0.1 (-DbuildType=local points the app at them).
        StubServers.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("[start] application: " + app.getClass().getName());
        File dir = new File("target/screens");
        dir.mkdirs();

        Intent intent = launcherIntent(app);
        // Stops when a screen opens nothing or the cap is reached.
        for (int n = 1; intent != null && n <= MAX_SCREENS; n++) {
            Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                    .asSubclass(Activity.class);
            // setup() takes the activity through create, start, postCreate, resume and visible
            // before the screenshot.
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            Activity activity = controller.get();
            // %02d keeps the files in order, for example "03-" followed by the class name.
            shoot(activity, new File(dir, String.format("%02d-%s.png", n, type.getSimpleName())));
            intent = awaitNextActivity(activity);
            // A screen that waits for the person (the first-run guide) gets its "立即体验" (start now) tapped.
            View finish = intent == null ? findText(activity.getWindow().getDecorView(), TAP_TEXT) : null;
            if (finish != null) {
                System.out.println("[start] taps \"" + TAP_TEXT + "\"");
                finish.performClick();
                intent = awaitNextActivity(activity);
            }
            // The sign-in screen, given -Dstart.account and -Dstart.password: types them and signs in.
            View account = activity.findViewById(R.id.login_username_et);
            // Skipped when an earlier step already found the next screen or no account property
            // was given.
            if (intent == null && account != null && System.getProperty("start.account") != null) {
                System.out.println("[start] signs in as " + System.getProperty("start.account"));
                ((EditText) account).setText(System.getProperty("start.account"));
                ((EditText) activity.findViewById(R.id.login_pwd_et)).setText(System.getProperty("start.password"));
                activity.findViewById(R.id.login_but).performClick();
                intent = awaitNextActivity(activity);
            }
        }
    }

    /** The visible, clickable view showing text, or null. */
    private static View findText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        // contentEquals compares the characters, so styled text with the same characters also
        // matches.
        if (view instanceof TextView && view.isClickable() && text.contentEquals(((TextView) view).getText())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findText(group.getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static Intent launcherIntent(Application app) {
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app.getPackageName());
        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(main, 0);
        // Takes the first launcher activity; get(0) throws if the package declares none.
        String name = found.get(0).activityInfo.name;
        return new Intent(main).setClassName(app, name);
    }

    /**
     * Lets the screen's timers and worker threads run, and returns the next activity it starts, or
     * null when it starts none.
     */
    private static Intent awaitNextActivity(Activity activity) throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Polls in 100 ms steps of app time up to WAIT_MILLIS: for 6000 ms that is 61 checks.
        for (long waited = 0; waited <= WAIT_MILLIS; waited += 100) {
            // Starts made by the activity are checked first, then those made through the
            // application context.
            Intent next = shadowOf(activity).getNextStartedActivity();
            if (next == null) {
                next = shadowOf(app).getNextStartedActivity();
            }
            if (next != null) {
                if (next.getComponent() == null) {
                    // An implicit intent gets its component resolved so the loop can load the
                    // class.
                    next.setComponent(next.resolveActivity(app.getPackageManager()));
                }
                System.out.println("[start] " + activity.getClass().getSimpleName() + " starts "
                        + next.getComponent().getClassName());
                return next;
            }
            // The real sleep lets worker threads progress before the looper's clock advances 100
            // ms.
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        System.out.println("[start] " + activity.getClass().getSimpleName() + " stays"
                + (activity.isFinishing() ? " (finishing)" : ""));
        return null;
    }

    private static void shoot(Activity activity, File file) throws Exception {
        View decor = activity.getWindow().getDecorView();
        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        // Measured and laid out by hand at the configured screen, 360x640 px at mdpi, so draw has
        // sizes to use.
        decor.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
        decor.layout(0, 0, dm.widthPixels, dm.heightPixels);
        Bitmap bitmap = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream(file)) {
            // PNG is lossless, so the quality value has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("[start] screen " + activity.getClass().getName() + " -> " + file.getPath());
        printTexts(decor, "    ");
    }

    private static void printTexts(View view, String indent) {
        // A hidden view's whole subtree is skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            if (text.getText().length() > 0) {
                System.out.println(indent + text.getText());
            } else if (text.getHint() != null && text.getHint().length() > 0) {
                System.out.println(indent + "(" + text.getHint() + ")");
            }
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                printTexts(group.getChildAt(i), indent);
            }
        }
    }
}
