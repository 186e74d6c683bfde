/*
 * Checks for a newer release at most once a week when user defaults allow it, and shows a dialog
 * with the new version and its change list. awakeFromNib decides whether to start a background
 * thread. run fetches and parses a version page on that thread. updateExists passes the results to
 * the UI queue, which fills the text fields and raises the window. The other action methods open
 * web pages, bundled HTML notes or a mail link, printing an error and beeping if opening fails.
 */
import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.application.NSWorkspace;
import com.apple.cocoa.foundation.NSBundle;
import com.apple.cocoa.foundation.NSObject;
import com.apple.cocoa.foundation.NSUserDefaults;

import java.awt.EventQueue;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.URL;
import java.util.Date;

/**
 * The UpdateController is the small dialog that pops up to notify the user
 * that a new version of Lux is available.
 */
public class UpdateController extends NSObject implements Runnable {

	/**
	 * These outlets are never assigned in this class; they must be set before the task queued by
	 * updateExists runs, because that task uses them.
	 */
	private NSWindow updateNotifyWindow;
	
	private NSTextField updateVersionField;
	private NSTextField updateChangesField;
	
	
	public void awakeFromNib() {
		// Check to see if we should check
		NSUserDefaults defs = NSUserDefaults.standardUserDefaults();
		// A stored value of 0 turns the check off; any other value allows it.
		if (defs.integerForKey("updateCheck")==0) return;
		long now = (new Date()).getTime();
		long then = defs.longForKey("updateCheckLastDate");
		// one week in milliseconds
		long inter = 604800000L;
		// The date is saved before the thread starts, so a failed check still waits a full week
		// before the next try.
		if (now-then>inter) {
			defs.setLongForKey( now, "updateCheckLastDate");
			new Thread(this).start();
		}
	}
	
	public void run() {
		try {
			// Run the check at a lower priority than the caller
			Thread.currentThread().setPriority(Thread.currentThread().getPriority()-1);
			
			// Wait two seconds before checking
			Thread.sleep(2000);
			
			URL versionPage = new URL("http://vendor.example/lux/version/");
			BufferedReader in = new BufferedReader( new InputStreamReader(versionPage.openStream()) );
			String contents = "";

			String s;
			try {
				// Lines are joined with no separator, so a tag pair split across lines is still
				// found in the one string.
				while ( (s=in.readLine()) != null) {
					contents += s;
				}
			} finally {
				in.close();
			}
			
			// Find the 'number' string and parse the version number
			int start = contents.indexOf("<number>") + 8;
			int end = contents.indexOf("</number>");
			// If either number tag is missing, indexOf returns -1 and substring or parseFloat
			// throws; the catch below prints the error and no dialog appears.
			String vs = contents.substring(start, end);
			float currentVersion = Float.parseFloat(vs);
			
			float version = 1.3F;
			
			// Versions are compared as floats: a page value of 1.4 shows the dialog, while 1.3 or
			// lower does nothing.
			if (currentVersion > version) {
				// Get the 'latest changes' string.
				start = contents.indexOf("<changes>") + 9;
				end = contents.indexOf("</changes>");
				String changes = contents.substring(start, end);
				// Each tilde in the page's change text becomes a line break in the dialog.
				changes = changes.replace('~','\n');
				updateExists(currentVersion, changes);
			}
		}
		catch (Exception e) {
			System.out.println("Lux -> error checking for updates:");
			System.out.println(e);
		}
	}


	public void updateExists(final float currentVersion, final String changes) {
		// The check calls this on its own thread: the dialog is changed on the main thread.
		EventQueue.invokeLater(new Runnable() {
			public void run() {
				updateVersionField.setStringValue(""+currentVersion);
				updateChangesField.setStringValue(changes);
				updateNotifyWindow.makeKeyAndOrderFront(UpdateController.this);
				NSApplication.beep();
			}
		});
	}
	
	
	public void gotoLuxDownload(final Object sender) {
		// Only the download action closes the dialog before opening its page.
		updateNotifyWindow.close();
		try { NSWorkspace.sharedWorkspace().openURL( new URL("http://vendor.example/lux/download/") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to open the download webpage");
			NSApplication.beep();
		}
	}
	
	public void gotoLuxBuy(final Object sender) {
		try { NSWorkspace.sharedWorkspace().openURL( new URL("http://vendor.example/lux/buy/") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to open the register page");
			NSApplication.beep();
		}
	}
	
	public void gotoLuxHomepage(final Object sender) {
		try { NSWorkspace.sharedWorkspace().openURL( new URL("http://vendor.example/lux/") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to open the homepage");
			NSApplication.beep();
		}
	}
	
	public void gotoSillysoftHomepage(final Object sender) {
		try { NSWorkspace.sharedWorkspace().openURL( new URL("http://vendor.example") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to open the homepage");
			NSApplication.beep();
		}
	}
	
	
	public void releaseNotes(final Object sender) {
		// The app bundle path is joined into a file URL to reach HTML shipped in its resources.
		try { NSWorkspace.sharedWorkspace().openURL( new URL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/release.html") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to open the release notes");
			NSApplication.beep();
		}
	}
	
	public void themeNotes(final Object sender) {
		try { NSWorkspace.sharedWorkspace().openURL( new URL("file://"+NSBundle.mainBundle().bundlePath()+"/Contents/Resources/themes.html") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to open the theme notes");
			NSApplication.beep();
		}
	}
	
	public void sendEmail(final Object sender) {
		try { NSWorkspace.sharedWorkspace().openURL( new URL("mailto:support@vendor.example") ); }
		catch (Exception e) {
			System.out.println("Lux -> error trying to send an email");
			NSApplication.beep();
		}
	}
}
