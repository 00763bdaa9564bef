import java.io.File;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;

// Test helper: plays the game in MicroEmulator's headless mode inside the test JVM.
public class Phone {
    static SizzlingCars game;

    // a first start, with the record stores of earlier runs removed
    static SizzlingCars startClean() throws Exception {
        if (game != null)
            game.commandAction(game.exitCommand, game.menuList); // Exit, so that nothing is saved after the clean-up
        // MicroEmulator's file record stores end in .rs under this directory.
        deleteStores(new File(System.getProperty("user.home"), ".microemulator"));
        return start();
    }

    static void deleteStores(File dir) {
        File[] files = dir.listFiles();
        // With no such directory yet, there is nothing to delete.
        if (files == null)
            return;
        for (File f : files) {
            if (f.isDirectory())
                deleteStores(f);
            else if (f.getName().endsWith(".rs"))
                f.delete();
        }
    }

    // starts the MIDlet as the emulator does, record stores kept in files
    static SizzlingCars start() throws Exception {
        // Kept so the wait below does not take the MIDlet of an earlier start.
        MIDlet before = MIDletBridge.getCurrentMIDlet();
        // The option --rms file keeps the stores in files between starts, which restart and
        // deleteStores rely on.
        new Thread(() -> org.microemu.app.Headless.main(new String[] {"--usesystemclassloader", "--rms", "file",
                "--propertiesjad", "target/SizzlingCars.jad", "--resizableDevice", "240", "320", "SizzlingCars"})).start();
        waitFor("the MIDlet starts", 20000, () -> MIDletBridge.getCurrentMIDlet() instanceof SizzlingCars && MIDletBridge.getCurrentMIDlet() != before);
        game = (SizzlingCars) MIDletBridge.getCurrentMIDlet();
        waitFor("the logo", 5000, () -> current() == game.splashCanvas);
        return game;
    }

    static Displayable current() {
        return Display.getDisplay(game).getCurrent();
    }

    static void waitFor(String what, long millis, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        // Polls every 10 ms. The failure names the screen shown, to tell where it stopped.
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for " + what + " (screen " + game.screenState + ", " + game.menuList.title + ", " + current() + ")");
            Thread.sleep(10);
        }
    }

    // from the logo through the sound choice (On, or Off) and the title to the main menu
    static void toMainMenu(boolean soundOn) throws InterruptedException {
        waitFor("the sound choice", 6000, () -> game.splashCanvas.menuVisible);
        if (!soundOn)
            game.splashCanvas.keyPressed(-2);
        game.splashCanvas.keyPressed(-5);
        game.splashCanvas.keyPressed(-5);
        menuShows("MENU");
    }

    static void menuShows(String title) throws InterruptedException {
        waitFor("the menu " + title, 5000, () -> current() == game.menuList && title.equals(game.menuList.title)
                && game.menuList.panelX[0] < 16 && !game.menuList.keysLocked);
    }

    // selects an item of the menu shown, by moving down to it
    static void select(String item) throws InterruptedException {
        MenuScreen menu = game.menuList;
        int index = -1;
        // With the same item listed twice, the last one is taken.
        for (int i = 0; i < menu.itemCount; i++)
            if (item.equals(menu.items[i]))
                index = i;
        if (index < 0)
            throw new AssertionError(item + " is not in " + menu.title);
        // -2 steps down one item, then -5 selects.
        while (menu.selectedIndex != index)
            menu.keyPressed(-2);
        menu.keyPressed(-5);
    }

    // a key on the menu shown, then the menu it leads to
    static void key(int code, String title) throws InterruptedException {
        game.menuList.keyPressed(code);
        menuShows(title);
    }

    // from the main menu to the first step of a new game: Select Car, or Select Lap in Quick Race
    static void newGame(boolean quickRace) throws InterruptedException {
        select(quickRace ? "Quick Race" : "Time Achiever");
        menuShows(quickRace ? "Quick Race" : "Time Achiever");
        select("New Game");
        menuShows(quickRace ? "Select Lap" : "Select Car");
    }

    // starts a race from the main menu: Time Achiever, or Quick Race over the given laps, on track 1 with car 1
    static void startRace(boolean quickRace, int laps, String name) throws InterruptedException {
        newGame(quickRace);
        if (quickRace) {
            while (game.menuList.selectedLaps != laps)
                game.menuList.keyPressed(-4);
            key(-6, "Select Car");
        }
        key(-6, "Select Track");
        key(-6, "Key Controls");
        key(-6, "Player Name");
        type(name);
        game.menuList.keyPressed(-6);
        raceShows();
    }

    static void raceShows() throws InterruptedException {
        waitFor("the race", 5000, () -> current() == game.gameCanvas && game.gameCanvas.gameRunning);
        game.gameCanvas.frameDelay = -90; // frames of 10 ms instead of 120, so that a lap takes seconds
    }

    // the player's car on the map
    static int worldX() {
        return game.gameState.carX[0] + game.gameState.playerOffsetX;
    }

    static int worldY() {
        return game.gameState.carY[0] + game.gameState.playerOffsetY;
    }

    // types capital letters on the keypad, one press per letter and a pause between letters
    static void type(String text) throws InterruptedException {
        // key[i] is the keypad key of letter i and first[i] the first letter on that key. A letter
        // takes letter - first + 1 presses, so S (18, first 15) is four presses of 55.
        String keys = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        int[] key = {50, 50, 50, 51, 51, 51, 52, 52, 52, 53, 53, 53, 54, 54, 54, 55, 55, 55, 55, 56, 56, 56, 57, 57, 57, 57};
        int[] first = {0, 0, 0, 3, 3, 3, 6, 6, 6, 9, 9, 9, 12, 12, 12, 15, 15, 15, 15, 19, 19, 19, 22, 22, 22, 22};
        for (int i = 0; i < text.length(); i++) {
            int letter = keys.indexOf(text.charAt(i));
            for (int press = first[letter]; press <= letter; press++)
                game.menuList.keyPressed(key[letter]);
            // The pause ends the letter, so a next letter on the same key starts afresh.
            Thread.sleep(1100);
        }
    }

    // steers the player's car round the loop of the level maps (down the left side, then anticlockwise),
    // with the left and right keys, until the condition holds
    static void drive(String what, long millis, BooleanSupplier until) throws InterruptedException {
        GameCanvas canvas = game.gameCanvas;
        GameState state = game.gameState;
        int leg = 0;
        // Heading for each leg on a dial of 32 steps: 8 down the left side, then 16, 24 and 0.
        int[] legDir = {8, 16, 24, 0};
        int pressed = 0;
        long end = System.currentTimeMillis() + millis;
        while (!until.getAsBoolean()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out driving until " + what);
            int x = state.carX[0] + state.playerOffsetX + 15;
            int y = state.carY[0] + state.playerOffsetY + 15;
            // Each leg ends once the car passes the next corner line.
            if (leg == 0 && y > 850 || leg == 1 && x > 530 || leg == 2 && y < 110 || leg == 3 && x < 110)
                leg = (leg + 1) % 4;
            // Distance from the leg's line (x 64, y 896, x 576, y 64), whose sign picks the way to
            // steer. On leg 0 at x 80 the error is -16.
            int error = leg == 0 ? 64 - x : leg == 1 ? y - 896 : leg == 2 ? x - 576 : 64 - y;
            // Within 8 the heading stays. Adding 32 keeps the sum positive, so leg 3 with error
            // -16 gives 31.
            int target = (legDir[leg] + (error > 8 ? 1 : error < -8 ? -1 : 0) + 32) % 32;
            // Turns under 16 steps up the dial press -3, the others -4. carDir 30 with target 2
            // gives turn 4.
            int turn = (target - state.carDir[0] + 32) % 32;
            int key = turn == 0 ? 0 : turn < 16 ? -3 : -4;
            // A key is sent only when the wanted one changes, and the old one is released first.
            if (key != pressed) {
                canvas.keyReleased(pressed);
                if (key != 0)
                    canvas.keyPressed(key);
                pressed = key;
            }
            Thread.sleep(5);
        }
        // Released, so the car does not keep turning after the condition holds.
        canvas.keyReleased(pressed);
    }
}
