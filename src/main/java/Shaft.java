/** Medium: hunts the player with the fewest countries, for its cards. */
public class Shaft extends SmartAgentBase {
    public Shaft() { conts = .5f; hunt = 3; odds = 1; cash = false; }
}
