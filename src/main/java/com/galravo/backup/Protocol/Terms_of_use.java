/*
 * Fetches terms-of-use text from the command endpoint. prepareHeadersAndData adds the query
 * parameters for this command to the base request. postProcessingConnection reads the raw response
 * and parses it. Afterwards getResponceString returns only the extracted body, because parsing
 * overwrites the stored response.
 */
package com.galravo.backup.Protocol;

import com.galravo.backup.AppLogic.GProp;
import com.galravo.backup.network.HttpUrlConnectionWrapper;

public class Terms_of_use extends AbstractTransaction {

    private int proc_page = 1;
    private int total_pages = -1;
    private int rows_perPage = 15;

    private String responceString = null;

    public Terms_of_use(IConnection delegate) {
        super("mobile/command.ashx", delegate);


    }

    @Override
    public void prepareHeadersAndData(HttpUrlConnectionWrapper params) {

        super.prepareHeadersAndData(params);
        params.setQueryProperty("cmdID", "3");
        params.setQueryProperty("key", "10");
        // The language name is upper-cased before it is sent.
        params.setQueryProperty("lang", GProp.appProperties.language.getName().toUpperCase());
        params.setQueryProperty("rows", "0");

    }

    @Override
    public void postProcessingConnection(HttpUrlConnectionWrapper param) throws Exception {


        responceString = getRawResponceString();
        parseData(0);


    }


    /**
     * Expects a first line such as "1/3" ending in CRLF, which sets proc_page to 1 and total_pages
     * to 3. The body after that line runs to "#Next#", else "#Prev#", else the end. A response
     * without CRLF makes substring throw, and a non-numeric counter makes parseInt throw. The
     * result is always -1.
     */
    private int parseData(int startindex) throws Exception {

        int endindex = responceString.indexOf("\r\n", startindex);

        String tmpStr = responceString.substring(startindex, endindex);
        String info[] = tmpStr.split("/");


        proc_page = Integer.parseInt(info[0]);
        total_pages = Integer.parseInt(info[1]);

        startindex = endindex + 2;

        endindex = responceString.indexOf("#Next#", startindex);
        if (endindex == -1)
            endindex = responceString.indexOf("#Prev#", startindex);
        if (endindex == -1)
            endindex = responceString.length();

        // Carriage returns become spaces; this replaces the raw text, so the page header is gone
        // afterwards.
        responceString = responceString.substring(startindex, endindex).replace('\r', ' ');

        return -1;

    }


    @Override
    public String getResponceString() {
        return responceString;
    }

}
