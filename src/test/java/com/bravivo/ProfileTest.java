/*
 * Drives MainActivity and CommentActivity through Robolectric, then checks both what the screens
 * show and what Parse queries read back from the server. Each test signs up fresh users, and tags
 * its trips with System.nanoTime so that rows from other runs do not match. The private page
 * helper is the shared wait point: tests call it after a click that should bring up a
 * MyTripFragment, then read names, counts and lists from that fragment's view. signUp makes the
 * new user current, so the order of signUp and logIn calls decides who owns each saved object and
 * who is viewing the screen.
 */
package com.bravivo;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import com.bravivo.Fragments.MyTripFragment;
import com.bravivo.Objects.Comment;
import com.bravivo.Objects.Follow;
import com.bravivo.Objects.Like;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.util.Arrays;
import java.util.List;

import static com.bravivo.Helpers.await;
import static com.bravivo.Helpers.drawable;
import static com.bravivo.Helpers.explore;
import static com.bravivo.Helpers.open;
import static com.bravivo.Helpers.row;
import static com.bravivo.Helpers.save;
import static com.bravivo.Helpers.signUp;
import static com.bravivo.Helpers.text;
import static com.bravivo.Helpers.texts;
import static com.bravivo.Helpers.trip;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Tabs, one's own page and other users' pages, avatar and cover, and comments, against the local
 * server.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h8000dp")
public class ProfileTest {

    /** The user's page that MainActivity shows. */
    private static View page(MainActivity activity) throws Exception {
        // A one-element array lets the lambda below store the fragment it finds, since a lambda
        // may only capture effectively final locals.
        Fragment[] page = new Fragment[1];
        await(() -> {
            // Idling the main looper on each check runs pending fragment transactions, so a page
            // added by a click can become visible before the scan; if several are visible, the
            // last one found wins.
            shadowOf(Looper.getMainLooper()).idle();
            for (Fragment fragment : activity.getSupportFragmentManager().getFragments()) {
                if (fragment instanceof MyTripFragment && fragment.isVisible()) {
                    page[0] = fragment;
                }
            }
            return page[0] != null;
        });
        // Callers look up fields by id from this root view of the fragment.
        return page[0].getView();
    }

    @Test
    public void tabsSwitchBetweenExploreAndMyTrips() throws Exception {
        signUp("切換");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        ImageView plan = activity.findViewById(R.id.plan);
        ImageView explore = activity.findViewById(R.id.explore);
        // Fetched by its tag so its visibility can be checked after the tab switch hides it.
        Fragment exploreFragment = activity.getSupportFragmentManager().findFragmentByTag("EXPLORE");

        activity.findViewById(R.id.my_trip_tab_btn).performClick();
        assertEquals("切換", text(page(activity), R.id.user_name));
        assertFalse(exploreFragment.isVisible());
        // The selected tab shows the white icon: myplanwhite and explore here, swapped to myplan
        // and explorewhite once Explore is picked below.
        assertEquals(R.drawable.myplanwhite, drawable(plan));
        assertEquals(R.drawable.explore, drawable(explore));

        // Recreated, as on a rotation, the screen holds one page of each tab and stays on My Trips.
        activity = controller.recreate().get();
        assertEquals(2, activity.getSupportFragmentManager().getFragments().size());
        assertNotNull(activity.findViewById(R.id.new_post_btn));
        // Views and the fragment are looked up again because recreate returns a new activity, and
        // the earlier references belong to the destroyed one.
        plan = activity.findViewById(R.id.plan);
        explore = activity.findViewById(R.id.explore);
        exploreFragment = activity.getSupportFragmentManager().findFragmentByTag("EXPLORE");
        // The My Trips icon is still white, so the selected tab survived the recreation.
        assertEquals(R.drawable.myplanwhite, drawable(plan));

        activity.findViewById(R.id.explore_tab_btn).performClick();
        // Idles so the fragment transaction from the click commits before visibility is read.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(exploreFragment.isVisible());
        assertEquals(R.drawable.myplan, drawable(plan));
        assertEquals(R.drawable.explorewhite, drawable(explore));
        // With Explore showing, back finishes the activity rather than returning to My Trips.
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void myTripsShowsCountsTripsAndBookmarks() throws Exception {
        // Setup order decides ownership: mine belongs to me; other then signs up, becomes current
        // and posts liked; the follow makes other a follower of me, so my page should show one
        // follower and zero following.
        User me = signUp("我");
        String mine = "mine " + System.nanoTime();
        trip(mine, 600);
        User other = signUp("他");
        Post liked = trip("liked " + System.nanoTime(), 600);
        Follow follow = new Follow();
        follow.setUser(other);
        follow.setFollowing(me);
        save(follow);
        // Switches back to me so the like, and the screen built below, are mine.
        Helpers.logIn(me);
        Like like = new Like();
        like.setUser(me);
        like.setPost(liked);
        save(like);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.my_trip_tab_btn).performClick();
        View page = page(activity);
        RecyclerView trips = page.findViewById(R.id.trip_recycler);
        assertEquals("我", text(page, R.id.user_name));
        await(() -> text(page, R.id.follower_num).equals("追蹤者 1") && text(page, R.id.following_num).equals("追蹤中 0"));
        // Only my own trips are listed here, so the trip posted by other is absent from this tab.
        await(() -> texts(trips, R.id.post_content).equals(Arrays.asList(mine)));

        // The bookmarks tab reuses the same recycler, now listing the liked post with its author's
        // name.
        page.findViewById(R.id.bookmarks_tab).performClick();
        await(() -> texts(trips, R.id.post_content).equals(Arrays.asList(liked.getPostText())));
        assertEquals("他", text(trips.getChildAt(0), R.id.user_name));
        // fav_num is awaited as the sign that the detail view is showing, and getRootView widens
        // the search to the whole window for the post text.
        trips.getChildAt(0).performClick();
        await(() -> activity.findViewById(R.id.fav_num) != null);
        assertEquals(liked.getPostText(), text(activity.findViewById(R.id.fav_num).getRootView(), R.id.post_content));
    }

    @Test
    public void myTripsBarStartsANewTripAndOpensTheInbox() throws Exception {
        signUp("寫手");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.my_trip_tab_btn).performClick();
        // Waits for the page so the new-post button of the My Trips bar is on screen before the
        // click.
        page(activity);
        activity.findViewById(R.id.new_post_btn).performClick();
        // The click starts NewPostActivity by intent; Robolectric records the intent instead of
        // launching the activity.
        assertEquals(NewPostActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // The inbox opens inside MainActivity, which shows when its recycler appears; back removes
        // it, and the page helper confirms that My Trips is showing again.
        activity.findViewById(R.id.inbox_btn).performClick();
        await(() -> activity.findViewById(R.id.inbox_recycler) != null);
        activity.findViewById(R.id.back_btn).performClick();
        await(() -> activity.findViewById(R.id.inbox_recycler) == null);
        page(activity);
        assertNotNull(activity.findViewById(R.id.new_post_btn));
    }

    @Test
    public void avatarAndCoverArePickedSavedAndShown() throws Exception {
        User me = signUp("自拍");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        activity.findViewById(R.id.my_trip_tab_btn).performClick();
        View page = page(activity);
        ImageView avatar = page.findViewById(R.id.user_icon);
        View cover = page.findViewById(R.id.cover_photo);

        // The avatar is an ImageView and takes the picture as its drawable, while the cover takes
        // it as its background, so each is checked its own way.
        Helpers.pickPicture(activity, avatar);
        await(() -> avatar.getDrawable() instanceof BitmapDrawable);
        Helpers.pickPicture(activity, cover);
        await(() -> cover.getBackground() instanceof BitmapDrawable);
        // Reads the user back from the server by id, so the checks below see the saved files
        // rather than the local object.
        User saved = (User) User.getQuery().get(me.getObjectId());
        assertNotNull(saved.getAvatar().getData());
        assertNotNull(saved.getCoverImage().getData());

        // The saved cover shows from the server, even when memory is collected while it loads.
        cover.setBackground(null);
        Utils.displayBackground(cover, saved.getCoverImage());
        System.gc();
        await(() -> cover.getBackground() instanceof BitmapDrawable);
    }

    @Test
    public void anotherUsersPageShowsTheirTripsAndFollowsAndMessagesThem() throws Exception {
        User other = signUp("旅伴");
        String text = "page " + System.nanoTime();
        trip(text, 60);
        signUp("訪客");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Tapping the author's icon on an explore row opens that author's page in place of the
        // list.
        row(explore(activity, text), R.id.post_content, text).findViewById(R.id.user_icon).performClick();
        View page = page(activity);
        assertEquals("旅伴", text(page, R.id.user_name));
        // Neither user follows anyone yet, so both counts read zero.
        await(() -> text(page, R.id.follower_num).equals("追蹤者 0") && text(page, R.id.following_num).equals("追蹤中 0"));
        await(() -> texts(page.findViewById(R.id.trip_recycler), R.id.post_content).equals(Arrays.asList(text)));

        ImageView follow = page.findViewById(R.id.follow_btn);
        follow.performClick();
        // The button shows unfollow while following, and the second click returns it to follow.
        await(() -> drawable(follow) == R.drawable.unfollow);
        follow.performClick();
        await(() -> drawable(follow) == R.drawable.follow);

        page.findViewById(R.id.pm_btn).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        // The chat screen receives the user as a serialized ParseProxyObject under the key user,
        // and its id must be the page owner's.
        assertEquals(other.getObjectId(), ((ParseProxyObject) chat.getSerializableExtra("user")).getObjectId());

        // After back, the same page is reached a second way, from the trip's detail view.
        activity.findViewById(R.id.back_btn).performClick();
        explore(activity, text);
        open(activity, text).findViewById(R.id.user_icon).performClick();
        assertEquals("旅伴", text(page(activity), R.id.user_name));
    }

    @Test
    public void commentsListPostAndLeadToTheCommentersPage() throws Exception {
        User author = signUp("留言者");
        String text = "comment " + System.nanoTime();
        Post post = trip(text, 60);
        Comment first = new Comment();
        first.setSender(author);
        first.setPost(post);
        first.setMessage("first");
        save(first);
        User me = signUp("讀者");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The comment button starts CommentActivity for a result; Robolectric only records that
        // intent, so the activity is built below from it.
        open(activity, text).findViewById(R.id.comment_btn).performClick();
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MainActivity.VIEW_COMMENT, started.requestCode);
        CommentActivity comments = Robolectric.buildActivity(CommentActivity.class, started.intent).setup().get();
        RecyclerView list = comments.findViewById(R.id.comment_recycler);
        EditText input = comments.findViewById(R.id.comment_input);
        // The first comment is shown together with its sender's name, both loaded from the server.
        await(() -> texts(list, R.id.msg_content).equals(Arrays.asList("first")));
        assertEquals("留言者", text(list.getChildAt(0), R.id.user_name));

        // Pressing post while the input is still empty adds nothing: the server holds two comments
        // afterwards, not three.
        comments.findViewById(R.id.post_btn).performClick();
        input.setText("second");
        comments.findViewById(R.id.post_btn).performClick();
        // The newest comment comes first, and the input is emptied after a post.
        await(() -> texts(list, R.id.msg_content).equals(Arrays.asList("second", "first")));
        assertEquals("", input.getText().toString());
        // Sorted newest first, so index 0 is the comment just posted; it must be sent as the
        // current user and be publicly readable.
        List<Comment> saved = ParseQuery.getQuery(Comment.class).whereEqualTo("postPointer", post).orderByDescending("createdAt").find();
        assertEquals(2, saved.size());
        assertEquals(me.getObjectId(), saved.get(0).getSender().getObjectId());
        assertTrue(saved.get(0).getACL().getPublicReadAccess());

        // Tapping a commenter's icon finishes CommentActivity with a result; Robolectric does not
        // pass that back, so the result code and intent are delivered to MainActivity by hand,
        // which then opens that commenter's page.
        row(list, R.id.msg_content, "first").findViewById(R.id.user_icon).performClick();
        assertTrue(comments.isFinishing());
        shadowOf(activity).receiveResult(started.intent, shadowOf(comments).getResultCode(), shadowOf(comments).getResultIntent());
        assertEquals("留言者", text(page(activity), R.id.user_name));
    }
}
