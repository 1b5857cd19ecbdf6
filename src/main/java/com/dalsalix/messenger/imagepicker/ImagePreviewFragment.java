/*
 * Shows images full-screen in a ViewPager and lets the user build a selection that goes back
 * through ImagePreviewActivity. Pages come from the caller's list when no bucket id is given, or
 * else from a loader query on one MediaStore bucket. selectedUris and position are shared by the
 * page, check-box and click handlers, and send, back or a finished edit each end the activity with
 * an Intent carrying the selection. onCreate restores state before onActivityCreated reaches
 * refreshUi, which wires the listeners.
 */
package com.dalsalix.messenger.imagepicker;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Images.Media;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalsalix.messenger.ui.BaseFrag;
import com.dalsalix.messenger.utils.ImageUtils;
import com.dalsalix.messenger.utils.MemoryUtil;

import java.io.File;
import java.util.ArrayList;

import uk.co.senab.photoview.PhotoView;
import uk.co.senab.photoview.PhotoViewAttacher;

import unnamed.FileUtils2;
import unnamed.NonStoppingCursorLoader;
import unnamed.MessageDialog2;
import unnamed.R;

public class ImagePreviewFragment extends BaseFrag implements LoaderManager.LoaderCallbacks<Cursor>,
        ViewPager.OnPageChangeListener, View.OnClickListener, CompoundButton.OnCheckedChangeListener,
        PhotoViewAttacher.OnPhotoTapListener {

    /**
     * The same keys serve for the launch arguments and for saved state, so a caller must put its
     * extras under these names.
     */
    private static final String KEY_BUCKET_ID = "bucketId";
    private static final String KEY_SELECTED_URIS = "selectUris";
    private static final String KEY_POSITION = "position";
    private static final String KEY_CHOOSE_PHOTO_NUM = "choose_photo_num";
    /**
     * Matched in onActivityResult to recognise the edit screen's reply.
     */
    private static final int REQUEST_EDIT_PICTURE = 0;

    private String bucketId;
    /**
     * Index into the pager's list of pages, not into selectedUris.
     */
    private int position = 0;

    private ImageView backButton;
    private CompoundButton selectCheckBox;
    private CompoundButton originalCheckBox;
    private Button sendButton;
    private Button editButton;
    private TextView selectNumText;
    private ViewPager pager;

    /**
     * The list from the arguments is changed in place and returned in every result Intent.
     */
    private ArrayList<Uri> selectedUris;
    /**
     * Zero means the limit of 9 applied in onCheckedChanged.
     */
    private int choosePhotoNum;

    private boolean barsVisible = true;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // refreshUi calls selectedUris.size(), so the arguments must contain a list under the
        // selectUris key, even an empty one.
        if (savedInstanceState == null) {
            bucketId = getArguments().getString(KEY_BUCKET_ID);
            selectedUris = getArguments().getParcelableArrayList(KEY_SELECTED_URIS);
            position = getArguments().getInt(KEY_POSITION, 0);
            choosePhotoNum = getArguments().getInt(KEY_CHOOSE_PHOTO_NUM, 0);
        } else {
            bucketId = savedInstanceState.getString(KEY_BUCKET_ID);
            selectedUris = savedInstanceState.getParcelableArrayList(KEY_SELECTED_URIS);
            position = savedInstanceState.getInt(KEY_POSITION, 0);
            choosePhotoNum = savedInstanceState.getInt(KEY_CHOOSE_PHOTO_NUM, 0);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.frag_image_preview, null);
    }

    /**
     * Views are only looked up here; listeners are attached in refreshUi once the pages are known.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        backButton = (ImageView) view.findViewById(R.id.back);
        selectCheckBox = (CompoundButton) view.findViewById(R.id.select);
        originalCheckBox = (CompoundButton) view.findViewById(R.id.original_image);
        sendButton = (Button) view.findViewById(R.id.send);
        editButton = (Button) view.findViewById(R.id.edit);
        pager = (ViewPager) view.findViewById(R.id.pager);
        selectNumText = (TextView) view.findViewById(R.id.selectNum);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The pager gets a copy of the selection, so unticking an image drops it from selectedUris
        // but leaves its page in place.
        if (TextUtils.isEmpty(bucketId)) {
            // load picture from provided list
            refreshUi(new ArrayList<Uri>(selectedUris));
        } else {
            // load picture from album
            getLoaderManager().initLoader(0, null, this);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String[] projection = {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA};
        // Limits rows to the requested bucket whose DATA text sorts after '/0', and orders them by
        // descending id.
        return new NonStoppingCursorLoader(
                getActivity(),
                Media.EXTERNAL_CONTENT_URI,
                projection,
                Media.BUCKET_ID + "=? AND " + Media.DATA + ">'/0'",
                new String[]{bucketId},
                MediaStore.Images.Media._ID + " DESC"
        );
    }

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor c) {
        loadUrisFromCursor(loader, c);
    }

    public void loadUrisFromCursor(Loader<Cursor> loader, Cursor c) {
        ArrayList<Uri> uris = new ArrayList<Uri>(c.getCount());
        // Rewinds first, so a cursor that is delivered again after being read to the end is walked
        // from its start.
        c.moveToPosition(-1);
        while (c.moveToNext()) {
            File file = new File(c.getString(c.getColumnIndex(MediaStore.MediaColumns.DATA)));
            // Rows whose file is gone are skipped, so page indexes can differ from cursor rows.
            if (file != null && file.exists())
                uris.add(Uri.fromFile(file));
        }
        refreshUi(uris);
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Only the first call installs an adapter; a later call, such as after a reload, keeps the
     * current pages and ignores uris.
     */
    private void refreshUi(ArrayList<Uri> uris) {

        // The dimmed send button still works: send with nothing selected sends the current page.
        if (selectedUris.size() == 0) {
            sendButton.setText(R.string.image_send);
            sendButton.setAlpha(0.25f);
            selectNumText.setVisibility(View.GONE);
        } else {
            sendButton.setText(getString(R.string.image_send));
            selectNumText.setVisibility(View.VISIBLE);
            selectNumText.setText(selectedUris.size() + "");
            sendButton.setAlpha(1f);
        }
        updateEditButton();
        backButton.setOnClickListener(this);
        sendButton.setOnClickListener(this);
        editButton.setOnClickListener(this);
        if (pager.getAdapter() == null) {
            PreviewPagerAdapter adapter = new PreviewPagerAdapter(uris);
            pager.setAdapter(adapter);
        }
        // Runs before the page listener is attached, so restoring the position does not go through
        // onPageSelected.
        pager.setCurrentItem(position, false);
        pager.setOnPageChangeListener(this);
        // The box follows the pager's own list; it is left as is when the position is beyond that
        // list, for example an empty album or files deleted since the position was saved.
        PreviewPagerAdapter current = (PreviewPagerAdapter) pager.getAdapter();
        if (position < current.getCount()) {
            selectCheckBox.setChecked(selectedUris.contains(current.getUri(position)));
        }
        // Attached only after the box was synced, so setting its state above does not add or
        // remove a selection.
        selectCheckBox.setOnCheckedChangeListener(this);
        originalCheckBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Saving the live selection means a recreated fragment reads the edited list, not the
        // original arguments.
        outState.putString(KEY_BUCKET_ID, bucketId);
        outState.putParcelableArrayList(KEY_SELECTED_URIS, selectedUris);
        outState.putInt(KEY_POSITION, position);
        outState.putInt(KEY_CHOOSE_PHOTO_NUM, choosePhotoNum);
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        switch (buttonView.getId()) {
            case R.id.select:
                // Adds only on a tick and removes only on an untick, so a repeated event never
                // duplicates an entry.
                Uri uri = ((PreviewPagerAdapter) pager.getAdapter()).getUri(position);
                if (selectedUris.contains(uri)) {
                    if (!isChecked) {
                        selectedUris.remove(uri);
                    }
                } else {
                    if (isChecked) {
                        selectedUris.add(uri);
                    }
                }
                updateEditButton();

                int selectedNum = selectedUris.size();
                final int defaultPhotoNum = 9;
                // With choosePhotoNum 0 the limit is 9, so ticking a tenth image gives selectedNum
                // 10 and takes the branch below.
                int photoNum = choosePhotoNum == 0 ? defaultPhotoNum : choosePhotoNum;
                if (selectedNum == 0) {
                    sendButton.setText(R.string.image_send);
                    selectNumText.setVisibility(View.GONE);
                    sendButton.setAlpha(0.25f);
                } else if (selectedNum > photoNum) {
                    // Over the limit the tick is undone: the dialog is shown and the box unticked.
                    MessageDialog2.Builder builder = new MessageDialog2.Builder(buttonView.getContext());
                    builder.setMessage(getString(R.string.image_pick_count_prompt, photoNum));
                    builder.setPositiveButton("我知道了", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                        }
                    });
                    builder.build().show();
                    // The listener is still attached, so this re-enters onCheckedChanged with
                    // false, which removes the uri and shows the count of 9; the remove on the
                    // next line then finds nothing to remove.
                    selectCheckBox.setChecked(false);
                    selectedUris.remove(uri);
                } else {
                    sendButton.setText(getString(R.string.image_send));
                    selectNumText.setVisibility(View.VISIBLE);
                    selectNumText.setText(selectedUris.size() + "");
                    sendButton.setAlpha(1f);
                }
                break;

            // Ticking the original box turns editing off and shows the current file's size in the
            // label.
            case R.id.original_image:
                updateEditButton();
                updateOriginalSizeLabel();
                break;
        }
    }

    /**
     * Editing stays enabled only with at most one image selected and the original box clear; two
     * selections disable it.
     */
    private void updateEditButton() {
        if (selectedUris.size() > 1 || originalCheckBox.isChecked())
            editButton.setEnabled(false);
        else
            editButton.setEnabled(true);
    }

    private void updateOriginalSizeLabel() {
        if (originalCheckBox.isChecked()) {
            Uri uri = ((PreviewPagerAdapter) pager.getAdapter()).getUri(position);
            // Takes the path of the page URI; when no file exists there, the label shows the size
            // as 0.
            File file = new File(uri.getPath());
            long size = 0;
            if (file != null && file.exists()) {
                size = file.length();
            }
            originalCheckBox.setText(getString(R.string.original_image) + "(" + FileUtils2.formatSize(size) + ")");
        } else {
            originalCheckBox.setText(R.string.original_image);
        }
    }

    /**
     * Back ends with RESULT_CANCELED but still passes the current selection, so the caller can
     * keep the ticks.
     */
    public void returnSelection() {
        Intent res = new Intent();
        res.setType("image/*");
        res.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
        ((ImagePreviewActivity) getActivity()).finishCancelled(res);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back:
                returnSelection();
                break;

            case R.id.send:
                // With nothing ticked, the page on screen becomes the whole selection.
                if (selectedUris.size() == 0) {
                    Uri uri = ((PreviewPagerAdapter) pager.getAdapter()).getUri(position);
                    selectedUris.add(uri);
                }
                Intent intent = new Intent();
                // The first selected image becomes the Intent's data; the full list goes in
                // EXTRA_STREAM.
                Uri sourceUri = selectedUris.get(0);
                intent.setDataAndType(sourceUri, "image/*");
                intent.putExtra("use_original_image", originalCheckBox.isChecked());
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
                ((ImagePreviewActivity) getActivity()).finishWithResult(intent);
                break;

            case R.id.edit:
                Uri uri = ((PreviewPagerAdapter) pager.getAdapter()).getUri(position);
                //启动编辑页面
                Intent editIntent = new Intent(getActivity(), EditPictureActivity.class);
                // The edit button is disabled for more than one selection, so this edits the
                // single selected image, or the page on screen when none is ticked.
                editIntent.putExtra("picture_uri", selectedUris.size() == 0 ? uri : selectedUris.get(0));
                startActivityForResult(editIntent, REQUEST_EDIT_PICTURE);
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A finished edit replaces the whole selection with the edited image and ends the activity
        // at once, with the original-image flag false.
        if(resultCode == Activity.RESULT_OK) {
            if(requestCode == REQUEST_EDIT_PICTURE && data != null) {
                Uri editedUri = data.getParcelableExtra("picture_uri");
                if(editedUri != null) {
                    selectedUris.clear();
                    selectedUris.add(editedUri);

                    Intent intentEdited = new Intent();
                    Uri sourceUri = selectedUris.get(0);
                    intentEdited.setDataAndType(sourceUri, "image/*");
                    intentEdited.putExtra("use_original_image", false);
                    intentEdited.putParcelableArrayListExtra(Intent.EXTRA_STREAM, selectedUris);
                    ((ImagePreviewActivity) getActivity()).finishWithResult(intentEdited);
                }
            }
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    }

    @Override
    public void onPageScrollStateChanged(int state) {
    }

    /**
     * The field is set first because updateOriginalSizeLabel reads it; the parameter shadows the
     * field, so it is named through the outer instance.
     */
    @Override
    public void onPageSelected(int position) {
        ImagePreviewFragment.this.position = position;
        Uri uri = ((PreviewPagerAdapter) pager.getAdapter()).getUri(position);
        // The listener is detached while the box is synced, so moving to a page does not add it to
        // or remove it from the selection.
        selectCheckBox.setOnCheckedChangeListener(null);
        selectCheckBox.setChecked(selectedUris.contains(uri));
        selectCheckBox.setOnCheckedChangeListener(ImagePreviewFragment.this);
        updateOriginalSizeLabel();
    }

    @Override
    public void onPhotoTap(View view, float x, float y) {
        // Each tap on a photo flips both the title and bottom bars between shown and gone.
        barsVisible = !barsVisible;
        if (barsVisible) {
            getView().findViewById(R.id.title).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.bottom).setVisibility(View.VISIBLE);
        } else {
            getView().findViewById(R.id.title).setVisibility(View.GONE);
            getView().findViewById(R.id.bottom).setVisibility(View.GONE);
        }
    }

    /**
     * Each page is a PhotoView that is created when the pager asks for it and removed in
     * destroyItem; a null list gives no pages.
     */
    public class PreviewPagerAdapter extends PagerAdapter {
        private final ArrayList<Uri> uris;

        public PreviewPagerAdapter(ArrayList<Uri> uris) {
            this.uris = uris;
        }

        @Override
        public int getCount() {
            return uris == null ? 0 : uris.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            return createPage(container, position);
        }

        public View createPage(ViewGroup container, int position) {
            PhotoView photoView = new PhotoView(container.getContext());
            photoView.setOnPhotoTapListener(ImagePreviewFragment.this);

            // Decodes synchronously on the thread that builds the page; the result may be null,
            // which computeScale treats as a scale of 1.
            Bitmap b = loadPreviewBitmap(container.getContext(), uris.get(position));
            float scale = computeScale(container, b);
            // A 1000x9000 bitmap in a 1080x1920 container scores 5.0625, raising the maximum zoom
            // to 5.0625 and the middle zoom to 2.53125; scores of 3 or less keep PhotoView's own
            // zoom levels.
            if (scale > 3.0f) {
                photoView.setMaxScale(scale);
                photoView.setMidScale(scale / 2);
            }
            photoView.setImageBitmap(b);

            container.addView(photoView, ViewPager.LayoutParams.MATCH_PARENT, ViewPager.LayoutParams.MATCH_PARENT);
            return photoView;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }

        /**
         * position must be below getCount(), or the list lookup throws.
         */
        public Uri getUri(int position) {
            return uris == null ? null : uris.get(position);
        }
    }

    /**
     * Tries getBitmapAsLargeAsPossible only when MemoryUtil.getFreeMemory reports at least
     * 16*1024*1024, and falls back to getCompressBitmapByUri when that call is skipped or gives
     * null.
     */
    public static Bitmap loadPreviewBitmap(Context mContext, Uri uri) {
        Bitmap b = null;
        if (MemoryUtil.getFreeMemory() >= 16 * 1024 * 1024) {
            b = ImageUtils.getBitmapAsLargeAsPossible(mContext, uri, 1, 4);
        }
        if (b == null) {
            b = ImageUtils.getCompressBitmapByUri(mContext, uri, 640, 1000);
        }
        return b;
    }

    /**
     * Takes the larger of the bitmap-to-container ratios on each axis, counting an unmeasured side
     * as 1. A bitmap narrower than the container is then divided by its width ratio: 800x4000 in
     * 1080x1920 gives 2.0833, divided by 0.7407, which is 2.8125.
     */
    private static float computeScale(ViewGroup container, Bitmap b) {
        float scale = 1f;
        if (container != null && b != null) {
            float containerWidth = container.getMeasuredWidth();
            float containerHeight = container.getMeasuredHeight();
            float bWidth = b.getWidth();
            float bHeight = b.getHeight();
            float widthScale = containerWidth != 0 ? bWidth / containerWidth : 1;
            float heightScale = containerHeight != 0 ? bHeight / containerHeight : 1;
            scale = Math.max(widthScale, heightScale);
            if (bWidth < containerWidth) {
                scale /= widthScale;
            }
        }
        return scale;
    }

}
