/*
 * Builds one user's page from the User it is given: the header views are filled from that user,
 * and a single ExploreAdapter list is switched between the user's posts and the Like rows the user
 * made by handing it a new query factory. The user field has to be set through newInstance before
 * onCreateView, because every method here reads it. What the page offers depends on isCurrentUser:
 * on the owner's page, the avatar and cover open an image picker, and onActivityResult saves the
 * chosen picture on the user. Another user's page gets follow and message buttons instead.
 * onResume sets the action bar to match each time the fragment resumes.
 */
package com.bravivo.Fragments;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.CountCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.SaveCallback;
import com.bravivo.Adapters.ExploreAdapter;
import com.bravivo.MainActivity;
import com.bravivo.NewPostActivity;
import com.bravivo.Objects.Like;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.RoundedImageView;
import com.bravivo.Objects.User;
import com.bravivo.R;
import com.bravivo.Utils;

import java.io.FileNotFoundException;
import java.util.List;

/**
 * A user's page: cover, avatar, nickname and follow counts above the user's trips or the trips
 * the user bookmarked. On the current user's own page the avatar and cover can be changed, and
 * the action bar leads to a new trip and to the inbox. On another user's page that user can be
 * followed and messaged.
 */
public class MyTripFragment extends Fragment {
    /**
     * Request codes handed to the image picker. onActivityResult tells by them which picture to
     * replace, and passes any other code to the superclass.
     */
    private static final int PICK_AVATAR = 3001;
    private static final int PICK_COVER = 3002;

    /**
     * A plain View, because the cover is drawn as its background both on load and after a new
     * pick.
     */
    private View cover_photo;
    private RoundedImageView user_icon;
    private SwipeRefreshLayout swipe_refresh;

    /**
     * Kept in a field so showTrips, showBookmarks and the refresh listener all reach the same
     * adapter.
     */
    private ExploreAdapter myAdapter;

    /**
     * The user goes into a field, as ViewPostFragment keeps its post.
     */
    public static MyTripFragment newInstance(User user) {
        MyTripFragment fragment = new MyTripFragment();
        fragment.user = user;
        return fragment;
    }

    /**
     * Package-visible and not stored in the fragment's arguments. It must be set before
     * onCreateView, which reads it at once.
     */
    User user;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the user field across configuration changes, as it is not in the arguments.
        setRetainInstance(true);
    }

    /**
     * Compares objectIds rather than references, so a separately fetched User for the same account
     * still counts as the current user. Both users must be non-null.
     */
    private boolean isCurrentUser() {
        return user.getObjectId().equals(User.getCurrentUser().getObjectId());
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_my_trip, container, false);
        cover_photo = v.findViewById(R.id.cover_photo);
        user_icon = (RoundedImageView) v.findViewById(R.id.user_icon);
        TextView user_name = (TextView) v.findViewById(R.id.user_name);
        final TextView following_num = (TextView) v.findViewById(R.id.following_num);
        final TextView follower_num = (TextView) v.findViewById(R.id.follower_num);
        final TextView trips_tab = (TextView) v.findViewById(R.id.trips_tab);
        final TextView bookmarks_tab = (TextView) v.findViewById(R.id.bookmarks_tab);
        RecyclerView mRecyclerView = (RecyclerView) v.findViewById(R.id.trip_recycler);
        swipe_refresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        Utils.displayBackground(cover_photo, user.getCoverImage());
        Utils.displayImage(user_icon, user.getAvatar(), R.drawable.user_icon);
        user_name.setText(user.getNickname());
        // Both counts are read cache then network, so each may be set twice.
        user.getFollowingInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                // On an error, the text is left as the layout set it.
                if (e == null) {
                    following_num.setText("追蹤中 " + count);
                }
            }
        });
        user.getFollowerInBackground(new CountCallback() {
            @Override
            public void done(int count, ParseException e) {
                if (e == null) {
                    follower_num.setText("追蹤者 " + count);
                }
            }
        });

        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        // This anonymous subclass ties the adapter's load events to the pull-to-refresh spinner.
        // onLoading shows the spinner and onLoaded hides it whether or not an error came back. A
        // tapped row opens that post in the shared fragment container, and Back returns to this
        // page.
        myAdapter = new ExploreAdapter(getContext()) {
            @Override
            public void onLoading() {
                super.onLoading();
                swipe_refresh.setRefreshing(true);
            }

            @Override
            public void onLoaded(List objects, Exception e) {
                super.onLoaded(objects, e);
                swipe_refresh.setRefreshing(false);
            }

            @Override
            public void onItemClick(Post object) {
                getFragmentManager().beginTransaction().replace(R.id.fragment_container, ViewPostFragment.newInstance(object)).addToBackStack("Inner").commit();
            }
        };
        // Runs before setAdapter, so the list starts on the user's trips. It needs myAdapter,
        // which is created just above.
        showTrips();
        mRecyclerView.setAdapter(myAdapter);

        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reloads with whichever factory was set last, trips or bookmarks.
                myAdapter.refresh();
            }
        });

        // The chosen tab is drawn in the accent colour.
        trips_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                trips_tab.setBackgroundResource(R.color.colorAccent);
                bookmarks_tab.setBackgroundResource(R.color.colorPrimary);
                // Each tap sets a fresh factory, even when that tab is already the chosen one.
                showTrips();
            }
        });
        bookmarks_tab.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                bookmarks_tab.setBackgroundResource(R.color.colorAccent);
                trips_tab.setBackgroundResource(R.color.colorPrimary);
                showBookmarks();
            }
        });

        if (isCurrentUser()) {
            // The picked image comes back in onActivityResult under these request codes.
            user_icon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showImagePicker(MyTripFragment.this, PICK_AVATAR);
                }
            });
            cover_photo.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Utils.showImagePicker(MyTripFragment.this, PICK_COVER);
                }
            });
        } else {
            // These views are looked up only in this branch, so on the owner's page they keep the
            // visibility the layout gives them.
            final ImageView follow_btn = (ImageView) v.findViewById(R.id.follow_btn);
            View pm_btn = v.findViewById(R.id.pm_btn);
            v.findViewById(R.id.other_user_btns).setVisibility(View.VISIBLE);
            pm_btn.setVisibility(View.VISIBLE);
            // As in ViewPostFragment, the button shows unfollow while following, both at first and
            // after each tap.
            final User.ToggleFollowCallback showFollow = new User.ToggleFollowCallback() {
                @Override
                public void done(ParseException e, boolean follow) {
                    if (e == null) {
                        follow_btn.setImageResource(follow ? R.drawable.unfollow : R.drawable.follow);
                    }
                }
            };
            // Sets the first icon. The same callback then shows the new state after each
            // toggleFollow.
            user.getFollowed(showFollow);
            follow_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    user.toggleFollow(showFollow);
                }
            });
            pm_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent ChatActivity = new Intent();
                    // The user goes into the Intent wrapped in a ParseProxyObject, which is read
                    // back as a serializable extra under "user".
                    ChatActivity.putExtra("user", new ParseProxyObject(user));
                    // The local variable is named ChatActivity, which hides the class name, so the
                    // class is given fully qualified.
                    ChatActivity.setClass(getActivity(), com.bravivo.ChatActivity.class);
                    startActivity(ChatActivity);
                }
            });
        }
        return v;
    }

    private void showTrips() {
        myAdapter.setPostQuery(new ParseQueryAdapter.QueryFactory<Post>() {
            @Override
            public ParseQuery<Post> create() {
                ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
                // Only posts whose postUser is this user, newest first. The include makes the
                // query load each post's author along with it.
                query.whereEqualTo("postUser", user);
                query.orderByDescending("createdAt");
                query.include("postUser");
                return query;
            }
        });
    }

    private void showBookmarks() {
        myAdapter.setLikeQuery(new ParseQueryAdapter.QueryFactory<Like>() {
            @Override
            public ParseQuery<Like> create() {
                ParseQuery<Like> query = ParseQuery.getQuery(Like.class);
                query.whereEqualTo("likedBy", user);
                query.orderByDescending("createdAt");
                // The liked post and its author are loaded with each row, as a row shows both.
                query.include("postLiked");
                query.include("postLiked.postUser");
                return query;
            }
        });
    }

    @Override
    public void onActivityResult(final int requestCode, int resultCode, Intent data) {
        // A picker result with no data falls through to the superclass, like any other request
        // code.
        if ((requestCode == PICK_AVATAR || requestCode == PICK_COVER) && data != null) {
            final Bitmap bitmap;
            try {
                // Utils.resizeBitmap reads the picked Uri through the content resolver, bounded at
                // 640 by 640. If the Uri cannot be opened, nothing is changed or saved.
                bitmap = Utils.resizeBitmap(getActivity().getContentResolver(), data.getData(), 640, 640);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
                return;
            }
            // Utils.compressBuffer turns the bitmap into the bytes of a new ParseFile, so each
            // pick makes a new file under the same fixed name.
            ParseFile file = new ParseFile("image.jpg", Utils.compressBuffer(bitmap));
            if (requestCode == PICK_AVATAR) {
                user.setAvatar(file);
            } else {
                user.setCoverImage(file);
            }
            // The new picture shows once the user is saved with it.
            user.saveInBackground(new SaveCallback() {
                @Override
                public void done(ParseException e) {
                    if (e == null) {
                        // requestCode is a final parameter so that this callback can read it.
                        if (requestCode == PICK_AVATAR) {
                            user_icon.setImageBitmap(bitmap);
                        } else {
                            cover_photo.setBackground(new BitmapDrawable(getResources(), bitmap));
                        }
                    } else {
                        // On failure the error text shows as a toast, and the views keep the old
                        // picture.
                        Toast.makeText(getActivity(), e.toString(), Toast.LENGTH_LONG).show();
                    }
                }
            });
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The cast requires the host to be MainActivity, which supplies isMyTrips and the support
        // action bar.
        final MainActivity activity = (MainActivity) getActivity();
        if (!isCurrentUser()) {
            // Another user's page gets the same bar as a post. Its back button pops this page off
            // the back stack.
            activity.getSupportActionBar().setCustomView(R.layout.actionbar_view_post);
            activity.findViewById(R.id.back_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        } else if (activity.isMyTrips()) {
            // As ExploreFragment sets its action bar only while the Explore tab is chosen.
            activity.getSupportActionBar().setCustomView(R.layout.actionbar_my_trip);
            // The buttons are found through the activity, because the custom view just set lives
            // in its action bar.
            activity.findViewById(R.id.new_post_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    startActivity(new Intent(activity, NewPostActivity.class));
                }
            });
            activity.findViewById(R.id.inbox_btn).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The inbox replaces this page in the shared container, and Back returns here.
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, InboxFragment.newInstance()).addToBackStack("Inner").commit();
                }
            });
        }
    }
}
