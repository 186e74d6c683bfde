/*
 * Checks that settings survive a quit and a new launch. The test writes an empty bundle and runs
 * main in a child JVM, which edits three New Game controls, stops the tutorial and quits. The test
 * then reads the defaults file that the child left behind. Next it starts the game in its own
 * process from the same bundle, whose system properties bundle already set, and checks that the
 * controls come back as saved, that the shareware notice shows with no games played, and that a
 * code the licence service refuses changes nothing.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.File;
import java.io.FileInputStream;
import java.util.Properties;
import org.junit.Test;

public class LaunchTest {

    // the first launch, run in a second process because Quit ends the process
    public static void main(String[] args) throws Exception {
        NSApplication.main(new String[0]);
        LuxController lux = LuxController.sharedLuxController();
        ((NSTextField)LuxApp.get(lux, "name2")).setStringValue("Zed");
        ((NSPopUpButton)LuxApp.get(lux, "kind3")).selectItemWithTitle("Quo");
        ((NSPopUpButton)LuxApp.get(lux, "boardSize")).selectItemWithTitle("huge");
        // The tutorial is stopped before the quit, and the parent then expects tutorialStart to be
        // saved as false.
        LuxApp.swing(() -> lux.stopTutorial(null));
        LuxApp.swing(() -> lux.menuQuit(null));
    }

    @Test
    public void launchQuitAndLaunchAgain() throws Exception {
        LuxApp.bundle("");
        // The child gets the same class path and the same bundle, defaults and home folders as -D
        // options, with headless mode off so it can make Swing windows; inheritIO shows its output
        // in this test's console.
        Process first = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
                "-Dlux.bundle=" + LuxApp.dir, "-Dlux.defaults=" + LuxApp.dir + "/defaults",
                "-Duser.home=" + LuxApp.dir, "-Djava.awt.headless=false", "LaunchTest").inheritIO().start();
        // A zero exit status is required; a nib that fails to load makes the stub exit with 1.
        assertEquals(0, first.waitFor());
        Properties saved = new Properties();
        saved.load(new FileInputStream(LuxApp.dir + "/defaults"));
        assertEquals("Zed", saved.getProperty("name2"));
        assertEquals("huge", saved.getProperty("boardSize"));
        assertEquals("false", saved.getProperty("tutorialStart"));
        // No game was started in the child, so the played-games count is still 0.
        assertEquals("0", saved.getProperty("regCount2"));

        NSApplication.main(new String[0]);
        LuxController lux = LuxController.sharedLuxController();
        String[] kinds = {"Human", "Angry", "Quo", "Cluster", "Yakool", "-- Hard --"};
        for (int k=0; k<6; k++) {
            assertEquals(kinds[k], ((NSPopUpButton)LuxApp.get(lux, "kind" + (k+1))).titleOfSelectedItem());
        }
        assertEquals("Zed", ((NSTextField)LuxApp.get(lux, "name2")).stringValue());
        assertEquals("Ritz", ((NSTextField)LuxApp.get(lux, "name3")).stringValue());
        assertEquals("huge", ((NSPopUpButton)LuxApp.get(lux, "boardSize")).titleOfSelectedItem());
        assertEquals(false, LuxApp.get(lux, "tutorialIncomes"));
        assertTrue(((NSWindow)LuxApp.get(lux, "newGameWindow")).isVisible());
        assertTrue(((NSWindow)LuxApp.get(lux, "sharewareNoticeWindow")).isVisible());
        assertEquals("0 / 20 games.", ((NSTextField)LuxApp.get(lux, "sharewareGamesPlayedField")).stringValue());

        // Enter Code: the licence service refuses every code
        ((NSTextField)LuxApp.get(lux, "registerNameField")).setStringValue("me");
        ((NSTextField)LuxApp.get(lux, "registerCodeField")).setStringValue("1234-5678");
        LuxApp.swing(() -> lux.registerCode(null));
        assertEquals("Didn't Validate", ((NSTextField)LuxApp.get(lux, "registerAlertText")).stringValue());
        assertNull(NSUserDefaults.standardUserDefaults().objectForKey("regName"));
        // The refused code leaves no regName in the defaults and keeps the game in shareware mode.
        assertEquals(true, LuxApp.get(lux, "sharewareVersion"));
    }
}
