/*
 * Each test writes a game jar or zip under the card and starts MrAnMain. It fills in the main
 * form's input, output-mode choice and output. Then it either picks a built-in program and presses
 * command 13, or types section lines into the nine fields of the management form and presses item
 * command 13. Most tests wait for the run's summary text on the form. They then read the output
 * back with java.util.zip and java.util.jar, and load the patched class to call savePath.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.util.jar.Attributes;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * What a program run does to a game jar: each rule section, the output modes, the pause.
 */
public class ProgramRunTest extends MidletCase {

    /**
     * Set by mainForm and read by patchedSavePath and manifest, so it always names the output of
     * the latest run in the test.
     */
    private File out;

    /** Starts the suite and sets the input, the output mode and then the output. */
    private Form mainForm(String input, int mode, String output) throws Exception {
        start();
        Form main = form();
        // On the main form, item 0 is the input URL, item 1 the output URL and item 2 the output
        // mode.
        type(main.get(0), url(input));
        choose((ChoiceGroup) main.get(2), mode);
        type(main.get(1), url(output));
        // The same path relative to the card folder, so the output can be read back straight from
        // disk.
        out = new File(card, output);
        return main;
    }

    /**
     * Runs the rules given as section lines: typed into the custom program's fields in management,
     * the other fields emptied, then "Deal with this".
     */
    private String runRules(String input, int mode, String output, String[] lines) throws Exception {
        startRules(input, mode, output, lines);
        // waitFor gives up after 1000 polls of 20 ms, about 20 seconds.
        return waitFor("Spent a total time");
    }

    private void startRules(String input, int mode, String output, String[] lines) throws Exception {
        mainForm(input, mode, output);
        // Command 17 opens the management form; its items 1 to 9 line up with
        // ProgramDescriptor.sectionKeys in order.
        press(17);
        Form management = form();
        for (int i = 0; i < 9; i++) {
            TextField field = (TextField) management.get(i + 1);
            if (field.getConstraints() == TextField.UNEDITABLE) {
                // A field that cannot be edited gets item command 30 first, as a user would press
                // it before typing.
                pressItem(field, 30);
            }
            // Each field is emptied first, so a section with no line given is blank instead of
            // keeping earlier text. If several lines start with the same key, the last one wins.
            field.setString("");
            for (int j = 0; j < lines.length; j++) {
                if (lines[j].startsWith(ProgramDescriptor.sectionKeys[i])) {
                    field.setString(lines[j]);
                }
            }
        }
        // Item command 13 is "Deal with this". The run is not awaited here, so a caller can wait
        // for text other than the summary.
        pressItem(management.get(1), 13);
    }

    private String runRules(String[] lines) throws Exception {
        // The input jar is rewritten on each call, so repeated runs in one test all start from the
        // same game.jar.
        gameJar("MrAn/game.jar");
        return runRules("MrAn/game.jar", 0, "MrAn/game-out.jar", lines);
    }

    private Object patchedSavePath() throws Exception {
        // Defining the patched class makes its constant pool parse, so a rebuilt pool that is
        // broken fails here.
        return call(entry(out, "GameSample.class"), "savePath");
    }

    private String manifest() throws Exception {
        // The manifest's raw text, line breaks included, unlike the parsed headers().
        return new String(entry(out, "META-INF/MANIFEST.MF"), "UTF-8");
    }

    @Test
    public void findAndReplacePatchesTheSeizedClass() throws Exception {
        gameJar("MrAn/game.jar");
        mainForm("MrAn/game.jar", 0, "MrAn/game-out.jar");
        choose((ChoiceGroup) form().get(3), 3);
        press("Start processing", Command.EXIT, 13);
        String shown = waitFor("Spent a total time");
        assertEquals("file:///C:/game/", patchedSavePath());
        assertTrue(shown.indexOf("Changes are complete:GameSample.class") != -1);
        assertArrayEquals(entry(new File(card, "MrAn/game.jar"), "readme.txt"), entry(out, "readme.txt"));
    }

    @Test
    public void replaceOfOtherLengthRebuildsTheConstantPool() throws Exception {
        // E:/ has 3 characters and Memory card/ has 12, so the constant grows by 9 characters and
        // the class must still load.
        runRules(new String[]{"Find:1{E:/}", "Replace:1{Memory card/}"});
        assertEquals("file:///Memory card/game/", patchedSavePath());
        // |No: only a constant of exactly that text
        runRules(new String[]{"Find:1{file:///E:/|No}", "Replace:1{x}"});
        assertEquals("file:///E:/game/", patchedSavePath());
        runRules(new String[]{"Find:1{file:///E:/game/|No}", "Replace:1{saves}"});
        assertEquals("saves", patchedSavePath());
    }

    @Test
    public void searchAndSeizeChoosesTheClassesToPatch() throws Exception {
        String[][] seizes = {
            {"(GameSample.class)", "file:///C:/game/"},
            {"[01][00][16]file:///E:/", "file:///C:/game/"},
            {"[01][00][17]file:///E:/", "file:///E:/game/"},
            {"nowhere", "file:///E:/game/"},
            {"file:///E:/}{nowhere|No", "file:///E:/game/"},
            {"nowhere|No}{game/|No", "file:///C:/game/"}};
        for (int i = 0; i < seizes.length; i++) {
            // A value holding a closing brace is really two values, so the count is 2 and the line
            // becomes Search and seize:2{...}{...}.
            int count = seizes[i][0].indexOf('}') == -1 ? 1 : 2;
            runRules(new String[]{"Search and seize:" + count + "{" + seizes[i][0] + "}",
                "Find:1{file:///E:/}", "Replace:1{file:///C:/}"});
            // The seize text is the failure message, so the failing case is named.
            assertEquals(seizes[i][0], seizes[i][1], patchedSavePath());
        }
    }

    @Test
    public void embedWritesFilesFoldersAndArchivesAndTheirNamesWin() throws Exception {
        write("MrAn/extra.txt", "extra".getBytes());
        write("MrAn/assets/a.txt", "a".getBytes());
        write("MrAn/assets/sub/b.txt", "b".getBytes());
        write("MrAn/pack/p.txt", "p".getBytes());
        zip("MrAn/lib.zip", new String[]{"lib/x.txt", "x"});
        write("MrAn/new/readme.txt", "new readme".getBytes());
        // There are five values: a single file, a folder whose contents go to the root, a folder
        // kept under its name by |No, a zip whose entries are copied, and a nested file placed at
        // the root as readme.txt.
        runRules(new String[]{"Embed:5{extra.txt|No}{assets/}{pack/|No}{lib.zip}{new/readme.txt|No}"});
        assertEquals("extra", new String(entry(out, "extra.txt")));
        assertEquals("a", new String(entry(out, "a.txt")));
        assertEquals("b", new String(entry(out, "sub/b.txt")));
        assertEquals("p", new String(entry(out, "pack/p.txt")));
        assertEquals("x", new String(entry(out, "lib/x.txt")));
        // The embedded readme.txt replaces the game's own entry of the same name.
        assertEquals("new readme", new String(entry(out, "readme.txt")));
        assertNotNull(entry(out, "GameSample.class"));
        assertTrue(manifest().indexOf("MIDlet-Name: Game") != -1);
    }

    @Test
    public void removalLeavesOutEntriesAndFolders() throws Exception {
        String shown = runRules(new String[]{"Removal:2{readme.txt}{img/}"});
        assertNull(entry(out, "readme.txt"));
        assertNull(entry(out, "img/logo.png"));
        assertNotNull(entry(out, "GameSample.class"));
        // The report lists each entry left out, here the folder's logo.
        assertTrue(shown.indexOf("Exclude filesimg/logo.png") != -1);
    }

    @Test
    public void manifestRulesAndGuideWriteTheManifestAndAJad() throws Exception {
        // Located finds the text from MIDlet-Vendor: up to CR LF, and Insert puts a new vendor
        // line in its place. Post meeting adds a header to the manifest, and Guide adds one to the
        // JAD only.
        runRules(new String[]{"Located:1{MIDlet-Vendor:|[13][10]}", "Insert:1{MIDlet-Vendor: Me}",
            "Post meeting:1{Extra: 1}", "Guide:1{Jad-Only: 2}"});
        Attributes headers = headers(out);
        assertEquals("Me", headers.getValue("MIDlet-Vendor"));
        assertEquals("1", headers.getValue("Extra"));
        // Only Extra is added; the vendor header is replaced, not doubled.
        assertEquals(headers(new File(work, "game.jar")).size() + 1, headers.size());
        assertEquals(-1, manifest().indexOf("Jad-Only"));
        // The JAD is written beside the output jar, under its name with .jad.
        String jad = readText(new File(work, "game-out.jad"));
        assertTrue(jad.indexOf("MIDlet-Vendor: Me") != -1);
        // After the manifest headers, the JAD has the Guide header, then the jar size, which must
        // equal the output file's length, then the URL.
        assertTrue(jad.indexOf("Extra: 1\nJad-Only: 2\nMIDlet-Jar-Size: " + out.length()
            + "\nMIDlet-Jar-URL: game-out_jar") != -1);
    }

    @Test
    public void locatedWithoutSeparatorReplacesItsTextAndCodesGiveLineBreaks() throws Exception {
        // Without a separator, the located text itself is replaced. [13][10] stands for CR LF, as
        // the next check shows.
        runRules(new String[]{"Located:2{Someone}{MIDlet-Name: Game[13][10]}",
            "Insert:2{Other}{MIDlet-Name: Renamed[13][10]}"});
        assertTrue(manifest().indexOf("MIDlet-Name: Renamed\r\nMIDlet-Vendor: Other\r\n") != -1);
        // When the located text is absent, the report shows the failure and the manifest keeps its
        // vendor.
        String shown = runRules(new String[]{"Located:1{Nobody}", "Insert:1{Other}"});
        assertTrue(shown.indexOf("MFreplace the failed") != -1);
        assertTrue(manifest().indexOf("MIDlet-Vendor: Someone") != -1);
    }

    @Test
    public void extractWritesTheChosenEntriesOrAllOfThemToAFolder() throws Exception {
        gameJar("MrAn/game.jar");
        // files there already are written over, not added to
        write("MrAn/files/img/logo.png", "an older and longer logo".getBytes());
        // This file is longer than the game's readme, so leftover bytes would break the equality
        // checks below.
        write("MrAn/all/readme.txt", "an older and longer readme, longer than the game's own".getBytes());
        // Mode 4 with a folder output: the <.png> seize picks entries by their ending and writes
        // them under the folder, with their paths kept.
        runRules("MrAn/game.jar", 4, "MrAn/files/", new String[]{"Search and seize:1{<.png>}"});
        assertArrayEquals(entry(new File(work, "game.jar"), "img/logo.png"), read(new File(work, "files/img/logo.png")));
        // readme.txt was not seized, so it is not written.
        assertFalse(new File(work, "files/readme.txt").exists());

        // With <.*> every entry is written, and mode 0 extracts as well when the output ends with
        // a slash.
        String shown = runRules("MrAn/game.jar", 0, "MrAn/all/", new String[]{"Search and seize:1{<.*>}"});
        assertTrue(shown.indexOf("Have been extracted to:\nFolder" + url("MrAn/all/")) != -1);
        assertArrayEquals(entry(new File(work, "game.jar"), "readme.txt"), read(new File(work, "all/readme.txt")));
        // The class is copied out unpatched.
        assertArrayEquals(classBytes("GameSample"), read(new File(work, "all/GameSample.class")));

        // other rules than Search and seize: the archive goes to the folder's name with the suffix
        shown = runRules("MrAn/game.jar", 4, "MrAn/files2/", new String[]{"Removal:1{readme.txt}"});
        // files2/ becomes files2.jar.
        assertTrue(shown.indexOf("Output file:" + url("MrAn/files2.jar")) != -1);
        assertNull(entry(new File(work, "files2.jar"), "readme.txt"));
        assertNotNull(entry(new File(work, "files2.jar"), "GameSample.class"));
    }

    @Test
    public void extractAllRefusesEntriesOutsideItsFolder() throws Exception {
        // Two names point outside the folder, one through .. and one as an absolute path.
        zip("MrAn/bad.zip", new String[]{"ok.txt", "ok", "../evil.txt", "evil", "/abs.txt", "abs"});
        String shown = runRules("MrAn/bad.zip", 0, "MrAn/bad/", new String[]{"Search and seize:1{<.*>}"});
        assertEquals("ok", readText(new File(work, "bad/ok.txt")));
        // Each such entry is reported and skipped, while the safe entry is still written.
        assertTrue(shown.indexOf("Creation failed: ../evil.txt") != -1);
        assertTrue(shown.indexOf("Creation failed: /abs.txt") != -1);
        assertFalse(new File(work, "evil.txt").exists());
    }

    @Test
    public void packingWritesOnlyTheEmbeddedFiles() throws Exception {
        write("MrAn/extra.txt", "extra".getBytes());
        gameJar("MrAn/game.jar");
        // Mode 3 packs: the output holds only the embedded file, none of the game's entries.
        runRules("MrAn/game.jar", 3, "MrAn/packed.zip", new String[]{"Embed:1{extra.txt|No}"});
        java.util.zip.ZipFile packed = new java.util.zip.ZipFile(out);
        assertEquals(1, packed.size());
        packed.close();
        assertEquals("extra", new String(entry(out, "extra.txt")));

        // an input that can't be read makes an embed-only run pack
        String shown = runRules("MrAn/missing.jar", 0, "MrAn/packed2.zip", new String[]{"Embed:1{extra.txt|No}"});
        // out now names packed2.zip.
        assertTrue(shown.indexOf("Output file:" + url("MrAn/packed2.zip")) != -1);
        assertEquals("extra", new String(entry(out, "extra.txt")));
    }

    @Test
    public void inputThatIsNoArchiveIsReported() throws Exception {
        write("MrAn/notes.jar", "These are notes, not an archive at all.".getBytes());
        // This run never reaches the summary, so it is started without waiting for it.
        startRules("MrAn/notes.jar", 0, "MrAn/notes-out.jar", new String[]{"Removal:1{a}"});
        waitFor("Decompression failure: " + url("MrAn/notes.jar"));
    }

    @Test
    public void pauseStopsTheRunAtTheNextEntry() throws Exception {
        gameJar("MrAn/game.jar");
        Form main = mainForm("MrAn/game.jar", 0, "MrAn/game-out.jar");
        choose((ChoiceGroup) main.get(3), 3);
        // Commands 24 then 46 on the main form set the pause that the run's final text shows.
        press(24);
        press(46);
        // back to the main form through the file list, which keeps the pause
        press(16);
        press(BACK, Command.BACK, 2);
        press("Start processing", Command.EXIT, 13);
        // The run ends with this text at the next entry instead of reaching the summary.
        waitFor("Stop processing the request, stop running!");
    }
}
