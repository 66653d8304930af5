/*
 * Holds one ad campaign read from a JSON object: its id, image URL, landing page URL, fly sequence
 * and time slot id. All of these are fixed at construction and exposed through getters.
 */
package com.lorvavo.fonad.service;

import org.json.JSONException;
import org.json.JSONObject;

public class Campaign {
    private final String id, url, landingPageUrl;
    private final long flySeq, timeSlotId;

    /**
     * Each key is read with getString or getLong, so a missing or mistyped key throws
     * JSONException and no Campaign is built.
     */
    public Campaign(JSONObject jsonCampaign) throws JSONException {
        this.id = jsonCampaign.getString("CampaignId");
        // The stored URL is a fixed host prefix followed by the CampaignUrl value, and it is the
        // key later used for the image cache.
        this.url = " http://media-host.example/CampaignAds" + jsonCampaign.getString("CampaignUrl");
        this.landingPageUrl = jsonCampaign.getString("AdLandingPageUrl");
        this.flySeq = jsonCampaign.getLong("FlySequence");
        this.timeSlotId = jsonCampaign.getLong("TimeSlotId");
    }

    public String getId() {
        return id;
    }

    public String getUrl() {
        return url;
    }

    public String getLandingPageUrl() {
        return landingPageUrl;
    }

    public long getFlySeq() {
        return flySeq;
    }

    public long getTimeSlotId() {
        return timeSlotId;
    }

    @Override
    public String toString() {
        return "Campaign{" +
                "id='" + id + '\'' +
                ", url='" + url + '\'' +
                ", landingPageUrl='" + landingPageUrl + '\'' +
                ", flySeq=" + flySeq +
                ", timeSlotId=" + timeSlotId +
                '}';
    }
}
