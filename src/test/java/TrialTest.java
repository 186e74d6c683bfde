/*
 * Plays the start of one game as the twentieth of the trial: the defaults count 19 games, the
 * human is player 0 and agents wait no time. After the game is created, the test waits for the
 * human's income and checks that the count is still 19. It then shift-clicks one of the human's
 * countries through a synthetic mouse press and expects the whole income placed there and the
 * count raised to 20. Card selection clicks are checked in the same view, and asking for another
 * new game must bring up the trial-over window, hide the board and drop the world.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.awt.event.InputEvent;
import java.awt.event.MouseEvent;
import javax.swing.JComponent;
import org.junit.Test;

public class TrialTest {

    /**
     * The press is dispatched on the Swing thread and the call waits for it, so the asserts after
     * it see its effects.
     */
    static void press(JComponent c, int x, int y, int modifiers) throws Exception {
        LuxApp.swing(() -> c.dispatchEvent(new MouseEvent(c, MouseEvent.MOUSE_PRESSED,
                0, modifiers, x, y, 1, false, MouseEvent.BUTTON1)));
    }

    @Test
    public void aGameCountsAtItsFirstClickAndTheTwentiethEndsTheTrial() throws Exception {
        LuxController lux = LuxApp.start("regCount2=19\nrandomStartingPlayer=0\nagentDelay=0\nkind1=Human\n");
        ((NSPopUpButton)LuxApp.get(lux, "boardSize")).selectItemWithTitle("tiny");
        LuxApp.swing(() -> lux.createNewGame(null));
        NSWindow board = (NSWindow)LuxApp.get(lux, "boardWindow");
        assertTrue(board.isVisible());
        LuxView view = (LuxView)LuxApp.get(lux, "luxView");
        // countries dealt and armies spread: the human, player 0, places the first income
        LuxApp.until("the human's income", 10000, () -> view.getFluxArmies() > 0);
        assertEquals(19, NSUserDefaults.standardUserDefaults().integerForKey("regCount2"));

        // a shift click on a cell of one of the human's countries, through the view
        Country[][] grid = ((Country[][][])LuxApp.get(view, "board"))[0];
        JComponent c = (JComponent)LuxApp.get(view, "c");
        int income = view.getFluxArmies();
        for (int x=0; x<grid.length; x++) {
            for (int y=0; y<grid[0].length; y++) {
                Country country = grid[x][y];
                if (country != null && country.getOwner() == 0) {
                    int armies = country.getArmies();
                    int px = (int)((x+.5f)*c.getWidth()/grid.length);
                    // The y axis is flipped and the bottom 24 pixels are left out. With a height
                    // of 424 and 10 rows, row 0 centres at 424-24-0.5*400/10=380, and row 9 at 20.
                    int py = c.getHeight() - 24 - (int)((y+.5f)*(c.getHeight()-24)/grid[0].length);
                    press(c, px, py, InputEvent.SHIFT_DOWN_MASK);
                    assertEquals(armies + income, country.getArmies());
                    assertEquals(0, view.getFluxArmies());
                    assertEquals(20, NSUserDefaults.standardUserDefaults().integerForKey("regCount2"));

                    // shown cards: a click on one toggles its selection
                    Card one = new Card(0, 0), two = new Card(1, 1);
                    // The two cards are shown with two already selected.
                    view.showCards(new Card[] {one, two}, true, new Card[] {two});
                    int middle = (c.getHeight() - 24)/2;
                    press(c, 8 + 32, middle, 0);
                    press(c, 8 + 72 + 32, middle, 0);
                    // The press at x=40 selects one and the press at x=112 unselects two, which
                    // leaves one alone.
                    assertArrayEquals(new Card[] {one}, view.getSelectedCards());

                    // back to the New Game window: the twentieth game was the last
                    LuxApp.swing(() -> lux.showNewGameWindow(null));
                    LuxApp.swing(() -> lux.createNewGame(null));
                    assertTrue(((NSWindow)LuxApp.get(lux, "sharewareOverWindow")).isVisible());
                    assertFalse(board.isVisible());
                    assertNull(LuxApp.get(lux, "world"));
                    // Only the first country of the human's found in the scan is tried.
                    return;
                }
            }
        }
        fail("the human owns no country");
    }
}
