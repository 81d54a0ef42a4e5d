package com.bravivo;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;
import com.parse.ParseACL;
import com.parse.ParseException;
import com.parse.ParseObject;

import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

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
                throw new AssertionError("timed out; last toast: " + ShadowToast.getTextOfLatestToast());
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

    /** Saves a trip of the current user that departs the given number of seconds from now. */
    static Post trip(String text, int seconds) throws ParseException {
        Post post = new Post();
        post.setPostUser(User.getCurrentUser());
        post.setPostText(text);
        post.setCity("東京");
        post.setDeparture(new Date(System.currentTimeMillis() + seconds * 1000L));
        post.setAD(0);
        save(post);
        return post;
    }

    /** Saves the object as the current user's, readable by everyone, as the app saves its rows. */
    static void save(ParseObject object) throws ParseException {
        ParseACL acl = new ParseACL(User.getCurrentUser());
        acl.setPublicReadAccess(true);
        object.setACL(acl);
        object.save();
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

    /** The drawable resource the image view shows. */
    static int drawable(ImageView view) {
        return shadowOf(view.getDrawable()).getCreatedFromResId();
    }

    /** Drags a finger over the view from one height to another, as a pull does. */
    static void drag(View view, float fromY, float toY) {
        float x = view.getWidth() / 2f;
        long time = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(time, time + 110, MotionEvent.ACTION_UP, x, toY, 0));
    }

    /**
     * Pulls the list down: the layout calls its listener once its spinner's animation, which
     * Robolectric doesn't draw, has ended.
     */
    static void pull(SwipeRefreshLayout layout) {
        ReflectionHelpers.<SwipeRefreshLayout.OnRefreshListener>getField(layout, "mListener").onRefresh();
    }

    /**
     * Taps the picker view and answers the picker the app starts with a content Uri of a new
     * JPEG picture.
     */
    static void pickPicture(Activity activity, View picker) throws IOException {
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(64, 48, BufferedImage.TYPE_INT_RGB), "jpg", jpeg);
        Uri uri = Uri.parse("content://com.bravivo.test/picture" + System.nanoTime() + ".jpg");
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(uri, () -> new ByteArrayInputStream(jpeg.toByteArray()));
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        picker.performClick();
        Intent pick = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(pick, Activity.RESULT_OK, new Intent(Intent.ACTION_PICK, uri));
    }

    static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    /** The Explore list, once it shows the trip with this text. */
    static RecyclerView explore(MainActivity activity, String text) throws Exception {
        await(() -> activity.findViewById(R.id.explore_recycler) != null
                && texts(activity.findViewById(R.id.explore_recycler), R.id.post_content).contains(text));
        return activity.findViewById(R.id.explore_recycler);
    }

    /** Opens the trip from the Explore list and returns the trip's view. */
    static View open(MainActivity activity, String text) throws Exception {
        row(explore(activity, text), R.id.post_content, text).performClick();
        await(() -> activity.findViewById(R.id.fav_num) != null);
        return activity.findViewById(R.id.fav_num).getRootView();
    }
}
