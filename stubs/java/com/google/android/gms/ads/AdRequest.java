// Stand-in for the ad service's request (ads are not served here): it carries nothing.
package com.google.android.gms.ads;

public class AdRequest {
    /** The emulator's test-device id. */
    public static final String a_4 = "TEST_EMULATOR";

    public static class Builder {
        /** Adds a test device. */
        public Builder b(String testDevice) {
            return this;
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
