import java.util.Vector;

// One country of the board: its owner, armies, continent, neighbours and the grid cells it covers.
public class Country {

    private int code, continent;
    private int owner = -1; // -1 = nobody yet
    private int armies = 0;
    private Vector neighbors = new Vector();
    private Vector cells = new Vector(); // of int[] {col, row}

    public Country(int code, int continent) {
        this.code = code;
        this.continent = continent;
    }

    public int getCode() { return code; }
    public int getContinent() { return continent; }
    public int getOwner() { return owner; }
    public void setOwner(int player) { owner = player; }
    public int getArmies() { return armies; }
    public void setArmies(int armies) { this.armies = armies; }

    // One direction only; the board adds both.
    public void addNeighbor(Country c) { neighbors.add(c); }

    public Country[] getNeighbors() {
        Country[] n = new Country[neighbors.size()];
        neighbors.copyInto(n);
        return n;
    }

    public boolean isNeighbor(Country c) { return neighbors.contains(c); }
    public void addCell(int col, int row) { cells.add(new int[] {col, row}); }
    public Vector getCells() { return cells; }
}
