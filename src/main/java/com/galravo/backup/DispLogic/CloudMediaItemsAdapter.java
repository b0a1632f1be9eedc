/*
 * Shows a snapshot's media items grouped by IGroupSpecs key and lays out each group's items as
 * table rows of four square thumbnails, with a multi-select mode. The constructor freezes the
 * TreeMap keys into an array that maps group positions to keys. getChild slices a group's Vector
 * into four-slot arrays, which getChildView binds to cells with ids 0 to 3. Long-click, click and
 * checkbox listeners feed setSelectionMode and setSelected, which keep mSelectionCount in step and
 * report through ICallBack; selectAll, clearAllSelections and deleteSelected change the same state
 * in bulk. Thumbnails load on background tasks except while the list is flinging.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.SnapShot.SnapItem;
import com.galravo.backup.AppData.SnapShot.SnapItems.IGroupSpecs;
import com.galravo.backup.Protocol.SnapShot.GetAndSaveItems;
import com.galravo.backup.Protocol.SnapShot.ServerOperationStatus;
import com.galravo.backup.R;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.logging.Level;

/**
 * This class is an adapter for an expandable list view that shows cloud media items
 * as rows of thumbnails.
 */
public class CloudMediaItemsAdapter extends BaseExpandableListAdapter
{	
	/**
	 * When true, every bound cell shows its checkbox, and a click toggles that checkbox instead of
	 * previewing the item.
	 */
	private boolean									isInSelectionMode	= false;
	private final Context							context;
	private TreeMap<IGroupSpecs, Vector<SnapItem>>	mSnapItems			= null;
	/**
	 * Cells per row; getChildrenCount, getChild and getChildView all divide or loop by this value.
	 */
	private int										mMediaItemsPerRow	= 4;
	private int										mItemRawCount		= 0;
	/**
	 * Group keys in the TreeMap's sorted order, where index i is group position i; it must be
	 * rebuilt whenever a key is removed from mSnapItems.
	 */
	private IGroupSpecs[]							mSnapItemsKeySet	= null;
	private final ICallBack							mCallBack;
	/**
	 * Number of selected items; only setSelected, clearAllSelections and deleteSelected change it.
	 */
	private int										mSelectionCount		= 0;
	/**
	 * Last scroll state passed to setScrollState; during a fling, thumbnail loading is skipped.
	 */
	private int										mScrollState		= AbsListView.OnScrollListener.SCROLL_STATE_IDLE;
	private final String							mSnapshotId;
	/**
	 * Set to true here, so the cells of each row are added in descending id order.
	 */
	private boolean 								mIsRtlPreview 		= true;
	/**
	 * Filled once in the constructor from the items present at that time.
	 */
	private int[]									mSnapItemCounts		= new int[SnapItem.Type.values().length]; // count of items per SnapItem type
	
	/**
	 * The constructor
	 * @param context the context.
	 * @param snapshotId the ID of the snapshot the cloud items belong to.
	 * @param snapItems the SnapItems to show.
	 * @param callback will be called in certain situations when an update to the view is needed due to 
	 * 		user action.
	 */
	public CloudMediaItemsAdapter(Context context, String snapshotId, TreeMap<IGroupSpecs, Vector<SnapItem>> snapItems, 
			ICallBack callback)
	{
		this.mCallBack = callback;
		this.context = context;
		this.mSnapItems = snapItems;
		this.mSnapshotId = snapshotId;
		this.mSnapItemsKeySet = this.mSnapItems.keySet().toArray(new IGroupSpecs[this.mSnapItems.size()]);
		this.mItemRawCount = 0;
		Arrays.fill(mSnapItemCounts, 0);
		for (Map.Entry<IGroupSpecs, Vector<SnapItem>> entry : this.mSnapItems.entrySet())
		{
			this.mItemRawCount += entry.getValue().size() / this.mMediaItemsPerRow;
			for (SnapItem snapItem : entry.getValue()) {
				// Counts each item by its type ordinal, so getSnapItemCount can answer without
				// walking the map.
				mSnapItemCounts[snapItem.getType().ordinal()]++;
			}
		}
	}
	
	/**
	 * Implemented by the owning screen; both methods are called synchronously from selection
	 * changes in this adapter.
	 */
	public interface ICallBack
	{
		public void selectionModeChanged(boolean selectionMode);
		public void selectionItemCountChanged(int selectionCount);
	}

	/*
	 * The rest of the code belongs to Base Adapter
	 */
	public int getGroupCount()
	{
		return this.mSnapItems.size();
	}

	public int getChildrenCount(int groupPosition)
	{
		int size = this.mSnapItems.get(this.mSnapItemsKeySet[groupPosition]).size();
		
		// Rounds up: 9 items at 4 per row give 2 full rows plus 1 partial row, so 3 children.
		return (size / this.mMediaItemsPerRow) + 
				((size % this.mMediaItemsPerRow) == 0 ? 0 : 1);
	}

	public Object getGroup(int groupPosition)
	{
		return this.mSnapItemsKeySet[groupPosition];
	}

	public Object getChild(int groupPosition, int childPosition)
	{
		Vector<SnapItem> items = this.mSnapItems.get(this.mSnapItemsKeySet[groupPosition]);

		// The array always has four slots, and the last row of a group leaves its tail null. For
		// example, row 2 of a 9-item group holds only item 8, and slots 1 to 3 stay null;
		// getChildView treats those null slots as empty cells.
		SnapItem[] ret = new SnapItem[this.mMediaItemsPerRow];
		
		for (int i = 0, size = childPosition * this.mMediaItemsPerRow; i < this.mMediaItemsPerRow; ++i)
		{
			if (items.size() <= size + i)
			{
				break;
			}
			
			ret[i] = items.get(size + i);
		}
		
		return ret;
	}

	public long getGroupId(int groupPosition)
	{
		return groupPosition;
	}

	public long getChildId(int groupPosition, int childPosition)
	{
		// Derived as the product of the two positions; hasStableIds reports false.
		return groupPosition * childPosition;
	}

	public boolean hasStableIds()
	{
		return false;
	}

	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent)
	{
		if (convertView == null)
		{			
			convertView = LayoutInflater.from(context).inflate(R.layout.cloud_group_text_view, null);
		}
		
		convertView.setTag(groupPosition);
		((TextView)convertView).setText( this.mSnapItemsKeySet[groupPosition].getTitle() );			

		return convertView;
	}
	
	/**
	 * Reports whether a local copy of the item appears to exist, matching by file name and byte
	 * size rather than content. The folder is the parent of the item's own file path when that
	 * file is writable and the parent exists; otherwise it is the folder from
	 * GetAndSaveItems.getPathFromSnapItemMimeType. Any exception is logged and yields false.
	 */
	private boolean fileExists(SnapItem snapItem) throws IOException
	{
		File targetFile = null;
		File targetFolder = null;
		
		try
		{
			if(snapItem.getFilePath() != null)
				targetFile = new File(snapItem.getFilePath());
			
			if (targetFile != null)
				if (targetFile.canWrite())
					targetFolder = targetFile.getParentFile();

			if ((targetFolder == null) || !targetFolder.exists())
				targetFolder = new File(GetAndSaveItems.getPathFromSnapItemMimeType(snapItem, false));

			boolean fileExists = false;
			int count = 1;
			int maxTries = 30;
			// Probes name, then 1_name, 2_name and so on. The first existing candidate whose
			// length equals getSize counts as found, and a candidate that does not exist ends the
			// search with false.
			targetFile = new File(targetFolder + "/" + snapItem.getName()); 
	        // Loop through to see if we already downloaded this file.
			while (targetFile.exists())
			{
				// While k_name is the candidate, count is k+1, so names up to 30_name are
				// compared, and an existing 31_name ends the search as not found.
				if (count > maxTries + 1)
				{
					fileExists = false;
					break;
				}
				// Compare file size.
				if (targetFile.length() == snapItem.getSize()) 
				{
					// Seems the file has already been saved to disk!
					fileExists = true;
					break;
				}
				else
				{
					// Some files names as such as images and videos on your SD might be the same.
					// Therefore, append a suffix number to the end of a file name.
					targetFile = new File(targetFolder + "/" + count++ + "_" + snapItem.getName());
				}
			}					
			return fileExists;
		}
		catch (Exception e)
		{
			BackupLog.log(Level.WARNING, "Unable to check file existence.", e);
		}
		return false;
	}

	public View getChildView(final int groupPosition, final int childPosition, boolean isLastChild,
			View convertView, ViewGroup parent)
	{
		// The table is built only for a new view; a recycled view already holds one row whose
		// cells, with ids 0 to 3, are looked up below.
		if (convertView == null)
		{
			convertView = new TableLayout(this.context);
			((TableLayout)convertView).setStretchAllColumns(true);
			((TableLayout)convertView).setShrinkAllColumns(true);
			((TableLayout)convertView).setLayoutParams(new AbsListView.LayoutParams(-1, -2));
			
			TableRow row = new TableRow(this.context);
			row.setLayoutParams(new TableLayout.LayoutParams(-1, -2));
			row.setOrientation(TableRow.HORIZONTAL);

			// In RTL preview the thumbs are added in reversed ID order
			for (int i = this.mIsRtlPreview ? this.mMediaItemsPerRow - 1 : 0;
					(this.mIsRtlPreview && i >= 0) || !this.mIsRtlPreview && i < this.mMediaItemsPerRow;
					i = this.mIsRtlPreview ? i - 1 : i + 1)
			{
				RelativeLayout rel = (RelativeLayout)View.inflate(this.context, R.layout.cloud_thumb, null);
				
				// Each cell is a square whose side is the parent's measured width divided by four;
				// for example, 480 px gives 120 by 120.
				rel.setLayoutParams(new TableRow.LayoutParams(parent.getMeasuredWidth()/this.mMediaItemsPerRow,
						parent.getMeasuredWidth()/this.mMediaItemsPerRow));
				// The id is the slot index that findViewById(i) uses below to pair the cell with
				// items[i].
				rel.setId(i);
				
				row.addView(rel);
			}
			
			((TableLayout)convertView).addView(row);
		}

		SnapItem[] items = (SnapItem[]) this.getChild(groupPosition, childPosition);
		
		convertView.setTag(groupPosition);

		RelativeLayout itemView;
		ImageView imageView;
		ImageView localMark;
		CheckBox cbox;
		for (int i = 0; i < this.mMediaItemsPerRow; ++i)
		{
			itemView = (RelativeLayout)(convertView.findViewById(i));

			imageView = (ImageView) (itemView.findViewById(R.id.thumb_c_image));
			// Listeners from a previous binding are cleared first, so an empty slot does not keep
			// acting on the old item.
			imageView.setOnLongClickListener(null);
			imageView.setOnClickListener(null);

			cbox = (CheckBox)itemView.findViewById(R.id.thumb_c_checkbox);
			// The listener is removed before setChecked below, so a recycled checkbox does not
			// call setSelected for the item it showed before and skew mSelectionCount.
			cbox.setOnCheckedChangeListener(null);
			cbox.setVisibility(View.GONE);

			if (items[i] != null) 
			{
				try
				{
					localMark = (ImageView)itemView.findViewById(R.id.thumb_c_local_item);
					// If this check throws, the mark keeps the visibility it had from the previous
					// binding.
					localMark.setVisibility(fileExists(items[i]) ? View.VISIBLE : View.GONE);
				}
				catch (Exception ignored){}

				switch (items[i].getContentType())
				{
					case Audio_File:
						imageView.setContentDescription(context.getString(R.string.acc_cd_file_audio));
						break;
					case Video_File:
						imageView.setContentDescription(context.getString(R.string.acc_cd_file_video));
						break;
					case Image_File:
						imageView.setContentDescription(context.getString(R.string.acc_cd_file_photo));
						break;
					default:
						imageView.setContentDescription(context.getString(R.string.acc_cd_file_other));
				}

				
				itemView.setVisibility(View.VISIBLE);
				// The cell's tag carries the item, so the listeners below read the current item
				// from the view instead of capturing it.
				itemView.setTag(items[i]);
				itemView.setOnLongClickListener(new View.OnLongClickListener()
				{
					public boolean onLongClick(View v)
					{
						// A long press on a non-empty cell enters selection mode and selects that
						// item; when selection mode is already on, it returns false and does
						// nothing.
						if ( ((SnapItem) v.getTag()) == null) return false;
						
						if (!isInSelectionMode())
						{
							setSelectionMode(true);
							setSelected( ((SnapItem) v.getTag()), true);
							return true;
						}
						return false;
					}
				});
				itemView.setOnClickListener(new View.OnClickListener()
				{
					public void onClick(View v)
					{
						SnapItem snapItem = null;
						try
						{
							snapItem = (SnapItem)v.getTag();
							if ( snapItem == null) return;
							// In selection mode the click flips the checkbox, whose listener then
							// calls setSelected; otherwise the item is previewed unless its
							// transcode status is FAILED.
							if (isInSelectionMode())
							{
								CheckBox cb = (CheckBox) v.findViewById(R.id.thumb_c_checkbox);
								cb.setChecked( !cb.isChecked());
							}
							else
							{
								if(snapItem.getTransCodeStatus() != ServerOperationStatus.FAILED)
									CloudActivity.acquireLinkAndPreviewSnapItem(CloudMediaItemsAdapter.this, CloudMediaItemsAdapter.this.context, CloudMediaItemsAdapter.this.mSnapshotId, snapItem);
							}
						}
						catch(Exception e)
						{
							BackupLog.log(Level.WARNING, "Unable to preview snapItem " + snapItem);
						}
					}
				});
				imageView.setVisibility(View.VISIBLE);
				
				// Clicks and long clicks on the image are forwarded to the enclosing cell, so the
				// cell's listeners handle them.
				this.delegateClickEventsToParent(imageView);
				if (isInSelectionMode)
				{
					cbox.setVisibility(View.VISIBLE);
				}
				cbox.setChecked(items[i].isSelected());
				cbox.setTag(items[i]);
				cbox.setOnCheckedChangeListener(new CheckBox.OnCheckedChangeListener()
				{
					public void onCheckedChanged(CompoundButton v, boolean isChecked)
					{
						CloudMediaItemsAdapter.this.setSelected( ((SnapItem) v.getTag()), isChecked);
					}
				});

				// During a fling only the placeholder is set; in any other scroll state a
				// background task loads the thumbnail. A negative layout width or height (match or
				// wrap) is replaced by 96 dp converted to pixels for the requested size.
				if (this.mScrollState != AbsListView.OnScrollListener.SCROLL_STATE_FLING)
				{
					// Starts a background task to load an image thumbnail for this cloud item
					// (and also mark balloon accordingly if needed)
					new CloudThumbBitmapWorkerTask.Builder(context, imageView, mSnapshotId, items[i])
							.setDefaultImageResourceID(R.drawable.ico_blank_thumb)
							.setRequestingImageHeight(imageView.getLayoutParams().height < 0 ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,	96, context.getResources().getDisplayMetrics()) : imageView.getLayoutParams().height)
							.setRequestingImageWidth(imageView.getLayoutParams().width < 0 ? (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 	96, context.getResources().getDisplayMetrics()) : imageView.getLayoutParams().width)
							.setFileSize(items[i].getSize())
							.setStatusView((ImageView)itemView.findViewById(R.id.thumb_video_mark))
							.execute();
				}
				else
				{
					CloudThumbBitmapWorkerTask.setImageResource(imageView, R.drawable.ico_blank_thumb);
				}
			}
			else
			{
				// Empty slots stay INVISIBLE rather than GONE, so the other cells keep their
				// columns; tags are cleared so the listeners see null and return early.
				itemView.setVisibility(View.INVISIBLE);
				itemView.setTag(null);
				imageView.setTag(null);
				imageView.setVisibility(View.INVISIBLE);
				
				cbox.setTag(null);
				cbox.setVisibility(View.GONE);

				itemView.findViewById(R.id.thumb_video_mark).setVisibility(View.GONE);
			}
		}
		
		return convertView;
	}

	private void delegateClickEventsToParent(View child)
	{
		child.setOnLongClickListener(new View.OnLongClickListener()
		{
			public boolean onLongClick(View v)
			{
				((ViewGroup)v.getParent()).performLongClick();
				// Returns false after forwarding, because the parent's own long-click listener
				// does the work.
				return false;
			}
		});
		
		child.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				((ViewGroup)v.getParent()).performClick();
			}
		});
	}
	
	public boolean isChildSelectable(int groupPosition, int childPosition)
	{
		// Rows are not selectable as list children; selection goes through the listeners on each
		// cell.
		return false;
	}
	
	public void setScrollState(int scrollState)
	{
		this.mScrollState = scrollState;
	}
	
	public void setSelected(SnapItem item, boolean selected)
	{
		// The count changes only on a real change of state, so repeated calls with the same value
		// do not count twice.
		if (item.isSelected() != selected)
		{
			item.setSelected(selected);
			this.mCallBack.selectionItemCountChanged(
					selected ? ++this.mSelectionCount : --this.mSelectionCount);
		}
	}
	
	public TreeMap<IGroupSpecs, Vector<SnapItem>> getRawSnapItems()
	{
		// Returns an empty map rather than null when no items are set.
		return this.mSnapItems == null ? new TreeMap<IGroupSpecs, Vector<SnapItem>>() : this.mSnapItems;
	}
	
	public boolean isInSelectionMode()
	{
		return this.isInSelectionMode;
	}
	
	public void setSelectionMode(boolean enable)
	{
		this.isInSelectionMode = enable;
		this.mCallBack.selectionModeChanged(enable);
		// The refresh makes every visible cell show or hide its checkbox for the new mode.
		super.notifyDataSetChanged();
	}
	
	public int getSelectionCount()
	{
		return this.mSelectionCount;
	}
	
	public int getSnapItemCount(SnapItem.Type type)
	{
		// A null type gives the total across all types.
		if(type != null)
		{
			return mSnapItemCounts[type.ordinal()];
		}
		else
		{
			int total = 0;
			for(int count : mSnapItemCounts)
				total += count;
			return total;
		}
	}

	public void selectAll()
	{
		if (!this.isInSelectionMode())
		{
			this.setSelectionMode(true);
		}
		
		for (Map.Entry<IGroupSpecs, Vector<SnapItem>> item : this.mSnapItems.entrySet())
		{
			for (SnapItem innerItem : item.getValue())
			{
				// Only items of type FILE are selected; items of other types keep their state.
				if(innerItem.getType() == SnapItem.Type.FILE)
					if (!innerItem.isSelected()) this.setSelected(innerItem, true);
			}
		}
		super.notifyDataSetChanged();
	}

	public void clearAllSelections()
	{
		for (Map.Entry<IGroupSpecs, Vector<SnapItem>> item : this.mSnapItems.entrySet())
		{
			for (SnapItem innerItem : item.getValue())
			{
				// Flags are cleared directly rather than through setSelected, so the callback
				// fires once with 0 instead of once per item.
				innerItem.setSelected(false);
			}
		}

		super.notifyDataSetChanged();
		this.mCallBack.selectionItemCountChanged(this.mSelectionCount = 0);
	}
	
	public void deleteSelected(Vector<String> failedToDelete)
	{	
		// Walks groups and items from the end, so a removal never shifts an entry not yet visited,
		// and rebuilding the key array only moves keys above index i.
		for (int i = this.mSnapItemsKeySet.length - 1; i >= 0; i--)
		{
			Vector<SnapItem> snapItemsVector = this.mSnapItems.get(this.mSnapItemsKeySet[i]);
			
			for (int j = snapItemsVector.size() - 1; j >= 0; j--)
			{
				SnapItem item = snapItemsVector.get(j);
				if (item.isSelected())
				{
					boolean deleteThis = true;
					// A selected item whose ID appears in failedToDelete stays in place; a
					// selected item with a null ID is always removed.
					for (String id : failedToDelete)
					{
						if (item.getID() != null && item.getID().equals(id))
						{
							deleteThis = false;
							BackupLog.log(Level.WARNING, "Leaving item " + item + " because of delete failure");
							break;
						}
					}
					if (deleteThis)
					{
						snapItemsVector.remove(j);
					}
				}
			}
			
			if (snapItemsVector.size() < 1)
			{
				// A group left empty is dropped, and the key array is rebuilt so group positions
				// match the map again.
				this.mSnapItems.remove(this.mSnapItemsKeySet[i]);
				this.mSnapItemsKeySet = this.mSnapItems.keySet().toArray(
						new IGroupSpecs[this.mSnapItems.size()]);
			}
		}
		
		// The count is reset to the number of failed IDs.
		this.mCallBack.selectionItemCountChanged(this.mSelectionCount = failedToDelete.size());
		super.notifyDataSetChanged();
	}
}
