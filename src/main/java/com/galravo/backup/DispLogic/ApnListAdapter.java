/*
 * Shows APN accounts as radio rows labelled by account name, with the row checked whose account
 * equals the preferred one read at construction. Checking a row turns Wi-Fi off, stores that
 * account as preferred through the backing APN_Collection and then drives the connection binder's
 * dialogs.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.widget.CompoundButton;

import com.galravo.backup.ReceiversServices.ConnectionService;
import com.galravo.backup.network.APN.APN_Account;
import com.galravo.backup.network.APN.APN_Collection;

import java.util.List;

public class ApnListAdapter extends AbstractRadioAdapter<APN_Account> {

  private final ConnectionService.AuthenticatorBinder authenticatorBinder;
  private final APN_Account preferredAccount;

  public ApnListAdapter(List<APN_Account> lst, Activity act, final ConnectionService.AuthenticatorBinder core) {
    super(lst, act);
    this.authenticatorBinder = core;
    // Read once here; isSelected compares every row against this snapshot.
    preferredAccount = APN_Account.getPreferredAccount(act.getContentResolver());
  }

  @Override
  public boolean isSelected(APN_Account item) {
    return item.equals(preferredAccount);
  }

  @Override
  public CharSequence provideLabel(APN_Account item) {
    return item.getName();
  }

  @Override
  public void onCheckedChanged(APN_Account item, CompoundButton button, boolean isChecked) {

    // Uncheck events are ignored, so only the row being checked acts.
    if (!isChecked) {
      return;
    }

    ((WifiManager) activity.getSystemService(Context.WIFI_SERVICE)).setWifiEnabled(false);

    ((APN_Collection) itemsList).setPreferredAccount(item);
    authenticatorBinder.scheduleConnectionInterfaceTimeoutTime(30000L);
    authenticatorBinder.dismissDialog(C.DIALOG_APN_SELECTION);
    authenticatorBinder.showDialog(C.DIALOG_SPLASH);
  }

}
