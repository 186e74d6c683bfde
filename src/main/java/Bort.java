/** Hard: keeps together, takes continents, waits while others fight. */
public class Bort extends SmartAgentBase {
    public Bort() { conts = 2; clump = 2; odds = .7f; crowdOdds = 1.2f; duelSpread = .5f; }
}
