/*
 * Carries a logged-in user's profile as public strings, and toString prints each field quoted,
 * including null ones.
 */
package com.alnovik.checkme.login;

public class UserInfo
{
    public String uid;
    public String email;
    public String token;
    public String nickname;
    public String gender;

    @Override
    public String toString()
    {
        return (String.format("uid:\"%s\", email:\"%s\", token:\"%s\", nickname:\"%s\", gender:\"%s\"",
                uid, email, token, nickname, gender)).toString();
    }
}
