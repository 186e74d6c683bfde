// A card: a country's code and a symbol (0, 1 or 2).
// Three of one symbol or three different symbols make a set.
public class Card {

    private int code, symbol;

    public Card(int code, int symbol) {
        this.code = code;
        this.symbol = symbol;
    }

    public int getCode() { return code; }
    public int getSymbol() { return symbol; }

    public static boolean isASet(Card[] three) {
        if (three == null || three.length != 3) { return false; }
        int a = three[0].symbol, b = three[1].symbol, c = three[2].symbol;
        return (a == b && b == c) || (a != b && b != c && a != c);
    }

    public static boolean containsASet(Card[] cards) {
        return getBestSet(cards, -1, null) != null;
    }

    // The set with the most cards whose countries the player owns, or null.
    public static Card[] getBestSet(Card[] cards, int player, Country[] countries) {
        Card[] best = null;
        int bestOwned = -1;
        for (int i=0; i<cards.length; i++) {
            for (int j=i+1; j<cards.length; j++) {
                for (int k=j+1; k<cards.length; k++) {
                    Card[] set = new Card[] {cards[i], cards[j], cards[k]};
                    if (!isASet(set)) { continue; }
                    int owned = 0;
                    for (int s=0; s<3 && countries != null; s++) {
                        if (countries[set[s].code].getOwner() == player) { owned++; }
                    }
                    if (owned > bestOwned) { best = set; bestOwned = owned; }
                }
            }
        }
        return best;
    }
}
