/*
 * Drives the midlet's file list through MidletCase's helpers. Files are written under MrAn/ and
 * the suite is started. Commands are then pressed and entries selected, and the asserts check the
 * names the current List shows and the files found through work. list and assertListed read
 * whatever screen is current, so each check holds only after the step that shows that list.
 * allFiles and multiSelect fix the order the tests need: start, walk into MrAn/, then switch to
 * multi-select before marking entries.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.Arrays;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

import org.junit.Test;

/**
 * The file list: browsing, renaming, deleting, and what multi-select offers.
 */
public class FileListTest extends MidletCase {

    /**
     * The cast fails with ClassCastException when the current screen is not a List, which stops a
     * test that has reached the wrong screen.
     */
    private List list() throws Exception {
        return (List) screen();
    }

    /**
     * Compares in order, so the listing's order, such as ..< coming first, is part of the check.
     */
    private void assertListed(String[] expected) throws Exception {
        assertEquals(Arrays.asList(expected), Arrays.asList(names(list())));
    }

    /** Opens "Set Document", the list of all files, in E:/MrAn/. */
    private void allFiles() throws Exception {
        start();
        press(23);
        // From the root list, which holds only E:/, two selections reach the MrAn/ folder.
        select("E:/");
        select("MrAn/");
    }

    /** Switches the list to multi-select and marks the named entries. */
    private void multiSelect(String[] names) throws Exception {
        press(5);
        List list = list();
        for (int i = 0; i < names.length; i++) {
            // On a multiple-choice List, setSelectedIndex with true marks the element without
            // clearing earlier marks.
            list.setSelectedIndex(indexOf(list, names[i]), true);
        }
    }

    @Test
    public void browseShowsFoldersAndArchivesAndPicksTheInput() throws Exception {
        gameJar("MrAn/game_jar");
        write("MrAn/notes.txt", "notes".getBytes());
        start();
        Form main = form();
        press(16);
        assertListed(new String[]{"E:/"});
        select("E:/");
        assertListed(new String[]{"..<", "MrAn/"});
        select("MrAn/");
        // notes.txt is on the card but is not listed here, while it does show in the all-files
        // list later.
        assertListed(new String[]{"..<", "game_jar"});
        zip("MrAn/lib.zip", new String[]{"a", "a"});
        // lib.zip is written after the folder was listed. The asserts show it only after this
        // press, making three entries together with ..< and game_jar.
        press(4);
        assertTrue(Arrays.asList(names(list())).contains("lib.zip"));
        assertEquals(3, list().size());
        select("game_jar");
        assertSame(main, screen());
        // Picking a file returns to the same main form and puts the file's URL in item 0.
        assertEquals(url("MrAn/game_jar"), text(main.get(0)));
        // "Set Document" lists every file at once, in the folder the input came from
        press(23);
        assertTrue(Arrays.asList(names(list())).contains("notes.txt"));
        select("..<");
        // Two steps up lead from MrAn/ through E:/ back to the root.
        select("..<");
        assertListed(new String[]{"E:/"});
        press(BACK, Command.BACK, 2);
        assertSame(main, screen());
    }

    @Test
    public void renameGivesAnEntryItsNewName() throws Exception {
        write("MrAn/old.txt", "text".getBytes());
        allFiles();
        list().setSelectedIndex(indexOf(list(), "old.txt"), true);
        press("Renamed", Command.SCREEN, 7);
        Form rename = form();
        // The rename form shows the old URL in item 0 and takes the new name in item 1.
        assertEquals(url("MrAn/old.txt"), text(rename.get(0)));
        type(rename.get(1), "new.txt");
        press("Renamed", Command.SCREEN, 19);
        assertEquals("text", readText(new File(work, "new.txt")));
        // The list is refreshed after renaming: the old name is gone and the new one is present.
        assertEquals(-1, Arrays.asList(names(list())).indexOf("old.txt"));
        assertTrue(Arrays.asList(names(list())).indexOf("new.txt") != -1);
    }

    @Test
    public void deleteAsksOnceUnlessToldNotToAndDeletesFoldersWithAllTheyHold() throws Exception {
        write("MrAn/old.txt", "text".getBytes());
        write("MrAn/dir/sub/deep.txt", "deep".getBytes());
        allFiles();
        list().setSelectedIndex(indexOf(list(), "old.txt"), true);
        press(DELETE, Command.SCREEN, 8);
        Form confirm = form();
        assertEquals("Remove tips", confirm.getTitle());
        ((ChoiceGroup) confirm.get(1)).setSelectedIndex(0, true);
        // With choice 0 ticked, the second press deletes old.txt. The later delete of dir/ then
        // needs only one press.
        press(DELETE, Command.SCREEN, 8);
        assertFalse(new File(work, "old.txt").exists());
        assertListed(new String[]{"..<", "dir/", "MrAn.kni"});

        list().setSelectedIndex(indexOf(list(), "dir/"), true);
        press(DELETE, Command.SCREEN, 8);
        // dir holds sub/deep.txt, so the whole tree must be removed for dir to stop existing.
        assertFalse(new File(work, "dir").exists());
        assertListed(new String[]{"..<", "MrAn.kni"});
    }

    @Test
    public void batchRenameChangesSuffixesOrNumbersTheFiles() throws Exception {
        write("MrAn/a.txt", "a".getBytes());
        write("MrAn/b.txt", "b".getBytes());
        allFiles();
        multiSelect(new String[]{"a.txt", "b.txt"});
        press("Batch rename", Command.SCREEN, 7);
        Form rename = form();
        // The batch rename form has six items. Item 4 takes the new suffix in the first round and
        // the base name in the second.
        assertEquals(6, rename.size());
        type(rename.get(4), ".bak");
        press("Name", Command.SCREEN, 20);
        // Only the suffix changes: a.txt becomes a.bak and keeps its content.
        assertEquals("a", readText(new File(work, "a.bak")));
        assertEquals("b", readText(new File(work, "b.bak")));

        multiSelect(new String[]{"a.bak", "b.bak"});
        press("Batch rename", Command.SCREEN, 7);
        rename = form();
        ((ChoiceGroup) rename.get(2)).setSelectedIndex(1, true);
        ChoiceGroup pattern = (ChoiceGroup) rename.get(3);
        assertEquals("-*", pattern.getString(2));
        // With pattern -* and base save.txt, the two files become save-1.txt and save-2.txt, with
        // the number put before the extension.
        pattern.setSelectedIndex(2, true);
        type(rename.get(4), "save.txt");
        press("Name", Command.SCREEN, 20);
        String numbered = readText(new File(work, "save-1.txt")) + readText(new File(work, "save-2.txt"));
        // Which file gets which number is not fixed, so both orders pass.
        assertTrue(numbered.equals("ab") || numbered.equals("ba"));
    }

    @Test
    public void bulkDeleteDeletesTheMarkedEntries() throws Exception {
        write("MrAn/a.txt", "a".getBytes());
        write("MrAn/b.txt", "b".getBytes());
        allFiles();
        multiSelect(new String[]{"a.txt", "b.txt"});
        press("Bulk delete", Command.SCREEN, 8);
        press("Bulk delete", Command.SCREEN, 8);
        assertFalse(new File(work, "a.txt").exists());
        assertFalse(new File(work, "b.txt").exists());
        // MrAn.kni was not marked and must survive the bulk delete.
        assertTrue(new File(work, "MrAn.kni").exists());
    }

    @Test
    public void fileCompressionPacksTheMarkedFilesAndUnpacksArchivesIfAsked() throws Exception {
        write("MrAn/a.txt", "a".getBytes());
        zip("MrAn/lib.zip", new String[]{"lib/x.txt", "x"});
        allFiles();
        multiSelect(new String[]{"a.txt", "lib.zip"});
        press("File compression", Command.SCREEN, 21);
        Form settings = form();
        // The default output is newZip.zip in the folder of the marked files.
        assertEquals(url("MrAn/newZip.zip"), text(settings.get(0)));
        press("Compression", Command.SCREEN, 21);
        waitFor("Spent a total time");
        File zip = new File(work, "newZip.zip");
        assertEquals("a", new String(entry(zip, "a.txt")));
        // By default an archive is packed as a single entry, byte for byte the same as the file.
        assertArrayEquals(read(new File(work, "lib.zip")), entry(zip, "lib.zip"));

        multiSelect(new String[]{"a.txt", "lib.zip"});
        press("File compression", Command.SCREEN, 21);
        settings = form();
        ((ChoiceGroup) settings.get(1)).setSelectedIndex(0, true);
        press("Compression", Command.SCREEN, 21);
        waitFor("Spent a total time");
        // With choice 0 of item 1 ticked, the archive's entries are packed under their own names
        // in place of lib.zip.
        assertEquals("x", new String(entry(zip, "lib/x.txt")));
        assertNull(entry(zip, "lib.zip"));
    }

    @Test
    public void batchProcessingRunsEachFileWithItsProgram() throws Exception {
        gameJar("MrAn/one.zip");
        gameJar("MrAn/two.zip");
        start();
        press(16);
        select("E:/");
        select("MrAn/");
        multiSelect(new String[]{"one.zip", "two.zip"});
        press("Batch processing", Command.SCREEN, 6);
        Form settings = form();
        // The settings form has nine items. Item 6 shows the output URL of two.zip, its name with
        // -out put before the extension.
        assertEquals(9, settings.size());
        assertEquals(url("MrAn/two-out.zip"), text(settings.get(6)));
        // "Unified program model": the program chosen for one file is chosen for all
        ((ChoiceGroup) settings.get(0)).setSelectedIndex(0, true);
        choose((ChoiceGroup) settings.get(3), 2);
        // Once the unified model is ticked, choosing program 2 in item 3 also sets item 7.
        assertEquals(2, ((ChoiceGroup) settings.get(7)).getSelectedIndex());
        press("Confirm", Command.SCREEN, 6);
        Form batch = form();
        // The Program line holds the file count, then one braced value per file, here the same for
        // both files.
        assertEquals("Program: 2{3}{3}", text(batch.get(3)));
        press("Batch processing", Command.BACK, 6);
        waitFor("Output file:" + url("MrAn/two-out.zip"));
        assertEquals("file:///C:/game/", call(entry(new File(work, "one-out.zip"), "GameSample.class"), "savePath"));
        assertEquals("file:///C:/game/", call(entry(new File(work, "two-out.zip"), "GameSample.class"), "savePath"));
    }

    @Test
    public void batchInterfaceRunsWhatIsTypedIn() throws Exception {
        gameJar("MrAn/one.zip");
        gameJar("MrAn/two.zip");
        start();
        press(24);
        Form batch = form();
        // Each line is a label, a count and one braced value per file, in the order of the input
        // files.
        type(batch.get(1), "Input: 2{" + url("MrAn/one.zip") + "}{" + url("MrAn/two.zip") + "}");
        type(batch.get(2), "Output: 2{" + url("MrAn/one-out.zip") + "}{" + url("MrAn/two-out.zip") + "}");
        type(batch.get(3), "Program: 2{1}{3}");
        type(batch.get(4), "Mode: 2{0}{0}");
        press("Batch processing", Command.BACK, 6);
        waitFor("Output file:" + url("MrAn/two-out.zip"));
        // one-out.zip, from program 1, gets the manifest header and keeps E:, while two-out.zip,
        // from program 3, has C:.
        assertEquals("true", headers(new File(work, "one-out.zip")).getValue("Nokia-MIDlet-no-exit"));
        assertEquals("file:///E:/game/", call(entry(new File(work, "one-out.zip"), "GameSample.class"), "savePath"));
        assertEquals("file:///C:/game/", call(entry(new File(work, "two-out.zip"), "GameSample.class"), "savePath"));
    }
}
