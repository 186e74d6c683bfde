/** Hard: bold when alone with one enemy, patient in a crowd. */
public class Quo extends SmartAgentBase {
    public Quo() { conts = 2; clump = 1; odds = .6f; crowdOdds = 1.4f; duelSpread = .3f; }
}
