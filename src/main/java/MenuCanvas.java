/*
 * A full-screen menu page that shows either a titled text page, word-wrapped and scrolled upward
 * automatically, or a high-score table, over two tiled panels that slide in from opposite sides. A
 * thread started in the constructor drives the animation. Each 100 ms tick it moves the panels,
 * adjusts scroll speed from the held up/down keys, advances scrollOffset and firstLine, and
 * repaints synchronously. When scrolling passes the wrapped text it calls finishScroll, which
 * returns to the screen numbered by the current state divided by ten. showNotify loads images and
 * wakes the thread; hideNotify stops animation and drops them, so the thread sleeps in pause(0).
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuCanvas extends Canvas implements Runnable {

    String title;
    /**
     * Wrapped text lines, filled by wrapText. It starts with five slots, and growLines adds five
     * more whenever lineCount reaches the array length.
     */
    String[] lines = new String[] {null, null, null, null, null};
    /**
     * Count of used entries in lines. It is a byte, so wrapped text must stay within 127 lines.
     */
    byte lineCount;
    /**
     * Index of the first line drawn. run moves it forward as a line scrolls off the top, and back
     * while up is held.
     */
    byte firstLine;
    /**
     * Copy of lineCount as left by wrapText; run compares it with visibleLast to decide when to
     * call finishScroll.
     */
    byte wrappedLineCount;
    /**
     * One past the index of the last line drawn in the latest paint.
     */
    byte visibleLast;
    byte padding = 6;
    /**
     * Font height plus padding minus 3; a 14 px font gives 14 + 6 - 3 = 17.
     */
    byte lineHeight;
    /**
     * Layout and clipping use these fixed 240x320 values rather than the canvas's reported size.
     */
    int width = 240;
    int height = 320;
    Font font;
    Command primaryCommand;
    Command secondaryCommand;
    CommandListener commandListener;
    SizzlingCars game;
    Thread thread;
    /**
     * Counter stepped every third frame, rising to 3 and falling back to 0; reversing is true
     * during the falling half.
     */
    byte bounce;
    public boolean reversing;
    /**
     * Pixels the text has risen. Multi-line paint subtracts it from a base y of 317.
     */
    int scrollOffset;
    boolean visible;
    boolean animating;
    public boolean lowMemory;
    boolean hidden;
    public Image upArrow;
    public Image downArrow;
    public Image backgroundImage;
    public Image softKeyImage;
    public Image rightArrow;
    public Image leftArrow;
    public Image blockTile;
    Image titleImage;
    /**
     * X offsets of the top panel (index 0) and the bottom panel (index 1). They start at +width
     * and -width and run moves them 16 px per tick until both reach 0.
     */
    int[] panelX;
    int cellWidth;
    int cellHeight;
    /**
     * Selects the plain text-drawing branch of paint instead of the panel layout.
     */
    boolean textMode;
    /**
     * Running y position during paint; its value is rebuilt on each frame of the panel branch.
     */
    int cursorY;
    int anchor;
    int indent;
    /**
     * Added to the base rate of 2 px per tick. run keeps it between -8 and 3.
     */
    byte scrollSpeed;
    /**
     * Becomes true once a line has scrolled off the top, and only then can holding up speed up
     * reverse scrolling.
     */
    boolean pageTurned;
    /**
     * When set, run plays soundId on its own thread and clears the flag.
     */
    boolean soundPending;
    byte soundId;
    int frameCounter;
    /**
     * Pixels subtracted from the width when wrapText computes the usable line width.
     */
    int margin;
    /**
     * Held flags are true while a key is down and both are cleared by any release. Latched flags
     * are set on press and cleared by run once the speed has decayed back.
     */
    boolean downHeld;
    boolean upHeld;
    boolean downLatched;
    boolean upLatched;

    /**
     * Enters full screen through the game, derives lineHeight from the small system font, then
     * starts the thread. The thread sees animating false and blocks in pause(0) until showNotify
     * wakes it.
     */
    public MenuCanvas(SizzlingCars cars, String screenTitle) {
        this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.thread = null;
        this.bounce = 0;
        this.reversing = false;
        this.scrollOffset = 0;
        this.animating = false;
        this.lowMemory = false;
        this.backgroundImage = null;
        this.leftArrow = null;
        // Both panels begin one full width off-screen, on opposite sides.
        this.panelX = new int[] {this.width, -this.width};
        this.cellWidth = 16;
        this.cellHeight = 16;
        this.textMode = false;
        this.cursorY = 2;
        this.anchor = Graphics.TOP | Graphics.LEFT;
        this.indent = 0;
        this.pageTurned = false;
        this.soundPending = false;
        this.frameCounter = 0;
        this.margin = 50;
        this.title = screenTitle;
        this.game = cars;
        this.game.enterFullScreen(this);
        this.lineHeight = (byte) (this.font.getHeight() + this.padding - 3);
        if (this.thread == null) {
            this.thread = new Thread(this);
            this.thread.start();
        }
    }

    public final void setTitle(String newTitle) {
        this.title = newTitle;
    }

    /**
     * Draws one frame of a horizontal strip image. It clips to the frame box, plus 2 px of height,
     * and shifts the image left by frameWidth * frameIndex; for example frame 3 of 18 px is drawn
     * at x - 54. The clip is then restored to the full 240x320.
     */
    public final void drawClippedImage(Graphics g, Image image, int frameWidth, int frameHeight, int x, int y, int frameIndex, boolean useAnchor) {
        g.setClip(x, y, frameWidth, frameHeight + 2);
        g.drawImage(image, x - frameWidth * frameIndex, y, 0);
        g.setClip(0, 0, this.width, this.height);
    }

    /**
     * Any exception during drawing is printed and the rest of the frame is skipped, so a failed
     * image load leaves a partly drawn screen.
     */
    public final void paint(Graphics g) {
        try {
            // Text mode draws each line from firstLine onward, stepping lineHeight - 5 px, and
            // records the index after the last one in visibleLast.
            if (this.textMode) {
                this.cursorY += 50;
                int i;
                for (i = this.firstLine; i < this.lineCount; i++) {
                    FontRenderer.drawAligned(g, this.lines[i], this.indent + 25, this.cursorY, this.anchor);
                    this.cursorY += this.lineHeight - 5;
                }
                this.visibleLast = (byte) i;
            } else {
                // The panel branch resets y and anchor at the start of every frame.
                this.cursorY = 2;
                this.anchor = Graphics.TOP | Graphics.LEFT;
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, 0, 0, this.anchor);
                }
                g.setColor(38, 142, 1);
                // Three nested rounded rectangles in different greens frame the top panel on the
                // 16 px grid: columns 1-13, rows 4-5, so x from panelX[0] + 16, y 64 to 96, width
                // 208.
                g.drawRoundRect(this.panelX[0] + 1 * this.cellWidth - 1, 4 * this.cellHeight - 1, 13 * this.cellWidth + 2, 2 * this.cellHeight + 2, 20, 20);
                g.setColor(18, 64, 1);
                g.drawRoundRect(this.panelX[0] + 1 * this.cellWidth, 4 * this.cellHeight, 13 * this.cellWidth, 2 * this.cellHeight, 2, 2);
                g.setColor(45, 217, 1);
                g.drawRoundRect(this.panelX[0] + 1 * this.cellWidth + 1, 4 * this.cellHeight + 1, 13 * this.cellWidth - 2, 2 * this.cellHeight - 2, 2, 2);
                // Fills the framed area with block tiles; the step is a literal 16, not cellWidth.
                for (int row = 4; row < 6; row++) {
                    for (int col = 1; col < 14; col++) {
                        g.drawImage(this.blockTile, this.panelX[0] + col * 16, row * 16, 0);
                    }
                }
                g.setColor(38, 142, 1);
                // Same frame for the bottom panel over rows 7-18, so y runs from 112 to 304.
                g.drawRoundRect(this.panelX[1] + 1 * this.cellWidth - 1, 7 * this.cellHeight - 1, 13 * this.cellWidth + 2, 12 * this.cellHeight + 2, 20, 20);
                g.setColor(18, 64, 1);
                g.drawRoundRect(this.panelX[1] + 1 * this.cellWidth, 7 * this.cellHeight, 13 * this.cellWidth, 12 * this.cellHeight, 2, 2);
                g.setColor(45, 217, 1);
                g.drawRoundRect(this.panelX[1] + 1 * this.cellWidth + 1, 7 * this.cellHeight + 1, 13 * this.cellWidth - 2, 12 * this.cellHeight - 2, 2, 2);
                for (int row = 7; row < 19; row++) {
                    for (int col = 1; col < 14; col++) {
                        g.drawImage(this.blockTile, this.panelX[1] + col * 16, row * 16, 0);
                    }
                }
                g.setFont(this.font);
                if (this.title != null) {
                    // Picks the heading image by matching title against the known page titles. A
                    // title that matches none keeps whatever titleImage held before.
                    if (this.title == "High Scores") {
                        this.titleImage = Image.createImage("/highscores.png");
                    } else if (this.title == "Controls") {
                        this.titleImage = Image.createImage("/controls.png");
                    } else if (this.title == "Environments") {
                        this.titleImage = Image.createImage("/environments.png");
                    } else if (this.title == "Modes") {
                        this.titleImage = Image.createImage("/modes.png");
                    } else if (this.title == "About Us") {
                        this.titleImage = Image.createImage("/aboutus.png");
                    } else if (this.title == "Disclaimer") {
                        this.titleImage = Image.createImage("/disclaimer.png");
                    }
                    // The heading is centred on the top panel, 65 px below cursorY, so it slides
                    // in with that panel.
                    g.drawImage(this.titleImage, this.panelX[0] + this.width / 2, this.cursorY + 65, Graphics.TOP | Graphics.HCENTER);
                }
                g.setColor(235, 205, 205);
                if (this.title == "High Scores") {
                    this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
                    g.setFont(this.font);
                    g.setColor(217, 232, 0);
                    // State 1510 shows the first five records. Each row has a track label, a name
                    // and three time fields.
                    if (this.game.screenState == 1510) {
                        FontRenderer.drawAligned(g, "Time Achiever", this.panelX[1] + this.width / 2, 120, Graphics.TOP | Graphics.HCENTER);
                        for (int row = 0; row < 5; row++) {
                            FontRenderer.drawAligned(g, "Track " + (row + 1), this.panelX[1] + 17, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                            FontRenderer.drawAligned(g, this.game.gameState.bestNames[row], this.panelX[1] + this.width / 4 + 11, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                            // Fields 0 and 1 are followed by ':' and field 2 is not. A value of 9
                            // or less gets a separate "0" drawn 8 px to its left, so 7 renders as
                            // "0" then "7:" near x = 160 + col * 25.
                            for (int col = 0; col < 3; col++) {
                                if (col < 2) {
                                    if (this.game.gameState.records[row][0][col] <= 9) {
                                        FontRenderer.drawAligned(g, "0", this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                                        FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row][0][col]) + ":", this.panelX[1] + this.width * 2 / 3 + 4 + col * 25, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row][0][col]) + ":", this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (this.game.gameState.records[row][0][col] <= 9) {
                                    FontRenderer.drawAligned(g, "0", this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                                    FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row][0][col]), this.panelX[1] + this.width * 2 / 3 + 4 + col * 25, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row][0][col]), this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 145 + row * 24, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    } else if (this.game.screenState == 15110 || this.game.screenState == 15111 || this.game.screenState == 15112 || this.game.screenState == 15113) {
                        g.drawImage(this.leftArrow, this.panelX[1] + 2 * this.cellWidth + 6, 9 * this.cellHeight - 8, 0);
                        g.drawImage(this.rightArrow, this.panelX[1] + 12 * this.cellWidth, 9 * this.cellHeight - 8, 0);
                        int lap = this.game.screenState % 10 + 1;
                        FontRenderer.drawAligned(g, "Quick Race", this.panelX[1] + this.width / 2, 120, Graphics.TOP | Graphics.HCENTER);
                        FontRenderer.drawAligned(g, "Lap " + lap, this.panelX[1] + this.width / 2, 137, Graphics.TOP | Graphics.HCENTER);
                        for (int row = 0; row < 5; row++) {
                            FontRenderer.drawAligned(g, "Track " + (row + 1), this.panelX[1] + 17, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                            FontRenderer.drawAligned(g, this.game.gameState.bestNames[row + 5 * lap], this.panelX[1] + this.width / 4 + 11, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                            for (int col = 0; col < 3; col++) {
                                if (col < 2) {
                                    if (this.game.gameState.records[row + 5 * lap][0][col] <= 9) {
                                        FontRenderer.drawAligned(g, "0", this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                                        FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row + 5 * lap][0][col]) + ":", this.panelX[1] + this.width * 2 / 3 + 4 + col * 25, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                                    } else {
                                        FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row + 5 * lap][0][col]) + ":", this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                                    }
                                } else if (this.game.gameState.records[row + 5 * lap][0][col] <= 9) {
                                    FontRenderer.drawAligned(g, "0", this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                                    FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row + 5 * lap][0][col]), this.panelX[1] + this.width * 2 / 3 + 4 + col * 25, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                                } else {
                                    FontRenderer.drawAligned(g, String.valueOf(this.game.gameState.records[row + 5 * lap][0][col]), this.panelX[1] + this.width * 2 / 3 - 4 + col * 25, 160 + row * 24, Graphics.TOP | Graphics.LEFT);
                                }
                            }
                        }
                    }
                } else {
                    // A single line is drawn at the fixed y of 300.
                    if (this.lineCount == 1) {
                        this.cursorY = 300;
                        g.drawString(this.lines[0], 20, this.cursorY, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // Starts at 2 + 315 = 317 minus scrollOffset, so text rises as the offset
                        // grows. With showNotify's -50, the first line begins at 367, off-screen.
                        this.cursorY += 315;
                        this.cursorY -= this.scrollOffset;
                        int i = this.firstLine;
                        // Stops before a line whose bottom would reach height - 5, which is 315.
                        while (i < this.lineCount && this.cursorY + this.lineHeight < this.height - 5) {
                            FontRenderer.drawAligned(g, this.lines[i], 25, this.cursorY, Graphics.TOP | Graphics.LEFT);
                            this.cursorY += this.lineHeight;
                            i++;
                        }
                        this.visibleLast = (byte) i;
                    }
                    g.setClip(0, 0, this.width, this.height);
                    // The down arrow shows while lines remain below the last one drawn.
                    if (this.visibleLast < this.lineCount) {
                        g.drawImage(this.downArrow, this.panelX[1] + this.width - 30, 295, Graphics.TOP | Graphics.LEFT);
                    }
                    // The up arrow shows once more than seven lines have been reached, or every
                    // line has been drawn.
                    if (this.visibleLast > 7 || this.visibleLast == this.lineCount) {
                        g.drawImage(this.upArrow, this.width - 30, 120, Graphics.TOP | Graphics.LEFT);
                    }
                }
                g.setColor(0, 255, 0);
                // The soft-key label is frame 3 of the command strip, drawn at the bottom-left
                // only while a primary command is set.
                if (this.primaryCommand != null) {
                    drawClippedImage(g, this.softKeyImage, 18, 14, 0, this.height - 14, 3, true);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The loop ends as soon as the thread field stops referring to this thread. A tick with a
     * pending sound plays it and skips animation for that pass.
     */
    public final void run() {
        try {
            Thread currentThread = Thread.currentThread();

            while (currentThread == this.thread) {
                if (this.soundPending) {
                    try {
                        // Plays the sound under the canvas lock, and any failure is ignored so the
                        // flag is still cleared.
                        synchronized (this) {
                            this.game.playSound(this.soundId);
                        }
                    } catch (Exception exception) {
                    }
                    this.soundPending = false;
                } else if (this.animating) {
                    if (this.frameCounter % 3 == 0) {
                        if (this.bounce < 3 && !this.reversing) {
                            this.bounce++;
                        } else if (this.bounce > 0) {
                            this.bounce--;
                            this.reversing = true;
                        }
                        if (this.bounce == 0) {
                            this.reversing = false;
                        }
                    }
                    // From 240 and -240, each panel reaches exactly 0 after 15 ticks and then
                    // stops.
                    if (this.panelX[0] >= this.cellWidth) {
                        this.panelX[0] -= 16;
                    }
                    if (this.panelX[1] < 0) {
                        this.panelX[1] += 16;
                    }
                    if (this.visible) {
                        // Down accelerates scrolling up to speed 3. After release, downLatched
                        // lets the speed drop by one per tick to 0, and then the latch clears.
                        if (this.downHeld) {
                            if (this.scrollSpeed < 3) {
                                this.scrollSpeed++;
                            }
                        } else if (this.scrollSpeed > 0 && this.downLatched) {
                            this.scrollSpeed--;
                        } else {
                            this.downLatched = false;
                        }
                        // Up accelerates reverse scrolling down to -8, but only after a line has
                        // scrolled off and while firstLine is above 0.
                        if (this.upHeld && this.pageTurned && this.firstLine != 0) {
                            if (this.scrollSpeed > -8) {
                                this.scrollSpeed--;
                            }
                        } else {
                            // Near the start (visibleLast at most 8) and with no latch, holding up
                            // sets -2, which cancels the base rate to zero motion. With no keys
                            // held, the speed resets to 0.
                            if (!this.upLatched && this.visibleLast <= 8 && this.upHeld) {
                                this.scrollSpeed = -2;
                            } else if (!this.upLatched && this.visibleLast <= 8 && !this.downHeld && !this.upHeld) {
                                this.scrollSpeed = 0;
                            }
                            // After up is released, a negative speed rises by one per tick while
                            // latched.
                            if (this.scrollSpeed < 0 && this.upLatched) {
                                this.scrollSpeed++;
                            } else {
                                this.upLatched = false;
                            }
                        }

                        // For example, speed 3 moves 5 px per tick and speed -8 moves 6 px
                        // backward.
                        this.scrollOffset += 2 + this.scrollSpeed;

                        // Shifts which line is first without moving the text. Stepping back adds
                        // lineHeight and dropping the top line subtracts it. With lineHeight 17,
                        // back steps need up held at an offset of 167 or less, and forward steps
                        // happen at 202 or more.
                        if (this.scrollOffset <= this.lineHeight + 150 && this.firstLine > 0) {
                            if (this.upHeld) {
                                this.firstLine--;
                                this.scrollOffset += this.lineHeight;
                            }
                        } else if (this.scrollOffset >= this.lineHeight + 185) {
                            this.pageTurned = true;
                            this.firstLine++;
                            this.scrollOffset -= this.lineHeight;
                        }

                        // Scrolling ends through finishScroll once visibleLast is greater than
                        // wrappedLineCount.
                        if (this.wrappedLineCount <= this.visibleLast - 1) {
                            this.finishScroll();
                        }
                    }
                    // The 100 ms wait can be cut short by notify. serviceRepaints makes the paint
                    // finish before the next tick changes state.
                    this.frameCounter++;
                    this.pause(100);
                    this.repaint();
                    this.serviceRepaints();
                } else {
                    // When idle it releases the arrow images and blocks until notified.
                    this.upArrow = null;
                    this.downArrow = null;
                    this.pause(0);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * 0 waits with no timeout unless animation or sound is pending; the check runs under the lock,
     * so a notify sent after the flag is set cannot be lost. -1 wakes one waiter, and any other
     * value is a timed wait.
     */
    public final void pause(int milliseconds) {
        try {
            synchronized (this) {
                if (milliseconds == 0) {
                    if (!this.animating && !this.soundPending)
                        this.wait();
                } else if (milliseconds == -1) {
                    this.notify();
                } else {
                    this.wait(milliseconds);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * In the low-memory case it drops the background, requests GC, stops animation and clears the
     * flag without leaving the page. Otherwise it shows the state divided by ten, so 1510 leads to
     * 151.
     */
    public final void finishScroll() {
        if (this.lowMemory) {
            this.backgroundImage = null;
            System.gc();
            this.animating = false;
            this.lowMemory = false;
            return;
        }
        this.animating = false;
        this.game.showScreen(this.game.screenState / 10);
    }

    /**
     * Clears whichever slot holds this exact command, checking primary first.
     */
    public final void removeCommand(Command command) {
        if (command == this.primaryCommand) {
            this.primaryCommand = null;
            return;
        }
        if (command == this.secondaryCommand) {
            this.secondaryCommand = null;
        }
    }

    /**
     * BACK, CANCEL and EXIT go to the secondary slot and every other type goes to primary. Each
     * slot holds one command and a later call replaces it. super is not called, so the command is
     * kept only here.
     */
    public final void addCommand(Command command) {
        int commandType = command.getCommandType();
        if (commandType != Command.BACK && commandType != Command.CANCEL && commandType != Command.EXIT) {
            this.primaryCommand = command;
            return;
        }
        this.secondaryCommand = command;
    }

    /**
     * Stored and invoked from keyPressed when a soft-key code arrives.
     */
    public final void setCommandListener(CommandListener listener) {
        this.commandListener = listener;
    }

    /**
     * Greedy word wrap. With a 10 px wide "M", maxWidth = 240 - 10 - 50 = 180, and a line breaks
     * once it would pass 150 px. A trailing space is appended so the last word is flushed.
     * firstLine and lineCount are reset first.
     */
    public final void wrapText(String text) {
        int wordStart = 0;
        int lineWidth = 0;
        int prefixWidth = 0;
        int maxWidth = this.width - this.font.stringWidth("M") - this.margin;
        this.firstLine = 0;
        this.lineCount = 0;
        this.lines[this.lineCount] = "";

        String paddedText = text + " ";
        char[] chars = paddedText.toCharArray();
        boolean lastCharWasSpace = false;

        for (int i = 0; i < chars.length; i++) {
            // lineWidth measures only the pending word that starts at wordStart, and prefixWidth
            // holds the width already committed to the line.
            lineWidth += this.font.charWidth(chars[i]);

            if (chars[i] != '\r' && chars[i] != '\n') {
                // A space commits the pending word and the space, then measures the whole line as
                // the new prefix.
                if (chars[i] == ' ') {
                    this.lines[this.lineCount] = this.lines[this.lineCount] + new String(chars, wordStart, i - wordStart) + " ";
                    lineWidth = 0;
                    prefixWidth = this.font.stringWidth(this.lines[this.lineCount]);
                    wordStart = i + 1;
                    lastCharWasSpace = true;
                } else if (lineWidth + prefixWidth > maxWidth - 30) {
                    if (lastCharWasSpace) {
                        this.lineCount++;
                        this.growLines(this.lineCount);
                        this.lines[this.lineCount] = new String(chars, wordStart, i - wordStart);
                        lastCharWasSpace = false;
                    } else {
                        this.lines[this.lineCount] = this.lines[this.lineCount] + new String(chars, wordStart, i - wordStart);
                        this.lineCount++;
                        this.growLines(this.lineCount);
                        this.lines[this.lineCount] = "";
                    }
                    lineWidth = this.font.charWidth(chars[i]);
                    prefixWidth = this.font.stringWidth(this.lines[this.lineCount]);
                    wordStart = i;
                }
            } else {
                this.lines[this.lineCount] = this.lines[this.lineCount] + new String(chars, wordStart, i - wordStart);
                this.lineCount++;
                this.growLines(this.lineCount);
                this.lines[this.lineCount] = "";
                prefixWidth = 0;
                lineWidth = 0;
                wordStart = i + 1;
            }
        }

        // Counts the line still in progress, so an empty input yields a lineCount of 1.
        this.lineCount++;
        this.growLines(this.lineCount);
        this.wrappedLineCount = this.lineCount;
    }

    /**
     * Grows only when the count equals the array length, copying every existing entry into an
     * array five longer. Callers invoke it after each increment, so lines[lineCount] is always a
     * valid index.
     */
    public final void growLines(int currentLineCount) {

        if (currentLineCount == this.lines.length) {
            String[] oldLines = this.lines;
            String[] newLines = new String[this.lines.length + 5];
            System.arraycopy(oldLines, 0, newLines, 0, oldLines.length);
            oldLines = null;
            this.lines = newLines;
            System.gc();
        }
    }

    /**
     * Releasing any key clears both held flags; the latched flags stay set so run can decay the
     * speed.
     */
    public final void keyReleased(int keyCode) {
        this.downHeld = false;
        this.upHeld = false;
    }

    /**
     * Code -2 sets the down flags and -1 sets the up flags. Commands are ignored while hidden,
     * except on High Scores.
     */
    public final void keyPressed(int keyCode) {
        if (keyCode == -2) {
            this.downHeld = true;
            this.downLatched = true;
        }
        if (keyCode == -1) {
            this.upHeld = true;
            this.upLatched = true;
        }
        if (!this.hidden || this.title == "High Scores") {
            // -6 fires the primary command, and -7 plays sound 5 and then fires the secondary.
            // Both require a listener and stop animation.
            if (keyCode == -6) {
                if (this.primaryCommand != null && this.commandListener != null) {
                    this.commandListener.commandAction(this.primaryCommand, this);
                    this.animating = false;
                }
            } else if (keyCode == -7 && this.secondaryCommand != null && this.commandListener != null) {
                this.game.playSound(5);
                this.commandListener.commandAction(this.secondaryCommand, this);
                this.animating = false;
            }

            // On lap pages, LEFT and RIGHT cycle through 15110-15113 and wrap, so LEFT from 15110
            // goes to 15113.
            if (this.game.screenState >= 15110 && this.game.screenState <= 15113) {
                switch (this.getGameAction(keyCode)) {
                    case Canvas.LEFT:

                        this.game.screenState--;
                        if (this.game.screenState < 15110) {
                            this.game.screenState = 15113;
                        }
                        this.repaint();
                        break;
                    case Canvas.RIGHT:

                        this.game.screenState++;
                        if (this.game.screenState > 15113) {
                            this.game.screenState = 15110;
                        }
                        this.repaint();
                        break;
                }
            }
        }
        this.repaint();
    }

    /**
     * All images load inside one try, so a failed load skips the loads after it without reporting.
     */
    public final void showNotify() {
        try {
            this.game.enterFullScreen(this);
            this.game.playSound(5);
            this.backgroundImage = Image.createImage("/menu.jpg");
            this.upArrow = Image.createImage("/uparrow.png");
            this.downArrow = Image.createImage("/downarrow.png");
            this.blockTile = Image.createImage("/block.png");
            this.softKeyImage = Image.createImage("/command.png");
            this.rightArrow = Image.createImage("/rightarrow.png");
            this.leftArrow = Image.createImage("/leftarrow.png");
        } catch (Exception e) {
        }

        this.downHeld = false;
        this.upHeld = false;
        this.panelX[0] = this.width;
        this.panelX[1] = -this.width;
        // Text starts 50 px below its base position, which gives the panels time to slide in
        // first.
        this.scrollOffset = -50;
        this.visibleLast = 0;
        // animating is set before the locked notify so that the woken thread leaves pause(0) and
        // starts ticking.
        this.animating = true;

        synchronized (this) {
            this.notify();
        }
        this.visible = true;
        this.hidden = false;
    }

    /**
     * hidden blocks command keys. Clearing animating sends the thread back into pause(0). Images
     * are dropped for GC and pageTurned is reset for the next visit.
     */
    public final void hideNotify() {
        this.game.stopSounds();
        this.hidden = true;
        this.animating = false;
        this.visible = false;
        this.blockTile = null;
        this.upArrow = null;
        this.downArrow = null;
        this.backgroundImage = null;
        this.titleImage = null;
        this.softKeyImage = null;
        this.rightArrow = null;
        this.leftArrow = null;
        this.pageTurned = false;
        System.gc();
    }
}
