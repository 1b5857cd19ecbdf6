/*
 * Shows a group's name, avatar and a QR code that encodes a join link for the group, and lets the
 * user save a screenshot of that screen to external storage. onCreate reads the group fields from
 * the launching Intent, builds the link from the group JID and hands it to generateQr. generateQr
 * encodes a black-and-white bitmap and has overlayLogo stamp the app logo in its centre. The
 * result is kept in qrBitmap, and saveGroupQr proceeds only once that field is non-null, then
 * captures the window with captureScreen and writes it through saveBitmap.
 */
package com.dalsalix.messenger.ui.group;
import unnamed.ContactUtils;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.Display;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dalsalix.messenger.widget.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Hashtable;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import unnamed.ClientSession;
import unnamed.ViewUtils;
import unnamed.DisplayOptions;
import com.google.zxing.EncodeHintType;
import unnamed.FileUtils2;
import unnamed.ImageLoader;
import unnamed.Logger2;
import com.google.zxing.MultiFormatWriter;
import unnamed.ResourceIds;

public class GroupQrAct extends BaseAct {

    /**
     * Join link built in onCreate from groupJid; a missing extra makes string concatenation put
     * the text null after the equals sign.
     */
    String qrContent;

    String groupJid;
    String groupToken;
    String groupName;
    String groupImg;

    TitleBarLayout titleBar;

    ImageView qrImage;

    TextView nameView;

    CircleImageView avatarView;

    /**
     * Logo-stamped QR bitmap from generateQr; it stays null if encoding threw, which makes
     * saveGroupQr do nothing.
     */
    private Bitmap qrBitmap;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.layout.act_group_qr);
        titleBar = (TitleBarLayout) findViewById(ResourceIds.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                GroupQrAct.this.finish();
            }
        });
        qrImage = (ImageView) findViewById(ResourceIds.id.groupQrImg);
        nameView = (TextView) findViewById(ResourceIds.id.groupQrName);
        avatarView = (CircleImageView) findViewById(ResourceIds.id.groupQrIcon);
        groupJid = getIntent().getStringExtra("groupJid");
        groupToken = getIntent().getStringExtra("groupToken");
        groupName = getIntent().getStringExtra("groupName");
        groupImg = getIntent().getStringExtra("groupImg");
        // JoinGroupAct accepts a link whose text contains this host and reads the groupJid query
        // parameter, so the two must stay in step; the JID is appended without URL encoding.
        qrContent = "ime-edu://join.group.ime?groupJid=" + groupJid;
        // The avatar is loaded only when a URL was passed, and the same placeholder drawable
        // covers both loading and failure.
        if (!TextUtils.isEmpty(groupImg)) {
            DisplayOptions options = new DisplayOptions.Builder()
                    .showImageOnLoading(ResourceIds.drawable.ic_groupchat_holo).showImageOnFail(ResourceIds.drawable.ic_groupchat_holo).build();
            ImageLoader.getInstance().displayImage(groupImg, avatarView, options);
        }
        // Prefixing an empty string shows the text null for a missing name rather than an empty
        // label.
        nameView.setText("" + groupName);
        Logger2.logError("qrInfo:"+qrContent);
        // Must run after the views are bound, because generateQr writes into qrImage.
        generateQr(qrContent);
    }

    public void saveGroupQr(View view) {
        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            try {
                // The file name comes from the signed-in user's account rather than the group, and
                // saveBitmap deletes any existing file first, so each save replaces the previous
                // one for that user.
                String path = Environment.getExternalStorageDirectory() + "/qrcode/" + ContactUtils.jidToAccount(ClientSession.rootNode.currentUser.userBuilder.getJid()) + ".jpg";
                // The null check only gates the save; what gets written is a capture of the whole
                // window, not qrBitmap itself.
                if (qrBitmap != null) {
                    boolean ret = saveBitmap(path, captureScreen());
                    if (ret) {
                        ToastAlone.showToast("success");
                    } else {
                        ToastAlone.showToast("fail");
                    }
                }
            } catch (IOException e) {
                // An IOException from file creation is only printed, and no toast is shown in that
                // case.
                e.printStackTrace();
            }
        }
    }


    /**
     * 生成二维码 要转换的地址或字符串,可以是中文
     */
    public void generateQr(final String content) {
        try {
            //Some config info
            Hashtable<EncodeHintType, String> hints = new Hashtable<EncodeHintType, String>();
            hints.put(EncodeHintType.CHARACTER_SET, "utf-8");
            // Side length is 200dp converted to pixels, for example 600px on a 3x density screen,
            // and the matrix is requested at exactly this size.
            int w = ViewUtils.dp2px(this, 200);
            int h = ViewUtils.dp2px(this, 200);
            BitMatrix matrix = new MultiFormatWriter().encode(content, BarcodeFormat.QR_CODE, w, h);
            // Row-major ARGB buffer indexed y*w+x, opaque black for a set module and opaque white
            // otherwise; with w=600 the module at x=3, y=2 lands at index 1203.
            int[] pixels = new int[w * h];
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    if (matrix.get(x, y))
                        pixels[y * w + x] = 0xff000000;
                    else
                        pixels[y * w + x] = 0xffffffff;
                }
            }
            // ARGB_8888 matches the packed 32-bit colours written above, so setPixels copies them
            // row by row with stride w.
            Bitmap bitmap = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, w, 0, 0, w, h);
            // If the logo resource fails to decode, overlayLogo hands back the plain QR bitmap.
            qrBitmap = overlayLogo(bitmap,
                    BitmapFactory.decodeResource(getResources(), ResourceIds.drawable.icon_logo));
            qrImage.setImageBitmap(qrBitmap);
        } catch (Exception e) {
            // Any encoding failure leaves qrBitmap unchanged, so on first use the image view stays
            // empty and saving is disabled.
            e.printStackTrace();
        }
    }

    /**
     * 将logo添加到二维码
     */
    private static Bitmap overlayLogo(Bitmap orginBitmap, Bitmap logoBitmap) {
        // Returns null with no source, and the source unchanged with no logo, so a usable QR
        // survives a missing logo.
        if (null == orginBitmap) {
            return  null;
        }
        if (null == logoBitmap) {
            return orginBitmap;
        }
        // 二维码 bitmap 的宽度
        int orginBitmapWidth = orginBitmap.getWidth();
        // 二维码 bitmap 的高度
        int orginBitmapHeight = orginBitmap.getHeight();
        // 二维码logo的宽度
        int logoBitmapWidth = logoBitmap.getWidth();
        // 二维码logo的高度
        int logoBitmapHeight = logoBitmap.getHeight();
        // A zero-size source yields null, while a zero-size logo falls back to the bare QR.
        if (orginBitmapWidth == 0 || orginBitmapHeight == 0) {
            return null;
        }
        if (logoBitmapWidth == 0 || logoBitmapHeight == 0) {
            return orginBitmap;
        }
        // logo大小为二维码整体大小的1/5
        int logoRadio = 5;
        // logo缩放比例
        float logoScale = 1.0f * orginBitmapWidth / logoRadio / logoBitmapWidth;
        // The scale makes the logo one fifth of the QR width: a 600px QR with a 200px logo gives
        // 600/5/200 = 0.6, so the logo is drawn 120px wide.
        Bitmap bitmap = Bitmap.createBitmap(orginBitmapWidth, orginBitmapHeight, Bitmap.Config.ARGB_8888);
        try {
            Canvas canvas = new Canvas(bitmap);
            canvas.drawBitmap(orginBitmap, 0, 0, null);
            // Scaling about the QR centre lets the logo be placed at its unscaled centred offset;
            // with 600 and 200 it is drawn from 200 to 400, which the 0.6 scale around 300 maps to
            // 240 to 360, still centred.
            canvas.scale(logoScale, logoScale, orginBitmapWidth / 2, orginBitmapHeight / 2);
            int orginBitmapX = (orginBitmapWidth - logoBitmapWidth) / 2;
            int orginBitmapY = (orginBitmapHeight - logoBitmapHeight) / 2;
            canvas.drawBitmap(logoBitmap, orginBitmapX, orginBitmapY, null);
            canvas.save(Canvas.ALL_SAVE_FLAG);
            canvas.restore();
        } catch (Exception e) {
            // A drawing failure returns null, which generateQr then stores and sets on the image
            // view.
            bitmap = null;
            e.getStackTrace();
        }
        return bitmap;
    }

    /**
     * 获取屏幕的截屏
     * @return Bitmap
     */
    private Bitmap captureScreen() {
        // Copies the decor view's drawing cache, cropped to start below the status bar plus 50dp.
        // Returns null when the crop falls outside the cache, because createBitmap's
        // IllegalArgumentException is caught.
        View cv = getWindow().getDecorView();
        cv.buildDrawingCache();
        // 获取状态栏高度
        Rect frame = new Rect();
        cv.getWindowVisibleDisplayFrame(frame);
        // The visible frame starts below the status bar, so its top is taken as the status bar
        // height.
        int statusBarHeight = frame.top;
        Display display = getWindowManager().getDefaultDisplay();
        // 获取屏幕长和高
        int width = display.getWidth();
        int height = display.getHeight();
        // The content view's top is subtracted from the height together with 50dp; on a 1920px
        // display with 50dp = 150px and a content top of 75, the crop is 1695px tall.
        int offBar = getWindow().findViewById(Window.ID_ANDROID_CONTENT).getTop();
        cv.setDrawingCacheEnabled(true);

        Bitmap bmp = null;
        try {
            bmp = Bitmap.createBitmap(cv.getDrawingCache(), 0, statusBarHeight + ViewUtils.dp2px(this, 50),
                    width, height - ViewUtils.dp2px(this, 50) - offBar);
        } catch (IllegalArgumentException e) {
            e.printStackTrace();
        }
        // The drawing cache is destroyed only after the crop has been taken from it.
        cv.destroyDrawingCache();
        return bmp;
    }

    /**
     * 保存到sdcard
     * @param filePath 文件路径
     * @param b bitmap
     * @throws IOException
     */
    public boolean saveBitmap(String filePath, Bitmap b) throws IOException {
        // Returns false for a null bitmap, such as a failed capture, or for unmounted storage;
        // otherwise the parent folders are created and any existing file is deleted and recreated
        // before writing.
        if (b == null || !FileUtils2.isExternalStorageMounted()) {
            return false;
        }
        File jpegFile = new File(filePath);
        if (!jpegFile.getParentFile().exists()) {
            FileUtils2.createParentDirs(filePath);
        }
        if (jpegFile.exists()) {
            jpegFile.delete();
        }
        if (jpegFile.createNewFile()) {
            FileOutputStream fout;
            try {
                fout = new FileOutputStream(jpegFile);
                // PNG is lossless, so the quality value of 100 has no effect.
                b.compress(Bitmap.CompressFormat.PNG, 100, fout);
                fout.flush();
                fout.close();
                // Besides the file, a second copy goes into the MediaStore image collection, and
                // the scan broadcast asks the media scanner to index the written path.
                MediaStore.Images.Media.insertImage(getContentResolver(), b, "", "");
                sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.parse("file://" + filePath)));
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // Reached when createNewFile returns false or writing threw.
        return false;
    }
}
