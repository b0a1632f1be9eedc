package com.galravo.backup.DispLogic;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.List;

/**
 * ArrayAdapter which applies text direction to the TextView of each newly created row.
 * 
 * @see android.widget.ArrayAdapter
 */
public class BDArrayAdapter<T> extends ArrayAdapter {
  
  /**
   * Carries the value returned by each AbstractActivity.setText call into the next one. It starts
   * at 0.
   */
  private int direction=0;
  
  
  public BDArrayAdapter(Context ctx, int resId, int textViewResourceId){
    super(ctx, resId, textViewResourceId);
  }

  public BDArrayAdapter(Context ctx, int resId, List lst){
    super(ctx, resId, lst);
  }

  public BDArrayAdapter(Context ctx, int resId, Object[] obj){
    super(ctx, resId, obj);
  }

  public BDArrayAdapter(Context ctx, int resId, int textViewResourceId, List lst){
    super(ctx, resId, textViewResourceId, lst);
  }
  
  public BDArrayAdapter(Context ctx, int resId, int textViewResourceId, Object[] obj){
    super(ctx, resId, textViewResourceId, obj);
  }
  
  public BDArrayAdapter(Context ctx, int resId){
    super(ctx, resId);
  }
  
/* (non-Javadoc)
 * @see android.widget.ArrayAdapter#getView(int, android.view.View, android.view.ViewGroup)
 */
@Override
public View getView(int position, View convertView, ViewGroup parent) {
  // A null convertView means super.getView inflates a new row. Only such rows get the direction
  // applied.
  final boolean isNePerspective = convertView==null;
  View v = null;
  v = super.getView(position, convertView, parent);
  // If the layout root is not a TextView, the row is returned unchanged.
  if(isNePerspective && (v instanceof TextView)){
    // setText() only for the new view so as to not insert new directions again and again, causing them to infinitely accumulate
    TextView tView = ((TextView)v);
    direction = AbstractActivity.setText(tView, tView.getText(),direction);
  }
  return v;
}

}
