/**
 * The class of the test games: its constants are what the programs search for and patch.
 */
public class GameSample {
    public String savePath() {
        return "file:///E:/game/";
    }
}
