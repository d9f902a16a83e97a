// Stand-in for the Zopim pre-chat form: no chat server, so it asks for nothing.
package com.zopim.android.sdk.prechat;

public class PreChatForm {

    public enum Field {
        OPTIONAL
    }

    public static class Builder {
        public Builder name(Field field) {
            return this;
        }

        public Builder email(Field field) {
            return this;
        }

        public Builder phoneNumber(Field field) {
            return this;
        }

        public Builder department(Field field) {
            return this;
        }

        public Builder message(Field field) {
            return this;
        }

        public PreChatForm build() {
            return new PreChatForm();
        }
    }
}
