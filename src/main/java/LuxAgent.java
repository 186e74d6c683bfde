/**
 * A computer player. The world calls it for each decision of its turns.
 * Extra agents are compiled classes of this interface in an Agents folder.
 */
public interface LuxAgent {
    void setPrefs(int id, LuxWorld world);
    int pickCountry();
    void placeInitialArmies(int numberOfArmies);
    void cardsPhase(Card[] cards);
    void placeArmies(int numberOfArmies);
    void attackPhase();
    int moveArmiesIn(int attacker, int defender);
    void fortifyPhase();
}
