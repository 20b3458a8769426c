package javax.wireless.messaging;

/** Stand-in for the Wireless Messaging API (JSR 120), which no registry serves: a text message. */
public interface TextMessage extends Message {

    /** Sets the text to send. */
    void setPayloadText(String data);

    /** Returns the text to send. */
    String getPayloadText();
}
