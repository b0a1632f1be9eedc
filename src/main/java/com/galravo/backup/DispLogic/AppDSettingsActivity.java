/*
 * Shows a list screen whose rows come from an AppDSettingsAdapter built with this activity as
 * context.
 */
package com.galravo.backup.DispLogic;

import android.app.ListActivity;
import android.os.Bundle;

public class AppDSettingsActivity extends ListActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    final AppDSettingsAdapter adapt = new AppDSettingsAdapter(this);
    setListAdapter(adapt);
  }
}
