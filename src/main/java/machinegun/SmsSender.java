/*
 * Sends one text message to an sms: address on a new thread, so the caller never waits on the
 * network. The caller starts it with send() and then polls getStatus() from its own loop; the
 * status field is the only state the two threads share.
 */
package machinegun;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * Sends one text message on its own thread. getStatus() is 0 while sending, then 1 for sent or -1
 * for failed.
 */
public final class SmsSender implements Runnable {
    private String address;
    private String text;
    /**
     * Declared volatile so that the value the sending thread writes is seen by the polling thread
     * without a lock.
     */
    private volatile int status;

    public SmsSender(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public final void send() {
        // Reset before the thread starts, so a retry on the same sender reads as in progress and
        // not as the last result.
        this.status = 0;
        new Thread(this).start();
    }

    public final int getStatus() {
        return this.status;
    }

    public final void run() {
        MessageConnection connection = null;
        try {
            connection = (MessageConnection) Connector.open("sms://" + this.address);
            TextMessage message = (TextMessage) connection.newMessage(MessageConnection.TEXT_MESSAGE);
            message.setPayloadText(this.text);
            connection.send(message);
            this.status = 1;
        } catch (Exception ex) {
            ex.printStackTrace();
            this.status = -1;
        } finally {
            // Closing is best effort: a failure here is ignored and leaves the status already set.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (Exception ex) {
            }
        }
    }
}
