/*
 * Draws the board and turns clicks into game input. setBoard builds a column-by-row grid of
 * countries plus a second grid marking where each country's army count shows; drawRect paints sea,
 * cells, continent borders, army counts, the row of cards and the text boxes from it. click maps a
 * mouse point back to a card or a grid cell and passes country clicks on to LuxController. Each
 * setter asks for a redraw. While cards are shown, clicks only toggle card selection and never
 * reach the board.
 */
import com.apple.cocoa.application.NSAttributedString;
import com.apple.cocoa.application.NSBezierPath;
import com.apple.cocoa.application.NSColor;
import com.apple.cocoa.application.NSEvent;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSPoint;
import com.apple.cocoa.foundation.NSRect;
import com.apple.cocoa.foundation.NSSize;

import java.util.Arrays;
import java.util.Vector;

/**
 * The board: countries in their owners' colours, continents by border colour, the texts,
 * the flux box and the cards. The world's thread sets the fields, drawRect works on copies.
 */
public class LuxView extends NSView {

    // The window's buttons sit along the bottom, below the board.
    private static final float BOTTOM = 24;
    /**
     * Card height in points, shared by drawing and the click hit test so the two agree on where a
     * card is.
     */
    private static final float CARD_H = 84;
    /**
     * Indexed by a card's symbol modulo 3, so any symbol number maps to one of these names.
     */
    private static final String[] SYMBOLS = {"soldier", "horse", "cannon"};
    // Continent border colours, repeated when there are more continents.
    private static final float[][] PALETTE = {
        {1,.85f,0}, {.9f,.1f,.1f}, {0,.8f,.2f}, {.1f,.3f,1}, {1,.5f,0},
        {.7f,0,.9f}, {0,.85f,.85f}, {0,0,0}};

    // {grid, labels}: [col][row] -> the country there (null: sea), and where its armies show
    private Country[][][] board;
    /**
     * Indexed by owner number; drawRect needs an entry for every owner it meets on the board.
     */
    private NSColor[] colors;
    private String loadText, helperText, gameOverText;
    private int fluxArmies = 0;
    /**
     * Code of the highlighted country, -1 for none; that country gets a white, wider border.
     */
    private int selected = -1;
    private Card[] cards;       // null outside cards mode
    /**
     * Card does not override equals, so membership here is by object identity: preselected cards
     * only show as selected if they are the very objects in cards.
     */
    private Vector selectedCards = new Vector();

    public LuxView(NSRect frame) {
        super(frame);
    }

    /**
     * Every country needs at least one cell: with none, m stays null and the label step below
     * throws.
     */
    public void setBoard(Country[] countries, int cols, int rows) {
        Country[][] g = new Country[cols][rows], lab = new Country[cols][rows];
        for (int c=0; c<countries.length; c++) {
            Vector cells = countries[c].getCells();
            float mx = 0, my = 0, best = Float.MAX_VALUE;
            int[] m = null;
            for (int i=0; i<cells.size(); i++) {
                int[] cell = (int[])cells.get(i);
                g[cell[0]][cell[1]] = countries[c];
                // The centre is averaged as it goes, each cell adding its share, e.g. cells (2,3)
                // and (4,3) give (3,3).
                mx += cell[0]/(float)cells.size();
                my += cell[1]/(float)cells.size();
            }
            // Its armies are shown in its cell nearest to the centre of its cells.
            for (int i=0; i<cells.size(); i++) {
                int[] cell = (int[])cells.get(i);
                float d = (cell[0]-mx)*(cell[0]-mx) + (cell[1]-my)*(cell[1]-my);
                // Strict less-than keeps the first cell found on a tie: for (2,3) and (4,3), both
                // 1 away, the label goes to (2,3).
                if (d < best) { best = d; m = cell; }
            }
            lab[m[0]][m[1]] = countries[c];
        }
        // Grid and labels are stored as one array, so a single read in drawRect gets a matching
        // pair.
        board = new Country[][][] {g, lab};
        setNeedsDisplay(true);
    }

    public void setColors(NSColor[] playerColors) { colors = playerColors; setNeedsDisplay(true); }

    public void setLoadText(String text) { loadText = text; setNeedsDisplay(true); }

    public void setHelperText(String text) { helperText = text; setNeedsDisplay(true); }

    public void addHelperText(String text) {
        // Each added text goes on a new line under what is already shown.
        setHelperText(helperText == null ? text : helperText + "\n" + text);
    }

    public void gameOver(String text) { gameOverText = text; setNeedsDisplay(true); }

    public int getFluxArmies() { return fluxArmies; }

    public void setFluxBox(int armies) { fluxArmies = armies; setNeedsDisplay(true); }

    public void selectCountry(int code) { selected = code; setNeedsDisplay(true); }

    // The load text stays: createNewGame sets it just before clearing the view.
    public void clearView() {
        // Card selection is left as is; showCards resets it next time.
        board = null; cards = null;
        helperText = null; gameOverText = null;
        fluxArmies = 0; selected = -1;
        setNeedsDisplay(true);
    }

    /**
     * The selection starts as exactly the preselected cards, dropping any earlier choice.
     */
    public void showCards(Card[] cards, boolean inPhase, Card[] preselected) {
        selectedCards = new Vector();
        if (preselected != null) { selectedCards.addAll(Arrays.asList(preselected)); }
        this.cards = cards;
        setNeedsDisplay(true);
    }

    public void hideCards() { cards = null; setNeedsDisplay(true); }

    public boolean cardsMode() { return cards != null; }

    public Card[] getSelectedCards() {
        // A copy in the order the cards were selected, so callers cannot change the view's
        // selection.
        Card[] result = new Card[selectedCards.size()];
        selectedCards.copyInto(result);
        return result;
    }

    // ******* Drawing *******

    public void drawRect(NSRect rect) {
        Country[][][] bd = board;
        NSColor[] cols = colors;
        Card[] cd = cards;
        String help = helperText, over = gameOverText, load = loadText;
        // The view's y axis grows upward, so grid row 0 is drawn at the bottom, matching the board
        // file's last grid row; every y adds BOTTOM to clear the button strip.
        float w = bounds().width(), h = bounds().height() - BOTTOM;

        NSColor.colorWithCalibratedRGB(.2f, .35f, .6f, 1).set();
        NSBezierPath.fillRect(bounds());

        if (bd != null) {
            Country[][] g = bd[0];
            // Cells stretch to fill the board area, e.g. 600 points over 30 columns gives
            // 20-point-wide cells.
            float cw = w/g.length, ch = h/g[0].length;
            for (int x=0; x<g.length; x++) {
                for (int y=0; y<g[x].length; y++) {
                    Country c = g[x][y];
                    if (c == null) { continue; }
                    float x0 = x*cw, y0 = BOTTOM + y*ch;
                    // Owner -1, a country nobody holds yet, is drawn light grey.
                    if (c.getOwner() >= 0) { cols[c.getOwner()].set(); }
                    else { NSColor.colorWithCalibratedRGB(.85f, .85f, .85f, 1).set(); }
                    NSBezierPath.fillRect(new NSRect(x0, y0, cw, ch));
                    // Edges to another country or the sea, in the continent's colour, inside
                    // the cell, so two continents meet in a double border.
                    boolean sel = c.getCode() == selected;
                    if (sel) { NSColor.whiteColor().set(); }
                    else {
                        // Continent numbers wrap around the palette: with 8 colours, continent 9
                        // uses the second one.
                        float[] p = PALETTE[c.getContinent() % PALETTE.length];
                        NSColor.colorWithCalibratedRGB(p[0], p[1], p[2], 1).set();
                    }
                    float b = sel ? 3 : 2;
                    if (other(g, x, y, x-1, y)) { NSBezierPath.fillRect(new NSRect(x0, y0, b, ch)); }
                    if (other(g, x, y, x+1, y)) { NSBezierPath.fillRect(new NSRect(x0+cw-b, y0, b, ch)); }
                    if (other(g, x, y, x, y-1)) { NSBezierPath.fillRect(new NSRect(x0, y0, cw, b)); }
                    if (other(g, x, y, x, y+1)) { NSBezierPath.fillRect(new NSRect(x0, y0+ch-b, cw, b)); }
                }
            }
            // A second pass, so no cell drawn after a label can cover its army box.
            for (int x=0; x<g.length; x++) {
                for (int y=0; y<g[x].length; y++) {
                    Country c = bd[1][x][y];
                    if (c != null && c.getOwner() >= 0) {
                        // Anchors .5, .5 centre the box on the cell's middle.
                        box("" + c.getArmies(), (x+.5f)*cw, BOTTOM + (y+.5f)*ch, .5f, .5f, 2);
                    }
                }
            }
        }

        if (cd != null) {
            // Cards are at most 72 points apart; e.g. 10 cards in a 400-point view sit 38.4 apart
            // and are 30.4 wide.
            float pitch = cardPitch(cd.length), y = cardBottom();
            for (int i=0; i<cd.length; i++) {
                NSRect r = new NSRect(8 + i*pitch, y, pitch - 8, CARD_H);
                NSColor.whiteColor().set();
                NSBezierPath.fillRect(r);
                NSColor.blackColor().set();
                NSBezierPath.strokeRect(r);
                new NSAttributedString("#" + cd[i].getCode() + "\n" +
                        SYMBOLS[cd[i].getSymbol() % 3]).drawAtPoint(
                        new NSPoint(r.x() + 5, y + CARD_H/2 - 10));
                if (selectedCards.contains(cd[i])) {
                    NSColor.colorWithCalibratedRGB(1, 0, 0, 1).set();
                    NSBezierPath.strokeRect(new NSRect(r.x()+3, y+3, r.width()-6, CARD_H-6));
                }
            }
        }
        // Anchors 0, 0 put the box's lower left at the bottom-left corner of the board area.
        if (fluxArmies > 0) { box("" + fluxArmies, 10, BOTTOM + 8, 0, 0, 6); }
        // Anchor ay 1 makes y the top of the text, so the help grows down from the board's
        // top-left.
        if (help != null) { box(wrap(help, w - 40), 14, BOTTOM + h - 10, 0, 1, 6); }
        if (over != null) { box(over, w/2, BOTTOM + h/2, .5f, .5f, 12); }
        // Drawn last, over the game-over text at the same spot.
        if (load != null) { box(load, w/2, BOTTOM + h/2, .5f, .5f, 12); }
    }

    // True when cell (x2,y2) is off the board or another country than (x,y).
    private static boolean other(Country[][] g, int x, int y, int x2, int y2) {
        // Sea cells are null, so edges facing the sea also get a border.
        return x2 < 0 || y2 < 0 || x2 >= g.length || y2 >= g[0].length || g[x2][y2] != g[x][y];
    }

    // A white, outlined box with the text; (ax,ay) says which point of the text is at (x,y).
    private void box(String text, float x, float y, float ax, float ay, float pad) {
        NSAttributedString s = new NSAttributedString(text);
        NSSize size = s.size();
        // Shifts the text by its anchor fraction, e.g. 40 points wide at x 100 with ax .5 starts
        // at 80; the box adds pad on the sides and pad/2 above and below.
        x -= size.width()*ax;
        y -= size.height()*ay;
        NSRect r = new NSRect(x - pad, y - pad/2, size.width() + 2*pad, size.height() + pad);
        NSColor.whiteColor().set();
        NSBezierPath.fillRect(r);
        NSColor.blackColor().set();
        NSBezierPath.strokeRect(r);
        s.drawAtPoint(new NSPoint(x, y));
    }

    // Breaks lines at spaces to fit width (about 7 points a character).
    private static String wrap(String text, float width) {
        // Each run of up to width/7 characters ending at spaces, a newline or the end gets a
        // newline, e.g. 560 points gives 80-character lines; trim drops the final newline.
        return text.replaceAll("(.{1," + (int)(width/7) + "})( +|\n|$)", "$1\n").trim();
    }

    // Cards stand in a row over the board, narrower when there are many.
    private float cardPitch(int cards) { return Math.min(72, (bounds().width() - 16)/cards); }

    /**
     * Centres the cards vertically in the board area above the button strip.
     */
    private float cardBottom() { return BOTTOM + (bounds().height() - BOTTOM)/2 - CARD_H/2; }

    // ******* Clicks *******

    public void mouseDown(NSEvent e) { click(e, false); }

    public void rightMouseDown(NSEvent e) { click(e, true); }

    private void click(NSEvent e, boolean right) {
        // Window coordinates become view coordinates, the space drawRect uses.
        NSPoint p = convertPointFromView(e.locationInWindow(), null);
        float w = bounds().width(), h = bounds().height() - BOTTOM;
        Card[] cd = cards;
        if (cd != null) {
            // Inverse of the card layout; a click in the gap right of a card counts as that card.
            int i = (int)Math.floor((p.x() - 8)/cardPitch(cd.length));
            float y = p.y() - cardBottom();
            if (i >= 0 && i < cd.length && y >= 0 && y <= CARD_H) {
                // Toggles: removes the card if it was selected, else adds it.
                if (!selectedCards.removeElement(cd[i])) { selectedCards.addElement(cd[i]); }
                setNeedsDisplay(true);
            }
            // In cards mode every click ends here, even one off the cards.
            return;
        }
        Country[][][] bd = board;
        // Clicks on the button strip are ignored.
        if (bd == null || p.y() < BOTTOM) { return; }
        Country[][] g = bd[0];
        // Inverse of the cell layout, e.g. x 250 in 600 points over 30 columns is column 12.
        int x = (int)(p.x()*g.length/w), y = (int)((p.y() - BOTTOM)*g[0].length/h);
        if (x >= 0 && y >= 0 && x < g.length && y < g[0].length && g[x][y] != null) {
            int mods = e.modifierFlags();
            // A right click counts as shift; command is passed on its own, and the last argument
            // is always 1.
            LuxController.sharedLuxController().countryClicked(g[x][y].getCode(),
                    right || (mods & NSEvent.ShiftKeyMask) != 0,
                    (mods & NSEvent.CommandKeyMask) != 0, 1);
        }
    }
}
