/*
 * Bottom dialog for choosing between the camera and the album as a picture source. When a
 * PictureSourceListener is set, a tap on either option only reports 0 for camera or 1 for album.
 * Otherwise the dialog itself starts a camera or gallery intent for a result, using the request
 * codes given to the five-argument constructor. Every tap dismisses the dialog before anything
 * else happens.
 */
package unnamed;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

public class PictureSourceDialog extends Dialog implements android.view.View.OnClickListener {
    // marks a request code that was not given
    private int noRequestCode = -1357924681;
    /**
     * The two-argument constructor leaves both codes at noRequestCode, so without a listener the
     * option taps there only dismiss.
     */
    private int cameraRequestCode = noRequestCode;
    private int albumRequestCode = noRequestCode;
    private Context context;
    /**
     * Optional. When null, the camera intent carries no EXTRA_OUTPUT.
     */
    private Uri outputUri;
    private PictureSourceListener listener = null;


    public PictureSourceDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }


    public PictureSourceDialog(Context context, int theme, Uri outputUri, int cameraRequestCode, int albumRequestCode) {
        super(context, theme);
        this.context = context;
        this.outputUri = outputUri;
        this.cameraRequestCode = cameraRequestCode;
        this.albumRequestCode = albumRequestCode;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.dialog_choose_picture_type);

        findViewById(ResourceIds.IdRes.photograph).setOnClickListener(this);
        findViewById(ResourceIds.IdRes.mobile_phone_album).setOnClickListener(this);
        findViewById(ResourceIds.IdRes.cancel_btn).setOnClickListener(this);
        findViewById(ResourceIds.IdRes.Relayout_dialog_choose_picture).setOnClickListener(this);

        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width and height are both set to fill the screen. setCancelable and
        // setCanceledOnTouchOutside below let the back key and outside taps close the dialog.
        lp.width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        lp.height = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        setCancelable(true);
        setCanceledOnTouchOutside(true);
    }

    public interface PictureSourceListener {
        void onSourceChosen(int choice);
    }

    public void setListener(PictureSourceListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == ResourceIds.IdRes.photograph) {
            dismiss();

            // A listener takes precedence, so the intent branch runs only when no listener is set.
            if (listener != null) {
                listener.onSourceChosen(0);
            } else if (cameraRequestCode != noRequestCode) {
                try {
                    // Starting the intent needs the context to be an Activity. A failed cast or
                    // launch is caught and printed, and the dialog is already gone by then.
                    Intent cameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
                    if (outputUri != null) {
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, outputUri);
                    }

                    ((Activity) this.context).startActivityForResult(cameraIntent, cameraRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } else if (i == ResourceIds.IdRes.mobile_phone_album) {
            dismiss();

            if (listener != null) {
                listener.onSourceChosen(1);
            } else if (albumRequestCode != noRequestCode) {
                try {
                    Intent albumIntent;
                    if (Build.VERSION.SDK_INT < 19) {
                        albumIntent = new Intent(Intent.ACTION_GET_CONTENT);
                        albumIntent.setType("image/*");
                    } else {
                        albumIntent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
                    }

                    ((Activity) this.context).startActivityForResult(albumIntent, albumRequestCode);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }


        } else if (i == ResourceIds.IdRes.Relayout_dialog_choose_picture) {
            // Relayout_dialog_choose_picture and cancel_btn dismiss without reporting anything.
            dismiss();

        } else if (i == ResourceIds.IdRes.cancel_btn) {
            dismiss();

        }
    }

}
