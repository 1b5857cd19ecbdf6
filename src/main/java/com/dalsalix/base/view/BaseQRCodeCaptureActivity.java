/*
 * Scans QR codes either live through ZXingScannerView or from an image picked through a screen in
 * the app's own package. Picked images are decoded with ZXing on a worker thread, and the outcome
 * is posted to resultHandler on the main thread, which feeds the same handleResult as the camera.
 * handleResult parses the text as JSON: an operator of otp returns the built URL to the caller and
 * finishes, and anything else resumes the camera preview. The camera is started in onResume and
 * stopped in onPause.
 */
package com.dalsalix.base.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import me.dm7.barcodescanner.zxing.ZXingScannerView;

import org.json.JSONException;
import org.json.JSONObject;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.BarcodeFormat;
import unnamed.BitmapUtils;
import com.google.zxing.DecodeHintType;
import unnamed.FileUtils2;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;
import unnamed.R;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;

public abstract class BaseQRCodeCaptureActivity extends BaseActivity implements ZXingScannerView.ResultHandler {
    private ZXingScannerView scannerView;

    @Override
    protected void initView() {
        titleBar.setTitle("扫描二维码");
        titleBar.setRightText("相册");
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected boolean isKickoffEnabled() {
        return false;
    }

    @Override
    protected void initListeners() {
        // The picker intent is limited to this app's package and carries the choose_qrcode_image
        // flag; request code 0 is what onActivityResult checks for.
        titleBar.setOnRightTextClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(Intent.ACTION_PICK);
                intent.setPackage(getPackageName());
                intent.setType("image/*");
                intent.putExtra("choose_qrcode_image", true);
                startActivityForResult(intent, 0);
            }
        });
    }

    @Override
    protected int getLayoutId() {
        return R.layout.qrcode_scan2;
    }

    @Override
    protected void initData() {
         scannerView = (ZXingScannerView) findViewById(R.id.zxing_scanner_view);
        // Only QR codes are decoded from the camera feed.
        List<BarcodeFormat> ticketFormat = new ArrayList<BarcodeFormat>();
        ticketFormat.add(BarcodeFormat.QR_CODE);
        scannerView.setFormats(ticketFormat);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Camera start is queued on the view's message queue rather than run inside onResume.
        scannerView.post(new Runnable() {
            @Override
            public void run() {
                scannerView.setResultHandler(BaseQRCodeCaptureActivity.this);
                scannerView.setAspectTolerance(0.4f);
                scannerView.startCamera();
            }
        });
    }

    @Override
    public void onPause() {
        super.onPause();
        scannerView.post(new Runnable() {
            @Override
            public void run() {
                scannerView.stopCamera();
            }
        });
    }

    @Override
    public void handleResult(Result rawResult) {
        ScanResult result = parseScanResult(rawResult.getText());
        // A failed parse leaves operator null, which equalsIgnoreCase treats as no match, so the
        // camera keeps scanning.
        if ("otp".equalsIgnoreCase(result.operator)) {
            Intent resultIntent = new Intent();
            resultIntent.putExtra("url", result.url);
            setResult(RESULT_OK, resultIntent);
            finish();
        } else {
            scannerView.resumeCameraPreview(this);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 0 && resultCode == RESULT_OK) {
            Bundle bundle = data.getExtras();
            // The picked image arrives as a Uri in the EXTRA_STREAM extra; a missing Uri is
            // ignored.
            Uri uri = (Uri)bundle.get(Intent.EXTRA_STREAM);
            if (uri != null) {
                String filePath = FileUtils2.getPathFromUri(this, uri);
                decodeImageFile(filePath);
            }
        }
    }
    
    private void decodeImageFile(final String path) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                Result result = decodeQRCode(path);
                if (result != null) {
                    Message msg = Message.obtain();
                    msg.obj = result;
                    // Code 10 carries the decoded Result and 11 means no code was found;
                    // resultHandler switches on these same values.
                    msg.what = 10;
                    resultHandler.sendMessage(msg);
                } else {
                	resultHandler.sendEmptyMessage(11);
                }
            }
        }).start();
    }
    
    // zxing解析二维码图片
    private Result decodeQRCode(String path) {
        // An empty path, a failed bitmap load or a decode error all yield null, which leads to the
        // no-code toast.
        if (TextUtils.isEmpty(path))
            return null;
        try {
            Result result = null;
            Hashtable<DecodeHintType, String> hints = new Hashtable<DecodeHintType, String>();
            hints.put(DecodeHintType.CHARACTER_SET, "utf-8");
            Bitmap resultBit = BitmapUtils.decodeSampledBitmap(path, 800, 800);
            int width = resultBit.getWidth();
            int height = resultBit.getHeight();
            // One ARGB int per pixel: a loaded size of 800 by 600 gives an array of 480000 ints.
            int[] pixels = new int[width * height];
            resultBit.getPixels(pixels, 0, width, 0, 0, width, height);
            RGBLuminanceSource source = new RGBLuminanceSource(width, height,
                    pixels);
            BinaryBitmap binaryBitmap = new BinaryBitmap(
                    new HybridBinarizer(source));
            QRCodeReader reader = new QRCodeReader();
            result = reader.decode(binaryBitmap, hints);
            return result;
        } catch (Exception e) {
        	e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Created as a field during construction, so it binds to the main thread's looper and the
     * worker's messages are handled there.
     */
    private Handler resultHandler = new Handler(new Handler.Callback() {

		@Override
		public boolean handleMessage(Message msg) {
			switch (msg.what) {
			case 10:
				Result result = (Result) msg.obj;
				handleResult(result);
				break;
			case 11:
				showToast("没有二维码");
				break;
			}
			return false;
		}
	});
    /**
     * Expects a JSON object with operator, url and a param object holding key; for url u and key k
     * the result url is u?key=k. Missing url or key fields become empty text, while a missing
     * param or invalid JSON shows an error toast and returns a ScanResult whose fields are null.
     */
    protected ScanResult parseScanResult(String encodedString){
        ScanResult result = new ScanResult();
        try {
            JSONObject jsonObject = new JSONObject(encodedString);
            String operator = jsonObject.optString("operator");
            String url = jsonObject.optString("url");
            JSONObject paramObj = jsonObject.optJSONObject("param");
            if (paramObj == null) {
                showToast("二维码内容错误");
                return result;
            }
            String key = paramObj.optString("key");
            result.operator = operator;
            result.url = String.format("%s?key=%s", url, key);
        } catch (JSONException e) {
            showToast("二维码内容错误");
        }
        return result;
    }

    public static class ScanResult {
        public String operator;
        public String url;
    }
}
