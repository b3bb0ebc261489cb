/*
 * Tests the management form, where item 0 chooses a program and items 1 to 9 show its sections, so
 * field(section) reads item section + 1. manage starts the suite and fills the management and
 * programs fields, which every other helper and assert reads, so it runs first in each test.
 * Program 0 is the custom program. With the default program file four programs are listed, and
 * programs added by saving, reading or merging are appended after them, which the asserts on
 * programs.size() count.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Management: the programs' fields, and saving, reading, merging and deleting programs.
 */
public class ManagementTest extends MidletCase {

    private Form management;
    private ChoiceGroup programs;

    /** Starts the suite and opens management with the given program chosen. */
    private void manage(int program) throws Exception {
        start();
        press(17);
        management = form();
        programs = (ChoiceGroup) management.get(0);
        choose(programs, program);
    }

    private TextField field(int section) {
        return (TextField) management.get(section + 1);
    }

    /** Opens the save form ("Lưu chương trình") and sets its choices. */
    private Form saveForm(int amendOrAdd, int way) throws Exception {
        // The save form's item 1 chooses amend or add, and item 2 chooses the way. As the tests
        // below show, way 0 keeps the program in memory, 1 writes MrAn.kni, 2 writes a -MrAn.ini
        // sub-program and 3 writes a .kip plugin.
        pressItem(programs, 21);
        Form save = form();
        choose((ChoiceGroup) save.get(1), amendOrAdd);
        choose((ChoiceGroup) save.get(2), way);
        return save;
    }

    @Test
    public void choosingAProgramShowsItsSectionsAndTheCustomOneIsReadOnlyBut5And6() throws Exception {
        manage(3);
        assertEquals("Search and seize:1{file:///E:/}", field(0).getString());
        assertEquals("Replace:1{file:///C:/}", field(2).getString());
        // For program 3, item 4 is a StringItem, so field(3) would throw ClassCastException there.
        assertTrue(management.get(4) instanceof StringItem);
        choose(programs, 0);
        for (int i = 0; i < 9; i++) {
            // Only sections 5 and 6 of the custom program are editable.
            assertEquals("section " + i, i == 5 || i == 6, field(i).getConstraints() != TextField.UNEDITABLE);
        }
        assertEquals(ProgramDescriptor.sectionSamples[8], field(8).getString());
    }

    @Test
    public void fieldCommandsLockResetCopyPasteAndRestore() throws Exception {
        manage(3);
        TextField seize = field(0);
        pressItem(seize, 30);
        assertEquals(TextField.UNEDITABLE, seize.getConstraints());
        pressItem(seize, 30);
        // Locking twice gives back the ANY constraint.
        assertEquals(TextField.ANY, seize.getConstraints());
        pressItem(seize, 32);
        pressItem(seize, 31);
        assertEquals("Search and seize:", seize.getString());
        pressItem(field(1), 33);
        assertEquals("Find:1{file:///E:/}1{file:///E:/}".length(), field(1).getString().length());
        pressItem(seize, 34);
        assertEquals(ProgramDescriptor.sectionSamples[0], seize.getString());
        pressItem(programs, 16);
        // The program's full text starts with its *ClassRelated line, and the restored section
        // uses N as its count.
        assertTrue(text(form().get(0)).startsWith("*ClassRelated\nSearch and seize:N{"));
    }

    @Test
    public void embedListTakesAFileByOneOfFourMethodsOrSeveralFiles() throws Exception {
        write("MrAn/extra.txt", "x".getBytes());
        write("MrAn/more.txt", "y".getBytes());
        manage(2);
        pressItem(field(3), 12);
        select("extra.txt");
        Form embed = form();
        assertEquals("Embedded set", embed.getTitle());
        assertEquals(url("MrAn/extra.txt"), text(embed.get(0)));
        press("Confirm", Command.SCREEN, 10);
        assertSame(management, screen());
        // The new file comes first and the count goes from 1 to 2, with extra.txt stored by its
        // bare name.
        assertEquals("Embed:2{extra.txt|No}{/MrAn.jpg|No}", field(3).getString());

        pressItem(field(3), 12);
        select("extra.txt");
        ((ChoiceGroup) form().get(2)).setSelectedIndex(3, true);
        press("Confirm", Command.SCREEN, 10);
        // Choice 3 of item 2 stores the file's folder URL in place of the file, and the count
        // rises to 3.
        assertEquals("Embed:3{" + url("MrAn/|No") + "}{extra.txt|No}{/MrAn.jpg|No}", field(3).getString());

        pressItem(field(3), 12);
        select("extra.txt");
        type(form().get(0), "extra.txt");
        press("Confirm", Command.SCREEN, 10);
        // A bare name typed into item 0 is refused with Invalid path!
        assertTrue(texts(form()).endsWith("Invalid path!\n"));

        pressItem(field(3), 12);
        press(5);
        javax.microedition.lcdui.List list = (javax.microedition.lcdui.List) screen();
        list.setSelectedIndex(indexOf(list, "more.txt"), true);
        press("Volume embedded", Command.SCREEN, 6);
        press("Volume embedded", Command.SCREEN, 6);
        assertSame(management, screen());
        // Files marked in multi-select are added by their full URL, here as the fourth entry.
        assertTrue(field(3).getString().startsWith("Embed:4{" + url("MrAn/more.txt|No") + "}"));
    }

    @Test
    public void saveAmendsOrAddsInMemoryOrWritesTheProgramFileOrASubProgram() throws Exception {
        manage(3);
        field(2).setString("Replace:1{file:///D:/}");
        Form save = saveForm(0, 0);
        press("L\u01b0u", Command.SCREEN, 25);
        assertSame(management, screen());
        assertEquals(4, programs.size());
        // Amending in memory keeps four programs and the name Save to C.
        assertEquals("Save to C", programs.getString(3));

        save = saveForm(1, 0);
        type(save.get(0), "");
        press("L\u01b0u", Command.SCREEN, 25);
        assertSame(management, screen());
        // Adding with an empty name uses Program_new, appended at index 4 and selected.
        assertEquals("Program_new", programs.getString(4));
        assertEquals(4, programs.getSelectedIndex());

        saveForm(0, 1);
        press("L\u01b0u", Command.SCREEN, 25);
        assertEquals(5, programs.size());
        String kni = readText(new File(work, "MrAn.kni"));
        // The file counts 4 programs while the choice group lists 5, and Program_new is saved with
        // the amended Replace section.
        assertTrue(kni.startsWith("Total number of programs:4\nProgram name:No exit and JAD"));
        assertTrue(kni.indexOf("Program name:Program_new\nSearch and seize:1{file:///E:/}\nFind:1{file:///E:/}\n"
            + "Replace:1{file:///D:/}\nEnd of the program") != -1);

        save = saveForm(0, 2);
        // The sub-program file is named after the program plus -MrAn.ini and holds only its
        // section lines.
        assertEquals(url("MrAn/Program_new-MrAn.ini"), text(save.get(4)));
        press("L\u01b0u", Command.SCREEN, 25);
        assertEquals("Search and seize:1{file:///E:/}\nFind:1{file:///E:/}\nReplace:1{file:///D:/}\n",
            readText(new File(work, "Program_new-MrAn.ini")));
    }

    @Test
    public void theFirstProgramAddedKeepsTheCustomOne() throws Exception {
        write("MrAn/MrAn.kni", "Total number of programs:0\n".getBytes());
        manage(0);
        // A program file with zero programs leaves only the custom program.
        assertEquals(1, programs.size());
        saveForm(1, 0);
        press("L\u01b0u", Command.SCREEN, 25);
        choose(programs, 0);
        press(BACK, Command.EXIT, 14);
        // After going back, the main form lists the added program at index 1, after the custom
        // one.
        assertEquals("Custom program_New", ((ChoiceGroup) form().get(3)).getString(1));
    }

    @Test
    public void exitWritesTheProgramsKeptInMemoryToTheRecordStore() throws Exception {
        manage(3);
        Form save = saveForm(1, 0);
        type(save.get(0), "Kept");
        press("L\u01b0u", Command.SCREEN, 25);
        // Exiting and starting again still lists Kept, a program that was added only in memory.
        press("Thoa\u0301t", Command.STOP, 3);
        start();
        ChoiceGroup main = (ChoiceGroup) form().get(3);
        assertEquals(5, main.size());
        assertEquals("Kept", main.getString(4));
    }

    @Test
    public void pluginPacksTheEmbeddedFilesWithItsSubProgram() throws Exception {
        manage(2);
        Form save = saveForm(0, 3);
        choose((ChoiceGroup) save.get(3), 1);
        // Choice 1 of item 3 gives the plugin name Brand MrAn=3.kip in the same folder.
        assertEquals(url("MrAn/Brand MrAn=3.kip"), text(save.get(4)));
        press("L\u01b0u", Command.SCREEN, 25);
        waitFor("Spent a total time");
        File plugin = new File(work, "Brand MrAn=3.kip");
        assertArrayEquals(read(getClass().getResourceAsStream("/MrAn.jpg")), entry(plugin, "MrAn.jpg"));
        String ini = new String(entry(plugin, "Brand MrAn-MrAn.ini"), "UTF-8");
        // Inside the plugin the embedded path loses its leading slash, so /MrAn.jpg becomes
        // MrAn.jpg, which matches the entry name.
        assertEquals("Embed:1{MrAn.jpg|No}\nLocated:1{MIDlet-Vendor:|[13][10]}\nInsert:1{MIDlet-Vendor: MrAn}\n", ini);
        // The same sub-program is also written beside the plugin.
        assertEquals(ini, readText(new File(work, "Brand MrAn-MrAn.ini")));
    }

    @Test
    public void readTakesSubProgramsOrAWholeProgramFile() throws Exception {
        write("MrAn/Alpha-MrAn.ini", "Find:1{a}\nReplace:1{b}\n".getBytes());
        write("MrAn/Beta-MrAn.ini", "Removal:1{x}\n".getBytes());
        write("MrAn/other.kni", ("Total number of programs:1\nProgram name:Other\nRemoval:1{y}\n"
            + "End of the program\n").getBytes());
        manage(0);
        pressItem(programs, 22);
        Form read = form();
        // By default every *-MrAn.ini file in the folder is read.
        assertEquals(url("MrAn/*-MrAn.ini"), text(read.get(1)));
        press("Read", Command.SCREEN, 45);
        assertEquals(6, programs.size());
        assertTrue(texts(read).indexOf("Program<Alpha> Read the success!") != -1);
        press("Read", Command.SCREEN, 45);
        // Reading the same files again is refused and adds nothing.
        assertTrue(texts(read).indexOf("Already exists, try to rename") != -1);
        assertEquals(6, programs.size());
        for (int i = 4; i < 6; i++) {
            if (programs.getString(i).equals("Alpha")) {
                choose(programs, i);
            }
        }
        assertEquals("Find:1{a}", field(1).getString());

        pressItem(programs, 22);
        read = form();
        pressItem(read.get(2), 11);
        select("other.kni");
        assertSame(read, screen());
        assertEquals(url("MrAn/other.kni"), text(read.get(2)));
        ((ChoiceGroup) read.get(0)).setSelectedIndex(1, true);
        press("Read", Command.SCREEN, 45);
        // Choice 1 of item 0 reads a whole program file, which replaces the list: only the custom
        // program and Other remain.
        assertEquals(2, programs.size());
        assertEquals("Other", programs.getString(1));
    }

    @Test
    public void mergeUnitesTwoProgramsButNotOneWithItself() throws Exception {
        manage(1);
        pressItem(programs, 24);
        Form merge = form();
        ((ChoiceGroup) merge.get(2)).setSelectedIndex(0, true);
        press("Merger", Command.SCREEN, 26);
        // Choosing the program being managed as its own partner is refused and adds nothing.
        assertTrue(texts(merge).indexOf("Two drops of the same program") != -1);
        assertEquals(4, programs.size());

        ((ChoiceGroup) merge.get(2)).setSelectedIndex(2, true);
        press("Merger", Command.SCREEN, 26);
        assertTrue(texts(merge).indexOf("Merger<No exit and JAD_Co> Has been completed") != -1);
        press(BACK, Command.BACK, 27);
        assertSame(management, screen());
        // The merged program is appended at index 4 and selected.
        assertEquals(4, programs.getSelectedIndex());
        assertEquals("Search and seize:1{file:///E:/}", field(0).getString());
        assertEquals("Guide:1{Nokia-MIDlet-no-exit: true}", field(8).getString());
    }

    @Test
    public void deleteRemovesAProgramButNotTheCustomOneAndBackRebuildsTheMainForm() throws Exception {
        manage(0);
        pressItem(programs, 25);
        press(DELETE, Command.SCREEN, 22);
        // The custom program 0 is not deleted, so the count stays at 4.
        assertEquals(4, programs.size());

        choose(programs, 2);
        pressItem(programs, 25);
        press(DELETE, Command.SCREEN, 22);
        assertSame(management, screen());
        assertEquals(3, programs.size());
        // Deleting program 2 moves Save to C from index 3 to index 2.
        assertEquals("Save to C", programs.getString(2));

        press(BACK, Command.EXIT, 14);
        Form main = form();
        ChoiceGroup mainPrograms = (ChoiceGroup) main.get(3);
        assertEquals(3, mainPrograms.size());
        assertEquals("Save to C", mainPrograms.getString(2));
        // Going back rebuilds the main form's program list to match, with index 1 selected.
        assertEquals(1, mainPrograms.getSelectedIndex());
    }
}
