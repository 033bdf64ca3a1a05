/*
 * Stand-in for the ad SDK's AdRequest: the ad service is not part of this project. It carries no
 * targeting; Builder.build() makes one.
 */
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
