/*
 * Bottom dialog with a single wheel of years, from fifty before to fifty after the current year,
 * each written with the 年 suffix. onCreate builds the wheel and starts it on the caller's
 * selectedYear when that matches an entry, or on the current year otherwise. When the wheel
 * changes or stops scrolling, the row views are restyled so the centred year stands out. Confirm
 * passes the centred entry's text to the listener and then dismisses.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.dalsalix.messenger.ui.whell.ArrayWheelAdapter;
import com.dalsalix.messenger.ui.whell.OnWheelChangedListener;
import com.dalsalix.messenger.ui.whell.OnWheelScrollListener;
import com.dalsalix.messenger.ui.whell.WheelView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class YearPickerDialog extends Dialog implements View.OnClickListener {
    private WheelView wheelView;
    private Context context;
    /**
     * Must match an entry exactly, digits plus 年. Any other text, and also null or empty, falls
     * back to the current year.
     */
    private String selectedYear;
    private ArrayWheelAdapter adapter;


    public interface YearPickListener {
        void onYearSelected(String year);
    }

    /**
     * May be null, in which case confirm just dismisses without reporting.
     */
    private YearPickListener listener;

    public YearPickerDialog(Context context, int theme, String selectedYear, YearPickListener listener) {
        super(context, theme);
        this.context = context;
        this.selectedYear = selectedYear;
        this.listener = listener;
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(ResourceIds.LayoutRes.dialog_choose_entrance_year);
        buildWheels();
        Window window = getWindow();
        window.getAttributes().width = android.view.ViewGroup.LayoutParams.MATCH_PARENT;
        window.setGravity(Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
    }

    private void buildWheels() {
        wheelView = (WheelView) this.findViewById(ResourceIds.IdRes.whell_1);
        wheelView.setWheelBackground(ResourceIds.DrawableRes.wheel_bg_holo);
        wheelView.setWheelForeground(ResourceIds.DrawableRes.wheel_val_holo);

        // This index is passed both to the adapter and to setCurrentItem below.
        int currentIndex = findCurrentIndex();

        adapter = new ArrayWheelAdapter(context, buildYears(), currentIndex);
        wheelView.setViewAdapter(adapter);

        wheelView.addChangingListener(new OnWheelChangedListener() {
            @Override
            public void onChanged(WheelView wheel, int oldValue, int newValue) {
                // The wheel's current item index picks the adapter's string, which
                // highlightSelected then matches against the text of each row view.
                String currentText = (String) adapter.getItem(wheel.getCurrentItem());
                highlightSelected(currentText, adapter);
            }
        });
        wheelView.addScrollingListener(new OnWheelScrollListener() {

            @Override
            public void onScrollingStarted(WheelView wheel) {

            }

            @Override
            public void onScrollingFinished(WheelView wheel) {
                // Repeats the restyle once scrolling stops, using the index the wheel settled on.
                String currentText = (String) adapter.getItem(wheel.getCurrentItem());
                highlightSelected(currentText, adapter);
            }
        });
        wheelView.setCurrentItem(currentIndex);

        this.findViewById(ResourceIds.IdRes.ll_cancel).setOnClickListener(this);
        this.findViewById(ResourceIds.IdRes.ll_confirm).setOnClickListener(this);
    }


    /**
     * Matches by text, not by index: every row view whose text equals f gets the dark bold style,
     * and all the others get the grey normal one.
     */
    public void highlightSelected(String f, ArrayWheelAdapter parentNumericAdapter) {
        List<View> arrayList = parentNumericAdapter.getItemViews();
        for (int i = 0, n = arrayList.size(); i < n; i++) {
            TextView numTextView = (TextView) arrayList.get(i);
            String currentText = numTextView.getText().toString();
            if (f.equals(currentText)) {
                numTextView.setTextColor(Color.parseColor("#50545D"));
                numTextView.setTypeface(Typeface.SANS_SERIF, Typeface.BOLD);
            } else {
                numTextView.setTextColor(Color.parseColor("#949494"));
                numTextView.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            }
        }
    }

    private List<String> buildYears() {
        Calendar c = Calendar.getInstance();
        int currentYear = c.get(Calendar.YEAR);
        List<String> years = new ArrayList<String>();
        // Builds 101 entries: index 0 is fifty years back, index 50 is the current year and index
        // 100 is fifty years ahead.
        for (int i = -50; i <= 50; i++) {
            years.add(String.valueOf(currentYear + i) + "年");
        }
        return years;
    }

    private int findCurrentIndex() {
        List<String> years = buildYears();
        if (!TextUtils.isEmpty(selectedYear)) {
            // Linear search. For example, a match at index 52 means two years after the current
            // year.
            for (int i = 0; i < years.size(); i++) {
                if (years.get(i).equals(selectedYear)) {
                    return i;
                }
            }
        }
        // index of the current year
        return 50;
    }


    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == ResourceIds.IdRes.ll_cancel) {
            dismiss();
        } else if (id == ResourceIds.IdRes.ll_confirm) {
            if (listener != null) {
                // Reports the full entry text including 年, so callers that want a number must
                // strip the suffix.
                String currentValue = (String) adapter.getItem(wheelView.getCurrentItem());
                listener.onYearSelected(currentValue);
            }
            dismiss();

        }
    }
}
