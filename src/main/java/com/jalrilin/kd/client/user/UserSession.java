/*
 * Holds a client user's id, alias, avatar and session key; the constructor is the only place they
 * are set, and the getters only read them back.
 */
package com.jalrilin.kd.client.user;

public class UserSession
{
    private String id;
    private String alias;
    private String avatar;
    private long sessionKey;

    /**
     * Stores each argument as given, with no null checks, so the string getters can return null.
     */
    public UserSession(String id, String alias, String avatar, long sessionKey)
    {
        this.id = id;
        this.alias = alias;
        this.avatar = avatar;
        this.sessionKey = sessionKey;
    }

    public String getId()
    {
        return id;
    }

    public String getAlias()
    {
        return alias;
    }

    public String getAvatar()
    {
        return avatar;
    }

    public long getSessionKey()
    {
        return sessionKey;
    }
}
