/** Easy: attacks anything it can, wherever, and never cashes by choice. */
public class Angry extends SmartAgentBase {
    public Angry() { odds = 0; conts = 0; noise = 1; cash = false; fortify = false; }
}
