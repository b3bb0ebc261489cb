/*
 * Checks the main form, whose items 0 to 4 are the input path, the output path, the output mode,
 * the program choice and a text item. The tests cover how modes rewrite the output path and which
 * fields they lock, how a chosen program shows up in management, and that processing writes the
 * output and can be viewed again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

public class MainFormTest extends MidletCase {

    @Test
    public void outputModesRewriteTheOutputPath() throws Exception {
        start();
        Form main = form();
        TextField in = (TextField) main.get(0);
        TextField out = (TextField) main.get(1);
        ChoiceGroup mode = (ChoiceGroup) main.get(2);
        type(in, url("MrAn/game.jar"));
        // Program 3 is named Save to C, the name the modes below put into the output path.
        choose((ChoiceGroup) main.get(3), 3);
        choose(mode, 0);
        // Mode 0 puts -out before the extension, so game.jar gives game-out.jar.
        assertEquals(url("MrAn/game-out.jar"), out.getString());
        choose(mode, 2);
        assertEquals(url("MrAn/game-Save to C.jar"), out.getString());
        assertEquals(TextField.UNEDITABLE, out.getConstraints());
        choose(mode, 4);
        // Mode 4 gives a folder: the same name ending in a slash.
        assertEquals(url("MrAn/game-Save to C/"), out.getString());
        choose(mode, 3);
        assertEquals(url("MrAn/game-Save to C.jar"), out.getString());
        assertEquals(TextField.UNEDITABLE, in.getConstraints());
        choose(mode, 1);
        // Mode 1 leaves only the file name and makes the input editable again.
        assertEquals("game.jar", out.getString());
        assertEquals(TextField.ANY, in.getConstraints());
    }

    @Test
    public void choosingAProgramSelectsItInManagementAndShowsItsEmbedList() throws Exception {
        start();
        Form main = form();
        choose((ChoiceGroup) main.get(3), 2);
        assertTrue(text(main.get(4)).endsWith("Embed:1{/MrAn.jpg|No}"));
        press(17);
        Form management = form();
        assertEquals(2, ((ChoiceGroup) management.get(0)).getSelectedIndex());
        assertEquals("Embed:1{/MrAn.jpg|No}", text(management.get(4)));
    }

    @Test
    public void startProcessingRunsTheChosenProgramAndViewResultShowsItAgain() throws Exception {
        gameJar("MrAn/game.jar");
        start();
        Form main = form();
        ChoiceGroup programs = (ChoiceGroup) main.get(3);
        press("Start processing", Command.EXIT, 13);
        // Without an input or a chosen program, the run only leaves a message in item 4.
        assertTrue(text(main.get(4)).indexOf("Ha\u0303y cho\u0323n ch\u01b0\u01a1ng tri\u0300nh") != -1);

        type(main.get(0), url("MrAn/game.jar"));
        type(main.get(1), url("MrAn/game-out.jar"));
        choose(programs, 1);
        press("Start processing", Command.EXIT, 13);
        Form progress = form();
        String shown = waitFor("Spent a total time");
        assertTrue(shown.indexOf("Output file:" + url("MrAn/game-out.jar")) != -1);
        assertNotNull(entry(new java.io.File(work, "game-out.jar"), "GameSample.class"));
        press(BACK, Command.BACK, 12);
        assertSame(main, screen());
        press(18);
        // The progress form is kept, so this later press shows the same screen again.
        assertSame(progress, screen());
    }
}
