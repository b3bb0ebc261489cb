import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.Before;
import org.junit.Rule;
import org.junit.rules.TemporaryFolder;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;
import org.microemu.app.Config;

/**
 * Starts the suite's MIDlets in MicroEmulator, headless, with the phone's memory card E: in a
 * temporary folder, and drives them as a user does: commands by priority, item commands, changed
 * items.
 */
public abstract class MidletCase {

    static final String DELETE = "Xo\u0301a";
    static final String BACK = "Tr\u01a1\u0309 v\u00ea\u0300";

    @Rule
    public TemporaryFolder home = new TemporaryFolder();

    protected MrAnMain midlet;

    /** The MIDlet last started. */
    protected MIDlet started;

    /** The memory card, file:///E:/. */
    protected File card;

    /** The work folder, file:///E:/MrAn/. */
    protected File work;

    /** The JAD that launch reads the suite's properties from. */
    protected File jad = new File("src/main/jad/MrAn.jad");

    static {
        // the emulator keeps its record stores under the user.home it sees first
        File emulatorHome = new File("target/emulator-home");
        System.setProperty("user.home", emulatorHome.getAbsolutePath());
        Config.getConfigPath();
    }

    /**
     * Each test starts as on a new phone: the MIDlet left running by the test before ends without
     * saving, and the record stores and the statics it set are cleared.
     */
    @Before
    public void useNewPhone() throws Exception {
        MIDlet last = MIDletBridge.getCurrentMIDlet();
        if (last != null) {
            last.notifyDestroyed();
        }
        File[] suites = Config.getConfigPath().listFiles();
        for (int i = 0; suites != null && i < suites.length; i++) {
            if (suites[i].getName().startsWith("suite-")) {
                File[] stores = suites[i].listFiles();
                for (int j = 0; j < stores.length; j++) {
                    stores[j].delete();
                }
            }
        }
        String[] statics = {"workPath", "currentFilters"};
        for (int i = 0; i < statics.length; i++) {
            Field field = MrAnMain.class.getDeclaredField(statics[i]);
            field.setAccessible(true);
            field.set(null, null);
        }
        System.setProperty("user.home", home.getRoot().getAbsolutePath());
        card = new File(home.getRoot(), ".microemulator/filesystem/E:");
        card.mkdirs();
        work = new File(card, "MrAn");
    }

    /** Starts a MIDlet of the suite from its JAD and returns it once its first screen shows. */
    protected MIDlet launch(String midletClass) throws Exception {
        Headless.main(new String[]{"--impl", "org.microemu.cldc.file.FileSystem", "--rms", "file",
            "--appclassloader", "system", "--propertiesjad", jad.getAbsolutePath(),
            midletClass});
        started = MIDletBridge.getCurrentMIDlet();
        for (int i = 0; i < 200 && Display.getDisplay(started).getCurrent() == null; i++) {
            Thread.sleep(10);
        }
        return started;
    }

    protected MrAnMain start() throws Exception {
        midlet = (MrAnMain) launch("MrAnMain");
        return midlet;
    }

    /** The screen shown once every queued display change is done. */
    protected Displayable screen() throws Exception {
        Display display = Display.getDisplay(started);
        final CountDownLatch done = new CountDownLatch(1);
        display.callSerially(new Runnable() {
            public void run() {
                done.countDown();
            }
        });
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return display.getCurrent();
    }

    protected Form form() throws Exception {
        return (Form) screen();
    }

    /** A key press: a command on the current screen. */
    protected void press(String label, int type, int priority) throws Exception {
        midlet.commandAction(new Command(label, type, priority), screen());
    }

    protected void press(int priority) throws Exception {
        press("", Command.SCREEN, priority);
    }

    /** An item's command, once the screen that shows the item is up. */
    protected void pressItem(Item item, int priority) throws Exception {
        screen();
        midlet.commandAction(new Command("", Command.SCREEN, priority), item);
    }

    protected void choose(ChoiceGroup choice, int index) throws Exception {
        screen();
        choice.setSelectedIndex(index, true);
        midlet.itemStateChanged(choice);
    }

    protected void type(Item field, String text) {
        ((TextField) field).setString(text);
    }

    protected static String text(Item item) {
        return item instanceof TextField ? ((TextField) item).getString() : ((StringItem) item).getText();
    }

    /** All the texts of a form, one item a line. */
    protected static String texts(Form form) {
        StringBuffer all = new StringBuffer();
        for (int i = 0; i < form.size(); i++) {
            Item item = form.get(i);
            if (item instanceof TextField || item instanceof StringItem) {
                all.append(text(item)).append('\n');
            }
        }
        return all.toString();
    }

    /** Waits for a run in its thread: the texts of the screen once they hold the given text. */
    protected String waitFor(String expected) throws Exception {
        for (int i = 0; i < 1000; i++) {
            String all = texts(form());
            if (all.indexOf(expected) != -1) {
                return all;
            }
            Thread.sleep(20);
        }
        fail("\"" + expected + "\" never showed in:\n" + texts(form()));
        return null;
    }

    /** Picks an entry of the file list by its name, as the select key does. */
    protected void select(String name) throws Exception {
        List list = (List) screen();
        list.setSelectedIndex(indexOf(list, name), true);
        press(1);
    }

    protected static int indexOf(List list, String name) {
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(name)) {
                return i;
            }
        }
        fail(name + " is not listed");
        return -1;
    }

    protected static String[] names(List list) {
        String[] names = new String[list.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = list.getString(i);
        }
        return names;
    }

    /** The URL of a file under the memory card. */
    protected static String url(String path) {
        return "file:///E:/" + path;
    }

    /** Writes a file under the memory card. */
    protected File write(String path, byte[] data) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(data);
        out.close();
        return file;
    }

    /**
     * A MIDlet jar under the memory card: a manifest, the class GameSample, a text resource and a
     * folder with an image.
     */
    protected File gameJar(String path) throws Exception {
        Manifest manifest = new Manifest();
        Attributes main = manifest.getMainAttributes();
        main.put(Attributes.Name.MANIFEST_VERSION, "1.0");
        main.putValue("MIDlet-Name", "Game");
        main.putValue("MIDlet-Vendor", "Someone");
        main.putValue("MIDlet-1", "Game, , GameSample");
        main.putValue("MicroEdition-Profile", "MIDP-2.0");
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        ZipOutputStream out = new JarOutputStream(new FileOutputStream(file), manifest);
        put(out, "GameSample.class", classBytes("GameSample"));
        put(out, "readme.txt", "Hello from the game. Hello again from the game.".getBytes("UTF-8"));
        put(out, "img/logo.png", new byte[]{(byte) 0x89, 'P', 'N', 'G', 1, 2, 3});
        out.close();
        return file;
    }

    /** A zip of the given names and texts under the memory card. */
    protected File zip(String path, String[] namesAndTexts) throws Exception {
        File file = new File(card, path);
        file.getParentFile().mkdirs();
        ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
        for (int i = 0; i < namesAndTexts.length; i += 2) {
            put(out, namesAndTexts[i], namesAndTexts[i + 1].getBytes("UTF-8"));
        }
        out.close();
        return file;
    }

    static void put(ZipOutputStream out, String name, byte[] data) throws Exception {
        out.putNextEntry(new ZipEntry(name));
        out.write(data);
        out.closeEntry();
    }

    static byte[] classBytes(String name) throws Exception {
        return read(MidletCase.class.getResourceAsStream("/" + name + ".class"));
    }

    static byte[] read(InputStream in) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        for (int n; (n = in.read(buf)) > 0; ) {
            bytes.write(buf, 0, n);
        }
        in.close();
        return bytes.toByteArray();
    }

    static byte[] read(File file) throws Exception {
        return read(new FileInputStream(file));
    }

    static String readText(File file) throws Exception {
        return new String(read(file), "UTF-8");
    }

    /** An entry of an archive read back with java.util.zip, or null where there is none. */
    static byte[] entry(File archive, String name) throws Exception {
        ZipFile zip = new ZipFile(archive);
        try {
            ZipEntry entry = zip.getEntry(name);
            return entry == null ? null : read(zip.getInputStream(entry));
        } finally {
            zip.close();
        }
    }

    /** The main headers of a jar's manifest, as java.util.jar reads them. */
    static Attributes headers(File jar) throws Exception {
        JarFile file = new JarFile(jar);
        try {
            return file.getManifest().getMainAttributes();
        } finally {
            file.close();
        }
    }

    /** Loads a class from its bytes, so its constant pool must parse, and calls its method. */
    static Object call(byte[] classBytes, String method) throws Exception {
        Class type = new ClassLoader(null) {
            Class define(byte[] b) {
                return defineClass(null, b, 0, b.length);
            }
        }.define(classBytes);
        return type.getMethod(method).invoke(type.newInstance());
    }
}
