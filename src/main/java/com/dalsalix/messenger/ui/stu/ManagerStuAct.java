/*
 * Shows the current user's students as swipeable pages, where each student's name and role can be
 * edited, a new student can be added, or the shown student can be unbound. loadTask runs on the
 * shared thread pool, posts the session xsid to the server and hands the students array to the
 * handler, which runs loadStudents on the main thread to build stuInfos, pageViews and a new
 * adapter. To unbind, the title bar's right button opens a small popup whose item leads to
 * onClick, then showUnbindConfirm, then unbindTask; handler code 6 sets unbound and reloads, and
 * if that reload finds no students the screen closes. A broadcast with the ManagerStuAct action
 * also triggers a reload, and selectedStuId keeps the pager on the student whose edit screen was
 * opened last.
 */
package com.dalsalix.messenger.ui.stu;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.base.view.TitleBarLayout;
import com.dalsalix.messenger.ApplicationC;
import com.dalsalix.messenger.ui.BaseAct;
import com.dalsalix.messenger.ui.personal.AddStuAct;
import com.dalsalix.messenger.ui.personal.ModStuNameAct;
import com.dalsalix.messenger.ui.personal.ModStuRoleAct;
import com.dalsalix.messenger.utils.ToastAlone;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.ApiUrls;
import unnamed.ClientSession;
import unnamed.DialogHelper;
import unnamed.HttpUtils;
import unnamed.MessageDialog2;
import unnamed.ViewUtils;

public class ManagerStuAct extends BaseAct implements View.OnClickListener {

    /**
     * Read and cleared by loadStudents, so only the next successful load jumps to the last page.
     */
    public static boolean selectLastOnLoad;
    /**
     * Null until the first load that yields students; each reload replaces it, and the adapter,
     * page listener and unbind paths all index into it.
     */
    private StudentInfo[] stuInfos;
    /**
     * Parallel to stuInfos: slot i holds the view built for page i so destroyItem can remove that
     * exact view.
     */
    private View[] pageViews;
    private TitleBarLayout titleBar;
    private ViewPager viewPager;
    private TextView curNumText;
    private TextView totalNumText;
    private View numNavi;
    private Dialog loadingDialog;
    private Dialog unbindDialog;
    /**
     * Read by unbindTask on a worker thread; set only when the user confirms.
     */
    private String unbindRegCode;
    /**
     * Captured when the confirm dialog is built, so swiping after the dialog opens does not change
     * which student is unbound.
     */
    private String pendingRegCode;
    /**
     * True only after a successful unbind; it makes an empty reload close the screen instead of
     * just showing a toast.
     */
    private boolean unbound;
    /**
     * Student whose name or role screen was opened last; every load reselects that student's page.
     */
    private String selectedStuId;
    private StudentPagerAdapter pagerAdapter;

    @Override
    protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        setContentView(R.layout.act_manage_stu);
        titleBar = (TitleBarLayout) findViewById(R.id.titlebar_layout);
        titleBar.setOnBackClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ManagerStuAct.this.finish();
            }
        });
        // Kept hidden until loadStudents shows it, so the unbind popup cannot open before stuInfos
        // exists.
        titleBar.hideRightText();
        titleBar.setOnRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup is built on first tap and reused afterwards.
                if (unbindDialog == null) {
                    unbindDialog = new Dialog(ManagerStuAct.this,
                            R.style.BackgroundTranslateDialog);
                    unbindDialog.setContentView(R.layout.dialog_unbind);
                    // The popup's unbind item is handled by the activity's onClick.
                    unbindDialog.findViewById(R.id.unbind)
                            .setOnClickListener(ManagerStuAct.this);
                    WindowManager.LayoutParams attr = unbindDialog.getWindow()
                            .getAttributes();
                    attr.height = ViewGroup.LayoutParams.WRAP_CONTENT;
                    attr.width = ViewGroup.LayoutParams.WRAP_CONTENT;
                    // With top|right gravity this places the popup 50dp down from the top-right
                    // corner, wrapped to its content.
                    attr.y = ViewUtils.dp2px(ManagerStuAct.this, 50.0F);
                    attr.gravity = Gravity.TOP | Gravity.RIGHT;
                    unbindDialog.onWindowAttributesChanged(attr);
                    unbindDialog.setCancelable(true);
                    unbindDialog.setCanceledOnTouchOutside(true);
                }
                unbindDialog.show();
            }
        });
        viewPager = (ViewPager) findViewById(R.id.manage_stu_vp);
        curNumText = (TextView) findViewById(R.id.manage_stu_cur_num);
        totalNumText = (TextView) findViewById(R.id.manage_stu_total_num);
        numNavi = findViewById(R.id.manage_stu_num_navi);
        loadingDialog = DialogHelper.createLoadingDialog(this,
                getString(R.string.loading));
        // The first load runs off the main thread; its result returns through the handler.
        ApplicationC.threadPool.execute(loadTask);
    }

    /**
     * Handler case 2 calls this, so an empty list after an unbind closes the screen, while an
     * empty first load leaves it open behind a toast.
     */
    private void finishIfUnbound() {
        if (unbound) {
            finish();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        IntentFilter filter = new IntentFilter();
        filter.addAction("com.dalsalix.xmpp.ManagerStuAct.ACTION");
        registerReceiver(receiver, filter);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        unregisterReceiver(receiver);
    }

    class StudentPagerAdapter extends PagerAdapter {

        @Override
        public int getCount() {
            // Safe to read here only because the adapter is created after loadStudents assigns
            // stuInfos.
            return stuInfos.length;
        }

        @Override
        public boolean isViewFromObject(View arg0, Object arg1) {
            // Each page's key object is its view, so identity comparison is enough.
            return arg0 == arg1;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            View stuView = LayoutInflater.from(ManagerStuAct.this).inflate(
                    R.layout.item_stu_view, container, false);
            TextView stuSchoolText = (TextView) stuView
                    .findViewById(R.id.stu_school);
            TextView stuClassText = (TextView) stuView
                    .findViewById(R.id.stu_class);
            TextView stuNameText = (TextView) stuView
                    .findViewById(R.id.stu_name);
            TextView stuRoleText = (TextView) stuView
                    .findViewById(R.id.stu_role);
            // Final so the three click listeners below capture this page's student, not whichever
            // page is current when clicked.
            final StudentInfo info = stuInfos[position];
            stuSchoolText.setText(info.schoolName);
            stuClassText.setText(info.className);
            stuNameText.setText(info.alias);
            stuRoleText.setText(info.role);
            stuView.findViewById(R.id.stu_name_all).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ManagerStuAct.this,
                                    ModStuNameAct.class);
                            intent.putExtra("stuId", info.studentId);
                            intent.putExtra("stuName", info.alias);
                            intent.putExtra("stuRole", info.role);
                            // Remembered so the reload that follows an edit returns to this same
                            // student.
                            selectedStuId = info.studentId;
                            startActivity(intent);
                        }
                    });
            stuView.findViewById(R.id.stu_role_all).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(ManagerStuAct.this,
                                    ModStuRoleAct.class);
                            intent.putExtra("stuId", info.studentId);
                            intent.putExtra("stuName", info.alias);
                            intent.putExtra("stuRole", info.role);
                            selectedStuId = info.studentId;
                            startActivity(intent);
                        }
                    });
            stuView.findViewById(R.id.stu_bind).setOnClickListener(
                    new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            startActivity(new Intent(ManagerStuAct.this,
                                    AddStuAct.class));
                        }
                    });
            container.addView(stuView);
            // Stored so destroyItem removes the same view it was given for this position.
            pageViews[position] = stuView;
            return stuView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object view) {
            // Skips positions at or past the current array length, for example when a reload has
            // shrunk the list while the pager still holds an older page.
            if (position < pageViews.length) {
                container.removeView(pageViews[position]);
            }
        }
    }

    ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {

        @Override
        public void onPageScrollStateChanged(int arg0) {
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {
        }

        @Override
        public void onPageSelected(int position) {
            // The counter is 1-based: position 0 shows "1" and position 2 shows "3".
            titleBar.setTitle(stuInfos[position].alias);
            curNumText.setText(String.valueOf(position + 1));
        }
    };

    // 1: students loaded, 2: no students, 3: load failed,
    // 5: unbind refused, 6: unbind done, 7: unbind request failed
    Handler handler = new Handler() {

        public void handleMessage(Message msg) {
            switch (msg.what) {
            case 3:
                DialogHelper.showMessage(ManagerStuAct.this, "",
                        getString(R.string.network_error));
                break;
            case 1:
                // The handler is created on the main thread, so the views are touched there even
                // though loadTask runs on the pool.
                loadStudents((JSONArray) msg.obj);
                break;
            case 2:
                viewPager.setVisibility(View.GONE);
                ToastAlone.showToast(ManagerStuAct.this,
                        getString(R.string.child_no_stu));
                finishIfUnbound();
                break;
            case 5:
                loadingDialog.dismiss();
                DialogHelper.showMessage(ManagerStuAct.this, "",
                        getString(R.string.unbind_child_failure));
                break;
            case 6:
                loadingDialog.dismiss();
                unbound = true;
                ToastAlone.showToast(ManagerStuAct.this,
                        getString(R.string.unbind_child_success));
                // Reloads the list after the unbind; the counter goes back to "1" to match the
                // first page of the new adapter.
                ApplicationC.threadPool.execute(loadTask);
                curNumText.setText("1");
                break;
            case 7:
                loadingDialog.dismiss();
                DialogHelper.showMessage(ManagerStuAct.this, "",
                        getString(R.string.network_error));
                break;
            }
        }
    };

    /**
     * Any broadcast with this action reloads the list on the pool, with the result going through
     * the same handler path.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            if ("com.dalsalix.xmpp.ManagerStuAct.ACTION".equals(intent.getAction())) {
                ApplicationC.threadPool.execute(loadTask);
            }
        }
    };

    /**
     * For example, with three entries where the second is not an object, infoIdx ends at 2 and
     * stuInfos holds entries 1 and 3. Entries whose StudentInfo constructor throws are skipped the
     * same way, and a list with no usable entries goes through the same code-2 path as an empty
     * one.
     */
    private void loadStudents(JSONArray stuArray) {
        if (stuArray != null) {
            int infoIdx = 0;
            // Sized from the raw array, then trimmed to the entries that parsed.
            StudentInfo[] parsed = new StudentInfo[stuArray.length()];
            JSONObject stuJson;
            for (int i = 0; i < stuArray.length(); i++) {
                try {
                    stuJson = stuArray.getJSONObject(i);
                } catch (Exception e) {
                    continue;
                }
                // the slot is taken only when parsing the entry succeeds
                try {
                    parsed[infoIdx] = new StudentInfo(stuJson);
                    infoIdx++;
                } catch (Exception e) {
                }
            }
            if (infoIdx == 0) {
                handler.sendEmptyMessage(2);
                return;
            }
            stuInfos = Arrays.copyOf(parsed, infoIdx);
            // A fresh array sized to the new list, so page slots never outlive the students they
            // showed.
            pageViews = new View[stuInfos.length];
            viewPager.setVisibility(View.VISIBLE);
            // The "n of m" counter is hidden when there is only one student.
            if (stuInfos.length == 1) {
                numNavi.setVisibility(View.GONE);
            } else {
                numNavi.setVisibility(View.VISIBLE);
            }
            // Page 0 is shown without a page change, so its title is set here rather than by
            // onPageSelected.
            titleBar.setTitle(stuInfos[0].alias);
            titleBar.showRightText();
            totalNumText.setText(String.valueOf(stuInfos.length));
            // A new adapter on every load makes the pager rebuild all pages from the new array.
            pagerAdapter = new StudentPagerAdapter();
            viewPager.setAdapter(pagerAdapter);
            viewPager.setOnPageChangeListener(pageChangeListener);
            // This runs before the selectedStuId search, so a matching selectedStuId wins when
            // both are set.
            if (selectLastOnLoad) {
                viewPager.setCurrentItem(stuInfos.length - 1);
                selectLastOnLoad = false;
            }
            if (!TextUtils.isEmpty(selectedStuId)) {
                for (int j = 0; j < stuInfos.length; j++) {
                    if (stuInfos[j].studentId.equals(selectedStuId)) {
                        viewPager.setCurrentItem(j);
                        break;
                    }
                }
            }
        }
    }

    /**
     * Posts xsid and the confirmed reg code. errorCode 0 sends 6 and any other code sends 5; an
     * empty result, HttpUtils.failMessage or any exception sends 7. getInt throws when errorCode
     * is missing, so that case also ends in 7.
     */
    Runnable unbindTask = new Runnable() {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                params.put("regcode", unbindRegCode);
                String result = HttpUtils.postForm(ApiUrls.getInstance()
                        .getRewindUrl(), params);
                if (!TextUtils.isEmpty(result)
                        && !HttpUtils.failMessage.equals(result)) {
                    JSONObject jobj = new JSONObject(result);
                    int errorCode = jobj.getInt("errorCode");
                    if (errorCode == 0) {
                        handler.sendEmptyMessage(6);
                    } else {
                        handler.sendEmptyMessage(5);
                    }
                } else {
                    handler.sendEmptyMessage(7);
                }
            } catch (Exception e) {
                e.printStackTrace();
                handler.sendEmptyMessage(7);
            }
        }
    };

    /**
     * Posts only the xsid and reports 1 with the array, 2 for an empty array, or 3 for any
     * failure; it is run at start, after an unbind and on each broadcast.
     */
    Runnable loadTask = new Runnable() {

        @Override
        public void run() {
            try {
                Map<String, String> params = new HashMap<String, String>();
                params.put("xsid", ClientSession.rootNode.currentUser.getStoredXsid());
                String result = HttpUtils.postForm(ApiUrls.getInstance()
                        .getSuInfoUrl(), params);
                if (!TextUtils.isEmpty(result)
                        && !HttpUtils.failMessage.equals(result)) {
                    JSONObject jobj = new JSONObject(result);
                    // optInt yields 0 when errorCode is absent, so a reply without it is treated
                    // as success, unlike unbindTask.
                    int errorCode = jobj.optInt("errorCode");
                    if (errorCode == 0) {
                        // A missing data object or students array throws here and ends in code 3.
                        JSONObject dataObj = jobj.getJSONObject("data");
                        JSONArray array = dataObj.getJSONArray("students");
                        // An empty array sends code 2 directly, without going through
                        // loadStudents.
                        if (array.length() > 0) {
                            Message msg = new Message();
                            msg.obj = array;
                            msg.what = 1;
                            handler.sendMessage(msg);
                        } else {
                            handler.sendEmptyMessage(2);
                        }
                    } else {
                        handler.sendEmptyMessage(3);
                    }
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
    public void onClick(View v) {
        // The popup closes before any click is acted on.
        if (unbindDialog != null) {
            unbindDialog.dismiss();
        }
        switch (v.getId()) {
        case R.id.unbind:
            // A non-null adapter means a load succeeded and stuInfos is set, so the position check
            // below is meaningful.
            if (viewPager.getAdapter() != null && pagerAdapter != null) {
                int position = viewPager.getCurrentItem();
                if (position >= 0 && position < stuInfos.length) {
                    showUnbindConfirm();
                }
            }
            break;
        }
    }

    /**
     * If the current position were out of range, pendingRegCode would keep its earlier value;
     * onClick only calls this after the same range check.
     */
    private void showUnbindConfirm() {
        if (viewPager.getAdapter() != null && pagerAdapter != null) {
            int position = viewPager.getCurrentItem();
            if (position >= 0 && position < stuInfos.length) {
                pendingRegCode = stuInfos[position].imeRegCode;
            }
        }
        String msg;
        // The warning differs when the current student is the only one left rather than one of
        // several.
        if (stuInfos.length == 1) {
            msg = "帐号将被删除，请联系班主任重新注册！";
        } else {
            msg = "此孩子信息将被删除，操作不可恢复！";
        }
        MessageDialog2.Builder builder = new MessageDialog2.Builder(this);
        builder.setMessage(msg);
        builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The captured code is committed only on confirm, and unbound is reset so only
                // this request's result decides whether the screen closes.
                unbindRegCode = pendingRegCode;
                unbound = false;
                loadingDialog.show();
                // The loading dialog is dismissed by the handler in cases 5, 6 and 7.
                ApplicationC.threadPool.execute(unbindTask);
            }
        });
        builder.setNegativeButton("取消", new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
            }
        });
        MessageDialog2 dialog = builder.build();
        dialog.show();
    }
}
