/*
 * Shows the current user's avatar, nickname and a personal QR code whose content is fetched from
 * the server, and saves a cropped screenshot of the screen to external storage. Each onStart reads
 * cached user info and passes it to showUserInfo, which fills the header, arms a 10-second timeout
 * (message 1) and runs fetchQrTask on the shared thread pool. The task signs its request and posts
 * either message 2, carrying the returned data string, or message 3 on any failure. The
 * main-thread handler dismisses loadingDialog and switches between the QR layout and one of two
 * error states. createQrCode renders the string with the launcher icon in the centre, and a
 * non-null qrBitmap is what allows saving.
 */
package com.dalsalix.messenger.ui.personal;

import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.base.view.QRCodeCaptureActivity2;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.BarcodeFormat;
import unnamed.DialogHelper;
import unnamed.DisplayOptions;
import com.google.zxing.EncodeHintType;
import unnamed.ImageLoader;
import com.google.zxing.qrcode.QRCodeWriter;
import unnamed.StringUtil;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.FileUtils2;
import unnamed.HttpUtils;
import unnamed.ContactUtils;
import unnamed.ViewUtils;
import unnamed.ClientSession;

public class PersonalQRcodeAct extends BaseAct implements View.OnClickListener {
    private TitleBarLayout titleBar;
    private Dialog dialog;
    private ImageView photoView;
    private TextView userNameView;
    private ImageView qrImageView;
    /**
     * Last rendered code with logo; stays null until a fetch succeeds, and becomes null again if
     * addLogo fails, which turns saving into a silent no-op.
     */
    private Bitmap qrBitmap;
    /** 二维码布局 */
    private LinearLayout qrLayout;
    /** 二维码错误提示布局 */
    private LinearLayout errorLayout;
    private ImageView noNetworkIcon;
    private ImageView refreshIcon;
    private TextView errorPromptView;
    private TextView errorPrompt1View;
    private TextView errorPrompt2View;
    private Dialog loadingDialog;
    /**
     * Message codes: 1 is the timeout (refresh icon and one prompt), 2 is success with msg.obj
     * holding the code content, 3 is a network or server error (no-network icon and two prompts).
     * All view changes happen here so the background task never touches views.
     */
    Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    qrLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    noNetworkIcon.setVisibility(View.GONE);
                    refreshIcon.setVisibility(View.VISIBLE);
                    errorPromptView.setVisibility(View.VISIBLE);
                    errorPrompt1View.setVisibility(View.GONE);
                    errorPrompt2View.setVisibility(View.GONE);
                    break;
                case 2:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    // removeMessages drops every pending timeout, including the ones queued by
                    // onCreate and showUserInfo, so a timeout cannot replace a result that has
                    // already arrived.
                    removeMessages(1);
                    String content = (String) msg.obj;
                    createQrCode(content);
                    qrLayout.setVisibility(View.VISIBLE);
                    errorLayout.setVisibility(View.GONE);
                    break;
                case 3:
                    if (loadingDialog != null)
                        loadingDialog.dismiss();
                    removeMessages(1);
                    qrLayout.setVisibility(View.GONE);
                    errorLayout.setVisibility(View.VISIBLE);
                    noNetworkIcon.setVisibility(View.VISIBLE);
                    refreshIcon.setVisibility(View.GONE);
                    errorPromptView.setVisibility(View.GONE);
                    errorPrompt1View.setVisibility(View.VISIBLE);
                    errorPrompt2View.setVisibility(View.VISIBLE);
                    break;
            }
        }
    };
    /**
     * Runs on ApplicationC.threadPool and reports back only through handler messages.
     */
    Runnable fetchQrTask = new Runnable() {

        @Override
        public void run() {
            String token = ClientSession.rootNode.currentUser.getStoredXsid();
            Map<String, String> params = new HashMap<String, String>();
            String timeStamp = String.valueOf(System.currentTimeMillis());
            String userJID = ClientSession.rootNode.currentUser.userBuilder.getJid();
            params.put("xsid", token);
            params.put("userJid", userJID);
            params.put("groupJid", "");
            params.put("timeStamp", timeStamp);

            // The sign input lists the keys in alphabetical order, each followed by its value
            // (groupJid is empty, so only its name), then a fixed suffix, and is hashed with
            // SHA-1. For example, timeStamp 1000, userJid "a" and xsid "t" give
            // "groupJidtimeStamp1000userJidaxsidt" plus the suffix. Changing a parameter value or
            // the order here without matching the server breaks the signature.
            StringBuffer sb = new StringBuffer();
            sb.append("groupJid").append("timeStamp" + timeStamp).append("userJid" + userJID).append("xsid" + token).append("YOUR_SIGN_SECRET");
            String sign = StringUtil.hash(sb.toString(), "SHA-1");
            params.put("sign", sign);
            String result = HttpUtils.getWithParams(ApiUrls.getInstance().getQrCodeExpireUrl(), params);
            // An empty body or HttpUtils.failMessage counts as a network failure (message 3).
            if (TextUtils.isEmpty(result) || result.equals(HttpUtils.failMessage)) {
                handler.sendEmptyMessage(3);
                return;
            }
            try {
                JSONObject j = new JSONObject(result);
                // Only errorCode 0 is success. A missing errorCode or data field throws into the
                // catch below and also ends in message 3.
                int errorCode = j.getInt("errorCode");
                if (errorCode == 0) {
                    Message msg = new Message();
                    msg.what = 2;
                    msg.obj = j.getString("data");
                    handler.sendMessage(msg);
                } else {
                    handler.sendEmptyMessage(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(3);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_personal_qrcode);
        // Must come before the listeners below, because titleBar is assigned here.
        initViews();
        titleBar.setOnBackClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
        titleBar.setOnRightTextClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // A toast appears only on success. Storage and IO errors show their own toast
                // inside saveQrCode, and a missing qrBitmap returns false with no message.
                boolean saveDone = saveQrCode();
                if (saveDone) {
                    ToastAlone.showToast(PersonalQRcodeAct.this, "保存成功");
                }
            }
        });
        initViews();
        refreshIcon.setOnClickListener(this);
        // Stays up until the handler dismisses it for any of its three messages.
        loadingDialog = DialogHelper.createLoadingDialog(this, "正在生成二维码");
        loadingDialog.show();
        // A second timeout is armed in showUserInfo during onStart. Both are cleared together by
        // removeMessages(1).
        handler.sendEmptyMessageDelayed(1, 10 * 1000);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The cached value, possibly null, is shown immediately. fetchUserInfoAsync is only
        // triggered here, so the header uses whatever the cache held at this moment. Because this
        // runs on every onStart, the QR code is fetched again each time the screen becomes
        // visible.
        UserInfo2 info = UserInfoCache.getInstance().getUserInfo(ClientSession.rootNode.currentUser.userBuilder.getJid());
        UserInfoCache.getInstance().fetchUserInfoAsync(ClientSession.rootNode.currentUser.userBuilder.getJid());
        showUserInfo(info);
    }

    private void initViews() {
        titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
        photoView = (ImageView) findViewById(R.id.qrcode_iv_photo);
        userNameView = (TextView) findViewById(R.id.qrcode_user_name);
        qrImageView = (ImageView) findViewById(R.id.qrcode_iv_my);
        qrLayout = (LinearLayout) findViewById(R.id.ll_my_qrcode);
        errorLayout = (LinearLayout) findViewById(R.id.ll_error_qrcode);
        noNetworkIcon = (ImageView) findViewById(R.id.iv_no_network_error);
        refreshIcon = (ImageView) findViewById(R.id.iv_refresh_error);
        errorPromptView = (TextView) findViewById(R.id.tv_error_prompt);
        errorPrompt1View = (TextView) findViewById(R.id.tv_error_prompt_1);
        errorPrompt2View = (TextView) findViewById(R.id.tv_error_prompt_2);
    }

    private void showUserInfo(UserInfo2 user) {
        // A null user or an empty photoUrl falls back to the default contact drawable. That
        // drawable is also shown while loading and on failure, and the avatar is requested at
        // 120x120.
        if (user == null || TextUtils.isEmpty(user.photoUrl)) {
            photoView.setImageResource(R.drawable.ic_contact_used);
        } else {
            DisplayOptions options = new DisplayOptions.Builder().showImageOnLoading(R.drawable.ic_contact_used).showImageOnFail(R.drawable.ic_contact_used).size(120, 120).build();
            ImageLoader.getInstance().displayImage(user.photoUrl, photoView, options);
        }
        if (user != null) {
            userNameView.setText(user.nickname);
        }
        // Every call arms its own timeout and starts a new fetch.
        handler.sendEmptyMessageDelayed(1, 10 * 1000);
        ApplicationC.threadPool.execute(fetchQrTask);
    }

    /** 生成二维码 */
    public void createQrCode(String content) {
        // The size is 300dp in pixels, for example 900x900 at density 3. Each matrix cell becomes
        // opaque black when set and opaque white otherwise, stored row-major: cell (x=2, y=1)
        // lands at index 1*900+2 = 902. Any exception leaves the previous image and qrBitmap in
        // place.
        try {
            Hashtable<EncodeHintType, Object> hints = new Hashtable<EncodeHintType, Object>();
            // 内容所使用字符集编码
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // 二维码四周白边大小
            hints.put(EncodeHintType.MARGIN, new Integer(3));
            int width = ViewUtils.dp2px(PersonalQRcodeAct.this, 300);
            int height = ViewUtils.dp2px(PersonalQRcodeAct.this, 300);
            BitMatrix matrix = new QRCodeWriter().encode(content, BarcodeFormat.QR_CODE, width, height, hints);
            int[] pixels = new int[width * height];
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    if (matrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0xffffffff;
                    }
                }
            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            qrBitmap = addLogo(bitmap, BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
            qrImageView.setImageBitmap(qrBitmap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns null for a missing or empty code and the code unchanged for a missing or empty logo.
     * Otherwise it draws the code at full size, then scales the canvas around its centre so the
     * logo is one fifth of the code's width. For example, a 900px code and a 192px logo give scale
     * 900/5/192 = 0.9375, so the logo is about 180px wide. The logo is placed centred in unscaled
     * coordinates, and scaling about the centre keeps it centred.
     */
    private static Bitmap addLogo(Bitmap bitmap, Bitmap logo) {
        if (bitmap == null) {
            return null;
        }
        if (logo == null) {
            return bitmap;
        }
        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();
        int logoWidth = logo.getWidth();
        int logoHeight = logo.getHeight();
        if (bitmapWidth == 0 || bitmapHeight == 0) {
            return null;
        }
        if (logoWidth == 0 || logoHeight == 0) {
            return bitmap;
        }
        float scaleFactor = bitmapWidth * 1.0f / 5 / logoWidth;
        Bitmap newBitmap = Bitmap.createBitmap(bitmapWidth, bitmapHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(newBitmap);
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.scale(scaleFactor, scaleFactor, bitmapWidth / 2, bitmapHeight / 2);
            canvas.drawBitmap(logo, (bitmapWidth - logoWidth) / 2, (bitmapHeight - logoHeight) / 2, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // A null result here reaches qrBitmap and the image view, which disables saving.
            newBitmap = null;
            e.getStackTrace();
        }

        return newBitmap;
    }

    /**
     * Crops the decor view's drawing cache across the full display width, starting statusBarHeight
     * + 50dp from the top, with height displayHeight - 50dp - contentTop. For example, display
     * 1920, status bar 72, 50dp = 150 and contentTop 72 give a crop from y=222 with height 1698,
     * ending exactly at 1920.
     */
    private Bitmap captureScreen() {
        View view = getWindow().getDecorView();
        view.buildDrawingCache();
        Rect rect = new Rect();
        view.getWindowVisibleDisplayFrame(rect);
        int statusBarHeight = rect.top;// 状态栏高度
        Display display = getWindowManager().getDefaultDisplay();
        int widths = display.getWidth();
        int heights = display.getHeight();
        // 获取content视图的顶部位置，包括了titlebar和statusbar
        View content = getWindow().findViewById(Window.ID_ANDROID_CONTENT);
        int contentTop = content.getTop();
        view.setDrawingCacheEnabled(true);
        Bitmap bmp = Bitmap.createBitmap(view.getDrawingCache(), 0, statusBarHeight + ViewUtils.dp2px(PersonalQRcodeAct.this, 50), widths,
                heights - ViewUtils.dp2px(PersonalQRcodeAct.this, 50) - contentTop);
        view.destroyDrawingCache();
        return bmp;
    }

    /**
     * Returns false when the bitmap is null, storage is unmounted or the file cannot be created.
     * IOException from createNewFile goes to the caller, while write errors are caught and also
     * return false. Any existing file is deleted first, so each save replaces the last one. After
     * writing the PNG (the quality argument does not affect PNG), a copy is inserted into
     * MediaStore and a scan broadcast is sent for the path.
     */
    public boolean saveBitmap(String filepath, Bitmap bitmap) throws IOException {
        if (bitmap != null && FileUtils2.isExternalStorageMounted()) {
            File file = new File(filepath);
            if (!file.getParentFile().exists()) {
                FileUtils2.createParentDirs(filepath);
            }
            if (file.exists()) {
                file.delete();
            }
            if (file.createNewFile()) {
                try {
                    FileOutputStream out;
                    out = new FileOutputStream(file);
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
                    out.flush();
                    out.close();
                    MediaStore.Images.Media.insertImage(getContentResolver(), bitmap, "", "");
                    sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filepath)));
                    return true;
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
        return false;
    }

    private boolean saveQrCode() {
        String state = Environment.getExternalStorageState();
        boolean isSaveQrCode = false;
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            try {
                // One file per account under /qrcode on external storage. What is saved is the
                // screen capture; qrBitmap is only checked as proof that a code was generated.
                String filename = Environment.getExternalStorageDirectory() + "/qrcode/" + ContactUtils.jidToAccount(ClientSession.rootNode.currentUser.userBuilder.getJid()) + ".jpg";
                if (qrBitmap != null) {
                    isSaveQrCode = saveBitmap(filename, captureScreen());
                }
            } catch (IOException e) {
                e.printStackTrace();
                ToastAlone.showToast("保存二维码错误");
                isSaveQrCode = false;
            }
        } else {
            ToastAlone.showToast("存储卡错误");
            isSaveQrCode = false;
        }
        return isSaveQrCode;

    }

    @Override
    public void onClick(View v) {
        // The dialog field is dismissed before any action when it is set.
        if (dialog != null) {
            dialog.dismiss();
        }
        switch (v.getId()) {
        case R.id.iv_refresh_error:
            // Refresh repeats the startup sequence: timeout, loading dialog, then a new fetch.
            handler.sendEmptyMessageDelayed(1, 10 * 1000);
            if (loadingDialog != null)
                loadingDialog.show();
            ApplicationC.threadPool.execute(fetchQrTask);
            break;
        case R.id.ll_save_qrcode:
            boolean isSaved = saveQrCode();
            if (isSaved) {
                ToastAlone.showToast(PersonalQRcodeAct.this, "保存成功");
            }
            break;
        case R.id.ll_sweep:
            // 扫描二维码
            startActivity(new Intent(this, QRCodeCaptureActivity2.class));
            break;
        default:
            break;
        }
    }
}
