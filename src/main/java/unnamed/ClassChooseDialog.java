/*
 * Bottom sheet that turns a list of ClassInfo into tappable rows and reports the tap through
 * ClassChooseListener. onCreate sets the layout, builds one inflated row per class followed by two
 * fixed rows, and docks the window at the bottom at full width. Every row tap dismisses the dialog
 * first. Then, if a listener is set, it reports a result worked out from the row's index.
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

import java.util.List;

/**
 * Lists the classes plus two extra rows. "以上班级都不是" reports picked true with a null id and name.
 * The last row reports picked false.
 */
public class ClassChooseDialog extends Dialog {

    private Context context;
    private ClassChooseListener listener;
    private LinearLayout contentLayout;
    /**
     * Kept as the caller's reference, and rows read it again on click, so its contents should not
     * change while the dialog is shown.
     */
    private List<ClassInfo> classes;


    public ClassChooseDialog(Context context, List<ClassInfo> classes, int theme) {
        super(context, theme);
        this.context = context;
        this.classes = classes;

    }



    public interface ClassChooseListener {
        void onSelected(boolean picked, String classId, String className);
    }

    public void setListener(ClassChooseListener listener) {
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_child_choose_school);
        // Must follow setContentView, because buildItems looks up layout_choose_content in that
        // layout.
        buildItems();

        Window window = getWindow();
        window.getAttributes().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private void buildItems() {
        contentLayout = (LinearLayout) findViewById(R.id.layout_choose_content);
        // Clearing first means a repeated build does not stack duplicate rows.
        contentLayout.removeAllViews();
        // With a null list no rows are built, not even the two fixed ones.
        if (classes != null) {

            // Runs size + 2 times. With 3 classes, indices 0 to 2 are classes, 3 is the
            // none-of-these row and 4 is the cancel row.
            for (int i = 0; i < classes.size() + 2; i++) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_choose_child_info, null);
                TextView classNameTV = (TextView) itemView.findViewById(R.id.tv_choose_child_item);


                if (i <= classes.size() - 1) {
                    // The row shows the grade, while the click reports the class id and name.
                    classNameTV.setText(classes.get(i).getGrade());
                } else {
                    if (i == classes.size()) {
                        classNameTV.setText("以上班级都不是");
                    } else {
                        classNameTV.setText("取消选择");
                    }
                }
                // Copied into a final local so each anonymous listener keeps its own row index.
                final int index = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        // Dismissal happens before the callback, and it happens even when no
                        // listener is set.
                        dismiss();

                        if (listener != null) {
                            if (index <= classes.size() - 1) {
                                listener.onSelected(true, classes.get(index).getClassId(), classes.get(index).getClassName());
                            } else {
                                if (index == classes.size()) {
                                    listener.onSelected(true, null, null);
                                } else {
                                    listener.onSelected(false, null, null);
                                }
                            }
                        }
                    }
                });
                contentLayout.addView(itemView);
            }

        }
    }
}
