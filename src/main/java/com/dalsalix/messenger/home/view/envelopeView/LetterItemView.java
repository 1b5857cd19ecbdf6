/*
 * One letter card inflated from its layout. Its title shows an order's amount with a yen prefix
 * and its subtitle shows the order's subtitle.
 */
package com.dalsalix.messenger.home.view.envelopeView;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

import unnamed.PaymentOrder;

public class LetterItemView extends RelativeLayout {
    public LetterItemView(Context context) {
        this(context, null);
    }

    public LetterItemView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LetterItemView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        inflateView();
    }

    public void setData(PaymentOrder item) {
        // The amount is inserted as is, so an amount of 12.50 yields "¥12.50".
        String fee = String.format("¥%s", item.amount);
        ((TextView) findViewById(R.id.letter_title)).setText(fee);
        ((TextView) findViewById(R.id.letter_subtitle)).setText(item.subtitle);
    }

    private void inflateView() {
        inflate(getContext(), R.layout.envelope_letter_item, this);
    }
}
