import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;

import java.io.File;
import java.io.FileWriter;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;
import javax.swing.SwingUtilities;

/**
 * Test helper: starts the game as the README's start does, in a new bundle folder with its own
 * defaults file and home, and reaches the controller's outlets.
 */
public class LuxApp {

    static File dir;

    // defaults: "key=value" lines written to the defaults file before the start
    static LuxController start(String defaults) throws Exception {
        bundle(defaults);
        NSApplication.main(new String[0]);
        return LuxController.sharedLuxController();
    }

    // the bundle folder, defaults file and home that the next start uses
    static void bundle(String defaults) throws Exception {
        dir = Files.createTempDirectory("lux").toFile();
        File res = new File(dir, "Contents/Resources");
        res.mkdirs();
        for (String name : new String[] {"MainMenu.nib", "release.html", "themes.html"}) {
            Files.copy(new File("Contents/Resources/" + name).toPath(), new File(res, name).toPath());
        }
        FileWriter w = new FileWriter(new File(dir, "defaults"));
        w.write(defaults);
        w.close();
        System.setProperty("lux.bundle", dir.getPath());
        System.setProperty("lux.defaults", dir + "/defaults");
        System.setProperty("user.home", dir.getPath());
    }

    static Object get(Object o, String field) {
        for (Class c = o.getClass(); ; c = c.getSuperclass()) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(o);
            } catch (NoSuchFieldException e) {
            } catch (IllegalAccessException e) {
                throw new RuntimeException(e);
            }
        }
    }

    static void click(String button) throws Exception {
        ((NSButton)get(LuxController.sharedLuxController(), button)).performClick(null);
    }

    // runs it on the Swing thread, as a click would
    static void swing(Runnable r) throws Exception { SwingUtilities.invokeAndWait(r); }

    static void until(String what, long ms, BooleanSupplier ok) throws Exception {
        for (long end = System.currentTimeMillis() + ms; !ok.getAsBoolean(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) { throw new AssertionError("timed out: " + what); }
        }
    }
}
