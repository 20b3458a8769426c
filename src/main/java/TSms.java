import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/*
 * Sends the text of an SMS link on a thread of its own and reports the result to the MIDlet.
 */

public class TSms implements Runnable {

    /** The MIDlet that gets the result. */
    private TBookMIDlet midlet;

    /** Link data being sent: the number, a space, then the text. */
    private String data;

    /** Creates the sender for the MIDlet. */
    public TSms(TBookMIDlet midlet) {
        this.midlet = midlet;
    }

    /** Sends the link data "number text" without making the page wait. */
    public void sendSms(String data) {
        this.data = data;
        new Thread(this).start();
    }

    /** Sends the message, then passes 1 (sent) or 0 (failed) to the MIDlet. */
    public void run() {
        int result = 0;
        MessageConnection conn = null;
        try {
            int space = data.indexOf(' ');
            conn = (MessageConnection)Connector.open("sms://" + data.substring(0, space));
            TextMessage message = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(data.substring(space + 1));
            conn.send(message);
            result = 1;
        } catch (Exception ignore) {
        }
        try {
            if (conn != null) {
                conn.close();
            }
        } catch (Exception ignore) {
        }
        midlet.update(result);
    }
}
