import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Random;
import java.util.Scanner;
import java.util.Vector;

// Builds a random board, saves it as <size><seed>.luxb and loads it into the world and view.
// File, plain text: "cols rows countries continents", one "code continent" line a country, then
// the grid rows from the top one down to row 0, a country code a cell (-1 = sea).
public class CreateBoard implements Runnable {

    // Columns, rows and countries of tiny, small, medium, large, huge: cells ~20 px in the window.
    private static final int[][] DIMS = {{30,14,12}, {33,19,20}, {37,23,30}, {42,28,42}, {50,33,60}};
    private static final int[] DX = {1, -1, 0, 0}, DY = {0, 0, 1, -1};

    private int seed;
    private String size, resourcesPath;
    private LuxView view;
    private LuxWorld world;
    private Vector cacheNames;

    // The board of the game being started.
    public CreateBoard(int seed, String size, LuxView view, LuxWorld world,
                       String resourcesPath, Vector cacheNames) {
        this.seed = seed;
        this.size = size;
        this.view = view;
        this.world = world;
        this.resourcesPath = resourcesPath;
        this.cacheNames = cacheNames;
    }

    // A board for the cache only.
    public CreateBoard(int seed, String size, String resourcesPath, Vector cacheNames) {
        this(seed, size, null, null, resourcesPath, cacheNames);
    }

    public void run() {
        String name = size + seed + ".luxb", text = generate();
        try {
            Files.write(Paths.get(resourcesPath + name), text.getBytes());
            if (!cacheNames.contains(name)) { cacheNames.add(name); }
        } catch (IOException e) {
            System.out.println("CreateBoard -> couldn't save " + name + ": " + e);
            if (view == null) { return; } // a failed save ends the background chain
        }
        if (view == null) {
            LuxController.sharedLuxController().doneBackgroundBoard();
        } else {
            load(world, view, text);
            LuxController.sharedLuxController().doneLoadingBoard();
        }
    }

    // A missing or bad file throws an unchecked exception.
    public static void loadFromFile(LuxWorld world, LuxView view, String path) {
        try {
            load(world, view, new String(Files.readAllBytes(Paths.get(path))));
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    private static void load(LuxWorld world, LuxView view, String text) {
        Scanner in = new Scanner(text);
        int cols = in.nextInt(), rows = in.nextInt(), n = in.nextInt(), k = in.nextInt();
        Country[] countries = new Country[n];
        for (int i=0; i<n; i++) {
            int code = in.nextInt();
            countries[code] = new Country(code, in.nextInt());
        }
        int[][] g = new int[cols][rows];
        for (int y=rows-1; y>=0; y--) {
            for (int x=0; x<cols; x++) {
                g[x][y] = in.nextInt();
                if (g[x][y] >= 0) { countries[g[x][y]].addCell(x, y); }
            }
        }
        boolean[][] adj = adjacency(g, n);
        for (int a=0; a<n; a++)
            for (int b=0; b<n; b++)
                if (adj[a][b]) { countries[a].addNeighbor(countries[b]); }
        world.setCountries(countries, k);
        view.setBoard(countries, cols, rows);
        view.setNeedsDisplay(true);
    }

    // Countries are neighbours when two of their cells share an edge. The outer cells are sea.
    private static boolean[][] adjacency(int[][] g, int n) {
        boolean[][] adj = new boolean[n][n];
        for (int x=0; x<g.length-1; x++)
            for (int y=0; y<g[0].length-1; y++)
                for (int d=0; d<4; d+=2) {
                    int a = g[x][y], b = g[x+DX[d]][y+DY[d]];
                    if (a >= 0 && b >= 0 && a != b) { adj[a][b] = adj[b][a] = true; }
                }
        return adj;
    }

    // Land keeps off the edges and the bottom two rows, where the board window's buttons sit.
    private static boolean free(int[][] g, int[] p) {
        return p[0] > 0 && p[0] < g.length-1 && p[1] > 1 && p[1] < g[0].length-1 && g[p[0]][p[1]] == -1;
    }

    // A random edge neighbour of a random one of the cells.
    private static int[] step(Vector cells, Random rand) {
        int[] p = (int[])cells.get(rand.nextInt(cells.size()));
        int d = rand.nextInt(4);
        return new int[] {p[0]+DX[d], p[1]+DY[d]};
    }

    private String generate() {
        int[] dims = DIMS["tsmlh".indexOf(size.charAt(0))];
        int cols = dims[0], rows = dims[1], n = dims[2];
        Random rand = new Random(seed ^ ((long)size.hashCode() << 32));
        int[][] g = new int[cols][rows];
        for (int x=0; x<cols; x++) { Arrays.fill(g[x], -1); }
        int avg = (cols-2)*(rows-3)*3/5/n;

        // The first country starts in the middle, each next one on the coast of the land so far,
        // so the land stays one piece. A country grows cell by cell, mostly into cells touching
        // two of its own; one that stays too small is dropped and started again elsewhere.
        Vector land = new Vector();
        for (int c=0; c<n; c++) {
            int[] p = {cols/2, rows/2};
            while (c > 0 && !free(g, p)) { p = step(land, rand); }
            Vector cells = new Vector();
            cells.add(p);
            g[p[0]][p[1]] = c;
            int target = avg*(6+rand.nextInt(9))/10;
            for (int tries=0; cells.size() < target && tries < 5000; tries++) {
                p = step(cells, rand);
                int own = 0;
                for (int d=0; d<4 && free(g, p); d++) {
                    if (g[p[0]+DX[d]][p[1]+DY[d]] == c) { own++; }
                }
                if (own >= 2 || own == 1 && rand.nextInt(4) == 0) {
                    g[p[0]][p[1]] = c;
                    cells.add(p);
                }
            }
            if (cells.size() < avg/2) {
                for (Object o : cells) { g[((int[])o)[0]][((int[])o)[1]] = -1; }
                c--;
            } else {
                land.addAll(cells);
            }
        }

        // A continent for about five countries, from seeds apart. The smallest one, give or take
        // two, that can still grow takes a free neighbour, until all belong.
        boolean[][] adj = adjacency(g, n);
        int[] cont = new int[n];
        Arrays.fill(cont, -1);
        int k = n/5+1;
        for (int q=0; q<k; q++) {
            int pick = -1, seen = 0;
            for (int a=0; a<n; a++) {
                boolean apart = cont[a] == -1;
                for (int b=0; b<n; b++) { apart &= !adj[a][b] || cont[b] == -1; }
                if (apart && rand.nextInt(++seen) == 0) { pick = a; }
            }
            if (pick < 0) { k = q; }
            else { cont[pick] = q; }
        }
        for (int s=0; s<n; s++) {
            int pick = -1, to = -1, least = 9*n;
            for (int q=0; q<k; q++) {
                int score = 0, free = -1, seen = 0;
                for (int a=0; a<n; a++) {
                    if (cont[a] != q) { continue; }
                    score += 2;
                    for (int b=0; b<n; b++)
                        if (adj[a][b] && cont[b] == -1 && rand.nextInt(++seen) == 0) { free = b; }
                }
                score += rand.nextInt(5);
                if (free >= 0 && score < least) { least = score; pick = free; to = q; }
            }
            if (pick >= 0) { cont[pick] = to; }
        }
        // One left with fewer than 3 countries joins a neighbour; the last continent takes its number.
        for (int q=k-1; q>=0; q--) {
            int count = 0, to = -1;
            for (int a=0; a<n; a++) {
                if (cont[a] != q) { continue; }
                count++;
                for (int b=0; b<n; b++)
                    if (adj[a][b] && cont[b] != q) { to = cont[b]; }
            }
            if (count >= 3) { continue; }
            k--;
            for (int a=0; a<n; a++) {
                if (cont[a] == q) { cont[a] = to; }
                if (cont[a] == k) { cont[a] = q; }
            }
        }
        StringBuilder sb = new StringBuilder(cols + " " + rows + " " + n + " " + k + "\n");
        for (int a=0; a<n; a++) { sb.append(a + " " + cont[a] + "\n"); }
        for (int y=rows-1; y>=0; y--)
            for (int x=0; x<cols; x++) { sb.append(g[x][y] + (x < cols-1 ? " " : "\n")); }
        return sb.toString();
    }
}
