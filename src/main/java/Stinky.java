/** Easy: clumsy, every choice is a coin toss. */
public class Stinky extends SmartAgentBase {
    public Stinky() { odds = .7f; conts = 0; noise = 3; cash = false; }

    // drops all its armies on any one of its countries, front or not
    public void placeArmies(int numberOfArmies) {
        Country[] cs = world.getCountries();
        int s = rand.nextInt(cs.length);
        for (int i=0; i<cs.length; i++) {
            if (cs[(s+i)%cs.length].getOwner() == ID) {
                world.placeArmies(numberOfArmies, (s+i)%cs.length);
                return;
            }
        }
    }
}
