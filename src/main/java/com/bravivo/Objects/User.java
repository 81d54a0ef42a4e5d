package com.bravivo.Objects;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseUser;
import com.parse.SaveCallback;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Custom ParseUser model
 */
@ParseClassName("_User")
public class User extends ParseUser {

    /**
     * Returns nickname
     * @return String
     */
    public String getNickname() {
        return getString("nickname");
    }

    /**
     * Sets nickname
     * @param nickname String
     */
    public void setNickname(String nickname) {
        put("nickname", nickname);
    }

    /**
     * Get phone number
     * @return String
     */
    public String getPhone() {
        return getString("phone");
    }

    /**
     * Set phone number
     * @param phone String
     */
    public void setPhone(String phone) {
        put("phone", phone);
    }

    /**
     * Retrieves the current user
     * @return User
     */
    public static User getCurrentUser(){
        // The cast throws ClassCastException unless the current user was created as this subclass.
        return (User) ParseUser.getCurrentUser();
    }

    /**
     * Retrieves cover image file
     * @return ParseFile
     */
    public ParseFile getCoverImage() {
        return getParseFile("coverImage");
    }

    /**
     * Sets cover image
     * @param coverImage ParseFile
     */
    public void setCoverImage(ParseFile coverImage) {
        put("coverImage", coverImage);
    }

    /**
     * Retrieves avatar
     * @return ParseFile
     */
    public ParseFile getAvatar() {
        return getParseFile("avatar");
    }

    /**
     * Sets avatar
     * @param avatar ParseFile
     */
    public void setAvatar(ParseFile avatar) {
        put("avatar", avatar);
    }

    /**
     * Retrieves inbox list (list of userObjectId's of chat)
     * @return List of String
     */
    public List<String> getInboxUsers() {
        // Returns an empty list when INBOX_USER is absent. On a JSONException, entries read before
        // the bad one are kept.
        ArrayList<String> result = new ArrayList<>();
        JSONArray array = getJSONArray("INBOX_USER");
        if (array != null) {
            try {
                for (int i=0; i<array.length(); i++) {
                    result.add(array.getString(i));
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * Counts the users this user is following
     * @param callback CountCallback
     */
    public void getFollowingInBackground(CountCallback callback) {
        ParseQuery<Follow> query = ParseQuery.getQuery(Follow.class);
        query.whereEqualTo("aUser", this);
        // With CACHE_THEN_NETWORK the callback can run twice: once with the cached count, then
        // with the network count.
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.countInBackground(callback);
    }

    /**
     * Counts the users following this user
     * @param callback CountCallback
     */
    public void getFollowerInBackground(CountCallback callback) {
        ParseQuery<Follow> query = ParseQuery.getQuery(Follow.class);
        query.whereEqualTo("isFollowing", this);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.countInBackground(callback);
    }

    /**
     * Gets whether the current user is following the user
     * @param cb ToggleFollowCallback
     */
    public void getFollowed(final ToggleFollowCallback cb) {
        ParseQuery<Follow> query = ParseQuery.getQuery(Follow.class);
        query.whereEqualTo("aUser", User.getCurrentUser());
        query.whereEqualTo("isFollowing", this);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        // Because of CACHE_THEN_NETWORK, cb may be called twice, first from the cache and then
        // from the network.
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    // Any count above zero counts as followed.
                    cb.done(null, count > 0);
                } else {
                    cb.done(e, false);
                }
            }
        });
    }

    /**
     * Toggles to follow this user
     * @param cb ToggleFollowCallback
     */
    public void toggleFollow(final ToggleFollowCallback cb) {
        ParseQuery<Follow> query = ParseQuery.getQuery(Follow.class);
        query.whereEqualTo("aUser", User.getCurrentUser());
        query.whereEqualTo("isFollowing", this);
        query.findInBackground(new FindCallback<Follow>() {
            @Override
            public void done(final List<Follow> list, ParseException e) {
                // A null list with no exception is passed on as (null, false).
                if (e != null || list == null) {
                    cb.done(e, false);
                    return;
                }
                // A follow row already exists, so unfollow. Only the first matching row is
                // deleted, and the result is reported as not followed.
                if (list.size() > 0) {
                    list.get(0).deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            cb.done(e, false);
                        }
                    });
                } else {
                    Follow follow = new Follow();
                    follow.setUser(User.getCurrentUser());
                    // User.this is needed here because plain this would be the anonymous callback.
                    follow.setFollowing(User.this);
                    // The ACL is owned by the current user. Public read lets other users' follower
                    // and following counts see this row.
                    ParseACL acl = new ParseACL(User.getCurrentUser());
                    acl.setPublicReadAccess(true);
                    follow.setACL(acl);
                    follow.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            cb.done(e, true);
                        }
                    });
                }
            }
        });
    }

    /**
     * Callback function for toggle follow
     */
    public static interface ToggleFollowCallback {
        /**
         * Callback function for toggle follow
         * @param e ParseException
         * @param followed Boolean
         */
        public void done(ParseException e, boolean followed);
    }


    /**
     * Retrieves the conversation object that contains a list of message with the current user
     * @param cb FindCallback Conversation
     */

    public void getConversation(final FindCallback<Conversation> cb) {
        ParseQuery<Conversation> receiverQuery = ParseQuery.getQuery(Conversation.class);
        ParseQuery<Conversation> senderQuery = ParseQuery.getQuery(Conversation.class);
        List<ParseQuery<Conversation>> queryList = new ArrayList<>();
        // inboxID is the two objectIds joined, in either order. With current user "abc" and this
        // user "xyz", it matches "abcxyz" or "xyzabc". The OR of both queries finds the
        // conversation whoever created it.
        receiverQuery.whereEqualTo("inboxID", getCurrentUser().getObjectId() + getObjectId());
        senderQuery.whereEqualTo("inboxID", getObjectId() + getCurrentUser().getObjectId());
        queryList.add(receiverQuery);
        queryList.add(senderQuery);
        ParseQuery<Conversation> query = ParseQuery.or(queryList);
        query.include("sender");
        query.include("receiver");
        query.findInBackground(new FindCallback<Conversation>() {
            @Override
            public void done(List<Conversation> objects, ParseException e) {
                if (e == null) {
                    if (objects.size() == 0) {
                        // When no stored conversation exists, one from Conversation.create is
                        // added, so on success the callback gets a list with at least one item.
                        objects.add(Conversation.create(User.this));
                    }
                    cb.done(objects, null);
                } else {
                    cb.done(null, e);
                }
            }
        });
    }
}
