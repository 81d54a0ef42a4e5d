/*
 * Maps a row of the Posts class, with its author, city, text, departure date, image and stored
 * like count, and carries out the like and comment actions on it. Each like is a separate Like
 * row, and the "likes" field is a stored count that updateLikes recomputes from those rows and
 * saves. getLiked and toggleLike both query the current user's Like for this post, and toggleLike
 * adds or deletes that row before recounting. sendComment saves a Comment that points at this
 * post.
 */
package com.bravivo.Objects;

import com.parse.CountCallback;
import com.parse.DeleteCallback;
import com.parse.FindCallback;
import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.SaveCallback;

import org.json.JSONObject;

import java.util.Date;
import java.util.List;

@ParseClassName("Posts")
public class Post extends ParseObject {
    public User getPostUser(){
        return (User) getParseObject("postUser");
    }
    public void setPostUser(User postUser) {
        put("postUser", postUser);
    }

    public String getCity() {
        return getString("city");
    }
    public void setCity(String city) {
        put("city", city);
    }

    public String getPostText() {
        return getString("postText");
    }
    public void setPostText(String postText) {
        // The SDK refuses a null value, so JSONObject.NULL stands for it.
        put("postText", postText==null ? JSONObject.NULL : postText);
        // A lowercase copy is kept beside the text; for example, "Tokyo Trip" also stores "tokyo
        // trip". Setting null writes the null marker to both fields.
        put("textLowercase", postText==null ? JSONObject.NULL : postText.toLowerCase());
    }
    public String getTextLowercase(){
        return getString("textLowercase");
    }

    public Date getDeparture(){
        return getDate("departure");
    }
    public void setDeparture(Date departure){
        put("departure", departure);
    }

    public ParseFile getPostImageFile() {return getParseFile("postImageFile");}
    public void setPostImageFile(ParseFile pic) {put("postImageFile", pic);}

    /**
     * Returns 0 when the field has never been set, because getInt falls back to 0.
     */
    public int getLikes(){ return getInt("likes"); }
    public void setLikes(int likes) { put("likes", likes);}

    public int getAD() {return getInt("Ad");}
    public void setAD(int Ad) {put ("Ad", Ad);}

    /**
     * Counts Like rows instead of reading the stored field. With CACHE_THEN_NETWORK the callback
     * can fire first with a cached count and again with the network count.
     */
    public void getLikesInBackground(CountCallback cb){
        ParseQuery<Like> query = ParseQuery.getQuery(Like.class);
        query.whereEqualTo("postLiked", this);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.countInBackground(cb);
    }

    /**
     * Recounts the Like rows, writes the total into "likes" and then saves this post; if the count
     * fails, the save is skipped and the error goes to cb.
     */
    public void updateLikes(final SaveCallback cb) {
        ParseQuery<Like> query = ParseQuery.getQuery(Like.class);
        query.whereEqualTo("postLiked", this);
        query.countInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null){
                    setLikes(count);
                    saveInBackground(cb);
                } else {
                    cb.done(e);
                }
            }
        });
    }

    public void sendComment(String text, SaveCallback saveCallback) {
        final User from = User.getCurrentUser();
        final Comment comment = new Comment();
        comment.setSender(from);
        comment.setPost(this);
        comment.setMessage(text);
        // Only the sender can change the comment, while anyone can read it.
        ParseACL acl = new ParseACL(User.getCurrentUser());
        acl.setPublicReadAccess(true);
        comment.setACL(acl);
        comment.saveInBackground(saveCallback);
    }

    public interface ToggleLikeCallback{
        void done(ParseException e, boolean like);
    }
    /**
     * Reports true when at least one Like by the current user points at this post, and reports
     * false along with the exception on error. Because of the cache policy, cb may run twice.
     */
    public void getLiked(final ToggleLikeCallback cb){
        ParseQuery<Like> query = ParseQuery.getQuery(Like.class);
        query.whereEqualTo("likedBy", User.getCurrentUser());
        query.whereEqualTo("postLiked", this);
        query.setCachePolicy(ParseQuery.CachePolicy.CACHE_THEN_NETWORK);
        query.findInBackground(new FindCallback<Like>() {
            @Override
            public void done(List<Like> list, ParseException e) {
                if (e == null){
                    cb.done(null, list.size()>0);
                } else {
                    cb.done(e, false);
                }
            }
        });
    }
    /**
     * Flips the current user's like: an existing Like is deleted and cb gets false, otherwise a
     * new one is saved and cb gets true. In both cases updateLikes runs before cb, so the stored
     * count is current when cb fires. Errors from the query, delete or save reach cb with false.
     */
    public void toggleLike(final ToggleLikeCallback cb){
        ParseQuery<Like> query = ParseQuery.getQuery(Like.class);
        query.whereEqualTo("likedBy", User.getCurrentUser());
        query.whereEqualTo("postLiked", this);
        query.findInBackground(new FindCallback<Like>() {
            @Override
            public void done(List<Like> list, ParseException e) {
                if (e != null){
                    cb.done(e, false);
                    return;
                }
                if (list.size() > 0){
                    // Only the first match is deleted; for example, a post liked once goes from
                    // one Like row to none, and the recount sets "likes" from 1 to 0.
                    list.get(0).deleteInBackground(new DeleteCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null){
                                updateLikes(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        cb.done(e, false);
                                    }
                                });
                            } else {
                                cb.done(e, false);
                            }
                        }
                    });
                }else {
                    Like like = new Like();
                    like.setUser(User.getCurrentUser());
                    like.setPost(Post.this);
                    ParseACL acl = new ParseACL(User.getCurrentUser());
                    // Public read lets other users' queries, including the like counts, see this
                    // row, while only its creator can change or delete it.
                    acl.setPublicReadAccess(true);
                    like.setACL(acl);
                    like.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e == null){
                                updateLikes(new SaveCallback() {
                                    @Override
                                    public void done(ParseException e) {
                                        cb.done(e, true);
                                    }
                                });
                            } else {
                                cb.done(e, false);
                            }
                        }
                    });
                }
            }
        });
    }
}
