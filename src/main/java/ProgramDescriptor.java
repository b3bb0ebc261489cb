/**
 * Splits a descriptor text into nine sections, one for each entry of sectionKeys, and turns each
 * section into an array of values written as a count followed by that many brace-enclosed strings.
 * The two-argument constructor stores the text and splits it at once. The other constructors leave
 * content null, so content must be set before parse, or splitSections fails with a
 * NullPointerException. getSectionValues reads the split sections, so it gives useful results only
 * after splitting.
 */
public final class ProgramDescriptor {

    public String title;
    public String content;
    public static String totalProgramsLabel = "Total number of programs:";
    public static String programNameLabel = "Program name:";
    public static String endLabel = "End of the program";
    public static String noMarker = "|No";
    public static String separator = "|";
    public static String openBrace = "{";
    public static String closeBrace = "}";
    public static String openBracket = "[";
    public static String closeBracket = "]";
    public static String openAngle = "<";
    public static String closeAngle = ">";
    public static String openParen = "(";
    public static String closeParen = ")";

    public static String[] sectionKeys = {
        "Search and seize:",
        "Find:",
        "Replace:",
        "Embed:",
        "Removal:",
        "Located:",
        "Insert:",
        "Post meeting:",
        "Guide:"};

    /**
     * Each sample shows the expected layout of one line: the key, the count, then that many values
     * in braces.
     */
    public static String[] sectionSamples = {
        sectionKeys[0] + "1" + openBrace + "[01][00][32]javax/microedition/lcdui/TextBox" + closeBrace,
        sectionKeys[1] + "1" + openBrace + "javax/microedition/lcdui/TextBox" + closeBrace,
        sectionKeys[2] + "1" + openBrace + "javay/microedition/lcdui/TextBoz" + closeBrace,
        sectionKeys[3] + "1" + openBrace + "javay.zip" + closeBrace,
        sectionKeys[4] + "1" + openBrace + "javay/microedition/lcdui/TextBoz.Class" + closeBrace,
        sectionKeys[5] + "1" + openBrace + "workPath|[13]" + closeBrace,
        sectionKeys[6] + "1" + openBrace + "workPath: file:///E:/MrAn/" + closeBrace,
        sectionKeys[7] + "1" + openBrace + "MIDlet-2: RMSBackup,,RMSBackup" + closeBrace,
        sectionKeys[8] + "1" + openBrace + "Nokia-MIDlet-no-exit: true" + closeBrace };
    /**
     * Indexed in step with sectionKeys, and an entry stays null when its key is absent.
     */
    public String[] sections = new String[9];
    public boolean parsed = false;

	public ProgramDescriptor() {
	}

    /**
     * Only this constructor sets parsed; parse() splits again but leaves the flag unchanged.
     */
    public ProgramDescriptor(final String fileName, final String content) {
        this.title = fileName;
        this.content = content;
        splitSections(this);
        this.parsed = true;
    }

    public ProgramDescriptor(String param) {
        this.title = param;
    }

    public final void parse() {
        splitSections(this);
    }

    /**
     * Only the first occurrence of each key is used, and the section runs up to the next newline.
     * For example, "Find:1{abc}\n" stores "Find:1{abc}" at index 1, while a key on the last line
     * with no newline after it gives null.
     */
    public static void splitSections(final ProgramDescriptor dest) {
        int index, end;
        for (int i = 0; i < 9; i++) {
            index = dest.content.indexOf(sectionKeys[i]);
            end = dest.content.indexOf("\n", index);
            if (end > index && index >= 0) {
                dest.sections[i] = dest.content.substring(index, end).trim();
                System.out.println("fla.fs" + dest.sections[i]);
            } else {
                dest.sections[i] = null;
            }
        }
    }

    /**
     * Returns an array indexed like sectionKeys, holding null where a section is absent or fails
     * to parse.
     */
    public final String[][] getSectionValues() {
        final String[][] sectionsValues = new String[9][];
        System.out.println("Get started");
        for (int i = 0; i < 9; i++) {
            sectionsValues[i] = (sections[i] == null)
                    ? null
                    : extractValues(sections[i], sectionKeys[i]);
        }
        return sectionsValues;
    }

    /**
     * Example: for "Find:2{a}{b}" and "Find:", the key is at 0 and the first brace at 6, so the
     * count is parsed from "2". The values found are "a" (between 6 and 8) and "b" (between 9 and
     * 11).
     */
    public static String[] extractValues(final String str, final String title) {
        String[] values = null;
        int index, number, i = 0, pos, end;
        index = str.indexOf(title);
        pos = str.indexOf(openBrace);
        // A section with no opening brace after its key returns null without trying to parse a
        // count.
        if (pos > index + 1 && index >= 0) {
            try {
                // Any failure drops the whole section to null: a non-numeric, negative or zero
                // count, a missing closing brace, or fewer opening braces than the count.
                values = new String[number = Integer.parseInt(str.substring(index + title.length(), pos).trim())];
                pos--;
                do {
                    index = str.indexOf(openBrace, pos);
                    if (index < 0) {
                        throw new Exception();
                    }
                    // Each value ends at the first closing brace after its opening one, so a value
                    // cannot itself contain a closing brace.
                    end = str.indexOf(closeBrace, index);
                    values[i++] = str.substring(index + 1, end);
                    System.out.println(str + ":" + values[i - 1]);
                    pos = end;
                } while (i < number);
            } catch (Exception e) {
                System.out.println("Error1");
                values = null;
            }
        }
        return values;
    }
}
