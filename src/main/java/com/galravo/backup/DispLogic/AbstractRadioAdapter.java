package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galravo.backup.R;

import java.util.List;

/**
 * Extendable base for an Adapter whose rows contain a label and a RadioButton and which accepts a list of items as data source.
 * Implements:<br>
 * - {@code convertView.setTag} storing holder - {@link ViewHolder}<br>
 * - item click behavior that checks the row RadioButton<br>
 * - {@code setOnCheckedChangeListener} while {@code checked status updating}
 *
 */
public abstract class AbstractRadioAdapter<T> extends BaseAdapter implements CompoundButton.OnCheckedChangeListener, AdapterView.OnItemClickListener {
  
  protected Activity activity;
  protected List<T> itemsList;

  /**
   * Router handling click of list
   */
  @Override
  public void onItemClick(AdapterView<?> parent, View view, int row, long id) {
    // The tag holds a ViewHolder only for rows built by getView; any other row view gives null and
    // the click is ignored.
    final ViewHolder holder = (ViewHolder) view.getTag();
    // Disabled buttons are left alone. An already checked button is not set again, so
    // onCheckedChanged is not fired a second time for the same row.
    if (holder != null && holder.rButton.isEnabled() && !holder.rButton.isChecked()) {
      // Checks the row RadioButton on Item click 
      holder.rButton.setChecked(true);
    }
  }

  /**
   * @param lst List of items
   * @param act Activity that visualizes list content
   */
  protected AbstractRadioAdapter(List<T> lst, Activity act) {
    super();
    activity = act;
    itemsList = lst;
  }

  /**
   * Each row in the list represents an item label and switch radio button<br>
   * <ul><li>And also [Events]<ul><li>{@code convertView.setTag} - storing view holder - {@link ViewHolder}</li><li>Row click - checks the row RadioButton</li></ul></li></ul><br>
   * 
   * @see android.widget.Adapter#getView(int, android.view.View, android.view.ViewGroup)
   */
  public View getView(final int position, View convertView, final ViewGroup parent) {

    // A recycled row is reused only if it carries a holder; otherwise a new row is inflated.
    final ViewHolder holder = (convertView != null && convertView.getTag() != null) ? (ViewHolder) convertView.getTag() : new ViewHolder(activity);

    holder.tView = (TextView) holder.baseView.findViewById(R.id.textView_lang);
    holder.tView.setText(provideLabel(itemsList.get(position)));
    holder.rButton = (RadioButton) holder.baseView.findViewById(R.id.btn_lang_radio);

    // The listener is detached while the stored state is applied. Otherwise binding would call
    // onCheckedChanged, which calls notifyDataSetChanged, which rebinds again.
    holder.rButton.setOnCheckedChangeListener(null);
    holder.rButton.setChecked(isSelected(itemsList.get(position))); // default setting for item
    holder.rButton.setOnCheckedChangeListener(this);
    // The position must be stored on every bind, because a recycled button can move to another row
    // and onCheckedChanged uses this tag to find its item.
    holder.rButton.setTag(position);

    holder.baseView.setTag(holder); // stores the holder for view reuse

    //listeners
    holder.baseView.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(final View v) {
        final ViewHolder innerHolder = (ViewHolder) v.getTag();

        // A row click can only check its button, never uncheck it, as with a RadioButton tapped
        // directly.
        if (!innerHolder.rButton.isChecked()) {// Checks the row RadioButton on Item click
          innerHolder.rButton.setChecked(true);
        }
      }
    });

    return holder.baseView;

  }

  public int getCount() {
    // A null list counts as empty.
    return (itemsList != null) ? itemsList.size() : 0;
  }

  public Object getItem(int i) {
    return (itemsList != null) ? itemsList.get(i) : null;
  }

  /**
   * Item id is its position within itemsList, or -1 when there is no list
   */
  public long getItemId(int i) {
    return (itemsList != null) ? i : -1;
  }

  /**
   * Holds the views of a single row
   */
  public static final class ViewHolder {

    View baseView;
    TextView tView;
    RadioButton rButton;

    /**
     * @param ctx Context of current activity
     */
    public ViewHolder(Context ctx) {

      baseView = LayoutInflater.from(ctx).inflate(R.layout.language_record, null);

    }
  }

  /**
   * Delegated business logic of relevance to RadioButton status while loading list View
   * 
   * @param item
   * @return checked status as it must be
   */
  public abstract boolean isSelected(T item);

  /**
   * Label within RadioButton
   * 
   * @param item
   * @return label as it must be
   */
  public abstract CharSequence provideLabel(T item);

  /**
   * Select item that becomes actual at RadioButton.onCheckedChanged and propagates logic of linked event
   * 
   * @param item
   * @param button
   * @param isChecked
   */
  public abstract void onCheckedChanged(T item, final CompoundButton button, boolean isChecked);

  @Override
  public void onCheckedChanged(final CompoundButton button, boolean isChecked) {

    // The tag must be the Integer position set in getView. notifyDataSetChanged then rebinds every
    // row from isSelected, which keeps the other buttons' state in line with the selection.
    onCheckedChanged(itemsList.get(((Integer) button.getTag()).intValue()), button, isChecked);
    notifyDataSetChanged();
  }
}
