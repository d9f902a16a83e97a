// Stand-in for the Firebase remote config info: the settings in use.
package com.google.firebase.b;

public class d {
    private final f settings;

    d(f settings) {
        this.settings = settings;
    }

    public f getConfigSettings() {
        return settings;
    }
}
