/*
 * Displays a read-only summary of one refunded order, taken whole from the PaymentOrder passed in
 * the intent extra orderBean. onCreate binds each TextView, hides the title bar's more button and
 * makes the back button finish the activity. It then copies the order's fields into the views
 * once, and nothing is reloaded afterwards.
 */
package com.dalsalix.messenger.educationPayment;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;
import com.dalsalix.messenger.ui.BaseAct;

import java.text.SimpleDateFormat;
import java.util.Date;

import unnamed.PaymentOrder;

public class RefundOrderAct extends BaseAct {
    TextView titleView;
    Button backButton;
    TextView orderNameView;
    TextView amountView;
    TextView orderNoView;
    TextView payTimeView;
    TextView payMethodView;
    TextView payNoView;
    TextView orgNameView;
    TextView className;
    TextView stuNameView;
    /**
     * onCreate replaces this with the intent extra, so the extra must be present for the field
     * reads that follow.
     */
    PaymentOrder orderBean = new PaymentOrder();
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.act_order_refund);
        orderBean = (PaymentOrder) this.getIntent().getSerializableExtra("orderBean");
        titleView = (TextView) findViewById(R.id.titleTv);
        backButton = (Button) findViewById(R.id.titleBackBtn);
        orderNameView = (TextView) findViewById(R.id.orName);
        amountView = (TextView) findViewById(R.id.orAmount);
        orderNoView = (TextView) findViewById(R.id.orNo);
        payTimeView = (TextView) findViewById(R.id.orTime);
        payMethodView = (TextView) findViewById(R.id.orMethod);
        payNoView = (TextView) findViewById(R.id.orPayNo);
        orgNameView = (TextView) findViewById(R.id.orOrg);
        className = (TextView) findViewById(R.id.orClass);
        stuNameView = (TextView) findViewById(R.id.orStuName);
        findViewById(R.id.titleMore).setVisibility(View.GONE);
        // Prefixing an empty string turns each field, numeric or not, into text for setText.
        titleView.setText(""+orderBean.title);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                RefundOrderAct.this.finish();
            }
        });
        orderNameView.setText(""+orderBean.title);
        amountView.setText("¥"+orderBean.amount);
        orderNoView.setText(""+orderBean.orderNo);
        // A deadline of 0 shows blank. Any other value is read as epoch milliseconds and formatted
        // in the device's default time zone.
        payTimeView.setText(""+ (orderBean.deadline==0?"":new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(orderBean.deadline))));
        payMethodView.setText(""+orderBean.statusText);
        // An updatedAt of 0 shows blank, and any other value is shown as its raw number.
        payNoView.setText(""+(orderBean.updatedAt==0?"":orderBean.updatedAt));
        orgNameView.setText(""+orderBean.logoUrl);
        className.setText(""+orderBean.subtitle);
        stuNameView.setText(""+orderBean.payerName);
    }
}
