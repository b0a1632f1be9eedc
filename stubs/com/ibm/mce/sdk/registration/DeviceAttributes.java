// Stand-in for part of the MCE marketing SDK (com.ibm.mce.sdk), which no registry serves.
package com.ibm.mce.sdk.registration;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.ibm.mce.sdk.api.MceSdk;
import com.ibm.mce.sdk.api.attribute.Attribute;
import com.ibm.mce.sdk.api.attribute.StringAttribute;

import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the MCE SDK's device attributes: the device facts sent with the SDK registration,
 * under the keys that RegistrationPreferences names.
 */
class DeviceAttributes {

    static List<Attribute> initAttributes(Context context) throws PackageManager.NameNotFoundException {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        List<Attribute> attributes = new LinkedList<Attribute>();
        attributes.add(new StringAttribute(RegistrationPreferences.DEVICE_ATTRIBUTE_APPLICATION_VERSION,
                context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName));
        attributes.add(new StringAttribute(RegistrationPreferences.DEVICE_ATTRIBUTE_DEVICE_MODEL, Build.MODEL));
        attributes.add(new StringAttribute(RegistrationPreferences.DEVICE_ATTRIBUTE_LOCALE, Locale.getDefault().toString()));
        attributes.add(new StringAttribute(RegistrationPreferences.DEVICE_ATTRIBUTE_OS_VERSION, Build.VERSION.RELEASE));
        attributes.add(new StringAttribute(RegistrationPreferences.DEVICE_ATTRIBUTE_SDK_VERSION, MceSdk.getSdkVerNumber()));
        attributes.add(new StringAttribute(RegistrationPreferences.DEVICE_ATTRIBUTE_CARRIER,
                (telephonyManager != null) ? telephonyManager.getNetworkOperatorName() : null));
        return attributes;
    }
}
