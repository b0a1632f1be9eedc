/*
 * Fetches the regulation document from mobile/reg.json with a GET request and turns the raw
 * response into a RegulationObj with Gson. postProcessingConnection has to run before
 * getRegulationObj returns anything but null; until then isFailed reports true.
 */
package com.galravo.backup.Protocol;

import android.text.TextUtils;

import com.google.gson.Gson;
import com.galravo.backup.AppData.RegulationObj;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

public class GetRegulationInfoTransaction extends AbstractTransaction {

    RegulationObj regulationObj = null;

    public GetRegulationInfoTransaction(IConnection connection) {
        super("mobile/reg.json", connection);
    }

    @Override
    public void prepareConnection(HttpUrlConnectionWrapper conWrapper) {
        super.prepareConnection(conWrapper);
        conWrapper.mRequestMethod = HttpUrlConnectionWrapper.RequestMethod.GET;
    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper conWrapper) {
        super.prepareHeadersAndData(conWrapper);
    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper conWrapper) throws Exception {
        //Regulation JSON parsing
        final Gson gson = new Gson();
        regulationObj = gson.fromJson(getRawResponceString(), RegulationObj.class);
    }

    public RegulationObj getRegulationObj() {
        return regulationObj;
    }

    public boolean isFailed() {

        // Counts the result as failed unless parsing produced an object with at least one row, a
        // header and a non-empty agreement link. For example, a reply that parses but has an empty
        // rows array still fails.
        if(regulationObj == null
                || regulationObj.getRows() == null || regulationObj.getRows().length == 0
                || regulationObj.getHeader() == null
                || TextUtils.isEmpty(regulationObj.getAgreementLink())
                ) return true;

        return false;
    }
}
