/*
 * Settings screen for message notifications, the cache and the update check, with the work done by
 * SettingsPresenter. The presenter answers through the UpdateListener methods. onCheckStart
 * reports a cleared cache and reloads its size, onUpdateError brings the size text,
 * onUpdateAvailable brings the update result, and the two notify methods set the checkboxes. The
 * presenter is disposed when the screen is destroyed.
 */
package com.dalsalix.messenger.ui.personal;

import android.os.Bundle;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.utils.PackageUtils;
import com.dalsalix.messenger.utils.ToastAlone;
import com.dttpay.jiaofutong.R;

import unnamed.AppUpdateChecker;
import unnamed.AppUpdateInfo;
import unnamed.SettingsPresenter;
import unnamed.UpdateCallbacks;
import unnamed.UpdateDialog;

/**
 * 设置: message notifications, the cache and the update check.
 */
public class SettingAct extends BaseAct implements UpdateCallbacks.UpdateListener, View.OnClickListener {
    private CheckBox personNotifyBox;
    private CheckBox groupNotifyBox;
    private TextView cacheSizeView;
    private SettingsPresenter presenter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_setting);
        TitleBarLayout titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
        titleBar.setTitle("设置");
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        personNotifyBox = (CheckBox) findViewById(R.id.checkbox_notify_message);
        groupNotifyBox = (CheckBox) findViewById(R.id.checkbox_notify_group_message);
        cacheSizeView = (TextView) findViewById(R.id.tv_cache_size);
        ((TextView) findViewById(R.id.tv_appVersion)).setText(PackageUtils.getVersionName(this));
        findViewById(R.id.rl_clear_cache).setOnClickListener(this);
        findViewById(R.id.rl_update_version).setOnClickListener(this);

        presenter = new SettingsPresenter(this);
        // The stored notify settings are loaded before refresh, which reports them back through
        // onGroupNotifyChanged and onPersonNotifyChanged.
        AppUpdateChecker.loadNotifySettings();
        presenter.refresh();
        // The checkbox listeners are attached only after refresh. Any states refresh sets before
        // it returns are therefore not saved back.
        CompoundButton.OnCheckedChangeListener saveFlags = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // A change to either box saves both current states, group first and then person,
                // so the argument order matters.
                presenter.saveFlags(groupNotifyBox.isChecked(), personNotifyBox.isChecked());
            }
        };
        personNotifyBox.setOnCheckedChangeListener(saveFlags);
        groupNotifyBox.setOnCheckedChangeListener(saveFlags);
        presenter.loadCacheSize();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.rl_clear_cache:
                presenter.clearCache();
                break;
            case R.id.rl_update_version:
                // The installed version name and the package name are sent. The result comes back
                // in onUpdateAvailable.
                presenter.fetchInfo(PackageUtils.getVersionName(this), getPackageName());
                break;
            default:
                break;
        }
    }

    /**
     * The cache has been cleared.
     */
    @Override
    public void onCheckStart() {
        ToastAlone.showToast(this, "缓存已清除");
        presenter.loadCacheSize();
    }

    @Override
    public void onUpdateAvailable(AppUpdateInfo updateInfo) {
        // If there is an update, a dialog shows its details and download url and whether it is
        // forced. Otherwise a toast says the app is up to date.
        if (updateInfo.hasUpdate) {
            new UpdateDialog(updateInfo.detail, updateInfo.url, updateInfo.forceUpdate, this, R.style.loadingDialog).show();
        } else {
            ToastAlone.showToast(this, "已是最新版本");
        }
    }

    /**
     * The size of the cache.
     */
    @Override
    public void onUpdateError(String size) {
        cacheSizeView.setText(size);
    }

    @Override
    public void onGroupNotifyChanged(boolean enabled) {
        groupNotifyBox.setChecked(enabled);
    }

    @Override
    public void onPersonNotifyChanged(boolean enabled) {
        personNotifyBox.setChecked(enabled);
    }

    @Override
    protected void onDestroy() {
        // The presenter is disposed before the activity itself is torn down.
        presenter.dispose();
        super.onDestroy();
    }
}
