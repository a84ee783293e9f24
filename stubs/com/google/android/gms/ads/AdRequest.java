// Stand-in for the Google Mobile Ads SDK, which no reachable registry serves: it serves no ads.
package com.google.android.gms.ads;

public class AdRequest {

    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
