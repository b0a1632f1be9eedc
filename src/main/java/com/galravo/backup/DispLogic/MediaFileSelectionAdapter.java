/*
 * Backs a list of local media files in which each row's checkbox marks that item as selected. The
 * constructor sorts the caller's collection in place by last modification date, newest first, and
 * then drops adjacent duplicate file IDs from that sorted order. getView binds each row from the
 * same collection. Tapping a row or pressing DPAD center toggles its checkbox, whose listener
 * writes the mark back to the collection and reports it to an optional ICallBack. setSelected and
 * setSelectedAll change marks from outside and refresh the list only when a mark changed, without
 * calling the callback. playMediaFile passes a file to whatever app views its media type.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.Vitems.VItem;
import com.galravo.backup.AppData.Vitems.VItemCollection;
import com.galravo.backup.R;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;

public class MediaFileSelectionAdapter extends BaseAdapter implements View.OnKeyListener, AbsListView.OnScrollListener {

    private Activity parentActivity;
    private VItemCollection localMediaCollection; //always contains LocalMedia items

    private final HashMap<String, SoftReference<Bitmap>> Cache = new HashMap<String, SoftReference<Bitmap>>();

    private LayoutInflater mInlater;
    private boolean isToUseThumbnailsInVideo = false;

    /**
     * Null when the three-argument constructor is used; the checkbox listener checks for null
     * before each call.
     */
    private MediaFileSelectionAdapter.ICallBack mCallBack = null;

    /**
     * When true, image and video rows get placeholder icons instead of loader thumbnails.
     */
    boolean isScrolling = false;

    private MediaThumbnailLoader mediaThumbnailLoader;
    final int ico_audio;
    final int ico_video;
    final int ico_image;


    public MediaFileSelectionAdapter(Activity parentActivity,
                                     DBconstans.BackupActionType type,
                                     VItemCollection localMediaCollection) {
        // Passes no callback, so selection changes are stored but not reported.
        this(parentActivity, type, localMediaCollection, null);
    }

    public MediaFileSelectionAdapter(Activity parentActivity,
                                     DBconstans.BackupActionType type,
                                     VItemCollection localMediaCollection,
                                     ICallBack callBack) {
        this.orientations = new HashMap<String, Integer>();
        this.parentActivity = parentActivity;
        this.localMediaCollection = localMediaCollection;

        // Sort by last modification date
        if (localMediaCollection != null) {
            Collections.sort(localMediaCollection, new Comparator<VItem>() {
                @Override
                public int compare(VItem lhs, VItem rhs) {
                    // Compares the sign instead of casting the long difference to int, which could
                    // overflow. Example: lhs modified at 2000 and rhs at 1000 gives 1000, so the
                    // result is -1 and lhs sorts first; the newest item is at the top.
                    long timeOffset = lhs.getLastDateModified() - rhs.getLastDateModified();

                    return (timeOffset == 0) ? 0 : (timeOffset < 0 ? 1 : -1); //Descending order
                }
            });
        }

        // With this false, every video row takes the plain icon branch in getView.
        this.isToUseThumbnailsInVideo = false;
        this.mCallBack = callBack;
        //removing adjacent duplications
        VItem prev = null;
        // Only neighbours in the sorted order are compared, so IDs A, A, B become A, B while A, B,
        // A stays unchanged. Index 0 is never removed, and after a removal i steps back so the
        // next item is compared with the one that was kept.
        for (int i = 0; i < this.localMediaCollection.size(); i++) {
            if (prev != null && prev.getFileID().equals(this.localMediaCollection.get(i).getFileID())) {
                this.localMediaCollection.remove(i);
                i--;
            }
            prev = this.localMediaCollection.get(i);
        }
        this.mInlater = LayoutInflater.from(this.parentActivity);

        // Address case when list is empty.
        if (localMediaCollection.size() == 0) {
            TextView emptyList = (TextView) parentActivity.findViewById(R.id.textView_mainListEmpty);
            if (emptyList != null)
                emptyList.setVisibility(View.VISIBLE);

        }


        ico_audio = R.drawable.ico_type_audio;
        ico_video = R.drawable.ico_type_video;
        ico_image = R.drawable.ico_type_image;

        //creating the thumbnails loader
        mediaThumbnailLoader = new MediaThumbnailLoader(this.parentActivity);

    }

    // Event handler that responds to "selection change" events in ListView or GridView
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only care about the DPAD center pressed event

        boolean isActionUpOnKeyEvent = (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_DOWN;
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode && isActionUpOnKeyEvent) {

            // Requires the listener to be set on a ListView; on any other view the cast throws.
            View itemSelected = ((ListView) v).getSelectedView();
            if (itemSelected == null) {

                return false;
            } //changing the checkbox next to this item by one action of the user (DPAD center)
            MediaFileSelectionAdapter.ViewHolder holder =
                    (MediaFileSelectionAdapter.ViewHolder) itemSelected.getTag();
            if (holder.chBox.isEnabled()) {
                holder.chBox.setChecked(!holder.chBox.isChecked());
            }

            // The key is consumed even when the selected row's box is disabled.
            return true;
        }
        return false;
    }

    @Override
    public int getCount() {
        return localMediaCollection.size();
    }

    @Override
    public Object getItem(int position) {
        return localMediaCollection.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    /**
     * Stored on each row view through setTag so onKey and the click listener can reach the
     * checkbox.
     */
    public static class ViewHolder {
        protected TextView fileName;
        protected TextView fileSize;
        protected ImageView fileImage;
        protected CheckBox chBox;
        protected Drawable icon;
        protected int position;
    }

    /**
     * Rotation per full file path, filled the first time a path is bound and never cleared.
     */
    private HashMap<String, Integer> orientations;

    /**
     * Binds one list row: it reuses or inflates the view, restores the checkbox state with the
     * listener detached, attaches new listeners, and then fills name, size and icon by the
     * collection's content type.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        MediaFileSelectionAdapter.ViewHolder holder;

        // reuse views
        if (convertView == null) {
            convertView = mInlater.inflate(R.layout.file_list_record, null);
            // configure view holder
            holder = new MediaFileSelectionAdapter.ViewHolder();
            holder.fileName = ((TextView) convertView.findViewById(R.id.flr_name_TextView));
            holder.fileSize = ((TextView) convertView.findViewById(R.id.flr_size_TextView));
            holder.fileImage = ((ImageView) convertView.findViewById(R.id.flr_icon_ImageView));
            holder.chBox = ((CheckBox) convertView.findViewById(R.id.flr_CeckBox));
            convertView.setTag(holder);

            // Runs only for newly inflated views; a recycled view was registered when it was first
            // created.
            parentActivity.registerForContextMenu(convertView);
        } else {
            holder = (MediaFileSelectionAdapter.ViewHolder) convertView.getTag();
        }

        // synced files are shown checked and cannot be changed
        holder.chBox.setOnCheckedChangeListener(null);
        // Synced items get a disabled box, so a tap, a row click or DPAD center cannot change
        // them.
        holder.chBox.setEnabled(!localMediaCollection.get(position).isSynced());
        // Runs before the listener is attached, so a change of checked state here does not go
        // through the callback.
        holder.chBox.setChecked(localMediaCollection.get(position).isSelectionMarked() || localMediaCollection.get(position).isSynced());

        // Setting checkbox listener
        holder.chBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // The result of setSelectionMark is not used here, and the mark is stored even
                // when no callback is set.
                localMediaCollection.setSelectionMark(position, isChecked); //updating selection
                if (mCallBack != null) {
                    mCallBack.onItemSelectionStateChanged(position, isChecked);
                    // Fires whenever a check leaves every item selected. With 3 items and 3
                    // selected, it fires again on each later check.
                    if (localMediaCollection.getSelectedItemCount() >= localMediaCollection.size()) {
                        mCallBack.onAllItemsSelected();
                    }
                }
            }
        });
        // clicking the row toggles its checkbox
        final MediaFileSelectionAdapter.ViewHolder holderFRef = holder;
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggling runs the checkbox listener, so a row click and a tap on the box have
                // the same effect.
                if (holderFRef.chBox.isEnabled()) {
                    holderFRef.chBox.setChecked(!holderFRef.chBox.isChecked());
                }
            }
        });

        // Requires the body token to be a VItem.File; any other type makes this cast throw.
        final VItem.File file = (VItem.File) localMediaCollection.get(position).getBodyToken();
        if (holder.fileName != null)
            holder.fileName.setText(file.getName());
        // A synced row shows the Synchronized string in place of its size.
        if (holder.fileSize != null)
            if (this.localMediaCollection.get(position).isSynced())
                holder.fileSize.setText(R.string.Synchronized);
            else
                holder.fileSize.setText(Utils2.formatSize(file.getSize()));


        // Key for the orientation cache and the path given to the thumbnail loader.
        String fullFilePath = file.getPath() + file.getName();

        switch (localMediaCollection.getCollectionPreferredType()) {
            case Audio_File:
                holder.fileImage.setImageResource(ico_audio);
                holder.icon = parentActivity.getResources().getDrawable(ico_audio);
                break;
            case Video_File:
                if (!isToUseThumbnailsInVideo)
                    holder.fileImage.setImageResource(ico_video);
                else
                    try {


                        long fileId = localMediaCollection.get(position).getLocalID();
                        // A local ID of -1 skips the loader and shows the icon.
                        if (fileId != -1) {
                            if (!isScrolling) {
                                Bitmap bitmap = mediaThumbnailLoader.loadBitmap(fullFilePath, fileId, holder.fileImage, null, ico_video, true, -1);
                                if (bitmap != null) {
                                    holder.fileImage.setImageBitmap(bitmap);
                                }
                            } else {
                                holder.fileImage.setImageResource(ico_video);
                            }

                        } else {
                            holder.fileImage.setImageResource(ico_video);
                        }
                    } catch (Exception e) {
                        //falling back to the default icon
                        holder.fileImage.setImageResource(ico_video);
                    }
                holder.icon = parentActivity.getResources().getDrawable(ico_video);
                break;
            case Image_File:
                try {

                    Integer orientation = null;
                    if (!orientations.containsKey(fullFilePath)) {
                        // Read only for paths that are not cached yet.
                        orientation = Utils.getRotationFromJPEGOrientation(fullFilePath, 0);
                        orientations.put(fullFilePath, orientation);
                    } else {
                        orientation = orientations.get(fullFilePath);
                    }

                    long fileId = localMediaCollection.get(position).getLocalID();
                    if (fileId != -1) {
                        if (!isScrolling) {
                            // The loader also gets the target view and the fallback icon; only a
                            // non-null returned bitmap is set here.
                            Bitmap bitmap = mediaThumbnailLoader.loadBitmap(fullFilePath, fileId, holder.fileImage, null, ico_image, false, orientation);
                            if (bitmap != null) {
                                holder.fileImage.setImageBitmap(bitmap);
                            }
                        } else
                            holder.fileImage.setImageResource(ico_image);
                    } else {
                        holder.fileImage.setImageResource(ico_image);
                    }

                } catch (Exception e) {
                    //falling back to the default icon
                    holder.fileImage.setImageResource(ico_image);
                }
                // Set for every image row, whatever the thumbnail outcome.
                holder.icon = parentActivity.getResources().getDrawable(ico_image);
                break;


            default:
                break;
        }


        holder.position = position;

        return convertView;
    }

    /**
     * Refreshes the list only when the collection reports a change. The callback is not told,
     * because getView rebinds the box while its listener is detached.
     */
    public void setSelected(int position, boolean isSelected) {
        if (localMediaCollection.setSelectionMark(position, isSelected)) {
            notifyDataSetChanged();
        }
    }


    public boolean setSelectedAll(boolean isSelected) {
        boolean needUpdate = false;
        for (int i = 0; i < localMediaCollection.size(); i++) {
            // The non-short-circuit |= visits every item, even after one changes.
            needUpdate |= localMediaCollection.setSelectionMark(i, isSelected);
        }
        if (needUpdate)
            notifyDataSetChanged();

        return needUpdate;
    }

    /**
     * Callback for selection changes
     */
    public interface ICallBack {
        /**
         * To be announced to callback when an item is selected/unselected
         *
         * @param position  the item position
         * @param isChecked the new selection state
         */
        void onItemSelectionStateChanged(int position, boolean isChecked);

        /**
         * To be announced to callback when all items have been selected
         */
        void onAllItemsSelected();
    }

    public void playMediaFile(int position) throws IOException {

        // An implicit view intent; startActivity throws ActivityNotFoundException when no
        // installed app handles it.
        Intent intent = new Intent(android.content.Intent.ACTION_VIEW);

        // Stays empty for any content type other than audio, video and image.
        String type = "";

        switch (localMediaCollection.get(position).getContentType()) {
            case Audio_File:
                type = "audio/*";
                break;
            case Video_File:
                type = "video/*";
                break;
            case Image_File:
                type = "image/*";
                break;

            default:
                break;
        }

        // The file ID is used directly as the file system path.
        String url = localMediaCollection.get(position).getFileID();
        File file = new File(url);
        intent.setDataAndType(Uri.fromFile(file), type);
        parentActivity.startActivity(intent);
    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }

}
