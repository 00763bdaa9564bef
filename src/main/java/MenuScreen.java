/*
 * Draws and drives the game's menu screens on a full-screen Canvas that stands in for an LCDUI
 * List. Callers add items and commands, keyPressed moves the selection and passes selections to
 * the command listener, and paint lays out bordered panels whose geometry comes from panelTable
 * and the cell arrays for the current game.screenState. A thread started in showNotify runs run,
 * which slides the panels in, animates pointer arrows, a spinning car and an attract mode after 40
 * seconds without keys, and on the download screens calls handleResponse. handleResponse fetches
 * text over HTTP through requestData and splits it into track or car records using '#'-separated
 * size lists, with image bytes carried as ISO-8859-1 strings. Key handling, painting and the
 * animation thread share fields such as panelX, keysLocked and pageIndex without locking; only
 * pauseThread and showNotify synchronize, on this object, to park and wake the thread.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Extends Canvas so every menu is drawn by hand, and implements Runnable so this object is both
 * the body of the animation thread and the monitor that pauseThread waits on and showNotify
 * notifies.
 */
public final class MenuScreen extends Canvas implements Runnable {

    public int screenWidth = 240;            // Screen Width
    public int screenHeight = 320;           // Screen height
    public int maxItems = 20;                  // Maximum number of menu items
    /**
     * Field initializers run in textual order, so this already sees screenHeight; with 320 it
     * gives 320 / 3 + 10 = 106 + 10 = 116 pixels, the y of the first list row.
     */
    public int listTop = screenHeight / 3 + 10;          // Top boundary for list
    /**
     * Integer division: 320 / 25 = 12 pixels added to fontHeight to get the row pitch of 23 used
     * throughout paint.
     */
    public int rowPadding = screenHeight / 25;            // Padding of each row
    /**
     * run keeps looping only while the thread executing it is the one stored here; showNotify
     * creates it once and never replaces it.
     */
    Thread menuThread;                  // Animation thread
    SizzlingCars game;           // Reference to calling game
    /**
     * setCommandListener stores the same listener here and in fallbackListener; FIRE tries this
     * field first, while the back and primary soft keys use only this one.
     */
    CommandListener commandListener;    // Reference to command listener for primary and back command
    CommandListener fallbackListener;   // Reference to command listener if exception
    String title;                       // Title for menu
    /**
     * Starts as the empty literal, and the list branches of handleResponse fetch with rq=1 only
     * while it still refers to that literal, so a list body is fetched once for the life of this
     * object; during parsing, any token past the size list replaces it.
     */
    public String responseData = "";
    /**
     * Five slots: 0 to 3 are loaded from resources in showNotify, slot 4 is filled in run from
     * downloaded track data, and paint clears slot 4 while the back command is labelled Exit so it
     * is decoded again later.
     */
    Image[] trackThumbs;
    int itemCount = 0;                // Total number of items
    int selectedIndex = 0;             // Index of the selected item
    int anchorFlags = Graphics.TOP | Graphics.LEFT;     // Alignment for drawing text and images
    /**
     * The array length is fixed at construction from maxItems, so addItem can hold at most 20
     * entries.
     */
    String[] items = new String[maxItems];          // Items list
    /**
     * firstVisible and lastVisible are an inclusive window into items; paint draws exactly these
     * rows and clampScroll keeps the window around selectedIndex.
     */
    int firstVisible = 0;           // Index of the first item
    int lastVisible = 0;            // Index of the last item
    /**
     * Grid unit in pixels: panel rectangles, arrow positions and the panel slide step are all
     * multiples of these 16-pixel cells.
     */
    byte cellWidth = 16;
    byte cellHeight = 16;
    /**
     * Width and height of one frame in the car sprite strip; drawClipped shows frame spinFrame by
     * shifting the strip left by spinFrame * 31 pixels.
     */
    byte carClipWidth = 31;
    byte carClipHeight = 31;
    Command primaryCommand;
    Command backCommand;
    Font font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    int fontHeight = 11;
    /**
     * With the defaults this is (320 - 116) / (11 + 12) = 204 / 23 = 8 rows that fit below
     * listTop; it depends on the three fields declared above it.
     */
    int visibleRows = (screenHeight - listTop)
            / (fontHeight + rowPadding);
    Image backgroundImage = null;
    Image blockImage;
    Image lockImage;
    Image leftSmallArrow;
    Image rightSmallArrow;
    Image[] attractImages;
    Image titleImage;
    Image commandImage;
    /**
     * True between showNotify and hideNotify; while false, run parks in pauseThread(0) until
     * showNotify notifies.
     */
    boolean running;
    /**
     * When true on one of the download states, run starts handleResponse on its next settled
     * frame; handleResponse clears it after a request completes, and drawConnecting keeps its
     * progress sweep looping while it stays true.
     */
    boolean networkReady;
    // Timer for attract mode start
    long lastKeyTime;
    long now;
    long idleTime;
    /**
     * Row number used by drawTrackInfo and drawCarInfo to place the name: 116 + 1 * 23 - 20 = 119
     * pixels from the top.
     */
    int selectedRow = 1;

    /**
     * Per-frame offsets copied from carDeltaRight and carDeltaLeft by run; paint uses all four as
     * horizontal offsets for the four small arrows around the selected item, which makes them
     * jiggle.
     */
    int carOffsetX;
    int carOffsetY;
    int carOffsetX2;
    int carOffsetY2;
    /**
     * Width in pixels of the clip that paints the green copy of "Connecting"; in the plain
     * connecting branch a value of 0 does not advance, so the sweep stays hidden until something
     * sets it to 1.
     */
    int connectProgress = 0;
    /**
     * Stepped once every third frame by run, rising 0, 1, 2, 3 and falling back to 0, with blinkOn
     * true on the way down.
     */
    byte blinkLevel = 0;
    /**
     * Highest selectable carIndex: 3 for the four bundled cars, raised to 4 by paint once a
     * downloaded car strip has been decoded into carImages[4].
     */
    byte maxCarIndex = 3;
    /**
     * itemIndex runs from 1 to lastRow + 1, so 3 gives four tracks; run raises it to 4 when a
     * downloaded track header exists.
     */
    byte lastRow = 3;
    public Image[] carImages;
    public Image rightArrow;
    public Image leftArrow;
    public Image menuCarImage;
    public Image accelImage;
    public Image gripImage;
    public Image steeringImage;
    public Image barImage;
    /**
     * Replaced by a new instance every frame while panel 0 is still sliding, so its x follows
     * panelX[1] until the panels settle.
     */
    TextInputCanvas textInput;
    public boolean blinkOn = false;

    // Left to Right
    public byte[][] carDeltaRight = {
        {6, 2}, {4, 2}, {-4, -2}, {-6, -2}, {2, -2}, {2, -2}, {14, -2}
    };

    /**
     * Finds the current game.screenState in row 0 of panelTable and copies that column's panel
     * count and first cell index. State 101, for example, gives panelCount 2 and firstCell 4, so
     * paint draws body panels from cells 4 to 7. If the state is not in the table, the previous
     * values stay in place.
     */
    public final void loadPanels() {
        try {
            for (int i = 0; i < 22; i++) {
                if (panelTable[0][i] == game.screenState) {
                    panelCount = panelTable[1][i];
                    firstCell = panelTable[2][i];
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Every key goes to the text input first and refreshes the idle timer. A key pressed during
     * attract mode only ends attract mode, and while keysLocked is set (panels sliding or a
     * request running) no navigation happens. Otherwise both switches below run for the same key:
     * one on the game action and one on the raw key code.
     */
    public final void keyPressed(int key) {
        this.textInput.handleKeyCode(key);
        this.lastKeyTime = System.currentTimeMillis();
        if (this.attractMode) {
            this.attractMode = false;
        } else if (!this.keysLocked) {
            switch (this.getGameAction(key)) {
                case Canvas.UP:
                    if (this.itemCount > 0) {
                        // Java's % keeps the sign of the dividend, so itemCount is added before
                        // the second %: with 5 items, selectedIndex 0 becomes ((-1 % 5) + 5) % 5 =
                        // 4, wrapping to the last item.
                        this.selectedIndex = ((this.selectedIndex - 1) % this.itemCount + this.itemCount) % this.itemCount;
                        // Moves the visible window so the new selection stays drawn before
                        // repainting.
                        this.clampScroll();
                        this.game.playSound(5);
                        this.repaint();
                    }
                    break;
                case Canvas.LEFT:
                    // LEFT depends on the screen: states 101 and 1110 cycle the car, 1010 and
                    // 11100 cycle the 1-based track number, 122 and 121 page through the
                    // downloaded track or car lists, and 111 cycles the lap count 1 to 4.
                    if (this.game.screenState != 101 && this.game.screenState != 1110) {
                        if (this.game.screenState != 1010 && this.game.screenState != 11100) {
                            if (this.game.screenState == 122) {                                
                                if (this.pageIndex > 0) {
                                    --this.pageIndex;
                                } else {
                                    // Wrapping to the last page reads trackNames.length, so this
                                    // path expects handleResponse to have filled the downloaded
                                    // track list.
                                    this.pageIndex = this.trackNames.length - 1;
                                }                                
                            } else if (this.game.screenState == 121) {                                
                                if (this.pageIndex > 0) {
                                    --this.pageIndex;
                                } else {
                                    this.pageIndex = this.carNames.length - 1;
                                }                                
                            } else if (this.game.screenState == 111) {                                
                                if (this.selectedLaps > 1) {
                                    --this.selectedLaps;
                                } else {
                                    this.selectedLaps=4;
                                }                                
                            }
                        } else {
                            // Decrement first, then wrap: with lastRow 3, itemIndex 1 becomes 0
                            // and wraps to 4; the upper check matters only if lastRow has shrunk
                            // below the current value.
                            --this.itemIndex;
                            if (this.itemIndex < 1) {
                                this.itemIndex = (byte) (this.lastRow + 1);
                            } else if (this.itemIndex > this.lastRow + 1) {
                                this.itemIndex = 1;
                            }
                        }
                    } else {
                        // carIndex 0 becomes -1 and wraps to maxCarIndex, which is 3, or 4 once a
                        // downloaded car is present.
                        --this.carIndex;
                        if (this.carIndex < 0) {
                            this.carIndex = this.maxCarIndex;
                        } else if (this.carIndex > this.maxCarIndex) {
                            this.carIndex = 0;
                        }
                    }
                    break;
                case Canvas.DOWN:
                    if (this.itemCount > 0) {
                        // Wraps forward: with 5 items, index 4 becomes (4 + 1) % 5 = 0.
                        this.selectedIndex = (this.selectedIndex + 1)
                                % this.itemCount;
                        this.clampScroll();
                        this.game.playSound(5);
                        this.repaint();
                    }
                    break;
                case Canvas.RIGHT:

                    // Mirrors the LEFT branch in the other direction, with the same wrap rules for
                    // each screen.
                    if (this.game.screenState != 101 && this.game.screenState != 1110) {
                        if (this.game.screenState != 1010 && this.game.screenState != 11100) {
                            if (this.game.screenState == 122) {
                                if (this.pageIndex < this.trackNames.length - 1) {
                                    ++this.pageIndex;
                                } else {
                                    this.pageIndex = 0;
                                }
                            } else if (this.game.screenState == 121) {
                                if (this.pageIndex < this.carNames.length - 1) {
                                    ++this.pageIndex;
                                } else {
                                    this.pageIndex = 0;
                                }
                            } else if (this.game.screenState == 111) {                              
                                if (this.selectedLaps < 4) {
                                    ++this.selectedLaps;
                                } else {
                                    this.selectedLaps=1;
                                }
                            }
                        } else {
                            ++this.itemIndex;
                            if (this.itemIndex < 1) {
                                this.itemIndex = (byte) (this.lastRow + 1);
                            } else if (this.itemIndex > this.lastRow + 1) {
                                this.itemIndex = 1;
                            }
                        }
                    } else {
                        ++this.carIndex;
                        if (this.carIndex < 0) {
                            this.carIndex = this.maxCarIndex;
                        } else if (this.carIndex > this.maxCarIndex) {
                            this.carIndex = 0;
                        }
                    }
                    break;                
                case Canvas.FIRE:

                    // FIRE does nothing on the text entry states 101000 and 1110000.
                    if (this.game.screenState == 101000 || this.game.screenState == 1110000) {
                        break;
                    }

                    // The click sounds before the lock test below, so it plays even when a locked
                    // track refuses the selection.
                    this.game.playSound(5);
                    // Only proceed on the track screens if the selected track is unlocked
                    if (this.game.screenState != 1010 && this.game.screenState != 11100
                            || !this.game.gameCanvas.state.secondaryMode && this.itemIndex - 1 < this.game.gameCanvas.state.unlockedTracks
                            || this.game.screenState != 1010 && this.game.screenState != 11100
                            || this.game.gameCanvas.state.secondaryMode && this.itemIndex - 1 < this.game.gameCanvas.state.secondaryUnlockedTracks) {
                        if (this.commandListener != null) {
                            // Sends List.SELECT_COMMAND, as a real List would, so one listener can
                            // serve this screen and List screens alike.
                            this.commandListener.commandAction(List.SELECT_COMMAND, this);
                        } else if (this.fallbackListener != null) {
                            this.fallbackListener.commandAction(List.SELECT_COMMAND, this);
                        }
                        // Puts panels 0 and 2 off the right edge and panel 1 off the left edge so
                        // run slides them back in, 16 pixels per frame, 240 / 16 = 15 frames.
                        // loadPanels runs after the listener so it reads the layout of whatever
                        // state the listener switched to.
                        this.panelX[0] = this.screenWidth;
                        this.panelX[1] = -this.screenWidth;
                        this.panelX[2] = this.screenWidth;
                        this.loadPanels();
                    }
                    break;
            }
            // Raw code -7 sends the back command and -6 sends the primary command; text entry
            // states ignore -7.
            switch (key) {
                case -7:
                    if (this.game.screenState == 101000 || this.game.screenState == 1110000) {
                        break;
                    }
                    // The back command is sent only if both it and the listener exist, but the
                    // panels are reset and the layout reloaded in either case.
                    if (this.backCommand != null && this.commandListener != null) {
                        this.commandListener.commandAction(this.backCommand, this);
                    }
                    this.panelX[0] = this.screenWidth;
                    this.panelX[1] = -this.screenWidth;
                    this.panelX[2] = this.screenWidth;
                    this.loadPanels();
                    break;
                case -6:
                    // Same unlock rule as FIRE. The early return skips nothing further, since this
                    // is the last statement of the method.
                    if (this.game.screenState != 1010 && this.game.screenState != 11100
                            || !this.game.gameCanvas.state.secondaryMode && this.itemIndex - 1 < this.game.gameCanvas.state.unlockedTracks
                            || this.game.screenState != 1010 && this.game.screenState != 11100
                            || this.game.gameCanvas.state.secondaryMode && this.itemIndex - 1 < this.game.gameCanvas.state.secondaryUnlockedTracks) {
                        this.game.playSound(5);
                        if (this.primaryCommand != null && this.commandListener != null) {
                            this.commandListener.commandAction(this.primaryCommand, this);
                        }

                        this.panelX[0] = this.screenWidth;
                        this.panelX[1] = -this.screenWidth;
                        this.panelX[2] = this.screenWidth;

                        this.loadPanels();
                        return;
                    }
                    break;
            }
        }

    }
    /**
     * Three rows across 22 screen states: row 0 is the state code, row 1 is how many body panels
     * follow the header (1 or 2, matching the two spare slots in panelX), and row 2 is the even
     * index of the first cell pair used for those panels.
     */
    int[][] panelTable = {{1, 10, 101, 1010, 10100, 101000, 11, 111, 1110, 11100, 111000, 1110000, 12, 122, 1220, 121, 1210, 13, 14, 15, 151, 1511}, {1, 1, 2, 2, 1, 1, 1, 1, 2, 2, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1}, {2, 12, 4, 8, 22, 16, 12, 20, 4, 8, 22, 16, 12, 2, 2, 2, 2, 2, 14, 14, 12, 24}};
    int panelCount;
    int firstCell;
    public byte carIndex = 0;
    public byte spinFrame = 0;

    /**
     * Horizontal offset of each panel: index 0 is the header, and 1 and 2 are body panels. A value
     * of 0 means settled, and run slides each toward 0 in 16-pixel steps.
     */
    int[] panelX = {
        screenWidth, -screenWidth, screenWidth
    };
    int panelIndex = 0;
    /**
     * Cells come in pairs. An even index gives a border rectangle in cell units (x, y, width,
     * height); the following odd index gives the block fill as column range cellX..cellW-1 and row
     * range cellY..cellH-1. Cell 0, for example, is a frame at 16, 64 of size 208 x 32 pixels, and
     * cell 1 fills rows 4 and 5, columns 1 to 13.
     */
    byte[] cellX = {
        1, 1, 1, 1, 1, 1, 10, 10, 1, 1, 8, 8, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1, 1
    };
    byte[] cellY = {
        4, 4, 7, 7, 7, 7, 15, 15, 7, 7, 15, 15, 7, 7, 7, 7, 7, 7, 15, 15, 7, 7, 7, 7, 7, 7
    };
    byte[] cellW = {
        13, 14, 13, 14, 11, 12, 4, 14, 10, 11, 6, 14, 13, 14, 13, 14, 8, 9, 13, 14, 6, 7, 11, 12, 13, 14
    };
    byte[] cellH = {
        2, 6, 12, 19, 7, 14, 3, 18, 7, 14, 4, 19, 4, 11, 6, 13, 2, 9, 2, 17, 4, 11, 5, 12, 8, 15
    };
    /**
     * One entry per carIndex 0 to 4, in cells: paint draws each stat bar as entry * 16 pixels
     * wide, so car 2 gets accel 80, steering 80 and grip 48 pixels.
     */
    byte steeringBars[] = {
        4, 3, 5, 2, 5
    };
    byte accelBars[] = {
        5, 4, 5, 4, 5
    };
    byte gripBars[] = {
        4, 6, 3, 5, 3
    };
    public boolean keysLocked = false;
    /**
     * Index into the two offset tables, cycling 0 to 6; at 7 run resets it to 0 in the same frame.
     */
    int animStep = 0;
    boolean attractMode;

    /**
     * Set by run for states 1220 and 1210 before their request; it sends drawConnecting down the
     * path that ends with "Download Complete" and a switch to nextScreenCode.
     */
    boolean downloadComplete = false;
    /**
     * Set once a list has been parsed or the connecting animation has finished; run then releases
     * the splash canvas flags, unlocks keys and turns showingTrackInfo on.
     */
    boolean pendingReturn = false;

    boolean showingTrackInfo = false;

    int pageIndex = 0;
    /**
     * Counts settled frames only: run increments it outside the sliding phase, so the blink and
     * attract pacing hold still while panels move.
     */
    int frameCount = 0;
    /**
     * x of the car sprite crossing the attract screen: it starts at 240 and moves 15 pixels left
     * every fifth frame. After 28 moves it reaches 240 - 420 = -180, which is not above -177, so
     * it jumps back to the right edge; 177 is the width of one sprite frame.
     */
    int attractX = 240;
    byte flashFrame = 0;
    int blockRow;
    int blockCol;
    int blockSize = 8;
    byte selectedLaps = 1;
    /**
     * Picks the branch in handleResponse and the endpoint in requestData: 1 and 3 fetch and parse
     * a list, 2 and 4 fetch one item by id; showConnectionError resets it to 0.
     */
    int requestType;
    String[] trackNames;
    String[] trackIds;
    String[] trackDescriptions;
    Image[] trackPreviews;
    String[] carNames;
    String[] carIds;
    String[] carInfoStrings;
    Image[] carPreviews;
    /**
     * Value of the response header named header1 from the latest request; for list requests it
     * holds the '#'-separated size list, and for item requests it is passed to saveTrack or
     * saveCar.
     */
    String responseHeader = "";
    /**
     * Copied from responseHeader the first time a list is parsed and reused after that; the track
     * and car list branches both read this field and responseData.
     */
    String cachedList = "";
    /**
     * Screen that drawConnecting shows when its animation ends: 12 at first, 122 after a track is
     * saved, 121 after a car is saved.
     */
    int nextScreenCode = 12;
    /**
     * run sets it just before calling handleResponse, and each request branch clears it first, so
     * one call handles one request.
     */
    boolean requestPending;

    // HTTP connection for getting data
    HttpConnection connection = null;
    // Digit patterns 1-4 drawn as blocks
    final byte[][] blockShape1 = {
        {
            1, 1, 0
        }, {
            0, 1, 0
        }, {
            0, 1, 0
        }, {
            0, 1, 0
        }, {
            0, 1, 0
        }
    };
    /**
     * Five rows by three columns, read as blockShape[row][col]; drawSelectedLaps fills an 8-pixel
     * square for each 1, giving a 24 x 40 pixel digit.
     */
    final byte[][] blockShape2 = {
        {
            1, 1, 1
        }, {
            0, 0, 1
        }, {
            1, 1, 1
        }, {
            1, 0, 0
        }, {
            1, 1, 1
        }
    };
    final byte[][] blockShape3 = {
        {
            1, 1, 1
        }, {
            0, 0, 1
        }, {
            1, 1, 1
        }, {
            0, 0, 1
        }, {
            1, 1, 1
        }
    };
    final byte[][] blockShape4 = {
        {
            1, 0, 1
        }, {
            1, 0, 1
        }, {
            1, 1, 1
        }, {
            0, 0, 1
        }, {
            0, 0, 1
        }
    };
    /**
     * Indexed by itemIndex - 1 on the track screens; slot 4 starts empty and run copies the
     * downloaded track's name into it.
     */
    String[] descriptions = {
        "Race through the forest which is full of lush greenery. But lookout"
        + " for the deadly twists and turns.",
        "Slide and ride through the dangerous and slippery Ice. This track will"
        + " definitely cool you off.",
        "Ride through this burning hot track as you race for victory." + " Watchout for those desert storms.",
        "Race through the countryside filled with trees and curves."
        + " Lookout for the Pedestrians.",
        ""
    };

    /**
     * 1-based track number on states 1010 and 11100, reset to 1 in showNotify; paint subtracts 1
     * to index descriptions and trackThumbs.
     */
    byte itemIndex = 1;

    public MenuScreen(String s, SizzlingCars g) {
        connection = null;
        this.title = s;
        this.game = g;

        // Asks the game to make this canvas full screen as soon as it exists; showNotify repeats
        // the call each time the menu appears.
        game.enterFullScreen(this);
       
        textInput = new TextInputCanvas(32, 122, 90, 20, 8, 0, g);
    }

    /**
     * Treats image as a horizontal strip of frames imageWidth wide: the clip keeps one frame's
     * area at x, y, and the strip is drawn frameIndex widths further left. Spin frame 5 of the
     * 31-pixel car strip draws the strip at x - 155. The clip is two pixels taller than the frame,
     * and it is reset to the whole screen afterwards so later drawing is not cut off.
     */
    public final void drawClipped(Graphics g, Image image, int imageWidth, int imageHeight, int x, int y, int frameIndex, boolean useAnchor) {
        g.setClip(x, y, imageWidth, imageHeight + 2);
        g.drawImage(image, x - frameIndex * imageWidth, y, 0);
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    public final void refresh() {
        this.repaint();
    }

    /**
     * Animation loop, one frame per pass: advance the offset tables, blink and spin counters,
     * slide panels, check idle time, then either keep keys locked while sliding or run per-screen
     * work, and finally sleep frameDelay ms and repaint. Exceptions are caught per pass, so one
     * failing frame does not end the thread.
     */
    public final void run() {
        Thread current = Thread.currentThread();

        while (current == this.menuThread) {
            try {
                if (!this.running) {
                    // Parks the thread on this object's monitor until showNotify sets running and
                    // notifies.
                    this.pauseThread(0);
                } else {
                    if (this.animStep < 7) {
                        this.carOffsetX = this.carDeltaRight[this.animStep][0];
                        this.carOffsetY = this.carDeltaRight[this.animStep][1];
                        this.carOffsetX2 = this.carDeltaLeft[this.animStep][0];
                        this.carOffsetY2 = this.carDeltaLeft[this.animStep][1];
                        ++this.animStep;
                    } else {
                        this.animStep = 0;
                        this.carOffsetX = this.carDeltaRight[this.animStep][0];
                        this.carOffsetY = this.carDeltaRight[this.animStep][1];
                        this.carOffsetX2 = this.carDeltaLeft[this.animStep][0];
                        this.carOffsetY2 = this.carDeltaLeft[this.animStep][1];
                    }
                    if (this.frameCount % 3 == 0) {
                        // Produces a triangle wave: from 0 it counts up while blinkOn is false, at
                        // 3 it turns blinkOn on and counts down, and on reaching 0 blinkOn goes
                        // false so the climb starts again.
                        if (this.blinkLevel < 3) {
                            if (!this.blinkOn) {
                                ++this.blinkLevel;
                            } else if (this.blinkLevel > 0) {
                                --this.blinkLevel;
                                this.blinkOn = true;
                            }
                        } else if (this.blinkLevel > 0) {
                            --this.blinkLevel;
                            this.blinkOn = true;
                        }
                        if (this.blinkLevel == 0) {
                            this.blinkOn = false;
                        }
                    }
                    // Counts down through 32 car frames, so 0 wraps to 31 and the car turns in the
                    // opposite direction to the strip's order.
                    --this.spinFrame;
                    if (this.spinFrame < 0) {
                        this.spinFrame = 31;
                    } else if (this.spinFrame > 31) {
                        this.spinFrame = 0;
                    }

                    // Panels 0 and 2 move left and panel 1 moves right by one cell per frame;
                    // starting from ±240, each reaches 0 after 15 frames and then stops.
                    if (this.panelX[0] >= this.cellWidth) {
                        this.panelX[0] -= this.cellWidth;
                    }
                    if (this.panelX[1] < 0) {
                        this.panelX[1] += this.cellWidth;
                    }
                    if (this.panelX[2] >= this.cellWidth) {
                        this.panelX[2] -= this.cellWidth;
                    }
                    this.now = System.currentTimeMillis();
                    this.idleTime = this.now - this.lastKeyTime;
                    if (this.idleTime >= 40000L && !this.attractMode) {
                        // Adding the idle time moves lastKeyTime up to now, so the next idle
                        // period is measured from the moment attract mode began.
                        this.lastKeyTime += this.idleTime;
                        this.attractMode = true;
                    }
                    if (this.attractMode && this.frameCount % 5 == 0) {
                        if (this.attractX > -177) {
                            this.attractX -= 15;
                        } else {
                            this.attractX = this.screenWidth;
                        }
                        if (this.flashFrame < 2) {
                            ++this.flashFrame;
                        } else {
                            this.flashFrame = 0;
                        }
                    }
                    // Checked after this frame's slide step, so keys unlock on the same frame
                    // panel 0 reaches 0; sliding frames wait 3 ms and settled frames 5 ms.
                    if (this.panelX[0] >= this.cellWidth) {
                        this.keysLocked = true;
                        this.textInput = new TextInputCanvas(42 + this.panelX[1], 122, 120, 20, 6, 0, this.game);
                        this.frameDelay = 3;
                    } else {
                        this.keysLocked = false;
                        this.frameDelay = 5;
                        // On the four download states with the network flag set, the request runs
                        // right here on the animation thread, so no frames or repaints happen
                        // until handleResponse returns.
                        if ((this.game.screenState == 122 || this.game.screenState == 1220 || this.game.screenState == 121 || this.game.screenState == 1210) && this.networkReady) {
                            this.connectProgress = 1;
                            this.keysLocked = true;
                            this.game.splashCanvas.paused = true;
                            this.game.splashCanvas.running = true;
                            this.game.splashCanvas.sleep(-1);
                            // Only the item download states 1220 and 1210 get the completion
                            // message; the list states 122 and 121 go back to the info page
                            // through pendingReturn.
                            if (this.game.screenState == 1220 || this.game.screenState == 1210) {
                                this.downloadComplete = true;
                            }

                            this.showingTrackInfo = false;
                            this.requestPending = true;
                            this.handleResponse();
                        } else if (this.pendingReturn) {
                            this.game.splashCanvas.paused = false;
                            this.game.splashCanvas.running = false;
                            this.pendingReturn = false;
                            this.keysLocked = false;
                            this.showingTrackInfo = true;
                        }

                        // On the track screens, decodes a downloaded track once: the
                        // trackThumbs[4] == null test skips the work after a successful decode.
                        // The header is '#'-separated: a record count N (1 to header length / 6)
                        // followed by N * 6 sizes, and tokens after those are ignored.
                        if (this.game.screenState == 1010 || this.game.screenState == 11100) {
                            int count = 0;
                            int tokenNumber = 0;
                            int curIndex = 0;
                            int p = 0;
                            int[] szs = null;
                            int j = 0;
                            this.game.gameState.loadTrackData();
                            if (this.game.gameState.trackHeader != null && this.trackThumbs[4] == null) {
                                this.lastRow = 4;
                                Tokenizer t = new Tokenizer(this.game.gameState.trackHeader);
                                while (!t.finished) {
                                    String token = t.nextToken('#');
                                    // Empty tokens, as produced by two '#' in a row, are skipped
                                    // and do not advance curIndex.
                                    if (!token.equals("") && token != null) {
                                        if (count == 0) {
                                            tokenNumber = Integer.parseInt(token);
                                            if (tokenNumber == 0) {
                                                break;
                                            }
                                            // The count is bounded by the header length because
                                            // each size needs at least a digit and a separator; a
                                            // count of 0 or one out of range stops parsing and
                                            // leaves szs null.
                                            if (tokenNumber < 0 || tokenNumber > this.game.gameState.trackHeader.length() / 6) {
                                                break;
                                            }
                                        }
                                        if (curIndex <= tokenNumber * 6) {
                                            if (count == 0) {
                                                ++count;
                                                szs = new int[tokenNumber * 6];
                                            } else {
                                                szs[p++] = Integer.parseInt(token);
                                            }
                                        }
                                        ++curIndex;
                                    }
                                }

                                // Data begins at offset 1, and sizesFit confirms all sizes lie
                                // inside trackData before any substring. The name and image are
                                // the last two fields: with sizes 2, 3, 4, 5, 6, 7, i becomes 1 +
                                // 2 + 3 + 4 + 5 = 15, the name is chars 15 to 20 and the image is
                                // chars 21 to 27, ending at 28.
                                if (szs != null && this.sizesFit(szs, 1, this.game.gameState.trackData.length())) {
                                    int i = 1;
                                    j = 0;
                                    while (j < szs.length - 2) {
                                        i += szs[j++];
                                    }
                                    String trackName = this.game.gameState.trackData.substring(i, szs[j] + i);
                                    this.descriptions[4] = trackName;
                                    i += szs[j];
                                    String trackImage = this.game.gameState.trackData.substring(i, szs[++j] + i);
                                    // Each char here is in the range 0 to 255, and ISO-8859-1 maps
                                    // each one back to a single byte, so this recovers the raw
                                    // image bytes.
                                    byte[] ba = trackImage.getBytes("ISO-8859-1");
                                    try {
                                        // A decode failure leaves slot 4 null, so the same parse
                                        // is tried again on the next frame.
                                        this.trackThumbs[4] = Image.createImage(ba, 0, ba.length);
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                        ++this.frameCount;
                    }

                    this.pauseThread(this.frameDelay);
                    this.repaint();
                }
            } catch (Exception e) {
                System.out.println("error in menu run");
                e.printStackTrace();
            }
        }
    }

    /**
     * Three modes on this object's monitor: 0 waits with no timeout while running is false, -1
     * wakes one waiter, and any other value waits that many milliseconds, which a notify can cut
     * short. Interrupts and other exceptions are only printed.
     */
    public final void pauseThread(int i) {
        try {
            synchronized (this) {
                if (i == 0) {
                    if (!this.running)
                        this.wait();
                } else if (i == -1) {
                    this.notify();
                } else {
                    this.wait(i);
                }
                return;
            }
        } catch (Exception e) {
           e.printStackTrace();
        }
    }
    /**
     * Each pair is carDeltaRight's pair with both signs flipped, so the left-pointing arrows after
     * the item move opposite to the right-pointing ones before it.
     */
    byte[][] carDeltaLeft = {
        {
            -6, -2
        }, {
            -4, -2
        }, {
            4, 2
        }, {
            6, 2
        }, {
            -2, 2
        }, {
            -2, 2
        }, {
            -14, 2
        }

    };

    /**
     * Reloads the layout for the current state, resets the track and page choices, loads images,
     * starts the thread if needed and wakes it. Images load in two try blocks: a missing file in
     * the first leaves only the rest of that block null, but a missing file in the second skips
     * every later load, including starting the thread.
     */
    public final void showNotify() {
        if (this.running) // already shown: MicroEmulator's setCurrent of the current screen
            return;
        this.game.enterFullScreen(this);
        this.loadPanels();
        this.itemIndex = 1;
        this.pageIndex = 0;
        try {
            this.backgroundImage = Image.createImage("/menu.jpg");
            this.blockImage = Image.createImage("/block.png");
            this.lockImage = Image.createImage("/lock.png");
            this.commandImage = Image.createImage("/command.png");
        } catch (Exception e) {
        }
        try {
            this.maxCarIndex = 3;
            // Slot 4 stays empty here; paint fills it from downloaded car data and raises
            // maxCarIndex to 4.
            this.carImages = new Image[5];
            for (int i = 0; i < 4; ++i) {
                this.carImages[i] = Image.createImage("/car" + (i + 1) + ".png");
            }
            this.trackThumbs = new Image[5];
            for (int i = 0; i < 4; ++i) {
                this.trackThumbs[i] = Image.createImage("/track" + (i + 1) + ".png");
            }
            this.attractImages = new Image[3];
            for (int i = 0; i < 3; ++i) {
                this.attractImages[i] = Image.createImage("/" + (i + 1) + ".jpg");
            }
            this.rightArrow = Image.createImage("/rightarrow.png");
            this.leftArrow = Image.createImage("/leftarrow.png");
            this.leftSmallArrow = Image.createImage("/larrow.png");
            this.rightSmallArrow = Image.createImage("/rarrow.png");
            this.accelImage = Image.createImage("/acc.png");
            this.gripImage = Image.createImage("/grip.png");
            this.steeringImage = Image.createImage("/stairing.png");
            this.barImage = Image.createImage("/bar.png");
            if (this.menuThread == null) {
                this.menuThread = new Thread(this);
                this.menuThread.start();
            }
        } catch (Exception e) {
        }
        // Set after the loads so a thread woken by the notify below finds images in place;
        // resetting lastKeyTime keeps attract mode from starting at once.
        this.running = true;
        this.lastKeyTime = System.currentTimeMillis();

        this.textInput.reset();

        try {
            synchronized (this) {
                this.notify();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Drops every image reference and requests garbage collection, then clears running so run
     * parks at its next pass. showNotify reloads the images the next time the menu appears.
     */
    public final void hideNotify() {
        if (this.isShown()) // still on screen: MicroEmulator's setCurrent of the current screen
            return;
        this.game.stopSounds();
        this.backgroundImage = null;
        this.carImages = null;
        this.blockImage = null;
        this.rightArrow = null;
        this.leftArrow = null;
        this.titleImage = null;
        this.attractImages = null;
        this.leftSmallArrow = null;
        this.rightSmallArrow = null;
        this.menuCarImage = null;
        this.trackThumbs = null;
        this.lockImage = null;
        this.commandImage = null;

        this.accelImage = null;
        this.gripImage = null;
        this.steeringImage = null;
        this.barImage = null;

        System.gc();
        this.running = false;
        this.textInput.reset();
    }

    final void drawTrackInfo(Graphics g) {

        // Centres the name on panel 0: x = panelX[0] + (240 - width) / 2 and y = 119. The
        // description is word-wrapped and painted through the game's highScoreForm, whose textMode
        // is turned on and back off around it; the preview sits at y = 116 + 23 + 106 = 245 and
        // the paging arrows at y = 256.
        FontRenderer.drawAligned(g, this.trackNames[this.pageIndex], this.panelX[0] + (screenWidth
                - FontRenderer.textWidth(this.trackNames[this.pageIndex]))
                / 2, this.listTop + this.selectedRow * (this.fontHeight + this.rowPadding) - 20, Graphics.TOP | Graphics.LEFT);
        this.game.highScoreForm.textMode = true;
        this.game.highScoreForm.margin = 10;
        this.game.highScoreForm.wrapText(this.trackDescriptions[this.pageIndex]);
        this.game.highScoreForm.margin = 50;
        this.game.highScoreForm.cursorY = 90;
        this.game.highScoreForm.lineHeight = 20;
        this.game.highScoreForm.indent = this.panelX[1];
        this.game.highScoreForm.paint(g);
        this.game.highScoreForm.textMode = false;
        g.drawImage(this.trackPreviews[this.pageIndex], this.panelX[0] + (screenWidth - this.trackPreviews[this.pageIndex].getWidth()) / 2, this.listTop + this.selectedRow * (this.fontHeight + this.rowPadding) + 106, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.leftArrow, this.panelX[1] + 2 * this.cellWidth + 4, 16 * this.cellHeight, 0);
        g.drawImage(this.rightArrow, this.panelX[1] + 12 * this.cellWidth + 4, 16 * this.cellHeight, 0);
    }

    final void drawCarInfo(Graphics g) {

        // Same layout as drawTrackInfo, using the car arrays; the preview sits 3 pixels lower, at
        // y = 248.
        FontRenderer.drawAligned(g, this.carNames[this.pageIndex], this.panelX[0] + (screenWidth
                - FontRenderer.textWidth(this.carNames[this.pageIndex]))
                / 2, this.listTop + this.selectedRow * (this.fontHeight + this.rowPadding) - 20, Graphics.TOP | Graphics.LEFT);
        this.game.highScoreForm.textMode = true;
        this.game.highScoreForm.margin = 10;
        this.game.highScoreForm.wrapText(this.carInfoStrings[this.pageIndex]);
        this.game.highScoreForm.margin = 50;
        this.game.highScoreForm.cursorY = 90;
        this.game.highScoreForm.lineHeight = 20;
        this.game.highScoreForm.indent = this.panelX[1];
        this.game.highScoreForm.paint(g);
        this.game.highScoreForm.textMode = false;
        g.drawImage(this.carPreviews[this.pageIndex], this.panelX[0] + (screenWidth - this.carPreviews[this.pageIndex].getWidth()) / 2, this.listTop + this.selectedRow * (this.fontHeight + this.rowPadding) + 109, Graphics.TOP | Graphics.LEFT);
        g.drawImage(this.leftArrow, this.panelX[1] + 2 * this.cellWidth + 4, 16 * this.cellHeight, 0);
        g.drawImage(this.rightArrow, this.panelX[1] + 12 * this.cellWidth + 4, 16 * this.cellHeight, 0);
    }

    /**
     * Draws "Connecting" in white, then again in green through a clip connectProgress pixels wide
     * that starts just left of the text, so the green sweeps across it. For a text 100 pixels
     * wide, begin is 68 and end is 170. On item downloads the sweep loops while networkReady is
     * set; once the request clears it, progress climbs past end, "Download Complete" is shown, and
     * above end + 15 the game moves to nextScreenCode.
     */
    final void drawConnecting(Graphics g) {
        try {
            this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
            g.setFont(this.font);
            g.setColor(255, 255, 255);
            int begin = (screenWidth - this.font.stringWidth("Connecting")) / 2 - 2;
            int end = (screenWidth + this.font.stringWidth("Connecting")) / 2;
            if (!this.downloadComplete) {
                // The x multiplies panelX[1] by the cell width, so the text is centred only once
                // panel 1 has settled at 0.
                g.drawString("Connecting", this.panelX[1] * this.cellWidth + screenWidth / 2, 12 * this.cellHeight + 2, Graphics.TOP | Graphics.HCENTER);
                g.setClip(begin, 11 * this.cellHeight + 2, this.connectProgress, 50);
                g.setColor(0, 255, 0);
                g.drawString("Connecting", this.panelX[1] * this.cellWidth + screenWidth / 2, 12 * this.cellHeight + 2, Graphics.TOP | Graphics.HCENTER);
                // The sweep advances only after something has started it at a non-zero value, and
                // when it passes end it restarts at 1.
                if (this.connectProgress != 0) {
                    this.connectProgress += 2;
                }
                if (this.connectProgress > end) {
                    this.connectProgress = 1;
                    this.downloadComplete = false;
                }
                return;
            }
            if (this.connectProgress < end && this.networkReady) {
                g.drawString("Connecting", this.panelX[1] * this.cellWidth + screenWidth / 2, 12 * this.cellHeight + 2, Graphics.TOP | Graphics.HCENTER);
                g.setClip(begin, 11 * this.cellHeight + 2, this.connectProgress, 50);
                g.setColor(0, 255, 0);
                g.drawString("Connecting", this.panelX[1] * this.cellWidth + screenWidth / 2, 12 * this.cellHeight + 2, Graphics.TOP | Graphics.HCENTER);

            } else if (this.downloadComplete) {
                g.setColor(0, 255, 0);
                FontRenderer.drawAligned(g, "Download Complete", this.panelX[1] * this.cellWidth + screenWidth / 2, 12 * this.cellHeight + 10, Graphics.TOP | Graphics.HCENTER);
            }
            this.connectProgress += 2;
            // While the request is still running the sweep restarts before it reaches the text's
            // end. After that, counting from 1 in steps of 2 to above end + 15 (185 for end 170)
            // takes 93 frames before the screen switch.
            if (this.connectProgress > end - 5 && this.networkReady) {
                this.connectProgress = 1;
            } else if (this.connectProgress > end + 15) {
                this.connectProgress = 0;
                this.downloadComplete = false;
                this.pendingReturn = true;
                this.game.showScreen(this.nextScreenCode);
            }
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            g.setFont(this.font);
        } catch (Exception e) {
        }
    }

    /**
     * Milliseconds run sleeps between frames, set each frame to 3 while panels slide and 5 once
     * they settle.
     */
    int frameDelay;

    /**
     * Two modes. Normal mode draws the background, the header panel and body panels from the cell
     * tables, the per-screen content, the title image, the list, then the command icons. Attract
     * mode draws only a flashing background and the car crossing the bottom of the screen. Any
     * exception ends the frame early and is printed.
     */
    public final void paint(Graphics g) {
        try {
            if (!this.attractMode) {
                if (this.menuCarImage != null) {
                    this.menuCarImage = null;
                }
                g.setFont(this.font);

                int yPos = 0;
                if (this.backgroundImage != null) {
                    g.drawImage(this.backgroundImage, 0, 0, this.anchorFlags);
                } else {
                    g.setColor(0, 0, 0);
                    g.fillRect(0, 0, this.screenWidth, this.screenHeight);
                }

                g.setColor(255, 255, 255);

                this.panelIndex = 0;

                // States 1111 and 11111 have no header panel and no title, but panelIndex still
                // advances, so the body panels keep using panelX[1] and panelX[2].
                if (this.game.screenState != 1111 && this.game.screenState != 11111) {
                    g.setColor(38, 142, 1);
                    // Three nested rounded rectangles in different greens: one a pixel outside the
                    // cell, one on it and one a pixel inside it, which gives the border a bevelled
                    // look.
                    g.drawRoundRect(this.panelX[this.panelIndex] + this.cellX[0] * this.cellWidth - 1, this.cellY[0] * this.cellHeight - 1, this.cellW[0] * this.cellWidth + 2, this.cellH[0] * this.cellHeight + 2, 20, 20);
                    g.setColor(18, 64, 1);
                    g.drawRoundRect(this.panelX[this.panelIndex] + this.cellX[0] * this.cellWidth, this.cellY[0] * this.cellHeight, this.cellW[0] * this.cellWidth, this.cellH[0] * this.cellHeight, 2, 2);
                    g.setColor(45, 217, 1);
                    g.drawRoundRect(this.panelX[this.panelIndex] + this.cellX[0] * this.cellWidth + 1, this.cellY[0] * this.cellHeight + 1, this.cellW[0] * this.cellWidth - 2, this.cellH[0] * this.cellHeight - 2, 15, 15);
                    int i = this.cellY[1];
                    while (i < this.cellH[1]) {
                        for (int j = this.cellX[1]; j < this.cellW[1]; ++j) {
                            g.drawImage(this.blockImage, this.panelX[this.panelIndex] + j * 16, i * 16, 0);
                        }
                        ++i;
                    }
                }
                this.panelIndex++;

                // Walks cell pairs: frame at i, blocks at i + 1, then the next panel. With
                // firstCell 4 and panelCount 2, the first pass uses cells 4 and 5 at panelX[1],
                // the second uses cells 6 and 7 at panelX[2], and i = 8 ends the loop; with
                // panelCount 1 only one pass runs.
                int i = this.firstCell;
                while (i <= this.firstCell + this.panelCount) {
                    g.setColor(38, 142, 1);
                    g.drawRoundRect(this.panelX[this.panelIndex] + this.cellX[i] * this.cellWidth - 1, this.cellY[i] * this.cellHeight - 1, this.cellW[i] * this.cellWidth + 2, this.cellH[i] * this.cellHeight + 2, 20, 20);
                    g.setColor(18, 64, 1);
                    g.drawRoundRect(this.panelX[this.panelIndex] + this.cellX[i] * this.cellWidth, this.cellY[i] * this.cellHeight, this.cellW[i] * this.cellWidth, this.cellH[i] * this.cellHeight, 2, 2);
                    g.setColor(45, 217, 1);
                    g.drawRoundRect(this.panelX[this.panelIndex] + this.cellX[i] * this.cellWidth + 1, this.cellY[i] * this.cellHeight + 1, this.cellW[i] * this.cellWidth - 2, this.cellH[i] * this.cellHeight - 2, 15, 15);
                    i++;
                    int j = this.cellY[i];
                    while (j < this.cellH[i]) {
                        for (int m = this.cellX[i]; m < this.cellW[i]; ++m) {
                            g.drawImage(this.blockImage, this.panelX[this.panelIndex] + m * 16, j * 16, 0);
                        }
                        ++j;
                    }
                    i++;
                    this.panelIndex++;
                }

                if (this.game.screenState != 101 && this.game.screenState != 1110) {
                    if (this.game.screenState == 1010 || this.game.screenState == 11100) {
                        // Track description form
                        this.game.highScoreForm.textMode = true;
                        // itemIndex 5, reachable only once lastRow is 4, reads descriptions[4],
                        // the downloaded track's name.
                        this.game.highScoreForm.wrapText(this.descriptions[this.itemIndex - 1]);
                        this.game.highScoreForm.cursorY = 70;
                        this.game.highScoreForm.lineHeight = 20;
                        this.game.highScoreForm.indent = this.panelX[1];
                        this.game.highScoreForm.paint(g);
                        this.game.highScoreForm.textMode = false;

                        FontRenderer.drawAligned(g, "" + this.itemIndex, this.panelX[2] + 8 * this.cellWidth + 8, 15 * this.cellHeight + 8, 0);
                        if (this.game.gameCanvas.state.secondaryMode) {
                            // A track is drawn if its zero-based index is below the unlocked count
                            // for the active mode; otherwise the lock image is drawn in its place.
                            if (this.itemIndex - 1 < this.game.gameCanvas.state.secondaryUnlockedTracks) {
                                g.drawImage(this.trackThumbs[this.itemIndex - 1], this.panelX[2] + 10 * this.cellWidth, 15 * this.cellHeight + 14, 0);
                            } else {
                                g.drawImage(this.lockImage, this.panelX[2] + 10 * this.cellWidth, 16 * this.cellHeight - 2, 0);
                            }
                        } else {
                            if (this.itemIndex - 1 < this.game.gameCanvas.state.unlockedTracks) {
                                g.drawImage(this.trackThumbs[this.itemIndex - 1], this.panelX[2] + 10 * this.cellWidth, 15 * this.cellHeight + 14, 0);
                            } else {
                                g.drawImage(this.lockImage, this.panelX[2] + 10 * this.cellWidth, this.cellHeight * 16 - 2, 0);
                            }
                        }

                        g.drawImage(this.leftArrow, this.panelX[2] + 8 * this.cellWidth + 6, 17 * this.cellHeight - 6, 0);
                        g.drawImage(this.rightArrow, this.panelX[2] + 13 * this.cellWidth, 17 * this.cellHeight - 6, 0);
                    }
                } else {

                    // Stats for car
                    this.game.gameState.loadCarData();
                    // Car data is loaded on every car stats frame, but the strip is decoded only
                    // while slot 4 is empty; the ISO-8859-1 bytes restore the image data, and
                    // maxCarIndex 4 then makes the fifth car selectable.
                    if (this.game.gameState.carHeader != null && this.carImages[4] == null) {
                        byte[] sd = this.game.gameState.carData.getBytes("ISO-8859-1");
                        this.carImages[4] = Image.createImage(sd, 0, sd.length);
                        this.maxCarIndex = 4;
                    }
                    g.drawImage(this.accelImage, this.panelX[1] + 2 * this.cellWidth - 8, 8 * this.cellHeight - 3, 0);
                    g.drawImage(this.steeringImage, this.panelX[1] + 2 * this.cellWidth - 8, 10 * this.cellHeight - 3, 0);
                    g.drawImage(this.gripImage, this.panelX[1] + 2 * this.cellWidth - 8, 12 * this.cellHeight - 3, 0);
                    g.drawImage(this.barImage, this.panelX[1] + 4 * this.cellWidth, 8 * this.cellHeight, 0);
                    g.drawImage(this.barImage, this.panelX[1] + 4 * this.cellWidth, 10 * this.cellHeight, 0);
                    g.drawImage(this.barImage, this.panelX[1] + 4 * this.cellWidth, 12 * this.cellHeight, 0);
                    // Shows frame spinFrame of the 31 x 31 car strip, so the selected car turns as
                    // run counts spinFrame down.
                    this.drawClipped(g, this.carImages[this.carIndex], this.carClipWidth, this.carClipHeight,
                            this.panelX[2] + 11 * this.cellWidth + 2, 16 * this.cellHeight - 4, this.spinFrame, true);
                    g.drawImage(this.leftArrow, this.panelX[2] + 10 * this.cellWidth + 4, 16 * this.cellHeight, 0);
                    g.drawImage(this.rightArrow, this.panelX[2] + 13 * this.cellWidth + 4, 16 * this.cellHeight, 0);
                    g.setColor(255, 255, 255);
                    // White fills sit 3 pixels inside each bar image and are entry * 16 pixels
                    // wide for the selected car, for example 5 * 16 = 80 for accel on car 0.
                    g.fillRoundRect(this.panelX[1] + 4 * this.cellWidth + 3, 8 * this.cellHeight + 3, this.accelBars[this.carIndex] * this.cellWidth, 11, 0, 0);
                    g.fillRoundRect(this.panelX[1] + 4 * this.cellWidth + 3, 10 * this.cellHeight + 3, this.steeringBars[this.carIndex] * this.cellWidth, 11, 0, 0);
                    g.fillRoundRect(this.panelX[1] + 4 * this.cellWidth + 3, 12 * this.cellHeight + 3, this.gripBars[this.carIndex] * this.cellWidth, 11, 0, 0);
                }
                if (this.title != null && this.game.screenState != 1111 && this.game.screenState != 11111) {
                    try {
                        // These are reference comparisons; they match because Java interns string
                        // literals, so setTitle or the constructor must be given the same
                        // literals. If no title matches, the image loaded earlier is drawn again,
                        // and the image file is reloaded on every frame.
                        if (this.title == "MENU") {
                            this.titleImage = Image.createImage("/menu.png");
                        } else if (this.title == "Time Achiever") {
                            this.titleImage = Image.createImage("/timeachiever.png");
                        } else if (this.title == "Quick Race") {
                            this.titleImage = Image.createImage("/quickrace.png");
                        } else if (this.title == "Downloads") {
                            this.titleImage = Image.createImage("/downloads.png");
                        } else if (this.title == "Settings") {
                            this.titleImage = Image.createImage("/settings.png");
                        } else if (this.title == "Help") {
                            this.titleImage = Image.createImage("/help.png");
                        } else if (this.title == "Info") {
                            this.titleImage = Image.createImage("/info.png");
                        } else if (this.title == "Select Car") {
                            this.titleImage = Image.createImage("/selectcar.png");
                        } else if (this.title == "Select Track") {
                            this.titleImage = Image.createImage("/selecttrack.png");
                        } else if (this.title == "Key Controls") {
                            this.titleImage = Image.createImage("/keycontrol.png");
                        } else if (this.title == "Player Name") {
                            this.titleImage = Image.createImage("/playername.png");
                        } else if (this.title == "Select Lap") {
                            this.titleImage = Image.createImage("/selectlap.png");
                        } else if (this.title == "High Scores") {
                            this.titleImage = Image.createImage("/highscores.png");
                        } else if (this.title == "New Tracks") {
                            this.titleImage = Image.createImage("/downloads.png");
                        } else if (this.title == "New Cars") {
                            this.titleImage = Image.createImage("/downloads.png");
                        }
                        // Centred on panel 0 at y = 116 - 48 = 68, above the first list row.
                        g.drawImage(this.titleImage, this.panelX[0] + this.screenWidth / 2, this.listTop + 0 * (this.fontHeight + this.rowPadding) - 48, Graphics.TOP | Graphics.HCENTER);

                    } catch (IOException ioe) {
                    }
                }

                if (this.itemCount > 0 || this.game.screenState == 1111 || this.game.screenState == 11111) {
                    if (this.game.screenState == 1111 || this.game.screenState == 11111) {
                        FontRenderer.drawAligned(g, "Play the new game", this.panelX[1] + this.screenWidth / 2, this.listTop + 0 * (this.fontHeight + this.rowPadding), Graphics.TOP | Graphics.HCENTER);
                        FontRenderer.drawAligned(g, "from the beginning and", this.panelX[1] + this.screenWidth / 2, this.listTop + 0 * (this.fontHeight + this.rowPadding) + 18, Graphics.TOP | Graphics.HCENTER);
                        FontRenderer.drawAligned(g, "opt for start option.", this.panelX[1] + this.screenWidth / 2, this.listTop + 0 * (this.fontHeight + this.rowPadding) + 36, Graphics.TOP | Graphics.HCENTER);
                    } else {
                        // Draws the inclusive window with yPos counting from 0, each row at 116 +
                        // yPos * 23 + 13. The selected row is blue and gets two right-pointing
                        // arrows 33 and 22 pixels before its left edge and two left-pointing
                        // arrows 5 and 16 pixels past its right edge, each shifted by its
                        // animation offset.
                        for (int index = this.firstVisible; index <= this.lastVisible; ++index) {
                            if (this.selectedIndex == index) {
                                if (this.rightSmallArrow != null) {
                                    g.drawImage(this.rightSmallArrow, this.panelX[1] + this.carOffsetX + (this.screenWidth / 2 - FontRenderer.textWidth(this.items[index]) / 2) - 33, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 3 + 8, 0);
                                    g.drawImage(this.rightSmallArrow, this.panelX[1] + this.carOffsetY + (this.screenWidth / 2 - FontRenderer.textWidth(this.items[index]) / 2) - 22, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 3 + 8, 0);
                                    g.drawImage(this.leftSmallArrow, this.panelX[1] + this.carOffsetY2 + (this.screenWidth / 2 + FontRenderer.textWidth(this.items[index]) / 2) + 5, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 3 + 8, 0);
                                    g.drawImage(this.leftSmallArrow, this.panelX[1] + this.carOffsetX2 + (this.screenWidth / 2 + FontRenderer.textWidth(this.items[index]) / 2) + 16, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 3 + 8, 0);
                                }
                                g.setColor(0, 0, 255);
                            } else {
                                g.setColor(255, 255, 255);
                            }
                            FontRenderer.drawAligned(g, this.items[index], this.panelX[1] + this.screenWidth / 2, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 5 + 8, Graphics.TOP | Graphics.HCENTER);

                            yPos++;
                        }
                    }
                }

                //for key controls
                if (this.game.screenState == 10100 || this.game.screenState == 111000) {
                    // yPos still holds the row count left by the list loop, so these lines start
                    // just below the last drawn item.
                    FontRenderer.drawAligned(g, "LEFT    : Left or 4 key", this.panelX[1] + this.screenWidth / 8, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 10, Graphics.TOP | Graphics.LEFT);
                    FontRenderer.drawAligned(g, "RIGHT : Right or 6 key", this.panelX[1] + this.screenWidth / 8, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 30, Graphics.TOP | Graphics.LEFT);
                    FontRenderer.drawAligned(g, "DOWN : Down or 8 key", this.panelX[1] + this.screenWidth / 8, this.listTop + yPos * (this.fontHeight + this.rowPadding) + 50, Graphics.TOP | Graphics.LEFT);
                }

                //for text input
                if (this.game.screenState == 101000 || this.game.screenState == 1110000) {
                    this.textInput.paint(g);
                }

                if (this.game.screenState == 122 && this.showingTrackInfo) {
                    this.drawTrackInfo(g);
                }
                if (this.game.screenState == 121 && this.showingTrackInfo) {
                    this.drawCarInfo(g);
                }
                // The connecting animation fills the download states until an info page is ready
                // or a return is pending.
                if ((this.game.screenState == 122 || this.game.screenState == 1220 || this.game.screenState == 121 || this.game.screenState == 1210)
                        && !this.showingTrackInfo
                        && !this.pendingReturn) {
                    // Connection and download message drawn here
                    this.drawConnecting(g);
                }
                if (this.game.screenState == 111) {
                    this.drawSelectedLaps(g);
                }

                // command icons

                if (this.primaryCommand != null
                        && this.primaryCommand.getLabel() == "Select") {
                    // commandImage is a strip of 18 x 14 icons: frame 0 for Select and 3 for Next
                    // at the bottom left, frame 1 for Exit and 2 for Back at x = 221 on the bottom
                    // right. Labels are compared by reference, like the titles.
                    this.drawClipped(g, this.commandImage, 18, 14,
                            0, this.screenHeight - 14, 0, true);
                } else if (this.primaryCommand != null
                        && this.primaryCommand.getLabel() == "Next") {
                    this.drawClipped(g, this.commandImage, 18, 14,
                            0, this.screenHeight - 14, 3, true);
                }

                if (this.backCommand != null
                        && this.backCommand.getLabel() == "Exit") {
                    this.drawClipped(g, this.commandImage, 18, 14,
                            this.screenWidth - 19, this.screenHeight - 14,
                            1, true);
                    // On a screen whose back command is Exit, the downloaded car and track slots
                    // are cleared on every frame, so they are decoded again on the next visit to
                    // those screens.
                    this.carImages[4] = null;
                    this.trackThumbs[4] = null;
                } else if (this.backCommand != null
                        && this.backCommand.getLabel() == "Back") {
                    this.drawClipped(g, this.commandImage, 18, 14,
                            this.screenWidth - 19, this.screenHeight - 14,
                            2, true);
                }

            } else {
                // Loaded here on first use and dropped at the start of the next normal frame, so
                // the large sprite is kept only during attract mode.
                if (this.menuCarImage == null) {
                    this.menuCarImage = Image.createImage("/menucar.png");
                }
                g.drawImage(this.attractImages[this.flashFrame], 0, 0, 0);
                this.drawClipped(g, this.menuCarImage, 177, 40, this.attractX, 279, this.flashFrame, true);
            }

        } catch (Exception e) {
            System.out.println("error in menu paint");
            e.printStackTrace();    
        }             
    }

    // Helper routines
    public final void drawSelectedLaps(Graphics g) {
        // Draws the lap digit as a 5 x 3 grid of 8-pixel blocks with its top left at panelX[1] +
        // 80 - 8 - 20 = panelX[1] + 52 and 160 - 16 - 20 = 124. For 2 laps, row 0 fills blocks at
        // x offsets 52, 60 and 68. Each block's width is panelX[1] + 8, which is 8 once panel 1
        // has settled. blockCol is a field that starts at 0 and is reset after each row, so it is
        // 0 again when the next call begins.
        g.setColor(30, 200, 0);
        switch (this.selectedLaps) {
            case 1:
                blockRow = 0;
                while (blockRow < 5) {
                    while (blockCol < 3) {
                        if (blockShape1[blockRow][blockCol] == 1) {
                            g.fillRect((this.panelX[1] + screenWidth / 3 - this.blockSize) + blockCol * this.blockSize - 20, screenHeight / 2 - 2 * this.blockSize + blockRow * this.blockSize - 20, this.panelX[1] + this.blockSize, this.blockSize);
                        }
                        blockCol++;
                    }
                    blockCol = 0;
                    blockRow++;
                }
                break;
            case 2:
                blockRow = 0;
                while (blockRow < 5) {
                    while (blockCol < 3) {
                        if (blockShape2[blockRow][blockCol] == 1) {
                            g.fillRect((this.panelX[1] + screenWidth / 3 - this.blockSize) + blockCol * this.blockSize - 20, screenHeight / 2 - 2 * this.blockSize + blockRow * this.blockSize - 20, this.panelX[1] + this.blockSize, this.blockSize);
                        }
                        blockCol++;
                    }
                    blockCol = 0;
                    blockRow++;
                }
                break;
            case 3:
                blockRow = 0;
                while (blockRow < 5) {
                    while (blockCol < 3) {
                        if (blockShape3[blockRow][blockCol] == 1) {
                            g.fillRect((this.panelX[1] + screenWidth / 3 - this.blockSize) + blockCol * this.blockSize - 20, screenHeight / 2 - 2 * this.blockSize + blockRow * this.blockSize - 20, this.panelX[1] + this.blockSize, this.blockSize);
                        }
                        blockCol++;
                    }
                    blockCol = 0;
                    blockRow++;
                }
                break;
            case 4:
                blockRow = 0;
                while (blockRow < 5) {
                    while (blockCol < 3) {
                        if (blockShape4[blockRow][blockCol] == 1) {
                            g.fillRect((this.panelX[1] + screenWidth / 3 - this.blockSize) + blockCol * this.blockSize - 20, screenHeight / 2 - 2 * this.blockSize + blockRow * this.blockSize - 20, this.panelX[1] + this.blockSize, this.blockSize);
                        }
                        blockCol++;
                    }
                    blockCol = 0;
                    blockRow++;
                }
                break;
        }
        g.drawImage(this.leftArrow, this.panelX[1] + this.cellWidth + 6, 9 * this.cellHeight - 8, 0);
        g.drawImage(this.rightArrow, this.panelX[1] + 6 * this.cellWidth, 9 * this.cellHeight - 8, 0);
    }

    /**
     * Clears only the slot holding this exact command; any other command is ignored.
     */
    public final void removeCommand(Command c) {
        if (c == this.primaryCommand) {
            this.primaryCommand = null;
        } else if (c == this.backCommand) {
            this.backCommand = null;
        }
    }

    /**
     * One slot per kind: BACK, CANCEL and EXIT go to the back slot and any other type to the
     * primary slot, so adding a second command of the same kind replaces the first.
     */
    public final void addCommand(Command c) {
        int type = c.getCommandType();
        if (type == Command.BACK || type == Command.CANCEL || type == Command.EXIT) {
            this.backCommand = c;
        } else {
            this.primaryCommand = c;
        }
    }

    /**
     * Both listener fields end up set to l.
     */
    public final void setCommandListener(CommandListener l) {
        try {
            this.fallbackListener = l;
        } catch (Exception e) {
            this.commandListener = l;
        }
        this.commandListener = l;
    }

    public final void addItemWithImage(String item, Image image) {
        this.addItem(item);
    }

    /**
     * Appends and grows the visible window while it is shorter than visibleRows. With 8 visible
     * rows, the first add leaves lastVisible at 0, the next seven raise it to 7, and later adds
     * leave the window at 0 to 7. A 21st item overruns the 20-slot array.
     */
    public final void addItem(String s) {
        this.items[this.itemCount] = s;
        ++this.itemCount;
        if (this.lastVisible - this.firstVisible < this.visibleRows - 1) {
            if (this.lastVisible < this.itemCount - 1) {
                ++this.lastVisible;
            }
        }
    }

    public final void setTitle(String s) {
        this.title = s;
    }

    public final int getSelectedIndex() {
        return this.selectedIndex;
    }

    /**
     * The visible window is not moved here, so a selection outside it is not drawn highlighted
     * until UP or DOWN runs clampScroll.
     */
    public final void setSelectedIndex(int i, boolean b) {
        this.selectedIndex = i;
    }

    public final int getItemCount() {
        return this.itemCount;
    }

    /**
     * Shifts later items down one place and drops the last. Removing index 1 from A, B, C copies C
     * into slot 1 and null into slot 2, leaving A, C. If the selection was on the removed last
     * row, it moves up one before the window is adjusted.
     */
    public final void removeItem(int i) {
        if (i < this.itemCount && this.itemCount > 0) {
            for (int j = i; j < this.itemCount; ++j) {
                this.items[j] = this.items[j + 1];
            }
            this.items[this.itemCount] = null;
            --this.itemCount;
            if (this.selectedIndex >= this.itemCount
                    && this.selectedIndex != 0) {
                if (this.lastVisible == this.selectedIndex) {
                    --this.selectedIndex;
                }
            }
            this.clampScroll();
            this.repaint();
        }
    }

    /**
     * Moves the window just enough to include the selection, then clamps it to the items. With 8
     * rows and 12 items, going down from 7 to 8 gives 1 to 8; wrapping up from 0 to 11 gives 4 to
     * 11; wrapping down from 11 to 0 gives 0 to 7. A window shorter than visibleRows, as after a
     * removal, grows upward by one row.
     */
    private final void clampScroll() {
        if (this.selectedIndex < this.firstVisible) {
            this.firstVisible = this.selectedIndex;
            this.lastVisible = this.firstVisible + this.visibleRows - 1;
        } else if (this.selectedIndex > this.lastVisible) {
            this.lastVisible = this.selectedIndex;
            this.firstVisible = this.lastVisible - this.visibleRows + 1;
        } else if (this.lastVisible - this.firstVisible < this.visibleRows - 1) {
            --this.firstVisible;
        }
        if (this.lastVisible >= this.itemCount) {
            this.lastVisible = this.itemCount - 1;
        }
        if (this.firstVisible < 0) {
            this.firstVisible = 0;
        }
    } 

    /**
     * Sums the sizes in a long so large values cannot overflow, rejects any negative size, and is
     * true when start plus the total does not pass length. Sizes 3 and 4 from start 0 need a
     * length of at least 7; an empty array needs only start <= length.
     */
    private boolean sizesFit(int[] szs, int start, int length) {
        long end = start;
        for (int k = 0; k < szs.length; k++) {
            if (szs[k] < 0) {
                return false;
            }
            end += szs[k];
        }
        return end <= length;
    }

    /**
     * Handles the request that run flagged. Types 1 and 3 fetch a list, take its size index from
     * the response header and slice the body into id, name, description and preview arrays for
     * tracks or cars. Types 2 and 4 fetch the item at pageIndex by id and hand it to the game
     * state for saving. Each branch clears networkReady when it finishes, which lets
     * drawConnecting end its animation.
     */
    final void handleResponse() throws IOException {
        if (this.requestPending) {
            int j;
            int size = 0;
            byte flag = 0;
            byte idIndex = 0;
            byte descriptionIndex = 0;
            int sizeIndex = 0;
            byte previewIndex = 0;
            if (this.requestType == 1) {
                this.requestPending = false;
                this.trackIds = null;
                this.trackNames = null;
                this.trackDescriptions = null;
                this.trackPreviews = null;
                System.gc();
                if (this.requestType == 1) {
                    // requestData returns the literal "" on failure after showing its own error,
                    // so these checks just stop here.
                    if (this.responseData == "") {
                        this.responseData = this.requestData("rq=1");
                    }
                    if (this.responseData == "" || this.responseData == null) {
                        return;
                    }
                }
                if (this.cachedList == "") {
                    this.cachedList = this.responseHeader;
                }
                flag = 0;
                int tokenNumber = 0;
                size = 0;
                int curIndex = 0;
                String token = "";
                int[] szs = null;
                byte nameIndex = 0;
                // The size index is '#'-separated: a record count N, then N * 4 sizes, one for
                // each of id, name, description and preview per record; any later token replaces
                // responseData. For "2#3#5#10#100#3#6#12#80", N is 2 and the eight sizes follow. A
                // count of 0 or one above the index length / 4 shows an error alert and returns to
                // screen 12.
                Tokenizer t = new Tokenizer(this.cachedList);
                while (!t.finished) {
                    token = t.nextToken('#');
                    if (!token.equals("") && token != null) {
                        if (size == 0) {
                            tokenNumber = Integer.parseInt(token);
                            if (tokenNumber <= 0 || tokenNumber > this.cachedList.length() / 4) {
                                Alert alert = new Alert("Info");
                                alert.setString("Connection Error! Try"
                                        + " Again or check your GPRS settings.");
                                this.game.display.setCurrent(alert);
                                this.game.showScreen(12);
                                return;
                            }
                        }
                        if (curIndex <= tokenNumber * 4) {
                            if (size == 0) {
                                ++size;
                                this.trackNames = null;
                                this.trackIds = null;
                                this.trackPreviews = null;
                                this.trackDescriptions = null;
                                this.trackNames = new String[tokenNumber];
                                szs = new int[tokenNumber * 4];
                                this.trackIds = new String[tokenNumber];
                                this.trackDescriptions = new String[tokenNumber];
                                this.trackPreviews = new Image[tokenNumber];
                            } else {
                                szs[sizeIndex++] = Integer.parseInt(token);
                            }
                        } else {
                            this.responseData = token;
                        }
                        ++curIndex;
                    }
                }
                // All sizes must fit inside the body from offset 0 before any substring is taken.
                if (szs != null && !this.sizesFit(szs, 0, this.responseData.length())) {
                    Alert alert = new Alert("Info");
                    alert.setString("Connection Error! Try"
                            + " Again or check your GPRS settings.");
                    this.game.display.setCurrent(alert);
                    this.game.showScreen(12);
                    return;
                }
                // Walks the sizes with flag cycling 0 to 3 for id, name, description and preview,
                // and j as the cursor into the body. Sizes 3, 5, 0, 4 give an id from chars 0 to
                // 2, a name from 3 to 7, a null description, and a preview decoded from chars 8 to
                // 11. A size of 0 stores null and advances the flag without moving j.
                j = 0;
                int posititementry = 0;
                while (posititementry < szs.length) {
                    if (szs[posititementry] == 0){
                                          if (flag == 0) {
                                              this.trackIds[idIndex++] = null;
                                          } else if (flag == 1) {
                                              this.trackNames[nameIndex++] = null;
                                           } else if (flag == 2) {
                                          this.trackDescriptions[descriptionIndex++] = null;
                                          } else if (flag == 3) {
                                              this.trackPreviews[previewIndex++] = null;
                                          }
                                          if (flag < 3) {
                                              ++flag;
                                          } else {
                                              flag = 0;
                                          }
                    } else {                        
                        if (flag == 0) {
                            this.trackIds[idIndex++] = this.responseData.substring(j, szs[posititementry] + j);
                            flag = 1;
                        } else if (flag == 1) {
                            this.trackNames[nameIndex++] = this.responseData.substring(j, szs[posititementry] + j);
                            flag = 2;
                        } else if (flag == 2) {
                            this.trackDescriptions[descriptionIndex++] = this.responseData.substring(j, szs[posititementry] + j);
                            flag = 3;
                        } else if (flag == 3) {
                            String trackImage = this.responseData.substring(j, szs[posititementry] + j);
                            byte[] ba = trackImage.getBytes("ISO-8859-1");
                            try {
                                // The index expression is evaluated before createImage, so
                                // previewIndex advances even when decoding fails; the slot stays
                                // null and the next record still goes to the next slot.
                                this.trackPreviews[previewIndex++] = Image.createImage(ba, 0, ba.length);
                            } catch (Exception e) {
                                    e.printStackTrace();
                            } 
                            flag = 0;
                        }
                        j += szs[posititementry];
                    }
                    posititementry++;
                }
                this.networkReady = false;
                // Lets run release the splash canvas, unlock keys and show the first downloaded
                // item.
                this.pendingReturn = true;
            } else if (this.requestType == 2) {
                this.requestPending = false;
                String cDescData = "";
                this.trackPreviews = null;
                System.gc();
                if (this.requestType == 2) {
                    // Asks for the item at pageIndex by its downloaded id; the header and body are
                    // then passed to saveTrack together.
                    cDescData = this.requestData("rq=2&id=" + this.trackIds[this.pageIndex]);
                    if (cDescData == "" || cDescData == null) {
                        return;
                    }
                }
                this.game.gameState.saveTrack(this.responseHeader, cDescData);
                // Opens and closes the store twice, with false and then true, clearing storeFailed
                // when storeStatus is 5 on either pass.
                this.game.gameState.openStore(false);
                if (this.game.gameState.storeFailed && this.game.gameState.storeStatus == 5) {
                    this.game.gameState.storeFailed = false;
                }
                this.game.gameState.closeStore(false);
                this.game.gameState.openStore(true);
                if (this.game.gameState.storeFailed && this.game.gameState.storeStatus == 5) {
                    this.game.gameState.storeFailed = false;
                }
                this.game.gameState.closeStore(true);

                this.networkReady = false;
                // No pendingReturn here: drawConnecting finishes its sweep, shows "Download
                // Complete" and then switches to screen 122.
                this.nextScreenCode = 122;
            } else if (this.requestType == 3) {
                // Same parsing as the track list in type 1, writing the car arrays instead and
                // fetching with the same rq=1 query.
                this.requestPending = false;
                this.carIds = null;
                this.carNames = null;
                this.carInfoStrings = null;
                this.carPreviews = null;
                System.gc();
                if (this.requestType == 3) {
                    if (this.responseData == "") {
                        this.responseData = this.requestData("rq=1");
                    }
                    if (this.responseData == "" || this.responseData == null) {
                        return;
                    }
                }
                if (this.cachedList == "") {
                    this.cachedList = this.responseHeader;
                }
                flag = 0;
                int tokenNumber = 0;
                size = 0;
                int curIndex = 0;
                String token = "";
                int[] szs = null;
                byte nameIndex = 0;
                Tokenizer t = new Tokenizer(this.cachedList);
                while (!t.finished) {
                    token = t.nextToken('#');
                    if (!token.equals("") && token != null) {
                        if (size == 0) {
                            tokenNumber = Integer.parseInt(token);
                            if (tokenNumber <= 0 || tokenNumber > this.cachedList.length() / 4) {
                                Alert alert = new Alert("Info");
                                alert.setString("Connection Error! Try"
                                        + " Again or check your GPRS settings.");
                                this.game.display.setCurrent(alert);
                                this.game.showScreen(12);
                                return;
                            }
                        }
                        if (curIndex <= tokenNumber * 4) {
                            if (size == 0) {
                                ++size;
                                this.carNames = null;
                                this.carIds = null;
                                this.carPreviews = null;
                                this.carInfoStrings = null;
                                this.carNames = new String[tokenNumber];
                                szs = new int[tokenNumber * 4];
                                this.carIds = new String[tokenNumber];
                                this.carInfoStrings = new String[tokenNumber];
                                this.carPreviews = new Image[tokenNumber];
                            } else {
                                szs[sizeIndex++] = Integer.parseInt(token);
                            }
                        } else {
                            this.responseData = token;
                        }
                        ++curIndex;
                    }
                }
                if (szs != null && !this.sizesFit(szs, 0, this.responseData.length())) {
                    Alert alert = new Alert("Info");
                    alert.setString("Connection Error! Try"
                            + " Again or check your GPRS settings.");
                    this.game.display.setCurrent(alert);
                    this.game.showScreen(12);
                    return;
                }
                j = 0;
                int posititementry = 0;
                while (posititementry < szs.length) {
                    if (szs[posititementry] == 0){
                                          if (flag == 0) {
                                              this.carIds[idIndex++] = null;
                                          } else if (flag == 1) {
                                              this.carNames[nameIndex++] = null;
                                           } else if (flag == 2) {
                                          this.carInfoStrings[descriptionIndex++] = null;
                                          } else if (flag == 3) {
                                              this.carPreviews[previewIndex++] = null;
                                          }
                                          if (flag < 3) {
                                              ++flag;
                                          } else {
                                              flag = 0;
                                          }
                    } else {                        
                        if (flag == 0) {
                            this.carIds[idIndex++] = this.responseData.substring(j, szs[posititementry] + j);
                            flag = 1;
                        } else if (flag == 1) {
                            this.carNames[nameIndex++] = this.responseData.substring(j, szs[posititementry] + j);
                            flag = 2;
                        } else if (flag == 2) {
                            this.carInfoStrings[descriptionIndex++] = this.responseData.substring(j, szs[posititementry] + j);
                            flag = 3;
                        } else if (flag == 3) {
                            String trackImage = this.responseData.substring(j, szs[posititementry] + j);
                            byte[] ba = trackImage.getBytes("ISO-8859-1");
                            try {
                                this.carPreviews[previewIndex++] = Image.createImage(ba, 0, ba.length);
                            } catch (Exception e) {
                                    e.printStackTrace();
                            } 
                            flag = 0;
                        }
                        j += szs[posititementry];
                    }
                    posititementry++;
                }

                this.networkReady = false;
                this.pendingReturn = true;
            } else if (this.requestType == 4) {
                this.requestPending = false;
                String cDescData = "";
                this.trackPreviews = null;
                System.gc();
                if (this.requestType == 4) {
                    // Fetches the car at pageIndex; saveCar stores it, and drawConnecting later
                    // returns to screen 121.
                    cDescData = this.requestData("rq=2&id=" + this.carIds[this.pageIndex]);
                    if (cDescData == "" || cDescData == null) {
                        return;
                    }
                }
                this.game.gameState.saveCar(this.responseHeader, cDescData);

                this.networkReady = false;
                this.nextScreenCode = 121;
            }
        }
    }

    public final String requestData(String query) {
        int responseCode = 0;
        long len = 0L;
        int ch = 0;
        if (query == "" && query == null) {
            return "";
        }
        InputStream is = null;
        try {
            String str = "";

            // Types 1 and 2 use one endpoint and all other types another, each with the query plus
            // a fixed size parameter matching the 240 x 320 screen.
            if (this.requestType == 1 || this.requestType == 2) {
                str = "http://games.example/sizzlingcar/Car?" + query + "&size=240x320";
            } else {
                str = "http://games.example/sizzlingcar/Track?" + query + "&size=240x320";
            }

            StringBuffer b = new StringBuffer();
            this.connection = (HttpConnection) Connector.open(str);
            this.responseHeader = "";
            // Reading a header field makes the HTTP connection send the request, so the header is
            // read before the status code and is available even when the status is not 200.
            this.responseHeader = this.connection.getHeaderField("header1");
            responseCode = this.connection.getResponseCode();
            // On 200, reads exactly the announced length, or until end of stream when the length
            // is -1. Each byte is stored as a char from 0 to 255, which is what lets the callers'
            // ISO-8859-1 getBytes rebuild binary images.
            if (responseCode == 200) {
                is = this.connection.openInputStream();
                len = this.connection.getLength();
                if (len != -1L) {
                    for (int i = 0; i < len; ++i) {
                        if ((ch = is.read()) != -1) {
                            b.append((char) ch);
                        }
                    }
                } else {
                    while ((ch = is.read()) != -1) {
                        b.append((char) ch);
                    }
                }
                return b.toString();
            }
            // A non-200 status shows the alert through showConnectionError and returns "", which
            // the callers' empty-string checks treat as failure.
            this.showConnectionError("Here in code 200");
            return "";
        } catch (NullPointerException npe) {
            npe.printStackTrace();
            // An empty message resets the request state and returns to screen 12 without an alert;
            // the general catch passes the exception class name, which turns the alert on but is
            // not itself displayed.
            this.showConnectionError("");
            return "";
        } catch (Exception e) {
                e.printStackTrace();
            this.showConnectionError(""+e.getClass());
            return "";
        } finally {
            // Runs after the return value has been computed, closing the stream and then the
            // connection on success and failure alike.
            try {
                if (is != null)
                    is.close();
                if (this.connection != null)
                    this.connection.close();
            } catch (IOException ce) {
            }
        }
    }

    /**
     * Clears the request state, stops the animation and forces screen state 12. A non-empty
     * message also shows the alert and holds the calling thread for 2 seconds, which is the
     * animation thread when the request came from run. Because running ends up false, the next
     * showNotify does a full reload and wakes the thread again.
     */
    final void showConnectionError(String e) {
        this.running = false;
        this.requestPending = false;
        this.requestType = 0;
        this.responseHeader = "";
        this.game.screenState = 12;
        if (e != "") {
            Alert alert = new Alert("Info");
            alert.setString("Connection Error! Try"
                    + " Again or check your GPRS settings.");
            this.game.display.setCurrent(alert);
            try {
                Thread.sleep(2000L);
            } catch (Exception ee) {
            }
        }
        this.game.showScreen(12);
        this.keysLocked = false;
    }
}
