/*
 * Feeds the main menu list from one static vector that holds the enabled MenuOption values, sorted
 * by their position field, and every adapter instance reads its rows from that vector. The vector
 * is built when the class loads and again by XDeSerialize, which copies enabled flags and
 * positions from XML attributes into the enum constants. The CoS constructor then removes entries
 * from that same vector, so its removals are seen by every adapter until the vector is rebuilt.
 * getView inflates or recycles a row and fills it from the option's string and icon resources.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.content.res.TypedArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppData.CoS;
import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;
import java.util.logging.Level;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlSerializer;

public class MainListAdapter extends BaseAdapter{

    private LayoutInflater mInlater; 
    /**
     * Shared by every instance and by the enum; it holds only enabled options in ascending
     * position, and composeMenuOptionVector clears and refills it.
     */
    public static Vector<MenuOption> menuOptions = new Vector<MenuOption>();
    public ViewHolder VH = null;
    /**
     * Set only by the two constructors that take icon and string arrays; the other constructors
     * leave these null.
     */
    private TypedArray icons;
    private CharSequence[] strings;

    static {
        // Runs once at class load, so with the default flags the list starts as BACKUP,
        // MEDIA_BACKUP, RESTORE, SETTINGS (positions 100, 101, 103, 105).
        composeMenuOptionVector();
    }
    
    /**
     * Each constant carries its label and icon resource, an enabled flag and a sort position. The
     * flag and position can change, and the change is seen process-wide because each enum constant
     * exists only once.
     */
    public static enum MenuOption {
    	BACKUP(R.string.Backup,R.drawable.ico_backup,true,100), MEDIA_BACKUP(R.string.Backup_Media, R.drawable.ico_media_backup,true,101),
        MEDIA_RESTORE(R.string.Restore_Media, R.drawable.ico_media_restore,false,102), RESTORE(R.string.Restore,R.drawable.ico_restore,true,103), 
        UPGRADE_COS(R.string.UpgradeCos,R.drawable.ico_updrade_cos,false,104), SETTINGS(R.string.Settings,R.drawable.ico_settings,true,105), 
        EXPLORE(R.string.Explore,R.drawable.ico_media,false,106), CLOUD(R.string.My_Cloud,R.drawable.ico_cloud,false,107);

    	public static final String TAG = "mainMenuOptions"; 
    	
        public final int stringResourceId, iconResourceId;
        public boolean isEnabled;
        public int position;

        MenuOption(final int stringResourceId, final int iconResourceId, boolean isEnabled, int position) {
            this.stringResourceId = stringResourceId;
            this.iconResourceId = iconResourceId;
            this.isEnabled = isEnabled;
            this.position = position;
            
        }
        
        public static void XSerialize(XmlSerializer write){
        }

/********************************
 *******DE-SERIALIZATION*********
 ********************************/
 	    public static void XDeSerialize (XmlPullParser parser)
 	    { 
 	    	// Declared outside the try so the catch block can log the attribute name and value
 	    	// that failed.
 	    	String att = null, attVal =null;
 	        // Reads the attributes of the parser's current element; each known name sets that
 	        // option's flag and sets its position to the attribute's index. Example: cloudEnabled
 	        // at index 0 and backupEnabled at index 1 put CLOUD before BACKUP, while options with
 	        // no attribute keep their 100+ positions and sort after every listed one.
 	        for(int i =0 ; i<parser.getAttributeCount(); i++){
     		try{     		    			
 	    		    att = parser.getAttributeName(i); 	    		 
 	        		attVal = parser.getAttributeValue(i);
 	        		
 	        		// Boolean.parseBoolean gives true only for "true" in any letter case, so any
 	        		// other value disables the option.
 	        		if(att.equals("backupEnabled")){MenuOption.BACKUP.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.BACKUP.position = i;}
 	       				
 	        		if(att.equals("mediaBackupEnable")){MenuOption.MEDIA_BACKUP.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.MEDIA_BACKUP.position = i;}
 	        		
 	        		if(att.equals("mediaRestoreEnable")){MenuOption.MEDIA_RESTORE.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.MEDIA_RESTORE.position = i;}
 	        	
 	        		if(att.equals("restoreEnabled")){MenuOption.RESTORE.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.RESTORE.position = i;}
 	        		
 	        		if(att.equals("upgradeCos")){MenuOption.UPGRADE_COS.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.UPGRADE_COS.position = i;}
 	        		
 	        		if(att.equals("settingsEnabled")){MenuOption.SETTINGS.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.SETTINGS.position = i;}
 	        		
 	        		if(att.equals("exploreEnabled")){MenuOption.EXPLORE.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.EXPLORE.position = i;}
 	        		
 	        		if(att.equals("cloudEnabled")){MenuOption.CLOUD.isEnabled = (Boolean.parseBoolean(attVal));MenuOption.CLOUD.position = i;}
 	    		}catch(final Exception e){
 	    			BackupLog.log(Level.SEVERE,MenuOption.class, "XDeSerialize", "Unable to DeSerialize attribute: " +att+" value: "+attVal , e);
 	    		}
 	    		// Rebuilds the shared vector after every attribute, so once the last attribute is
 	    		// read the vector reflects all values.
 	    		composeMenuOptionVector();
 	        }
 	    }  	        
    }

    /**
     * Clears the vector, adds the enabled constants in declaration order, then sorts them by
     * position; ties keep declaration order because Collections.sort is stable.
     */
    private static void composeMenuOptionVector()
    {
    	menuOptions.clear();
    	for(final MenuOption mo:MenuOption.values()){
            if(mo.isEnabled) menuOptions.add(mo);
        }
		Collections.sort(menuOptions, new Comparator <MenuOption>(){
			@Override
			public int compare(final MenuOption m1, final MenuOption m2){
				// Plain subtraction cannot overflow here, because positions are small non-negative
				// values: attribute indices or 100 to 107.
				return m1.position - m2.position;
			}});
	
	}
    /**
     * Leaves icons and strings null; rows come only from the shared vector.
     */
    public MainListAdapter(Context context) {
        mInlater = LayoutInflater.from(context);
        
    }

    public MainListAdapter(Context aContext, int iconsResourceId, int stringsResourceId) {
        mInlater = LayoutInflater.from(aContext);
        this.icons = aContext.getResources().obtainTypedArray(iconsResourceId);
        this.strings = aContext.getResources().getTextArray(stringsResourceId);
    }

    public MainListAdapter(Context aContext, TypedArray icons, String[] itemName) {
        mInlater = LayoutInflater.from(aContext);
        this.icons = icons;
        this.strings = itemName;
    }
    
    /**
     * Acts only when the CoS reports the highest level. It then drops UPGRADE_COS, and also both
     * media entries if the File bit is missing from the availability states, removing them from
     * the static vector itself. The index steps back after each removal so the element shifted
     * into slot i is still checked. Example: with [BACKUP, MEDIA_BACKUP, RESTORE] and no File bit,
     * MEDIA_BACKUP is removed at i=1, i becomes 0, and the next pass checks RESTORE at i=1.
     */
    public MainListAdapter (Context aContext, CoS cofs){
    	 this( aContext);
    	 for(int i = 0; i < menuOptions.size(); i++){
    		if(cofs.isHighestCos()){                
                 if(menuOptions.get(i) == MenuOption.UPGRADE_COS){
                     menuOptions.remove(i);
                     i--;
                     continue;
                 }
                 // Masks the availability states with the File bit; a result unequal to the bit
                 // means the bit is not set.
                 if(((cofs.getItemAvailabilityStates()&DBconstans.ContentType.File.bitWise) != DBconstans.ContentType.File.bitWise)
                     && ((menuOptions.get(i) == MenuOption.MEDIA_RESTORE)||(menuOptions.get(i) == MenuOption.MEDIA_BACKUP))){
                 		menuOptions.remove(i);
                 		i--;
                 }
    		}
    	}
    }
    
    /*********************************
     * **ADAPTER IMPLEMENTATION******
     *********************************/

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
	    // Uses the enum ordinal, so an option keeps the same id wherever it sits in the list.
	    return menuOptions.get(position).ordinal();
	}

    @Override    
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
    	// A recycled row already carries its ViewHolder as tag, so findViewById runs only when a
    	// row is first inflated.
    	if (convertView == null){ 
    		
            convertView = mInlater.inflate(R.layout.manlistrecord, null);    
            viewHolder = new ViewHolder();      
            viewHolder.tView = (TextView) convertView.findViewById(R.id.TextView01);
            viewHolder.iView = (ImageView) convertView.findViewById(R.id.ImageView01);
            convertView.setTag(viewHolder);
        } else { 
            viewHolder = (ViewHolder) convertView.getTag();
        } 
        
        MenuOption menuOption = menuOptions.get(position);
        AbstractActivity.setText(viewHolder.tView, menuOption.stringResourceId);
        viewHolder.iView.setImageResource(menuOption.iconResourceId);
        // Stores the option on the holder so a click handler can read it back from the row's tag.
        viewHolder.menuOption = menuOption;
        return convertView; 
    }

    static class ViewHolder {        
        TextView tView;         
        ImageView iView;
        View subView;
        MenuOption  menuOption;    
    }    
 
    /**
     * Replaces the array and asks attached list views to redraw.
     */
    public void setStrings(String[] strings) {    
        this.strings = strings;    
        notifyDataSetChanged();    
    }    
}
