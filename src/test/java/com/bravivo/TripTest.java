/*
 * Exercises NewPostActivity and MainActivity's Explore and trip detail screens through
 * Robolectric, then checks the saved Parse objects with queries. Each test signs up its own user,
 * who becomes the author or viewer, and tags its trips with System.nanoTime so that only its own
 * rows match. The explore and open helpers find a trip by its text in the list or open its detail
 * view, and most assertions read fields of that row or view by id. The follow and report tests
 * sign up a second user after posting, so the viewer is not the author.
 */
package com.bravivo;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.bravivo.Objects.Follow;
import com.bravivo.Objects.Like;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;
import com.google.android.gms.ads.AdView;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import static com.bravivo.Helpers.await;
import static com.bravivo.Helpers.drawable;
import static com.bravivo.Helpers.explore;
import static com.bravivo.Helpers.open;
import static com.bravivo.Helpers.row;
import static com.bravivo.Helpers.signUp;
import static com.bravivo.Helpers.text;
import static com.bravivo.Helpers.texts;
import static com.bravivo.Helpers.trip;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Publish, explore, search, view, bookmark, follow and report trips, against the local server.
 * Their trips depart within a minute, sooner than any others, and the screen is tall, so that
 * they are in view.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h8000dp")
public class TripTest {

    @Test
    public void publishChecksEachPartInTurnThenSavesTheTrip() throws Exception {
        User me = signUp("旅人");
        NewPostActivity activity = Robolectric.buildActivity(NewPostActivity.class).setup().get();
        View publish = activity.findViewById(R.id.publish_btn);
        EditText content = activity.findViewById(R.id.post_content);
        // Each press checks one part and stops at the first missing one, in the order picture,
        // text, date, destination; a missing text shows as an error on the field, and the other
        // parts as toasts.
        publish.performClick();
        assertEquals("請選擇圖片", ShadowToast.getTextOfLatestToast());

        Helpers.pickPicture(activity, activity.findViewById(R.id.select_cover_photo));
        publish.performClick();
        assertEquals("請填寫內文", content.getError().toString());

        content.setText("Kyoto Temples");
        publish.performClick();
        assertEquals("請選擇出發日期", ShadowToast.getTextOfLatestToast());

        // Departs three days ahead; later only its calendar date is compared.
        Calendar departure = Calendar.getInstance();
        departure.add(Calendar.DAY_OF_MONTH, 3);
        activity.findViewById(R.id.pick_date).performClick();
        DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
        date.updateDate(departure.get(Calendar.YEAR), departure.get(Calendar.MONTH), departure.get(Calendar.DAY_OF_MONTH));
        date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idles so the date set by the dialog's positive button reaches the activity before
        // publishing.
        shadowOf(Looper.getMainLooper()).idle();
        publish.performClick();
        assertEquals("請選擇目的地", ShadowToast.getTextOfLatestToast());

        activity.findViewById(R.id.pick_location).performClick();
        // Picks the third entry of the destination list, which is saved as the city asserted
        // below.
        shadowOf(((AlertDialog) ShadowDialog.getLatestDialog()).getListView()).performItemClick(2);
        publish.performClick();
        // The activity finishing is taken as the sign that the save is done.
        await(activity::isFinishing);

        List<Post> posts = ParseQuery.getQuery(Post.class).whereEqualTo("postUser", me).find();
        assertEquals(1, posts.size());
        Post post = posts.get(0);
        assertEquals("Kyoto Temples", post.getPostText());
        // The text is also stored lowercased; the search test queries in capitals and still
        // matches.
        assertEquals("kyoto temples", post.getTextLowercase());
        assertEquals("台北", post.getCity());
        // %1$tF formats as year-month-day, so the time of day is ignored.
        assertEquals(String.format("%1$tF", departure), String.format("%1$tF", post.getDeparture()));
        assertNotNull(post.getPostImageFile().getData());
        assertEquals(0, post.getAD());
        assertTrue(post.getACL().getPublicReadAccess());
    }

    @Test
    public void exploreListsComingTripsSoonestFirstAndReloadsOnPull() throws Exception {
        signUp("探險家");
        String tag = "explore " + System.nanoTime();
        // Offsets 50, 40 and -60 make a later trip, a sooner one and one already departed, and the
        // departed one must not be listed.
        trip(tag + " later", 50);
        Post sooner = trip(tag + " sooner", 40);
        trip(tag + " departed", -60);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = explore(activity, tag + " later");
        List<String> shown = texts(list, R.id.post_content);
        // Sooner departures come first in the list.
        assertTrue(shown.indexOf(tag + " sooner") < shown.indexOf(tag + " later"));
        assertFalse(shown.contains(tag + " departed"));
        View row = row(list, R.id.post_content, tag + " sooner");
        assertEquals("探險家", text(row, R.id.user_name));
        assertEquals("東京", text(row, R.id.location));
        assertEquals(Utils.formatDate(sooner.getDeparture()), text(row, R.id.start_date));
        // start_date shows the departure and post_date the creation time, both formatted by
        // formatDate.
        assertEquals(Utils.formatDate(sooner.getCreatedAt()), text(row, R.id.post_date));

        // A trip saved after the screen has loaded shows up once the list's SwipeRefreshLayout
        // parent is pulled.
        trip(tag + " new", 30);
        Helpers.pull((SwipeRefreshLayout) list.getParent());
        explore(activity, tag + " new");
    }

    @Test
    public void searchListsMatchingTripsUntilBackClearsIt() throws Exception {
        signUp("搜尋者");
        // There is no space after search, so the tag is one word shared by both trips.
        String tag = "search" + System.nanoTime();
        trip("Kyoto " + tag, 60);
        trip("Osaka " + tag, 60);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = explore(activity, "Osaka " + tag);
        View bar = activity.findViewById(R.id.search_bar);
        TextView title = activity.findViewById(R.id.action_bar_title);

        activity.findViewById(R.id.search_btn).performClick();
        assertEquals(View.VISIBLE, bar.getVisibility());
        ((EditText) activity.findViewById(R.id.msg_input)).setText("KYOTO " + tag.toUpperCase());
        // The query typed above is in capitals, so the match must ignore case; only the Kyoto trip
        // may be listed.
        activity.findViewById(R.id.send_search_btn).performClick();
        await(() -> texts(list, R.id.post_content).equals(Arrays.asList("Kyoto " + tag)));
        assertEquals("搜尋結果", title.getText().toString());

        // With the bar reopened, the first back only hides it and keeps the results; the second
        // back restores the Explore list and title without finishing the activity.
        activity.findViewById(R.id.search_btn).performClick();
        activity.onBackPressed();
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals("搜尋結果", title.getText().toString());
        activity.onBackPressed();
        assertEquals("探索", title.getText().toString());
        explore(activity, "Osaka " + tag);
        assertFalse(activity.isFinishing());
    }

    @Test
    public void aTripShowsItsAuthorTextDateLikesAndPicture() throws Exception {
        signUp("作者");
        String text = "view " + System.nanoTime();
        Post post = trip(text, 60);
        // Sets a likes count and an 8 by 8 picture on the saved trip, so the detail view has a
        // count and a cover to show.
        post.setLikes(3);
        post.setPostImageFile(Utils.compress(android.graphics.Bitmap.createBitmap(8, 8, android.graphics.Bitmap.Config.ARGB_8888)));
        post.save();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = open(activity, text);
        assertEquals("作者", text(view, R.id.user_name));
        assertEquals(text, text(view, R.id.post_content));
        assertEquals(Utils.formatDate(post.getCreatedAt()), text(view, R.id.post_date));
        // fav_num shows the likes count as plain text.
        assertEquals("3", text(view, R.id.fav_num));
        ImageView cover = view.findViewById(R.id.cover_photo);
        await(() -> cover.getDrawable() != null);
        // On one's own trip, the message and follow buttons are hidden.
        assertEquals(View.GONE, view.findViewById(R.id.pm_btn).getVisibility());
        assertEquals(View.GONE, view.findViewById(R.id.follow_btn).getVisibility());
        assertTrue(view.findViewById(R.id.adView) instanceof AdView);
    }

    @Test
    public void bookmarkAddsThenRemovesTheLike() throws Exception {
        User me = signUp("收藏家");
        String text = "bookmark " + System.nanoTime();
        Post post = trip(text, 60);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        View view = open(activity, text);
        ImageView bookmark = view.findViewById(R.id.bookmark_btn);
        // The query matches this user's like of this post, so its count reads 1 or 0 as the
        // bookmark toggles.
        ParseQuery<Like> likes = ParseQuery.getQuery(Like.class).whereEqualTo("likedBy", me).whereEqualTo("postLiked", post);

        bookmark.performClick();
        // The first click turns the icon to bookmark and the count to 1; the second click undoes
        // both and deletes the like.
        await(() -> drawable(bookmark) == R.drawable.bookmark);
        assertEquals("1", text(view, R.id.fav_num));
        assertEquals(1, likes.count());

        bookmark.performClick();
        await(() -> drawable(bookmark) == R.drawable.unbookmark);
        assertEquals("0", text(view, R.id.fav_num));
        assertEquals(0, likes.count());
    }

    @Test
    public void followAddsThenRemovesTheFollow() throws Exception {
        User author = signUp("被追蹤");
        String text = "follow " + System.nanoTime();
        trip(text, 60);
        User me = signUp("追蹤者");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        ImageView follow = open(activity, text).findViewById(R.id.follow_btn);
        // The follow record links the viewer through aUser to the author through isFollowing.
        ParseQuery<Follow> follows = ParseQuery.getQuery(Follow.class).whereEqualTo("aUser", me).whereEqualTo("isFollowing", author);

        follow.performClick();
        await(() -> drawable(follow) == R.drawable.unfollow);
        assertEquals(1, follows.count());

        follow.performClick();
        await(() -> drawable(follow) == R.drawable.follow);
        assertEquals(0, follows.count());
    }

    @Test
    public void reportSendsAMailAboutTheTrip() throws Exception {
        signUp("被檢舉");
        String text = "report " + System.nanoTime();
        trip(text, 60);
        signUp("檢舉人");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        open(activity, text).findViewById(R.id.report_btn).performClick();
        // The report opens a chooser that wraps an ACTION_SEND mail addressed to one fixed
        // recipient.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[]{"report@mail.example"}, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String body = mail.getStringExtra(Intent.EXTRA_TEXT);
        // The body names both the reported author and the trip text.
        assertTrue(body.contains("被檢舉") && body.contains(text));
    }
}
