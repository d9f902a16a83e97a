// Stand-in for the Zopim visitor info: no chat server; the details stay on the device.
package com.zopim.android.sdk.model;

public class VisitorInfo {
    private String name;

    public String getName() {
        return name;
    }

    public static class Builder {
        private final VisitorInfo info = new VisitorInfo();

        public Builder name(String name) {
            info.name = name;
            return this;
        }

        public Builder email(String email) {
            return this;
        }

        public Builder phoneNumber(String phoneNumber) {
            return this;
        }

        public VisitorInfo build() {
            return info;
        }
    }
}
