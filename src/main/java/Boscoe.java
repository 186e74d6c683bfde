/** Hard: takes the continents it is strongest in and holds them. */
public class Boscoe extends SmartAgentBase {
    public Boscoe() { conts = 4; clump = 1; odds = .7f; crowdOdds = 1.2f; duelSpread = .5f; }
}
