/*
 * Robolectric tests of chat and the inbox against the local server. Each test signs up fresh
 * users, so rows from earlier runs do not match. The chat helper opens ChatActivity with the
 * partner wrapped in a ParseProxyObject, and send types, taps and waits for the message row to
 * appear. The tests then check the Conversation row the two users share, the Message rows under
 * the inbox ID, the current user's inbox list, and what the other side sees after logging in as
 * that user. Rows on screen are found by their text through Helpers.
 */
package com.bravivo;

import android.content.Intent;
import android.os.Looper;
import android.support.library21.custom.SwipeRefreshLayoutBottom;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;

import com.bravivo.Objects.Conversation;
import com.bravivo.Objects.Message;
import com.bravivo.Objects.ParseProxyObject;
import com.bravivo.Objects.User;
import com.parse.ParseQuery;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.List;

import static com.bravivo.Helpers.await;
import static com.bravivo.Helpers.logIn;
import static com.bravivo.Helpers.row;
import static com.bravivo.Helpers.signUp;
import static com.bravivo.Helpers.texts;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat and inbox between users that the tests make, against the local server.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageTest {

    /** Opens the chat with the user as the server gives it, as a trip or a page does. */
    private static ChatActivity chat(User with) throws Exception {
        // The partner is fetched anew from the server by objectId before being wrapped in the
        // extra.
        Intent intent = new Intent().putExtra("user", new ParseProxyObject(User.getQuery().get(with.getObjectId())));
        return Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
    }

    /** Sends the text and waits until the chat shows it on the sender's side. */
    private static void send(ChatActivity chat, String text) throws Exception {
        EditText input = chat.findViewById(R.id.msg_input);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        input.setText(text);
        chat.findViewById(R.id.reply_btn).performClick();
        // A cleared input plus a row in msg_content2 means the chat took the message and shows it
        // on the sender's side. That row's container2 must also be visible.
        await(() -> input.length() == 0 && row(list, R.id.msg_content2, text) != null);
        assertEquals(View.VISIBLE, row(list, R.id.msg_content2, text).findViewById(R.id.container2).getVisibility());
    }

    private static Conversation conversation(User a, User b) throws Exception {
        // The two objectIds may be joined in either order, so both orders are queried. Null comes
        // back unless exactly one row matches, so a second conversation would also give null.
        List<Conversation> found = ParseQuery.getQuery(Conversation.class)
                .whereContainedIn("inboxID", Arrays.asList(a.getObjectId() + b.getObjectId(), b.getObjectId() + a.getObjectId())).find();
        return found.size() == 1 ? found.get(0) : null;
    }

    @Test
    public void chatCreatesOneConversationAndBothSidesWriteInIt() throws Exception {
        User other = signUp("對方");
        User me = signUp("自己");
        ChatActivity mine = chat(other);
        assertEquals("對方", Helpers.text(mine.findViewById(android.R.id.content), R.id.chat_name));
        send(mine, "hello");
        Conversation conversation = conversation(me, other);
        assertEquals(me.getObjectId() + other.getObjectId(), conversation.getInboxID());
        assertEquals(me.getObjectId(), conversation.getString("senderId"));
        assertEquals(other.getObjectId(), conversation.getString("receiverId"));
        assertEquals("hello", conversation.getMessage());
        // One message so far gives a receiverUnread count of one.
        assertEquals(1, conversation.getInt("receiverUnread"));

        send(mine, "again");
        // A tap with the input already empty. After the sleep and idle, the checks below still
        // expect two messages and a receiverUnread of two.
        mine.findViewById(R.id.reply_btn).performClick();
        Thread.sleep(500);
        shadowOf(Looper.getMainLooper()).idle();
        conversation = conversation(me, other);
        assertEquals("again", conversation.getMessage());
        assertEquals(2, conversation.getInt("receiverUnread"));
        // fetch reloads the user from the server so that getInboxUsers reflects the saved list.
        me.fetch();
        assertEquals(Arrays.asList(other.getObjectId()), me.getInboxUsers());
        // The messages are stored under the sender's objectId followed by the receiver's, the same
        // order as the conversation's inboxID.
        ParseQuery<Message> messages = ParseQuery.getQuery(Message.class).whereEqualTo("inboxID", me.getObjectId() + other.getObjectId());
        assertEquals(2, messages.count());

        // As the other user, the earlier messages appear in msg_content1 rows. The reply then
        // updates the same conversation, with senderUnread counted for the first user.
        logIn(other);
        ChatActivity theirs = chat(me);
        RecyclerView list = theirs.findViewById(R.id.chat_recycler);
        await(() -> row(list, R.id.msg_content1, "hello") != null && row(list, R.id.msg_content1, "again") != null);
        assertEquals(View.VISIBLE, row(list, R.id.msg_content1, "hello").findViewById(R.id.container1).getVisibility());
        send(theirs, "hi");
        conversation = conversation(me, other);
        assertEquals("hi", conversation.getMessage());
        assertEquals(1, conversation.getInt("senderUnread"));
    }

    @Test
    public void pullingTheChatUpPastItsEndReloadsIt() throws Exception {
        User other = signUp("遲到");
        User me = signUp("等待");
        ChatActivity chat = chat(other);
        send(chat, "first");
        // A message saved straight to the server, not through the chat, so only a reload can show
        // it.
        Message late = new Message();
        late.setSender(me);
        late.setReceiver(other);
        late.setMessage("late");
        late.setInboxID(me.getObjectId() + other.getObjectId());
        late.save();
        SwipeRefreshLayoutBottom swipe = chat.findViewById(R.id.swipe_refresh);
        // An upward drag of 390 pixels, starting near the bottom of the layout.
        Helpers.drag(swipe, swipe.getHeight() - 10, swipe.getHeight() - 400);
        RecyclerView list = chat.findViewById(R.id.chat_recycler);
        await(() -> row(list, R.id.msg_content2, "late") != null);
    }

    @Test
    public void inboxListsConversationsNewestFirstAndOpensTheChat() throws Exception {
        User me = signUp("收件人");
        User earlier = signUp("舊朋友");
        // Each friend is the current user when its conversation with me is created and saved. The
        // second is saved later, so it should be listed first.
        Conversation.create(me).save();
        signUp("新朋友");
        Conversation.create(me).save();
        logIn(me);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The inbox button is in the My Trip tab's action bar, so that tab is opened first.
        activity.findViewById(R.id.my_trip_tab_btn).performClick();
        await(() -> activity.findViewById(R.id.inbox_btn) != null);
        activity.findViewById(R.id.inbox_btn).performClick();
        await(() -> activity.findViewById(R.id.inbox_recycler) != null);
        RecyclerView list = activity.findViewById(R.id.inbox_recycler);
        await(() -> texts(list, R.id.chat_user_name).equals(Arrays.asList("新朋友", "舊朋友")));

        // The second row is the earlier friend. Tapping it starts ChatActivity with that user in
        // the "user" extra.
        list.getChildAt(1).performClick();
        Intent chat = shadowOf(activity).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(earlier.getObjectId(), ((ParseProxyObject) chat.getSerializableExtra("user")).getObjectId());
    }
}
