/*
 * Shows upcoming posts in a swipe-refreshable list and lets the user filter them with a search box
 * in the action bar. The adapter's query factory reads the shared search field each time it builds
 * a query, so setting or clearing search and then calling refresh reloads the list with the new
 * filter. onResume wires the action-bar search buttons and onBackPressed undoes the search state
 * step by step. Both use myAdapter, so onCreateView must have run before either is called.
 */
package com.bravivo.Fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.bravivo.Adapters.ExploreAdapter;
import com.bravivo.MainActivity;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;
import com.bravivo.R;

import java.util.Calendar;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ExploreFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ExploreFragment extends Fragment {

    /**
     * Current search term, read by the query factory on every load; null means no text filter, and
     * the send button turns empty input into null.
     */
    String search;
    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipe_refresh;

    private ExploreAdapter myAdapter;

    public ExploreFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment ExploreFragment.
     */
    public static ExploreFragment newInstance() {
        ExploreFragment fragment = new ExploreFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_explore, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.explore_recycler);
        swipe_refresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);

        // Initialize ParseQueryAdapter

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

            @Override
            public void onIconClick(Post object) {
                // The poster's trips page opens only for someone else's post, compared by object
                // id; this relies on each post having its postUser set, which the include in the
                // query fetches along with the post.
                if (!object.getPostUser().getObjectId().equals(User.getCurrentUser().getObjectId())) {
                    getFragmentManager().beginTransaction().replace(R.id.fragment_container, MyTripFragment.newInstance(object.getPostUser())).addToBackStack("Inner").commit();
                }
            }
        };

        // Customize the ParseQueryAdapter

        myAdapter.setPostQuery(new ParseQueryAdapter.QueryFactory<Post>() {
            @Override
            public ParseQuery<Post> create() {
                ParseQuery<Post> query = ParseQuery.getQuery(Post.class);
                // The cutoff is taken when create() runs, so each refresh moves it forward to the
                // current time and posts whose departure has passed drop out.
                query.whereGreaterThan("departure", Calendar.getInstance().getTime());
                if(search != null && search.length()>0) {
                    // Lowercasing matches the textLowercase column, so a search for "Tokyo"
                    // becomes a substring match on "tokyo"; null or empty search adds no filter.
                    query.whereContains("textLowercase", search.toLowerCase());
                }
                // Soonest departure first, which makes the list read as a timeline of upcoming
                // trips.
                query.orderByAscending("departure");
                query.include("postUser");
                return query;
            }
        });

        mRecyclerView.setAdapter(myAdapter);

        // A pull-to-refresh only asks the adapter to reload; the spinner is turned off again by
        // the onLoaded override above.
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myAdapter.refresh();
            }
        });


        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // In the activity's my-trips mode the explore action bar is not installed and no search
        // listeners are attached.
        if(!((MainActivity) getActivity()).isMyTrips()) {
            ((MainActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_explore);
            final RelativeLayout search_bar = (RelativeLayout) getActivity().findViewById(R.id.search_bar);
            ImageView search_btn = (ImageView) getActivity().findViewById(R.id.search_btn);
            ImageView send_search_btn = (ImageView) getActivity().findViewById(R.id.send_search_btn);
            final EditText msg_input = (EditText) getActivity().findViewById(R.id.msg_input);
            final TextView action_bar_title = (TextView) getActivity().findViewById(R.id.action_bar_title);
            // These views live in the custom action bar just set, so they are looked up through
            // the activity; if search_bar is absent nothing is wired, and the other three views
            // are assumed present whenever it is.
            if (search_bar != null) {
                search_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search_bar.setVisibility(View.VISIBLE);
                        msg_input.requestFocus();
                        // The box opens pre-filled with the active search and the cursor at its
                        // end, so the user edits rather than retypes it.
                        msg_input.setText(search == null ? "" : search);
                        msg_input.setSelection(msg_input.getText().length());
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.showSoftInput(view, 0);
                        }
                    }
                });

                send_search_btn.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        search_bar.setVisibility(View.GONE);
                        // Empty input is normalised to null so the title choice, the query factory
                        // and onBackPressed all treat it as no search.
                        search = msg_input.getText().toString();
                        if(search.length() == 0) {
                            search = null;
                        }
                        // The first title string is shown when no search is active, the second
                        // while results are filtered.
                        action_bar_title.setText(search == null ? "探索" : "搜尋結果");

                        // Reloading makes the factory rebuild the query with the new search value.
                        myAdapter.refresh();
                        View view = getActivity().getCurrentFocus();
                        if (view != null) {
                            InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
                        }
                    }
                });
            }
        }
    }


    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Returns true when back was handled here: a first press closes an open search bar and keeps
     * the search, a later press clears an active search, reloads and restores the title, and only
     * with neither does it return false so the caller runs the default back. For example, with
     * search "paris" and the bar closed, the first press clears it and the second returns false.
     */
    public boolean onBackPressed() {
        boolean back = true;
        RelativeLayout search_bar = (RelativeLayout) getActivity().findViewById(R.id.search_bar);
        TextView action_bar_title = (TextView) getActivity().findViewById(R.id.action_bar_title);
        if(search_bar.getVisibility() == View.VISIBLE) {
            search_bar.setVisibility(View.GONE);
            View view = getActivity().getCurrentFocus();
            if (view != null) {
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
            }
        } else if(search != null) {
            search = null;
            myAdapter.refresh();
            action_bar_title.setText("探索");
        }else {
            back = false;
        }

        return back;
    }
}
