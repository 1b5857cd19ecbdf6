/*
 * Bottom sheet that lists School names and reports the tapped one through SchoolChooseListener.
 * Rows are built once in onCreate: one per school, then a 以上学校都不是 row that reports picked true
 * with a null id and name, then a 取消选择 row that reports picked false. Every tap dismisses the
 * dialog before the listener, if any, is called.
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

public class SchoolChooseDialog extends Dialog {
    private Context context;
    private SchoolChooseListener listener;
    private LinearLayout contentLayout;
    /**
     * Held by reference and read again at click time, so it should stay unchanged while the dialog
     * is shown. A null list yields no rows.
     */
    private List<School> schools;

    public SchoolChooseDialog(Context context, List<School> schools, int theme) {
        super(context, theme);
        this.context = context;
        this.schools = schools;

    }


    public interface SchoolChooseListener {
        void onSelected(boolean picked, String schoolId, String SchoolName);
    }

    public void setListener(SchoolChooseListener listener) {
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
        contentLayout.removeAllViews();
        if (schools != null) {

            // With 2 schools the loop makes 4 rows: indices 0 and 1 for schools, 2 for
            // none-of-these and 3 for cancel.
            for (int i = 0; i < schools.size() + 2; i++) {
                View itemView = LayoutInflater.from(context).inflate(R.layout.item_choose_child_info, null);
                TextView SchoolNameTV = (TextView) itemView.findViewById(R.id.tv_choose_child_item);


                if (i <= schools.size() - 1) {
                    SchoolNameTV.setText(schools.get(i).getName());
                } else {
                    if (i == schools.size()) {
                        SchoolNameTV.setText("以上学校都不是");
                    } else {
                        SchoolNameTV.setText("取消选择");
                    }
                }
                final int index = i;
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        dismiss();

                        if (listener != null) {
                            if (index <= schools.size() - 1) {
                                // Both values come from the same School, so a picked row reports
                                // its id together with the name that was shown.
                                listener.onSelected(true, schools.get(index).getId(), schools.get(index).getName());
                            } else {
                                if (index == schools.size()) {
                                    // picked is true here even though both values are null, so
                                    // callers tell this case apart by the null id.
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
