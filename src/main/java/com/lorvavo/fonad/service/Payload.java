package com.lorvavo.fonad.service;

import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.List;

/**
 * What CampaignWorkflowManager keeps between runs: the campaigns, the rotation index, the landing
 * urls kept to open after a call and the activity reports still to be sent. Stored as JSON.
 */
public class Payload {

    private List<Campaign> campaigns = new ArrayList<>();
    private int currentIndex = 0;
    private long lastRefreshTime = 0;
    private List<String> landingUrls = new ArrayList<>();
    private List<RequestParams> pendingActivities = new ArrayList<>();

    public List<Campaign> getCampaigns() {
        return campaigns;
    }

    public void setCampaigns(List<Campaign> campaigns) {
        this.campaigns = campaigns;
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int currentIndex) {
        this.currentIndex = currentIndex;
    }

    public long getLastRefreshTime() {
        return lastRefreshTime;
    }

    public void setLastRefreshTime(long lastRefreshTime) {
        this.lastRefreshTime = lastRefreshTime;
    }

    public List<String> getLandingUrls() {
        return landingUrls;
    }

    public List<RequestParams> getPendingActivities() {
        return pendingActivities;
    }

    public List<String> getImageUrls() {
        List<String> urls = new ArrayList<>();
        for (Campaign campaign : campaigns) {
            urls.add(campaign.getUrl());
        }
        return urls;
    }
}
