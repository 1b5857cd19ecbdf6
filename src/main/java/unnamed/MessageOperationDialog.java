/*
 * List popup of text operations. setItems stores the labels and a DialogInterface.OnClickListener
 * before the dialog is shown. onCreate then binds the labels to the ListView through
 * OperationListAdapter. A tap passes this dialog and the row position to the listener, then closes
 * the dialog.
 */
package unnamed;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.dalsalix.messenger.ui.OperationListAdapter;

/**
 * 消息操作框
 *
 */
public class MessageOperationDialog extends Dialog {
    private Context context;
    private ListView listView;
    private OnClickListener itemListener;
    private String[] items;

    public MessageOperationDialog(Context context, int theme) {
        super(context, theme);
        attachContext(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_message_operation);
        listView = (ListView) findViewById(R.id.lv_message_operation);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                if (itemListener != null) {
                    // The position is passed as the listener's which argument. The dialog
                    // dismisses whether or not a listener is set.
                    itemListener.onClick(MessageOperationDialog.this, position);
                }
                MessageOperationDialog.this.dismiss();
            }
        });
        // Without setItems before the first show, the list is built from an empty array rather
        // than null. Items set after onCreate are not picked up.
        if (items == null) {
            items = new String[0];
        }
        OperationListAdapter adapter;
        listView.setAdapter(adapter = new OperationListAdapter(context, items));
        setCanceledOnTouchOutside(true);
    }

    private void attachContext(Context context) {
        this.context = context;
    }

    public void setItems(String[] items, OnClickListener listener) {
        this.itemListener = listener;
        this.items = items;
    }
}
