package org.microemu.cldc.sms;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

/**
 * Stand-in for the phone's SMS service, which MicroEmulator opens for "sms://" addresses: sending
 * prints the message on standard output instead of handing it to a network.
 */
public class Connection implements ClosedConnection, MessageConnection {
    private String address;

    public javax.microedition.io.Connection open(String name) {
        address = name.substring(name.indexOf("://") + 3);
        if (address.length() == 0) {
            throw new IllegalArgumentException("no number in " + name);
        }
        return this;
    }

    /**
     * Type ignored: always text, unlike JSR 120, which supports binary.
     */
    public Message newMessage(String type) {
        return new Text();
    }

    public void send(Message message) {
        System.out.println("SMS to " + address + ": " + ((Text) message).text);
    }

    public void close() {
    }

    private static final class Text implements TextMessage {
        String text;

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
