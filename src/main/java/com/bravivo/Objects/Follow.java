/*
 * Maps a row of the Follow class that links a user, stored under "aUser", to the user they follow,
 * stored under "isFollowing".
 */
package com.bravivo.Objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Follow")
public class Follow extends ParseObject {

    public User getUser() {
        return (User) getParseObject("aUser");
    }
    public void setUser(User user) {
        put("aUser", user);
    }

    public User getFollowing() {
        return (User) getParseObject("isFollowing");
    }
    public void setFollowing(User following) {
        put("isFollowing", following);
    }
}
