package com.bravivo;

import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;
import com.parse.ParseACL;
import com.parse.ParseException;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import static org.robolectric.Shadows.shadowOf;

/**
 * What the tests share: waiting for the app's callbacks, users and trips made on the local
 * server, and reading the rows of a list.
 */
class Helpers {
    static final String PASSWORD = "password1";

    /** Runs the main looper, where Parse posts its callbacks, until the condition holds. */
    static void await(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out; toast " + org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
            Thread.sleep(20);
        }
    }

    /** An e-mail address that no earlier run has used. */
    static String email(String name) {
        return name + System.nanoTime() + "@test.example";
    }

    /** Signs up a new user, who becomes the current user. */
    static User signUp(String nickname) throws ParseException {
        User user = new User();
        String email = email("user");
        user.setUsername(email);
        user.setEmail(email);
        user.setPassword(PASSWORD);
        user.setNickname(nickname);
        user.setPhone("12345678");
        user.signUp();
        return user;
    }

    static void logIn(User user) throws ParseException {
        User.logIn(user.getUsername(), PASSWORD);
    }

    /** Saves a trip of the current user that departs the given number of minutes from now. */
    static Post trip(String text, int minutes) throws ParseException {
        Post post = new Post();
        post.setPostUser(User.getCurrentUser());
        post.setPostText(text);
        post.setCity("東京");
        post.setDeparture(new Date(System.currentTimeMillis() + minutes * 60000L));
        post.setAD(0);
        ParseACL acl = new ParseACL(User.getCurrentUser());
        acl.setPublicReadAccess(true);
        post.setACL(acl);
        post.save();
        return post;
    }

    /** The texts of the views with this id in the rows the list shows, top first. */
    static List<String> texts(RecyclerView list, int id) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null) {
                texts.add(((TextView) view).getText().toString());
            }
        }
        return texts;
    }

    /** The row of the list that shows this text in the view with this id. */
    static View row(RecyclerView list, int id, String text) {
        for (int i = 0; i < list.getChildCount(); i++) {
            View view = list.getChildAt(i).findViewById(id);
            if (view != null && ((TextView) view).getText().toString().equals(text)) {
                return list.getChildAt(i);
            }
        }
        return null;
    }
}
