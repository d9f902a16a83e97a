// Stand-in for the Mobvista campaign: no ad server; plain placeholder content, no image URLs.
package com.mobvista.msdk.out;

public class Campaign {

    public String getAppName() {
        return "Sponsored";
    }

    public String getAppDesc() {
        return "Placeholder ad (no ad server)";
    }

    public String getAdCall() {
        return "Install";
    }

    public String getIconUrl() {
        return null;
    }

    public String getImageUrl() {
        return null;
    }

    public double getRating() {
        return 0;
    }
}
