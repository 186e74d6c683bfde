/*
 * Plays a full game on a tiny board as the human in seat 0 against two computer agents. It polls
 * the world's phase every 10 ms and drives the controller through the same clicks and buttons the
 * UI uses, and it fails after two minutes. After the game it checks the tutorial flags, the Player
 * Info window, that Replay reloads the same board, and that closing the board window clears the
 * world. The static fortified counter is shared by the game loop and fortify().
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;

import org.junit.Test;

public class GameTest {

    static LuxController lux;

    /**
     * Runs countryClicked on the Swing side through LuxApp.swing; the last two arguments are
     * always false and 1.
     */
    static void click(int country, boolean shift) throws Exception {
        LuxApp.swing(() -> lux.countryClicked(country, shift, false, 1));
    }

    @Test
    public void aHumanPlaysTwoComputerPlayersToTheEnd() throws Exception {
        lux = LuxApp.start("randomStartingPlayer=0\nagentDelay=0\nuseCards=1\ncardTransfer=1\n" +
                "kind1=Human\nkind2=Angry\nkind3=Communist\nkind4=<no player>\nkind5=<no player>\nkind6=<no player>\n");
        ((NSPopUpButton)LuxApp.get(lux, "boardSize")).selectItemWithTitle("tiny");
        ((NSPopUpButton)LuxApp.get(lux, "initialCountries")).selectItemWithTitle("selected");
        ((NSPopUpButton)LuxApp.get(lux, "initialArmies")).selectItemWithTitle("placed");
        LuxApp.swing(() -> lux.createNewGame(null));
        LuxView view = (LuxView)LuxApp.get(lux, "luxView");
        LuxApp.until("the board", 10000, () -> LuxApp.get(lux, "world") != null);
        LuxWorld world = (LuxWorld)LuxApp.get(lux, "world");
        int cashed = 0, attacks = 0;
        long end = System.currentTimeMillis() + 120000;
        // Only player 0's turns outside phase 0 are acted on; every other pass just waits another
        // 10 ms.
        while (!(Boolean)LuxApp.get(lux, "gameIsOver")) {
            assertTrue("the game ended in time", System.currentTimeMillis() < end);
            Thread.sleep(10);
            int phase = (Integer)LuxApp.get(world, "phase");
            if (world.getCurrentPlayer() != 0 || phase == 0) { continue; }
            Country[] countries = world.getCountries();
            if (phase == 1) {
                // choose: a free country, next to one already owned when there is one
                int pick = -1;
                for (Country c : countries) {
                    // pick starts at the first free country, then moves to any later free country
                    // that borders one of player 0's, so the last such country wins.
                    if (c.getOwner() == -1 && (pick == -1 || owns(c.getNeighbors(), 0))) { pick = c.getCode(); }
                }
                click(pick, false);
            } else if (phase == 3 && world.cardPhase() && Card.containsASet(world.getCurrentPlayerCards())) {
                // the best set is preselected; cashing it adds its value to the armies to place
                // above four cards the world shows them itself
                boolean forced = world.getCurrentPlayerCards().length > 4;
                // Waits until card mode equals forced, so when there are four cards or fewer it
                // first sees card mode closed before the Cards button opens it.
                LuxApp.until("the forced cards", 5000, () -> view.cardsMode() == forced);
                // Both values are read before cashing so the check after it can compare them: with
                // 5 armies to place and a set worth 4, at least 9 must be waiting.
                int flux = view.getFluxArmies(), value = world.getNextCardSetValue();
                if (!forced) { LuxApp.swing(() -> lux.buttonCardsClicked(null)); }
                assertEquals(3, view.getSelectedCards().length);
                LuxApp.click("buttonCashSet");
                assertTrue(view.getFluxArmies() >= flux + value);
                // still above four: the cards stay for the next set
                assertEquals(world.getCurrentPlayerCards().length > 4, view.cardsMode());
                cashed++;
            } else if (phase == 2 || phase == 3) {
                // all the armies to place go to the strongest border country
                click(strongest(countries, 0), true);
            } else if (phase == 5) {
                // The country to click in phase 5 is read from the world's private target field.
                click((Integer)LuxApp.get(world, "target"), true);
            } else if (phase == 4) {
                int a = strongest(countries, 1);
                // The turn ends when there is no border country with at least two armies, when the
                // strongest has fewer than three, when a fourth attack would start, or while no
                // fortify has yet succeeded; the last case makes the first attack turns fortify
                // without attacking.
                if (a == -1 || countries[a].getArmies() < 3 || ++attacks > 3 || fortified == 0) {
                    attacks = 0;
                    fortify(world, countries);
                    LuxApp.click("buttonEndTurn");
                    continue;
                }
                click(a, false);
                // Attacks the first enemy neighbour in neighbour order; strongest only returns a
                // country that has one.
                for (Country d : countries[a].getNeighbors()) {
                    if (d.getOwner() != 0) { click(d.getCode(), true); break; }
                }
            }
        }
        for (String tip : new String[] {"tutorialStart", "tutorialPlaceInitialArmies", "tutorialAttackPhase",
                                        "tutorialStartTurn", "tutorialFirstFortifyPhase"}) {
            assertEquals(tip, false, LuxApp.get(lux, tip));
        }
        assertTrue(fortified > 0);
        String over = (String)LuxApp.get(view, "gameOverText");
        assertTrue(over, over.endsWith("has conquered the world!"));
        System.out.println(over + " Sets cashed by the human: " + cashed);

        // Player Info: each player's line and the next set's value
        LuxApp.swing(() -> lux.showPlayerInfo(null));
        Object infoController = LuxApp.get(lux, "playerInfoController");
        String info = ((NSTextField)LuxApp.get(infoController, "playerInfoText")).stringValue();
        assertTrue(info, info.contains("Kubli Khan") && info.contains("Ritz"));
        assertTrue(((NSWindow)LuxApp.get(infoController, "playerInfoWindow")).isVisible());

        // Replay loads the same board from its file
        String path = (String)LuxApp.get(lux, "currentBoardPath");
        Country[] before = world.getCountries();
        // The new world is read straight after the click, without LuxApp.until.
        LuxApp.click("buttonReplay");
        LuxWorld again = (LuxWorld)LuxApp.get(lux, "world");
        assertNotSame(world, again);
        assertEquals(path, LuxApp.get(lux, "currentBoardPath"));
        assertEquals(before.length, again.getCountries().length);
        for (int i=0; i<before.length; i++) {
            assertEquals(before[i].getCells().size(), again.getCountries()[i].getCells().size());
        }
        assertFalse((Boolean)LuxApp.get(lux, "gameIsOver"));

        // closing the board window returns to the New Game window
        ((NSWindow)LuxApp.get(lux, "boardWindow")).performClose(null);
        assertTrue(((NSWindow)LuxApp.get(lux, "newGameWindow")).isVisible());
        assertNull(LuxApp.get(lux, "world"));
    }

    /**
     * Counts successful fortifies across turns; while it is 0, the attack branch ends each turn at
     * once.
     */
    static int fortified = 0;

    // Fortify: all a country's armies but one to an owned neighbour, where they stay this turn
    static void fortify(LuxWorld world, Country[] countries) throws Exception {
        LuxApp.click("buttonFortify");
        assertEquals(6, LuxApp.get(world, "phase"));
        for (Country from : countries) {
            for (Country to : from.getNeighbors()) {
                // Only the first owned pair whose source has more than one army is used: from 5
                // and to 2, the armies become 1 and 6.
                if (from.getOwner() == 0 && to.getOwner() == 0 && from.getArmies() > 1) {
                    int armies = to.getArmies(), moving = from.getArmies() - 1;
                    click(from.getCode(), false);
                    click(to.getCode(), true);
                    assertEquals(armies + moving, to.getArmies());
                    // Only the armies that were there before stay movable; the 4 that arrived are
                    // fixed for this turn.
                    assertEquals(armies, world.getMovableArmies(to.getCode()));
                    fortified++;
                    return;
                }
            }
        }
    }

    static boolean owns(Country[] countries, int player) {
        for (Country c : countries) { if (c.getOwner() == player) { return true; } }
        return false;
    }

    // the human's country with the most armies that borders an enemy (minArmies 1: at least 2)
    static int strongest(Country[] countries, int minArmies) {
        int best = -1;
        for (Country c : countries) {
            boolean border = false;
            // Neighbours with no owner (-1) count as enemies too.
            for (Country n : c.getNeighbors()) { border |= n.getOwner() != 0; }
            // On a tie the earlier country stays, since only a strictly larger army count replaces
            // best.
            if (c.getOwner() == 0 && border && c.getArmies() > minArmies &&
                    (best == -1 || c.getArmies() > countries[best].getArmies())) {
                best = c.getCode();
            }
        }
        return best;
    }
}
