package javax.wireless.messaging;

import java.io.IOException;

import javax.microedition.io.Connection;

/**
 * Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a connection that
 * sends messages.
 */
public interface MessageConnection extends Connection {

    /** Type of a text message. */
    String TEXT_MESSAGE = "text";

    /** Creates an empty message of the type. */
    Message newMessage(String type);

    /** Sends the message. */
    void send(Message msg) throws IOException;
}
