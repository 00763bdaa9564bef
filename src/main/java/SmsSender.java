/*
 * Sends and receives SMS for the game on a background thread, driven by the volatile state field:
 * 0 is idle, 1 a queued send, 2 sent, -1 a failed send and 5 reading a message. queueMessage fills
 * in the address and text only while idle, and run picks them up. The listener callback only
 * counts arrivals, and run reads them one at a time when idle. Results are written to the game's
 * smsForm, and a multi-part incoming text is joined until a part ends in '~', after which an
 * UPDATED reply is queued.
 */
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.PushRegistry;
import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

public final class SmsSender implements Runnable, MessageListener {
    SizzlingCars game;
    String receivedText = "";
    private String payloadText = "";
    volatile byte state = 0;
    private String destAddress = "";
    private String messageText = "";
    String[] listings;
    Message message;
    Thread thread;
    private int retryCount = 0;
    private boolean busy;
    private volatile int incoming;              // messages arrived and not read yet
    MessageConnection connection;

    /**
     * Opens a server connection on the game's SMS port, registers this object as its listener and
     * starts a worker thread; each new instance opens its own connection and thread.
     */
    public SmsSender(SizzlingCars game) {
        this.game = game;
        String uri = "sms://:" + game.smsPort;
        // open a generic MessageConnection for listening
        if (connection == null) {
            try {
                connection = (MessageConnection) Connector.open(uri);
                connection.setMessageListener(this);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        // Lists push-registered connections that have input waiting, for logging only.
        listings = PushRegistry.listConnections(true);
        for (int j = 0; j < listings.length; j++) {
            System.out.println("connection   " + listings[j]);
        }

        if (listings == null || listings.length == 0)
            System.out.println("Waiting for SMS");
        if (thread == null) {
            thread = new Thread(this);
            thread.start();
        }
    }

    /**
     * Called by the platform when a message arrives. It only counts the message, because reading
     * happens on the worker thread; it is synchronized with the decrement in run.
     */
    public final synchronized void notifyIncomingMessage(MessageConnection connection) {
        incoming++;
    }

    /**
     * A message queued while another is in progress (state not 0) is dropped without notice.
     */
    public final void queueMessage(String address, String message) {
        // accept the message only when idle
        if (state == 0) {
            destAddress = address;
            messageText = message;
            state = 1;
        }
    }

    public final void run() {
        Thread current = Thread.currentThread();

        // while the thread is alive, process the SMS state
        while (current == thread) {
            if (state == 1) {
                if (!busy) {
                    // send the queued message
                    busy = true;

                    // A successful send moves to state 2. A failure ends in state -1 with the
                    // counter reset, and either way the next pass reports the result on smsForm.
                    boolean res = sendMessage();
                    System.out.println("sent " + res);
                    if (res) {
                        state = 2;
                        busy = false;
                    } else if (retryCount < 0) {
                        retryCount++;
                        state = 1;
                        busy = false;
                    } else {
                        state = -1;
                        retryCount = 0;
                        busy = false;
                    }

                }
                pause(1000);
            } else if (state == 2) {
                game.smsForm.deleteAll();
                game.smsForm.append("Message Sent");
                System.out.println("Messge sent");
                state = 0;
                retryCount = 0;
                // pause(0) means a one second wait.
                pause(0);
            } else if (state == -1) {
                game.smsForm.deleteAll();
                game.smsForm
                        .append("message sending failure. game can not be started or you can start with the default profile.");
                System.out
                        .println("message sending failure. game can not be started or you can start with the default profile.");
                state = 0;
                retryCount = 0;
                pause(0);
            } else if (state == 5) {
                if (receiveMessage()) {

                    receivedText = receivedText + payloadText;
                    // a trailing '~' marks the final part of the message
                    if (payloadText.length() > 0
                            && payloadText.charAt(payloadText.length() - 1) == '~') {
                        game.smsForm.deleteAll();
                        game.smsForm.append("Final Message Recd: "
                                + receivedText);
                        System.out.println(receivedText);
                        receivedText = "";
                        // state is reset to 0 before queueing, because queueMessage accepts only
                        // while idle; this lets the UPDATED reply to game.phoneNumber be queued.
                        state = 0;
                        queueMessage(game.phoneNumber, "UPDATED");
                    } else {
                        state = 0;
                        pause(0);
                    }
                } else {
                    state = 0;
                    pause(0);
                }
            } else if (state == 0 && incoming > 0) {
                // read an arrived message once no send is queued or shown
                synchronized (this) {
                    incoming--;
                }
                state = 5;
            }
        }
    }

    /**
     * Blocks on receive for the next message. Text payloads are taken as they are, and binary
     * payloads become two lowercase hex digits per byte followed by a space, so bytes 10 and 255
     * give "0a ff ". Returns false on IOException or a null message.
     */
    public final boolean receiveMessage() {
        // read the incoming message

        boolean status = false;
        try {
            message = connection.receive();
            if (message != null) {
                if (message instanceof TextMessage) {
                    payloadText = ((TextMessage) message).getPayloadText();
                } else {
                    StringBuffer sb = new StringBuffer();
                    byte[] data = ((BinaryMessage) message).getPayloadData();
                    int b;
                    for (int i = 0; i < data.length; i++) {
                        b = data[i] & 0xFF;
                        if (b < 0x10)
                            sb.append("0");
                        sb.append(Integer.toHexString(b));
                        sb.append(' ');
                    }
                    payloadText = sb.toString();
                }

                // report status to console
                status = true;
                System.out.println("MSG readed: " + payloadText);
            }
        } catch (IOException e) {
            status = false;
            System.out.println("Can not be readed");
        }
        return status;
    }

    // pause for a specified time
    public final void pause(int time) {
        try {
            synchronized (this) {
                if (time == 0)
                    wait(1000);
                else
                    wait(time);
            }
        } catch (Exception ex) {
        }
    }

    public final boolean sendMessage() {
        boolean status;
        String destination;

        //  establish the outgoing text message

        if (destAddress.startsWith("sms://")) {
            destination = destAddress;
        } else {
            destination = "sms://" + destAddress;
        }

        MessageConnection mc = null;

        try {
            // open the message connection
            mc = (MessageConnection) Connector.open(destination);

            // create a text message for sending
            TextMessage tmsg = (TextMessage) mc.newMessage("text");
            tmsg.setAddress(destination);
            tmsg.setPayloadText(messageText);

            mc.send(tmsg);
            status = true;
            // Registers the listener on the server connection again after each successful send.
            if (connection != null)
                connection.setMessageListener(this);
        } catch (Throwable t) {
            status = false;
            System.out.println("Send caught: ");
            t.printStackTrace();
        }

        // The client connection is closed whether or not the send succeeded.
        if (mc != null) {
            // close the message connection
            try {
                mc.close();
            } catch (IOException ioe) {
                System.out.println("Closing connection caught: ");
                ioe.printStackTrace();
            }
        }

        return status;
    }
}
