/*
 * Tests the Share entry of the main menu and the SMS traffic around it. share selects Share, waits
 * for the number form, types a number and sends OK, then expects the menu at once; the outcome
 * shows up later as text in smsForm and as entries in the Connection's static sent vector. The
 * last test also plays the network, sending a reply in parts to the game's listening port.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.StringItem;

import org.junit.Before;
import org.junit.Test;

public class ShareTest {
    SizzlingCars game;

    @Before
    public void start() throws Exception {
        game = Phone.startClean();
        Phone.toMainMenu(true);
        // sent is static and outlives each test, so it is emptied here so every test sees only the
        // messages it caused.
        org.microemu.cldc.sms.Connection.sent.removeAllElements();
    }

    String smsForm() {
        // Gives an empty string while the form has no items yet, so the polling predicates can
        // call equals or startsWith before any result appears.
        return game.smsForm.size() == 0 ? "" : ((StringItem) game.smsForm.get(0)).getText();
    }

    void share(String number) throws InterruptedException {
        Phone.select("Share");
        Phone.waitFor("the number form", 5000, () -> Phone.current() == game.numberForm);
        assertEquals("Mobile Number", game.numberForm.getTitle());
        game.numberField.setString(number);
        // Invokes the handler directly, as if OK had been pressed on the form.
        game.commandAction(game.okCommand, game.numberForm);
        Phone.menuShows("MENU");
    }

    @Test
    public void shareSendsTheShareUrlToTheTypedNumber() throws Exception {
        share("5551234");
        Phone.waitFor("Message Sent", 5000, () -> smsForm().equals("Message Sent"));
        String message = (String) org.microemu.cldc.sms.Connection.sent.elementAt(0);
        // Entries in sent have the form "number: text", so the typed number must lead the message.
        assertTrue(message, message.startsWith("5551234: Play the thrilling game Sizzling Cars"));
        assertTrue(message, message.endsWith("Log on to http://games.example/sizzlingcar"));
    }

    @Test
    public void shareWithNoNumberFails() throws Exception {
        share("");
        Phone.waitFor("the failure", 5000, () -> smsForm().startsWith("message sending failure"));
        // The connection throws an IOException for an address with no number before adding
        // anything to sent, so the count stays 0.
        assertEquals(0, org.microemu.cldc.sms.Connection.sent.size());
    }

    @Test
    public void cancelGoesBackToTheMainMenu() throws Exception {
        Phone.select("Share");
        Phone.waitFor("the number form", 5000, () -> Phone.current() == game.numberForm);
        game.commandAction(game.cancelCommand, game.numberForm);
        Phone.menuShows("MENU");
        // 1 is the screen state the main menu has, as StartTest also asserts.
        assertEquals(1, game.screenState);
        assertEquals(null, game.smsSender);
    }

    @Test
    public void aMessageInPartsEndingWithTildeIsReceivedAndAnswered() throws Exception {
        share("5550001");
        Phone.waitFor("Message Sent", 5000, () -> smsForm().equals("Message Sent"));
        // a network delivers some seconds later, once the idle loop has been running a while
        Thread.sleep(3000);
        org.microemu.cldc.sms.Connection network = new org.microemu.cldc.sms.Connection();
        // Opened with a number and a port, this connection addresses each new message to that
        // port, so send hands it to the connection the game listens with on port 50000.
        network.open("sms://+5559999:50000");
        String[] parts = {"New tracks ", "are out~"};
        for (String part : parts) {
            javax.wireless.messaging.TextMessage message = (javax.wireless.messaging.TextMessage) network.newMessage("text");
            message.setPayloadText(part);
            network.send(message);
            // Each part except the last waits until the game has appended it to receivedText,
            // which keeps the parts in order; the tilde marks the final part.
            if (!part.endsWith("~"))
                Phone.waitFor("the part read", 5000, () -> game.smsSender.receivedText.endsWith(part));
        }
        Phone.waitFor("the final message", 5000, () -> smsForm().startsWith("Final Message Recd"));
        // The parts are joined in order with the tilde kept.
        assertEquals("Final Message Recd: New tracks are out~", smsForm());
        Phone.waitFor("the answer", 5000, () -> org.microemu.cldc.sms.Connection.sent.contains(game.phoneNumber + ": UPDATED"));
    }
}
