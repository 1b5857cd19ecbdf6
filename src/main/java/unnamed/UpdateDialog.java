/*
 * Update prompt whose text, download address and forced flag are fixed at construction and bound
 * to dialog_version in onCreate. A forced update turns off cancelling and removes the cancel
 * button and its separator, so confirming is the only way out. Confirming dismisses this dialog
 * and shows a new ApkDownloader built from the address and the flag.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

public class UpdateDialog extends Dialog {
    private String content;
    private boolean forced;
    private Context context;
    private String downloadUrl;

    public UpdateDialog(String content, String updateUrl, boolean forceToUpdate, Context context,
            int themeResId) {
        super(context, themeResId);
        this.context = context;
        this.content = content;
        this.downloadUrl = updateUrl;
        this.forced = forceToUpdate;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_version);
        setCancelable(!forced);
        setCanceledOnTouchOutside(!forced);
        final View viewSerpateCenter = findViewById(R.id.viewSerpateCenter);
        TextView tvCancel = (TextView) findViewById(R.id.tvCancel);
        TextView tvOk = (TextView) findViewById(R.id.tvOk);
        TextView tvDetail = (TextView) findViewById(R.id.tvDetail);
        TextView tvTitle = (TextView) findViewById(R.id.tvTitle);

        if (forced) {
            tvCancel.setVisibility(View.GONE);
            viewSerpateCenter.setVisibility(View.GONE);
        }

        tvTitle.setText("更新提示");
        // Concatenating with "" turns content into a String, so a null content appears as the text
        // "null".
        tvDetail.setText("" + content);
        tvCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateDialog.this.dismiss();
            }
        });
        tvOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                UpdateDialog.this.dismiss();
                new ApkDownloader(context,downloadUrl,forced).show();
            }
        });
    }
}
