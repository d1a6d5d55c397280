/*
 * Stand-in for com.google.android.gms.ads.AdRequest (Google Mobile Ads), which can't be had here.
 * It holds what the app puts into a request; no ad service reads it, since none is rebuilt.
 */
package com.google.android.gms.ads;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class AdRequest {
    public static final int GENDER_UNKNOWN = 0;
    public static final int GENDER_MALE = 1;
    public static final int GENDER_FEMALE = 2;

    /** The answer to a request for which the ad service has no ad. */
    public static final int ERROR_CODE_NO_FILL = 3;

    private final boolean childDirected;
    private final int gender;
    private final Date birthday;
    private final List<String> testDevices;

    private AdRequest(Builder builder) {
        this.childDirected = builder.childDirected;
        this.gender = builder.gender;
        this.birthday = builder.birthday;
        this.testDevices = new ArrayList<String>(builder.testDevices);
    }

    public static final class Builder {
        private boolean childDirected;
        private int gender = GENDER_UNKNOWN;
        private Date birthday;
        private final List<String> testDevices = new ArrayList<String>();

        public Builder tagForChildDirectedTreatment(boolean childDirected) {
            this.childDirected = childDirected;
            return this;
        }

        public Builder setGender(int gender) {
            this.gender = gender;
            return this;
        }

        public Builder setBirthday(Date birthday) {
            this.birthday = birthday;
            return this;
        }

        public Builder addTestDevice(String device) {
            testDevices.add(device);
            return this;
        }

        public AdRequest build() {
            return new AdRequest(this);
        }
    }
}
