package com.bravivo.Objects;

import com.parse.ParseClassName;
import com.parse.ParseObject;

/**
 * One chat message from "sender" to "receiver". "inboxID" is the two users' objectIds joined,
 * sender first, which is how a chat finds its messages.
 */
@ParseClassName("Messages")
public class Message extends ParseObject {

    public String getMessage() {
        return getString("message");
    }

    public void setMessage(String message) {
        put("message", message);
    }

    public User getSender() {
        return (User) getParseObject("sender");
    }

    public void setSender(User sender) {
        put("sender", sender);
    }

    public void setReceiver(User receiver) {
        put("receiver", receiver);
    }

    public void setInboxID(String inboxID) {
        put("inboxID", inboxID);
    }
}
