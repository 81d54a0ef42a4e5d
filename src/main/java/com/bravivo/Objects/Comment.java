/*
 * Maps a row of the Comments class: the text is stored under "comment", and pointers to the
 * commented post and to the sending user are stored under "postPointer" and "userPointer".
 */
package com.bravivo.Objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

@ParseClassName("Comments")
public class Comment extends ParseObject {

    public String getMessage(){
        return getString("comment");
    }

    public void setMessage(String message){
        put("comment" , message);
    }

    public Post getPost(){
        return (Post) getParseObject("postPointer");
    }

    public void setPost(Post post){
        put("postPointer", post);
    }

    public User getSender(){
        return (User) getParseObject("userPointer");
    }

    public void setSender(User sender){
        put("userPointer", sender);
    }
}
