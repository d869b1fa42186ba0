/*
 * Sends one text message on a worker thread and records the outcome in result. startSending
 * refuses to start while a send is in progress, and sending is cleared on every exit path of run.
 * After a successful send, the configured message count is increased by a value read from the game
 * data table.
 */
import java.io.IOException;
import java.io.InterruptedIOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable {
    private GameEngine owner;
    private Thread worker;
    private MessageConnection connection;
    String address;
    public String text = "";
    public boolean sending;
    int result = 0;

    /**
     * Returns 0 when a worker is started, or 10 when a send is already running; that 10 is the
     * value the caller receives.
     */
    final int startSending(GameEngine canvas) {
        owner = canvas;
        if (!sending) {
            result = 0;
            sending = true;
            worker = new Thread(this);
            worker.start();
        } else {
            result = 10;
        }
        return result;
    }

    public final void run() {
        try {
            // An open failure sets result to 1 through 4, clears sending and returns, so nothing
            // is closed.
            connection = (MessageConnection) Connector.open(address);
        } catch (ConnectionNotFoundException e) {
            result = 3;
            sending = false;
            return;
        } catch (IllegalArgumentException e) {
            result = 1;
            sending = false;
            return;
        } catch (IOException e) {
            result = 2;
            sending = false;
            return;
        } catch (SecurityException e) {
            result = 4;
            sending = false;
            return;
        }
        try {
            GameData data = owner.gameData;
            data.smsMessage = (TextMessage) connection.newMessage("text");
            data.smsMessage.setPayloadText(data.config.loadProperties());
            connection.send(data.smsMessage);
            // Counted only when send returned without throwing.
            data.config.messageCount += data.bytes[data.offsets[0] + 52];
        } catch (IllegalArgumentException e) {
            result = 5;
        } catch (InterruptedIOException e) {
            result = 6;
        } catch (NullPointerException e) {
            result = 7;
        } catch (SecurityException e) {
            result = 8;
        } catch (IOException e) {
            result = 9;
        }
        try {
            connection.close();
        } catch (Exception e) {
            // A close failure overwrites any earlier result with 11.
            result = 11;
        }
        connection = null;
        sending = false;
    }
}
