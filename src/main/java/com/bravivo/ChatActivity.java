/*
 * Shows a two-person message thread and sends replies to it. The intent's serialized "user" extra
 * names the other person, and an optional "conversation" extra gives an existing conversation's
 * id. Without "user" the screen closes at once. A MessageAdapter loads the thread through a Parse
 * query that matches either ordering of the two inbox ids, and it drives the bottom swipe-refresh
 * spinner. Replies go through sendConversation, which needs the conversation field set, so the
 * reply button first looks one up from the user when it is still null.
 */
package com.bravivo;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.FindCallback;
import com.parse.ParseException;
import com.parse.ParseQuery;
import com.parse.ParseQueryAdapter;
import com.parse.SaveCallback;
import com.bravivo.Adapters.MessageAdapter;
import com.bravivo.Objects.Conversation;
import com.bravivo.Objects.Message;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.User;

import java.util.ArrayList;
import java.util.List;

public class ChatActivity extends Activity {

    /**
     * The underscored fields hold the serialized extras. user and conversation are new Parse
     * objects that get only the object id copied from them, which is enough to use them in queries
     * and calls.
     */
    ParseProxyObject _user, _conversation;
    User user;
    /**
     * Stays null when no "conversation" extra arrives, until the first reply looks one up.
     */
    Conversation conversation;
    private RecyclerView mRecyclerView;
    private MessageAdapter myAdapter;
    private SwipeRefreshLayoutBottom swipe_refresh;
    View reply_btn;
    EditText msg_input;
    TextView chat_name;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat_layout);

        chat_name = (TextView)findViewById(R.id.chat_name);
        reply_btn = findViewById(R.id.reply_btn);
        msg_input = (EditText)findViewById(R.id.msg_input);

        ImageView back_btn = (ImageView)findViewById(R.id.back_btn);
        back_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        Intent intent = getIntent();
        _user = (ParseProxyObject) intent.getSerializableExtra("user");

        // Nothing can be queried without the other user, and the return skips the rest of setup,
        // including every use of _user below.
        if(_user == null){
            finish();
            return;
        }

        _conversation = (ParseProxyObject) intent.getSerializableExtra("conversation");
        if(_conversation != null){
            conversation = new Conversation();
            conversation.setObjectId(_conversation.getObjectId());
        }
        chat_name.setText(_user.getString("nickname"));

        user = new User();
        user.setObjectId(_user.getObjectId());

        mRecyclerView = (RecyclerView)findViewById(R.id.chat_recycler);
        swipe_refresh = (SwipeRefreshLayoutBottom)findViewById(R.id.swipe_refresh);
        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Reverse layout puts item 0 at the bottom. With the query sorted newest first, the latest
        // message sits at the bottom, as in a chat.
        llm.setReverseLayout(true);
        mRecyclerView.setLayoutManager(llm);

        myAdapter = new MessageAdapter(this) {
            @Override
            public void onItemClick(Message object) {
                // Click Event
            }

            @Override
            public void onLoading() {
                // Calling super first keeps the adapter's own loading handling, and the spinner
                // then follows each load.
                super.onLoading();
                swipe_refresh.setRefreshing(true);
            }

            @Override
            public void onLoaded(List objects, Exception e) {
                super.onLoaded(objects, e);
                swipe_refresh.setRefreshing(false);
            }
        };

        myAdapter.setQuery(new ParseQueryAdapter.QueryFactory<Message>() {
            @Override
            public ParseQuery<Message> create() {
                ParseQuery<Message> querySend = ParseQuery.getQuery(Message.class);
                ParseQuery<Message> queryReceive = ParseQuery.getQuery(Message.class);
                List<ParseQuery<Message>> queries = new ArrayList<ParseQuery<Message>>();
                // For current user id "A" and other user id "B", one query matches inboxID "BA"
                // and the other matches "AB". ORing them gathers messages filed under either
                // ordering.
                queryReceive.whereEqualTo("inboxID", user.getObjectId() + User.getCurrentUser().getObjectId());
                querySend.whereEqualTo("inboxID", User.getCurrentUser().getObjectId() + user.getObjectId());
                queries.add(querySend);
                queries.add(queryReceive);
                ParseQuery<Message> query = ParseQuery.or(queries);
                // Loads each message's sender object along with it, so rows can read sender fields
                // without a separate fetch.
                query.include("sender");
                query.orderByDescending("createdAt");
                return query;
            }
        });
        mRecyclerView.setAdapter(myAdapter);
        swipe_refresh.setOnRefreshListener(new SwipeRefreshLayoutBottom.OnRefreshListener() {
            @Override
            public void onRefresh() {
                myAdapter.refresh();
            }
        });

        reply_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Empty input is ignored, so no blank message is sent.
                if(msg_input.getText().length() != 0){
                    if(conversation == null) {
                        user.getConversation(new FindCallback<Conversation>() {
                            @Override
                            public void done(List<Conversation> objects, ParseException e) {
                                if(e == null){
                                    // The first conversation returned is stored in the field, so
                                    // later replies skip this lookup.
                                    conversation = objects.get(0);
                                    sendConversation();
                                }else{
                                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }else{
                        sendConversation();
                    }
                }
            }
        });
    }

    /**
     * Reads the input text when called and needs conversation to be non-null. On success it clears
     * the box and refreshes the list so the new message appears. On failure the text stays in the
     * box for another try.
     */
    private void sendConversation(){
        conversation.sendMessage(msg_input.getText().toString(), new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if(e == null){
                    msg_input.setText("");
                    myAdapter.refresh();
                }else{
                    Toast.makeText(getApplicationContext(), e.toString(), Toast.LENGTH_LONG).show();
                }
            }
        });
    }
}
