/*
 * Modal notice showing one photo and one name, both fixed at construction and bound to their views
 * in onCreate. Touches outside are ignored, so only the tv_know button or the back key closes it.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * 班级信息提示对话框
 *
 */
public class ClassPromptDialog extends Dialog {
    private ImageView photoView;
    private TextView nameView;
    private String photoUrl;
    private String name;
    public ClassPromptDialog(Context context, int theme, String photoUrl, String name) {
        super(context, theme);
        this.photoUrl = photoUrl;
        this.name = name;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_update_class_prompt);
        initViews();
        setCanceledOnTouchOutside(false);
    }

    private void initViews() {
        photoView = (ImageView) findViewById(R.id.iv_prompt_photo);
        nameView = (TextView) findViewById(R.id.tv_prompt_name);
        // The same drawable serves as the placeholder while loading and as the fallback when the
        // photo fails, so that slot shows the group icon both before a load and in place of a
        // failed one.
        DisplayOptions.Builder builder = new DisplayOptions.Builder();
        builder.showImageOnLoading(R.drawable.ic_groupchat_holo);
        builder.showImageOnFail(R.drawable.ic_groupchat_holo);
        ImageLoader.getInstance().displayImage(photoUrl, photoView, builder.build());
        nameView.setText(name);
        findViewById(R.id.tv_know).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
}
