package org.microemu.cldc.sms;

import java.io.IOException;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

/**
 * Stand-in for the SMS network, a device service: the emulator's Connector finds this class for
 * "sms://number" addresses, and sending prints the number and the text.
 */
public class Connection implements ConnectionImplementation, MessageConnection {

    /** Number that the messages go to. */
    private String number;

    /** Opens a connection to the number in "sms://number"; anything but digits after a + fails. */
    public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts)
            throws IOException {
        String address = name.substring(name.indexOf("://") + 3);
        int start = address.startsWith("+") ? 1 : 0;
        if (address.length() <= start) {
            throw new IllegalArgumentException("no number in " + name);
        }
        for (int i = start; i < address.length(); i++) {
            if (!Character.isDigit(address.charAt(i))) {
                throw new IllegalArgumentException("not a number: " + address);
            }
        }
        Connection connection = new Connection();
        connection.number = address;
        return connection;
    }

    /** Creates an empty text message. */
    public Message newMessage(String type) {
        if (!TEXT_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("unknown message type " + type);
        }
        return new Text();
    }

    /** Sends the message: prints the number and the text. */
    public void send(Message msg) throws IOException {
        System.out.println("SMS to " + number + ": " + ((TextMessage) msg).getPayloadText());
    }

    /** Nothing to close. */
    public void close() {
    }

    /** A text message. */
    private static class Text implements TextMessage {

        /** The text. */
        private String text;

        /** Sets the text. */
        public void setPayloadText(String data) {
            text = data;
        }

        /** Returns the text. */
        public String getPayloadText() {
            return text;
        }
    }
}
