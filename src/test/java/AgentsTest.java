/*
 * Runs an end-to-end check of the computer players. It compiles an extra agent subclass into the
 * per-user Agents folder, starts the app and fills the six player slots with every kind of choice,
 * including that agent. It turns on Autoplay and waits for the first game to end and the next to
 * start and end by itself. It then plays two games of five built-in agents each on a tiny board,
 * catches the game-over text through a controller subclass, and checks that one owner holds every
 * country.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSRect;

import java.io.File;
import java.io.FileWriter;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.tools.ToolProvider;
import org.junit.Test;

public class AgentsTest {

    @Test
    public void computerPlayersPlayGamesToTheEndAndAutoplayStartsTheNext() throws Exception {
        LuxApp.bundle("randomStartingPlayer=1\nagentDelay=0\nuseCards=1\n");
        // an extra agent class compiled against the game, dropped in the home Agents folder
        File agents = new File(LuxApp.dir, "Library/Application Support/Lux/Agents");
        agents.mkdirs();
        FileWriter w = new FileWriter(new File(LuxApp.dir, "Extra.java"));
        w.write("public class Extra extends Stinky {}\n");
        w.close();
        // An exit status of 0 from the system compiler means Extra compiled; the test classpath is
        // passed so that its superclass Stinky resolves.
        assertEquals(0, ToolProvider.getSystemJavaCompiler().run(null, null, null, "-cp",
                System.getProperty("java.class.path"), "-d", agents.getPath(), LuxApp.dir + "/Extra.java"));
        NSApplication.main(new String[0]);
        LuxController lux = LuxController.sharedLuxController();

        String[] kinds = {"-- Easy --", "-- Medium --", "-- Hard --", "<random>", "-- Other --", "Extra"};
        // Slot k+1 gets kinds[k]; reading the title back confirms that each selection took.
        for (int k=0; k<6; k++) {
            NSPopUpButton kind = (NSPopUpButton)LuxApp.get(lux, "kind" + (k+1));
            kind.selectItemWithTitle(kinds[k]);
            assertEquals(kinds[k], kind.titleOfSelectedItem());
        }
        ((NSPopUpButton)LuxApp.get(lux, "boardSize")).selectItemWithTitle("tiny");
        JMenuBar bar = (JMenuBar)LuxApp.get(LuxApp.get(lux, "boardWindow"), "menuBar");
        for (int m=0; m<bar.getMenuCount(); m++) {
            JMenu menu = bar.getMenu(m);
            for (int i=0; i<menu.getItemCount(); i++) {
                if (menu.getItem(i).getText().equals("Autoplay")) { LuxApp.swing(menu.getItem(i)::doClick); }
            }
        }
        assertEquals(true, LuxApp.get(lux, "autoplay"));

        LuxApp.swing(() -> lux.createNewGame(null));
        LuxApp.until("the first game over", 60000, () -> (Boolean)LuxApp.get(lux, "gameIsOver"));
        LuxWorld first = (LuxWorld)LuxApp.get(lux, "world");
        int extras = 0;
        for (Object agent : (Object[])LuxApp.get(first, "agents")) {
            if (agent.getClass().getName().equals("Extra")) { extras++; }
        }
        assertTrue(extras >= 2); // "-- Other --" and "Extra" (and maybe "<random>")
        // autoplay: the finished board is dropped and the next game starts by itself
        String board = (String)LuxApp.get(lux, "currentBoardPath");
        // The world object changes once autoplay starts the next game, and by then the first
        // board's file must already be gone.
        LuxApp.until("the next game", 10000, () -> LuxApp.get(lux, "world") != first);
        assertFalse(new File(board).exists());
        LuxApp.until("the second game over", 60000, () -> (Boolean)LuxApp.get(lux, "gameIsOver") &&
                     LuxApp.get(lux, "world") != first);

        // each of the ten agents finishes games: two games of five on the first board's size
        String[] names = {"Angry", "Communist", "Stinky", "Cluster", "Pixie", "Shaft", "Yakool", "Bort", "Boscoe", "Quo"};
        String[] over = new String[1];
        LuxController catcher = new LuxController() {
            public void gameOver(String text) { over[0] = text; }
        };
        File res = new File(LuxApp.dir, "Contents/Resources");
        for (int g=0; g<2; g++) {
            // Each game gets a fresh world wired to the catcher, so its game-over text lands in
            // over[0].
            LuxWorld world = new LuxWorld(new LuxView(new NSRect(0, 0, 100, 100)), catcher);
            for (String f : res.list()) {
                if (f.startsWith("tiny")) { CreateBoard.loadFromFile(world, new LuxView(new NSRect(0, 0, 100, 100)), res + "/" + f); }
            }
            String[] five = new String[5];
            // g=0 takes names 0 to 4 and g=1 takes names 5 to 9, so all ten agents play.
            System.arraycopy(names, 5*g, five, 0, 5);
            world.initAgents(five, res.getPath());
            world.setPlayerNames(five);
            world.setInitialArmies(g*2);
            over[0] = null;
            world.run();
            // If gameOver is never called, over[0] stays null, the endsWith call throws and the
            // test fails.
            assertTrue(over[0], over[0].endsWith("has conquered the world!"));
            // The first country's owner is taken as the winner, and every other country must have
            // the same owner.
            int winner = world.getCountries()[0].getOwner();
            for (Country c : world.getCountries()) { assertEquals(winner, c.getOwner()); }
        }
    }
}
