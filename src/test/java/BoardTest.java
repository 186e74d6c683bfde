import static org.junit.Assert.*;

import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSRect;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import org.junit.Test;

public class BoardTest {

    static LuxController lux;
    static File res;

    static LuxWorld newGame() throws Exception {
        LuxApp.swing(() -> lux.createNewGame(null));
        return loaded();
    }

    static LuxWorld loaded() throws Exception {
        LuxApp.until("the board", 10000, () -> LuxApp.get(lux, "world") != null &&
                     ((LuxWorld)LuxApp.get(lux, "world")).getNumberOfPlayers() > 0);
        return (LuxWorld)LuxApp.get(lux, "world");
    }

    static int count(String size) {
        int n = 0;
        for (String f : res.list()) { if (f.startsWith(size) && f.endsWith(".luxb")) { n++; } }
        return n;
    }

    @Test
    public void boardsAreRepeatableCachedAndOfferedOnce() throws Exception {
        // computer players only, slowed down so the boards stay as dealt
        lux = LuxApp.start("randomStartingPlayer=0\nagentDelay=100000\nkind1=Angry\n");
        res = new File(LuxApp.dir, "Contents/Resources");
        ((NSPopUpButton)LuxApp.get(lux, "boardSize")).selectItemWithTitle("tiny");
        NSTextField number = (NSTextField)LuxApp.get(lux, "boardNumber");

        // a typed board number gives the same board again after Next Map dropped it
        number.setStringValue("4242");
        newGame();
        File typed = new File(res, "tiny4242.luxb");
        String first = new String(Files.readAllBytes(typed.toPath()));
        LuxApp.click("buttonNextMap");
        loaded();
        assertEquals(first, new String(Files.readAllBytes(typed.toPath())));

        // Next Map with no number: the dropped board's file is deleted
        number.setStringValue("");
        LuxApp.click("buttonNextMap");
        assertFalse(typed.exists());

        // the background fills the cache to five boards a size, then stops
        String[] sizes = {"tiny", "small", "medium", "large", "huge"};
        LuxApp.until("a full cache", 60000, () -> count("huge") >= 5);
        for (String size : sizes) { assertTrue(size, count(size) >= 5); }
        int all = res.list().length;
        Thread.sleep(1000);
        assertEquals(all, res.list().length);

        // a new game takes a cached board of its size
        ((NSPopUpButton)LuxApp.get(lux, "boardSize")).selectItemWithTitle("small");
        Vector cached = new Vector(Arrays.asList(res.list()));
        newGame();
        String path = (String)LuxApp.get(lux, "currentBoardPath");
        assertTrue(path, cached.contains(new File(path).getName()) && path.contains("small"));

        // the paused computer players speed up at once and finish the game
        LuxApp.swing(() -> lux.setDelay(0));
        LuxApp.until("the game over", 30000, () -> (Boolean)LuxApp.get(lux, "gameIsOver"));

        // the rules of every board: neighbours both ways, all reachable, continents in one piece
        int last = 0, now = 0;
        for (String size : sizes) {
            for (String f : res.list()) {
                if (!f.startsWith(size)) { continue; }
                LuxWorld world = new LuxWorld(new LuxView(new NSRect(0, 0, 100, 100)), lux);
                CreateBoard.loadFromFile(world, new LuxView(new NSRect(0, 0, 100, 100)), res + "/" + f);
                Country[] countries = world.getCountries();
                assertTrue(f, countries.length > last);
                now = countries.length;
                for (Country c : countries) {
                    for (Country n : c.getNeighbors()) { assertTrue(f, n.isNeighbor(c)); }
                }
                assertEquals(f, countries.length, reach(countries[0], -1).size());
                for (int k=0; k<world.getNumberOfContinents(); k++) {
                    for (Country c : countries) {
                        if (c.getContinent() == k) {
                            assertEquals(f, world.getContinentBonus(k), reach(c, k).size());
                            break;
                        }
                    }
                }
            }
            last = now;
        }

        // Replay whose board file is gone beeps and opens the New Game window
        new File(path).delete();
        LuxApp.swing(() -> lux.replayGame(null));
        assertTrue(((NSWindow)LuxApp.get(lux, "newGameWindow")).isVisible());
    }

    // the countries reached from c through neighbours (of continent k only, unless -1)
    static Vector reach(Country c, int k) {
        Vector seen = new Vector();
        seen.add(c);
        for (int i=0; i<seen.size(); i++) {
            for (Country n : ((Country)seen.get(i)).getNeighbors()) {
                if (!seen.contains(n) && (k == -1 || n.getContinent() == k)) { seen.add(n); }
            }
        }
        return seen;
    }
}
