/** Easy: spreads its armies evenly over all its countries. */
public class Communist extends SmartAgentBase {
    public Communist() { odds = 1; conts = 0; noise = 1; cash = false; }

    public void placeArmies(int numberOfArmies) { spread(numberOfArmies, true); }
}
