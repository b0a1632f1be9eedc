/*
 * Feeds a list with row views built once in the constructor and kept in viewList, instead of
 * inflating them per row. Each row is a BooleanHolder, a horizontal layout with a label and a
 * check box whose toggles are recorded in the holder's own valRef field. getView hands back the
 * stored view for a position, so a position always shows the same View instance.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Vector;

public class AppDSettingsAdapter extends BaseAdapter {
  private LayoutInflater lInflater;
  private Vector<View> viewList = new Vector<View>();
  private Context context = null;
 
  public AppDSettingsAdapter(Context context) {
    this.context = context;
    // B=!B unboxes, negates and reboxes, so the four rows start checked, unchecked, checked,
    // unchecked.
    Boolean B = new Boolean(true);
    viewList.add(new BooleanHolder("Check Boolean", B)); B=!B;
    viewList.add(new BooleanHolder("Check Boolean", B)); B=!B;
    viewList.add(new BooleanHolder("Check Boolean", B)); B=!B;
    viewList.add(new BooleanHolder("Check Boolean", B));
  }

  @Override
  public int getCount() {
    return viewList.size();
  }

  @Override
  public Object getItem(int position) {
    return viewList.get(position);
  }
  
  @Override
  public long getItemId(int position) {
    return position;
  }  
  
  public static class StringHolder{
    public TextView tv;
    public EditText eTv;
  }
  
  public static class ArrrayHolder{
    public TextView tv;
    public Spinner spiner;
  }  
  
  /**
   * Same values as ViewGroup.LayoutParams MATCH_PARENT (-1) and WRAP_CONTENT (-2).
   */
  private final int FILL_PARENT = -1;
  private final int WRAP_CONTENT = -2;
  
  public class BooleanHolder extends LinearLayout implements CompoundButton.OnCheckedChangeListener{
    public Boolean valRef;
    public CheckBox chB;
    public TextView tv;
    
    public BooleanHolder(CharSequence title,Boolean valRef){
      super(context);
      // Boolean is immutable, so later writes to valRef replace this field only and never reach
      // the caller's value.
      this.valRef=valRef;
      setBackgroundColor(Color.WHITE);
      tv = new TextView(context);
      AbstractActivity.setText(tv, title);
      tv.setBackgroundColor(Color.GREEN);
      LayoutParams lp = new LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
      lp.gravity = Gravity.CENTER_VERTICAL;
      addView(tv, lp);
      chB = new CheckBox(context);
      chB.setChecked(this.valRef);
      chB.setOnCheckedChangeListener(this);
      chB.setBackgroundColor(Color.RED);
      lp = new LayoutParams(WRAP_CONTENT,WRAP_CONTENT);
      lp.gravity = Gravity.FILL_HORIZONTAL;
      addView(chB, lp);
    }
    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
      valRef = isChecked;    
    }    // onCheckedChanged
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
      super.onLayout(changed, l, t, r, b);   
    }
    @Override
    protected void onMeasure(int widthMeasureSpec,int heightMeasureSpec) {
      super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }
  }

  
  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    // convertView is ignored; the stored row gets full-width, content-height list params before it
    // is returned.
    if(parent!=null)
      viewList.get(position).setLayoutParams(new AbsListView.LayoutParams(FILL_PARENT, WRAP_CONTENT));
    return viewList.get(position);
  }  
  
}
