/*
 * Campaign event whose URL starts empty and has only a getter; its type is EVENT_TYPE_CAMPAIGN.
 */
package com.galravo.backup.Protocol.GoogleAnalytics;

public class CampaignEvent implements IEvent {

    private String url = "";

    public String getUrl() {
        return url;
    }



    @Override
    public int getEventType() {
        return EVENT_TYPE_CAMPAIGN;
    }
}
