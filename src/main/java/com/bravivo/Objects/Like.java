/*
 * Maps a row of the Likes class, pointing to the user who liked under "likedBy" and to the liked
 * post under "postLiked".
 */
package com.bravivo.Objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Likes")
public class Like extends ParseObject {

    public User getUser() {
        return (User) getParseObject("likedBy");
    }
    public void setUser(User user) {
        put("likedBy", user);
    }

    public Post getPost() {
        return (Post) getParseObject("postLiked");
    }
    public void setPost(Post post) {
        put("postLiked", post);
    }
}
