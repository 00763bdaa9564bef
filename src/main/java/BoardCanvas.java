import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

final class BoardCanvas
extends Canvas implements Runnable
{

    /**
     * The render loop keeps running only while this field still refers to the thread executing it,
     * and showNotify starts it at most once.
     */
    Thread t = new Thread(this);
    boolean running = false;  // render loop is active while the canvas is shown
    boolean showingSplash; // we are currently showing title screen
    boolean menuVisible = false;
    boolean soundOn;
    boolean paused = false;
    int bottomY = 320;
    int screenWidth = 240;
    int screenHeight = 320;
    int cellWidth = 16;
    int cellHeight = 16;
    int layoutWidth = 240;
    int boardLeft = 3;
    int boardTop = 7;
    int boardCols = 9;
    int boardRows = 6;

    Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    private SizzlingCars game;

    Image imgBlock;
    Image imgCommands;
    Image imgSound;

    // images for the level selection screen
    Image upArrow;
    Image downArrow;
    int blinkCount = 0;

    int levelPtr = 1;
    int sleepCount = 100;
    Image imgLevels;
    // my implementation of standard commands
    Command activeCommand;
    Command backCommand;
    CommandListener contextCommandListener;
    boolean wasIdle = false;

    /**
     * A command is cleared only if it is the very instance currently held in its slot; any other
     * command is ignored.
     */
    public final void removeCommand(Command command)
    {
        if (command == activeCommand)
            activeCommand = null;
        else if (command == backCommand)
            backCommand = null;
    }

    /**
     * BACK, CANCEL and EXIT types go to the right soft key slot and every other type goes to the
     * left one. Each slot holds one command, so adding another replaces it.
     */
    public final void addCommand(Command command)
    {
        int i = command.getCommandType();
        if (i != Command.BACK && i != Command.CANCEL && i != Command.EXIT)
            activeCommand = command;
        else
            backCommand = command;
    }

    public final void setCommandListener(CommandListener commandlistener)
    {
        contextCommandListener = commandlistener;
    }

    /**
     * If an image is missing, the remaining fields stay null; the level screen reloads the command
     * strip when it needs it.
     */
    public BoardCanvas(SizzlingCars game)
    {
        this.game = game;
        game.enterFullScreen(this);
        try
        {
            imgBlock = Image.createImage("/block.png");
            imgCommands = Image.createImage("/command.png");
            imgSound = Image.createImage("/sound.png");
        } catch (Exception e) {
            // resource not found
        }
    }
    
    public final void showNotify()
    {
        game.enterFullScreen(this);
        // The sound choice is re-read from game state each time the canvas is shown, so changes
        // made elsewhere are picked up.
        soundOn = !game.gameState.soundOff;
        // this will be called just before user sees this screen
        if (!running && !t.isAlive())
        {
            t.start();
        }

        // running must be set before the notify so that the woken thread sees it as true and does
        // not park again.
        running = true;
        sleep(-1); // wake the render thread if it is waiting
    }

    public final void hideNotify()
    {
        game.stopSounds(); // stop current playback if any
        // The render thread then parks in sleep(0) on its next pass.
        running = false; // the render thread waits until shown again
        System.gc();
    }

    public final void run()
    {

        Thread curThread = Thread.currentThread();
        // Exceptions inside the loop are swallowed so one failed frame does not end rendering.
        while (curThread == t)
        {
            try
            {
                if (running)
                {

                    // The menu screen runs through three phases. First the logo shows for one 3000
                    // ms wait, then the sound choice blinks at 200 ms, and after confirming, the
                    // splash replays sound 1 every 100 ms.
                    if (game.screenState == 0) // menu screen
                    {
                        if (showingSplash)
                        {
                            game.playSound(1);
                            sleepCount = 100;
                        } else if (menuVisible && !showingSplash)
                        {
                            blinkCount++;
                            sleepCount = 200;
                        } else if (!showingSplash)
                        {
                            // the logo stays for one long interval before the menu appears
                            sleepCount = 3000;
                            // On the first pass wasIdle is still false, so the logo gets the full
                            // 3000 ms; on the second pass the sound choice appears.
                            if(wasIdle){
                                menuVisible = true;
                                sleepCount = 100;
                            }
                            wasIdle = true;
                        }
                    }


                    // While paused, the menu list is refreshed instead of the canvas being
                    // repainted.
                    if (paused)
                    {
                        sleepCount = 100;
                        game.menuList.refresh();
                    } else
                    {
                        repaint();
                    }
                    sleep(sleepCount);
                    continue;
                }
                // The thread parks here until showNotify wakes it.
                sleep(0);
            } catch (Exception e)
            {
            }
        }
    }

    /**
     * 0 waits until shown (only if not already running), -1 wakes the waiter, and any other value
     * is a timed wait in milliseconds. All three use this object's monitor, so checking running
     * and waiting happen under the same lock as the notify.
     */
    public final void sleep(int duration)
    {

        try
        {
            synchronized (this)
            {
                if (duration == 0)
                {
                    if (!running)
                        wait();
                } else if (duration == -1)
                {
                    notify();
                } else
                {
                    wait(duration);
                }
            }
        } catch (Exception e)
        {
            e.printStackTrace();
        }
    }

    @Override
    public final void paint(Graphics g)
    {
        try
        {
            Image front;
            if (game.screenState == 0) // menu screen
            {
                if (showingSplash)
                {
                    front = Image.createImage("/front.jpg");
                    g.drawImage(front, 0, 0, Graphics.TOP | Graphics.LEFT);
                    g.setFont(font);

                    g.setColor(0x00, 0xC8, 0xFF);
                    g.drawRect(1, bottomY - 18, layoutWidth - 3, 16);

                    g.setColor(0x00, 0x8B, 0xF8);
                    FontRenderer.drawAligned(g, "Press any key to continue",
                            screenWidth / 2, screenHeight - 2,
                            Graphics.HCENTER | Graphics.BOTTOM);
                } else if (menuVisible)
                {
                    g.setColor(0x0, 0x0, 0x0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    // border

                    g.setColor(38, 142, 1);
                    // With the defaults, the board spans x 48 to 191 and y 112 to 207 (9 by 6
                    // cells of 16 pixels).
                    g.drawRoundRect(boardLeft * cellWidth - 1, boardTop * cellHeight - 1,
                            boardCols * cellWidth + 2, boardRows * cellHeight + 2, 20, 20);

                    g.setColor(18, 64, 1);
                    g.drawRoundRect(boardLeft * cellWidth, boardTop * cellHeight,
                            boardCols * cellWidth, boardRows * cellHeight, 2, 2);

                    // place green one pixel over black
                    // to have green border around block and on the bottom of it
                    g.setColor(45, 217, 1);
                    g.drawRoundRect(boardLeft * cellWidth + 1, boardTop * cellHeight + 1,
                            boardCols * cellWidth - 2, boardRows * cellHeight - 2, 15, 15);

                    //drawing block
                    for (int r = boardTop; r < boardTop + boardRows; r++)
                    {
                        for (int c = boardLeft; c < boardLeft + boardCols; c++)
                        {
                            g.drawImage(imgBlock, c * 16, r * 16, 0);
                        }
                    }

                    // sound can be on/off
                    g.setColor(45, 217, 1);
                    g.drawLine((boardLeft + 1) * cellWidth, boardTop * cellHeight + 10,
                            (boardLeft + boardCols - 1) * cellWidth, boardTop * cellHeight + 10);

                    g.drawImage(imgSound, layoutWidth / 2, (boardTop + 1) * cellHeight + 2,
                            Graphics.TOP | Graphics.HCENTER);

                    g.drawLine((boardLeft + 1) * cellWidth, (boardTop + 3) * cellHeight - 2,
                            (boardLeft + boardCols - 1) * cellWidth, (boardTop + 3) * cellHeight - 2);


                    // The option that is not currently selected blinks, toggling each time
                    // blinkCount changes, once per 200 ms tick.
                    if (soundOn == false)
                    {
                        //make "On" blink
                        if (blinkCount % 2 == 0)
                            FontRenderer.drawAligned(g, "On", layoutWidth / 2, (boardTop + 3) * cellHeight + 8,
                                    Graphics.TOP | Graphics.HCENTER);

                        FontRenderer.drawAligned(g, "Off", layoutWidth / 2, (boardTop + 4) * cellHeight + 10,
                                Graphics.TOP | Graphics.HCENTER);
                    } else
                    {
                        FontRenderer.drawAligned(g, "On", layoutWidth / 2, (boardTop + 3) * cellHeight + 8,
                                Graphics.TOP | Graphics.HCENTER);
                        //make "Off" blink
                        if (blinkCount % 2 == 0)
                            FontRenderer.drawAligned(g, "Off", layoutWidth / 2, (boardTop + 4) * cellHeight + 10,
                                    Graphics.TOP | Graphics.HCENTER);
                    }
                    game.menuList.drawClipped(g, imgCommands, 18, 14, 0, bottomY - 14, 0, true);
                } else
                {
                    g.setColor(0x0, 0x0, 0x0);
                    g.fillRect(0, 0, screenWidth, screenHeight);
                    Image imgBigLogo = Image.createImage("/astutelogo.jpg");
                    g.drawImage(imgBigLogo, screenWidth / 2, screenHeight / 2,
                            Graphics.VCENTER | Graphics.HCENTER);
                }
            } else if (game.screenState == 17) // level selection screen
            {
                if (upArrow == null)
                    upArrow = Image.createImage("/uparrow.png");

                if (downArrow == null)
                    downArrow = Image.createImage("/downarrow.png");

                if (imgCommands == null)
                    imgCommands = Image.createImage("/command.png");

                // levelPtr is kept between 1 and 2 by keyPressed, and each value has its own
                // full-screen image.
                if (levelPtr == 1)
                {
                    imgLevels = Image.createImage("/11.png");
                } else if (levelPtr == 2)
                    imgLevels = Image.createImage("/12.png");

                g.drawImage(imgLevels, 0, 0, 0);

                if (levelPtr == 1)
                {    g.drawImage(downArrow, screenWidth - 15, bottomY - 18, Graphics.BOTTOM | Graphics.LEFT);
                }else
                if (levelPtr >= 2)
                {
                    g.drawImage(upArrow, screenWidth - 15, 10, Graphics.BOTTOM | Graphics.LEFT);
                }else
                {
                 g.drawImage(upArrow, screenWidth - 15, 10, Graphics.BOTTOM | Graphics.LEFT);
                 g.drawImage(downArrow, screenWidth - 15, bottomY - 18, Graphics.BOTTOM | Graphics.LEFT);
                }
                g.setColor(0x0, 0xFF, 0x0);
                // Commands on Bottom-------------------------------

                if (activeCommand != null)
                    drawButton(g, imgCommands, 18, 14, 0, bottomY - 14, 0, true);

                if (backCommand != null)
                    drawButton(g, imgCommands, 18, 14, layoutWidth - 19, bottomY - 14, 2, true);

            }
        } catch (IOException ioexception)
        {
            g.drawString("This is splash Screen", 0, screenHeight / 2, Graphics.TOP | Graphics.LEFT);
        }
    }

    /**
     * The clip limits drawing to one frame of a horizontal strip of equal-width frames. For
     * example, frame 2 at width 18 shifts the strip 36 pixels left.
     */
    public final void drawButton(Graphics g, Image img,
            int width, int height,
            int x, int y, int frame,
            boolean changeCliping)
    {
        g.setClip(x, y, width, height + 2);
        g.drawImage(img, x - frame * width, y, 0);
        g.setClip(0, 0, width, height);

    }

    public final void keyPressed(int key)
    {

        if (game.screenState == 0 && menuVisible)
        {
            switch (super.getGameAction(key))
            {
                case Canvas.UP:
                    if (soundOn)
                        soundOn = false;
                    else
                        soundOn = true;
                    break;
                case Canvas.DOWN:
                    if (soundOn)
                        soundOn = false;
                    else
                        soundOn = true;
                    break;
                case Canvas.FIRE:
                    // The return keeps the any-key block at the end from seeing showingSplash and
                    // calling showMenu on this same key press. The splash then needs a further
                    // key.
                    if (showingSplash == false)
                    {
                        showingSplash = true;
                        game.gameState.soundOff = !soundOn;
                        return;
                    }

                    break;
            }
            switch (key)
            {
                // -6 and -7 are the usual left and right soft key codes. They are not game
                // actions, so they are matched on the raw key code.
                case -6: // left soft key
                    if (showingSplash == false)
                    {
                        showingSplash = true;
                        game.gameState.soundOff = !soundOn;
                        return;
                    }
                    break;
            }
        } else if (game.screenState == 17)
        {
            switch (super.getGameAction(key))
            {
                case Canvas.UP:
                    levelPtr--;
                    if (levelPtr < 1)
                        levelPtr = 1;
                    repaint();


                    break;
                case Canvas.DOWN:
                    levelPtr++;
                    // Bound the bottom of the screen
                    if (levelPtr > 2)
                        levelPtr = 2;
                    repaint();
                    break;
            }
            switch (key)
            {
                case -7: // right soft key
                    // The listener receives this canvas as the displayable, just as it would for
                    // native commands.
                    if (backCommand != null)
                    {
                        if (contextCommandListener != null)
                        {
                            contextCommandListener.commandAction(backCommand, this);
                        }
                    }
                    break;
                case -6: // left soft key
                    if (activeCommand != null)
                    {
                        if (contextCommandListener != null)
                        {
                            contextCommandListener.commandAction(activeCommand, this);
                        }
                    }
                    break;

            }
        }

        // any key on the title screen leads to the menu
        if (game.screenState == 0)
        {
            if (showingSplash)
            {
                showingSplash = false;

                game.showMenu();
            }
        }
    }
}
