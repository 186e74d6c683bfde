/** Medium: careful, keeps together and attacks only with big odds. */
public class Yakool extends SmartAgentBase {
    public Yakool() { conts = 1; clump = 1; odds = 1.5f; cash = false; }
}
