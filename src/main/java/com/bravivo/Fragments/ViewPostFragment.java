/*
 * Shows one post with its author, date, text, image, like count and an ad, and wires buttons to
 * follow the author, like the post, open comments, open a chat, send a report email or open the
 * author's trips. The post comes in through newInstance and is read in onCreateView, which fills
 * the views and then asks the post and its author for the current user's like and follow state;
 * the icons are updated when those asynchronous callbacks return. The click handlers all use the
 * same post field and the views found in onCreateView. onResume installs this screen's action bar
 * layout and makes its back button pop the fragment.
 */
package com.bravivo.Fragments;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.parse.ParseException;
import com.bravivo.CommentActivity;
import com.bravivo.MainActivity;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.RoundedImageView;
import com.bravivo.Objects.User;
import com.bravivo.R;
import com.bravivo.Utils;

public class ViewPostFragment extends Fragment {
    /**
     * These views are looked up once in onCreateView and then used by the asynchronous callbacks
     * and click handlers, so they are set only when a post is present.
     */
    private ImageView cover_photo;
    private ImageView comment_btn;
    private ImageView follow_btn;
    private ImageView bookmark_btn;
    private ImageView pm_btn;
    private ImageView report_btn;
    private RoundedImageView user_icon;
    private TextView post_date;
    private TextView user_name;
    private TextView post_content;
    private TextView fav_num;

    /**
     * The post goes into a field rather than into the arguments bundle, so it lives only as long
     * as this instance does.
     */
    public static ViewPostFragment newInstance(Post post) {
        ViewPostFragment fragment = new ViewPostFragment();
        fragment.post = post;
        return fragment;
    }

    Post post;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Nothing is written to the saved state, so keeping the instance across activity
        // recreation is what keeps the post field set.
        setRetainInstance(true);

        if (getArguments() != null) {
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_view_post, container, false);
        // Without a post there is nothing to show, so the fragment pops itself off the back stack
        // and returns the bare inflated layout with no listeners attached.
        if (post == null){
            getFragmentManager().popBackStack();
        } else {
            cover_photo = (ImageView) v.findViewById(R.id.cover_photo);
            user_icon = (RoundedImageView) v.findViewById(R.id.user_icon);
            post_date = (TextView) v.findViewById(R.id.post_date);
            user_name = (TextView) v.findViewById(R.id.user_name);
            post_content = (TextView) v.findViewById(R.id.post_content);
            fav_num = (TextView) v.findViewById(R.id.fav_num);
            follow_btn = (ImageView) v.findViewById(R.id.follow_btn);
            bookmark_btn = (ImageView) v.findViewById(R.id.bookmark_btn);
            pm_btn = (ImageView) v.findViewById(R.id.pm_btn);
            comment_btn = (ImageView) v.findViewById(R.id.comment_btn);
            report_btn = (ImageView) v.findViewById(R.id.report_btn);
            AdView mAdView = (AdView) v.findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);

            Utils.displayImage(user_icon, post.getPostUser().getAvatar(), R.drawable.user_icon);
            Utils.displayImage(cover_photo, post.getPostImageFile());
            post_date.setText(Utils.formatDate(post.getCreatedAt()));
            user_name.setText(post.getPostUser().getNickname());
            post_content.setText(post.getPostText());
            // The bookmark icon shows whether the current user has a Like row for this post. On a
            // query error the icon stays as laid out, and because the query reads the cache first
            // this callback can run twice.
            post.getLiked(new Post.ToggleLikeCallback() {
                @Override
                public void done(ParseException e, boolean like) {
                    if (e ==null){
                        bookmark_btn.setImageResource(like? R.drawable.bookmark : R.drawable.unbookmark);
                    }
                }
            });
            // The icon shows the action on offer: when the current user already follows the author
            // it shows unfollow, otherwise follow.
            post.getPostUser().getFollowed(new User.ToggleFollowCallback() {
                @Override
                public void done(ParseException e, boolean follow) {
                    if (e ==null){
                        follow_btn.setImageResource(follow? R.drawable.unfollow : R.drawable.follow);
                    }
                }
            });
            // Reads the stored likes field, which updateLikes keeps equal to the number of Like
            // rows; nothing is recounted here.
            fav_num.setText(String.valueOf(post.getLikes()));
            follow_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    post.getPostUser().toggleFollow(new User.ToggleFollowCallback(){
                        @Override
                        public void done(ParseException e, boolean follow) {
                            if (e == null){
                                follow_btn.setImageResource(follow? R.drawable.unfollow:R.drawable.follow);
                            }
                        }
                    });
                }
            });
            bookmark_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // By the time this callback runs, toggleLike has already saved the recounted
                    // total into the post, so getLikes returns the new count; for example, liking
                    // a post that had 3 likes shows 4 with the bookmark icon.
                    post.toggleLike(new Post.ToggleLikeCallback() {
                        @Override
                        public void done(ParseException e, boolean like) {
                            fav_num.setText(String.valueOf(post.getLikes()));
                            bookmark_btn.setImageResource(like? R.drawable.bookmark : R.drawable.unbookmark);
                        }
                    });
                }
            });
            comment_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent ComActivity = new Intent();
                    // A Parse object cannot go into an Intent directly, so a serializable
                    // ParseProxyObject copy of the post is passed instead.
                    ComActivity.putExtra("post", new ParseProxyObject(post));
                    ComActivity.setClass(getActivity(), CommentActivity.class);
                    // Started through the activity rather than the fragment, so the result for
                    // request code VIEW_COMMENT goes to the activity's onActivityResult.
                    getActivity().startActivityForResult(ComActivity, MainActivity.VIEW_COMMENT);
                }
            });
            pm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent ChatActivity = new Intent();
                    // The chat screen gets the same kind of serializable snapshot, this time of
                    // the author.
                    ChatActivity.putExtra("user", new ParseProxyObject(post.getPostUser()));
                    ChatActivity.setClass(getActivity(), com.bravivo.ChatActivity.class);
                    startActivity(ChatActivity);
                }
            });
            report_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Hands a prefilled email to whatever app the user picks from the chooser; the
                    // app itself sends nothing.
                    Intent intent = new Intent(Intent.ACTION_SEND);

                    intent.setType("text/html");
                    intent.putExtra(Intent.EXTRA_EMAIL, new String[]{"report@mail.example"});
                    intent.putExtra(Intent.EXTRA_SUBJECT, "Pravel檢舉");
                    // The first placeholder takes the author's nickname and the second takes the
                    // post text.
                    intent.putExtra(Intent.EXTRA_TEXT, String.format("你好,\n我需要檢舉此用戶: %1$s\n\n行程內容:%2$s\n\n他提供的服務和文字有不符/圖片使用不當 (你可以自行加入需要檢舉的內容)\nThanks, Regards.\n\n有關圖片:", post.getPostUser().getNickname(), post.getPostText()));
                    startActivity(Intent.createChooser(intent, "發送檢舉電郵"));
                }
            });
            user_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Tapping the avatar opens the author's trip list in the main container and
                    // pushes it on the back stack as "Inner"; on the current user's own post
                    // nothing happens.
                    if (!post.getPostUser().getObjectId().equals(User.getCurrentUser().getObjectId()))
                    getFragmentManager().beginTransaction()
                            .replace(R.id.fragment_container, MyTripFragment.newInstance(post.getPostUser()))
                            .addToBackStack("Inner")
                            .commit();
                }
            });
            // On the current user's own posts the chat and follow buttons are hidden, so their
            // handlers cannot be reached.
            if (post.getPostUser().getObjectId().equals(User.getCurrentUser().getObjectId())){
                pm_btn.setVisibility(View.GONE);
                follow_btn.setVisibility(View.GONE);
            }
        }
        return v;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onResume() {
        super.onResume();
        ((MainActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_view_post);
        ImageView back_btn = (ImageView) getActivity().findViewById(R.id.back_btn);
        if (back_btn!=null){
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Popping the back stack removes this fragment and goes back to the state
                    // before the transaction that added it.
                    getFragmentManager().popBackStack();
                }
            });
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
