/*
 * Radio list of the enabled languages, built on AbstractRadioAdapter, in which the checked item is
 * the current app language. Checking an item saves it as the app language, launches the app's
 * entry activity, and ends the process, so the app starts again in the new language.
 */
package com.galravo.backup.DispLogic;

import android.app.Activity;
import android.content.Intent;
import android.widget.CompoundButton;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.AppLogic.Language;

public class LanguageAdapter extends AbstractRadioAdapter<Language>
{
	public LanguageAdapter(Activity activity) 
	{
		super(Language.getEnabledLanguages(), activity);
	}

	@Override
	public boolean isSelected(Language item) {
		// Identity comparison with the stored language.
		return GProp.appProperties.language == item;
	}

	@Override
	public CharSequence provideLabel(Language item) {
		return activity.getText(item.resourceId);
	}

	@Override
	public void onCheckedChanged(Language item, CompoundButton buttonView, boolean isChecked)
	{
	    GProp.appProperties.language = item;
	    // Saved before the process exits so the new launch reads the new language.
	    GProp.WriteProperties();

	    //Restart application//
	    Intent mStartActivity = GProp.APPLICATION_CONTEXT.getPackageManager().getLaunchIntentForPackage(GProp.APPLICATION_CONTEXT.getPackageName());

	    // NEW_TASK is required when starting an activity from the application context.
	    mStartActivity.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

	    GProp.APPLICATION_CONTEXT.startActivity(mStartActivity);

	    // Ending the process makes the relaunch start fresh; the return below is never reached.
	    System.exit(0);
		return;
	}
}
