/*
 * Offers disable and enable radio rows for auto-start sync, starting from GProp.appProperties and
 * keeping the pick in an instance field read back through isStartUpAutoStartSync().
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.widget.CompoundButton;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.TLVItem;

import java.util.Vector;

public class AutoStartSyncAdapter extends AbstractRadioAdapter<TLVItem<Boolean,Integer>>{
  /**
   * Shared by all instances; each entry pairs the Boolean value with the string resource of its
   * label.
   */
  private static Vector<TLVItem<Boolean,Integer>> status = new Vector<TLVItem<Boolean,Integer>>();
  
  static{
    status.clear();
    status.add(new TLVItem<Boolean, Integer>(Boolean.valueOf(false),R.string.CarPhone_AutoStartUp_Disable));
    status.add(new TLVItem<Boolean, Integer>(Boolean.valueOf(true) ,R.string.CarPhone_AutoStartUp_Enable));
  };
  
  private boolean isStartUpAutoStartSync=GProp.appProperties.isStartUpAutoStartSync;

  public AutoStartSyncAdapter(Activity act) {
    super(status, act);
  }

  @Override
  public boolean isSelected(TLVItem<Boolean,Integer> item){
    return (isStartUpAutoStartSync == item.getName().booleanValue());
  }
  
  @Override
  public CharSequence provideLabel(TLVItem<Boolean,Integer> item) {
    return activity.getText(item.getValue().intValue());
  }

  @Override
  public void onCheckedChanged(TLVItem<Boolean,Integer> item, final CompoundButton button, boolean isChecked) {
    // isChecked is ignored: tapping Enable sets true, then the base class redraws and the Disable
    // row's isSelected turns false, unchecking it.
    isStartUpAutoStartSync=item.getName().booleanValue();
  }

  public boolean isStartUpAutoStartSync() {
    return isStartUpAutoStartSync;
  }

}
