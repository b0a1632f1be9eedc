/*
 * Backs a flat list of the snapshot entries in one folder. When the folder is not the root,
 * position 0 is a synthetic up row and every real entry shifts down by one. File rows carry a
 * checkbox whose listener keeps mSelectedCount in step with each item's selected flag. selectAll,
 * clearAllSelections and deleteSelected change the same flags and the count in bulk. Image and
 * video rows get a default icon first and then start a CloudThumbBitmapWorkerTask that requests a
 * 96 dp thumbnail.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems;
import com.galravo.backup.Protocol.SnapShot.ServerOperationStatus;
import com.galravo.backup.R;
import com.galravo.backup.utils.CustomTextView;
import com.galravo.backup.utils.Utils2;

import java.util.TreeMap;
import java.util.Vector;

public class CloudFileListAdapter extends BaseAdapter {
    /**
     * The list is held by reference, so selection flags and deletions act on the caller's list.
     */
    private final Vector<SnapItem> mSnapItems;
    private final Context mContext;
    private final String mSnapShotID;
    private final String mBackPathID;
    private final boolean mIsRootPath;

    /**
     * Number of file entries currently selected; it is changed by the checkbox listener and by the
     * bulk operations.
     */
    private int mSelectedCount = 0;
    private int[] itemCounts = null;

    public CloudFileListAdapter(Context context,
                                String snapShotID,
                                String backPathID,
                                Vector<SnapItem> snapItems,
                                boolean isRoot) {
        mSnapItems = snapItems;
        mContext = context;

        mSnapShotID = snapShotID;
        mBackPathID = backPathID;

        mIsRootPath = isRoot;

        calculateCounts();
    }

    private void calculateCounts() {
        // One counter per SnapItem.Type, indexed by ordinal. Counts are taken at construction
        // and again after deletions. For example, 2 folders and 3 files give FOLDER=2 and FILE=3.
        itemCounts = new int[SnapItem.Type.values().length];

        for(SnapItem snapItem : mSnapItems)
            itemCounts[snapItem.getType().ordinal()]++;
    }

    public int getCount() {
        // A null list gives zero rows. Otherwise a non-root folder adds one row for going up, so 3
        // entries in a subfolder give 4 rows.
        return mSnapItems == null ? 0 : (mIsRootPath ? 0 : 1) + mSnapItems.size();
    }

    public Object getItem(int position) {
        // In a subfolder, position 0 is the up row and returns null; position 2 maps to entry 1.
        return mIsRootPath ? mSnapItems.get(position) : (position == 0 ? null : mSnapItems.get(--position));
    }

    public long getItemId(int arg0) {
        return arg0;
    }

    @SuppressWarnings("deprecation")
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        View cView;
        if(convertView == null) {
            cView = LayoutInflater.from(mContext).inflate(R.layout.cloud_file_record, null);
        } else {
            cView = convertView;
        }

        final CheckBox chb = (CheckBox) cView.findViewById(R.id.cfr_chb);
        final ImageView imgArrow = (ImageView) cView.findViewById(R.id.cfr_img_arrow);
        final ImageView imgIcon = (ImageView) cView.findViewById(R.id.cfr_img_icon);
        final TextView txtTitle = (TextView) cView.findViewById(R.id.cfr_title_text);
        final TextView txtSubTitle = (TextView) cView.findViewById(R.id.cfr_subtitle_text);
        final ImageView imgVideoMark = (ImageView) cView.findViewById(R.id.cfr_video_mark);

        if(txtTitle instanceof CustomTextView)
            ((CustomTextView) txtTitle).setEllipsize(CustomTextView.EllipsizeType.START);

        // The up row hides everything but its icon and returns early, because no SnapItem stands
        // behind it.
        if(!mIsRootPath && position == 0) {
            chb.setVisibility(View.GONE);
            imgArrow.setVisibility(View.GONE);
            txtTitle.setVisibility(View.GONE);
            txtSubTitle.setVisibility(View.GONE);
            imgVideoMark.setVisibility(View.INVISIBLE);

            CloudThumbBitmapWorkerTask.setImageResource(imgIcon, R.drawable.ico_folder_up);
            return cView;
        } else {
            txtTitle.setVisibility(View.VISIBLE);
            txtSubTitle.setVisibility(View.VISIBLE);
            imgVideoMark.setVisibility(View.INVISIBLE);
        }

        // Uses the same offset as getItem: the up row is skipped when not at the root.
        final SnapItem snapItem = mSnapItems.get(!mIsRootPath ? position - 1 : position);
        AbstractActivity.setText(txtTitle, snapItem.getName());

        switch(snapItem.getType()) {
        case ROOT:
            imgArrow.setVisibility(View.VISIBLE);
            chb.setVisibility(View.GONE);
            CloudThumbBitmapWorkerTask.setImageResource(imgIcon, R.drawable.ico_hard_drive);
            AbstractActivity.setText(txtSubTitle, "Hard drive");
            break;
        case FOLDER:
            imgArrow.setVisibility(View.VISIBLE);
            chb.setVisibility(View.GONE);
            CloudThumbBitmapWorkerTask.setImageResource(imgIcon, R.drawable.ico_folder);
            AbstractActivity.setText(txtSubTitle, "Folder");
            break;
        case FILE:
            imgArrow.setVisibility(View.GONE);
            chb.setVisibility(View.VISIBLE);
            // The old listener is detached before setChecked, so rebinding a recycled row changes
            // neither mSelectedCount nor another item's flag.
            chb.setOnCheckedChangeListener(null);
            chb.setChecked(snapItem.isSelected());

            // The video mark shows for video files unless transcoding failed; the thumbnail task
            // also receives this view as its status view.
            imgVideoMark.setVisibility(
                    (snapItem.getContentType() == DBconstans.ContentType.Video_File
                    && snapItem.getTransCodeStatus() != ServerOperationStatus.FAILED)
                        ? View.VISIBLE: View.INVISIBLE);

            AbstractActivity.setText(txtSubTitle, Utils2.formatSize(snapItem.getSize()));

            // A missing content type is treated as a plain file.
            DBconstans.ContentType contentType = (snapItem.getContentType() == null) ? DBconstans.ContentType.File : snapItem.getContentType();

            // The extension lookup gives -1 when it finds nothing. Audio, image and video types
            // override it, and other types fall back to the generic file icon only on -1.
            int defaultImageResID = CloudActivity.IconSupportedFileExtension.resolveResourceIdByExtension(snapItem.getName());
            switch(contentType) {
            case Audio_File:
                defaultImageResID = R.drawable.ico_type_audio;
                break;

            case Image_File:
                defaultImageResID = R.drawable.ico_type_image;
                break;

            case Video_File:{
                defaultImageResID = updateResourceIdForVideo(snapItem, R.drawable.ico_type_video);
                break;
            }
            default:
                if(defaultImageResID == -1)
                    defaultImageResID = R.drawable.ico_file;
            }

            CloudThumbBitmapWorkerTask.setImageResource(imgIcon, defaultImageResID);
            if(snapItem.getContentType() == DBconstans.ContentType.Video_File
            || snapItem.getContentType() == DBconstans.ContentType.Image_File) {
            	// 96 dp is converted to pixels for the requested size, for example 192 px at a
            	// density of 2.0.
            	new CloudThumbBitmapWorkerTask.Builder(mContext, imgIcon, mSnapShotID, snapItem)
				.setDefaultImageResourceID(defaultImageResID)
                .setRequestingImageHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, mContext.getResources().getDisplayMetrics()))
				.setRequestingImageWidth((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 96, mContext.getResources().getDisplayMetrics()))
                .setFileSize(snapItem.getSize())
				.setStatusView(imgVideoMark)
				.execute();
            }

            chb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    snapItem.setSelected(isChecked);
                    // Each toggle counts as plus or minus one, which relies on the listener being
                    // detached while rows are rebound.
                    mSelectedCount += (isChecked ? 1 : -1);
                }
            });
            break;
        default:
            break;
        }

        return cView;
    }

    private int updateResourceIdForVideo(SnapItem snapItem, int fixedImageResID) {
        if(snapItem.getContentType() != DBconstans.ContentType.Video_File)
            return fixedImageResID;

        // Only COMPLETE and BUSY keep the normal video icon; any other status shows the
        // damaged-video icon.
        switch(snapItem.getTransCodeStatus()) {
        case COMPLETE:
        case BUSY:
            return fixedImageResID;
        default:
            return R.drawable.ico_type_video_demaged;
        }
    }

    public String getSnapShotID() {
        return mSnapShotID;
    }

    public String getBackPathID() {
        return mBackPathID;
    }

    public int getSelectedCount() {
        return mSelectedCount;
    }

    public int getItemCount() {
        return getItemCount(null);
    }

    public int getItemCount(SnapItem.Type type) {
        // A null type counts all entries, folders included, but never the up row.
        return type == null ? mSnapItems.size() : itemCounts[type.ordinal()];
    }

    public void selectAll() {
        // Counting starts from zero and only FILE entries are selected, so folders and roots are
        // never selected or counted.
        mSelectedCount = 0;
        for(SnapItem snapItem : mSnapItems)
            if(snapItem.getType() == SnapItem.Type.FILE) {
                snapItem.setSelected(true);
                ++mSelectedCount;
            }

        // The rows are rebound so the checkboxes show the new flags.
        notifyDataSetChanged();
    }

    public void clearAllSelections() {
        for(SnapItem snapItem : mSnapItems)
            snapItem.setSelected(false);

        mSelectedCount = 0;

        notifyDataSetChanged();
    }

    public TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> getRawSnapItems() {
        TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>> retVal =
            new TreeMap<SnapItems.IGroupSpecs, Vector<SnapItem>>();
        // The same list is wrapped under the single NoGrouping key, so callers that expect grouped
        // items get one group without a copy.
        retVal.put(SnapItems.NoGrouping.getInstance(), mSnapItems);

        return retVal;
    }

    public void deleteSelected() {
        boolean changed = false;

        for(int i = 0; i < mSnapItems.size(); i++) {
            if(mSnapItems.get(i).isSelected()) {
                // Stepping i back makes the loop recheck the slot the next entry shifted into:
                // with entries 1 and 2 selected, removing 1 moves 2 to index 1, which is checked
                // next.
                mSnapItems.remove(i--);
                mSelectedCount--;
                changed = true;
            }
        }

        if(changed) {
            // Counts and rows are refreshed only when something was removed.
            calculateCounts();
            notifyDataSetChanged();
        }
    }

    public boolean isRootPath() {
        return mIsRootPath;
    }
}
