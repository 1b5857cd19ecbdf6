/*
 * Shows a captcha input and image that appear only when a caller passes error code 403001 with a
 * usable key. showCaptchaIfNeeded decides from the key and error code, stores the key and loads
 * its image. Tapping the image fetches a new key on an IO thread, then loads that key's image on
 * the main thread. Callers read getCaptcha and getCaptchaKey to send the typed text with the key
 * that matches the image shown.
 */
package com.dalsalix.base.view;

import android.content.Context;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.ImageLoader;
import unnamed.HttpUtils;
import unnamed.R;
import unnamed.SsoConstants;

import rx.Observable;
import rx.Subscriber;
import rx.schedulers.Schedulers;
import rx.android.schedulers.AndroidSchedulers;
import rx.functions.Action1;

public class CaptchaKeyView extends RelativeLayout implements View.OnClickListener {
    private EditText captchaInput;
    private ImageView captchaImage;
    private String captchaKey;

    public CaptchaKeyView(Context context) {
        this(context, null);
    }

    public CaptchaKeyView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Both shorter constructors chain here, so initView runs once on every construction path.
     */
    public CaptchaKeyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);

        initView();
    }

    

    /**
     * @param captcha_key 验证码key
     * @param errorCode 错误码
     * @return true 表示需要显示验证码，false表示不需要显示验证码
     */
    public boolean showCaptchaIfNeeded(String captcha_key, String errorCode) {
        boolean isShown = false;
        // The key must be non-empty, not the literal text null, and paired with error code 403001;
        // otherwise the view hides.
        if(!TextUtils.isEmpty(captcha_key) && !"null".equals(captcha_key) && "403001".equals(errorCode)) {
            captchaKey = captcha_key;
            isShown = true;
            Toast.makeText(getContext(),getContext().getString(R.string.input_captcha), Toast.LENGTH_LONG).show();
            setVisibility(View.VISIBLE);

            // The image URL is built by putting the key into the captchaImageUrl pattern.
            String url = String.format(SsoConstants.captchaImageUrl, captcha_key);
            ImageLoader.getInstance().displayImage(url, captchaImage);
        } else {
            // Hiding also clears the stored key and typed text, so getCaptchaKey returns null and
            // getCaptcha returns empty text afterwards.
            captchaKey = null;
            captchaInput.setText("");
            setVisibility(View.GONE);
        }
        
        return isShown;
    }

    public String getCaptcha() {
        return captchaInput.getText().toString();
    }
    
    public String getCaptchaKey() {
        return captchaKey;
    }
    
    public boolean isCaptchaVisible() {
        return getVisibility() == View.VISIBLE;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.captcha_img:
                Observable.create(new Observable.OnSubscribe<String>() {
                    @Override
                    public void call(Subscriber<? super String> subscriber) {
                        String response = HttpUtils.get(SsoConstants.captchaNextUrl);
                        String captcha_key = parseCaptchaKey(response);

                        // The key is stored on the IO thread before the URL is emitted, so
                        // getCaptchaKey already returns the new key while its image is still
                        // loading.
                        CaptchaKeyView.this.captchaKey = captcha_key;
                        subscriber.onNext(String.format(SsoConstants.captchaImageUrl,captcha_key));
                    }
                }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread()).subscribe(new Action1<String>() {
                    @Override
                    public void call(String url) {
                        ImageLoader.getInstance().displayImage( url, captchaImage);
                    }
                });
            break;
        }
    }
    
    /**
     * Reads data.captchaKey from the response; a missing field gives empty text, and invalid JSON
     * or a missing data object is caught and also gives empty text.
     */
    private String parseCaptchaKey(String contents) {
    	String captchaKey = "";
    	try {
			JSONObject jsonObject = new JSONObject(contents);
			captchaKey = jsonObject.getJSONObject("data").optString("captchaKey");
		} catch (JSONException e) {
			e.printStackTrace();
		}
    	
    	return captchaKey;
    }
    
    private void initView() {
    	LayoutInflater.from(getContext()).inflate(R.layout.captcha, this);
    	
    	captchaInput = (EditText) findViewById(R.id.captcha_input);
        captchaImage = (ImageView)findViewById(R.id.captcha_img);
        captchaImage.setOnClickListener(this);
    }
}
