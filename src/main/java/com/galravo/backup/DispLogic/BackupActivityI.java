/*
 * Drives the main screen of the backup app. Once provisioning has finished and an authenticator
 * binder exists, setContentView builds one of two layouts: a car-phone restore screen with a
 * single restore button, or a list of options whose row clicks go to resolveSelectionAction. The
 * options menu is inflated by onCreateOptionsMenuWrapper and trimmed by profile, platform and
 * language count, and onMenuItemSelected routes each item to a dialog, another activity, exit or
 * unsubscribe. Terms of use can come from a regulation link, which openRegulationLink fetches
 * through a GetRegulationInfoTransaction and caches in regulationObj. DataSmsReceiver.suspendUI is
 * called before leaving for another screen, and resumeUI is called when the content is built.
 */
package com.galravo.backup.DispLogic;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.galravo.backup.AppData.RegulationObj;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.Language;
import com.galravo.backup.KitKatSMSRecieverStub.PrepareSmsActivity;
import com.galravo.backup.Protocol.AbstractTransaction;
import com.galravo.backup.Protocol.GetRegulationInfoTransaction;
import com.galravo.backup.R;
import com.galravo.backup.ReceiversServices.DataSmsReceiver;
import com.galravo.backup.network.NetSettings;
import com.galravo.backup.utils.CustomTextView;

public class BackupActivityI extends AbstractBackupActivity implements AdapterView.OnItemClickListener, AdapterView.OnItemSelectedListener {

    /**
     * Set on the first launch of the 012 main activity, so later setContentView calls on this same
     * instance skip it; a new activity instance starts again at false.
     */
    boolean is012OpenedOnStart = false;

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The row view's tag must be a MainListAdapter.ViewHolder or the cast throws; rows whose
        // menuOption is null do nothing when clicked.
        final MainListAdapter.ViewHolder holder = (MainListAdapter.ViewHolder) view.getTag();
        if (holder.menuOption != null) {
            resolveSelectionAction(holder.menuOption);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> adapter, View view, int position, long id) {
    }

    @Override
    public void onNothingSelected(AdapterView<?> adapter) {
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    public void setContentView() {
        // Nothing is built unless provisioning has finished and authenticatorBinder is non-null;
        // otherwise the layout is left as it was.
        if (GProp.pProvisioning != null && GProp.pProvisioning.isProvisioningFinished() && authenticatorBinder != null) {
            PrepareSmsActivity.processNotificationRemoveFromDefaults(this);
            DataSmsReceiver.resumeUI();

            // Car phones get a single restore screen instead of the option list, so this activity
            // is never registered as a list listener there.
            if (GProp.platformConfig.isCarPhone()) {
                super.setContentView(R.layout.car_restore_screen);
                final TextView txtViewCarRestoreMessage = ((TextView) findViewById(R.id.txtViewCarRestoreMessage));
                setText(txtViewCarRestoreMessage, getResources().getText(R.string.CarPhone_RestoreMainMenuMessage));
                final Button btnCarRestore = (Button) findViewById(R.id.btnCarRestore);
                btnCarRestore.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        prepareForRestore(2);
                    }
                });
            } else {
                final ListView v;
                super.setContentView(R.layout.main);
                // Set Adapter
                v = (ListView) findViewById(R.id.mainListView);
                // The rows depend on the current class of service from authenticatorBinder, which
                // the guard above requires to be non-null.
                v.setAdapter(new MainListAdapter(this, authenticatorBinder.getCurrentCoS()));
                // Set Listener
                v.setOnItemClickListener(this);
                v.setOnItemSelectedListener(this);

                // The advertisement view keeps its layout default visibility unless the provider
                // enables ads.
                if (GProp.ProviderSetting.isAdvertisementEnabled()) {
                    findViewById(R.id.main_tv_advertisement).setVisibility(View.VISIBLE);
                    ((CustomTextView) findViewById(R.id.main_tv_advertisement)).setText(GProp.pProvisioning.getAdvertisement());
                }
            }
            // With the 012 profile, the extra main activity is opened on top of this screen for
            // either layout.
            if (NetSettings.profile == NetSettings.ProfileName._012 && !is012OpenedOnStart) {
                is012OpenedOnStart = true;
                startActivity(new Intent("com.galravo._012_MAIN"));
            }
            // Runs after either layout has been built.
            resolveExtraOpenActivity();
        }
    }


    @Override
    public boolean onMenuItemSelected(int featureId, MenuItem item) {
        // Only help, terms of use, about and exit report the item as handled; the other branches
        // act but return false, as does an unknown id.
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.menu_main_language:
                showDialogNoThrow(C.DIALOG_LANGUAGE_SELECTOR);
                break;

            case R.id.menu_main_settings:
                showDialogNoThrow(C.DIALOG_SYNC_STARTUP_SELECTOR);
                break;

            case R.id.menu_main_help:
                DataSmsReceiver.suspendUI();
                startActivity(new Intent(this, HelpActivity.class));
                handled = true;
                break;

            case R.id.menu_main_terms_of_use:
                // The provider setting picks between an external regulation link and the in-app
                // terms screen.
                if (GProp.ProviderSetting.useTermOfUseFromRegulation()) {
                    openRegulationLink();
                } else {
                    DataSmsReceiver.suspendUI();
                    startActivity(new Intent(this, TermsOfUseActivity.class));
                }
                handled = true;
                break;

            case R.id.menu_main_about:
                showDialogNoThrow(C.DIALOG_ABOUT);
                handled = true;
                break;

            case R.id.menu_main_exit:
                doExit();
                handled = true;
                break;
            case R.id.menu_main_change_cos:
                DataSmsReceiver.suspendUI();
                startActivity(new Intent(this, ChangeCoSActivity.class));
                break;

            case R.id.menu_main_unsubscribe:
                DataSmsReceiver.suspendUI();
                unsubscribe(false);
                break;
        }
        return handled;
    }

    @Override
    public boolean onCreateOptionsMenuWrapper(Menu menu) {
        // A null menu is reported as shown without inflating anything.
        if (menu == null) {
            return true;
        }

        final MenuInflater inflater = new MenuInflater(this);
        inflater.inflate(R.menu.main, menu);

        // With one enabled language the selector is removed; with two or more it stays.
        if (Language.getEnabledLanguages().size() < 2) {
            menu.removeItem(R.id.menu_main_language);
        }

        // Unsubscribe is offered only under the MIRS profile.
        if (NetSettings.profile != NetSettings.ProfileName.MIRS) {
            menu.removeItem(R.id.menu_main_unsubscribe);
        }

        // Car phones keep settings but lose help and terms of use; other devices lose only
        // settings.
        if (GProp.platformConfig.isCarPhone()) {
            menu.removeItem(R.id.menu_main_help);
            menu.removeItem(R.id.menu_main_terms_of_use);
        } else {
            menu.removeItem(R.id.menu_main_settings);
        }

        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {

        // Change CoS is removed when the user already has the highest CoS, when the profile is
        // PELE, VAYO or NETVISION, or on a car phone; the null checks let this run before a binder
        // or CoS exists.
        if ((authenticatorBinder != null && authenticatorBinder.getCurrentCoS() != null && authenticatorBinder.getCurrentCoS().isHighestCos())
                || NetSettings.profile == NetSettings.ProfileName.PELE || NetSettings.profile == NetSettings.ProfileName.VAYO || NetSettings.profile == NetSettings.ProfileName.NETVISION
                || GProp.platformConfig.isCarPhone()) {
            menu.removeItem(R.id.menu_main_change_cos);
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Hands the link to any app that handles ACTION_VIEW; startActivity throws
     * ActivityNotFoundException when none does, and callers catch it.
     */
    public static void browseLink(Context context, String link) throws Exception {
        context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
    }

    /**
     * Result of the last regulation fetch, reused while its agreement link is non-empty.
     */
    RegulationObj regulationObj = null;

    protected void openRegulationLink() {

        // A cached link is opened directly; if opening it throws, execution falls through and the
        // regulation info is fetched again.
        if (regulationObj != null && !TextUtils.isEmpty(regulationObj.getAgreementLink())) {
            try {
                browseLink(BackupActivityI.this, regulationObj.getAgreementLink());
                return;
            } catch (Exception e) {
            }
        }

        // The callbacks bracket the request with the please-wait dialog: start shows it, and end,
        // error and abort each dismiss it.
        new GetRegulationInfoTransaction(new AbstractTransaction.IConnection<GetRegulationInfoTransaction>() {
            @Override
            public void onConnectionStart(GetRegulationInfoTransaction transaction) {
                showDialogNoThrow(C.DIALOG_PLEASE_WAIT);
            }

            @Override
            public void onConnectionEnd(GetRegulationInfoTransaction transaction) {
                dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                // The result is cached even when its link is empty, but the check at the top of
                // this method then triggers a new fetch on the next tap.
                regulationObj = transaction.getRegulationObj();
                if (regulationObj == null || TextUtils.isEmpty(regulationObj.getAgreementLink())) {
                    // A missing or empty link goes through the same error path as a network
                    // failure, so the user sees one generic failure dialog.
                    onConnectionError(transaction, new Exception("Json item is not readable"));
                } else {
                    try {
                        browseLink(BackupActivityI.this, regulationObj.getAgreementLink());
                    } catch (Exception e) {
                        onConnectionError(transaction, new Exception("Can't open regulation link"));
                    }
                }
            }

            @Override
            public void onConnectionError(GetRegulationInfoTransaction transaction, Exception e) {
                dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
                showDialogNoThrow(new BackupDialog.Builder()
                        .setTitleTextViewData(null)
                        .setBodyTextViewData(getString(R.string.Procedure_failure))
                        .setPositiveButtonData(R.string.OK)
                        .setCancelable(false)
                        .setClickListener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        }));
            }

            // An aborted request only hides the progress dialog and shows no message.
            @Override
            public void onConnectionAborted(GetRegulationInfoTransaction transaction) {
                dismissDialogNoThrow(C.DIALOG_PLEASE_WAIT);
            }
        }).connect();
    }
}
