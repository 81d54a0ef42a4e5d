/*
 * Lists the conversations where the current user is either sender or receiver, newest activity
 * first, in a swipe-refreshable list. The adapter's query factory builds that query on each load,
 * and the adapter's loading callbacks drive the refresh spinner. Tapping an entry starts the chat
 * activity with the tapped user. onResume installs the inbox action bar and makes its back button
 * pop the fragment back stack.
 */
package com.bravivo.Fragments;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.bravivo.Adapters.InboxAdapter;
import com.bravivo.MainActivity;
import com.bravivo.Objects.Conversation;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.User;
import com.bravivo.R;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link InboxFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class InboxFragment extends Fragment {

    private RecyclerView mRecyclerView;
    private SwipeRefreshLayout swipe_refresh;

    private InboxAdapter myAdapter;

    public InboxFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment InboxFragment.
     */
    public static InboxFragment newInstance() {
        InboxFragment fragment = new InboxFragment();
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_inbox, container, false);
        mRecyclerView = (RecyclerView) v.findViewById(R.id.inbox_recycler);
        swipe_refresh = (SwipeRefreshLayout) v.findViewById(R.id.swipe_refresh);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        mRecyclerView.setLayoutManager(llm);

        // Initialize ParseQueryAdapter

        myAdapter = new InboxAdapter(getContext()) {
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
            public void onItemClick(User object) {
                Intent ChatActivity = new Intent();
                // The user travels wrapped in a ParseProxyObject under the "user" key, so the chat
                // activity must read it back with that same key.
                ChatActivity.putExtra("user", new ParseProxyObject(object));
                ChatActivity.setClass(getActivity(), com.bravivo.ChatActivity.class);
                startActivity(ChatActivity);

            }

        };

        // Customize the ParseQueryAdapter

        myAdapter.setConversationQuery(new ParseQueryAdapter.QueryFactory<Conversation>() {
            @Override
            public ParseQuery<Conversation> create() {
                // Two queries cover both roles, one matching senderId and one matching receiverId
                // against the current user's object id, so a current user must be logged in
                // whenever create() runs.
                ParseQuery<Conversation> querySend = ParseQuery.getQuery(Conversation.class);
                ParseQuery<Conversation> queryReceive = ParseQuery.getQuery(Conversation.class);
                List<ParseQuery<Conversation>> queries = new ArrayList<ParseQuery<Conversation>>();
                queryReceive.whereEqualTo("receiverId", User.getCurrentUser().getObjectId());
                querySend.whereEqualTo("senderId", User.getCurrentUser().getObjectId());
                queries.add(querySend);
                queries.add(queryReceive);
                // The or-query returns conversations matching either side; include and ordering
                // are applied to the combined query so both user objects arrive with each
                // conversation.
                ParseQuery<Conversation> query = ParseQuery.or(queries);
                query.include("sender");
                query.include("receiver");
                // Most recently updated conversations appear at the top.
                query.orderByDescending("updatedAt");
                return query;
            }
        });

        mRecyclerView.setAdapter(myAdapter);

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
        ((MainActivity) getActivity()).getSupportActionBar().setCustomView(R.layout.actionbar_inbox);
        ImageView back_btn = (ImageView) getActivity().findViewById(R.id.back_btn);
        // The back button may be missing from the inflated bar, so the listener is attached only
        // when it is found; tapping it returns to the previous fragment on the back stack.
        if(back_btn != null) {
            back_btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getFragmentManager().popBackStack();
                }
            });
        }
    }
}
