/*
 * Drives the game's screen flow as a MIDlet. Every menu, text page and game screen has a numeric
 * id: showScreen records the id in screenState, asks buildScreen to refill the one shared menu
 * list, and then makes the right displayable current. commandAction turns a selection into a child
 * id (parent times ten plus the item index) and Back, Ok or Cancel into the parent id (the id
 * divided by ten), so each id encodes the path taken through the menus. Choosing Share leads to a
 * number form whose Ok hands a message to an SmsSender. A separate array of MIDI players holds the
 * game sounds started through playSound.
 */
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;

public class SizzlingCars extends MIDlet implements CommandListener {
    public Display display;
    public GameCanvas gameCanvas;
    BoardCanvas splashCanvas;
    GameState gameState;
    SmsSender smsSender;
    /**
     * Port that SmsSender listens on; it is joined into the server connection string when a sender
     * is created.
     */
    int smsPort = 50000;
    /**
     * Destination of the UPDATED reply that SmsSender queues after a final incoming message; it is
     * replaced by whatever the user types in the number form.
     */
    String phoneNumber = "+5550000";
    /**
     * Status form that SmsSender fills with send and receive results; nothing in this class makes
     * it current.
     */
    Form smsForm = new Form("SMS Module");
    TextField numberField;
    Form numberForm;
    Command okCommand;
    Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    Command backCommand;
    Command goCommand = new Command("Go", Command.OK, 1);
    Command exitCommand;
    Command selectCommand;
    Command nextCommand;
    /**
     * Id of the screen being shown. Because child ids are parent * 10 + item, screenState / 10
     * gives the parent that Back, Ok, Cancel and restoreScreen return to.
     */
    public int screenState;
    /**
     * Mirrors whether a saved race exists for the chosen mode. It decides whether the mode menus
     * start with Continue and whether commandAction shifts the selected index by one.
     */
    boolean savedGame = false;
    MenuScreen menuList;
    TextResource textResource;
    MenuCanvas highScoreForm = null;
    /**
     * When set, Back or Ok goes straight to the game canvas instead of a parent menu, and the flag
     * is cleared on that use.
     */
    boolean returnToGame = false;

    public SizzlingCars() {
        okCommand = new Command("Ok", Command.OK, 2);
        backCommand = new Command("Back", Command.CANCEL, 1);
        exitCommand = new Command("Exit", Command.CANCEL, 2);
        selectCommand = new Command("Select", Command.OK, 1);
        nextCommand = new Command("Next", Command.OK, 1);

        display = Display.getDisplay(this);
        // The game state is created and initialised before any canvas, because the game canvas is
        // given it and buildScreen reads its flags.
        gameState = new GameState();
        gameState.init();
        splashCanvas = new BoardCanvas(this);
        loadSounds();
        // The splash screen is shown before the game canvas and the menus exist. Only id 0 can be
        // shown this early, because every menu case uses menuList and gameCanvas.
        showScreen(0);

        // Create the game canvas
        gameCanvas = new GameCanvas(this, gameState);

        // build the menus
        menuList = new MenuScreen("Menu", this);
        // Both the menu list and the text form report their commands to commandAction.
        menuList.setCommandListener(this);
        
        highScoreForm = new MenuCanvas(this, "High score");
        highScoreForm.setCommandListener(this);
    }

    public final void showMenu() {
        showScreen(1);
    }

    /**
     * Resynchronises savedGame with the stored state and then shows the parent of the current
     * screen. For example, from a running race at 100 it shows the Time Achiever menu at 10.
     */
    public final void restoreScreen() {
        if (gameState.hasSavedGame)
            savedGame = true;
        else if (!gameState.hasSavedGame)
            savedGame = false;
        showScreen(screenState / 10);
    }

    /**
     * Refills the shared menuList for a screen id and sets its title and commands; ids with no
     * case here leave the list unchanged. Each case empties the list by removing item 0 once per
     * item, because the remaining indices shift down after every removal.
     */
    final void buildScreen(int level) {

        int count;
        switch (level) {

            case 1 : // main menu items
                {
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    menuList.setTitle("MENU");
                    try {
                        menuList.addItem("Time Achiever");
                        menuList.addItem("Quick Race");
                         menuList.addItem("Downloads");
                        try {
                            // The Sound entry's label follows the current soundOff flag, which is
                            // why the toggle in case 13 rebuilds this whole menu.
                            if (!gameState.soundOff)
                                menuList.addItemWithImage("Sound-On", null);
                            else
                                menuList.addItemWithImage("Sound-Off", null);
                        } catch (Exception e) {}

                        menuList.addItem("Help");
                        menuList.addItem("Info");
                        menuList.addItem("Share");
                    } catch (Exception e) {}
                    
                    // Only the top level offers Exit; the submenus below swap Exit for Back.
                    menuList.removeCommand(backCommand);
                    menuList.addCommand(selectCommand);
                    menuList.addCommand(exitCommand);
                }
                break;

            case 10 : // time achiever menu items
                {
                    count = menuList.getItemCount();
                    // The mode is set on the game state before hasSavedGame is read and before the
                    // entries are chosen.
                    gameCanvas.state.setQuickRace(false);
                    menuList.itemIndex = 1;
                    if (gameCanvas.state.hasSavedGame)
                        savedGame = true;
                    else if (!gameCanvas.state.hasSavedGame)

                        savedGame = false;
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);         
                    menuList.setTitle("Time Achiever");
                      // Continue appears only with a saved race. Without it, New Game is index 0
                      // and commandAction adds one, so New Game always maps to child 101 and
                      // Continue maps to 100, which resumes the race.
                      if (savedGame)
                        	menuList.addItem("Continue");
                       menuList.addItem("New Game");
                       menuList.removeCommand(exitCommand);
                       menuList.addCommand(selectCommand);
                      menuList.addCommand(backCommand);  
                }
                break;
             case 11 : // quick race menu items
                {
                    count = menuList.getItemCount();
                    gameCanvas.state.setQuickRace(true);
                    if (gameCanvas.state.hasSavedGame)
                        savedGame = true;
                    else if (!gameCanvas.state.hasSavedGame)
                        savedGame = false;
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    menuList.setTitle("Quick Race");
                    // As in Time Achiever, Continue maps to 110 (resume) and New Game to 111,
                    // whether or not Continue is listed.
                    if (savedGame)
                        menuList.addItem("Continue");
                       menuList.addItem("New Game");
                       menuList.removeCommand(exitCommand);
                       menuList.addCommand(selectCommand);
                       menuList.addCommand(backCommand); 
                }
                break;
                
             case 12 : // downloads menu items
                {
                    savedGame = false;
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    menuList.setTitle("Downloads");
                    try {
                        menuList.addItem("New Cars");
                        menuList.addItem("New Tracks");
                    } catch (Exception e) {}
                    // Clears the list's previously held response and cached text before either
                    // download entry is chosen.
                    menuList.responseData = "";
                    menuList.cachedList = "";
                    menuList.removeCommand(exitCommand);
                    menuList.addCommand(selectCommand);
                    menuList.addCommand(backCommand);
                   }
                break;
                
			// Flips the sound flag and rebuilds the main menu so the Sound label changes.
			// showScreen then sets screenState back to 1, so that later selections are treated as
			// main menu choices.
			case 13 : // toggle sound
				System.out.println("param.soundoff 11 "+ gameState.soundOff);
					if(!gameState.soundOff)
					 gameState.soundOff = true;
					 else if (gameState.soundOff)
					 gameState.soundOff = false;

				System.out.println("param.soundoff 22 "+ gameState.soundOff);
				buildScreen(1);
			
				break;
                
             case 14 : // help menu items
                {
                    savedGame = false;
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    menuList.setTitle("Help");
                    try {
                        menuList.addItem("Controls");
                        menuList.addItem("Environments");
                        menuList.addItem("Modes");
                    } catch (Exception e) {}
                    menuList.removeCommand(exitCommand);
                    menuList.addCommand(selectCommand);
                    menuList.addCommand(backCommand);
                }
                break;

            case 15 : // info menu items
                {
                    savedGame = false;
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    menuList.setTitle("Info");
                    try {
                        menuList.addItem("High Scores");
                        menuList.addItem("About Us");
                         menuList.addItem("Disclaimer");
                    } catch (Exception e) {}
                    menuList.removeCommand(exitCommand);
                    menuList.addCommand(selectCommand);
                    menuList.addCommand(backCommand);
                }
                break;

            case 101 : // select car time achiever
            case 1110 : // select car quick race
                { 
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    // When a saved race still exists, choosing New Game lands here and screenState
                    // becomes 1111 instead of 101. The else covers only setTitle, so the commands
                    // are changed either way. The next Select discards the saved race in
                    // commandAction and shows 101 again, while Back from 1111 returns to 10.
                    if (savedGame)
                        screenState = 1111;
                    else                    	
                    menuList.setTitle("Select Car");
                    menuList.removeCommand(exitCommand);
                    menuList.addCommand(nextCommand);
                    menuList.addCommand(backCommand);
                }
                break;
            case 111 : // select lap
                {
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    // Same as the car step: with a saved race, screenState becomes 11111, the next
                    // Select stores a new quick race and shows 111 again, and Back returns to 11.
                    if (savedGame)
                        screenState = 11111;
                    else                    	
                    menuList.setTitle("Select Lap");
                    menuList.removeCommand(exitCommand);
                    menuList.addCommand(nextCommand);
                    menuList.addCommand(backCommand);
                }
                break;
                
                
          case 1010 : // select track time achiever
          case 11100 : // select track quick race
           {
                count = menuList.getItemCount();
                for (int x = 0; x < count; x++)
                    menuList.removeItem(0);

                menuList.setTitle("Select Track");
                menuList.itemIndex = 1;
                menuList.removeCommand(exitCommand);
                menuList.addCommand(nextCommand);
                menuList.addCommand(backCommand);
            }
            break;
            
			case 121: // New Cars
			{
				count = menuList.getItemCount();
				for (int x = 0; x < count; x++)
					menuList.removeItem(0);

				menuList.setTitle("New Cars");
				// Marks the list for a network request of type 3. Selecting an entry in
				// commandAction switches it to type 4 before moving to 1210, which has no build
				// case, so the list keeps its state.
				menuList.showingTrackInfo = false;
				menuList.networkReady = true;
				menuList.requestType = 3;
				menuList.removeCommand(exitCommand);
				menuList.addCommand(selectCommand);
				menuList.addCommand(backCommand);
			}
			break;

			case 122: // New Tracks
			{
				count = menuList.getItemCount();
				for (int x = 0; x < count; x++)
					menuList.removeItem(0);

				menuList.setTitle("New Tracks");
				// Same as New Cars with request type 1, which becomes 2 when an entry is selected
				// and screen 1220 follows.
				menuList.showingTrackInfo = false;
				menuList.networkReady = true;
				menuList.requestType = 1;
				menuList.removeCommand(exitCommand);
				menuList.addCommand(selectCommand);
				menuList.addCommand(backCommand);
			}
			break;
            case 151 : // high scores
                {
                    count = menuList.getItemCount();
                    for (int x = 0; x < count; x++)
                        menuList.removeItem(0);
                    // Time Achiever at index 0 leads to the 1510 score form, and Quick Race at
                    // index 1 leads to the 1511 lap menu.
                    menuList.setTitle("High Scores");
                    try {
                        menuList.addItem("Time Achiever");
                        menuList.addItem("Quick Race");
                    } catch (Exception e) {}
                    menuList.removeCommand(exitCommand);
                    menuList.addCommand(selectCommand);
                    menuList.addCommand(backCommand);   
                }
                break;

            case 1510 : // high scores for time achiever tracks
               {
                count = menuList.getItemCount();
                for (int x = 0; x < count; x++)
                    menuList.removeItem(0);
                menuList.setTitle("High Scores");
                try {
                    menuList.addItem("Track 1");
                    menuList.addItem("Track 2");
                    menuList.addItem("Track 3");
                    menuList.addItem("Track 4");
                    menuList.addItem("Track 5");
                } catch (Exception e) {}
                menuList.removeCommand(exitCommand);
                menuList.addCommand(backCommand);
                }
                break;

            // Lap entries at indices 0 to 3 map to the score screens 15110 to 15113.
            case 1511: // laps
               {
                count = menuList.getItemCount();
                for (int x = 0; x < count; x++)
                    menuList.removeItem(0);
                menuList.setTitle("High Scores");
                try {
                    menuList.addItem("Lap 1");
                    menuList.addItem("Lap 2");
                    menuList.addItem("Lap 3");
                    menuList.addItem("Lap 4");
                } catch (Exception e) {}
                menuList.removeCommand(exitCommand);
                menuList.addCommand(selectCommand);
                menuList.addCommand(backCommand);
            }
            break;

       // The later setup steps grow by a factor of ten for each step taken with index 0. For
       // example, 1010 goes to 10100, then 101000, and then 1010000, which starts the game; the
       // quick race chain ends at 11100000.
       case 10100 : // key controls time achiever
       case 111000 : // key controls quick race
       {
        count = menuList.getItemCount();
        for (int x = 0; x < count; x++)
            menuList.removeItem(0);
        menuList.setTitle("Key Controls");
        menuList.removeCommand(exitCommand);
        menuList.addCommand(nextCommand);
        menuList.addCommand(backCommand);
        }
        break;

       case 101000 : // player name time achiever
       case 1110000 : // player name quick race
       {
        count = menuList.getItemCount();
        for (int x = 0; x < count; x++)
            menuList.removeItem(0);
        menuList.setTitle("Player Name");
        menuList.removeCommand(exitCommand);
        menuList.addCommand(nextCommand);
        // The player name step removes Back, so Next is the only way on.
        menuList.removeCommand(backCommand);
        }
        break;
    }
}
	
    //
    //
    // show the chosen screen
    //
    //
    public final void showScreen(int screen) {

        // Records screenState and makes a displayable current for the given id; an id with no case
        // changes nothing.
        switch (screen) {

            // Start game with welcome screen
            case 0 : // welcome message
                {
                    display.setCurrent(splashCanvas);
                    screenState = 0;
					
                }
                break;
            // All of these ids share the single menuList filled by buildScreen. screenState is
            // recorded before building, because the build for 101, 111 and 1110 may overwrite it.
            case 1 : // main menu items
            case 10 : // time achiever
            case 11 : // quick race
            case 12 : // Downloads
            case 13 : // Sound
            case 14 : // help
            case 15 : // info
            case 101 : // select car time achiever
            case 111 : // select lap quick race
            case 121 : // Download new Cars
            case 122 : // Download New Tracks
            case 131 :
            case 132 :
            case 151 : // high scores
            case 1010 : // select track time achiever
            case 1110 : // select car quick race
            case 1210 :
            case 1220 :
            case 1511 : // high scores laps
            case 10100 : // key controls time achiever
            case 11100 : // select track quick race
            case 101000 : // player name time achiever
            case 111000 : // key controls quick race
            case 1110000 : // player name quick race
                {
                    // record the current screen
                    screenState = screen;
                    buildScreen(screen);
                    // The main menu and the ids below 100 other than 13 reset the highlight to the
                    // first item. The sound toggle leaves the highlight where it was, and deeper
                    // screens keep whatever selection the list holds.
                    if (screen == 1)
                    {
                        display.setCurrent(menuList);
                        menuList.setSelectedIndex(0, true);
                    }
                
                    else if (screen == 13)
                    {	
                        display.setCurrent(menuList);
                    }
                    else if (screen / 100 == 0)
                    {
                        display.setCurrent(menuList);
                        menuList.setSelectedIndex(0, true);
                    }
                    else
                    {
                        display.setCurrent(menuList);
                        
                    }
                    // After the toggle, the list shown is the main menu, so its id goes back to 1.
                    // Otherwise the next selection would compute children of 13, such as 130.
                    if (screenState == 13)
                    {
                        screenState = 1;                       
                    }                  
                }
                break;

            case 16 : // number entry
                {
                    // Phone number field limited to 13 characters; its text becomes the SMS
                    // destination when Ok is pressed.
                    numberField = new TextField("Enter Mobile Number : ", "", 13, TextField.PHONENUMBER);
                    numberForm = new Form("Mobile Number");
                    numberForm.addCommand(okCommand);
                    numberForm.addCommand(cancelCommand);
                    numberForm.setCommandListener(this);
                    numberForm.append(numberField);
                    display.setCurrent(numberForm);
                    screenState = 16;
                }
                break;

            case 17 : // share link screen
                {
                    screenState = 17;
                    // The splash canvas is reused as the share screen with Back and Go added; Go
                    // opens the SHARE_URL property through platformRequest.
                    splashCanvas.addCommand(backCommand);
                    splashCanvas.addCommand(goCommand);
                    splashCanvas.setCommandListener(this);
                    display.setCurrent(splashCanvas);
                }
                break;

            // resume playing the game
            case 100 : // resume time achiever
            
                {
                    // Resuming keeps screenState at the mode's resume id, so restoreScreen later
                    // divides it back to that mode's menu.
                    gameCanvas.resumeGame();
                    display.setCurrent(gameCanvas);
                    screenState = 100;
					
                }
                break;

            case 110 : // resume quick race
                {
                    gameCanvas.resumeGame();
                    display.setCurrent(gameCanvas);
                    screenState = 110;
                }
                break;   
				
            case 141 : // help menu
                {
                	highScoreForm.setTitle("Controls");
                	// Text pages load /Game.txt, take the section named by the key and wrap it
                	// into the shared text form. The resource reference is cleared right after.
                	textResource = new TextResource("/Game.txt");
                    highScoreForm.wrapText(textResource.getString("Controls"));
                	textResource = null;
                    highScoreForm.addCommand(okCommand);
                    display.setCurrent(highScoreForm);
                    screenState = 141; 
                    break;
                }
                case 142: // Environments
                {
                	highScoreForm.setTitle("Environments");
                	textResource = new TextResource("/Game.txt");
                    highScoreForm.wrapText(textResource.getString("Environments"));
                	textResource = null;
                    highScoreForm.addCommand(okCommand);
                    display.setCurrent(highScoreForm);
                    screenState = 142;	
                    break;
                }
                case 143: // Modes
                {
                	highScoreForm.setTitle("Modes");
                	textResource = new TextResource("/Game.txt");
                    highScoreForm.wrapText(textResource.getString("Modes"));
                	textResource = null;
                    highScoreForm.addCommand(okCommand);
                    display.setCurrent(highScoreForm);
                    screenState = 143;	
                    break;
                }
                
                
                case 152: // About Us
                {
                	highScoreForm.setTitle("About Us");
                	textResource = new TextResource("/Game.txt");
                    highScoreForm.wrapText(textResource.getString("About Us"));
                	textResource = null;
                    highScoreForm.addCommand(okCommand);
                    display.setCurrent(highScoreForm);
                    // Stored as 151 rather than 152, so Ok returns to the Info menu at 15;
                    // Disclaimer likewise stores 152, which also leads back to 15.
                    screenState = 151;
                    screenState = 151;    
                    break;
                }
                case 153: // Disclaimer
                {
                	highScoreForm.setTitle("Disclaimer");
                	textResource = new TextResource("/Game.txt");
                    highScoreForm.wrapText(textResource.getString("Disclaimer"));
                	textResource = null;
                    highScoreForm.addCommand(okCommand);
                    display.setCurrent(highScoreForm);
                    screenState = 152;    
                    break;
                }
            case 1510 : // high scores
              {
                  // Each score form sets the mode before it is shown: false for the Time Achiever
                  // table and true for the per-lap Quick Race tables. Ok then returns to 151 or to
                  // 1511.
                  gameCanvas.state.setQuickRace(false);
                  highScoreForm.setTitle("High Scores");
                  highScoreForm.addCommand(okCommand);
                  display.setCurrent(highScoreForm);
                  screenState = 1510;
              } break;
          
            case 15110 : // high scores per lap
            case 15111 : // high scores per lap
            case 15112 : // high scores per lap
            case 15113 : // high scores per lap
            {
                gameCanvas.state.setQuickRace(true);
                highScoreForm.setTitle("High Scores");
                highScoreForm.addCommand(okCommand);
                // The exact lap id is kept, so that Ok divides it back to the 1511 lap menu.
                screenState = screen;
                display.setCurrent(highScoreForm);
            } break;

           case 1010000 : // start time achiever game
           
            {
                gameCanvas.startGame();
                display.setCurrent(gameCanvas);
                // After the start, screenState is the resume id 100, so restoreScreen leads to the
                // Time Achiever menu at 10; the quick race below uses 110 and 11 in the same way.
                screenState = 100;
            }
            break;
            case 11100000 : // start quick race
            {
                gameCanvas.startRace();
                display.setCurrent(gameCanvas);
                screenState = 110;
            }
            break;       
      }
    }

    protected final void startApp() {

        // invoked first time and every time the MIDlet is brought to the foreground
    }
    /**
     * A system pause asks the game canvas to pause, unless the MIDlet is already shutting down.
     */
    protected final void pauseApp() {

        // pause the game unless it is quitting
        if (!gameState.quitting)
            gameCanvas.requestPause();
    }
    /**
     * Sets quitting so that pauseApp stops pausing the game, waits 50 ms, saves the game and tells
     * the platform the MIDlet has finished. The Exit command also ends up here.
     */
    protected final void destroyApp(boolean unconditional) {

        //save the current state of the game
        if (!gameState.quitting)
            gameState.quitting = true;
        try {
            Thread.sleep(50);
        } catch (Exception e) {}
        gameState.saveGame();
        notifyDestroyed();
    }

    //
    //
    // process the menu commands
    //
    //
    public final void commandAction(Command command, Displayable disp) {

        // Select, Ok and Cancel are removed from their screens when used; the screen shown next
        // adds back the commands it needs. Ok is always taken off highScoreForm, whichever screen
        // sent it.
        if (command == selectCommand)
            menuList.removeCommand(selectCommand);
        else if (command == okCommand)
        	highScoreForm.removeCommand(okCommand);
        else if (command == cancelCommand)
        {
            // Cancel leaves the number form without sending anything, and 16 / 10 returns to the
            // main menu.
            numberForm.removeCommand(cancelCommand);
            showScreen(screenState / 10);
        }
        
        else if (command == goCommand)
        {
            try
            {
                // Go asks the platform to open the SHARE_URL application property; a failure is
                // only printed.
                platformRequest(getAppProperty("SHARE_URL"));
            }
            catch(Exception e)
            {
                 e.printStackTrace();
            }
        }
        if (command == List.SELECT_COMMAND || command == selectCommand
                || command == nextCommand) {
     
            int item;
            // In the mode menus and submenus (ids 10 to 19), the index is raised by one when no
            // Continue entry exists, so that it matches the child ids. For example, Help's
            // Controls at index 0 becomes item 1 and child 141.
            if (screenState / 10 == 1)
            {
                item = menuList.getSelectedIndex();
                if (!savedGame)
                    item ++;
                // The game is saved whenever the computed item is 3, for example Help's Modes
                // (143) or Info's Disclaimer (153).
                if (item == 3)
                    gameState.saveGame();
            }
            
            else if (screenState / 100 == 0) {
                // At the main menu, the index is used as it is: Time Achiever at 0 gives 10, and
                // Share at 6 gives 16, the number form.
                item = menuList.getSelectedIndex();
            } else
                item = menuList.getSelectedIndex();
            // These two states exist only after New Game was picked while a saved race existed.
            // Selecting clears the saved race, stores a new race for the mode and rebuilds the car
            // or lap screen.
            if (savedGame && screenState == 1111) {
                savedGame = false;
                gameCanvas.state.hasSavedGame = false;
                gameCanvas.state.storeRace(false);
                showScreen(101);
            } else if (savedGame && screenState == 11111) {
                savedGame = false;
                gameCanvas.state.hasSavedGame = false;
                gameCanvas.state.storeRace(true);
                showScreen(111);
            } else {
               // The request type is changed from the value set when the download screen was
               // built, before the child screen is shown.
               if (screenState == 121) // new Cars
                {

                    menuList.showingTrackInfo = false;
                    menuList.networkReady = true;
                    menuList.requestType = 4;
                }
                else if (screenState == 122) //New tracks
                {
					
                    menuList.showingTrackInfo = false;
                    menuList.networkReady = true;
                    menuList.requestType = 2;
                }
               
                // a child screen id is the parent id * 10 + the selected item
                showScreen(screenState * 10 + item);
            }
        } 
        else if (command == backCommand || command == okCommand) {
        	
            // If return to game
            if (returnToGame) {
                // Returning to the game sets screenState to 11, the Quick Race menu id.
                display.setCurrent(gameCanvas);
				screenState = 11;
                returnToGame = false;
            }
			else if (screenState == 1111) { // time achiever car selection
                showScreen(10);
            } else if (screenState == 11111) { // quick race lap selection
                showScreen(11);
            } else if (screenState == 16) { // if number entry
                // Ok on the number form creates a new SmsSender, which opens its own listening
                // connection and worker thread, and queues the share message for the typed number.
                // The send itself happens later on that thread.
                smsSender = new SmsSender(this);
                phoneNumber = numberField.getString();
                String shareUrl = getAppProperty("SHARE_URL");
                String sharingMessage = "Play the thrilling game Sizzling Cars on your mobile. Compete with the racing cars and enjoy the exhilaration. Log on to "+
                shareUrl;
                smsSender.queueMessage(phoneNumber, sharingMessage);
                showScreen(screenState / 10);
            } else {
               showScreen(screenState/10); // go back to the parent screen
            }
        } else if (command == exitCommand) {
            destroyApp(true);
        }
    }


    //
    //
    // handle the game sounds
    //
    //
    String soundFiles[] =
    {
        "welcome.mid",  // 1
        "background.mid",  // 2
        "congratulations.mid",  // 3
		"stage_clear.mid", //4
		"game_over.mid" // 5
    };
    /**
     * One player per sound file, in the same order. playSound takes a 1-based number, so 1 is
     * welcome.mid and 5 is game_over.mid.
     */
    Player players[] = new Player[soundFiles.length];
    /**
     * Creates a MIDI player for each file under /sound. A failure is swallowed, which leaves that
     * player and all later ones null.
     */
    final void loadSounds() {
 
        try {
            for (int i = 0; i < players.length; i++) {
                players[i] = Manager.createPlayer(new DataInputStream(
									this.getClass().getResourceAsStream(
                                                                        "/sound/" +  soundFiles[i])), "audio/midi");
            }
        } catch (Exception e) {}
    }


    /**
     * Switches a canvas to full screen; any Throwable is only printed.
     */
    final void enterFullScreen(Canvas onCanvas) {
        try {
            onCanvas.setFullScreenMode(true);
        } catch (Throwable e) {
            e.printStackTrace();
        }
    }

    /**
     * Stops and deallocates every player that is not closed. A null entry throws, and the catch
     * ends the loop early.
     */
    public final void stopSounds() {
        try {
            for (int i = 0; i < players.length; i++) {
               
                if (players[i].getState() != Player.CLOSED) {
                    players[i].stop();
                    players[i].deallocate();
                }
            }
        } catch (Exception e) {
            System.out.println("Exception :stopSound() " + e);
        }
    }
    
    /**
     * Plays sound number player, from 1 to 5, unless sound is off. Every other loaded player is
     * released and stopped first. The requested player is rebuilt from its resource and started
     * only if it is not already playing, so a repeated call leaves a running tune alone. A number
     * outside 1 to 5 throws and is silently ignored.
     */
    public final void playSound(int player) {
        
        try 
        {
                if(!gameState.soundOff)
                {
                    for (int i = 0; i < players.length; i++) 
                    {
                        if (player - 1 != i && players[i] != null) 
                        {
                            players[i].deallocate();
                            players[i].stop();
                        }
                    }
		
                if (players[player - 1].getState() != Player.STARTED) 
                {
                    // The old player is closed before it is replaced, so its resources are
                    // released.
                    players[player-1].close();
                    players[player - 1] = Manager.createPlayer(new DataInputStream(
                                    this.getClass().getResourceAsStream(
															"/sound/" + soundFiles[player - 1])), "audio/midi");                     
                    players[player - 1].realize();
                    players[player - 1].start();
                        
                }  
            }
        } catch (Exception e) {}
    }

}
