import java.util.Random;

/**
 * The moves the built-in agents share. Each agent steers them
 * with the settings below, set in its constructor.
 */
public class SmartAgentBase implements LuxAgent {

    protected int ID;
    protected LuxWorld world;
    protected Random rand = new Random();

    // attack while the armies that can go are at least odds times the defenders,
    // crowdOdds instead while more than two players are left (0: always odds)
    protected float odds = 1.5f, crowdOdds = 0;
    // weights of continents, of own neighbours, of the owner's size (hunting
    // the weakest) and of chance in each choice
    protected float conts = 1, clump = 0, hunt = 0, noise = 0;
    // share of the income spread over the borders when two players are left
    protected float duelSpread = 0;
    // cash a set as soon as it has one, else only when the world makes it
    protected boolean cash = true;
    // move idle armies towards the enemy
    protected boolean fortify = true;

    public void setPrefs(int id, LuxWorld world) {
        ID = id;
        this.world = world;
    }

    // players that still own countries
    protected int playersLeft() {
        Country[] cs = world.getCountries();
        boolean[] in = new boolean[world.getNumberOfPlayers()];
        int n = 0;
        for (int i=0; i<cs.length; i++) {
            int o = cs[i].getOwner();
            if (o >= 0 && !in[o]) { in[o] = true; n++; }
        }
        return n;
    }

    // how strong the player is in each continent, small ones first
    protected float[] contValues() {
        Country[] cs = world.getCountries();
        int k = world.getNumberOfContinents();
        float[] mine = new float[k], all = new float[k];
        for (int i=0; i<cs.length; i++) {
            int c = cs[i].getContinent(), a = cs[i].getArmies() + 1;
            all[c] += a;
            if (cs[i].getOwner() == ID) { mine[c] += a; }
        }
        for (int c=0; c<k; c++) {
            mine[c] = mine[c]/all[c] - world.getContinentBonus(c)/(2f*cs.length);
        }
        return mine;
    }

    // how much the player wants a country
    protected float value(Country c, float[] cv) {
        Country[] nb = c.getNeighbors(), cs = world.getCountries();
        float own = 0, his = 0;
        for (int i=0; i<nb.length; i++) { if (nb[i].getOwner() == ID) own++; }
        for (int i=0; i<cs.length && hunt > 0; i++) {
            if (cs[i].getOwner() == c.getOwner()) his++;
        }
        return conts*cv[c.getContinent()] + clump*own/(nb.length+1)
            - hunt*his/cs.length + noise*rand.nextFloat();
    }

    // does c touch an enemy other than the country skip
    protected boolean border(Country c, int skip) {
        Country[] nb = c.getNeighbors();
        for (int i=0; i<nb.length; i++) {
            if (nb[i].getOwner() != ID && nb[i].getCode() != skip) return true;
        }
        return false;
    }

    // the best {from, to} attack, only those the odds allow when must is set
    protected int[] target(boolean must) {
        Country[] cs = world.getCountries();
        float[] cv = contValues();
        float o = crowdOdds > 0 && playersLeft() > 2 ? crowdOdds : odds;
        int[] best = null;
        float bv = 0;
        for (int i=0; i<cs.length; i++) {
            int a = cs[i].getArmies();
            if (cs[i].getOwner() != ID || (must && a < 2)) continue;
            Country[] nb = cs[i].getNeighbors();
            for (int j=0; j<nb.length; j++) {
                int d = nb[j].getArmies();
                if (nb[j].getOwner() == ID || (must && a-1 < o*d)) continue;
                float v = value(nb[j], cv) + (a-d)/(2f*(a+d));
                if (best == null || v > bv) { best = new int[] {i, nb[j].getCode()}; bv = v; }
            }
        }
        return best;
    }

    public int pickCountry() {
        Country[] cs = world.getCountries();
        float[] cv = contValues();
        int best = -1;
        float bv = 0;
        for (int i=0; i<cs.length; i++) {
            float v = value(cs[i], cv);
            if (cs[i].getOwner() < 0 && (best < 0 || v > bv)) { best = i; bv = v; }
        }
        return best;
    }

    public void placeInitialArmies(int numberOfArmies) {
        placeArmies(numberOfArmies);
    }

    public void cardsPhase(Card[] cards) {
        Card[] set = Card.getBestSet(cards, ID, world.getCountries());
        while (cash && set != null && world.cashCards(set)) {
            set = Card.getBestSet(world.getPlayerCards(ID), ID, world.getCountries());
        }
    }

    // places n armies one at a time on its weakest border, or country when all is set
    protected void spread(int n, boolean all) {
        Country[] cs = world.getCountries();
        int[] add = new int[cs.length];
        for (; n > 0; n--) {
            int best = -1;
            for (int i=0; i<cs.length; i++) {
                if (cs[i].getOwner() == ID && (all || border(cs[i], -1)) && (best < 0 ||
                        cs[i].getArmies()+add[i] < cs[best].getArmies()+add[best])) best = i;
            }
            if (best >= 0) add[best]++;
        }
        for (int i=0; i<cs.length; i++) {
            if (add[i] > 0) world.placeArmies(add[i], i);
        }
    }

    public void placeArmies(int numberOfArmies) {
        // a share on the borders in a duel, the rest where it attacks
        int h = playersLeft() == 2 ? (int)(numberOfArmies*duelSpread) : 0;
        spread(h, false);
        int[] t = target(false);
        if (t != null && h < numberOfArmies) world.placeArmies(numberOfArmies-h, t[0]);
    }

    public void attackPhase() {
        // each attack either takes the country or leaves one army, so this ends
        for (int n=0; n<500; n++) {
            int[] t = target(true);
            if (t == null || world.attack(t[0], t[1], true) < 0) return;
        }
    }

    public int moveArmiesIn(int attacker, int defender) {
        Country[] cs = world.getCountries();
        int n = cs[attacker].getArmies() - 1;
        if (!border(cs[attacker], defender)) return n;
        if (!border(cs[defender], attacker)) return 1;
        return (n+1)/2;
    }

    public void fortifyPhase() {
        if (!fortify) return;
        Country[] cs = world.getCountries();
        int n = cs.length;
        // steps from each own country to the nearest enemy
        int[] dist = new int[n];
        for (int i=0; i<n; i++) {
            dist[i] = cs[i].getOwner() == ID && !border(cs[i], -1) ? n : 0;
        }
        for (boolean changed = true; changed; ) {
            changed = false;
            for (int i=0; i<n; i++) {
                Country[] nb = cs[i].getNeighbors();
                for (int j=0; j<nb.length && dist[i] > 0; j++) {
                    if (dist[nb[j].getCode()]+1 < dist[i]) {
                        dist[i] = dist[nb[j].getCode()]+1;
                        changed = true;
                    }
                }
            }
        }
        for (int i=0; i<n; i++) {
            Country[] nb = cs[i].getNeighbors();
            for (int j=0; j<nb.length && dist[i] > 0; j++) {
                int m = world.getMovableArmies(i);
                if (m > 0 && dist[nb[j].getCode()] < dist[i]) {
                    world.fortifyArmies(m, i, nb[j].getCode());
                }
            }
        }
    }
}
