// Stand-in for Google Mobile Ads (an ad service, not rebuilt; the served SDK needs AndroidX):
// an ad request with the options the app sets.
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.List;

public class AdRequest {
    public static final int GENDER_FEMALE = 2;
    final List<String> testDevices;
    final int gender;

    private AdRequest(Builder builder) {
        testDevices = builder.testDevices;
        gender = builder.gender;
    }

    public static class Builder {
        private final List<String> testDevices = new ArrayList<>();
        private int gender;

        public Builder addTestDevice(String device) {
            testDevices.add(device);
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
