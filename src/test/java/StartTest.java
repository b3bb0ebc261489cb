/*
 * Drives the MIDlet through the MidletCase helpers: it launches or starts it, reads items from the
 * current Form, types into fields and presses keys or commands, then checks the files written
 * under the work folder and the card. The cases cover the info screen and its exit, the first
 * start that writes and lists the bundled programs, a JAD without paths, a work path that can't be
 * made, and what the next start lists after exit.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.ImageItem;

import org.junit.Test;

public class StartTest extends MidletCase {

    @Test
    public void infoScreenShowsTextImageAndTickerAndExits() throws Exception {
        MrAn info = (MrAn) launch("MrAn");
        Form form = form();
        assertTrue(text(form.get(0)).startsWith("Author  : DevOne"));
        assertNotNull(((ImageItem) form.get(1)).getImage());
        assertTrue(form.getTicker().getString().startsWith("DevTwo"));
        // Running the info screen's own command clears its form, which is how leaving the screen
        // is checked.
        info.commandAction(info.mycommand, form);
        assertNull(info.form);
    }

    @Test
    public void firstStartWritesTheBundledProgramsAndListsThem() throws Exception {
        start();
        ChoiceGroup programs = (ChoiceGroup) form().get(3);
        // Four bundled programs are listed; only entries 1 and 3 are checked by name.
        assertEquals(4, programs.size());
        assertEquals("No exit and JAD", programs.getString(1));
        assertEquals("Save to C", programs.getString(3));
        // The written MrAn.kni must match the bundled resource byte for byte.
        assertArrayEquals(read(getClass().getResourceAsStream("/MrAn.kni")), read(new File(work, "MrAn.kni")));
        press(17);
        assertEquals(4, ((ChoiceGroup) form().get(0)).size());
    }

    @Test
    public void aJadWithoutPathsStartsOnTheBuiltInOnes() throws Exception {
        String properties = readText(jad);
        // Removing the workPath and MrAnPath lines makes start use the built-in paths, so the
        // first field shows MrAn/NewScreen_jar.
        jad = write("bare.jad", properties.replaceAll("(workPath|MrAnPath): .*\n", "").getBytes());
        start();
        Form main = form();
        assertEquals(url("MrAn/NewScreen_jar"), text(main.get(0)));
        assertEquals(4, ((ChoiceGroup) main.get(3)).size());
        assertTrue(new File(work, "MrAn.kni").exists());
    }

    /** E:/MrAn is a file, so the work folder of the JAD can't be made; "Determine" takes another. */
    private void determineWorkPath() throws Exception {
        write("MrAn", "a file".getBytes());
        start();
        Form ask = form();
        assertEquals("Set working path ", ask.getTitle());
        type(ask.get(0), url("Work/MrAn.kni"));
        press(44);
    }

    @Test
    public void unusableWorkPathAsksForAnotherThatFillsTheMainForm() throws Exception {
        determineWorkPath();
        Form main = form();
        assertEquals("MrAn MOD ", main.getTitle());
        assertEquals(url("Work/YourFile_jar"), text(main.get(0)));
        assertEquals(4, ((ChoiceGroup) main.get(3)).size());
        assertTrue(text(main.get(4)).startsWith("# a Powerful"));
        // The path typed on the ask screen gets the program file, which holds the bundled "Save to
        // C" program.
        assertTrue(readText(new File(card, "Work/MrAn.kni")).indexOf("Program name:Save to C") != -1);
    }

    @Test
    public void exitSavesToTheRecordStoreAndTheNextStartRestores() throws Exception {
        determineWorkPath();
        // Exits through the STOP command with priority 3.
        press("Thoa\u0301t", Command.STOP, 3);
        // the record store's copy of the programs, not this file, is what the next start lists
        write("Work/MrAn.kni", "Total number of programs:1\nProgram name:Other\nFind:1{a}\nEnd of the program\n".getBytes());
        start();
        Form main = form();
        assertEquals("MrAn MOD ", main.getTitle());
        assertEquals(url("Work/YourFile_jar"), text(main.get(0)));
        ChoiceGroup programs = (ChoiceGroup) main.get(3);
        assertEquals(4, programs.size());
        // "Brand MrAn" at index 2 shows the earlier four-program list, not the one-program file
        // written above.
        assertEquals("Brand MrAn", programs.getString(2));
    }
}
