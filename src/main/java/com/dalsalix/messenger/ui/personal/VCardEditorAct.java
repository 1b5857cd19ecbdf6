/*
 * Shows the signed-in user's own card and opens editors for avatar, nickname, gender and QR code.
 * onStart asks the user cache to refresh the card in the background and at once shows whatever
 * copy the cache holds now. updateVCard redraws from any UserEvent about the same jid, switching
 * to the UI thread first. The last card shown is kept in user, which feeds the current avatar urls
 * and nickname to the editors. A gender choice is posted to the server on a TaskExecutor thread,
 * and only a success writes it into user, the local database and the screen.
 */
package com.dalsalix.messenger.ui.personal;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.avatar.AvatarEditorAct;
import com.dalsalix.messenger.ui.group.EditTextContextAct;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dttpay.jiaofutong.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.ChatDatabase;
import unnamed.ChooseGenderDialog;
import unnamed.ClientSession;
import unnamed.ContactUtils;
import unnamed.DisplayOptions;
import unnamed.HttpUtils;
import unnamed.ImageLoader;
import unnamed.Subscribe;
import unnamed.TaskExecutor;
import unnamed.UserInfo2;
import unnamed.UserInfoCache;
import unnamed.VCardEvents;

/**
 * 个人信息: the own card; avatar, name and gender can be changed.
 */
public class VCardEditorAct extends BaseAct implements View.OnClickListener {
    private ImageView avatarView;
    private TextView nameView;
    private TextView genderView;
    private TextView accountView;
    private TextView departmentView;
    /**
     * Last card passed to showVCard. It stays null until one arrives; until then the editors open
     * without current values and a gender save changes nothing locally.
     */
    private UserInfo2 user;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_vcard_editor);
        TitleBarLayout titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
        titleBar.setTitle("个人信息");
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        avatarView = (ImageView) findViewById(R.id.me_image);
        nameView = (TextView) findViewById(R.id.tv_name);
        genderView = (TextView) findViewById(R.id.tv_gender);
        accountView = (TextView) findViewById(R.id.tv_imeNo);
        departmentView = (TextView) findViewById(R.id.department);
        findViewById(R.id.view_avator).setOnClickListener(this);
        findViewById(R.id.view_name).setOnClickListener(this);
        findViewById(R.id.view_gender).setOnClickListener(this);
        findViewById(R.id.view_qr).setOnClickListener(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        String jid = ClientSession.rootNode.currentUser.userBuilder.getJid();
        // The cached copy may be missing or old. showVCard ignores a null one, and newer data
        // reaches the screen only through updateVCard.
        UserInfoCache.getInstance().fetchUserInfoAsync(jid);
        showVCard(UserInfoCache.getInstance().getUserInfo(jid));
    }

    @Subscribe
    public void updateVCard(final VCardEvents.UserEvent event) {
        // Events about other users are ignored, because the check compares the event's jid with
        // the own one. Views are touched only inside runOnUiThread, since the event may be
        // delivered on another thread.
        if (event.user != null && ClientSession.rootNode.currentUser.userBuilder.getJid().equals(event.user.jid)) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    showVCard(event.user);
                }
            });
        }
    }

    private void showVCard(UserInfo2 vCard) {
        // A null card leaves the views and user as they were.
        if (vCard == null) {
            return;
        }
        user = vCard;
        nameView.setText(vCard.nickname);
        // Gender codes map "1" to 男 and "2" to 女. Any other value, null included, shows an empty
        // text.
        genderView.setText("1".equals(vCard.gender) ? "男" : "2".equals(vCard.gender) ? "女" : "");
        accountView.setText(ContactUtils.jidToAccount(vCard.jid));
        departmentView.setText(vCard.orgName);
        // Without a photo url the avatar view keeps the image it already shows.
        if (!TextUtils.isEmpty(vCard.photoUrl)) {
            DisplayOptions options = new DisplayOptions.Builder().showImageOnLoading(R.drawable.ic_contact_used)
                    .showImageOnFail(R.drawable.ic_contact_used).size(120, 120).build();
            ImageLoader.getInstance().displayImage(vCard.photoUrl, avatarView, options);
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // The urls are passed only when a card is loaded; otherwise the avatar editor starts
            // without them.
            case R.id.view_avator: {
                Intent i = new Intent(this, AvatarEditorAct.class);
                if (user != null) {
                    i.putExtra("photo_url", user.photoUrl);
                    i.putExtra("thumbnail_url", user.thumbUrl);
                }
                startActivity(i);
                break;
            }
            case R.id.view_name:
                EditTextContextAct.startUserNameEdit(this, user == null ? "" : user.nickname, 20, 1);
                break;
            case R.id.view_gender: {
                ChooseGenderDialog dialog = new ChooseGenderDialog(this, R.style.DownToUpSlideDialog);
                dialog.setListener(new ChooseGenderDialog.GenderListener() {
                    @Override
                    public void onGenderSelected(String gender) {
                        saveGender(gender);
                    }
                });
                dialog.show();
                break;
            }
            case R.id.view_qr:
                startActivity(new Intent(this, PersonalQRcodeAct.class));
                break;
            default:
                break;
        }
    }

    /**
     * Stores the gender ("1" male, "2" female) on the server, then in the own card.
     */
    private void saveGender(final String gender) {
        // The form post runs off the UI thread, and its result is carried back with runOnUiThread.
        TaskExecutor.getInstance().execute(new Runnable() {
            @Override
            public void run() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                params.put("name", "t-gender");
                params.put("value", gender);
                String data = HttpUtils.postForm(ApiUrls.getInstance().getSetUserInfoUrl(), params);
                boolean saved = false;
                try {
                    // The save counts only when the response is not the failure marker and parses
                    // as a JSON object whose error field is absent or null. A null response or a
                    // parse failure throws, is caught here, and counts as failed.
                    saved = !HttpUtils.failMessage.equals(data) && new JSONObject(data).isNull("error");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                final boolean ok = saved;
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The local card changes only after the server accepted the value, so the
                        // screen and database never show a gender the server refused.
                        if (ok && user != null) {
                            user.gender = gender;
                            ChatDatabase.userDao.saveVCard(user);
                            showVCard(user);
                        }
                        ToastAlone.showToast(VCardEditorAct.this, ok ? "保存性别成功" : "保存性别失败");
                    }
                });
            }
        });
    }
}
