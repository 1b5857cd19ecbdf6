/*
 * Bottom sheet listing each ChildInfo.Relation label plus a final cancel row, and reporting the
 * tap through RelationChooseListener. It uses the same two layouts as the school and class
 * choosers. Like them, it dismisses itself before reporting.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.dttpay.jiaofutong.R;

public class RelationChooseDialog extends Dialog {
    private Context context;
    private RelationChooseListener listener;
    private LinearLayout contentLayout;

    public RelationChooseDialog(Context context, int theme) {
        super(context, theme);
        this.context = context;
    }


    public interface RelationChooseListener {
        void onSelected(boolean picked, int relationIndex, String relationName);
    }

    public void setListener(RelationChooseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_child_choose_school);
        buildItems();
        Window window = getWindow();
        window.getAttributes().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private void buildItems() {
        contentLayout = (LinearLayout) findViewById(R.id.layout_choose_content);
        // Clearing first means a repeated build does not stack duplicate rows.
        contentLayout.removeAllViews();
        // Builds one more row than there are constants. With three constants, rows 0 to 2 are
        // relations and row 3 is 取消选择.
        for (int i = 0; i < ChildInfo.Relation.values().length + 1; i++) {
            View itemView = LayoutInflater.from(context).inflate(R.layout.item_choose_child_info, null);
            TextView relationTV = (TextView) itemView.findViewById(R.id.tv_choose_child_item);
            if (i <= ChildInfo.Relation.values().length - 1) {
                relationTV.setText(ChildInfo.Relation.values()[i].getLabel());
            } else {
                relationTV.setText("取消选择");
            }


            final int index = i;
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Dismissal comes before the callback, and it happens even without a listener.
                    dismiss();

                    if (listener != null) {
                        if (index <= ChildInfo.Relation.values().length - 1) {
                            ChildInfo.Relation[] values = ChildInfo.Relation.values();
                            // Reports ordinal() along with the label text, so FATHER gives 0 and
                            // OTHER gives 2.
                            listener.onSelected(true, values[index].ordinal(), values[index].getLabel());
                        } else {
                            // Cancel reports index 0, the same as FATHER, so callers must check
                            // picked before using the index.
                            listener.onSelected(false, 0, null);
                        }

                    }
                }
            });
            contentLayout.addView(itemView);
        }

    }

}
