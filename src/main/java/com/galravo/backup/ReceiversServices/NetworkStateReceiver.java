package com.galravo.backup.ReceiversServices;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.galravo.backup.AppData.BackupLog;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.NetSettings;

import java.util.logging.Level;

public class NetworkStateReceiver extends BroadcastReceiver{
    public static NetworkInfo lastUsedNetwork=null;
    public interface ConnectionListener {
        void onNetworkStateChanged(NetworkStateReceiver receiver);
    }
	static public ConnectionListener conListener = null;
    private NetworkInfo currentNetInfo=null;

    public NetworkStateReceiver() {
		super();
	}

    private void _init(Context context){
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentNetInfo = cm.getActiveNetworkInfo();
    }

    public NetworkStateReceiver(Context context) {
        _init(context);
    }

    @Override
	public void onReceive(Context context, Intent intent) {
        _init(context);

        if(conListener==null) {
            BackupLog.log(Level.WARNING, "No connectivity listener available - terminating");
            return;
        }

		if (!(isNetworkInfoEquals(currentNetInfo, lastUsedNetwork)) || NetSettings.IMSI!=null && !NetSettings.IMSI.equals(GProp.getIMSI(context))) {
			BackupLog.log(Level.INFO,
					"network state changed need to call connectionStateChanged");
            conListener.onNetworkStateChanged(this);
			lastUsedNetwork = null;
        }else{
			BackupLog.log(Level.INFO,
					"connectionStateChanged Nothing changed.");
        }
	}

    public static boolean isNetworkInfoEquals(NetworkInfo ni1,NetworkInfo ni2){
        if(ni1==null || ni2==null)
            return false;
        boolean r= ni1.equals(ni2);
        if(!r) {
            String ed1 = ni1.getExtraInfo();
            String ed2 = ni2.getExtraInfo();
            if(ed1 ==null) ed1 ="";
            if (ed2==null)
                ed2="";
            r = (ni1.getType() == ni2.getType()) && ed1.equals(ed2);
        }
        return r;
    }

    public NetworkInfo getCurrentNetInfo() {
        return currentNetInfo;
    }

    public void updateCurrentNetInfo(Context context) {
        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        currentNetInfo = cm.getActiveNetworkInfo();
    }
}
