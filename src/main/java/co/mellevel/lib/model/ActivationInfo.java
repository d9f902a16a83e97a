package co.mellevel.lib.model;

/**
 * The user's activation as the API issued it: the uid and token sent with later requests, the
 * user id (0 when anonymous), whether the user is VIP and whether the VIP time has run out.
 */
public class ActivationInfo {
    public String uid;
    public String token;
    public long userId;
    public boolean vip;
    public boolean expired;
}
