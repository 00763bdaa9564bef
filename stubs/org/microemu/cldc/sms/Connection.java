package org.microemu.cldc.sms;

import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.Date;
import java.util.Hashtable;
import java.util.Vector;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.cldc.ClosedConnection;

// STAND-IN for the SMS network, which can't be had: MicroEmulator opens "sms://..." with this class.
// "sms://:port" listens on a port of this phone; "sms://number" and "sms://number:port" send.
// Every message sent is printed on the console ("SMS to number: text") and kept in sent; one sent
// to a number with a port is delivered to the connection listening on that port, whose listener is told.
// An address with no number is refused with an IOException, as a network would.
public class Connection implements MessageConnection, ClosedConnection {

    public static final Vector sent = new Vector();
    static final Hashtable listening = new Hashtable();

    String address;
    String port;
    MessageListener listener;
    final Vector inbox = new Vector();

    public javax.microedition.io.Connection open(String name) throws IOException {
        address = name;
        String rest = name.substring("sms://".length());
        int colon = rest.indexOf(':');
        if (colon == 0) {
            port = rest.substring(1);
            listening.put(port, this);
        }
        return this;
    }

    public Message newMessage(String type) {
        return newMessage(type, port == null ? address : null);
    }

    public Message newMessage(String type, String to) {
        Text message = new Text();
        message.setAddress(to);
        return message;
    }

    public int numberOfSegments(Message message) {
        return 1;
    }

    public void send(Message message) throws IOException, InterruptedIOException {
        String to = message.getAddress() == null ? "" : message.getAddress();
        String rest = to.startsWith("sms://") ? to.substring("sms://".length()) : to;
        int colon = rest.indexOf(':');
        String number = colon == -1 ? rest : rest.substring(0, colon);
        if (number.length() == 0)
            throw new IOException("no number to send to: " + to);
        String text = ((TextMessage) message).getPayloadText();
        sent.addElement(number + ": " + text);
        System.out.println("SMS to " + number + ": " + text);
        Connection receiver = colon == -1 ? null : (Connection) listening.get(rest.substring(colon + 1));
        if (receiver != null) {
            Text delivered = new Text();
            delivered.setAddress("sms://" + number);
            delivered.setPayloadText(text);
            synchronized (receiver.inbox) {
                receiver.inbox.addElement(delivered);
                receiver.inbox.notifyAll();
            }
            if (receiver.listener != null)
                receiver.listener.notifyIncomingMessage(receiver);
        }
    }

    // the next message that arrived on this connection's port, waiting for one
    public Message receive() throws IOException, InterruptedIOException {
        synchronized (inbox) {
            while (inbox.isEmpty()) {
                try {
                    inbox.wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException();
                }
            }
            Message message = (Message) inbox.firstElement();
            inbox.removeElementAt(0);
            return message;
        }
    }

    public void setMessageListener(MessageListener listener) throws IOException {
        this.listener = listener;
    }

    public void close() throws IOException {
        if (port != null && listening.get(port) == this)
            listening.remove(port);
    }

    static class Text implements TextMessage {
        String address;
        String text;
        Date timestamp = new Date();

        public String getAddress() {
            return address;
        }

        public void setAddress(String address) {
            this.address = address;
        }

        public Date getTimestamp() {
            return timestamp;
        }

        public String getPayloadText() {
            return text;
        }

        public void setPayloadText(String text) {
            this.text = text;
        }
    }
}
