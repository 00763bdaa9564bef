/*
 * Drives whole races through the Phone helper and checks the shared GameState the game updates.
 * Each test starts clean, reaches the main menu, starts a race, then drives or waits until a
 * condition on state holds within a time limit. Index 0 of the per-car arrays (laps, positions,
 * finished) is the player's car; indexes 1 to 3 are the opponents.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    SizzlingCars game;
    /**
     * Taken from game.gameState once in setup, so the asserts read the same object the running
     * game keeps changing.
     */
    GameState state;

    @Before
    public void start() throws Exception {
        game = Phone.startClean();
        state = game.gameState;
        Phone.toMainMenu(true);
    }

    @Test
    public void timeAchieverLapFinishesTheRaceAndRecordsItsTime() throws Exception {
        // The false here, against true in the quick-race test, picks the mode; the level and the
        // name given here are checked further down.
        Phone.startRace(false, 1, "ACE");
        assertEquals(1, state.level);
        assertTrue("starts on the left side", Phone.worldX() < 112 && Phone.worldY() < 160);
        // Steers for up to 60 seconds and stops as soon as the player's lap count reaches 1.
        Phone.drive("a lap", 60000, () -> state.laps[0] == 1);
        assertTrue("the lap ends down the left side, past the finish line", Phone.worldX() < 112 && Phone.worldY() < 200);
        assertEquals(1, state.positions[0]);
        Phone.drive("the finish", 5000, () -> state.finished[0]);
        // The record is written some time after finishing, so this polls until its middle part
        // equals timeParts[1]; the other two parts are compared only after that.
        Phone.waitFor("the time recorded", 2000, () -> state.records[0][0][1] == state.timeParts[1]);
        assertEquals("ACE", state.bestNames[0]);
        assertEquals(state.timeParts[0], state.records[0][0][0]);
        assertEquals(state.timeParts[2], state.records[0][0][2]);
        assertTrue("a lap takes seconds", state.timeParts[0] > 0 || state.timeParts[1] > 0);
    }

    @Test
    public void quickRaceOpponentsGoRoundAndTheRaceEndsWithThePlayersPosition() throws Exception {
        Phone.startRace(true, 1, "BO");
        assertEquals(1, state.raceLength);
        Phone.drive("the finish", 60000, () -> state.finished[0]);
        // Opponents can still be on the track when the player finishes, so this waits up to 20
        // seconds for each of cars 1 to 3 to complete a lap.
        Phone.waitFor("the opponents' laps", 20000, () -> state.laps[1] >= 1 && state.laps[2] >= 1 && state.laps[3] >= 1);
        for (int car = 1; car < 4; car++)
            assertTrue("opponent " + car + " back on the left side", state.carX[car] < 112);
        assertTrue("position " + state.positions[0], state.positions[0] >= 1 && state.positions[0] <= 4);
        // The quick race keeps its name at bestNames[5], while the time achiever test finds its
        // name at index 0.
        assertEquals("BO", state.bestNames[5]);
    }
}
