/*
 * Exercises the update checker against a local copy of the vendor site. VendorSite serves a
 * version page from a temporary folder, and the game reaches it as its HTTP proxy, so
 * UpdateController's own URLs need no change. Standard output is captured because link actions are
 * checked by the "open" lines they print. The test covers the first start's check, newer, older
 * and broken pages, the one-week interval and the on/off default, and then each link and notes
 * action.
 */
import static org.junit.Assert.*;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.Date;
import java.util.HashMap;
import org.junit.Test;

public class UpdateTest {

    File page;

    /**
     * Rewrites the served page between checks; VendorSite reads the file again on each request.
     */
    void serve(String text) throws Exception {
        FileWriter w = new FileWriter(page);
        w.write(text);
        w.close();
    }

    @Test
    public void theWeeklyCheckReadsTheVersionPageAndTheLinksOpen() throws Exception {
        File site = Files.createTempDirectory("site").toFile();
        page = new File(site, "lux/version/index.html");
        page.getParentFile().mkdirs();
        serve("<number>1.4</number>\n<changes>New boards~Faster agents</changes>\n");
        // Port 0 lets the system pick an unused port, which is closed again so that VendorSite can
        // bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        VendorSite.main(new String[] {site.getPath(), "" + port});
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "" + port);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        PrintStream console = System.out;
        // The stream flushes automatically, so output reaches the buffer as soon as it is printed;
        // the real stream is put back in the finally block.
        System.setOut(new PrintStream(out, true));
        try {
            // the first start checks at once
            LuxApp.start("");
            UpdateController update = (UpdateController)
                ((HashMap)LuxApp.get(NSApplication.sharedApplication(), "named")).get("updateController");
            NSWindow notice = (NSWindow)LuxApp.get(update, "updateNotifyWindow");
            LuxApp.until("the update notice", 10000, () -> notice.isVisible());
            assertEquals("1.4", ((NSTextField)LuxApp.get(update, "updateVersionField")).stringValue());
            // Each tilde between changes becomes a line break in the field.
            assertEquals("New boards\nFaster agents", ((NSTextField)LuxApp.get(update, "updateChangesField")).stringValue());
            LuxApp.swing(() -> update.gotoLuxDownload(null));
            assertFalse(notice.isVisible());
            assertTrue(out.toString().contains("open http://vendor.example/lux/download/"));

            // an older version opens nothing; a page without its number is an error
            serve("<number>1.2</number><changes>old</changes>");
            // run checks again at once, on this thread.
            update.run();
            assertFalse(notice.isVisible());
            serve("<number>1.5");
            update.run();
            assertFalse(notice.isVisible());
            assertTrue(out.toString().contains("Lux -> error checking for updates:"));

            // no check within a week of the last, nor when it is turned off
            NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
            // 604800000 ms is seven days, so lastWeek is a week and a second ago. lastWeek+2000 is
            // one second short of a week, so the first awakeFromNib must leave the date alone.
            long lastWeek = new Date().getTime() - 604800000L - 1000;
            defs.setLongForKey(lastWeek + 2000, "updateCheckLastDate");
            update.awakeFromNib();
            assertEquals(lastWeek + 2000, defs.longForKey("updateCheckLastDate"));
            defs.setIntegerForKey(0, "updateCheck");
            defs.setLongForKey(lastWeek, "updateCheckLastDate");
            update.awakeFromNib();
            assertEquals(lastWeek, defs.longForKey("updateCheckLastDate"));
            defs.setIntegerForKey(1, "updateCheck");
            update.awakeFromNib();
            assertTrue(defs.longForKey("updateCheckLastDate") > lastWeek);

            // Buy, the homepages, e-mail and the notes files
            update.gotoLuxBuy(null);
            update.gotoLuxHomepage(null);
            update.gotoSillysoftHomepage(null);
            update.sendEmail(null);
            update.releaseNotes(null);
            update.themeNotes(null);
            for (String url : new String[] {"http://vendor.example/lux/buy/", "http://vendor.example/lux/",
                                            "http://vendor.example", "mailto:support@vendor.example"}) {
                // Each URL must be followed by a newline, so a longer URL that shares the prefix
                // cannot count for a shorter one.
                assertTrue(url, out.toString().contains("open " + url + "\n"));
            }
            for (String notes : new String[] {"release.html", "themes.html"}) {
                URL url = new URL("file://" + LuxApp.dir + "/Contents/Resources/" + notes);
                assertTrue(out.toString().contains("open " + url));
                // The notes files are the copies that bundle made in the temporary bundle's
                // Resources folder.
                assertTrue(new File(url.getPath()).isFile());
            }
        } finally {
            System.setOut(console);
        }
    }
}
