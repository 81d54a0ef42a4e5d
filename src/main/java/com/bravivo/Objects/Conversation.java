/*
 * Models a chat thread between two users, holding the latest message text, both participants and a
 * separate unread counter for each side. Which participant or counter a method uses depends on
 * whether the current user is the stored sender, so getOther, getUnread and incUnread answer
 * differently on each participant's device. create starts a thread from the current user.
 * sendMessage updates the thread and saves a Message through a chain of background saves.
 */
package com.bravivo.Objects;

import com.parse.ParseACL;
import com.parse.ParseClassName;
import com.parse.ParseException;
import com.parse.ParseObject;
import com.parse.SaveCallback;

@ParseClassName("Conversations")
public class Conversation extends ParseObject {

    public String getMessage() {
        return getString("lastMessage");
    }

    public void setMessage(String message) {
        put("lastMessage", message);
    }

    public User getReceiver() {
        return (User) getParseObject("receiver");
    }

    /**
     * The receiver's id is also stored as a plain string beside the pointer, so this setter writes
     * both fields together; setSender does the same for the sender.
     */
    public void setReceiver(User receiver) {
        put("receiver", receiver);
        put("receiverId", receiver.getObjectId());
    }

    public User getSender() {
        return (User) getParseObject("sender");
    }

    public void setSender(User sender) {
        put("sender", sender);
        put("senderId", sender.getObjectId());
    }

    public String getInboxID() {
        return getString("inboxID");
    }

    public void setInboxID(String inboxID) {
        put("inboxID", inboxID);
    }

    public User getOther(){
        return getSender().getObjectId().equals(User.getCurrentUser().getObjectId())?
                getReceiver() : getSender();
    }

    /**
     * Each side reads its own counter: if the current user is the sender it gets senderUnread,
     * otherwise receiverUnread.
     */
    public int getUnread(){
        return getInt(getSender().getObjectId().equals(User.getCurrentUser().getObjectId())?
                "senderUnread" : "receiverUnread");
    }

    /**
     * Raises the other side's counter, so a message sent by the thread's sender adds one to
     * receiverUnread and leaves the sender's count unchanged.
     */
    public void incUnread(){
        increment(getSender().getObjectId().equals(User.getCurrentUser().getObjectId())?
                "receiverUnread" : "senderUnread");
    }

    public static Conversation create(User user) {
        Conversation item = new Conversation();
        // The inbox id joins the current user's id and then the other user's id; for example,
        // "abc" and "xyz" give "abcxyz".
        item.setInboxID(User.getCurrentUser().getObjectId() + user.getObjectId());
        item.setMessage("");
        item.setSender(User.getCurrentUser());
        item.setReceiver(user);
        // The creator owns the thread, and the other participant is also granted read and write,
        // so both sides can update the last message and the unread counters.
        ParseACL acl = new ParseACL(User.getCurrentUser());
        acl.setReadAccess(user, true);
        acl.setWriteAccess(user, true);
        item.setACL(acl);
        return item;
    }

    public Message sendMessage(final String text, final SaveCallback cb){
        final User from = User.getCurrentUser();
        final User to = getOther();
        final Message message = new Message();
        message.setSender(from);
        message.setReceiver(to);
        message.setMessage(text);
        // Built from this message's sender id and then its receiver id, which always puts the
        // current user first.
        message.setInboxID(from.getObjectId() + to.getObjectId());
        ParseACL acl = new ParseACL(User.getCurrentUser());
        acl.setReadAccess(to, true);
        acl.setWriteAccess(to, true);
        message.setACL(acl);
        setMessage(text);
        incUnread();
        // The thread is saved first, and the message is saved only afterwards. If getInboxUsers
        // does not yet contain the recipient, the recipient's id is added uniquely under
        // INBOX_USER and the user is saved in between. The first error stops the chain and goes to
        // cb; otherwise cb gets the result of the message save.
        saveInBackground(new SaveCallback() {
            @Override
            public void done(ParseException e) {
                if (e != null){
                    cb.done(e);
                } else if (from.getInboxUsers().contains(to.getObjectId())){
                    message.saveInBackground(cb);
                } else {
                    from.addUnique("INBOX_USER", to.getObjectId());
                    from.saveInBackground(new SaveCallback() {
                        @Override
                        public void done(ParseException e) {
                            if (e==null){
                                message.saveInBackground(cb);
                            } else {
                                cb.done(e);
                            }
                        }
                    });
                }
            }
        });
        // The message is returned at once, before any save has finished, so it may not have an
        // object id yet.
        return message;
    }
}
