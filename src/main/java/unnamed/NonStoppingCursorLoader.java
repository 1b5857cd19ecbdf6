package unnamed;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

/**
 * A CursorLoader whose running load is not cancelled when the loader is stopped.
 */
public class NonStoppingCursorLoader extends CursorLoader {

    public NonStoppingCursorLoader(Context context, Uri uri, String[] projection,
                                   String selection, String[] selectionArgs,
                                   String sortOrder) {
        super(context, uri, projection, selection, selectionArgs, sortOrder);
    }

    @Override
    protected void onStopLoading() {
        // Don't cancel task
    }

}
