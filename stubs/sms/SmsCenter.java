/*
 * Registers a handler for "sms" connection addresses with MicroEmulator, and each open gives a
 * send-only connection. The address must hold a number or the open fails. Its send records each
 * message in the shared sent list as "NUMBER: TEXT" and prints it; a binary message is recorded
 * only by its byte count.
 */
package sms;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.microedition.io.Connection;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

/**
 * Stand-in for the phone's SMS sending (JSR-120), which MicroEmulator lacks: microemu-jsr-120 has
 * the javax.wireless.messaging interfaces, but its "sms" connection opens to null. Enabled with
 * {@code --impl sms.SmsCenter} on MicroEmulator's command line, it serves
 * {@code Connector.open("sms://NUMBER[:PORT]")}: a sent message is printed ("[sms] ...") and kept
 * in {@link #sent}. Nothing goes to a network, nothing is charged and nothing is credited.
 */
public final class SmsCenter implements ImplementationInitialization {
    /** Every message sent, as "NUMBER: TEXT", oldest first. */
    public static final List<String> sent = Collections.synchronizedList(new ArrayList<String>());

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", new ConnectorAdapter() {
            public Connection open(String name, int mode, boolean timeouts) throws IOException {
                return new SmsConnection(name);
            }
        });
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
    }

    /** The number of an address "sms://NUMBER[:PORT]" (a leading + allowed), or null if it has none. */
    static String number(String address) {
        if (address == null || !address.startsWith("sms://")) {
            return null;
        }
        String rest = address.substring(6);
        int colon = rest.indexOf(':');
        String number = colon < 0 ? rest : rest.substring(0, colon);
        return number.matches("\\+?[0-9]+") ? number : null;
    }

    /** A client connection: it sends only. */
    static final class SmsConnection implements MessageConnection {
        private final String address;
        private boolean closed;

        SmsConnection(String address) throws IOException {
            if (number(address) == null) {
                throw new IOException("no number in " + address);
            }
            this.address = address;
        }

        public Message newMessage(String type) {
            return newMessage(type, address);
        }

        public Message newMessage(String type, String to) {
            if (TEXT_MESSAGE.equals(type)) {
                return new Text(to);
            }
            if (BINARY_MESSAGE.equals(type)) {
                return new Binary(to);
            }
            throw new IllegalArgumentException("message type " + type);
        }

        public int numberOfSegments(Message message) {
            int length = message instanceof TextMessage && ((TextMessage) message).getPayloadText() != null
                    ? ((TextMessage) message).getPayloadText().length() : 0;
            // Counts the characters as 7-bit text: up to 160 fit in one segment, and longer text
            // takes 153 per part, so 161 characters give (161+152)/153 = 2. Any binary message
            // gives 1, unlike JSR-120, which also counts the bytes of a binary payload and the
            // limits of UCS-2 text.
            return length <= 160 ? 1 : (length + 152) / 153;
        }

        public Message receive() throws IOException {
            throw new IOException("a client connection does not receive");
        }

        public void send(Message message) throws IOException {
            if (closed) {
                throw new IOException("connection closed");
            }
            if (message == null) {
                throw new NullPointerException("message");
            }
            String number = number(message.getAddress());
            if (number == null) {
                throw new IllegalArgumentException("address " + message.getAddress());
            }
            String text;
            if (message instanceof TextMessage) {
                text = ((TextMessage) message).getPayloadText();
            } else {
                byte[] data = ((BinaryMessage) message).getPayloadData();
                text = (data == null ? 0 : data.length) + " bytes";
            }
            sent.add(number + ": " + text);
            System.out.println("[sms] sent to " + number + ": " + text);
        }

        public void setMessageListener(MessageListener listener) throws IOException {
            throw new IOException("a client connection does not receive");
        }

        public void close() {
            closed = true;
        }
    }

    private static class Base implements Message {
        private String address;

        Base(String address) {
            this.address = address;
        }

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return null;
        }
    }

    private static final class Text extends Base implements TextMessage {
        private String text;

        Text(String address) {
            super(address);
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }

    private static final class Binary extends Base implements BinaryMessage {
        private byte[] data;

        Binary(String address) {
            super(address);
        }

        public byte[] getPayloadData() {
            return data;
        }

        public void setPayloadData(byte[] data) {
            this.data = data;
        }
    }
}
