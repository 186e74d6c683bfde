/*
 * Builds a text summary with one line per player and shows it in the Player Info window. Each line
 * counts the countries the player owns and their armies by scanning the whole board, then adds the
 * player's income and card count. A last line gives the value of the next card set.
 */
import com.apple.cocoa.application.NSTextField;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSObject;

/**
 * The Player Info window: each player's countries, armies, income and cards, and the value
 * of the next card set.
 */
public class PlayerInfoController extends NSObject {

    private NSWindow playerInfoWindow;
    private NSTextField playerInfoText;

    public void getAndShow(LuxWorld world) {
        LuxController controller = LuxController.sharedLuxController();
        Country[] countries = world.getCountries();
        String text = "";
        for (int i=0; i<world.getNumberOfPlayers(); i++) {
            int owned = 0, armies = 0;
            for (int c=0; c<countries.length; c++) {
                // Owners are compared with the loop index, so a player's index must be the same in
                // getOwner, getPlayerName and getPlayerCards.
                if (countries[c].getOwner() == i) {
                    owned++;
                    armies += countries[c].getArmies();
                }
            }
            text += world.getPlayerName(i) + ":  " + owned + " countries, " + armies +
                " armies, income " + controller.getPlayerIncome(i) + ", " +
                world.getPlayerCards(i).length + " cards\n";
        }
        text += "Next card set: " + controller.getNextCardSetValue() + " armies";
        playerInfoText.setStringValue(text);
        playerInfoWindow.makeKeyAndOrderFront(this);
    }
}
