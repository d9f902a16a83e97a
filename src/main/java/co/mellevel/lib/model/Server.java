package co.mellevel.lib.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A VPN server of the list. The name is the country's display name and the flag the country code.
 * The delay is the fastest probe of its endpoints in ms, negative while unmeasured or unreachable.
 * Natural order: measured servers first, fastest first, then by name.
 */
public class Server implements Comparable<Server> {
    public String country;
    public String host;
    public String name;
    public String flag;
    public int load;
    public boolean vip;
    /** 0 a server of the list, 2 the "fastest server" row of the picker. */
    public int type;
    public int delay = -1;
    private List<ServerEndpoint> endpoints = new ArrayList<>();

    public Server() {
        this("");
    }

    public Server(String country) {
        this.country = country;
        this.flag = country;
        this.name = country.length() == 0 ? "" : new Locale("", country).getDisplayCountry(Locale.ENGLISH);
    }

    public List<ServerEndpoint> getEndpoints() {
        return endpoints;
    }

    public void setEndpoints(List<ServerEndpoint> endpoints) {
        this.endpoints = endpoints;
    }

    /**
     * 4 (fastest) to 1 (slowest) from the measured delay, 0 when there is none.
     */
    public int getSignalLevel() {
        if (delay < 0) {
            return 0;
        }
        if (delay < 100) {
            return 4;
        }
        if (delay < 200) {
            return 3;
        }
        return delay < 500 ? 2 : 1;
    }

    @Override
    public int compareTo(Server other) {
        if ((delay < 0) != (other.delay < 0)) {
            return delay < 0 ? 1 : -1;
        }
        if (delay != other.delay) {
            return delay < other.delay ? -1 : 1;
        }
        return name.compareTo(other.name);
    }
}
