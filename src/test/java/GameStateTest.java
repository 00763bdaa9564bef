/*
 * Checks through the game's own screens what GameState keeps: best times and names, each mode's
 * paused race, opened tracks and the sound setting. The tests press keys on the menus and the race
 * canvas, wait on the resulting state, and restart the MIDlet without clearing its record stores
 * to prove what is stored. The helpers below exit and restart, pause a race, finish track 1 in
 * Time Achiever and open its high scores.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

public class GameStateTest {
    SizzlingCars game;

    @Before
    public void start() throws Exception {
        // Each test starts with empty record stores; most then reach the main menu with the sound
        // on.
        game = Phone.startClean();
    }

    /**
     * Key -7 on the main menu exits; start then builds a new game instance on the same record
     * store files, so only stored values survive.
     */
    void restart() throws Exception {
        game.menuList.keyPressed(-7); // Exit
        game = Phone.start();
        Phone.toMainMenu(true);
    }

    void pause(String menu) throws InterruptedException {
        game.gameCanvas.keyPressed(-7);
        Phone.menuShows(menu);
    }

    void finishTimeAchiever(String name) throws InterruptedException {
        Phone.startRace(false, 1, name);
        Phone.drive("the finish", 60000, () -> game.gameState.finished[0]);
        // A best time is recorded shortly after the finish, so the helper waits until track 1's
        // slot, index 0, holds the given name.
        Phone.waitFor("the time recorded", 2000, () -> name.equals(game.gameState.bestNames[0]));
    }

    void showTimeAchieverHighScores() throws InterruptedException {
        Phone.select("Info");
        Phone.menuShows("Info");
        Phone.select("High Scores");
        Phone.menuShows("High Scores");
        Phone.select("Time Achiever");
        Phone.waitFor("the high scores", 5000, () -> Phone.current() == game.highScoreForm);
        assertEquals("High Scores", game.highScoreForm.title);
        // 1510 is the screen state the test finds while the Time Achiever high scores are shown.
        assertEquals(1510, game.screenState);
    }

    @Test
    public void bestTimeAndNameShowInHighScoresAndStayAfterRestart() throws Exception {
        Phone.toMainMenu(true);
        // Before any race, each slot holds the default time 99, 59, 89 set by init.
        assertEquals(99, game.gameState.records[0][0][0]);
        finishTimeAchiever("MAX");
        byte[] time = game.gameState.records[0][0].clone();
        // Any real finish is faster than the default, so the minutes drop below 99 once the time
        // is kept.
        assertTrue(time[0] < 99);
        pause("Time Achiever");
        Phone.key(-7, "MENU");
        showTimeAchieverHighScores();
        assertEquals("MAX", game.gameState.bestNames[0]);
        game.highScoreForm.keyPressed(-6);
        Phone.menuShows("High Scores");
        Phone.key(-7, "Info");
        Phone.key(-7, "MENU");

        restart();
        showTimeAchieverHighScores();
        assertEquals("MAX", game.gameState.bestNames[0]);
        // After the restart the time can only come from record 1 of the store, read by init, and
        // it must match byte for byte.
        assertEquals(time[0], game.gameState.records[0][0][0]);
        assertEquals(time[1], game.gameState.records[0][0][1]);
        assertEquals(time[2], game.gameState.records[0][0][2]);
        // Slot 1, for track 2, was never raced and keeps the default name.
        assertEquals("-", game.gameState.bestNames[1]);
    }

    @Test
    public void pausedRaceContinuesWhereItStoppedAlsoAfterRestart() throws Exception {
        Phone.toMainMenu(true);
        Phone.startRace(false, 1, "PAT");
        // A y beyond 450 puts the car well away from the start line, so a return to the start
        // would fail the distance check below.
        Phone.drive("half way down", 30000, () -> Phone.worldY() > 450);
        pause("Time Achiever");
        assertEquals("Continue", game.menuList.items[0]);
        int x = Phone.worldX();
        int y = Phone.worldY();
        // The clock is reduced to one number from the seconds and hundredths fields as 90 times
        // the seconds plus the hundredths, so a change in either shows.
        java.util.function.IntSupplier hundredths = () -> game.gameState.timeParts[1] * 90 + game.gameState.timeParts[2];
        int clock = hundredths.getAsInt();
        // Time spent paused must not move the clock, which the check after Continue relies on.
        Thread.sleep(1200);

        Phone.select("Continue");
        Phone.waitFor("the race again", 5000, () -> Phone.current() == game.gameCanvas && game.gameCanvas.gameRunning);
        Phone.waitFor("the clock", 2000, () -> hundredths.getAsInt() != clock);
        int after = hundredths.getAsInt();
        // The clock must go on from its paused value and grow by less than 45 units, far less than
        // the 1.2 seconds of the pause would add.
        assertTrue("the clock goes on from " + clock + " to " + after + ", the pause not counted", after > clock && after < clock + 45);
        // A distance under 40 in both axes shows the cars were put back where they were paused.
        assertTrue("continues at " + Phone.worldY() + ", not " + y, Math.abs(Phone.worldY() - y) < 40 && Math.abs(Phone.worldX() - x) < 40);
        pause("Time Achiever");
        x = Phone.worldX();
        y = Phone.worldY();
        byte[] time = game.gameState.timeParts.clone();
        Phone.key(-7, "MENU");

        restart();
        Phone.select("Quick Race");
        Phone.menuShows("Quick Race");
        // The paused race is kept per mode, so Quick Race, which never raced, offers only New
        // Game.
        assertEquals("the other mode has no paused race", "New Game", game.menuList.items[0]);
        Phone.key(-7, "MENU");
        Phone.select("Time Achiever");
        Phone.menuShows("Time Achiever");
        assertEquals("Continue", game.menuList.items[0]);
        Phone.select("Continue");
        Phone.waitFor("the race again", 5000, () -> Phone.current() == game.gameCanvas && game.gameCanvas.gameRunning);
        assertEquals("PAT", game.gameState.playerName);
        // The seconds are not reset when the race is read back.
        assertTrue(game.gameState.timeParts[1] >= time[1]);
        assertTrue("continues at " + Phone.worldY() + ", not " + y, Math.abs(Phone.worldY() - y) < 40 && Math.abs(Phone.worldX() - x) < 40);
        Phone.raceShows();
        // After raceShows the car must be able to drive a full lap, so the restored race is still
        // playable.
        Phone.drive("a lap", 60000, () -> game.gameState.laps[0] == 1);
    }

    @Test
    public void newGameOverAPausedRaceClearsIt() throws Exception {
        Phone.toMainMenu(true);
        Phone.startRace(false, 1, "NED");
        pause("Time Achiever");
        Phone.select("New Game");
        // New Game over a paused race first shows a question, screen state 1111, and keys are
        // ignored until the menu unlocks.
        Phone.waitFor("the question", 5000, () -> game.screenState == 1111 && !game.menuList.keysLocked);
        Phone.key(-6, "Select Car");
        Phone.key(-7, "Time Achiever");
        // Going back shows a single New Game item, so confirming the question removed the paused
        // race of this mode.
        assertEquals("New Game", game.menuList.items[0]);
        assertEquals(1, game.menuList.itemCount);
    }

    @Test
    public void winningTrackOneOpensTrackTwo() throws Exception {
        Phone.toMainMenu(true);
        Phone.newGame(false);
        Phone.key(-6, "Select Track");
        // Key -4 moves to track 2, item index 2; key -6 there must leave the title at Select Track
        // because only track 1 is open.
        game.menuList.keyPressed(-4);
        assertEquals(2, game.menuList.itemIndex);
        game.menuList.keyPressed(-6);
        Thread.sleep(300);
        assertEquals("track 2 is locked", "Select Track", game.menuList.title);
        Phone.key(-7, "Select Car");
        Phone.key(-7, "Time Achiever");
        Phone.key(-7, "MENU");

        finishTimeAchiever("WIN");
        // Key 53 after the win opens the next track and races on it.
        game.gameCanvas.keyPressed(53);
        assertEquals(2, game.gameState.level);
        assertEquals(2, game.gameState.unlockedTracks);
        // Winning in Time Achiever opens only Time Achiever tracks; the Quick Race count stays at
        // 1.
        assertEquals(1, game.gameState.secondaryUnlockedTracks);
        pause("Time Achiever");
        Phone.select("New Game");
        Phone.waitFor("the question", 5000, () -> game.screenState == 1111 && !game.menuList.keysLocked);
        Phone.key(-6, "Select Car");
        Phone.key(-6, "Select Track");
        game.menuList.keyPressed(-4);
        // The same steps as before now reach Key Controls, so track 2 can be chosen.
        Phone.key(-6, "Key Controls");
    }

    @Test
    public void soundOffOnTheFirstScreenOrTheSoundItemSilencesTheGame() throws Exception {
        // Passing false presses -2 on the sound choice, which turns the sound off before the main
        // menu.
        Phone.toMainMenu(false);
        assertTrue(game.gameState.soundOff);
        assertEquals("Sound-Off", game.menuList.items[3]);
        Player before = game.players[1];
        game.playSound(2);
        // With the sound off, playSound leaves the Player in slot 1 unchanged.
        assertSame("no tune while the sound is off", before, game.players[1]);

        Phone.select("Sound-Off");
        Phone.waitFor("Sound-On", 2000, () -> "Sound-On".equals(game.menuList.items[3]));
        assertFalse(game.gameState.soundOff);
        game.playSound(2);
        // Once the sound is on, playSound puts a new Player in slot 1; the last block shows it is
        // off again after a second toggle.
        assertNotSame("the tune is played", before, game.players[1]);

        Phone.select("Sound-On");
        Phone.waitFor("Sound-Off", 2000, () -> "Sound-Off".equals(game.menuList.items[3]));
        before = game.players[1];
        game.playSound(2);
        assertSame(before, game.players[1]);
    }
}
