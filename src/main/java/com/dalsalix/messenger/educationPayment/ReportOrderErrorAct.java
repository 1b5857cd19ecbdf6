/*
 * Lets the user report a failed payment request for an order. initData reads the order number,
 * student id and error text from the intent. It routes both the report button and the back button
 * to onClick. A report sends one JSON payload through EventTracker and then shows a dialog whose
 * button closes the activity.
 */
package com.dalsalix.messenger.educationPayment;

import android.content.DialogInterface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ui.BaseAct;

import org.json.JSONException;
import org.json.JSONObject;

import unnamed.EventTracker;
import unnamed.MessageDialog;

public class ReportOrderErrorAct extends BaseAct implements View.OnClickListener {
    private String orderNumber;
    private String studentId;
    private String errorInfo;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_report_order_error);
        initData();
    }

    /**
     * 读取参数并初始化界面
     */
    private void initData(){
        orderNumber = getIntent().getStringExtra("order_number");
        studentId = getIntent().getStringExtra("order_studentid");
        errorInfo = getIntent().getStringExtra("order_error_info");

        ((TextView) findViewById(R.id.titleTv)).setText("请求支付失败");
        findViewById(R.id.titleMore).setVisibility(View.GONE);
        findViewById(R.id.btn_report_order_error).setOnClickListener(this);
        findViewById(R.id.titleBackBtn).setOnClickListener(this);
    }
    public void titleMoreOperation(View v) {
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_report_order_error) {
            // Without an order number a tap on the report button does nothing.
            if(!TextUtils.isEmpty(orderNumber)){
                try {
                    JSONObject object = new JSONObject();
                    object.put("studentId", studentId);
                    object.put("orderId", orderNumber);
                    // The info key is added only for non-empty error text. For example, student s1
                    // and order o1 with no text give an object holding just studentId and orderId.
                    if (!TextUtils.isEmpty(errorInfo)) {
                        object.put("info", errorInfo);
                    }
                    EventTracker.report("app_error", object.toString(), "linyiOrder");
                    showSuccessDialog();
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        } else if (v.getId() == R.id.titleBackBtn) {
            ReportOrderErrorAct.this.finish();
        }
    }

    private void showSuccessDialog() {
        MessageDialog.Builder builder = new MessageDialog.Builder(this);
        builder.setTitle("提示");
        builder.setMessage("信息已上报成功。\n我们会及时进行处理。请您稍等一段时间再尝试进行支付。");
        builder.setButtonListener(new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Pressing the dialog's button ends the activity as well as closing the dialog.
                finish();
            }
        });
        builder.create().show();
    }
}
