import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class ProgramRunTest extends MidletCase {

    /** Starts the suite, sets the paths and runs a bundled program from the main form. */
    private String run(String input, String output, int program) throws Exception {
        start();
        Form main = form();
        type(main.get(0), url(input));
        type(main.get(1), url(output));
        choose((ChoiceGroup) main.get(3), program);
        press("Start processing", Command.EXIT, 13);
        return waitFor(form(), "Spent a total time");
    }

    @Test
    public void findAndReplacePatchesTheSeizedClass() throws Exception {
        gameJar("MrAn/game.jar");
        String shown = run("MrAn/game.jar", "MrAn/game-out.jar", 3);
        System.out.println(shown);
        File out = new File(work, "game-out.jar");
        assertEquals("file:///C:/game/", call(entry(out, "GameSample.class"), "savePath"));
        assertTrue(shown.indexOf("Output file:" + url("MrAn/game-out.jar")) != -1);
    }
}
