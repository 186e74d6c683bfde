/** Medium: keeps its countries together. */
public class Cluster extends SmartAgentBase {
    public Cluster() { clump = 2; conts = 0; odds = 1; cash = false; }
}
