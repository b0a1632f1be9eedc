/*
 * Binds a list of CoS entries to an expandable list. Each group row shows one CoS name, and its
 * single child row shows the description with an accept button. Pressing the button hands that
 * group's CoS to the IAcceptEvent listener given at construction. Both kinds of row reuse recycled
 * views through holder objects kept in the view's tag.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.galravo.backup.AppData.CoS;
import com.galravo.backup.R;

import java.util.Vector;

public class ChangeCoSAdapter extends BaseExpandableListAdapter {

    /**
     * Holds the cached subviews of a group row; it is stored in the row's tag so that recycled
     * rows skip the view lookups.
     */
    private class ViewGroupHolder {
        public View titleView;
        public boolean isExpended = false;
        public TextView titleTextView;
    }

    private class ViewItemHolder {
        public View subTitleView;
        public TextView subTitleTextView;
        public Button btn_accept;
    }

    /**
     * The list is held by reference, and group positions index straight into it.
     */
    private Vector<CoS> cosList;
    private Context context;
    private IAcceptEvent mAcceptEvent = null;

    public ChangeCoSAdapter(final Context context, final IAcceptEvent accept_event, final Vector<CoS> cosList) {
        this.context = context;
        this.cosList = cosList;
        mAcceptEvent = accept_event;
    }

    public Object getChild(int groupPosition, int childPosition) {
        // Every group has exactly one child, so the child position is ignored and the CoS
        // description is returned.
        return cosList.get(groupPosition).getDescription();
    }

    public long getChildId(int groupPosition, int childPosition) {
        return 1;
    }

    public boolean isChildSelectable(int arg0, int arg1) {
        // Child rows are not selectable; the accept button inside them takes the tap instead.
        return false;
    }

    /* A single child row holding the description and the agree button */
    public int getChildrenCount(int groupPosition) {
        return 1;
    }

    public Object getGroup(int groupPosition) {
        return cosList.get(groupPosition);
    }

    public int getGroupCount() {
        return cosList.size();
    }

    public long getGroupId(int arg0) {
        // The group position doubles as the group's id.
        return arg0;
    }

    public View getGroupView(final int groupPosition, boolean arg1, View convertView, ViewGroup arg3) {
        ViewGroupHolder holder = null;

        if(convertView == null) {
            ViewGroupHolder tempHolder = new ViewGroupHolder();
            View rowView1 = LayoutInflater.from(context).inflate(R.layout.cos_list_record, null);
            tempHolder.titleView = rowView1;
            tempHolder.titleTextView = (TextView) tempHolder.titleView.findViewById(R.id.textView_cos);
            convertView = tempHolder.titleView;
            convertView.setTag(tempHolder);
            holder = tempHolder;
        }else {
            // A recycled row already carries its holder, so only the text below needs rebinding.
            holder = (ViewGroupHolder) convertView.getTag();
        }
        AbstractActivity.setText(holder.titleTextView, cosList.get(groupPosition).getName());

        return convertView;
    }

    public View getChildView(final int groupPosition, final int childPosition, boolean arg2, View convertView,
                             ViewGroup arg4) {
        ViewItemHolder holder;
        if(convertView == null) {
            holder = new ViewItemHolder();
            View viewForSubRecord = LayoutInflater.from(context).inflate(R.layout.cos_list_subrecord, null);
            holder.subTitleView = viewForSubRecord;

            holder.subTitleTextView = (TextView) holder.subTitleView.findViewById(R.id.cos_detail_textView);

            holder.btn_accept = (Button) holder.subTitleView.findViewById(R.id.cos_agree_Button);

            convertView = holder.subTitleView;
            convertView.setTag(holder);
        }else {
            holder = (ViewItemHolder) convertView.getTag();
        }

        // The listener is replaced on every bind, so a recycled row reports the CoS of its current
        // group and not the one it was first built for.
        holder.btn_accept.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mAcceptEvent.acceptedCos(cosList.get(groupPosition));
            }
        });

        AbstractActivity.setText(holder.subTitleTextView, cosList.get(groupPosition).getDescription());

        return convertView;
    }

    public boolean hasStableIds() {
        return true;
    }

    /**
     * Implemented by the screen that performs the sign-up when a CoS is accepted.
     */
    public interface IAcceptEvent {
        void acceptedCos(CoS cos);
    }
}
