/*
 * Runs one game on its own thread: run deals the deck, then chooseCountries, placeInitialArmies
 * and play, which turns until one player owns every country. Agents act through the public action
 * methods, which check the rules against the current player and pause after each success. Human
 * steps set a phase and wait on this object until the Swing-thread methods (countryClicked,
 * endUserTurn and others) move it back to NONE and notify. kill and setDelay also notify, so waits
 * wake up; check then throws Killed, which run catches to end the thread.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.awt.EventQueue;
import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Arrays;
import java.util.Random;
import java.util.Vector;

/**
 * The game: players, turns, cards and dice. It runs on its own thread.
 * Agents are called on that thread; human clicks come from LuxController
 * on the Swing thread while the world waits for them.
 */
public class LuxWorld implements Runnable {

    // what the human whose turn it is may do now
    private static final int NONE = 0, CHOOSE = 1, INITIAL = 2, PLACE = 3,
        ATTACK = 4, MOVEIN = 5, FORTIFY = 6;

    // thrown inside the world's thread once the game is killed, caught in run
    private static class Killed extends RuntimeException {}

    private LuxView luxView;
    private LuxController controller;
    private Random rand = new Random();
    private Country[] countries;
    /**
     * Countries per continent, indexed by continent number; also each continent's bonus.
     */
    private int[] continentSizes;
    private LuxAgent[] agents;      // null = a human
    private String[] names;
    /**
     * Indexed by seat; a seat's Vector is created in initAgents even for a human.
     */
    private Vector[] hands;         // each player's cards
    /**
     * Cards in no hand; cashed sets and an eliminated player's cards, without card transfer, go
     * back here.
     */
    private Vector deck = new Vector();
    /**
     * Counted across all players, so each set cashed raises the value of the next for everyone.
     */
    private int setsCashed = 0;
    private boolean randomCountries = true;
    private int initialArmies = 0;  // 0 random, 1 placed, 2 even
    /**
     * Volatile because setDelay writes it from the controller's thread.
     */
    private volatile int delay;
    private boolean killed = false, over = false;

    private int cur = 0;            // the current player
    /**
     * Only a human's turn sets a phase other than NONE; agent turns leave it NONE, so clicks then
     * do nothing.
     */
    private int phase = NONE;
    private int flux = 0;           // armies to place now, or to move in
    /**
     * cardPhase is true from a turn's start until its first army is placed; cashCards refuses
     * outside it. took, set by conquer, earns one card at the end of the turn.
     */
    private boolean cardPhase = false, took = false;
    private int sel = -1, target = -1; // the selected country; the one just taken
    /**
     * Replaced each turn in play, so fortifications only limit moves within one turn.
     */
    private int[] moved;            // armies fortified into each country this turn

    public LuxWorld(LuxView view, LuxController controller) {
        luxView = view;
        this.controller = controller;
        // The preference is in milliseconds, cut to a whole number.
        delay = (int)NSUserDefaults.standardUserDefaults().floatForKey("agentDelay");
    }

    // ****** Setup, from CreateBoard and LuxController ******

    public void setCountries(Country[] countries, int numberOfContinents) {
        // Continent numbers must run from 0 to numberOfContinents-1, e.g. continents 0, 0, 1 give
        // sizes {2, 1}.
        this.countries = countries;
        continentSizes = new int[numberOfContinents];
        for (int i=0; i<countries.length; i++) {
            continentSizes[countries[i].getContinent()]++;
        }
    }

    public void initAgents(String[] kinds, String resourcesPath) {
        agents = new LuxAgent[kinds.length];
        // Names start as the kinds until setPlayerNames replaces them.
        names = kinds.clone();
        hands = new Vector[kinds.length];
        // Made once, on the first class not found, and reused for every later extra agent.
        ClassLoader loader = null;
        for (int i=0; i<kinds.length; i++) {
            hands[i] = new Vector();
            if (kinds[i].equals("Human")) { continue; }
            try {
                Class c;
                try {
                    c = Class.forName(kinds[i]);
                } catch (ClassNotFoundException e) {
                    // an extra agent from the Agents folders
                    if (loader == null) {
                        // The system folder and the user's folder, with this class's loader as
                        // parent, so a loaded agent's LuxAgent is the same interface this code
                        // casts to.
                        loader = new URLClassLoader(new URL[] {
                            new File("/Library/Application Support/Lux/Agents/").toURI().toURL(),
                            new File(NSSystem.currentHomeDirectory() +
                                     "/Library/Application Support/Lux/Agents/").toURI().toURL()},
                            LuxWorld.class.getClassLoader());
                    }
                    c = loader.loadClass(kinds[i]);
                }
                // An agent needs a public no-argument constructor; any failure to find or build it
                // becomes one RuntimeException naming the kind.
                agents[i] = (LuxAgent)c.getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                throw new RuntimeException("Lux -> couldn't load the agent " + kinds[i], e);
            }
            // The agent learns its seat number, the same number used as country owner.
            agents[i].setPrefs(i, this);
        }
    }

    public void setPlayerNames(String[] names) { this.names = names; }
    public void setRandomCountries(boolean random) { randomCountries = random; }
    // phase 1: the players choose their countries
    public void setGamePhase(int phase) { if (phase == 1) { randomCountries = false; } }
    public void setInitialArmies(int mode) { initialArmies = mode; }
    // takes effect at once, also in a pause under way
    public synchronized void setDelay(int ms) {
        delay = ms;
        notifyAll();
    }

    public synchronized void kill() {
        killed = true;
        notifyAll();
    }

    // ****** The game, on the world's thread ******

    public void run() {
        try {
            // One card per country, symbols cycling 0, 1, 2: country 4 gets symbol 1.
            for (int i=0; i<countries.length; i++) {
                countries[i].setOwner(-1);
                deck.add(new Card(i, i%3));
            }
            chooseCountries();
            placeInitialArmies();
            play();
        } catch (Killed k) {}
    }

    private void chooseCountries() {
        if (randomCountries) {
            // Dealt round robin from seat 0: 10 countries among 3 players give seat 0 four and the
            // others three each.
            Vector free = new Vector(Arrays.asList(countries));
            for (int p=0; free.size() > 0; p = (p+1) % agents.length) {
                Country c = (Country)free.remove(rand.nextInt(free.size()));
                c.setOwner(p);
                c.setArmies(1);
            }
            luxView.setNeedsDisplay(true);
            return;
        }
        // One pick per country, seats in turn, until the board is full.
        for (int left=countries.length; left > 0; left--) {
            if (agents[cur] == null) {
                setPhase(CHOOSE);
                controller.userChooseCountries();
                waitUser();
            } else {
                int code = agents[cur].pickCountry();
                check();
                Vector free = owned(-1);
                // An out-of-range or taken pick is replaced by a random free country.
                if (code < 0 || code >= countries.length || countries[code].getOwner() != -1) {
                    code = ((Country)free.get(rand.nextInt(free.size()))).getCode();
                }
                countries[code].setOwner(cur);
                countries[code].setArmies(1);
                pause();
            }
            cur = (cur+1) % agents.length;
        }
        cur = 0;
    }

    private void placeInitialArmies() {
        int n = agents.length;
        // more armies with fewer players, scaled to the board
        int total = Math.max(4, 2*countries.length/n);
        if (initialArmies != 1) {
            for (int p=0; p<n; p++) {
                Vector own = owned(p);
                for (int i=0; i<total; i++) {
                    // Mode 2 goes round the owned countries in order, mode 0 picks at random each
                    // time.
                    Country c = (Country)own.get(initialArmies == 2 ? i % own.size()
                                                 : rand.nextInt(own.size()));
                    c.setArmies(c.getArmies()+1);
                }
            }
            luxView.setNeedsDisplay(true);
            return;
        }
        // placed 4 at a time in turn
        for (int done=0; done < total; done += 4) {
            for (cur=0; cur<n; cur++) {
                setFlux(Math.min(4, total-done));
                if (agents[cur] == null) {
                    setPhase(INITIAL);
                    luxView.setHelperText(names[cur] + "'s turn");
                    controller.userPlaceInitialArmies();
                    waitUser();
                } else {
                    agents[cur].placeInitialArmies(flux);
                    // Whatever the agent did not place goes out at random, so flux is 0 before the
                    // next seat.
                    placeRest();
                }
            }
        }
        cur = 0;
    }

    private void play() {
        // Seats without countries are skipped; the break leaves cur at the winner, which the
        // message below uses.
        for (cur=0; ; cur = (cur+1) % agents.length) {
            if (owned(cur).size() == 0) { continue; }
            took = false;
            moved = new int[countries.length];
            if (agents[cur] == null) { humanTurn(); } else { agentTurn(); }
            if (over) { break; }
            // At most one card per turn, only with the useCards preference, while the deck has
            // cards.
            if (took && pref("useCards") == 1 && deck.size() > 0) {
                hands[cur].add(deck.remove(rand.nextInt(deck.size())));
            }
        }
        check();
        controller.gameOver(names[cur] + " has conquered the world!");
    }

    private void humanTurn() {
        // Set under the lock, so a click cannot see a half-started turn.
        synchronized (this) {
            phase = PLACE;
            cardPhase = true;
            sel = -1;
            setFlux(calculatePlayerIncome(cur));
        }
        Card[] cards = getPlayerCards(cur);
        controller.startUserTurn(Card.containsASet(cards));
        controller.giveUserButtons();
        // More than four cards forces the human into cashing before playing on.
        if (cards.length > 4) { controller.startUserTurnAndForceCards(); }
        waitUser();
        // the controller clears the view once the turn has ended: let it finish first
        try { EventQueue.invokeAndWait(new Runnable() { public void run() {} }); }
        catch (Exception e) {}
    }

    private void agentTurn() {
        LuxAgent agent = agents[cur];
        // Armies from cashed sets gather in flux first, then income is added to them.
        flux = 0;
        cardPhase = true;
        agent.cardsPhase(getPlayerCards(cur));
        // above four cards a set must be cashed
        cardPhase = true;
        // Five or more cards always hold a set: either all three symbols appear, or one symbol
        // appears three times, so getBestSet never returns null here.
        while (hands[cur].size() > 4) {
            cashCards(Card.getBestSet(getPlayerCards(cur), cur, countries));
        }
        cardPhase = false;
        flux += calculatePlayerIncome(cur);
        agent.placeArmies(flux);
        placeRest();
        agent.attackPhase();
        check();
        // No fortify phase once the attack phase has won the game.
        if (!over) { agent.fortifyPhase(); }
        check();
    }

    // the armies an agent left unplaced go to its countries at random
    private synchronized void placeRest() {
        Vector own = owned(cur);
        for (; flux > 0; flux--) {
            Country c = (Country)own.get(rand.nextInt(own.size()));
            c.setArmies(c.getArmies()+1);
        }
        luxView.setNeedsDisplay(true);
    }

    private synchronized void setPhase(int p) { phase = p; }

    // wait until the human has done what the phase asks
    private synchronized void waitUser() {
        // Loops because notifyAll also comes from setDelay and kill; check after each wake throws
        // if the game was killed.
        while (phase != NONE) {
            check();
            try { wait(); } catch (InterruptedException e) {}
        }
        check();
    }

    // the pause after each agent action
    private synchronized void pause() {
        luxView.setNeedsDisplay(true);
        // A timed wait rather than a sleep, so setDelay or kill can wake it early; delay 0 skips
        // it.
        if (delay > 0) {
            try { wait(delay); } catch (InterruptedException e) {}
        }
        check();
    }

    private void check() {
        if (killed) { throw new Killed(); }
    }

    // ****** Actions for agents (the current player only) ******

    public synchronized boolean placeArmies(int numberOfArmies, int country) {
        check();
        Country c = countries[country];
        // Only the current player's own countries, and no more than the armies still to place.
        if (numberOfArmies < 1 || numberOfArmies > flux || c.getOwner() != cur) { return false; }
        c.setArmies(c.getArmies()+numberOfArmies);
        flux -= numberOfArmies;
        // The first placement closes card cashing for the rest of the turn.
        cardPhase = false;
        pause();
        return true;
    }

    public synchronized boolean cashCards(Card[] set) {
        check();
        // The three cards must be different objects, all in the current hand, during the card
        // phase.
        if (!cardPhase || !Card.isASet(set) || set[0] == set[1] || set[1] == set[2] ||
                set[0] == set[2] || !hands[cur].containsAll(Arrays.asList(set))) {
            return false;
        }
        hands[cur].removeAll(Arrays.asList(set));
        deck.addAll(Arrays.asList(set));
        // Valued before the count rises, so the first set of the game gives 4.
        flux += getNextCardSetValue();
        setsCashed++;
        // bonus armies in the cards' countries the player owns
        for (int i=0; i<3; i++) {
            Country c = countries[set[i].getCode()];
            // Two extra armies per card whose country the player owns, placed straight on that
            // country.
            if (c.getOwner() == cur) { c.setArmies(c.getArmies()+2); }
        }
        // A human sees the new total in the flux box; an agent gets the usual pause.
        if (agents[cur] == null) {
            setFlux(flux);
            luxView.setNeedsDisplay(true);
        } else {
            pause();
        }
        return true;
    }

    // -1 not allowed, 0 not taken, 1 taken
    public synchronized int attack(int attacker, int defender, boolean attackTillDead) {
        check();
        Country a = countries[attacker], d = countries[defender];
        // Refused once the game is over, from a country not the player's, into its own, with one
        // army, or across no border.
        if (over || a.getOwner() != cur || d.getOwner() == cur || a.getArmies() < 2 ||
                !a.isNeighbor(d)) {
            return -1;
        }
        fight(a, d, attackTillDead);
        if (d.getArmies() > 0) {
            pause();
            return 0;
        }
        conquer(d);
        // The attacker still has at least 2 armies when the defender falls, since that final
        // round's comparisons all went its way, so the clamp leaves one behind: asking 10 with 5
        // armies moves 4, asking 0 moves 1.
        int m = agents[cur].moveArmiesIn(attacker, defender);
        check();
        move(a, d, Math.max(1, Math.min(m, a.getArmies()-1)));
        pause();
        return 1;
    }

    public synchronized boolean fortifyArmies(int numberOfArmies, int from, int to) {
        check();
        Country f = countries[from], t = countries[to];
        if (numberOfArmies < 1 || numberOfArmies > getMovableArmies(from) ||
                f.getOwner() != cur || t.getOwner() != cur || !f.isNeighbor(t)) {
            return false;
        }
        move(f, t, numberOfArmies);
        // Counted at the destination so armies that arrived this turn cannot move on.
        moved[to] += numberOfArmies;
        pause();
        return true;
    }

    // armies that haven't been fortified this turn; one always stays
    public int getMovableArmies(int country) {
        // E.g. 6 armies of which 4 arrived this turn: min(2, 5) gives 2 movable.
        int armies = countries[country].getArmies();
        return Math.max(0, Math.min(armies - moved[country], armies-1));
    }

    // ****** Rules ******

    // dice battles from a into d, one or until a side has won; the last attacking dice count
    private int fight(Country a, Country d, boolean tillDead) {
        int dice;
        do {
            // Up to 3 attacking dice, never the last army; the defender rolls up to 2.
            dice = Math.min(3, a.getArmies()-1);
            int[] ar = roll(dice), dr = roll(Math.min(2, d.getArmies()));
            // highest pairs compared, ties to the defender
            for (int i=1; i<=Math.min(dice, dr.length); i++) {
                // Rolls are sorted ascending, so i = 1 compares the two highest: attacker 6, 4, 2
                // against 5, 4 costs the defender one army (6 beats 5) and the attacker one (the
                // 4s tie).
                if (ar[dice-i] > dr[dr.length-i]) { d.setArmies(d.getArmies()-1); }
                else { a.setArmies(a.getArmies()-1); }
            }
        } while (tillDead && d.getArmies() > 0 && a.getArmies() > 1);
        // Only the last round's dice count; humanAttack moves at least that many in.
        return dice;
    }

    private int[] roll(int n) {
        int[] r = new int[n];
        for (int i=0; i<n; i++) { r[i] = rand.nextInt(6)+1; }
        Arrays.sort(r);
        return r;
    }

    // d changes owner; true when that eliminated its owner
    private boolean conquer(Country d) {
        // The owner changes before counting, so the loser's count no longer includes d.
        int loser = d.getOwner();
        d.setOwner(cur);
        took = true;
        boolean eliminated = owned(loser).size() == 0;
        if (eliminated) {
            (pref("cardTransfer") == 1 ? hands[cur] : deck).addAll(hands[loser]);
            hands[loser].clear();
        }
        over = owned(cur).size() == countries.length;
        return eliminated;
    }

    private void move(Country from, Country to, int n) {
        from.setArmies(from.getArmies()-n);
        to.setArmies(to.getArmies()+n);
    }

    private Vector owned(int player) {
        Vector v = new Vector();
        for (int i=0; i<countries.length; i++) {
            if (countries[i].getOwner() == player) { v.add(countries[i]); }
        }
        return v;
    }

    private int pref(String key) {
        return NSUserDefaults.standardUserDefaults().integerForKey(key);
    }

    private void setFlux(int n) {
        flux = n;
        // Only a human's flux is shown; an agent's changes leave the box as it is.
        if (agents[cur] == null) { luxView.setFluxBox(n); }
    }

    // ****** Human input, on the Swing thread ******

    public synchronized void countryClicked(int country, boolean shift, boolean command,
                                            int numberSelected) {
        // Shift means all armies; a refused click beeps, while clicks outside a human phase are
        // ignored without a beep.
        if (phase != NONE && !click(countries[country], shift ? Integer.MAX_VALUE : numberSelected)) {
            NSApplication.beep();
        }
        luxView.setNeedsDisplay(true);
    }

    // n = armies to place or move (all with shift); false when the click does nothing
    private boolean click(Country c, int n) {
        boolean own = c.getOwner() == cur;
        switch (phase) {
        case CHOOSE:
            // Only an unowned country can be chosen; one choice ends the human's pick.
            if (c.getOwner() != -1) { return false; }
            c.setOwner(cur);
            c.setArmies(1);
            phase = NONE;
            notifyAll();
            return true;
        case INITIAL: case PLACE:
            if (!own) { return false; }
            n = Math.min(n, flux);
            c.setArmies(c.getArmies()+n);
            setFlux(flux-n);
            cardPhase = false;
            // Placement stays open while armies remain.
            if (flux > 0) { return true; }
            if (phase == INITIAL) {
                phase = NONE;
                notifyAll();
                return true;
            }
            // The last army of a turn's placement opens the attack phase, selecting the clicked
            // country if it has armies to attack with.
            phase = ATTACK;
            select(c.getArmies() > 1 ? c.getCode() : -1);
            controller.userAttackPhase();
            return true;
        case ATTACK:
            // Clicking one's own country with more than one army selects it as the attacker; with
            // one army the click beeps.
            if (own) { return c.getArmies() > 1 && select(c.getCode()); }
            if (sel == -1 || countries[sel].getArmies() < 2 || !c.isNeighbor(countries[sel])) {
                return false;
            }
            // Fights to the end when more than one army is asked for, which shift gives, or with
            // the perAttackClick preference.
            humanAttack(countries[sel], c, n > 1 || pref("perAttackClick") == 1);
            return true;
        case MOVEIN:
            Country t = countries[target];
            if (c == t) {
                n = Math.min(n, flux);
                move(countries[sel], t, n);
                setFlux(flux-n);
            } else if (c.getCode() == sel) {
                // Clicking the attacker ends the move-in, its remaining armies staying where they
                // are.
                setFlux(0); // the rest stay
            } else {
                return false;
            }
            if (flux == 0) {
                phase = ATTACK;
                select(c.getArmies() > 1 ? c.getCode() : -1);
                controller.giveUserButtons();
                controller.doneMovingIn();
            }
            return true;
        case FORTIFY:
            if (!own) { return false; }
            // Clicking the selected country again deselects it.
            if (sel == c.getCode()) { return select(-1); }
            // A non-neighbour, or a selection with nothing left to move, just becomes the new
            // selection.
            if (sel == -1 || !c.isNeighbor(countries[sel]) || getMovableArmies(sel) == 0) {
                return select(c.getCode());
            }
            n = Math.min(n, getMovableArmies(sel));
            move(countries[sel], c, n);
            moved[c.getCode()] += n;
            return true;
        }
        return false;
    }

    private void humanAttack(Country a, Country d, boolean tillDead) {
        int dice = fight(a, d, tillDead);
        if (d.getArmies() > 0) {
            controller.userAttackDraw();
            return;
        }
        boolean eliminated = conquer(d);
        // All armies but one could follow into the taken country.
        int free = a.getArmies()-1;
        // Everything moves when the game is won, with the armyAdvancement preference, or when no
        // more than the dice could move: 4 armies after winning with 3 dice give free 3, all
        // moving.
        if (over || pref("armyAdvancement") == 1 || free <= dice) {
            move(a, d, free);
            if (over) {
                // The winning move ends the human's wait, so play sees over and stops.
                phase = NONE;
                notifyAll();
                return;
            }
            select(d.getArmies() > 1 ? d.getCode() : -1);
            controller.userTookCountry();
        } else {
            // the attacking dice move in, the rest may follow
            move(a, d, dice);
            target = d.getCode();
            phase = MOVEIN;
            setFlux(free-dice);
            controller.killUserButtons();
            controller.userMoveInArmies();
        }
        if (eliminated) {
            controller.userEliminatedPlayer();
            // An elimination may have handed over cards, so the card button is refreshed.
            controller.updateCardButton(Card.containsASet(getPlayerCards(cur)));
        }
    }

    private boolean select(int code) {
        sel = code;
        luxView.selectCountry(code);
        return true;
    }

    public synchronized void endUserTurn() {
        // The turn can end only after placement: in attack, move-in or fortify.
        if (phase >= ATTACK) {
            phase = NONE;
            sel = -1;
            notifyAll();
        }
    }

    public synchronized boolean userCanStartFortifyPhase() {
        // Fortifying needs every army placed and the attack or fortify phase.
        if (flux != 0 || (phase != ATTACK && phase != FORTIFY)) { return false; }
        phase = FORTIFY;
        select(-1);
        return true;
    }

    // true while the human may still cash cards this turn
    public boolean cardPhase() { return agents[cur] == null && cardPhase; }

    /**
     * Refused outright on an agent's turn.
     */
    public boolean cashUserCards(Card[] cards) { return agents[cur] == null && cashCards(cards); }

    // ****** Accessors ******

    public Card[] getCurrentPlayerCards() { return getPlayerCards(cur); }
    /**
     * A fresh array, so callers cannot change the hand.
     */
    public Card[] getPlayerCards(int player) { return (Card[])hands[player].toArray(new Card[0]); }
    public int getCurrentPlayer() { return cur; }
    public String getPlayerName(int player) { return names[player]; }
    public int getNumberOfPlayers() { return names == null ? 0 : names.length; }
    public Country[] getCountries() { return countries; }
    public int getNumberOfContinents() { return continentSizes.length; }
    /**
     * A continent's bonus equals its number of countries.
     */
    public int getContinentBonus(int continent) { return continentSizes[continent]; }

    // 4, 6, 8, 10, 12, 15, then 5 more each set
    public int getNextCardSetValue() {
        // After five sets, 15 plus 5 per further set: the sixth set (setsCashed 5) gives 15, the
        // eighth 25.
        return setsCashed < 5 ? 4 + 2*setsCashed : 15 + 5*(setsCashed-5);
    }

    // one army per three countries, at least 3, plus each whole continent's size
    public int calculatePlayerIncome(int player) {
        int n = 0;
        int[] have = new int[continentSizes.length];
        for (int i=0; i<countries.length; i++) {
            if (countries[i].getOwner() == player) {
                n++;
                have[countries[i].getContinent()]++;
            }
        }
        // E.g. 11 countries give max(3, 3) = 3, plus 4 for owning a whole 4-country continent, 7
        // in all.
        int income = Math.max(3, n/3);
        for (int k=0; k<have.length; k++) {
            if (have[k] == continentSizes[k]) { income += continentSizes[k]; }
        }
        return income;
    }
}
