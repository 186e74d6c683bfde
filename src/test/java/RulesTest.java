/*
 * Tests LuxWorld's rules on a four-country board that is built fresh before each test: income,
 * attacks, taking a country, card sets and fortifying. Private LuxWorld fields are read and
 * replaced by reflection through set and getField. This lets a test fix the dice or the card phase
 * and inspect hands and the flux counter. Each test then calls the public LuxWorld methods and
 * checks their return values and the armies and owners left on the countries.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.foundation.NSRect;

import java.lang.reflect.Field;
import java.util.Random;
import java.util.Vector;
import org.junit.Before;
import org.junit.Test;

public class RulesTest {

    LuxWorld world;
    Country[] c;

    // four countries in a row, 0-1-2-3; continents {0,1} and {2,3}; player 0 to move
    @Before
    public void board() throws Exception {
        // Only the defaults file and the system properties are set up here; the board is made from
        // Country objects, not from a nib.
        LuxApp.bundle("agentDelay=0\ncardTransfer=1\nuseCards=1\n");
        c = new Country[4];
        for (int i=0; i<4; i++) { c[i] = new Country(i, i/2); }
        for (int i=0; i<3; i++) { c[i].addNeighbor(c[i+1]); c[i+1].addNeighbor(c[i]); }
        world = new LuxWorld(new LuxView(new NSRect(0, 0, 100, 100)), null);
        world.setCountries(c, 2);
        world.initAgents(new String[] {"Angry", "Angry", "Angry"}, "");
        set("moved", new int[4]);
        own(0, 0, 5); own(1, 0, 1); own(2, 1, 1); own(3, 2, 1);
    }

    void own(int country, int player, int armies) {
        c[country].setOwner(player);
        c[country].setArmies(armies);
    }

    void set(String field, Object value) throws Exception {
        Field f = LuxWorld.class.getDeclaredField(field);
        f.setAccessible(true);
        f.set(world, value);
    }

    @Test
    public void incomeIsAThirdOfTheCountriesAtLeastThreePlusWholeContinents() {
        // Player 0 holds 2 countries, and 2/3 rounds down to 0, so the floor of 3 applies; holding
        // all of continent {0,1} adds 2. Player 1 holds one country of continent {2,3}, so it gets
        // just 3.
        assertEquals(3 + 2, world.calculatePlayerIncome(0));
        assertEquals(3, world.calculatePlayerIncome(1));
    }

    @Test
    public void attacksGoFromTwoArmiesToEnemyNeighboursAndTiesGoToTheDefender() throws Exception {
        assertEquals(-1, world.attack(0, 1, false)); // own country
        assertEquals(-1, world.attack(0, 2, false)); // not a neighbour
        assertEquals(-1, world.attack(2, 1, false)); // not the current player's
        own(1, 0, 1);
        assertEquals(-1, world.attack(1, 2, false)); // one army
        own(1, 0, 4); own(2, 1, 3);
        // every die the same: three dice against two, both pairs tied, the attacker loses two
        set("rand", new Random() { public int nextInt(int n) { return 2; } });
        assertEquals(0, world.attack(1, 2, false));
        assertEquals(2, c[1].getArmies());
        assertEquals(3, c[2].getArmies());
    }

    @Test
    public void aTakeMovesArmiesInAndTheEliminatorTakesTheCards() throws Exception {
        own(0, 0, 40); own(1, 1, 1); own(2, 2, 1); own(3, 2, 1);
        Vector[] hands = (Vector[])getField("hands");
        hands[1].add(new Card(2, 0));
        hands[1].add(new Card(3, 1));
        // Country 1 is player 1's only country, so the return of 1 marks the take, and both of
        // player 1's cards move to player 0.
        assertEquals(1, world.attack(0, 1, true));
        assertEquals(0, c[1].getOwner());
        assertTrue(c[1].getArmies() >= 1 && c[0].getArmies() >= 1);
        assertEquals(2, world.getPlayerCards(0).length);
        assertEquals(0, world.getPlayerCards(1).length);
    }

    @Test
    public void setsAreThreeOfASymbolOrThreeDifferentAndRiseInValue() throws Exception {
        Card a = new Card(0, 0), b = new Card(1, 0), d = new Card(2, 0), e = new Card(3, 1), f = new Card(2, 2);
        assertTrue(Card.isASet(new Card[] {a, b, d}));
        assertTrue(Card.isASet(new Card[] {a, e, f}));
        assertFalse(Card.isASet(new Card[] {a, b, e}));
        assertFalse(Card.containsASet(new Card[] {a, b, e, new Card(1, 1)}));
        // the set whose countries the player owns is preferred
        Card[] best = Card.getBestSet(new Card[] {d, e, f, a, b}, 0, c);
        assertTrue(Card.isASet(best));
        assertEquals(2 + 0 + 1, best[0].getCode() + best[1].getCode() + best[2].getCode()); // d, a, b

        Vector hand = ((Vector[])getField("hands"))[0];
        set("cardPhase", false);
        hand.add(a); hand.add(b); hand.add(d);
        // Outside the card phase, cashing is refused even with a valid set in hand.
        assertFalse(world.cashCards(new Card[] {a, b, d}));
        set("cardPhase", true);
        int[] values = {4, 6, 8};
        for (int v : values) {
            // The first cash empties the hand, so the same three cards go back in before each
            // later round.
            if (hand.isEmpty()) { hand.add(a); hand.add(b); hand.add(d); }
            assertEquals(v, world.getNextCardSetValue());
            int flux = (Integer)getField("flux");
            assertTrue(world.cashCards(new Card[] {a, b, d}));
            // flux grows by exactly the set's value: 4, then 6, then 8.
            assertEquals(flux + v, getField("flux"));
        }
        // two bonus armies in each cashed card's country the player owns (0 and 1, not 2), each time
        assertEquals(5 + 3*2, c[0].getArmies());
        assertEquals(1, c[2].getArmies());
    }

    @Test
    public void fortifiedArmiesMoveOnceAndOneAlwaysStays() throws Exception {
        // Player 0 now owns the whole chain with 5, 1, 3 and 1 armies, and the calls read as
        // (armies, from, to). Moving all 3 out of country 2 is refused, but 2 of them go to
        // country 3. Those 2 may not go back, while country 3's own army may, which leaves none
        // movable there.
        own(2, 0, 3); own(3, 0, 1);
        assertFalse(world.fortifyArmies(3, 2, 3));
        assertFalse(world.fortifyArmies(1, 0, 2)); // not neighbours
        assertTrue(world.fortifyArmies(2, 2, 3));
        assertFalse(world.fortifyArmies(2, 3, 2)); // the two that came in stay
        assertTrue(world.fortifyArmies(1, 3, 2));
        assertEquals(0, world.getMovableArmies(3));
    }

    Object getField(String field) throws Exception {
        Field f = LuxWorld.class.getDeclaredField(field);
        f.setAccessible(true);
        return f.get(world);
    }
}
