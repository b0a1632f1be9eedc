/*
 * Backs a grid or list of local media files with one selectable view per item, and tracks how many
 * items are selected and their total size in bytes. The constructor drops adjacent duplicate file
 * IDs and counts synced items once. getView then binds each row from the shared collection,
 * choosing an icon or a loader-fetched thumbnail by the collection's preferred content type.
 * Selection mode starts with a long click or startSelectionMode and ends with removeSelectionMode.
 * While it is on, clicks and the DPAD center key toggle checkboxes, and each checkbox change goes
 * through changeSelectionMark and on to the ICallBack. Outside selection mode a click opens the
 * file in MediaPlayerActivity.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.SystemClock;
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
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.Utils;
import com.galravo.backup.utils.Utils2;

import java.util.HashMap;

public class MediaFileSelection2Adapter extends BaseAdapter implements View.OnKeyListener, AbsListView.OnScrollListener {

    private Activity parentActivity;
    private VItemCollection localMediaCollection; //always contains LocalMedia items

    private boolean isGridView = true;
    private LayoutInflater mInlater;
    /**
     * True only in grid view; when it is false, video rows get the plain video icon and the
     * thumbnail loader is never called for them.
     */
    private boolean isToUseThumbnailsInVideo;

    private final ICallBack mCallBack;

    /**
     * Running total in bytes of the selected files' sizes. changeSelectionMark keeps it in step,
     * it is reset to 0 when selection mode starts or ends, and it is sent to the callback with
     * each count change.
     */
    private long mSelectedFilesSize;
	/**
	 * Counted once in the constructor, after duplicates are removed; later changes to the
	 * collection do not update it.
	 */
	private int mSyncedFileCount = 0;
	
    /**
     * When true, getView shows placeholder icons for image and video rows instead of asking the
     * thumbnail loader.
     */
    boolean isScrolling = false;

    private MediaThumbnailLoader mediaThumbnailLoader;
    final int ico_audio;
    final int ico_video;
    final int ico_image;
    private boolean isInSelectionMode = false;

    public MediaFileSelection2Adapter(Activity parentActivity,
                                      DBconstans.BackupActionType type,
                                      VItemCollection localMediaCollection,
                                      ICallBack callBack,
                                      boolean isGridView) {
        this.mSelectedFilesSize = 0;
        this.orientations = new HashMap<String, Integer>();
        this.parentActivity = parentActivity;
        this.localMediaCollection = localMediaCollection;
        this.isGridView = isGridView;
        this.isToUseThumbnailsInVideo = isGridView; //if it's a gridview then enabling the thumbnails in the videos
        this.mCallBack = callBack;
        // Runs before the synced count below so removed duplicates are not counted; it changes the
        // caller's collection in place.
        removeDuplicatedItems(localMediaCollection);
        this.mInlater = LayoutInflater.from(this.parentActivity);


        // Address case when list is empty.
        if (localMediaCollection.size() == 0) {
            TextView emptyList = (TextView) parentActivity.findViewById(R.id.textView_mainListEmpty);
            if (emptyList != null)
                emptyList.setVisibility(View.VISIBLE);
        }
        // Null entries are skipped here, so they are neither counted nor dereferenced in this
        // loop.
        for (int i = 0; i < this.localMediaCollection.size(); i++) {
            VItem temp = this.localMediaCollection.get(i);
            if (temp != null && temp.isSynced())
                this.mSyncedFileCount++;
        }

        ico_audio = R.drawable.ico_type_audio;
        ico_video = R.drawable.ico_blank_video_thumb;
        ico_image = R.drawable.ico_blank_image_thumb;

        //creating the thumbnails loader
        mediaThumbnailLoader = new MediaThumbnailLoader(this.parentActivity);
    }

    /**
     * Only neighbours are compared, so IDs A, A, B, A become A, B, A. Index 0 is never removed
     * because prev is still null there. After a removal i steps back, so prev is set again to the
     * item that was kept and the next item is compared with it.
     */
    private void removeDuplicatedItems(VItemCollection localMediaCollection) {
        //removing adjacent duplications
        VItem prev = null;
        for (int i = 0; i < localMediaCollection.size(); i++) {
            if (prev != null && prev.getFileID().equals(localMediaCollection.get(i).getFileID())) {
                localMediaCollection.remove(i);
                i--;
            }
            prev = localMediaCollection.get(i);
        }
    }

    public void startSelectionMode() {
        this.isInSelectionMode = true;
        // Cleared before the new mode is reported so a new selection starts from zero bytes;
        // existing selection marks are left as they are.
        this.mSelectedFilesSize = 0;
        this.mCallBack.selectionModeChanged(this.isInSelectionMode);
        notifyDataSetChanged();
    }

    public void removeSelectionMode() {
        this.isInSelectionMode = false;
        this.mCallBack.selectionModeChanged(this.isInSelectionMode);
        // setSelectedAll already refreshes the views when any mark changed, so
        // notifyDataSetChanged is called here only when nothing changed; the refresh is still
        // needed so the checkboxes match the new mode.
        if (!setSelectedAll(false, true)) // If there are no selected items
            notifyDataSetChanged();
        // Reset after setSelectedAll, whose callback has already reported the reduced total.
        this.mSelectedFilesSize = 0;
    }

    public boolean isInSelectionMode() {
        return isInSelectionMode;
    }

    public int getSelectionCount() {
        return localMediaCollection.getSelectedItemCount();
    }

    public int getSyncedFileCount() {
        return this.mSyncedFileCount;
    }

    // Event handler that responds to "selection change" events in ListView or GridView
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Only care about the DPAD center pressed event

        boolean isActionUpOnKeyEvent = (KeyEvent.KEYCODE_DPAD_CENTER == keyCode || KeyEvent.KEYCODE_ENTER == keyCode) && event.getAction() == KeyEvent.ACTION_DOWN;
        // Only DPAD center on key down reaches the toggle. Enter sets the flag but fails the
        // keyCode test, so it returns false and the key goes to other handlers.
        if (KeyEvent.KEYCODE_DPAD_CENTER == keyCode && isActionUpOnKeyEvent) {

            // Requires this listener to be set on a ListView; on any other view the cast throws
            // ClassCastException.
            View itemSelected = ((ListView) v).getSelectedView();
            if (itemSelected == null) {
                return false;
            } //changing the checkbox next to this item by one action of the user (DPAD center)


            MediaFileSelection2Adapter.ViewHolder holder =
                    (MediaFileSelection2Adapter.ViewHolder) itemSelected.getTag();
            // A synced row has a disabled box and is left unchanged, but the key is still
            // consumed.
            if (holder.chBox.isEnabled()) {

                // Toggling fires the row's checked listener, which updates the mark, the byte
                // total and the callback.
                holder.chBox.setChecked(!holder.chBox.isChecked());
            }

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
        // Positions double as IDs, so an ID is not stable when the collection changes.
        return position;
    }

    /**
     * The byte total changes only when the collection reports success. Example: selecting files of
     * 100 and 250 bytes gives 350, and unselecting the first leaves 250.
     */
    private boolean changeSelectionMark(int position, boolean selected) {
        boolean success = localMediaCollection.setSelectionMark(position, selected); //updating selection
        if (success) {
            // Requires every item's body token to be a VItem.File; any other type makes this cast
            // throw.
            VItem.File file = (VItem.File) localMediaCollection.get(position).getBodyToken();
            this.mSelectedFilesSize += (selected) ? (+1)* file.getSize() : (-1)* file.getSize();
        }

        return success;
    }


    /**
     * Stored on each row view through setTag. In grid layouts fileName and fileSize stay null, and
     * in list layouts videoThumb and syncThumb stay null; the null and isGridView checks in
     * getView rely on this.
     */
    public static class ViewHolder {
        protected TextView fileName;
        protected TextView fileSize;
        protected ImageView fileImage;
        protected ImageView videoThumb;
        protected CheckBox chBox;
        protected ImageView syncThumb;
        protected Drawable icon;
        protected int position;
    }

    /**
     * Caches the rotation for each full file path, so the orientation of a file is read once for
     * as long as this adapter exists.
     */
    private HashMap<String, Integer> orientations;

    /**
     * Binds one item: it builds or reuses the row, attaches new listeners, fills the text and
     * image by content type, and then sets the checkbox state and visibility.
     */
    public View getView(final int position, View convertView, ViewGroup parent) {
        MediaFileSelection2Adapter.ViewHolder holder;

        // wait briefly while the parent has not been laid out yet
        if (parent.getWidth() == 0)
            SystemClock.sleep(500);


        // reuse views
        if (convertView == null) {
            // isGridView is fixed for each adapter, so a recycled view always has the holder
            // fields of the current layout.
            if (isGridView)
                convertView = mInlater.inflate(R.layout.mediafile_thumb, null);
            else
                convertView = mInlater.inflate(R.layout.file_list_record, null);

            // configure view holder
            holder = new MediaFileSelection2Adapter.ViewHolder();

            if (isGridView) {
                holder.fileImage = ((ImageView) convertView.findViewById(R.id.thumb_image));
                holder.chBox = (CheckBox) convertView.findViewById(R.id.thumb_checkbox);
                holder.syncThumb = ((ImageView) convertView.findViewById(R.id.thumb_synced_item));
                holder.videoThumb = ((ImageView) convertView.findViewById(R.id.thumb_video_play));
                // Set only when a view is inflated: the play overlay shows for video collections
                // and is hidden for every other type.
                holder.videoThumb.setVisibility(localMediaCollection.getCollectionPreferredType() == DBconstans.ContentType.Video_File? View.VISIBLE:View.GONE);
            } else {
                holder.fileName = ((TextView) convertView.findViewById(R.id.flr_name_TextView));
                holder.fileSize = ((TextView) convertView.findViewById(R.id.flr_size_TextView));
                holder.fileImage = ((ImageView) convertView.findViewById(R.id.flr_icon_ImageView));
                holder.chBox = ((CheckBox) convertView.findViewById(R.id.flr_CeckBox));

            }


            convertView.setTag(holder);
        } else {
            holder = (MediaFileSelection2Adapter.ViewHolder) convertView.getTag();
        }

        // Setting checkbox listener
        holder.chBox.setOnCheckedChangeListener(null);
        // Created now but attached only after setChecked below, so binding the stored state does
        // not run changeSelectionMark or the callback. It captures position, so a recycled view
        // always updates the item it was last bound to.
        final CompoundButton.OnCheckedChangeListener checkedListener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                changeSelectionMark(position, isChecked);
                //calling the callback to notify the user about the selection change
                mCallBack.selectionItemCountChanged(
                        localMediaCollection.getSelectedItemCount(),
                        mSelectedFilesSize);

            }
        };


        // long click starts the selection mode and selects this item
        final ViewHolder holderRef = holder;
        convertView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // A synced row has a disabled box and cannot start selection mode; returning false
                // leaves the long click unconsumed.
                if (!isInSelectionMode() && holderRef.chBox.isEnabled()) {
                    startSelectionMode();
                    // Checking the box runs the listener attached during binding, so this item is
                    // marked and counted at once.
                    holderRef.chBox.setChecked(true);
                    return true;
                }


                return false;
            }
        });

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Looked up at click time from the captured position.
                final VItem.File file = (VItem.File) localMediaCollection.get(position).getBodyToken();

                if (!isInSelectionMode()) {

                    //MediaPlayerActivity handles this action
                    Intent i = new Intent(GProp.APPLICATION_CONTEXT, MediaPlayerActivity.class);
                    i.setAction("com.galravo.backup.media_player.action.VIEW");
                    i.setDataAndType(Uri.parse("file:///" + file.getPath() + file.getName()), file.getMimeType().toString());

                    i.putExtra("media_title", file.getName());
                    parentActivity.startActivity(i);

                } else {
                    if (holderRef.chBox.isEnabled()) {

                        // In selection mode a click toggles the box and goes through the same
                        // listener as a direct tap.
                        holderRef.chBox.setChecked(!holderRef.chBox.isChecked());
                    }
                }
            }
        });


        final VItem.File file = (VItem.File) localMediaCollection.get(position).getBodyToken();
        if (holder.fileName != null)
            holder.fileName.setText(file.getName());

        if (holder.fileSize != null)
            holder.fileSize.setText(Utils2.formatSize(file.getSize()));


        // Also used as the key of the orientation cache.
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
                        // A local ID of -1 skips the loader, shows the icon and hides the play
                        // overlay.
                        if (fileId != -1) {
                            if (!isScrolling) {
                                // The loader gets the target view, the overlay and the fallback
                                // icon; only a non-null returned bitmap is set here.
                                Bitmap bitmap = mediaThumbnailLoader.loadBitmap(fullFilePath, fileId, holder.fileImage, holder.videoThumb, ico_video, true, -1);
                                if (bitmap != null) {
                                    holder.fileImage.setImageBitmap(bitmap);
                                }
                            } else {
                                holder.videoThumb.setVisibility(View.GONE);
                                holder.fileImage.setImageResource(ico_video);
                            }

                        } else {
                            holder.fileImage.setImageResource(ico_video);
                            holder.videoThumb.setVisibility(View.GONE);
                        }


                    } catch (Exception e) {
                        //falling back to the default icon
                        holder.fileImage.setImageResource(ico_video);
                    }
                // Stored for every video row, whether or not a thumbnail was loaded.
                holder.icon = parentActivity.getResources().getDrawable(ico_video);
                break;
            case Image_File:
                try {

                    Integer orientation = null;
                    if (!orientations.containsKey(fullFilePath)) {
                        // Computed the first time a path is seen and reused after that, also when
                        // two items share a path.
                        orientation = Utils.getRotationFromJPEGOrientation(fullFilePath, 0);
                        orientations.put(fullFilePath, orientation);
                    } else {
                        orientation = orientations.get(fullFilePath);
                    }

                    long fileId = localMediaCollection.get(position).getLocalID();
                    if (fileId != -1) {
                        if (!isScrolling) {
                            // No overlay view is passed for images, and the cached orientation
                            // goes to the loader.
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
                holder.icon = parentActivity.getResources().getDrawable(ico_image);
                break;
            default:
                break;
        }

        // Synced items show as checked and their boxes are disabled, so they cannot be toggled or
        // added to the byte total from the row.
        boolean synced = localMediaCollection.get(position).isSynced();
        holder.position = position;

        holder.chBox.setEnabled(!synced);
        // The listener is still detached here, so this restores state without touching the
        // selection marks.
        holder.chBox.setChecked(localMediaCollection.get(position).isSelectionMarked()
                || synced);
        holder.chBox.setOnCheckedChangeListener(checkedListener);


        if (isGridView) {
            // In the grid the box shows only in selection mode and only for unsynced items; a
            // synced item shows the sync badge below instead.
            holder.chBox.setVisibility((!isInSelectionMode || synced) ? View.INVISIBLE : View.VISIBLE);

        } else {
            // In the list the box shows in selection mode or for a synced item, so a synced row
            // shows a disabled checked box even outside selection mode.
            holder.chBox.setVisibility((!isInSelectionMode && !synced) ? View.INVISIBLE : View.VISIBLE);
        }

        if (isGridView && holder.syncThumb != null) {
            holder.syncThumb.setVisibility(synced ? View.VISIBLE : View.INVISIBLE);
        }

        return convertView;
    }

    /**
     * Sets the selection mark of all items and notifies the callback about the new selection count.
     *
     * @param isSelected      the selection state to set
     * @param notifyForChange whether to refresh the views when some item has changed
     * @return true if the state of the items have changed, otherwise it returns false
     */
    public boolean setSelectedAll(boolean isSelected, boolean notifyForChange) {
        // The non-short-circuit |= visits every item, even after the first one changes.
        boolean success = false;
        for (int i = 0; i < localMediaCollection.size(); i++) {
            success |= changeSelectionMark(i, isSelected);
        }

        // Reported even when no mark changed.
        mCallBack.selectionItemCountChanged(
                localMediaCollection.getSelectedItemCount(),
                this.mSelectedFilesSize
        );

        if (success && notifyForChange) //meening some items have changed their state
            notifyDataSetChanged();

        return success;
    }

    public void CleanCache() {
        if (mediaThumbnailLoader != null)
            mediaThumbnailLoader.Clean();
    }

    /**
     * Callback for selection changes
     */
    public interface ICallBack {

        /**
         * To be announced to a callback when the selection status of an image changes
         */
        void selectionItemCountChanged(int selectedCount, long selectedFileSize);

        /**
         * startSelectionMode and removeSelectionMode call this with the new mode before any views
         * are refreshed.
         */
        void selectionModeChanged(boolean isInSelectionMode);


    }


    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {

    }


    @Override
    public void onScroll(AbsListView view, int firstVisibleItem,
                         int visibleItemCount, int totalItemCount) {

    }


}
