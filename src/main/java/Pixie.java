/** Medium: goes for continents. */
public class Pixie extends SmartAgentBase {
    public Pixie() { conts = 2; odds = 1.2f; cash = false; }
}
