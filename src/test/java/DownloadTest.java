/*
 * Drives the game's download menus against a local HTTP server and checks that a downloaded track
 * or car joins the game. The JVM's proxy properties send the game's requests to that server, which
 * is stopped after each test. Each test starts from a fresh game with empty record stores and
 * reaches the main menu with the sound on. It also checks that a stored track with no sections
 * leaves the track menu's thread running, and that a refused connection shows an alert and returns
 * to Downloads.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;

import javax.microedition.lcdui.Alert;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

public class DownloadTest {
    SizzlingCars game;
    HttpServer server;

    @Before
    public void start() throws Exception {
        // Clearing the record stores first means no track or car from an earlier test is read
        // back.
        game = Phone.startClean();
        Phone.toMainMenu(true);
    }

    @After
    public void stop() {
        // Only tests that called serverUp have a server; the delay of 0 stops it at once, so its
        // port is free for the next test.
        if (server != null)
            server.stop(0);
    }

    static int freePort() throws Exception {
        // Port 0 lets the system pick any free port; the socket is closed on leaving the try
        // block, so that number can be bound again by the caller.
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    // the game's HTTP reaches games.example through a proxy setting pointing at this machine
    void serverUp() throws Exception {
        int port = freePort();
        // The server is bound to the port just found and given the stubs/downloads folder.
        server = DownloadServer.start(port, new File("stubs/downloads"));
        // The standard http.proxyHost and http.proxyPort properties route the JVM's HTTP
        // connections through the local port, whatever host the game asks for.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
    }

    // Downloads, New Tracks or New Cars, the list shown, then Select on its second item
    void download(String item) throws InterruptedException {
        Phone.select("Downloads");
        Phone.menuShows("Downloads");
        Phone.select(item);
        Phone.waitFor("the list", 10000, () -> game.menuList.showingTrackInfo);
        // Key -4 moves down the list, so pageIndex 1 means the second item is chosen before key -6
        // asks for it.
        game.menuList.keyPressed(-4);
        assertEquals(1, game.menuList.pageIndex);
        game.menuList.keyPressed(-6);
        Phone.waitFor("the download", 10000, () -> game.menuList.downloadComplete);
        // The list shows again once the download has finished.
        Phone.waitFor("the list again", 10000, () -> game.menuList.showingTrackInfo);
        // Key -7 steps back one menu at a time, Downloads and then MENU, so the caller is left on
        // the main menu.
        Phone.key(-7, "Downloads");
        Phone.key(-7, "MENU");
    }

    @Test
    public void aNewTrackBecomesTheFifthTrackAndRacesOnItsMap() throws Exception {
        serverUp();
        Phone.select("Downloads");
        Phone.menuShows("Downloads");
        Phone.select("New Tracks");
        Phone.waitFor("the list", 10000, () -> game.menuList.showingTrackInfo);
        // Opening New Tracks alone already fills the first entry's name, text and a preview image
        // 100 pixels wide, before anything is downloaded.
        assertEquals("Canyon", game.menuList.trackNames[0]);
        assertTrue(game.menuList.trackDescriptions[0].startsWith("Race along the red canyon"));
        assertEquals(100, game.menuList.trackPreviews[0].getWidth());
        Phone.key(-7, "Downloads");
        Phone.key(-7, "MENU");
        download("New Tracks");
        // The stored header starts with a section count of 1, in the n#size form that Tokenizer
        // splits.
        assertTrue(game.gameState.trackHeader.startsWith("1#"));

        Phone.newGame(false);
        Phone.key(-6, "Select Track");
        // The downloaded track takes row index 4, after the four built-in tracks; its thumbnail is
        // loaded by the menu after the menu appears, hence the wait.
        Phone.waitFor("the fifth track", 5000, () -> game.menuList.lastRow == 4 && game.menuList.trackThumbs[4] != null);
        assertEquals("Harbour", game.menuList.descriptions[4]);
        for (int i = 0; i < 4; i++)
            game.menuList.keyPressed(-4);
        // Four presses of -4 from item 1 reach item 5, the downloaded track.
        assertEquals(5, game.menuList.itemIndex);
        // Four presses of -3 step back to track 1; the loop below expects the race to start at
        // level 1.
        game.menuList.keyPressed(-3);
        game.menuList.keyPressed(-3);
        game.menuList.keyPressed(-3);
        game.menuList.keyPressed(-3);
        Phone.key(-6, "Key Controls");
        Phone.key(-6, "Player Name");
        Phone.type("HA");
        game.menuList.keyPressed(-6);
        Phone.raceShows();

        // win tracks 1 to 4; key 5 opens the next and races on it
        for (int level = 1; level < 5; level++) {
            assertEquals(level, game.gameState.level);
            // Each finished race is followed by key 53 (the 5 key), which opens and starts the
            // next level, so four wins lead from track 1 to track 5.
            Phone.drive("the finish", 60000, () -> game.gameState.finished[0]);
            game.gameCanvas.keyPressed(53);
        }
        assertEquals(5, game.gameState.level);
        assertEquals(5, game.gameState.unlockedTracks);
        // These tile values show that the level was built from the downloaded map rather than a
        // built-in one.
        assertEquals("the downloaded track's road tile", 26, game.gameState.roadTileA);
        assertEquals(32, game.gameCanvas.blockingTiles[0]);
        Phone.drive("a lap of the downloaded track", 60000, () -> game.gameState.laps[0] == 1);
    }

    @Test
    public void aNewCarBecomesTheFifthCarAndIsDriven() throws Exception {
        serverUp();
        download("New Cars");
        assertNotNull(game.gameState.carData);

        Phone.newGame(false);
        // The downloaded car appears as car index 4, after cars 0 to 3; its image is loaded by the
        // menu after the menu appears.
        Phone.waitFor("the fifth car", 5000, () -> game.menuList.maxCarIndex == 4 && game.menuList.carImages[4] != null);
        game.menuList.keyPressed(-3);
        assertEquals(4, game.menuList.carIndex);
        Phone.key(-6, "Select Track");
        Phone.key(-6, "Key Controls");
        Phone.key(-6, "Player Name");
        game.menuList.keyPressed(-6);
        Phone.raceShows();
        assertEquals(4, game.gameState.playerCar);
        int[] pixel = new int[1];
        game.gameCanvas.playerCarImage.getRGB(pixel, 0, 1, 0, 0, 1, 1);
        // getRGB reads the single top-left pixel; the mask drops the alpha byte so only the colour
        // is compared.
        assertEquals("the sprite of Comet", 0xA000C8, pixel[0] & 0xFFFFFF);
        assertEquals(16, game.gameCanvas.carSpriteUnits);

        // after Exit and a new start the car comes back from the record store, its bytes unchanged
        game.gameCanvas.keyPressed(-7);
        Phone.menuShows("Time Achiever");
        Phone.key(-7, "MENU");
        game.menuList.keyPressed(-7);
        // start, unlike startClean, keeps the record store files, so the new instance can only
        // find the car in the store.
        game = Phone.start();
        game.gameState.loadCarData();
        byte[] sprite = Files.readAllBytes(new File("stubs/downloads/cars/2/sprite.png").toPath());
        // savePackage writes each char as one byte and openStore turns each byte back into a char,
        // so reading the file as ISO-8859-1, which maps byte n to char n, must give the same
        // string.
        assertEquals(new String(sprite, "ISO-8859-1"), game.gameState.carData);
    }

    @Test
    public void aStoredTrackHeaderWithNoSectionsLeavesSelectTrackRunning() throws Exception {
        // A header of 0# announces no sections and the data is empty.
        game.gameState.saveTrack("0#", "");
        Phone.newGame(false);
        Phone.key(-6, "Select Track");
        Phone.waitFor("the stored track read", 5000, () -> game.menuList.lastRow == 4);
        // The pause gives the menu thread time to end if reading the empty track made it fail.
        Thread.sleep(300);
        assertTrue("the menu thread runs on", game.menuList.menuThread.isAlive());
        Phone.key(-7, "Select Car");
    }

    @Test
    public void withTheServerDownAConnectionErrorShowsAndDownloadsComesBack() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        // A port just released by freePort has nothing listening, so the game's connection is
        // refused.
        System.setProperty("http.proxyPort", String.valueOf(freePort()));
        Phone.select("Downloads");
        Phone.menuShows("Downloads");
        Phone.select("New Cars");
        Phone.waitFor("the alert", 10000, () -> Phone.current() instanceof Alert);
        assertTrue(((Alert) Phone.current()).getString().startsWith("Connection Error"));
        Phone.menuShows("Downloads");
        // Screen state 12 is the one the test finds with the Downloads menu showing after the
        // alert.
        assertEquals(12, game.screenState);
    }
}
