/*
 * Sends command 2 with a fixed bpm value to mobile/command.ashx. When the server response counts
 * as valid, it switches the default sync profile's PIM type to PIM_MEDIA; any other response
 * leaves the profile as it was.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.AppData.DBconstans;
import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

public class Pim_Agreement extends AbstractTransaction {

    public Pim_Agreement(IConnection con) {
        super("mobile/command.ashx", con, 2, true);
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conWrapper) {
        super.prepareHeadersAndData(conWrapper);
        conWrapper.setQueryProperty("cmdID", "2");
        conWrapper.setQueryProperty("bpm", "449");
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper conWrapper) throws Exception {
        if (getServerResponse() == ServerResponse.VALID_RESPONCE)
            GProp.defSyncProfile.setPimType(DBconstans.PimType.PIM_MEDIA);
    }

}
