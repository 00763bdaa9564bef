/*
 * Tests the start-up screens and the Help pages. The first test presses key -5 on splashCanvas
 * twice, going from logo to sound choice to title to main menu, and checks screenState and the
 * menu items; the second opens Help, then Controls, compares the page with the "Controls" text in
 * Game.txt, and leaves it with key -6.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;

public class StartTest {
    /**
     * Static, yet assigned afresh before every test.
     */
    static SizzlingCars game;

    @Before
    public void start() throws Exception {
        game = Phone.startClean();
    }

    @Test
    public void logoSoundChoiceAndTitleLeadToTheMainMenu() throws Exception {
        assertEquals(0, game.screenState);
        assertTrue("the logo comes first", !game.splashCanvas.menuVisible && !game.splashCanvas.showingSplash);
        Phone.waitFor("the sound choice", 6000, () -> game.splashCanvas.menuVisible);
        // The first -5 answers the sound choice and shows the title screen; the second leaves the
        // title for the main menu.
        game.splashCanvas.keyPressed(-5);
        assertTrue("the title screen", game.splashCanvas.showingSplash);
        assertEquals(game.splashCanvas, Phone.current());
        game.splashCanvas.keyPressed(-5);
        Phone.menuShows("MENU");
        assertEquals(1, game.screenState);
        assertArrayEquals(new String[] {"Time Achiever", "Quick Race", "Downloads", "Sound-On", "Help", "Info", "Share"},
                Arrays.copyOf(game.menuList.items, game.menuList.itemCount));
    }

    @Test
    public void helpControlsShowsItsPageAndOkReturnsToHelp() throws Exception {
        Phone.toMainMenu(true);
        Phone.select("Help");
        Phone.menuShows("Help");
        Phone.select("Controls");
        Phone.waitFor("the Controls page", 5000, () -> Phone.current() == game.highScoreForm);
        assertEquals("Controls", game.highScoreForm.title);
        String shown = String.join("", Arrays.copyOf(game.highScoreForm.lines, game.highScoreForm.lineCount));
        // Spaces are stripped on both sides because breaking the text into lines can add or drop
        // them.
        assertEquals(new TextResource("/Game.txt").getString("Controls").replace(" ", ""), shown.replace(" ", ""));
        assertTrue(shown.contains("LEFT or 4"));
        game.highScoreForm.keyPressed(-6);
        Phone.menuShows("Help");
        assertEquals(14, game.screenState);
    }
}
