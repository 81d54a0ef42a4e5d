/*
 * Lists the comments on one post and posts new ones. The serialized "post" extra is required, and
 * a Post is built from its object id alone. The CommentAdapter queries comments whose postPointer
 * is that post, newest first, with the user pointer included. Tapping another user's icon returns
 * that user to the caller with result code CODE_VIEW_PROFILE and closes the screen. MainActivity's
 * onActivityResult then opens that profile.
 */
package com.bravivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.SaveCallback;
import com.bravivo.Adapters.CommentAdapter;
import com.bravivo.Objects.Comment;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.Post;
import com.bravivo.Objects.User;

import java.util.List;

public class CommentActivity extends Activity {
    ParseProxyObject _post;
    Post post;
    private RecyclerView mRecyclerView;
    private CommentAdapter myAdapter;
    private SwipeRefreshLayout swipe_refresh;
    private EditText comment_input;
    private View post_btn;
    /**
     * This is a result code, not a request code. MainActivity compares resultCode against it under
     * its own VIEW_COMMENT request.
     */
    public static final int CODE_VIEW_PROFILE = 1;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_comment);

        RelativeLayout back_btn = (RelativeLayout)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        post_btn = findViewById(R.id.post_btn);
        comment_input = (EditText)findViewById(R.id.comment_input);

        _post = (ParseProxyObject) getIntent().getSerializableExtra("post");
        // Without a post the query has nothing to match, so the screen closes and setup stops
        // here.
        if(_post == null){
            finish();
            return;
        }

        post = new Post();
        post.setObjectId(_post.getObjectId());
        mRecyclerView = (RecyclerView)findViewById(R.id.comment_recycler);
        swipe_refresh = (SwipeRefreshLayout)findViewById(R.id.swipe_refresh);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // No reverse layout here, so with the newest-first order the latest comment sits at the
        // top.
        mRecyclerView.setLayoutManager(llm);

        myAdapter = new CommentAdapter(this) {
            @Override
            public void onItemClick(Comment object) {
                // Click Event
            }

            @Override
            public void onIconClick(Comment object) {
                // Tapping your own icon does nothing. Only another user's profile is returned.
                if(!object.getSender().getObjectId().equals(User.getCurrentUser().getObjectId())){
                    Intent intent = new Intent();
                    // The proxy wrapper lets the sender travel as a Serializable extra. The
                    // receiver rebuilds a User from its object id.
                    intent.putExtra("user", new ParseProxyObject(object.getSender()));
                    // The result is set before finish so the caller receives it in
                    // onActivityResult.
                    setResult(CODE_VIEW_PROFILE, intent);
                    finish();
                }
            }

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
        };
        myAdapter.setQuery(new ParseQueryAdapter.QueryFactory<Comment>() {
            @Override
            public ParseQuery<Comment> create() {
                ParseQuery<Comment> query = ParseQuery.getQuery(Comment.class);
                // Matches on the pointer to a Post that carries only its object id.
                query.whereEqualTo("postPointer", post);
                query.orderByDescending("createdAt");
                // Fetches each comment's user pointer with it, so rows can show the user without
                // another request.
                query.include("userPointer");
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

        post_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("COMMENT", "post click");
                // Empty input is ignored. On success the box is cleared and the list refreshed,
                // and on failure the text is kept for another try.
                if(comment_input.getText().length() != 0){
                    post.sendComment(comment_input.getText().toString(), new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if(e == null){
                                comment_input.setText("");
                                myAdapter.refresh();
                            }else{
                                Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                            }
                        }
                    });
                }
            }
        });
    }
}
