/*
 * Lets the user choose whether media backup and restore may use mobile data as well as Wi-Fi, or
 * Wi-Fi only. The choice is kept in
 * GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection. onCreate fills the texts,
 * optionally shows a link to the buffer settings, and preselects a radio button from the stored
 * flag. Here only the Accept button writes the radio choice into that flag and persists it with
 * GProp.WriteProperties before closing.
 */
package com.galravo.backup.DispLogic;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewCompat;
import android.view.View;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.TextView;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.R;
import com.galravo.backup.utils.CustomTextView;

import java.util.logging.Level;

/**
 * The class displays the screen with the networking interface settings
 */
public class SettingsNetworkingInterfaceActivity extends AbstractActivity {

    private RadioButton radio_WIFI_AND_3G;
    private RadioButton radio_WIFI_only;
    private Button btn_Accept;

    /**
     * Creates the activity
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
        	
        	// When the low-memory close indicator is set, setup stops before any layout is set.
        	if (GProp.low_memory_application_close_indicated())
        		return;
        		
            setContentView(R.layout.settings_networking_interface);
            // A provider setting decides whether a link to the buffer settings screen is shown.
            if (GProp.ProviderSetting.isToShowChangeBufferInNetworkSettings())
            {
            	TextView tv1 = (TextView)findViewById(R.id.tv_goto_buffer);
            	tv1.setVisibility(View.VISIBLE);
            	tv1.setOnClickListener(new View.OnClickListener(){

					@Override
					public void onClick(View arg0)
					{
	            		// The intent is resolved by action name alone, so some activity must
	            		// declare a matching intent filter or startActivity fails.
	            		Intent intent = new Intent("com.galravo.backup.DispLogic.ACTION_SET_BUFFER");
	            		startActivity(intent);
					}});
            }
            header_subtitle_TextView.setText(R.string.NetworkInterfaceSettingsTitle);
            setText((CustomTextView)findViewById(R.id.tv_up), R.string.NetworkInterfaceUp);
            setText((CustomTextView)findViewById(R.id.tv_middle), R.string.NetworkInterfaceMiddle);
            setText((CustomTextView)findViewById(R.id.tv_down), R.string.NetworkInterfaceDown);
            radio_WIFI_AND_3G = (RadioButton)findViewById(R.id.radio_wifi_3g);
            radio_WIFI_only = (RadioButton)findViewById(R.id.radio_wifi);
            btn_Accept = (Button)findViewById(R.id.btn_accept);
            // These accessibility calls are best effort; any failure is swallowed so that setup
            // continues.
            try {
            	// Marks the two radio label views as not important for accessibility.
            	ViewCompat.setImportantForAccessibility(findViewById(R.id.settings_ni_tv_radio_wifi_3g), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
            	ViewCompat.setImportantForAccessibility(findViewById(R.id.settings_ni_tv_radio_wifi), ViewCompat.IMPORTANT_FOR_ACCESSIBILITY_NO);
			} catch (Exception e) {
			}

            // The stored flag picks the initial choice, so exactly one of the two radio buttons
            // starts checked.
            if (GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection)
            	radio_WIFI_AND_3G.setChecked(true);
            else
            	radio_WIFI_only.setChecked(true);
            btn_Accept.setOnClickListener(new View.OnClickListener(){
    			@Override
    			public void onClick(View v)
    			{
    				// A checked Wi-Fi and 3G button stores true; the flag is set in memory and
    				// written out before the screen closes.
    				GProp.appProperties.isToAcceptMediaBackupAndRestoreUpon3GConnection = radio_WIFI_AND_3G.isChecked();
    		    	GProp.WriteProperties();
    				goBack();
    			}});
        } catch (Exception e) {
            // Setup failures are logged and the screen closes.
            BackupLog.log(Level.SEVERE, "Exception upon creation", e);
            finish();
        }
    }

    private void goBack() {
    	// Closes the screen; any save has already happened in the Accept handler.
    	finish();    	
    }
}
