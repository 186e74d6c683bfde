/*
 * Runs the game's windows: the new-game window collects six player slots (agent kind, name,
 * color), a board size, an optional board number and start options, all kept in user defaults
 * between launches. createNewGame either loads a cached .luxb board from the bundle's Resources
 * directory or starts a CreateBoard thread to generate one, and doneLoadingBoard then turns the
 * controls into agents, starts the LuxWorld thread and starts a background generator to refill the
 * cache. LuxWorld and LuxView call back into this controller for tutorial hints, button layout,
 * the card view and game over. Shared state includes the cached board name list, the path of the
 * board in play (deleted once the board is left), the per-size window frames and the one-time
 * tutorial flags, which menuQuit saves as "true"/"false" strings. awakeFromNib must run before
 * anything else, because it fills the slot arrays, the popups and the static shared instance.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSColorWell;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSImageView;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSMenuItem;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSDictionary;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The highest level controller for the Lux application.
 * It depends on LuxView, PlayerInfoController, LuxWorld and CreateBoard
 * 
 */
public class LuxController extends NSObject {

    /**
     * Shown while a fresh board is on screen and after a game ends; countryClicked removes it on
     * the first click of a new game, which commits the player to that board.
     */
    private NSButton buttonNextMap;
    /**
     * True from createNewGame or gameOver until the first country click of a game that is not
     * over; while it is true the Cards button does nothing and the next click counts as a game
     * played.
     */
    private boolean buttonNextMapVisible = false;
    /**
     * Set by gameOver and cleared by createNewGame and replayGame, so clicks on a finished board
     * neither restore the play buttons nor count another game.
     */
    private boolean gameIsOver = false;

    /**
     * Toggled from the menu; when set, gameOver deletes the finished board, waits three seconds
     * and starts the next game itself.
     */
    private boolean autoplay;
    /**
     * Starts true in awakeFromNib and is cleared only when a stored or newly entered registration
     * validates.
     */
    private boolean sharewareVersion;
    /**
     * Number of games started; read from the "regCount2" default and raised to the hidden file's
     * value if that is larger, incremented in countryClicked, and checked against 20 in
     * createNewGame.
     */
    private int sharewareCount;

    private NSWindow sharewareOverWindow;
    private NSWindow sharewareNoticeWindow;
    private NSTextField sharewareGamesPlayedField;

    private NSMenuItem menuRegisterOnline;
    private NSMenuItem menuEnterCode;
    private NSTextField regNameText;

    private NSTextField registerAlertText;

    private NSWindow newGameWindow;
    private NSColorWell color1;
    private NSColorWell color2;
    private NSColorWell color3;
    private NSColorWell color4;
    private NSColorWell color5;
    private NSColorWell color6;
    /**
     * The six color wells, kind popups and name fields are gathered into index-aligned arrays in
     * awakeFromNib, so slot k is colors[k], kinds[k] and names[k] for k from 0 to 5.
     */
    private NSColorWell[] colors;
    private NSPopUpButton kind1;
    private NSPopUpButton kind2;
    private NSPopUpButton kind3;
    private NSPopUpButton kind4;
    private NSPopUpButton kind5;
    private NSPopUpButton kind6;
    private NSPopUpButton[] kinds;
    private NSTextField name1;
    private NSTextField name2;
    private NSTextField name3;
    private NSTextField name4;
    private NSTextField name5;
    private NSTextField name6;
    private NSTextField[] names;

    /**
     * Its selected title is used as the cached file name prefix and inside the defaults key
     * "boardSize"+title+"Rect", whose five built-in values are tiny, small, medium, large and
     * huge.
     */
    private NSPopUpButton boardSize;

    /**
     * Parsed as the board seed; empty or non-numeric text leaves the seed at -1, which
     * createNewGame treats as asking for a random board.
     */
    private NSTextField boardNumber;
    /**
     * Titles handled by initFromControls are "random" and "selected"; the army popup below uses
     * "random", "placed" and "even".
     */
    private NSPopUpButton initialCountries;
    private NSPopUpButton initialArmies;
    private NSWindow boardWindow;
    private LuxView luxView;
    private NSWindow cardSheet;
    private NSButton buttonFortify;
    private NSButton buttonEndTurn;
    private NSButton buttonCards;
    private NSButton buttonCashSet;
    private NSButton buttonNewGame;
    private NSButton buttonReplay;

    /**
     * The view that holds the bottom buttons, captured before they are detached so they can be
     * re-added with addSubview after removeFromSuperview.
     */
    private NSView superview;

    private PlayerInfoController playerInfoController;

    private LuxWorld world;
    /**
     * File names only (no directory) of the .luxb boards in Resources, such as "small4821.luxb".
     * The list is passed to every CreateBoard, trimmed by removeFromCache and counted by size
     * prefix in doneBackgroundBoard.
     */
    private Vector randomCacheFilenames;
    /**
     * Full path of the board in play. On the generator path it is set to size+seed+".luxb" before
     * generation ends, so removeFromCache can delete that file once the board is left.
     */
    private String currentBoardPath;
    private String boardSizeString;
    /**
     * allAgents is the union of the three built-in groups and any external agents, and is the pool
     * for the "<random>" choice.
     */
    private Vector allAgents;
    private Vector easyAgents;
    private Vector mediumAgents;
    private Vector hardAgents;
    private Vector moreAgents;

    /**
     * Generator for the board about to be played; it is stopped when the player skips the board or
     * returns to the new-game window.
     */
    private Thread currentCreateBoardThread;
    /**
     * Generator that refills the cache; doneLoadingBoard starts a new one only when this one is
     * missing or finished.
     */
    private Thread backgroundCreateBoardThread;

    private Random rand;
    private static LuxController sharedController;

    /**
     * The logo's origin bounces horizontally between minLogoX and maxLogoX, while its y is 215
     * plus 50 times a sine, so y stays within 165 to 265, the same range as minLogoY and maxLogoY.
     */
    private NSImageView sillysoftLogo;
    private float logoX = 390;
    private float logoY = 215;
    private int minLogoX = 351;
    private int maxLogoX = 437;
    private int minLogoY = 165;
    private int maxLogoY = 265;
    private float stepX = .1f;
    private float stepY = 1;
    /**
     * Sine phase for the vertical motion; it grows by |stepX| each tick whichever way the logo is
     * moving.
     */
    private float calcX = 390;
    /**
     * One-shot timer; stepLogo invalidates it and schedules a fresh one on every tick.
     */
    private NSTimer nstimer;
    /**
     * Built in awakeFromNib, before the first logoStart, because scheduleLogo passes it to each
     * new timer.
     */
    private NSSelector stepLogoMessage;
    /**
     * Guards against running two timer chains at once and tells stepLogo whether to reschedule.
     */
    private boolean logoOn = false;

    // Tutorial Booleans
    boolean tutorialStart = true;
    /**
     * Each tutorial flag stays true until its hint has been shown once. menuQuit saves the flags,
     * setBuiltInDefaults restores them, and the menu actions below clear or reset them all
     * together.
     */
    boolean tutorialStart2 = true;
    boolean tutorialStart3 = true;
    boolean tutorialPlaceInitialArmies = true;
    boolean tutorialAttackDraw = true;
    boolean tutorialTookCountry = true;
    boolean tutorialEliminatedPlayer = true;
    boolean tutorialAttackPhase = true;
    boolean tutorialStartTurn = true;
    boolean tutorialStartTurnWithSet = true;
    boolean tutorialFirstCard = true;
    boolean tutorialFirstFortifyPhase = true;
    boolean tutorialPlaceInitialArmiesAll = true;
    boolean tutorialMoveInArmies = true;
    boolean tutorialShowCards = true;
    boolean tutorialCashCards = true;
    boolean tutorialIncomes = true;
    boolean tutorialDoneMovingIn = true;

    /**
     * Name and code typed into the registration window; registerCode reads both.
     */
    private NSTextField registerNameField;
    private NSTextField registerCodeField;

    /**
     * Called once after the nib's outlets are connected. Order matters: defaults are registered
     * before any are read, and the popups are filled before saved titles are selected in them.
     */
    public void awakeFromNib() {

        // Makes sharedLuxController return this instance to other classes.
        sharedController = this;
        // Must come before the defaults reads below, so that on a first launch the registered
        // built-ins supply the kinds, names and board size.
        setBuiltInDefaults();
        rand = new Random();
        // Groups the outlets into index-aligned arrays so the loops below can handle slot k
        // uniformly.
        kinds = new NSPopUpButton[6];
        kinds[0] = kind1; kinds[1] = kind2; kinds[2] = kind3;
        kinds[3] = kind4; kinds[4] = kind5; kinds[5] = kind6;
        colors = new NSColorWell[6];
        colors[0] = color1; colors[1] = color2; colors[2] = color3;
        colors[3] = color4; colors[4] = color5; colors[5] = color6;
        names = new NSTextField[6];
        names[0] = name1; names[1] = name2; names[2] = name3;
        names[3] = name4; names[4] = name5; names[5] = name6;

        // add the human option early on
        for (int k=0; k<6; k++) { kinds[k].addItem("Human"); }

        // alphabetically add available agents
        allAgents = new Vector();
        // Group lists stay separate because choosing a group header in a popup later picks a
        // random member of that group.
        easyAgents = new Vector();
        mediumAgents = new Vector();
        hardAgents = new Vector();

        // Built-in agent names. Together with the headers added below they fix popup order: Human
        // at index 0, "-- Easy --" at 1, then Angry, Communist, Stinky, "-- Medium --", and so on.
        easyAgents.add("Angry"); easyAgents.add("Communist");
        easyAgents.add("Stinky");
        mediumAgents.add("Cluster"); mediumAgents.add("Pixie");
        mediumAgents.add("Shaft"); mediumAgents.add("Yakool");
        hardAgents.add("Bort"); hardAgents.add("Boscoe");
        hardAgents.add("Quo");

        // Headers are real, selectable items, not separators; initFromControls resolves a selected
        // header to a random agent from that group.
        for (int k=0; k<6; k++) { kinds[k].addItem("-- Easy --"); }
        for (int i=0; i<easyAgents.size(); i++) {
            // Every built-in name also goes into allAgents so "<random>" can draw from all groups.
            allAgents.add(easyAgents.elementAt(i));
            for (int k=0; k<6; k++) {
                kinds[k].addItem((String)easyAgents.elementAt(i));
            }
        }

        for (int k=0; k<6; k++) { kinds[k].addItem("-- Medium --"); }
        for (int i=0; i<mediumAgents.size(); i++) {
            allAgents.add(mediumAgents.elementAt(i));
            for (int k=0; k<6; k++) {
                kinds[k].addItem((String)mediumAgents.elementAt(i));
            }
        }

        for (int k=0; k<6; k++) { kinds[k].addItem("-- Hard --"); }
        for (int i=0; i<hardAgents.size(); i++) {
            allAgents.add(hardAgents.elementAt(i));
            for (int k=0; k<6; k++) {
                kinds[k].addItem((String)hardAgents.elementAt(i));
            }
        }

        // search for more agents in Library/Application Support/Lux/Agents
        moreAgents = new Vector();
        // search in two places: the first is a global place, 
        // the second for the current user.
        String[] agentLocations = new String[] {
            "/Library/Application Support/Lux/Agents",
            NSSystem.currentHomeDirectory() + 
            "/Library/Application Support/Lux/Agents"
        };
        // Scans the system-wide folder and then the user's folder; a folder that does not exist
        // fails isDirectory and is skipped.
        for (int l=0; l<agentLocations.length; l++) {
            File agentsDir = new File(agentLocations[l]);
            if (agentsDir != null && agentsDir.isDirectory()) {
                String[] filenames = agentsDir.list();
                for (int i=0; i<filenames.length; i++) {
                    // The name minus the last six characters (the length of ".class") becomes the
                    // agent name, e.g. "Foo.class" gives "Foo". A file present in both folders is
                    // added twice.
                    if (filenames[i].endsWith(".class")) {
                        allAgents.addElement(
                                filenames[i].substring(0, 
                                                       filenames[i].length()-6));
                        moreAgents.addElement(
                                filenames[i].substring(0, 
                                                       filenames[i].length()-6));
                    }
                }
            }
        }
        // The "-- Other --" header is added only when at least one external agent exists, so its
        // random pick in initFromControls never draws from an empty list.
        if (moreAgents.size() > 0) {
            for (int k=0; k<6; k++) { kinds[k].addItem("-- Other --"); }
            for (int i=0; i<moreAgents.size(); i++) {
                // for each kind of player
                for (int k=0; k<6; k++) {
                    kinds[k].addItem((String)moreAgents.elementAt(i));
                }
            }
        }

        // add options that don't appear for all kinds of player
        for (int k=0; k<6; k++) { kinds[k].addItem("<random>"); }
        // "<no player>" is offered only for slots 3 to 6 (indices 2 to 5), so slots 1 and 2 always
        // yield a player and every game has at least two.
        for (int k=2; k<6; k++) { kinds[k].addItem("<no player>"); }

        // do the same for the boards
        File resourcesDir = new File(NSBundle.mainBundle().bundlePath() + 
                                     "/Contents/Resources/");
        // Collects every .luxb file in the bundle's Resources folder. Their names start with the
        // board size, which is how createNewGame and doneBackgroundBoard match them.
        randomCacheFilenames = new Vector();
        if (resourcesDir != null && resourcesDir.isDirectory()) {
            String[] filenames = resourcesDir.list();
            for (int i=0; i<filenames.length; i++) {
                if (filenames[i].endsWith(".luxb")) {
                    randomCacheFilenames.add(filenames[i]);
                }
            }
        } else {
            System.out.println("Error in LuxController.awakeFromNib() -> couldn't find the resources directory. 9877456");
        }
        // Shuffles the cache once per launch.
        randomizeRandomCacheFilenames();

        // restore the last new-game settings
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        // Restores the saved kind titles; a missing key falls back to the registered built-in
        // default.
        kind1.selectItemWithTitle((String)defs.objectForKey("kind1"));
        kind2.selectItemWithTitle((String)defs.objectForKey("kind2"));
        kind3.selectItemWithTitle((String)defs.objectForKey("kind3"));
        kind4.selectItemWithTitle((String)defs.objectForKey("kind4"));
        kind5.selectItemWithTitle((String)defs.objectForKey("kind5"));
        kind6.selectItemWithTitle((String)defs.objectForKey("kind6"));
        // Any slot left without a selection falls back to index 1, the "-- Easy --" header,
        // meaning a random easy agent.
        for (int k=0; k<6; k++) {
            if (kinds[k].selectedItem() == null) {
                kinds[k].selectItemAtIndex(1);
            }
        }
        name1.setStringValue((String)defs.objectForKey("name1"));
        name2.setStringValue((String)defs.objectForKey("name2"));
        name3.setStringValue((String)defs.objectForKey("name3"));
        name4.setStringValue((String)defs.objectForKey("name4"));
        name5.setStringValue((String)defs.objectForKey("name5"));
        name6.setStringValue((String)defs.objectForKey("name6"));
        // The six colors are written together in menuQuit, so the presence of color1 is the only
        // check made; on a first launch the nib's colors stay.
        if (defs.objectForKey("color1") != null) {
            for (int i=0; i<6; i++) {
                colors[i].setColor(colorFromString(defs.objectForKey("color" +
                                                                     (i+1))));
            }
        }
        // These three popups are restored only when a value was saved (boardSize also has a
        // registered default).
        if (defs.objectForKey("initialCountries") != null) {
            initialCountries.selectItemWithTitle(
                    (String)defs.objectForKey("initialCountries"));
        }
        if (defs.objectForKey("initialArmies") != null) {
            initialArmies.selectItemWithTitle((String)defs.objectForKey("initialArmies"));
        }
        if (defs.objectForKey("boardSize") != null) {
            boardSize.selectItemWithTitle((String)defs.objectForKey("boardSize"));
        }
        String posString;
        posString = (String)
            NSUserDefaults.standardUserDefaults().objectForKey(
                    "newGameWindowRect");
        // Restores the frame windowShouldClose saved as an NSRect string.
        if (posString != null) {
            newGameWindow.setFrame(NSRect.fromString(posString), false);
        }

        // The play buttons start disabled; the cash, replay, new-game and next-map buttons are
        // detached until needed. buttonCashSet's superview is read before it is detached.
        killUserButtons();
        superview = buttonCashSet.superview();
        buttonCashSet.removeFromSuperview();
        buttonReplay.removeFromSuperview();
        buttonNewGame.removeFromSuperview();
        buttonNextMap.removeFromSuperview();
        // Makes the card sheet 80% opaque.
        cardSheet.setAlphaValue(.8f);

        autoplay = false;
        sharewareVersion = true;
        // Starts from the count kept in user defaults.
        sharewareCount = defs.integerForKey("regCount2");
        // A stored name and code that validate remove the two registration menu items and show the
        // registered name instead of the count.
        if (EsellerateWrapper.validRegistration(defs.stringForKey("regName"),
                                                defs.stringForKey("regCode"))) {
            sharewareVersion = false;
            NSMenu menu = this.menuRegisterOnline.menu();
            menu.removeItem(this.menuRegisterOnline);
            menu.removeItem(this.menuEnterCode);
            ((NSControl)this.regNameText).setStringValue(defs.stringForKey("regName"));
        } else {
            // Otherwise the first line of the hidden count file is parsed as an int and the larger
            // of it and the defaults value is kept; a missing file or unparsable line leaves the
            // defaults value.
            try {
                String sharewareFilename = "/Library/Preferences/.com.praxis.cnt";
                BufferedReader in = new BufferedReader(
                    new FileReader(sharewareFilename));
                String input = in.readLine();
                in.close();
                sharewareCount = Math.max(Integer.parseInt(input), 
                                          sharewareCount);
            } catch (Exception e) {}
        }

        // The selector must exist before logoStart, since every timer scheduleLogo builds fires
        // it.
        stepLogoMessage = new NSSelector(
                "stepLogo", new Class[] { String.class });
        newGameWindow.makeKeyAndOrderFront(this);

        logoStart();

        // bring up the shareware splash
        if (sharewareVersion) {
            ((NSControl)sharewareGamesPlayedField).setStringValue(
                    sharewareCount + " / 20 games.");
            sharewareNoticeWindow.makeKeyAndOrderFront(this);
        }
    }

    /**
     * Does nothing while the animation already runs, so repeated showNewGameWindow calls never
     * start a second timer chain.
     */
    private void logoStart() {
        if (!logoOn) {
            logoOn = true;
            scheduleLogo(120);
        }
    }

    /**
     * Cancels the pending tick and stops the chain. It needs a timer already built, which
     * awakeFromNib's logoStart provides before any caller can reach here.
     */
    private void logoStop() {
        nstimer.invalidate();
        logoOn = false;
    }

    /**
     * One animation tick. With stepX 0.1, x moves 1 point per tick and the phase grows 0.1, so the
     * vertical wave repeats about every 63 ticks (about 7.5 s at 120 ms). Starting at x 390, the
     * logo reaches 437 after 47 ticks and then turns back.
     */
    public void stepLogo(String dummy) {

        calcX += Math.abs(stepX);
        logoX += (stepX*10);
        logoY = 215 + 50*(float)Math.sin(calcX);
        // bounce horizontally off the limits
        if (logoX < minLogoX) {
            // Reflects the overshoot back inside the range and reverses direction; e.g. x 438
            // against a max of 437 becomes 436 with stepX negative.
            logoX = minLogoX + (minLogoX - logoX);
            stepX *= -1;
        } else if (logoX > maxLogoX) {
            logoX = maxLogoX - (logoX - maxLogoX);
            stepX *= -1;
        }
        sillysoftLogo.setFrameOrigin(new NSPoint(logoX, logoY));
        sillysoftLogo.setNeedsDisplay(true);

        // The fired one-shot timer is invalidated and a new one is made only while logoOn holds,
        // so a logoStop during a tick ends the chain.
        nstimer.invalidate();
        if (logoOn) {
            scheduleLogo(120);
        }
    }

    /**
     * Builds a non-repeating timer for the delay in seconds (120 ms is 0.12) and adds it to the
     * current run loop in the default mode, so it does not fire while the loop runs in another
     * mode, such as during tracking.
     */
    private void scheduleLogo(int delayInMillis) {
        nstimer = new NSTimer(delayInMillis/1000.0, 
                              this, stepLogoMessage, this, false);
        NSRunLoop.currentRunLoop().addTimerForMode(
                nstimer, "NSDefaultRunLoopMode");
    }

    /**
     * Registered defaults are fallbacks that are never written out. obs and keys pair by position,
     * e.g. "kind6" gets "-- Hard --" (a random hard agent), "name1" gets the login name and
     * "boardSize" gets "medium".
     */
    private void setBuiltInDefaults() {
        Object[] obs = new Object[] {"Human", "Angry", "Pixie", "Cluster", 
                                     "Yakool", "-- Hard --",
                                     NSSystem.currentUserName(), "Kubli Khan",
                                     "Ritz", "Ziggy", "Mononoke", "Lux Luthor",
                                     "medium"};
        Object[] keys = new Object[] {"kind1", "kind2", "kind3", "kind4", 
                                      "kind5", "kind6",
                                      "name1", "name2", "name3", "name4",
                                      "name5", "name6", "boardSize"};
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.registerDefaults(new NSDictionary(obs, keys));

        // One frame per board size, written once when the tiny key is missing; createNewGame reads
        // them as "boardSize"+size+"Rect", e.g. medium is 750 by 500 at 120,150.
        if (defs.objectForKey("boardSizetinyRect") == null) {
            defs.setObjectForKey(new NSRect(120, 150, 600, 300).toString(),
                                 "boardSizetinyRect");
            defs.setObjectForKey(new NSRect(120, 150, 675, 400).toString(),
                                 "boardSizesmallRect");
            defs.setObjectForKey(new NSRect(120, 150, 750, 500).toString(),
                                 "boardSizemediumRect");
            defs.setObjectForKey(new NSRect(120, 150, 850, 600).toString(),
                                 "boardSizelargeRect");
            defs.setObjectForKey(new NSRect(120, 150, 1000, 700).toString(),
                                 "boardSizehugeRect");
        }
        // Gameplay settings are written rather than registered, once, using randomStartingPlayer
        // as the marker that they already exist.
        if (defs.objectForKey("randomStartingPlayer") == null) {
            defs.setIntegerForKey(1, "randomStartingPlayer");
            defs.setIntegerForKey(1, "scaleCountryBonus");
            defs.setIntegerForKey(1, "updateCheck");
            defs.setFloatForKey(400, "agentDelay");
	    defs.setIntegerForKey(0, "perAttackClick");
	    defs.setIntegerForKey(0, "armyAdvancement");
	    defs.setIntegerForKey(1, "useCards");
	    defs.setIntegerForKey(0, "cardSequence");
        }
        // The tutorial keys are all written together in menuQuit, so finding tutorialStart is
        // taken to mean every other key is there; getBooleanFromDefs depends on each key being
        // present.
        if (defs.objectForKey("tutorialStart") != null) {
            tutorialStart               = getBooleanFromDefs("tutorialStart");
            tutorialStart2              = getBooleanFromDefs("tutorialStart2");
            tutorialStart3              = getBooleanFromDefs("tutorialStart3");
            tutorialPlaceInitialArmies  = 
                getBooleanFromDefs("tutorialPlaceInitialArmies");
            tutorialAttackDraw          = 
                getBooleanFromDefs("tutorialAttackDraw");
            tutorialTookCountry         = 
                getBooleanFromDefs("tutorialTookCountry");
            tutorialEliminatedPlayer    = 
                getBooleanFromDefs("tutorialEliminatedPlayer");
            tutorialAttackPhase         = 
                getBooleanFromDefs("tutorialAttackPhase");
            tutorialStartTurn           = 
                getBooleanFromDefs("tutorialStartTurn");
            tutorialStartTurnWithSet    = 
                getBooleanFromDefs("tutorialStartTurnWithSet");
            tutorialFirstCard           = 
                getBooleanFromDefs("tutorialFirstCard");
            tutorialFirstFortifyPhase   = 
                getBooleanFromDefs("tutorialFirstFortifyPhase");
            tutorialPlaceInitialArmiesAll = 
                getBooleanFromDefs("tutorialPlaceInitialArmiesAll");
            tutorialMoveInArmies        = 
                getBooleanFromDefs("tutorialMoveInArmies");
            tutorialShowCards           = 
                getBooleanFromDefs("tutorialShowCards");
            tutorialCashCards           = 
                getBooleanFromDefs("tutorialCashCards");
            tutorialIncomes             = 
                getBooleanFromDefs("tutorialIncomes");
            tutorialDoneMovingIn        = 
                getBooleanFromDefs("tutorialDoneMovingIn");
        }
        // Each of these settings is seeded on its own when missing.
        if (defs.objectForKey("cardTransfer") == null) {
            defs.setIntegerForKey(1, "cardTransfer");
        }
        if (defs.objectForKey("usePictures") == null) {
            defs.setIntegerForKey(1, "usePictures");
        }
        if (defs.objectForKey("theme") == null) {
            defs.setObjectForKey("Ocean", "theme");
        }
    }

    /**
     * Only the exact string "true", as written by menuQuit's "" + flag, gives true; any other
     * string gives false.
     */
    private boolean getBooleanFromDefs(String key) {
        return NSUserDefaults.standardUserDefaults().stringForKey(key).
            equals("true");
    }

    /**
     * Parses the "r/g/b" string menuQuit writes, e.g. "1.0/0.5/0.0", into calibrated RGB with
     * alpha fixed at 1. A malformed string throws.
     */
    private NSColor colorFromString(Object defsString) {
        StringTokenizer tok = new StringTokenizer((String)defsString, "/");
        return NSColor.colorWithCalibratedRGB(Float.parseFloat(tok.nextToken()),
                                              Float.parseFloat(tok.nextToken()),
                                              Float.parseFloat(tok.nextToken()),
                                              1.0f);
    }

    // ****************************************
    // ******* The New Game Window Menu *******
    // ****************************************

    public void createNewGame(Object sender) {

        // Reached from the new-game window and also from buttonNextMapClicked and an autoplay
        // gameOver, so each game starts with the flag cleared.
        gameIsOver = false;
        luxView.setLoadText("Initializing...");
        boardWindow.setTitle("Lux");

        // check for shareware expiry
        if (sharewareVersion && sharewareCount >= 20) {
            // While unregistered with 20 or more games counted, shows the limit window, beeps and
            // returns before the new-game window is closed.
            sharewareOverWindow.makeKeyAndOrderFront(this);
            NSApplication.beep();
            return;
        }

        // Closing the new-game window also stops the logo timer.
        newGameWindow.close();
        logoStop();
        // The size is read fresh for every game; it selects both the window frame and the cached
        // boards.
        boardSizeString = boardSize.titleOfSelectedItem();
        String posString;
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        posString = (String)defs.objectForKey("boardSize"+
                                              boardSizeString+"Rect");
        // Each size has its own board window frame, saved back when the board is left.
        if (posString != null) {
            boardWindow.setFrame(NSRect.fromString(posString), false);
        } else {
            System.out.println("key=boardSize"+boardSizeString+"Rect. returned null");
        }
        // While the board loads only Next Map is shown, 144 points from the right edge;
        // countryClicked brings back the play buttons.
        killUserButtons();
        buttonCards.removeFromSuperview();
        buttonFortify.removeFromSuperview();
        buttonEndTurn.removeFromSuperview();
        buttonReplay.removeFromSuperview();
        buttonNewGame.removeFromSuperview();
        buttonNextMapVisible = true;
        superview.addSubview(buttonNextMap);
        buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width()-144,-1));
        boardWindow.makeKeyAndOrderFront(this);
        luxView.clearView();
        // Every game gets a new world bound to the view and to this controller.
        world = new LuxWorld(luxView, this);

        // -1 means no board number was given; entering -1 also selects a random board.
        int seed = -1;
        try {
            seed = Integer.parseInt(boardNumber.stringValue());
        } catch (Exception e) {}
        currentBoardPath = null;

        if (seed == -1) {
            currentBoardPath = null;
            int size = randomCacheFilenames.size();
            if (size > 0) {
                // Scans from a random start and wraps with modulo, taking the first name with the
                // size prefix. With 10 names and start 7 it checks 7, 8, 9, 0, …, 6. Setting i to
                // size ends the loop.
                int start = rand.nextInt(size);
                for (int i=0; i<size; i++) {
                    if (((String)randomCacheFilenames.get((i+start)%size)).
                            startsWith(boardSizeString)) {
                        currentBoardPath = 
                            NSBundle.mainBundle().bundlePath() + 
                            "/Contents/Resources/" + 
                            randomCacheFilenames.get((i+start)%size);
                        i = size;
                    }
                }
            }

            if (currentBoardPath != null) {

                // The ID in the title is the text between the size prefix and the five-character
                // ".luxb" suffix, e.g. ".../small4821.luxb" shows "small ID#4821".
                boardWindow.setTitle("Lux (" + boardSizeString + " ID#" + 
                                     currentBoardPath.substring(
                                             currentBoardPath.lastIndexOf(boardSizeString)+boardSizeString.length(),
                                             currentBoardPath.length()-5) + ")");
                // A cached board loads on this thread and the game starts at once; on the
                // generator branches doneLoadingBoard is not called from here.
                CreateBoard.loadFromFile(world, luxView, currentBoardPath);
                doneLoadingBoard();

            } else { // no cached random boards for this size

                // No cached board of this size, so a seed from 0 to 999999 is chosen and the board
                // is generated.
                seed = rand.nextInt(1000000);
                boardWindow.setTitle("Lux (" + boardSizeString + " ID#" + seed + ")");
                CreateBoard cb = new CreateBoard(
                        seed, boardSizeString, luxView, world, 
                        NSBundle.mainBundle().bundlePath() + 
                        "/Contents/Resources/", randomCacheFilenames);

                // Generation runs on its own thread, kept so it can be stopped if the player moves
                // on.
                currentCreateBoardThread = new Thread(cb);
                currentCreateBoardThread.start();

                // Records the name this controller uses for that seed, size+seed+".luxb", so the
                // file can be deleted when the board is left.
                currentBoardPath = NSBundle.mainBundle().bundlePath() +
                    "/Contents/Resources/" + boardSizeString + 
                    seed + ".luxb";
            }

        } else { // non-random seed was specified

            boardWindow.setTitle("Lux (" + boardSizeString + " ID#" + 
                                 seed + ")");
            // An explicit seed uses the cached file of exactly that name if there is one, e.g.
            // "large42.luxb"; otherwise the board is generated as above.
            int cacheIndex = randomCacheFilenames.indexOf(
                        boardSizeString + seed + ".luxb");
            if (cacheIndex != -1) {
                currentBoardPath = NSBundle.mainBundle().bundlePath() +
                    "/Contents/Resources/" + randomCacheFilenames.get(cacheIndex);
                CreateBoard.loadFromFile(world, luxView, currentBoardPath);
                doneLoadingBoard();
            } else {
                CreateBoard cb = new CreateBoard(
                        seed, boardSizeString, luxView, world, 
                        NSBundle.mainBundle().bundlePath() + 
                        "/Contents/Resources/", randomCacheFilenames);

                currentCreateBoardThread = new Thread(cb);
                currentCreateBoardThread.start();
                currentBoardPath = NSBundle.mainBundle().bundlePath() +
                    "/Contents/Resources/" + boardSizeString + 
                    seed + ".luxb";
            }
        }
    }

    /**
     * Runs once a board is in the world. The controls are applied before the world thread starts,
     * and a refill generator for the current size is started only when the previous one has
     * finished.
     */
    public void doneLoadingBoard() {

        initFromControls();
        luxView.setLoadText(null);
        new Thread(world).start();
        if (backgroundCreateBoardThread == null ||
                backgroundCreateBoardThread.isAlive() == false) {

            int seed = rand.nextInt(1000000);
            backgroundCreateBoardThread = 
                new Thread(new CreateBoard(
                                   seed, boardSizeString, 
                                   NSBundle.mainBundle().bundlePath() + 
                                   "/Contents/Resources/", randomCacheFilenames));
            backgroundCreateBoardThread.start();
        }
    }

    /**
     * Builds three index-aligned lists (agent type, color, name) from the six slots, skipping "<no
     * player>". A header choice resolves to a random member of its group, e.g. "-- Medium --"
     * picks one of its four agents, while the slot's own color and name are kept. "Human" and
     * named agents fall through to the last branch and pass their title as the type.
     */
    private void initFromControls() {

        Vector agentTypes = new Vector();
        Vector agentColors = new Vector();
        Vector agentNames = new Vector();

        luxView.setLoadText("waking agents");
        for (int k=0; k<6; k++) {
            if (kinds[k].titleOfSelectedItem().equals("<random>")) {
                int ai = rand.nextInt(allAgents.size());
                agentTypes.addElement(allAgents.get(ai));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
            } else if (kinds[k].titleOfSelectedItem().equals("-- Easy --")) {
                int ai = rand.nextInt(easyAgents.size());
                agentTypes.addElement(easyAgents.get(ai));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
            } else if (kinds[k].titleOfSelectedItem().equals("-- Medium --")) {
                int ai = rand.nextInt(mediumAgents.size());
                agentTypes.addElement(mediumAgents.get(ai));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
            } else if (kinds[k].titleOfSelectedItem().equals("-- Hard --")) {
                int ai = rand.nextInt(hardAgents.size());
                agentTypes.addElement(hardAgents.get(ai));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
            } else if (kinds[k].titleOfSelectedItem().equals("-- Other --")) {
                int ai = rand.nextInt(moreAgents.size());
                agentTypes.addElement(moreAgents.get(ai));
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
            } else if (!kinds[k].titleOfSelectedItem().equals("<no player>")) {
                agentTypes.addElement(kinds[k].titleOfSelectedItem());
                agentColors.addElement(colors[k].color());
                agentNames.addElement(names[k].stringValue());
            }
        }
        // Defaults to 1 from setBuiltInDefaults; the shuffle moves all three lists together so
        // index i still describes one player.
        int rsp = NSUserDefaults.standardUserDefaults().
            integerForKey("randomStartingPlayer");
        if (rsp == 1) {
            randomizePlayers(agentTypes, agentColors, agentNames);
        }
        // Types, names and colors are handed over as arrays in the same order, so player i's type,
        // name and color match.
        String[] typePass = new String[agentTypes.size()];
        agentTypes.copyInto(typePass);
        world.initAgents(
                typePass, 
                NSBundle.mainBundle().bundlePath() + "/Contents/Resources/");
        String[] namePass = new String[agentNames.size()];
        agentNames.copyInto(namePass);
        world.setPlayerNames(namePass);
        NSColor[] colorPass = new NSColor[agentColors.size()];
        agentColors.copyInto(colorPass);
        luxView.setColors(colorPass);

        // "selected" also sets game phase 1 before the world thread starts; an unknown title is
        // logged and treated as random.
        if (initialCountries.titleOfSelectedItem().equals("random")) {
            world.setRandomCountries(true);
        } else if (initialCountries.titleOfSelectedItem().equals("selected")) {
            world.setGamePhase(1);
            world.setRandomCountries(false);
        } else {
            System.out.println("ERROR in LuxController.createNewGame() -> unknown initialCountries. using random. 98744445");
            world.setRandomCountries(true);
        }
        // 0 = random, 1 = placed, 2 = even
        if (initialArmies.titleOfSelectedItem().equals("random")) {
            world.setInitialArmies(0);
        } else if (initialArmies.titleOfSelectedItem().equals("placed")) {
            world.setInitialArmies(1);
        } else if (initialArmies.titleOfSelectedItem().equals("even")) {
            world.setInitialArmies(2);
        } else {
            System.out.println("ERROR in LuxController.createNewGame() -> unknown initialArmies. using random. 98744445");
            world.setInitialArmies(0);
        }
    }

    // ****************************************
    // ******** The Main Board Window *********
    // ****************************************

    public void buttonNextMapClicked(Object sender) {

        // Skipping a board: stop its generator, kill the world, delete the board and then start
        // another game.
        luxView.setLoadText("dumping the suck-a-junk");
        // A generator still running for the skipped board is stopped so it does not keep running
        // for a board no one will play.
        if (currentCreateBoardThread != null &&
                currentCreateBoardThread.isAlive()) {
            currentCreateBoardThread.stop();
            currentCreateBoardThread = null;
        }
        if (world != null) {
            world.kill();
            world = null;
        }
        // The skipped board's file and cache entry are removed, so it is not picked again.
        if (currentBoardPath != null) {
            removeFromCache(currentBoardPath);
            currentBoardPath = null;
        }
        // Saves the frame under the current size before createNewGame possibly switches to another
        // size.
        NSUserDefaults.standardUserDefaults().setObjectForKey(
                boardWindow.frame().toString(), "boardSize"+
                boardSizeString + "Rect");
        createNewGame(this);
    }

    public void doneBackgroundBoard() {

        // Counts cached boards by size prefix and generates one more for the first size, in order
        // tiny to huge, with fewer than five, e.g. tiny 5 and small 3 gives small. When every size
        // has five, nothing starts.
        int tinys=0, smalls=0, mediums=0, larges=0, huges=0;
        for (int i=0; i<randomCacheFilenames.size(); i++) {
            String bname = (String)randomCacheFilenames.get(i);
            if (bname.startsWith("tiny")) { tinys++; }
            else if (bname.startsWith("small")) { smalls++; }
            else if (bname.startsWith("medium")) { mediums++; }
            else if (bname.startsWith("large")) { larges++; }
            else if (bname.startsWith("huge")) { huges++; }
        }
        String createSize = null;
        if (tinys < 5) { createSize = "tiny"; }
        else if (smalls < 5) { createSize = "small"; }
        else if (mediums < 5) { createSize = "medium"; }
        else if (larges < 5) { createSize = "large"; }
        else if (huges < 5) { createSize = "huge"; }

        if (createSize != null) {
            int seed = rand.nextInt(1000000);
            backgroundCreateBoardThread = 
                new Thread(new CreateBoard(seed, createSize, 
                                           NSBundle.mainBundle().bundlePath() + 
                                           "/Contents/Resources/", 
                                           randomCacheFilenames));
            backgroundCreateBoardThread.start();
        }
    }

    // ****************************************
    // ******** Tutorial Helper Methods *******
    // ****************************************

    public void stopTutorial(Object sender) {
        // Clears every flag so no more hints appear; menuQuit saves this, so it also holds for
        // later launches.
        tutorialStart               = false;
        tutorialStart2              = false;
        tutorialStart3              = false;
        tutorialPlaceInitialArmies  = false;
        tutorialPlaceInitialArmiesAll = false;
        tutorialAttackDraw          = false;
        tutorialTookCountry         = false;
        tutorialEliminatedPlayer    = false;
        tutorialAttackPhase         = false;
        tutorialStartTurn           = false;
        tutorialStartTurnWithSet    = false;
        tutorialFirstCard           = false;
        tutorialFirstFortifyPhase   = false;
        tutorialMoveInArmies        = false;
        tutorialShowCards           = false;
        tutorialCashCards           = false;
        tutorialIncomes             = false;
        tutorialDoneMovingIn        = false;
    }

    public void restartTutorial(Object sender) {
        // Sets every flag back to true so each hint shows again the next time its event happens.
        tutorialStart               = true;
        tutorialStart2              = true;
        tutorialStart3              = true;
        tutorialPlaceInitialArmies  = true;
        tutorialPlaceInitialArmiesAll = true;
        tutorialAttackDraw          = true;
        tutorialTookCountry         = true;
        tutorialEliminatedPlayer    = true;
        tutorialAttackPhase         = true;
        tutorialStartTurn           = true;
        tutorialStartTurnWithSet    = true;
        tutorialFirstCard           = true;
        tutorialFirstFortifyPhase   = true;
        tutorialMoveInArmies        = true;
        tutorialShowCards           = true;
        tutorialCashCards           = true;
        tutorialIncomes             = true;
        tutorialDoneMovingIn        = true;
    }

    /**
     * The first three calls show three hints in order, and later calls only show whose turn it is.
     * The flags outlive a game, so a finished sequence does not restart.
     */
    public void userChooseCountries() {
        if (tutorialStart) {
            tutorialStart = false;
            luxView.setHelperText(
                    "Welcome to Lux. I'm Timmy the tutorial "+
                    "box. I'll be giving you a few tips as you "+
                    "start out.\n"+
                    "The first thing that happens in each game "+
                    "is the players choose their initial countries.\n"+
                    "So click a country to pick it.");
        } else if (tutorialStart2) {
            tutorialStart2 = false;
            luxView.setHelperText(
                    "When selecting countries, you want to build "+
                    "a base to expand from.\n"+
                    "Try and choose countries that are all close "+
                    "to each other.");
        } else if (tutorialStart3) {
            tutorialStart3 = false;
            luxView.setHelperText(
                    "The path to victory usually starts out by taking "+
                    "over a continent.\n"+
                    "So try and position yourself towards that end.\n"+
                    "(Continents are distinguished by the color of the "+
                    "country border)");
        } else {
            luxView.setHelperText(world.getPlayerName(world.getCurrentPlayer()) + "'s turn");
        }
    }

    /**
     * Two hints across the first two calls; after that the helper text is left as it is.
     */
    public void userPlaceInitialArmies() {
        if (tutorialPlaceInitialArmies) {
            tutorialPlaceInitialArmies = false;
            luxView.setHelperText(
                    "Once all the countries have been picked, it's time "+
                    "to place your initial armies.\n"+
                    "The number you get depends on the number of players "+
                    "in the game,\nand you place them 4 at a time until "+
                    "they are all gone.");
        } else if (tutorialPlaceInitialArmiesAll) {
            tutorialPlaceInitialArmiesAll = false;
            luxView.setHelperText(
                    "You can place all your armies in one country by\n"+
                    "holding the shift key or clicking the right mouse "+
                    "button.");
        }
    }

    /**
     * Each of the following hints is shown only on the first occurrence of its event and never
     * again until restartTutorial.
     */
    public void userEliminatedPlayer() {
        if (tutorialEliminatedPlayer) {
            tutorialEliminatedPlayer = false;
            luxView.setHelperText(
                    "Since you just totally eliminated that player "+
                    "from the game,\nyou get all the cards they had "+
                    "(if any).");
        }
    }

    public void userAttackDraw() {
        if (tutorialAttackDraw) {
            tutorialAttackDraw = false;
            luxView.setHelperText(
                    "Don't lose heart if you don't win right away. Each "+
                    "click is actually a battle of\n"+
                    "epic proportions involving blitzkriegs, sieges, "+
                    "personal heroics and some dice rolls.\n"+
                    "Often it will take more than one attack to beat "+
                    "down the opposition.\n"+
                    "(In the preferences you can set it to automatically "+
                    "attack until someone has won)");
        }
    }

    public void userTookCountry() {
        if (tutorialTookCountry) {
            tutorialTookCountry = false;
            luxView.setHelperText(
                    "Huzzah!!!");
        }
    }

    public void userMoveInArmies() {
        if (tutorialMoveInArmies) {
            tutorialMoveInArmies = false;
            luxView.setHelperText(
                    "Congratulations, you just conquered an enemy country.\n"+
                    "Now you must choose how many armies to advance to "+
                    "your new territory.\n"+
                    "(In the preferences you can set it to automatically "+
                    "move in everyone)");
        }
    }

    public void doneMovingIn() {
        if (tutorialDoneMovingIn) {
            tutorialDoneMovingIn = false;
            luxView.setHelperText(
                    "You now have three possible courses of action...\n"+
                    "You can continue to attack and spread the glory of "+
                    "your name.\n"+
                    "You can enter the fortify phase and move your armies "+
                    "around between your countries.\n"+
                    "Or you could end your turn and let the other guys go.");
        }
    }

    public void userAttackPhase() {
        if (tutorialAttackPhase) {
            tutorialAttackPhase = false;
            luxView.setHelperText("Now it's time to take over the world.\n"+
                    "The flashing country has been activated. "+
                    "Click on a neighbor to invade.");
        }
    }

    /**
     * The card button is refreshed first. At most one hint shows per turn, in priority: first
     * turn, then a cashable set, then holding exactly one card, then the income rules, and
     * otherwise just whose turn it is.
     */
    public void startUserTurn(boolean hasSet) {
        updateCardButton(hasSet);
        if (tutorialStartTurn) {
            tutorialStartTurn = false;
            luxView.setHelperText(
                    "It is now the start of your turn. Each turn you "+
                    "recieve an income of armies.\nThe minimum is 3 per "+
                    "turn. You get more armies if you own more land.");
        } else if (hasSet && tutorialStartTurnWithSet) {
            tutorialStartTurnWithSet = false;
            luxView.setHelperText(
                    "Notice that when you have a cashable card set\n"+
                    "the Cards button becomes the default button.\n"+
                    "You can only cash cards in before you place any armies,\n"+
                    "so you might want to take a peak.");
        } else if (tutorialFirstCard && 
                world.getCurrentPlayerCards().length == 1) {
            tutorialFirstCard = false;
            luxView.setHelperText(
                    "Since you took over a country last turn you recieved a card.\n"+
                    "When you get  a set of 3 matching cards you can cash them in.");
        } else if (tutorialIncomes) {
            tutorialIncomes = false;
            luxView.setHelperText(
                    "The number of armies you get at the start of each turn is as follows:\n"+
                    "For every three countries you own you get 1 army "+
                    "(but you always get at least 3).\n"+
                    "Plus for each full continent you own you get bonus armies "+
                    "equal to the number of countries in that continent.");
        } else {
            luxView.setHelperText(world.getPlayerName(world.getCurrentPlayer()) + "'s turn"); 
        }
    }

    public void updateCardButton(boolean hasSet) {
        int numberCards = world.getCurrentPlayerCards().length;
        buttonCards.setTitle("Cards (" + numberCards + ")");
        // With a cashable set the Return key presses the Cards button; the empty string removes
        // the key.
        if (hasSet) { buttonCards.setKeyEquivalent("\r"); }
        else { buttonCards.setKeyEquivalent(""); }
    }

    // ****************************************
    // ****** Cards Window and Buttons *********
    // ****************************************

    public void buttonCardsClicked(Object sender) {

        // handle the end-game case
        if (buttonNextMapVisible) { return; }

        // Toggles between the card view and the normal play buttons.
        luxView.setHelperText(null);

        // Hiding: the title goes back to the card count, Cash is detached and disabled, and
        // Fortify and End Turn return.
        if (luxView.cardsMode()) {
            luxView.hideCards();
            buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
            buttonCards.setKeyEquivalent("");
            buttonCashSet.setEnabled(false);
            buttonCashSet.removeFromSuperview();
            superview.addSubview(buttonFortify);
            superview.addSubview(buttonEndTurn);
        } else {
            // Showing: the view gets the cards, whether cashing is allowed now and a set
            // preselected by Card.getBestSet.
            Card[] cards = world.getCurrentPlayerCards();
            boolean inPhase = world.cardPhase();
            luxView.showCards(cards, inPhase, 
                              Card.getBestSet(cards, world.getCurrentPlayer(), 
                                              world.getCountries()));
            if (tutorialShowCards && cards.length > 0) {
                tutorialShowCards = false;
                luxView.setHelperText(
                        "Each card is associated with the country that it has on it.\n"+
                        "If you own the country on a card that you cash you'll get bonus armies in that country.");
            }
            buttonCards.setKeyEquivalent("\r");
            // Cashing works only in the card phase. With a set, Cash is enabled and Return no
            // longer presses Cards; with five or more cards Cards is disabled too, so the view
            // cannot be closed without cashing.
            if (inPhase) {
                if (Card.containsASet(cards)) {
                    if (tutorialCashCards) {
                        tutorialCashCards = false;
                        luxView.addHelperText(
                                "A cashable set of cards is made up of either three cards with\n"+
                                "all the same symbol, or three cards each with different symbols.\n"+
                                "A random set is automatically selected for you if you have one.");
                    }
                    buttonCards.setKeyEquivalent("");
                    buttonCashSet.setEnabled(true);
                    if (cards.length > 4) {
                        buttonCards.setEnabled(false);
                    }
                }
            } else if (cards.length > 2) {
                luxView.addHelperText(
                        "NOTE: You can only cash in cards at the very start of your turn.");
            }
            buttonCards.setTitle("Hide Cards");
            buttonFortify.removeFromSuperview();
            buttonEndTurn.removeFromSuperview();
            // Cash takes the place of Fortify and End Turn, 100 points from the right edge.
            superview.addSubview(buttonCashSet);
            buttonCashSet.setFrameOrigin(new NSPoint(luxView.bounds().width()-100,-1));
        }
    }

    /**
     * Opens the card view exactly as the Cards button would.
     */
    public void startUserTurnAndForceCards() {
        buttonCardsClicked(this);
    }

    /**
     * Ends the card sheet's modal session and hides it.
     */
    public void dismissCardSheet(Object sender) {
        NSApplication.sharedApplication().endSheet(cardSheet);
        cardSheet.orderOut(this);
    }

    /**
     * The world checks the selected cards. On success the play buttons return and Cards is enabled
     * again; if five or more cards remain the view reopens, which with a set disables Cards again,
     * so cashing repeats. On failure it beeps and the view stays open.
     */
    public void cashCards(Object sender) {
        if (world.cashUserCards(luxView.getSelectedCards())) {
            luxView.hideCards();
            luxView.setHelperText(null);
            buttonCards.setEnabled(true);
            buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
            buttonCashSet.setEnabled(false);
            buttonCashSet.removeFromSuperview();
            superview.addSubview(buttonFortify);
            superview.addSubview(buttonEndTurn);
            if (world.getCurrentPlayerCards().length > 4) {
                buttonCardsClicked(this);
            }
        } else {
            NSApplication.beep();
        }
    }

    // ****************************************
    // *********  Buttons and ...  ************
    // ****************************************

    public void countryClicked(int country, boolean shiftPressed, 
                               boolean commandPressed, int numberSelected) {

        // The first click on a fresh board commits to it: Next Map goes away, the play buttons are
        // laid out 100, 193 and 286 points from the right (93 apart) and one game is counted.
        // replayGame clears gameIsOver while gameOver left Next Map showing, so the first click of
        // a replay counts too.
        if (buttonNextMapVisible && !gameIsOver) {
            buttonNextMapVisible = false;
            buttonNextMap.removeFromSuperview();
            superview.addSubview(buttonEndTurn);
            superview.addSubview(buttonFortify);
            superview.addSubview(buttonCards);
            buttonEndTurn.setFrameOrigin(new NSPoint(luxView.bounds().width()-100,-1));
            buttonFortify.setFrameOrigin(new NSPoint(luxView.bounds().width()-193,-1));
            buttonCards.setFrameOrigin(new NSPoint(luxView.bounds().width()-286,-1));

            // update shareware game count
            sharewareCount++;
            // The count is flushed to disk at once, not only at quit.
            NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
            defs.setIntegerForKey(sharewareCount, "regCount2");
            defs.synchronize();
        }
        // Every click clears the hint before the world handles it.
        luxView.setHelperText(null);
        world.countryClicked(country, shiftPressed, commandPressed, 
                             numberSelected);
    }

    public void fortifyUserPhase(Object sender) {
        // The world decides whether fortifying may start; on success Fortify is disabled and
        // Return moves to End Turn.
        if (world.userCanStartFortifyPhase()) {
            buttonFortify.setEnabled(false);
            buttonCards.setKeyEquivalent("");
            buttonEndTurn.setKeyEquivalent("\r");
            if (tutorialFirstFortifyPhase) {
                tutorialFirstFortifyPhase = false;
                luxView.setHelperText(
                        "You can fortify your armies into neighboring countries that you own.\n"+
                        "Start by selecting the country you want to move from and then place your armies in the desired neighbor country.\n"+
                        "NOTE: Your guys get tired with all this moving around, so they can only be fortified once per turn.");
            } else {
                luxView.setHelperText(null);
            }
        } else {
            NSApplication.beep();
        }
    }

    public void endUserTurn(Object sender) {
        // The turn can end only when no armies are waiting in the flux box; otherwise it beeps.
        if (luxView.getFluxArmies() == 0) {
            luxView.setHelperText(null);
            world.endUserTurn();
            killUserButtons();
            buttonCards.setKeyEquivalent("");
            buttonEndTurn.setKeyEquivalent("");
            // -1 clears the selected country; the flux box is zeroed and the card view closed.
            luxView.selectCountry(-1);
            luxView.setFluxBox(0);
            luxView.hideCards();
        } else {
            NSApplication.beep();
        }
    }

    /**
     * Runs 3n times, moving a random index to the front, with the same index in all three lists so
     * they stay aligned; e.g. four players get twelve moves. An empty list runs zero times.
     */
    private void randomizePlayers(Vector titles, Vector colors, Vector names) {
        int times = titles.size();
        times = 3*times;
        for (int i=0; i<times; i++) {
            int nextAdd = rand.nextInt(titles.size());
            titles.insertElementAt(titles.remove(nextAdd), 0);
            colors.insertElementAt(colors.remove(nextAdd), 0);
            names.insertElementAt(names.remove(nextAdd), 0);
        }
    }

    /**
     * Same move-to-front shuffle as above with n moves; an empty cache runs zero times and never
     * calls nextInt(0).
     */
    private void randomizeRandomCacheFilenames() {
        int times = randomCacheFilenames.size();
        for (int i=0; i<times; i++) {
            int nextAdd = rand.nextInt(randomCacheFilenames.size());
            randomCacheFilenames.insertElementAt(
                    randomCacheFilenames.remove(nextAdd), 0);
        }
    }

    /**
     * Enables the three play buttons and refreshes the card count; it does not attach them to the
     * view.
     */
    public void giveUserButtons() {
        buttonEndTurn.setEnabled(true);
        buttonCards.setEnabled(true);
        buttonCards.setTitle("Cards (" + world.getCurrentPlayerCards().length + ")");
        buttonFortify.setEnabled(true);
    }

    /**
     * Only disables the buttons; callers detach them separately when they must disappear.
     */
    public void killUserButtons() {
        buttonEndTurn.setEnabled(false);
        buttonCards.setEnabled(false);
        buttonFortify.setEnabled(false);
    }

    // ****************************************
    // ***********  End Game!  ****************
    // ****************************************

    public void setDelay(int delay) {
        // Ignored when no game is running.
        if (world != null) { world.setDelay(delay); }
    }

    /**
     * Ends the game on the board: a null text becomes "Game Over" and the play buttons give way to
     * New Game, Replay and Next Map, 380, 258 and 144 points from the right.
     */
    public void gameOver(String text) {

        if (text == null) { text = "Game Over"; }
        luxView.gameOver(text);
        buttonCards.removeFromSuperview();
        buttonFortify.removeFromSuperview();
        buttonEndTurn.removeFromSuperview();
        superview.addSubview(buttonReplay);
        superview.addSubview(buttonNewGame);
        superview.addSubview(buttonNextMap);
        buttonNextMapVisible = true;
        gameIsOver = true;
        buttonNextMap.setFrameOrigin(new NSPoint(luxView.bounds().width()-144,-1));
        buttonReplay.setFrameOrigin(new NSPoint(luxView.bounds().width()-258,-1));
        buttonNewGame.setFrameOrigin(new NSPoint(luxView.bounds().width()-380,-1));

        // The frame for this board size is saved at each game's end.
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
        defs.setObjectForKey(boardWindow.frame().toString(), 
                             "boardSize"+boardSizeString+"Rect");
        // In autoplay the finished board is deleted, the calling thread sleeps three seconds, the
        // end-game buttons are detached and a new game starts.
        if (autoplay) {
            removeFromCache(currentBoardPath);
            try { Thread.sleep(3000); } catch (Exception e) { System.out.println("sleep error"); }
            buttonReplay.removeFromSuperview();
            buttonNewGame.removeFromSuperview();
            createNewGame(this);
        }
    }

    /**
     * Deletes the file, ignoring the result, and removes the text after the last '/' from the
     * cache list, e.g. ".../Resources/tiny77.luxb" removes "tiny77.luxb". A name that is not in
     * the list is a no-op.
     */
    private void removeFromCache(String filenm) {
        File boardFile = new File(filenm);
        boardFile.delete();
        randomCacheFilenames.remove(
                filenm.substring(filenm.lastIndexOf('/')+1));
    }

    /**
     * Reloads the same board file into a new world. Any failure is logged, beeps and falls back to
     * the new-game window, which also deletes that board.
     */
    public void replayGame(Object sender) {
        gameIsOver = false;
        buttonReplay.removeFromSuperview();
        buttonNewGame.removeFromSuperview();
        try {
            luxView.setLoadText("Initializing...");
            luxView.clearView();
            world = new LuxWorld(luxView, this);

            CreateBoard.loadFromFile(world, luxView, currentBoardPath);
            doneLoadingBoard();
        } catch (Exception e) {
            System.out.println("Lux -> the board failed to reload:");
            System.out.println(e);
            NSApplication.beep();
            showNewGameWindow(this);
        }
    }

    /**
     * Leaving the board: the frame is saved only if the board window is showing, the world is
     * killed, the board is deleted, any generator is stopped and the end-game buttons are
     * detached.
     */
    public void showNewGameWindow(Object sender) {

        // remember the board window's frame
        if (boardWindow.isVisible()) {
            NSUserDefaults.standardUserDefaults().setObjectForKey(
                    boardWindow.frame().toString(), "boardSize"+
                    boardSizeString + "Rect");
            boardWindow.close();
        }

        // logoStart is guarded, so calling this while the logo already runs starts no second
        // timer.
        logoStart();
        newGameWindow.makeKeyAndOrderFront(this);
        if (world != null) { world.kill(); world = null; }
        if (currentBoardPath != null) {
            removeFromCache(currentBoardPath);
            currentBoardPath = null;
        }
        if (currentCreateBoardThread != null &&
                currentCreateBoardThread.isAlive()) {
            currentCreateBoardThread.stop();
            currentCreateBoardThread = null;
        }
        // Replay and New Game are attached only after a game ends, so superview() tells whether
        // they need detaching.
        if (buttonReplay.superview() != null) {
            buttonReplay.removeFromSuperview();
            buttonNewGame.removeFromSuperview();
        }
        luxView.clearView();
    }

    /**
     * The menu item's check state (0 off, 1 on) is flipped and mirrored into autoplay.
     */
    public void toggleAutoplay(NSMenuItem sender) {
        // state 0 is off, 1 is on
        if (sender.state() == 0) {
            sender.setState(1);
            autoplay = true;
        } else {
            sender.setState(0);
            autoplay = false;
        }
    }

    public boolean applicationOpenFile(NSApplication theApplication, String filename) {
        System.out.println("applicationOpenFile worked!!!");
        return true;
    }

    /**
     * A valid name and code end the limit: the name is shown, the count resets to 0 and name, code
     * and count are stored.
     */
    public void registerCode(Object sender) {
        if (EsellerateWrapper.validRegistration(((NSControl)registerNameField).stringValue(),
                                                ((NSControl)registerCodeField).stringValue())) {
            ((NSControl)this.regNameText).setStringValue(((NSControl)this.registerNameField).stringValue());
            sharewareVersion = false;
            sharewareCount = 0;
            NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
            defs.setObjectForKey(((NSControl)this.registerCodeField).stringValue(), "regCode");
            defs.setObjectForKey(((NSControl)this.registerNameField).stringValue(), "regName");
            defs.setIntegerForKey(sharewareCount, "regCount2");
            // Close all windows, except the new game window and the board window
            for (NSWindow key = NSApplication.sharedApplication().keyWindow(); 
                 key != this.newGameWindow && key != this.boardWindow; 
                 key = NSApplication.sharedApplication().keyWindow()) {
                key.close();
            }
            // Remove the register menus
            NSMenu menu = this.menuRegisterOnline.menu();
            menu.removeItem(this.menuRegisterOnline);
            menu.removeItem(this.menuEnterCode);

            // remove the hidden shareware count file
            try {
                File hidden = new File("/Library/Preferences/.com.praxis.cnt");
                hidden.delete();
            } catch (Exception e) {
                System.out.println("Lux -> couldn't fully clean the count.");
            }
        } else {
            // An invalid pair beeps and shows a message in the registration window.
            NSApplication.beep();
            ((NSControl)this.registerAlertText).setStringValue("Didn't Validate");
        }
    }

    // ****************************************
    // ******** Accessors and Misc.   *********
    // ****************************************  

    public static LuxController sharedLuxController() { return sharedController; }

    /**
     * Needs a running game, as it reads the current world.
     */
    public int getPlayerIncome(int player) {
        return world.calculatePlayerIncome(player);
    }

    public int getNextCardSetValue() {
        return world.getNextCardSetValue();
    }

    /**
     * Does nothing when no game is running.
     */
    public void showPlayerInfo(Object sender) {
        if (world != null) {
            playerInfoController.getAndShow(world);
        }
    }

    public void menuSave(Object sender) {
        System.out.println("saving hasn't been implemented yet. 77656");
    }

    /**
     * Delegate for both main windows; it always lets them close. Closing the new-game window stops
     * the logo, saves its frame and quits if quitOnMainClose is 1; closing the board window goes
     * through showNewGameWindow.
     */
    public boolean windowShouldClose(NSWindow sender) {
        if (sender == newGameWindow) {
            logoStop();
            NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
            defs.setObjectForKey(sender.frame().toString(), "newGameWindowRect");
            if (NSUserDefaults.standardUserDefaults().integerForKey("quitOnMainClose") == 1) {
                menuQuit(this);
            }
        } else if (sender == boardWindow) {
            showNewGameWindow(this);
        }
        return true;
    }

    /**
     * Saves every new-game control and tutorial flag, deletes the current board, stores the count
     * if unregistered and flushes the defaults before terminating.
     */
    public void menuQuit(Object sender) {
        // Save defaults and clean up shop
        NSUserDefaults defs = NSUserDefaults.standardUserDefaults();

        defs.setObjectForKey(kind1.titleOfSelectedItem(), "kind1");
        defs.setObjectForKey(kind2.titleOfSelectedItem(), "kind2");
        defs.setObjectForKey(kind3.titleOfSelectedItem(), "kind3");
        defs.setObjectForKey(kind4.titleOfSelectedItem(), "kind4");
        defs.setObjectForKey(kind5.titleOfSelectedItem(), "kind5");
        defs.setObjectForKey(kind6.titleOfSelectedItem(), "kind6");
        defs.setObjectForKey(name1.stringValue(), "name1");
        defs.setObjectForKey(name2.stringValue(), "name2");
        defs.setObjectForKey(name3.stringValue(), "name3");
        defs.setObjectForKey(name4.stringValue(), "name4");
        defs.setObjectForKey(name5.stringValue(), "name5");
        defs.setObjectForKey(name6.stringValue(), "name6");
        // Colors are stored as "r/g/b", the format colorFromString parses. Alpha is not saved.
        // A color picked from a gray or catalog palette is turned into RGB first.
        for (int i=0; i<6; i++) {
            NSColor color = colors[i].color().colorUsingColorSpaceName(
                    "NSCalibratedRGBColorSpace");
            String str = color.redComponent() + "/" + color.greenComponent() +
                "/" + color.blueComponent();
            defs.setObjectForKey(str, "color" + (i+1));
        }
        defs.setObjectForKey(initialCountries.titleOfSelectedItem(), 
                             "initialCountries");
        defs.setObjectForKey(initialArmies.titleOfSelectedItem(), 
                             "initialArmies");
        defs.setObjectForKey(boardSize.titleOfSelectedItem(), 
                             "boardSize");

        // "" + a boolean gives "true" or "false", the strings getBooleanFromDefs compares against.
        defs.setObjectForKey("" + tutorialStart, "tutorialStart");
        defs.setObjectForKey("" + tutorialStart2, "tutorialStart2");
        defs.setObjectForKey("" + tutorialStart3, "tutorialStart3");
        defs.setObjectForKey("" + tutorialPlaceInitialArmies, 
                             "tutorialPlaceInitialArmies");
        defs.setObjectForKey("" + tutorialAttackDraw, "tutorialAttackDraw");
        defs.setObjectForKey("" + tutorialTookCountry, "tutorialTookCountry");
        defs.setObjectForKey("" + tutorialEliminatedPlayer, 
                             "tutorialEliminatedPlayer");
        defs.setObjectForKey("" + tutorialAttackPhase, "tutorialAttackPhase");
        defs.setObjectForKey("" + tutorialStartTurn, "tutorialStartTurn");
        defs.setObjectForKey("" + tutorialStartTurnWithSet, 
                             "tutorialStartTurnWithSet");
        defs.setObjectForKey("" + tutorialFirstCard, "tutorialFirstCard");
        defs.setObjectForKey("" + tutorialFirstFortifyPhase, 
                             "tutorialFirstFortifyPhase");
        defs.setObjectForKey("" + tutorialPlaceInitialArmiesAll, 
                             "tutorialPlaceInitialArmiesAll");
        defs.setObjectForKey("" + tutorialMoveInArmies, 
                             "tutorialMoveInArmies");
        defs.setObjectForKey("" + tutorialShowCards, 
                             "tutorialShowCards");
        defs.setObjectForKey("" + tutorialCashCards, 
                             "tutorialCashCards");
        defs.setObjectForKey("" + tutorialIncomes, 
                             "tutorialIncomes");
        defs.setObjectForKey("" + tutorialDoneMovingIn, 
                             "tutorialDoneMovingIn");

        // Remove the current board from the cache
        if (currentBoardPath != null) {
            // The board in play is deleted, so the cache built at the next launch does not offer
            // it again.
            removeFromCache(currentBoardPath);
        }

        // Save shareware count
        if (sharewareVersion) {
            // While unregistered, the count goes to both the defaults and the hidden file, which
            // awakeFromNib reads back and compares.
            defs.setIntegerForKey(sharewareCount, "regCount2");
            try {
                String sharewareFilename = "/Library/Preferences/.com.praxis.cnt";
                PrintWriter file = new PrintWriter(new FileWriter(sharewareFilename));
                file.println(sharewareCount);
                file.close();
            } catch (Exception e) {
                System.out.println("Lux -> error 42. the world is doomed...");
            }
        }

        // Flushes the defaults before terminate so the values above reach disk.
        defs.synchronize();

        // Terminate!
        NSApplication.sharedApplication().terminate(this);
    }

    /**
     * Prints the text to standard output.
     */
    private void debug(String text) { System.out.println(text); }
}
