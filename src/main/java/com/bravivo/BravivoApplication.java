/*
 * Sets up the Parse client once per process. It registers the app's seven model subclasses and
 * then initializes Parse with an app id, a client key and a server address, so every screen can
 * work with those typed objects afterwards.
 */
package com.bravivo;

import android.support.multidex.MultiDexApplication;

import com.parse.Parse;
import com.parse.ParseObject;
import com.parse.ParseUser;
import com.bravivo.Objects.Comment;
import com.bravivo.Objects.Conversation;
import com.bravivo.Objects.Follow;
import com.bravivo.Objects.Like;
import com.bravivo.Objects.Message;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;

public class BravivoApplication extends MultiDexApplication
{
    @Override
    public void onCreate()
    {
        super.onCreate();

        ParseUser.registerSubclass(User.class);
        ParseObject.registerSubclass(Post.class);
        ParseObject.registerSubclass(Message.class);
        ParseObject.registerSubclass(Comment.class);

        ParseObject.registerSubclass(Follow.class);
        ParseObject.registerSubclass(Like.class);
        ParseObject.registerSubclass(Conversation.class);

        // The subclasses are registered before initialize so that Parse builds them from fetched
        // data. The server address comes from the parse.server system property and falls back to a
        // fixed default when that property is unset.
        Parse.initialize(new Parse.Configuration.Builder(getApplicationContext())
                .applicationId("YOUR_PARSE_APPLICATION_ID")
                .clientKey("YOUR_PARSE_CLIENT_KEY")
                .server(System.getProperty("parse.server", "https://parseapi.back4app.com"))
                .build()
        );
    }
}
