/*
 * Supplies rows for the media backup list. The option set comes from a static vector that
 * MediaBackupMenuOption fills once at class load. Each row shows the option's label and icon, plus
 * a subtitle taken from the strings array at the same index. The owning activity fills that array
 * and calls setStrings, which makes the list redraw.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.R;

import java.util.Vector;

public class MediaBackup2Adapter extends BaseAdapter{
    
    
    /**
     * Replaced by the constructor argument; the array must have at least getCount entries, in the
     * same order as menuOptions.
     */
    private String[] strings = new String[menuOptions.size()];
    private LayoutInflater mInlater;
    
    public static Vector<MediaBackupMenuOption> menuOptions = new Vector<MediaBackupMenuOption>();
    static {
        MediaBackupMenuOption.composeMenuOptionVector(menuOptions);
    }
    
    public MediaBackup2Adapter(Context context, String[] strings){
        mInlater = LayoutInflater.from(context);
        this.strings = strings;
    }
    
    @Override
    public int getCount() {
        return menuOptions.size();
    }
    
    @Override
    public Object getItem(int position) {        
        return menuOptions.get(position);
    }
    
    @Override
    public long getItemId(int position) {
        // The id is simply the row index.
        return position;
    }
    
    @Override    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        
        if (convertView == null){ 
            convertView = mInlater.inflate(R.layout.medialistrecord, null);    
            viewHolder = new ViewHolder();      
            viewHolder.tView = (TextView) convertView.findViewById(R.id.TextView01);
            viewHolder.tViewSubtitle = (TextView) convertView.findViewById(R.id.TextView02);
            viewHolder.iView = (ImageView) convertView.findViewById(R.id.ImageView01);
            convertView.setTag(viewHolder);
        } else { 
            viewHolder = (ViewHolder) convertView.getTag();
        } 
        
        // The holder keeps the option so a click listener can read it from the row tag.
        viewHolder.menuOption = menuOptions.get(position);
        AbstractActivity.setText(viewHolder.tView, viewHolder.menuOption.stringResourceId);
        // A null subtitle, as every entry is before the scan fills the array, shows as a single
        // space.
        if(strings[position]==null){
        	AbstractActivity.setText(viewHolder.tViewSubtitle, " ");
        }
        else{
        	AbstractActivity.setText(viewHolder.tViewSubtitle, strings[position]);
        }
        
        viewHolder.iView.setImageResource(viewHolder.menuOption.iconResourceId);
        return convertView; 
    }

    static class ViewHolder {        
        protected TextView tView, tViewSubtitle;    
        protected ImageView iView;
        public MediaBackupMenuOption  menuOption;    
    }    
 
    public void setStrings(String[] strings) {    
        this.strings = strings;    
        notifyDataSetChanged();    
    }    
}
