/**
 * Keeps program-wide settings in static fields: input and output paths, a mode number and an
 * option table taken from a descriptor's section values. Prompts are built once at class load as
 * label, digit 1 and braced text, e.g. "Input: 1{Enter the file path}". The four-argument
 * constructor overwrites this shared state, which all instances and toString read.
 */
public final class Settings {

    //Pathes
    public static String inputPath, outputPath;
    public static int mode;

    /**
     * Program descriptor's gettings
     */
    public static String[][] optionTable;

    //option table parameters
    public static String openBrace = "{";
    public static String closeBrace = "}";
    public static String[] labels = {
            /* 0*/ "Input: ",
            /* 1*/ "Output: ",
            /* 2*/ "Program: ",
            /* 3*/ "Mode: ",
    };

    /**
     * Evaluated after labels and the braces during static initialization, so later changes to
     * those fields leave these strings unchanged.
     */
    public static String[] prompts = {
            /* 0 input file path in */
            labels[0] + "1" + openBrace + "Enter the file path" + closeBrace,
            /* 1 output file path in */
            labels[1] + "1" + openBrace + "Output file path " + closeBrace,
            /* 2 chooser program number */
            labels[2] + "1" + openBrace + "Processing program number" + closeBrace,
            /* 3 chooser mode number */
            labels[3] + "1" + openBrace + "Output mode number" + closeBrace,
    };

    public Settings() {
    }

    public Settings(String inPath, String outPath, ProgramDescriptor appDesc, int recMode) {
        inputPath = inPath;
        outputPath = outPath;
        optionTable = appDesc.getSectionValues();
        mode = recMode;
    }

    public final String toString() {
        return inputPath + "\n" + outputPath + "\n" + mode;
    }

}
