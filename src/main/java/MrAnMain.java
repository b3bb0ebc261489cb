/*
 * Rewrites JAR and ZIP archives on the device file system by applying "programs", which are rule
 * sets of nine sections: search, find, replace, embed, remove, manifest locate, manifest insert,
 * manifest append and JAD lines. All programs are kept as one UTF-8 text in programBytes. That
 * text moves between the record store, a .kni file in the working path and the programs array;
 * loadProgram parses it and serializePrograms rebuilds it. Both commandAction methods dispatch on
 * command priority across the main, management, save and file-list screens, and they start
 * separate thread objects that end up in processFile, which does the archive work. A pause flag
 * shared with processFile stops a run between entries.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Gauge;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemCommandListener;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class MrAnMain extends MIDlet implements Runnable, CommandListener, ItemCommandListener, ItemStateListener {

    /**
     * Start of the info text, which is item 4 of the main form; handlers append either a prompt or
     * a reminder about the embed section to it and re-append the result there.
     */
    private String introText = 
            "# a Powerful Management Platform \n\n# Prayer is the Best Medicine\n\n# The Lord is my Shepherd \n\n" +
            "# The basic syntax and data interfaces completed \n\n";

    /**
     * Added after introText only while the main program choice is on its first entry.
     */
    private String creditsText =
	    "# a BIG credit to the original Author.\n"+
	    "Modified by\n" +
            "#. ModderOne | ModTeam | ModderTwo | \n\n GODBLESS!";

    /**
     * Filled the first time the item command with priority 16 runs, then reused for every later
     * display.
     */
    private String helpText = null;
    /**
     * Suffix of single-program files. The read form lists the work path plus "*" plus this suffix,
     * and the plug-in save writes its embed list to a file ending in it.
     */
    private String iniSuffix = "-MrAn.ini";
    /**
     * A save path ending in this suffix makes the save command (priority 25) build a plug-in
     * instead of writing program text.
     */
    private String kipSuffix = ".kip";

    /**
     * Manifest text left by the last replaceManifest call; writeJadFile starts the JAD from it, so
     * it only matches the output when a manifest was rewritten earlier in the same processFile
     * run.
     */
    private String manifestText = null;
    private String kniFileName = "MrAn.kni";
    
    private String infoText;
    /**
     * UTF-8 text of all stored programs in the layout serializePrograms writes. It comes from
     * record 2 of the store, from the .kni file or from the bundled default; loadProgram parses
     * bytes already held and reads the file only when none are held.
     */
    private byte[] programBytes;
    
    /**
     * Last archive chosen in the browser; a change of output mode falls back to it when the input
     * field holds no file URL.
     */
    private String lastInputPath;
    
    /**
     * Input archive path, shown in the input field at start and kept as record 3 of the store.
     */
    private String mrAnPath = null;

    /**
     * The handlers tell the open picker apart by comparing currentFilters with these arrays using
     * ==, so each array stands for one picker and must not be replaced by an equal copy.
     */
    private final static String[] kniFilters = {".kni",".txt" };
    private final static String[] iniFilters = {".ini",".txt" };

    /**
     * Suffixes matched when picking an input archive and by hasArchiveSuffix; listDirectory adds a
     * file at its first matching suffix, so a name is listed once.
     */
    private final static String[] archiveSuffixes = { "_jar", "_jar", ".zip", ".lib", ".kib" };
    private final static String[] wildcardFilter = {"*"}; 
    private final static String[] anyFilter ={"*.*"};
    
    /**
     * Numbering patterns offered by batch rename, where the star marks the place of the number;
     * the renameIndex application property replaces them when it yields any values.
     */
    private String[] renameSchemes={"(*)","[*]","-*","_*"}; 
	


    /**
     * Items by index: 0 input path, 1 output path, 2 output mode, 3 program choice, 4 info text.
     * Several handlers delete and re-append index 4 and depend on this order.
     */
    private Form mainForm;
    /**
     * Holds either the embed-settings form opened by picking a file with anyFilter or the
     * program-read form; items 1 and 2 of the read form receive the paths picked with iniFilters
     * and kniFilters.
     */
    private Form embedSetForm;
    
    private Form renameForm;
    
    /**
     * Item 0 is a note and items 1 to 4 hold the enter-path, output-path, program-number and mode
     * strings that the batch run parses back.
     */
    private Form batchForm;
    /**
     * Non-null only while the per-file batch settings are shown; while it is set, itemStateChanged
     * sends every item event to the batch logic, so Confirm and the cancel command set it back to
     * null.
     */
    private Form batchSettingsForm;
    
    /**
     * File browser: an IMPLICIT list normally, replaced by a MULTIPLE list in multi-select mode.
     * The entry "..<" leads up and names ending in "/" are folders.
     */
    private List mainList;    
    /**
     * Program choice on the main form: index 0 is the custom entry and index n stands for
     * programs[n], the same order as programChoice; it is rebuilt from programs when management is
     * left.
     */
    private ChoiceGroup customProgramChoice;

    /**
     * Start offsets of matches found by replaceAllMatches; one array serves every call and is
     * replaced by one twice as long when it fills, so it only grows.
     */
    private static int[] matchPositions = new int[1024 * 16];
    /**
     * Set before each batch item; the batch loop waits until setProcessing(false) or
     * showStopScreen clears it. While set, Start shows the progress form instead of starting
     * another run.
     */
    private boolean processing = false;
    /**
     * True once the working path holds, or was given, the program file; the exit commands write
     * the record store only when it is true.
     */
    private boolean workPathSet = false;
    private boolean confirmDelete = true;
 
    /**
     * Set by the pause command (priority 46); processFile tests it before each file or entry and
     * shows the stop screen. The Back command with priority 12 and clearCancel reset it.
     */
    private boolean cancelRequested=false;
    
    private static String workPath;

    private Image folderIcon;
    private Image fileIcon;
    
    //RMS
    private boolean rmsFresh=true;
    
    

    private FileConnection currentDir;

    /**
     * Holds whichever of the save form and the merge form was opened last; handlers read its items
     * by index, so each command must come from the matching form.
     */
    private Form saveForm=null;
    private Form progressForm;         
    private Form managementForm;
    /**
     * Program choice of the management form, always that form's item 0: index 0 is the custom
     * program and index n is programs[n].
     */
    private ChoiceGroup programChoice, outputModeChoice;    
    private TextField inputPathField, outputPathField;

    /**
     * Editors for the nine sections, shown as items 1 to 9 of the management form; an entry is
     * null where the shown program has no such section.
     */
    private CommandTextField[] programFields=new CommandTextField[9];    
   

    /**
     * Values per section of the program being run; replaceManifest and writeJadFile read sections
     * 5 to 8 from it.
     */
    private String[][] currentRules;
    /**
     * Index 0 is the custom program and 1 to programCount are stored programs; loadProgramChoices
     * stops at the first null entry or null title after them.
     */
    private ProgramDescriptor[] programs;    
    private ProgramDescriptor customProgram, editedProgram;
    private int programCount = 0;
    private Gauge progressGauge;
 
      
    
    /**
     * Which browse opened mainList: 0 input archive, 1 embed file, 2 sub-program file, 3 program
     * file, 5 document. In multi-select mode, 0 adds a batch-processing command and 1 a
     * volume-embed command.
     */
    private int listMode = 0;
    private static String[] currentFilters;

    /**
     * Filled by collectFiles and collectFolders from foundCount onward; callers reset both before
     * each walk and read up to the first null.
     */
    private String[] foundPaths = new String[9990];
    private int foundCount = 0;
    /**
     * Builds the rewritten class file in patchClassBytes and is reset after each rebuild, so one
     * rebuild at a time may use it.
     */
    private static final ByteArrayOutputStream patchBuffer = new ByteArrayOutputStream();
    

    /**
     * Clipboard text for the copy (32) and paste (33) field commands.
     */
    private String insertText = "";

  
    
    public MrAnMain() {
        // The list must exist before any code lists a directory into it.
        createMainList();
        
         // When the bundled icons cannot be loaded, plain coloured squares are drawn in their
         // place.
         try {
            folderIcon = Image.createImage("/folder.png");
            fileIcon = Image.createImage("/file.png");
        } catch (Exception e) {
            folderIcon = Image.createImage(16, 16);
            Graphics g = folderIcon.getGraphics();            
            g.setColor(0xAAAA22);
            g.fillRect(4, 4, 16, 16);
            fileIcon = Image.createImage(16, 16);
            g = fileIcon.getGraphics();
            g.setColor(0x3300);
            g.fillRect(4, 4, 16, 16);
        }
         /*persistRecords(false) loads the RMS data into the program;
         on exit the stored data is written back*/
        persistRecords(false);   
            try {               
                System.out.println("Working path" + workPath );
                //Fall back to the JAD properties when RMS has no usable values
                if (workPath == null || !workPath.startsWith("file://") || !workPath.endsWith("/")) {
                    workPath = getAppProperty("workPath");
                }
                
                if (workPath == null || !workPath.startsWith("file://")) {
                    workPath = "file:///E:/MrAn/";
                }
                
                System.out.println("Working path 2" + workPath );
                
                // The input archive path falls back the same way: stored value, then the MrAnPath
                // property, then a fixed path.
                if (mrAnPath == null || !mrAnPath.startsWith("file://") ){
                    mrAnPath = getAppProperty("MrAnPath");
                }
                
                 if (mrAnPath == null || !mrAnPath.startsWith("file://") ){
                    mrAnPath = "file:///E:/MrAn/NewScreen_jar";
                }
                
                // extractValues reads the rename patterns from the property text; an empty or
                // missing result brings back the four built-in patterns.
                renameSchemes = ProgramDescriptor.extractValues(getAppProperty("renameIndex"), 
                      "Serial number:");
                
                if(renameSchemes==null || renameSchemes.length==0){
                    renameSchemes = new String[]{"(*)","[*]","-*","_*"};
                }
               
            } //If you can not successfully read
            catch (Exception jadErr) {
                String jadErrMsg = "Reading MF / JAD error, some parameters can not read! ";
                String tip = "Error";
                Alert jadAlert = new Alert(tip, 
                        tip + "\uff1a\n" + jadErrMsg, null, AlertType.INFO);
                jadAlert.setCommandListener(this);
                jadAlert.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));
                Display.getDisplay(this).setCurrent(jadAlert);
            }

         try{
            //Only opened to see whether the file system is supported
            Connector.open("file:///x/x.x");
        }
        catch(Exception cEx){
        }
            
        // Create the main form to display
        mainForm = new Form("MrAn MOD ");
        // The input field starts with mrAnPath, which the record store may have restored from the
        // last session.
        inputPathField = new TextField("", mrAnPath, 1024, TextField.ANY);
        System.out.println(2+mrAnPath);
             /*Input path; the output path defaults to the input path with -out before the suffix*/
        mainForm.append(inputPathField);        
        inputPathField.setItemCommandListener(this);
        outputPathField = new TextField("", "file:///E:/MrAn/NewScreen_jar", 1024, TextField.ANY);

        try {
            String tmpAutoOutPath = parentDir(inputPathField.getString())
                    + baseName(inputPathField.getString()) + "-out"
                    + fileExtension(inputPathField.getString());
            outputPathField = new TextField("", tmpAutoOutPath, 1024, TextField.ANY);
        } catch (Exception e) {
        }
        mainForm.append(outputPathField);
        // The selected index is passed to processFile as the mode: 3 packs only the embedded
        // files, 4 extracts, and 0 to 2 differ only in how the output path is filled in.
        outputModeChoice = new ChoiceGroup("Output", Choice.POPUP,
                new String[]{"Custom output", "Diameter placed in work ", "Automatic naming", "Packing mode","Extract's"},
                null);
        mainForm.append(outputModeChoice);
        // This Start command has type EXIT and priority 13; commandAction uses the type to tell it
        // from the SCREEN-typed Start on the management program choice.
        mainForm.addCommand(new Command("Start processing", Command.EXIT, 13));
        
        mainForm.addCommand(new Command("Tri\u0300nh duy\u00ea\u0323t", Command.SCREEN, 16));
        mainForm.addCommand(new Command("Ca\u0300i \u0111\u0103\u0323t ", Command.SCREEN, 17));
        mainForm.addCommand(new Command("View Result", Command.SCREEN, 18));
        mainForm.addCommand(new Command("Set Document", Command.SCREEN, 23));
        mainForm.addCommand(new Command("Batch Interface", Command.SCREEN, 24));
        
        // Priority 3 is the exit command in both handlers; it writes the record store before
        // quitting when workPathSet is true.
        mainForm.addCommand(new Command("Thoa\u0301t", Command.STOP, 3));
        mainForm.setCommandListener(this);
        mainForm.setItemStateListener(this);
        //============================================================  
        //Create the program's management form
        managementForm=new Form("Management ");        
        
        // Priority 14 leaves management and rebuilds the main form from the current programs.
        managementForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.EXIT, 14));        
        managementForm.setCommandListener(this);
        managementForm.setItemStateListener(this);
        // Empty descriptors so that indexing works before a program file is parsed; loadProgram
        // replaces the whole array.
        programs = new ProgramDescriptor[999];
            for (int i = 0; i < programs.length; i++) {
                programs[i] = new ProgramDescriptor();
            }
            //The custom program is built from the section samples
            StringBuffer customContentBuf = new StringBuffer();
            // The custom program is made from the nine section samples, so every section exists in
            // it.
            for (int i = 0; i < 9; i++) {
                customContentBuf.append(ProgramDescriptor.sectionSamples[i]).append("\n");
            }
            customProgram = new ProgramDescriptor("Custom program", customContentBuf.toString());
            customProgram.parse();
            programChoice = new ChoiceGroup("Ch\u01b0\u01a1ng tri\u0300nh", Choice.POPUP, new String[]{customProgram.title}, null);
            showProgramFields(customProgram);
            // Item commands on the program choice are handled by the item commandAction: 13 start,
            // 16 syntax help, 21 save, 22 read, 24 merge, 25 delete.
            programChoice.addCommand(new Command("Start processing", Command.SCREEN, 13));
            programChoice.addCommand(new Command("Description ", Command.SCREEN, 16));
            programChoice.addCommand(new Command("L\u01b0u ch\u01b0\u01a1ng tri\u0300nh", Command.SCREEN, 21));
            programChoice.addCommand(new Command("\u0110ang \u0111o\u0323c ch\u01b0\u01a1ng tri\u0300nh ", Command.SCREEN, 22));
             programChoice.addCommand(new Command("Merger", Command.SCREEN, 24));
            programChoice.addCommand(new Command("Xo\u0301a ch\u01b0\u01a1ng tri\u0300nh", Command.SCREEN, 25));
            programChoice.setItemCommandListener(this);
            Display.getDisplay(this).setCurrent(mainForm);
        
        //========Load the program file from the working path=====================
           String tmpkniPath = workPath + kniFileName;
           System.out.println(tmpkniPath+"url");
           // When the program file exists it is parsed; bytes from the record store take
           // precedence, because loadProgram reads the file only when programBytes is empty. A
           // parse failure writes the bundled default over the file. A missing file makes the path
           // be created first.
           FileConnection fp = null;
                    try {
                        fp = (FileConnection) Connector.open(tmpkniPath);
                    } catch (Exception e) {
                    }
               if (fp.exists()) {
                        if (loadProgram(tmpkniPath, true)) {
                            loadProgramChoices();
                           
                        } else {
                            //Error reading, rewrite the default
                            writeDefaultProgram(tmpkniPath);                            
                            loadProgramChoices();
                        }
                    } else {                        
                        // If the path cannot be created, a form asks for another one and
                        // construction stops here; the main form then lacks its program choice
                        // until command 44 finishes the setup.
                        if (confirmWorkPath(tmpkniPath) == false) {                           
                            return;
                        }
                        // writeDefaultProgram also fills programBytes from the bundled resource,
                        // so the loadProgram call that follows parses those bytes without reading
                        // the file back.
                        writeDefaultProgram(tmpkniPath);
                        loadProgram(tmpkniPath, true);
                        loadProgramChoices();
                    } try {
                        fp.close();
                    } catch (Exception eC) {
                    }            
            // From here on, exit writes the record store.
            workPathSet = true;
             //This is the program displayed in the main interface.
            customProgramChoice = new ChoiceGroup("Ch\u01b0\u01a1ng tri\u0300nh", Choice.POPUP, new String[]{"Tu\u0300y chi\u0309nh"}, null);
                    // Entries 1 to programCount follow the custom entry in the same order as
                    // programChoice, so one index selects the same program in both.
                    for (int i = 1; i <= programCount; i++) {
                        customProgramChoice.append(programs[i].title, null);
                    }
                    mainForm.append(customProgramChoice);

            infoText = introText + creditsText;
            mainForm.append(infoText);
            // Focus goes to the program choice, item 3 of the main form.
            Display.getDisplay(this).setCurrentItem(mainForm.get(3));
    }

    /**
     * Lists the current folder again, or the roots when currentDir is null, with the active
     * filters, and tries to keep the highlighted index; an index past the end of the new list is
     * ignored.
     */
    private void refreshList() {
        int index = mainList.getSelectedIndex();
        listDirectory((currentDir == null) ? null : currentDir.getPath() + currentDir.getName(), currentFilters);
        try {
            mainList.setSelectedIndex(index, true);
        } catch (Exception e) {
        }
        Display.getDisplay(this).setCurrent(mainList);
    }

    /**
     * Shown when processFile sees the pause flag; clearing processing here also ends the batch
     * loop's wait for the current item.
     */
    private void showStopScreen(){
        progressForm=new Form("Ta\u0323m d\u01b0\u0300ng");
        progressForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));
        progressForm.append("Stop processing the request, stop running!");
        progressForm.setCommandListener(this);
        processing=false;
        Display.getDisplay(this).setCurrent(progressForm);
    }
    /**
     * Built once and reused. The four text fields start with Settings.prompts and are overwritten
     * by the batch-settings Confirm. The first command has type BACK but priority 6, so
     * commandAction handles it in the batch branch by its label.
     */
    private void createBatchForm() {
        batchForm = new Form("Batch processing");
        batchForm.addCommand(new Command("Batch processing", Command.BACK, 6));
        batchForm.addCommand(new Command("Tri\u0300nh duy\u00ea\u0323t", Command.SCREEN, 16));
        batchForm.addCommand(new Command("Ta\u0323m d\u01b0\u0300ng", Command.SCREEN, 46));
        batchForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300 m\u0103\u0323c \u0111i\u0323nh", Command.STOP, 12));
        batchForm.append("Originally wanted the entire multi-threaded, but too many bug [stare]");
        for (int i = 0; i < 4; i++) {
            batchForm.append(new TextField("", Settings.prompts[i], 4096, TextField.ANY));
        }
        batchForm.setCommandListener(this);
    }

    /**
     * Priority 1 is both a command and the list's select command, so choosing an entry runs case
     * 1; priority 5 switches the list to multi-select mode and 7 and 8 rename and delete.
     */
    private void createMainList() {        
        mainList = new List("Mod by ModMaker", List.IMPLICIT);
        Command cmdSelect = new Command("Cho\u0323n", Command.SCREEN, 1);
        mainList.addCommand(cmdSelect);
        mainList.setSelectCommand(cmdSelect);
        mainList.addCommand(new Command("Refresh", Command.SCREEN, 4));
        mainList.addCommand(new Command("Cho\u0323n", Command.SCREEN, 5));
        mainList.addCommand(new Command("Renamed", Command.SCREEN, 7));
        mainList.addCommand(new Command("Xo\u0301a", Command.SCREEN, 8));
        mainList.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 2));
        mainList.addCommand(new Command("Thoa\u0301t", Command.EXIT, 3));

        mainList.setCommandListener(this);
    }

    /**
     * Copies the bundled /MrAn.kni to the given URL and leaves its bytes in programBytes. The
     * resource is read in one call into a buffer sized by available(). A failure shows a warning
     * alert.
     */
    private void writeDefaultProgram(String tmpkniPath) {
        InputStream kniInStream = null;
                try {
                    kniInStream = this.getClass().getResourceAsStream("/MrAn.kni");
                    programBytes = new byte[kniInStream.available()];
                    kniInStream.read(programBytes);
                    kniInStream.close();
                    FileConnection kniWriter = (FileConnection) Connector.open(tmpkniPath);
                    OutputStream kniOut = kniWriter.openOutputStream(programBytes.length);
                    kniOut.write(programBytes);
                    kniOut.close();
                    kniWriter.close();
                } catch (Exception e) {
                    Display.getDisplay(this).setCurrent(
                            new Alert("Error: ", "L\u00f4\u0303i khi \u0111o\u0323c /MrAn.kni", null, AlertType.WARNING));
                }
    }

    /**
     * Returns true when ensurePathExists finds or creates the file. Otherwise it shows a form
     * whose text field holds the URL and whose command has priority 44; commandAction then retries
     * with the edited text.
     */
    private boolean confirmWorkPath(String tmpkniPath) {
        if (ensurePathExists(tmpkniPath) == false) {
                Form wpForm = new Form("Set working path ");
                wpForm.addCommand(new Command("Determine", Command.SCREEN, 44));
                wpForm.addCommand(new Command("Thoa\u0301t", Command.EXIT, 3));
                wpForm.append(new TextField("Set working path ", tmpkniPath, 1024, TextField.ANY));
                wpForm.append("Oh, My Lady looks like the path is not good to &_&");
                wpForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(wpForm);
                return false;
            }
            return true;
    }

    /**
     * Appends the titles of programs[1] onward to programChoice and sets programCount to the
     * number appended: titles at 1 to 3 and a null at 4 give 3. It puts customProgram at index 0
     * without adding a choice entry, so the custom entry must already be first in the choice.
     */
    private void loadProgramChoices() {
        programs[0] = customProgram;
            for (int i = 1; i < programs.length; i++) {
                if (programs[i] == null || programs[i].title == null) {
                    programCount = i - 1;
                    return;
                }
                programChoice.append(programs[i].title, null);
            }
    }

    /**
     * Returns whether the file at the URL exists, creating missing folders and an empty file on
     * the way.
     */
    private static boolean ensurePathExists(String pathUrl) {
        FileConnection trialfp = null;
        try {
            trialfp = (FileConnection) Connector.open(pathUrl);            
        } catch (Exception eC) {
           eC.printStackTrace();
        }
        if (!trialfp.exists()) {
            System.out.println("File path does not exist");
            int preIdx = pathUrl.indexOf("/", "file:///".length());
            String curPath = pathUrl.substring(0, preIdx + 1);
            System.out.println("head"+curPath);
            String tmpPathUrl = pathUrl.substring(preIdx + 1);
            System.out.println("body"+tmpPathUrl);
            Vector curs = new Vector(0, 1);
            int slashIndex = 0;
            while ((slashIndex = tmpPathUrl.indexOf("/")) != -1) {
                curs.addElement(tmpPathUrl.substring(0, slashIndex + 1));
                tmpPathUrl = tmpPathUrl.substring(slashIndex + 1);
                System.out.println("body:"+tmpPathUrl);
            }
            // Each step creates its folder if missing and then tries to create the target file.
            // Attempts before the last folder exists fail and are swallowed; the attempt after the
            // last folder succeeds.
            for (int i = 0; i < curs.size(); i++) {
                curPath += curs.elementAt(i).toString();
                try {
                    trialfp.close();
                    trialfp = (FileConnection) Connector.open(curPath, Connector.READ_WRITE);
                    System.out.println(curPath);
                    if (!trialfp.exists()) {
                        trialfp.mkdir();
                    }
                } catch (Exception eCtry) {
                    eCtry.printStackTrace();
                }
                if (!trialfp.exists()) {                    
                     System.out.println("Hemp, which is valid and the case!");
                } else {
                    try {
                        trialfp.close();
                        trialfp = (FileConnection) Connector.open(pathUrl, Connector.READ_WRITE);
                        trialfp.create();
                        System.out.println("Ma Ma!");
                    } catch (Exception eCfile) {
                    }
                }
            }
        }
        // The result is whether the target exists when opened again at the end.
        try {
            trialfp.close();
            trialfp = (FileConnection) Connector.open(pathUrl);
            boolean found = trialfp.exists();
            trialfp.close();
            return found;
        } catch (Exception exISt) {
        }
        return false;
    }

    
 
        
    /**
     * Records 1, 2 and 3 of the store "MrAn" hold workPath, programBytes and mrAnPath. Reading
     * needs all three; any failure, such as a new empty store, sets rmsFresh to false. A later
     * write then adds the three records, which a new store numbers 1 to 3; while rmsFresh stays
     * true, the existing records are overwritten.
     */
    private void persistRecords(boolean writeMode){
        
        try{
            
        if(writeMode){
            RecordStore rms;
            // programBytes is rebuilt from programs first, so programs saved only in memory reach
            // the store.
            serializePrograms();
                rms=RecordStore.openRecordStore("MrAn", true,
                RecordStore.AUTHMODE_ANY, true);
                System.out.println(rms);
                if(rmsFresh==false){                    
                    rms.addRecord(workPath.getBytes("utf-8"),0,workPath.getBytes("utf-8").length);                
                    rms.addRecord(programBytes,0,programBytes.length);
                    rms.addRecord(mrAnPath.getBytes("utf-8"),0,mrAnPath.getBytes("utf-8").length);
                }else{
                    rms.setRecord(1,workPath.getBytes("utf-8"),0, workPath.getBytes("utf-8").length);
                    rms.setRecord(2,programBytes,0,programBytes.length);
                    rms.setRecord(3,mrAnPath.getBytes("utf-8"),0, mrAnPath.getBytes("utf-8").length);
                }
                rms.closeRecordStore();
                return;
            }else{
                RecordStore rms=RecordStore.openRecordStore("MrAn", true);
                workPath=new String(rms.getRecord(1),0,rms.getRecord(1).length,"utf-8");
                programBytes=rms.getRecord(2);
                mrAnPath= new String(rms.getRecord(3),0, rms.getRecord(3).length,"utf-8");
                rms.closeRecordStore();
            }
        }catch(Exception exRms){
            System.out.println("Seemingly failed RMS operation!");
            exRms.printStackTrace();
            rmsFresh=false;
        }
    }
    /**
     * Rebuilds the management form as the choice plus nine slots. A missing section becomes an
     * empty string item, so item 1 plus the section number is always that section's slot. The
     * embed section gets a browse command with priority 12. For the custom program every field
     * except 5 and 6 is locked, and locked fields are left out wherever a program is built from
     * the fields.
     */
    private void showProgramFields(ProgramDescriptor program) {
        managementForm.deleteAll();
        managementForm.append(programChoice);
        for (int i = 0; i < 9; i++) {
            if (program.sections[i] != null) {
                managementForm.append(programFields[i] = new CommandTextField("", program.sections[i]));
                if (i == 3) {
                    programFields[i].addCommand(new Command("Tri\u0300nh duy\u00ea\u0323t", Command.SCREEN, 12));
                }
                programFields[i].setItemCommandListener(this);

            } else {
                programFields[i] = null;
                managementForm.append("");
            }
        }
        if (program.equals(customProgram)) {
            for (int i = 0; i < 9; i++) {
                if (i != 5 && i != 6) {
                    programFields[i].setConstraints(TextField.UNEDITABLE);
                }
            }
        }
    }
        
    /**
     * With allProgram true, parses every program from programBytes into a new programs array;
     * otherwise reads one file as the content of programs[programCount]. Returns false when
     * reading or parsing throws.
     */
    private boolean loadProgram(String tmpkniPath, boolean allProgram) {
        if (allProgram) {
            System.out.println(programBytes == null);
            // Bytes already held, from the record store or from writeDefaultProgram, are parsed as
            // they are; the file is read only when none are held.
            if (programBytes == null || programBytes.length == 0) {
                try {
                    System.out.println("Began to read");
                    FileConnection fileIn = null;
                    InputStream kniIn = null;
                    fileIn = (FileConnection) Connector.open(tmpkniPath);
                    kniIn = fileIn.openInputStream();
                    programBytes = new byte[(int) fileIn.fileSize()];
                    kniIn.read(programBytes);
                    kniIn.close();
                    fileIn.close();
                } catch (Exception eKni) {
                    System.out.println("L\u00f4\u0303i \u0111o\u0323c t\u00e2\u0323p tin ");
                    return false;
                }
            }
            String allProgramContent = null;
            int preIdx = 0;
            int nxtIdx = 0;
            String tmpStr = null;
            try {
                allProgramContent = new String(programBytes, 0, programBytes.length, "utf-8");
                // The count is the text between the total label and the end of its line; text that
                // isIntegerText rejects leaves the previous programCount in place.
                preIdx = allProgramContent.indexOf(ProgramDescriptor.totalProgramsLabel);
                nxtIdx = allProgramContent.indexOf("\n", preIdx);
                tmpStr = allProgramContent.substring(preIdx + ProgramDescriptor.totalProgramsLabel.length(), nxtIdx).trim();
                if (isIntegerText(tmpStr)) {
                    programCount = Integer.parseInt(tmpStr);
                }
                // The new array has room for the loaded programs plus 998 additions; the entries
                // after the loaded ones stay null, which is where loadProgramChoices stops.
                programs = new ProgramDescriptor[programCount + 999];
                System.out.println(allProgramContent);
                System.out.println("T\u00f4\u0309ng s\u00f4\u0301 ch\u01b0\u01a1ng tri\u0300nh:" + programCount);
                int searchFrom = 0;
                int nameIdx;
                // Each program is a name line, then content up to the end label. From the name
                // label, "Foo", a newline, the section lines and the end label, the title is "Foo"
                // and the content is the section lines, trimmed, plus one newline. The end label
                // is searched from the previous end, not from the name.
                for (int remaining = programCount; remaining > 0
                        && (nameIdx = allProgramContent.indexOf(ProgramDescriptor.programNameLabel, searchFrom)) != -1; remaining--) {
                    nxtIdx = allProgramContent.indexOf("\n", nameIdx);
                    tmpStr = allProgramContent.substring(nameIdx + ProgramDescriptor.programNameLabel.length(), nxtIdx).trim();
                    System.out.println("\u0110o\u0323c t\u00ean ch\u01b0\u01a1ng tri\u0300nh " + tmpStr);
                    // cIdx runs 1, 2 and so on up to programCount while remaining counts down;
                    // fewer name labels than the count end the loop early.
                    int cIdx = programCount - remaining + 1;
                    programs[cIdx] = new ProgramDescriptor();
                    programs[cIdx].title = tmpStr;
                    int endIdx = allProgramContent.indexOf(ProgramDescriptor.endLabel, searchFrom);
                    searchFrom = endIdx + ProgramDescriptor.endLabel.length();
                    tmpStr = allProgramContent.substring(nxtIdx + 1, endIdx - 1).trim();
                    programs[cIdx].content = tmpStr + "\n";
                }
                return true;
            } catch (Exception eUtf8) {
                System.out.println("Program format does not ");
                return false;
            }
        } else {
            // Reads the whole file as the content of programs[programCount]; the caller must
            // create that entry and set its title first.
            try {
                FileConnection fileIn = null;
                InputStream iStream = null;
                fileIn = (FileConnection) Connector.open(tmpkniPath);
                iStream = fileIn.openInputStream();
                byte[] bBuf = new byte[(int) fileIn.fileSize()];
                iStream.read(bBuf);
                programs[programCount].content = new String(bBuf, 0, bBuf.length, "utf-8") + "\n";
                System.out.println(programCount);
                System.out.println(programs[programCount].title);
                iStream.close();
                fileIn.close();
                return true;
            } catch (Exception eUtf8) {
                eUtf8.printStackTrace();
            }
            return false;
        }
    }

    // Serialize programs to programBytes
    private void serializePrograms() {
        // Writes the total label and programCount on one line, then for each program its name
        // line, its content (which already ends in a newline) and the end label on its own line,
        // which is the layout loadProgram reads. Index 0, the custom program, is never written.
        StringBuffer sErializedStrBuf = new StringBuffer();
        sErializedStrBuf.append(ProgramDescriptor.totalProgramsLabel).append(programCount).append("\n");
        for (int i = 1; i <= programCount; i++) {
            sErializedStrBuf.append(ProgramDescriptor.programNameLabel).append(programs[i].title).append("\n");
            sErializedStrBuf.append(programs[i].content).append(ProgramDescriptor.endLabel).append("\n");
        }
        try {
            programBytes = sErializedStrBuf.toString().getBytes("utf-8");
        } catch (Exception eToBytes) {
        }
    }   
    /**
     * Scans from the end while the characters are digits. It returns true when every character is
     * a digit, or when the scan stops only at a leading '-'; "-12" passes and "1-2" fails.
     */
    private static boolean isIntegerText(String str) {
        int i = str.length();
        do {
            if (--i < 0) {
                return true;
            }
        } while (Character.isDigit(str.charAt(i)));
        if (i == 0 && str.charAt(i) == '-') {
            return true;
        }
        return false;
    }
    
    /**
     * Screen commands are dispatched by priority; where several commands share a priority, the
     * label, the command type or the source screen decides the branch. Item commands go to the
     * other commandAction.
     */
    public final void commandAction(Command c, Displayable d) {
        int cid = c.getPriority();
        switch (cid) {
            // notifyDestroyed does not make the platform call destroyApp, so state is written
            // here. It is written only once the work path held or took the program file in this
            // session.
            case 3:
                 if(workPathSet){
                    persistRecords(true);
                }                
                System.out.println("Thoa\u0301t");
                notifyDestroyed();
                return;
            // Opens a folder, goes up, or uses the chosen file in the way the open picker needs.
            case 1: { //Select
                    String tmpObj = mainList.getString(mainList.getSelectedIndex());                    
                    // Folder names end in "/"; at the roots currentDir is null, and the root name
                    // is used with a leading "/".
                    if (tmpObj.endsWith("/")) {
                        listDirectory(((currentDir == null) ? "/" : (currentDir.getPath() + currentDir.getName())) + tmpObj, currentFilters);
                        return;
                    }
                    if (tmpObj.endsWith("..<")) {
                        goUp();
                        return;
                    }
                    // The open picker is known from the identity of currentFilters. A name ending
                    // in one of the suffixes fills the field that picker serves and then restores
                    // the archive filter.
                    for (int i = 0; i < currentFilters.length; i++) {
                        if (tmpObj.toLowerCase().endsWith(currentFilters[i])) {
                            tmpObj = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;

                            if (currentFilters == archiveSuffixes) {
                                inputPathField.setString(tmpObj);
                                lastInputPath=tmpObj;
                                mrAnPath=tmpObj;
                                currentFilters = archiveSuffixes;
                                Display.getDisplay(this).setCurrent(mainForm);
                                return;
                            } else if (currentFilters == iniFilters) {
                                System.out.println("saShow[i]=" + currentFilters[i]);
                                ((TextField) embedSetForm.get(1)).setString(tmpObj);
                                currentFilters = archiveSuffixes;
                                Display.getDisplay(this).setCurrent(embedSetForm);
                                return;
                            } else if (currentFilters == kniFilters) {
                                ((TextField) embedSetForm.get(2)).setString(tmpObj);
                                currentFilters = archiveSuffixes;
                                Display.getDisplay(this).setCurrent(embedSetForm);
                                return;
                            }
                        } else {
                            // No name ends in "*.*", so with anyFilter every file reaches this
                            // branch on the first pass and opens the embed settings: item 0 path,
                            // item 1 where to return, item 2 how to embed, all read by priority
                            // 10.
                            if (currentFilters == anyFilter) {
                                String tmpFullPath = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;
                                embedSetForm = new Form("Embedded set");

                                embedSetForm.append(new TextField("", tmpFullPath, 4096, TextField.ANY));                                                

                                embedSetForm.append(new ChoiceGroup("", Choice.EXCLUSIVE, new String[]{
                                            "Tr\u01a1\u0309 v\u00ea\u0300 ch\u01b0\u01a1ng tri\u0300nh", "Tr\u01a1\u0309 v\u00ea\u0300 danh sa\u0301ch"
                                        }, null));
                                ChoiceGroup savemethodChoice = new ChoiceGroup("", Choice.EXCLUSIVE, new String[]{
                                            "Directly into the current file ",
					"Extract embedded in the current file",
					"All files embedded in the current",
					"Embedded in the file directory"
                                        }, null);
                                embedSetForm.append(savemethodChoice);
                                embedSetForm.addCommand(new Command("Re-select", Command.BACK, 11));
                                embedSetForm.addCommand(new Command("Ch\u01a1\u0309 v\u00ea\u0300 ca\u0300i \u0111\u0103\u0323t", Command.SCREEN, 17));
                                embedSetForm.addCommand(new Command("Confirm", Command.SCREEN, 10));
                                embedSetForm.setCommandListener(this);
                                // Focus goes to the choice of where to return after confirming.
                                Display.getDisplay(this).setCurrentItem(embedSetForm.get(1));
                                return;
                            }
                        }
                    }
                    break;
                }
            // At the roots, Back leaves the browser for the main form and restores the archive
            // filter; inside a folder it goes up one level.
            case 2:
                if (currentDir == null) {
                    currentFilters = archiveSuffixes;
                    Display.getDisplay(this).setCurrent(mainForm);
                    return;
                }
                goUp();
                return;
            
            // Recreating the list drops multi-select mode and its extra commands before listing
            // again.
            case 4: //refresh
                createMainList();
                refreshList();
                return;
            // Replaces the browser with a MULTIPLE list of the same folder and commands for bulk
            // work.
            case 5: {  //   multi-select
                int sIdx = mainList.getSelectedIndex();
                mainList = new List("Mod by ModMaker", List.MULTIPLE);
                listDirectory((currentDir == null) ? null : currentDir.getPath() + currentDir.getName(), currentFilters);
                // The priority-6 command depends on the browse that opened the list; other modes
                // get none.
                switch (listMode) {
                    case 0:
                        mainList.addCommand(new Command("Batch processing", Command.SCREEN, 6));
                        break;
                    case 1:
                        mainList.addCommand(new Command("Volume embedded", Command.SCREEN, 6));
                }
                mainList.addCommand(new Command("Batch rename", Command.SCREEN, 7));
                mainList.addCommand(new Command("Bulk delete", Command.SCREEN, 8));
                mainList.addCommand(new Command("File compression", Command.SCREEN, 21));
               
                mainList.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 4));

                mainList.setCommandListener(this);
                Display.getDisplay(this).setCurrent(mainList);
                // Index 0, which inside a folder is the "..<" entry, is not preselected; on a
                // MULTIPLE list setSelectedIndex marks the entry as selected.
                try {
                    if (sIdx == 0) {
                        return;
                    }
                    mainList.setSelectedIndex(sIdx, true);
                } catch (Exception exSI) {
                }
                return;
            }
            // Priority 6 is shared by Confirm and the cancel command on the batch settings form,
            // by Batch processing on mainList and on batchForm, and by Volume embedded on mainList
            // and on the embed form.
            case 6:
                System.out.println("There a problem?");
                if (c.getLabel().equals("Confirm")) {
                    // Item 0 is the options choice and each file has four items, so two files give
                    // a form of size 9, times 2, and the second file's items sit at 5 to 8.
                    int times = (batchSettingsForm.size() - 1) / 4;
                    String enters = Settings.labels[0] + times;
                    String outs = Settings.labels[1] + times;
                    String schemes = Settings.labels[2] + times;
                    String methods = Settings.labels[3] + times;
                    for (int i = 0; i < times; i++) {
                        enters += Settings.openBrace + ((TextField) batchSettingsForm.get(1 + (i << 2))).getString() + Settings.closeBrace;
                        outs += Settings.openBrace + ((TextField) batchSettingsForm.get(2 + (i << 2))).getString() + Settings.closeBrace;
                        // Plus one because the per-file choice lists programs without the custom
                        // one, so choice 0 means programs[1].
                        int schemeNumber = ((ChoiceGroup) batchSettingsForm.get(3 + (i << 2))).getSelectedIndex() + 1;
                        schemes += Settings.openBrace + schemeNumber + Settings.closeBrace;
                        // The second mode entry means extract and is stored as mode 4; the first
                        // is stored as 0.
                        int outputMode = 0;
                        if (((ChoiceGroup) batchSettingsForm.get(4 + (i << 2))).isSelected(1)) {
                            outputMode = 4;
                        }
                        methods += Settings.openBrace + outputMode + Settings.closeBrace;
                    }
                    ((TextField) batchForm.get(1)).setString(enters);
                    ((TextField) batchForm.get(2)).setString(outs);
                    ((TextField) batchForm.get(3)).setString(schemes);
                    ((TextField) batchForm.get(4)).setString(methods);
                    Display.getDisplay(this).setCurrent(batchForm);
                    // Cleared so later item events go back to the main-form logic in
                    // itemStateChanged.
                    batchSettingsForm = null;
                    return;
                }
                // The EXIT-typed priority-6 command on the settings form discards the settings and
                // returns to the list.
                if (c.getLabel().equals("Hu\u0309y")) {
                    batchSettingsForm = null;
                    Display.getDisplay(this).setCurrent(mainList);
                    return;
                }
                if (c.getLabel().equals("Batch processing")) {
                    if (d.equals(mainList)) {
                        int num = 0;
                        if (batchForm == null) {
                            createBatchForm();
                        }
                        batchSettingsForm = new Form("Treatment setting");
                        // Program names for each file's choice, without the custom program at
                        // index 0.
                        String[] programChoiceStrings = new String[programChoice.size() - 1];
                        for (int i = 1; i < programChoice.size(); i++) {
                            programChoiceStrings[i - 1] = programChoice.getString(i);
                        }
                        ChoiceGroup optionsChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Unified program model "}, null);
                        batchSettingsForm.append(optionsChoice);
                        
                        // Selected entries give four items each: enter path, an output path with
                        // "-out" before the extension, the program choice and the mode choice.
                        for (int i = 0; i < mainList.size(); i++) {
                            //Selected entries other than the parent link and folders are processed
                            if (mainList.isSelected(i)) {
                                String tmpObj = mainList.getString(i);
                                if (tmpObj.endsWith("..<") || tmpObj.endsWith("/")) {
                                    continue;
                                }
                                String tmpFullPath = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;
                                String tmpOutPath = parentDir(tmpFullPath) + baseName(tmpFullPath) + "-out" + fileExtension(tmpFullPath);
                                batchSettingsForm.append(new TextField(num + 1 + "Enter", tmpFullPath, 4096, TextField.ANY));
                                batchSettingsForm.append(new TextField(num + 1 + "Output", tmpOutPath, 4096, TextField.ANY));
                                batchSettingsForm.append(new ChoiceGroup(num + 1 + "Ch\u01b0\u01a1ng tri\u0300nh", Choice.POPUP,
                                        programChoiceStrings, null));
                                batchSettingsForm.append(new ChoiceGroup(num + 1 + "Mode", Choice.POPUP,
                                        new String[]{"Custom output", "Extract's"}, null));
                                num++;
                            }
                        }
                        // Without a selected file nothing is shown.
                        if (num == 0) {
                            return;
                        }
                        batchSettingsForm.addCommand(new Command("Confirm", Command.SCREEN, 6));
                        batchSettingsForm.addCommand(new Command("Hu\u0309y", Command.EXIT, 6));
                        batchSettingsForm.setCommandListener(this);
                        batchSettingsForm.setItemStateListener(this);
                        Display.getDisplay(this).setCurrent(batchSettingsForm);
                        return;
                    }
                    if (d.equals(batchForm)) { //At the confirmation of batch operations
                        // Each field is read back with extractValues under its Settings label. The
                        // number of modes sets the number of runs, so the other three lists need
                        // at least as many values.
                        String[] enterPaths = ProgramDescriptor.extractValues(((TextField) batchForm.get(1)).getString(), Settings.labels[0]);
                        String[] outPaths = ProgramDescriptor.extractValues(((TextField) batchForm.get(2)).getString(), Settings.labels[1]);
                        String[] schemeNumbers = ProgramDescriptor.extractValues(((TextField) batchForm.get(3)).getString(), Settings.labels[2]);
                        String[] modes = ProgramDescriptor.extractValues(((TextField) batchForm.get(4)).getString(), Settings.labels[3]);
                        Settings[] batchSettings = new Settings[modes.length];

                        for (int i = 0; i < batchSettings.length; i++) {
                            setProcessing(true);
                            // The stored program is parsed before use; processWithDefaults and the
                            // title below read the static Settings fields.
                            programs[Integer.parseInt(schemeNumbers[i])].parse();
                            batchSettings[i] = new Settings(enterPaths[i], outPaths[i], programs[Integer.parseInt(schemeNumbers[i])], Integer.parseInt(modes[i]));
                            System.out.println("Ch\u01b0\u01a1ng tri\u0300nh" + i + batchSettings[i].toString());
                            if (progressForm == null) {
                                progressForm = new Form("Being processed ");
                            }
                            int batchTotal = batchSettings.length;
                            // The title shows the first ten characters of the input path, so each
                            // input path must be at least that long.
                            progressForm.setTitle("Being processed " 
                                    + Settings.inputPath.substring(0, 10) + "..."
                                    + fileName(Settings.inputPath) + "(" + (i + 1) + "/" + batchTotal + ")");
                            Display.getDisplay(this).setCurrent(progressForm);
                            // The handler thread blocks here: it shows the progress form again and
                            // waits 100 ms at a time until setProcessing(false) or showStopScreen
                            // clears processing, so the items run one after another.
                            Thread current = Thread.currentThread();
                            Thread screenSwitchThread = new ScreenSwitchThread(this, this);
                            screenSwitchThread.start();
                            while (processing) {
                                try {
                                    Display.getDisplay(this).setCurrent(progressForm);
                                    synchronized (current) {
                                        current.wait(100);
                                    }
                                } catch (Exception exCp) {
                                }
                            }
                        }
                        return;
                    }
                } else if (c.getLabel().equals("Volume embedded")) {
                    // First stage: a form to choose auto-extraction, whose own Volume embedded
                    // command comes back here with the form as source.
                    if (d.equals(mainList)) { //Select stage, setting embedded setting
                        Form embedForm;
                        embedForm = new Form("Embedded set");
                        embedForm.append(new TextField("T\u00ean t\u00e2\u0323p tin", workPath + "newZip.zip", 4096, TextField.ANY));
                        ChoiceGroup recursiveChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Automatically extract the embedded sub-file"},
                                null);
                        embedForm.append(recursiveChoice);
                        embedForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 9));
                        embedForm.addCommand(new Command("Volume embedded", Command.SCREEN, 6));
                        embedForm.setCommandListener(this);
                        Display.getDisplay(this).setCurrent(embedForm);
                        return;
                    }
                    //Confirmation stage embedded settings
                    Form embForm = (Form) d;
                    // Second stage: every selected file, skipping folders and "..<", joins the
                    // embed section of the program shown in management.
                    int num = 0;
                    for (int i = 0; i < mainList.size(); i++) {
                        System.out.println("Shenma problem?");
                        if (mainList.isSelected(i)) {
                            String tmpObj = mainList.getString(i);
                            if (tmpObj.endsWith("..<") || tmpObj.endsWith("/")) {
                                continue;
                            }
                            String fullPath = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;
                            // Without the auto-extract box the noMarker suffix is appended, so
                            // processFile stores the file whole instead of copying its entries.
                            if (!((ChoiceGroup) embForm.get(1)).isSelected(0)) {
                                fullPath = fullPath + ProgramDescriptor.noMarker;
                            }
                            // The field text is read for each file, so paths added earlier in this
                            // loop count as present.
                            String tmpRuleValue = programFields[3].getString();
                            String[] lib_dels = null;
                            try {
                                lib_dels = ProgramDescriptor.extractValues(tmpRuleValue, ProgramDescriptor.sectionKeys[3]);
                            } catch (Exception e) {
                            }
                            // An empty section becomes the key, a count of 1 and the path in
                            // braces.
                            if ((lib_dels == null) || (lib_dels.length == 0)) {
                                programFields[3].setString(ProgramDescriptor.sectionKeys[3] + "1" + ProgramDescriptor.openBrace + fullPath + ProgramDescriptor.closeBrace);

                            } else {
                                boolean found = false;
                                for (int j = 0; j < lib_dels.length; j++) {
                                    if (fullPath.equalsIgnoreCase(lib_dels[j])) {
                                        found = true;
                                        break;
                                    }
                                }
                                if (!found) {
                                    // Otherwise the new path goes first and the old values follow:
                                    // the span from the first open brace to the last close brace
                                    // keeps them all while the key and count are rewritten, so a
                                    // count of 2 with a and b becomes 3 with c, a and b. A path
                                    // already present, compared without case, is not added twice.
                                    int preIdx = tmpRuleValue.indexOf(ProgramDescriptor.openBrace.charAt(0));
                                    int nxtIdx = tmpRuleValue.lastIndexOf(ProgramDescriptor.closeBrace.charAt(0));
                                    programFields[3].setString(ProgramDescriptor.sectionKeys[3] + (lib_dels.length + 1)
                                            + ProgramDescriptor.openBrace + fullPath + ProgramDescriptor.closeBrace + tmpRuleValue.substring(preIdx, nxtIdx + 1));
                                }
                            }
                            num++;
                        }
                    }
                    if (num == 0) {
                        embForm.append("Uh, looks like God horses are not [a problem]");
                        return;
                    }
                    Display.getDisplay(this).setCurrent(managementForm);
                    return;
                }
                return;
           
            // Batch rename and single rename share priority 7 and are told apart by label.
            case 7: {  // Rename
                if (c.getLabel().equals("Batch rename")) {
                    int num = 0;
                    // Layout read by priority 20: one locked path field per file, then the mode
                    // choice, the scheme popup, a text field and a note.
                    renameForm = new Form("Batch rename");
                    for (int i = 0; i < mainList.size(); i++) {
                        System.out.println("Shenma problem?");
                        if (mainList.isSelected(i)) {
                            String tmpObj = mainList.getString(i);
                            if (tmpObj.endsWith("..<") || tmpObj.endsWith("/")) {
                                continue;
                            }
                            String fullPath = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;
                            TextField oldItem = new TextField("", fullPath, 4096, TextField.ANY);
                            renameForm.append(oldItem);
                            oldItem.setConstraints(TextField.UNEDITABLE);
                            num++;
                        }
                    }
                    if (num == 0) {
                        return;
                    }
                    ChoiceGroup onlysuffixChoice = new ChoiceGroup("", Choice.EXCLUSIVE,
                            new String[]{"Just change the suffix", "Sort by Name"}, null);
                    renameForm.append(onlysuffixChoice);

                    ChoiceGroup cyclechoice = new ChoiceGroup("No", Choice.POPUP, renameSchemes, null);
                    renameForm.append(cyclechoice);

                    // The text field starts as the extension of the first file, dot included.
                    String newName = fileName(((TextField) renameForm.get(0)).getString());
                    renameForm.append(new TextField("", fileExtension(newName), 4096, TextField.ANY));
                    renameForm.append("Batch rename the folder does not support");
                    renameForm.addCommand(new Command("Name", Command.SCREEN, 20));
                    renameForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 9));
                    renameForm.setCommandListener(this);
                    // num + 2 is the index of the text field.
                    Display.getDisplay(this).setCurrentItem(renameForm.get(num + 2));
                    return;
                }
                if (c.getLabel().equals("Renamed")) {
                    mainList.getSelectedIndex();
                    String tmpObj = mainList.getString(mainList.getSelectedIndex());
                    if (tmpObj.endsWith("..<")) {
                        return;
                    }
                    String fullPath = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;
                    renameForm = new Form("\u0110\u00f4\u0309i t\u00ean");
                    // The new-name field holds the bare name because FileConnection.rename takes a
                    // name in the same folder.
                    TextField oldItem = new TextField("T\u00ean cu\u0303", fullPath, 4096, TextField.ANY);
                    oldItem.setConstraints(TextField.UNEDITABLE);
                    renameForm.append(oldItem);
                    renameForm.append(new TextField("T\u00ean m\u01a1\u0301i", tmpObj, 4096, TextField.ANY));
                    renameForm.addCommand(new Command("Renamed", Command.SCREEN, 19));
                    renameForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 9));
                    renameForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrentItem(renameForm.get(1));
                    return;
                } 
                return;
            }
            // Delete from the list, first through a confirm form while confirmDelete is true.
            case 8: {  // delete
                    if (d.equals(mainList)) {
                        if (confirmDelete) {
                            Form delForm = new Form("Remove tips");
                            delForm.append("Deleted can not be recovered! \n\n Landlord, you sure?");
                            delForm.append(new ChoiceGroup("", Choice.MULTIPLE, new String[]{"After less nonsense! "}, null));
                            // The confirm form's command copies the label, so after confirming,
                            // the same label still chooses single or bulk delete below.
                            delForm.addCommand(new Command(c.getLabel(), Command.SCREEN, 8));
                            delForm.addCommand(new Command("Hu\u0309y", Command.BACK, 9));
                            delForm.setCommandListener(this);
                            Display.getDisplay(this).setCurrentItem(delForm.get(1));
                            return;
                        }
                    } else {
                        // Coming from the confirm form, a ticked box turns off the confirm step
                        // for the rest of the run.
                        Form delForm = (Form) d;
                        if (((ChoiceGroup) delForm.get(1)).isSelected(0)) {
                            confirmDelete = false;
                        }
                    }
                    int sIdx = mainList.getSelectedIndex();
                    // The single delete takes the highlighted entry and bulk delete every selected
                    // one; the "..<" entry is never deleted.
                    if (c.getLabel().equals("Xo\u0301a")) {
                        String tmpObj = mainList.getString(mainList.getSelectedIndex());
                        if (!tmpObj.endsWith("..<")) {
                            deletePath("file://" + currentDir.getPath() + currentDir.getName() + tmpObj);
                        } else {
                            return;
                        }
                    } else if (c.getLabel().equals("Bulk delete")) {
                        for (int i = 0; i < mainList.size(); i++) {
                            if (mainList.isSelected(i)) {
                                String tmpObj = mainList.getString(i);
                                if (!tmpObj.endsWith("..<")) {
                                    deletePath("file://" + currentDir.getPath() + currentDir.getName() + tmpObj);
                                }
                            }
                        }
                    }
                    // The list is shown again and refreshed, and the old index is kept when it
                    // still exists.
                    Display.getDisplay(this).setCurrent(mainList);
                    listDirectory((currentDir == null) ? null : currentDir.getPath() + currentDir.getName(), currentFilters);
                    try {
                        mainList.setSelectedIndex(sIdx, true);
                    } catch (Exception exSI) {
                    }
                    return;
                }
            case 9:   //Cancel / Return
                Display.getDisplay(this).setCurrent(mainList);
                return;
            // Adds the path from the embed settings form to the embed section of the program in
            // management.
            case 10: { //Confirm the embedding
                    Form embedForm = (Form) d;
                    String tmpPath = ((TextField) embedForm.get(0)).getString();
                    if (!tmpPath.startsWith("file://")) {
                        embedForm.append("Invalid path!");
                        return;
                    }
                    if (tmpPath.startsWith(workPath)) {
                        tmpPath = tmpPath.substring(workPath.length());
                    }
                    try {
                        // 0 stores the file whole (noMarker). 1 keeps the path, so a readable
                        // archive has its entries embedded. 2 embeds the parent folder with names
                        // relative to it. 3 adds noMarker to the folder, so processFile keeps the
                        // folder's own name as a prefix. A file directly in the work path has an
                        // empty relative parent, replaced by workPath.
                        switch (((ChoiceGroup) embedForm.get(2)).getSelectedIndex()) {
                            case 0:
                                tmpPath = tmpPath + ProgramDescriptor.noMarker;
                                break;
                            case 1:
                                break;
                            case 2:
                                tmpPath = parentDir(tmpPath);
                                if (tmpPath.equals("")) {
                                    tmpPath = workPath;
                                }
                                break;
                            case 3:
                                String dir = parentDir(tmpPath);
                                if (dir.equals("")) {
                                    tmpPath = workPath + ProgramDescriptor.noMarker;
                                } else {
                                    tmpPath = dir + ProgramDescriptor.noMarker;
                                }
                        }
                        // Same merge into the section as volume embedding: new path first,
                        // duplicates compared without case.
                        String tmpRuleValue = programFields[3].getString();
                        String[] lib_dels = null;
                        try {
                            lib_dels = ProgramDescriptor.extractValues(tmpRuleValue, ProgramDescriptor.sectionKeys[3]);
                        } catch (Exception e) {
                        }
                        if ((lib_dels == null) || (lib_dels.length == 0)) {
                            programFields[3].setString(ProgramDescriptor.sectionKeys[3] + "1" + ProgramDescriptor.openBrace + tmpPath + ProgramDescriptor.closeBrace);

                        } else {
                            boolean found = false;
                            for (int j = 0; j < lib_dels.length; j++) {
                                if (tmpPath.equalsIgnoreCase(lib_dels[j])) {
                                    found = true;
                                    break;
                                }
                            }
                            if (!found) {
                                int preIdx = tmpRuleValue.indexOf(ProgramDescriptor.openBrace.charAt(0));
                                int nxtIdx = tmpRuleValue.lastIndexOf(ProgramDescriptor.closeBrace.charAt(0));
                                programFields[3].setString(ProgramDescriptor.sectionKeys[3] + (lib_dels.length + 1) + ProgramDescriptor.openBrace + tmpPath + ProgramDescriptor.closeBrace + tmpRuleValue.substring(preIdx, nxtIdx + 1));
                            }
                        }
                    } catch (Exception exGI) {
                        embedForm.append("Invalid path!");
                        return;
                    }
                    // Return choice 0 shows management with the embed slot (item 4) focused; 1
                    // goes back to the list.
                    switch (((ChoiceGroup) embedForm.get(1)).getSelectedIndex()) {
                        case 0:
                            Display.getDisplay(this).setCurrentItem(managementForm.get(4));
                            currentFilters = archiveSuffixes;
                            break;
                        case 1:
                            Display.getDisplay(this).setCurrent(mainList);
                            break;
                    }
                    return;
                }
            case 11:   //Re select
                Display.getDisplay(this).setCurrent(mainList);
                return;
            case 12: //Back to the main form, or to management from the save and read forms
                // Resetting the flag keeps the next run from stopping at once after a pause.
                cancelRequested=false;
                mainForm.setTitle("MrAn MOD ");
                Display.getDisplay(this).setCurrent(mainForm);
                if (d.equals(saveForm)||d.equals(embedSetForm)){
                    Display.getDisplay(this).setCurrent(managementForm);
                    return;
                }
                Display.getDisplay(this).setCurrent(mainForm);
                return;

            case 13: {
                    // A run in progress is shown instead of starting another.
                    if (processing) {
                        Display.getDisplay(this).setCurrent(progressForm);
                        return;
                    }
                    editedProgram = new ProgramDescriptor();
                    // The SCREEN-typed Start comes from the program choice or is relayed by item
                    // command 13. It builds the program from the editable management fields,
                    // keeping each only if it starts with its section key, under the selected
                    // title.
                    if (c.getCommandType() == Command.SCREEN) {
                        for (int i = 0; i < 9; i++) {
                            if (programFields[i] == null || (programFields[i].getConstraints() == TextField.UNEDITABLE)) {
                                editedProgram.sections[i] = null;
                                continue;
                            }
                            if (programFields[i].getString().startsWith(ProgramDescriptor.sectionKeys[i])) {
                                editedProgram.sections[i] = programFields[i].getString();
                            } else {
                                editedProgram.sections[i] = null;
                            }
                        }
                        editedProgram.title = programChoice.getString(programChoice.getSelectedIndex());
                    }else{             
                        // The EXIT-typed Start on the main form uses the stored program selected
                        // in programChoice, which itemStateChanged keeps in step with the main
                        // choice; main choice 0 only replaces the info text with a prompt.
                        if (customProgramChoice.getSelectedIndex() == 0) {
                            this.infoText = introText + "\nHa\u0303y cho\u0323n ch\u01b0\u01a1ng tri\u0300nh [Thank]";
                            mainForm.delete(4);
                            mainForm.append(this.infoText);                 
                            return;
                        }
                        editedProgram = programs[programChoice.getSelectedIndex()];
                    }
                    // The section values are taken once here and passed on through currentRules.
                    currentRules = new String[9][];
                    currentRules = editedProgram.getSectionValues();
                    progressForm = new Form("Processing...");
                    Display.getDisplay(this).setCurrent(progressForm);                    

                    // mrAnPath keeps the input so the exit write stores it; the output-mode index
                    // becomes the mode passed to processFile.
                    String tmpInputPath = inputPathField.getString();
                    String tmpOutputpath = outputPathField.getString();
                    int tmpScheme=outputModeChoice.getSelectedIndex();

                     mrAnPath=tmpInputPath;
                    Thread runThread = new ProgramRunThread(this, tmpInputPath, tmpOutputpath, tmpScheme);                                                                                
                    runThread.start();
                    progressForm.setTitle("Xem k\u00ea\u0301t qu\u0309a");
                    return;
                }
            // Leaving management rebuilds the main form so added, renamed or deleted programs show
            // in its choice.
            case 14:
                mainForm.deleteAll();
                mainForm.append(inputPathField);
                mainForm.append(outputPathField);
                mainForm.append(outputModeChoice);
                customProgramChoice = new ChoiceGroup("Ch\u01b0\u01a1ng tri\u0300nh", Choice.POPUP, new String[]{"Tu\u0300y chi\u0309nh"}, null);
                for (int i = 1; i <= programCount; i++) {
                    customProgramChoice.append(programs[i].title, null);
                }
                mainForm.append(customProgramChoice);
                // Both choices list the programs in the same order, so the management index
                // selects the same program here.
                customProgramChoice.setSelectedIndex(programChoice.getSelectedIndex(), true);
                this.infoText = introText;
                // A stored program with an embed section adds a reminder listing the section to
                // the info text.
                if (programs[programChoice.getSelectedIndex()].sections[3] != null && programChoice.getSelectedIndex() != 0) {
                    this.infoText = this.infoText + "\nIf changes save after exit management \n";
                    this.infoText += "Make sure the following packages embedded in the presence of \n" + programs[programChoice.getSelectedIndex()].sections[3];
                }
                mainForm.append(this.infoText);
                Display.getDisplay(this).setCurrent(mainForm);
                return;
            
            // Browse for an input archive; listMode 0 makes multi-select offer batch processing.
            case 16:
                currentFilters = archiveSuffixes;
                listDirectory((currentDir == null) ? null : currentDir.getPath() + currentDir.getName(), currentFilters);
                Display.getDisplay(this).setCurrent(mainList);
                listMode = 0;
                return;
            // Opens the management form, with the main form's title changed to match.
            case 17: //Settings
                mainForm.setTitle("Management " );
                Display.getDisplay(this).setCurrent(managementForm);
                return;
            case 18: //View the progress
                try {
                    Display.getDisplay(this).setCurrent(progressForm);
                } catch (Exception exCS) {
                }
                return;

            // Renames one file from the single-rename form and refreshes the list on success.
            case 19: {
                Form renForm = (Form) d;
                String oldName = ((TextField) renForm.get(0)).getString();
                String newName = ((TextField) renForm.get(1)).getString();
                try {
                    if (!renamePath(oldName, newName)) {
                        renForm.append("Rename fails");
                        return;
                    }
                } catch (Exception ePath) {
                    renForm.append("Rename unsuccessful");
                    return;
                }
                refreshList();
                return;
            }

            // Renames every file of the batch form by one rule.
            case 20: {
                Form batchRenameForm = (Form) d;
                // The form has one field per file plus four trailing items, so size minus 4 is
                // both the file count and the index of the mode choice; fewer than five items
                // means no file.
                int listSel = batchRenameForm.size();
                if (listSel < 5) {
                    batchRenameForm.append("Oh, is not it, not operational files!");
                    return;
                }
                boolean onlysuffix = true;
                String suffix = "_jar";
                String pattern = "(1)";
                String hintName = "new_jar";
                String hintBase = "new";
                // With "just change the suffix" unticked, names are numbered from the chosen
                // pattern and a template name.
                if (!((ChoiceGroup) batchRenameForm.get(listSel - 4)).isSelected(0)) {
                    onlysuffix = false;
                    pattern = ((ChoiceGroup) batchRenameForm.get(listSel - 3)).getString(((ChoiceGroup) batchRenameForm.get(listSel - 3)).getSelectedIndex());

                    hintName = ((TextField) batchRenameForm.get(listSel - 2)).getString();
                    try {
                        hintBase = baseName(hintName);
                    } catch (Exception exBN) {
                        hintBase = "new";
                    }
                } else {
                    suffix = ((TextField) batchRenameForm.get(listSel - 2)).getString();
                }
                String[] oldNames = new String[(listSel - 4)];
                FileConnection toRENFP;
                boolean failed = false;
                for (int face = 0; face < (listSel - 4); face++) {
                    String newFile = "";
                    oldNames[face] = ((TextField) batchRenameForm.get(face)).getString();
                    // Suffix mode keeps the base name and replaces the rest, so "a.jar" with
                    // "_jar" gives "a_jar"; a name containing '=' keeps only the part before it.
                    if (onlysuffix) {
                        newFile = baseName(oldNames[face]) + suffix;
                    } else {
                        // A star at the end gives a prefix before the number and a star at the
                        // start a suffix after it; a star elsewhere keeps the default parentheses.
                        // With template "song.mp3", "-*" makes the third file "song-3.mp3" and
                        // "(*)" makes it "song(3).mp3".
                        try {
                            String leftDec = "(";
                            String rightDec = ")";
                            int q;
                             if ((q = pattern.indexOf('*')) == (pattern.length() - 1)) {
                                leftDec = pattern.substring(0,q);
                                rightDec = "";                                
                            } else if (q == 0) {
                                leftDec = "";
                                rightDec = pattern.substring(q+1);
                            } 
                            newFile = hintBase + leftDec + (face + 1) + rightDec + fileExtension(hintName);
                        } catch (Exception eOut) {
                            newFile = hintBase + "(" + (face + 1) + ")" + fileExtension(hintName);
                        }
                    }
                    try {
                        toRENFP = (FileConnection) Connector.open(oldNames[face]);
                        toRENFP.rename(newFile);
                    } catch (Exception eReName) {
                        batchRenameForm.append("Rename failed: " + oldNames[face]);
                        failed = true;
                    }
                }
                // On any failure the form stays open with the messages; otherwise the list is
                // refreshed.
                if (failed) {
                    break;
                }
                refreshList();
                return;
            }
            case 21: { //To the file compression program
                // Asked from the list, this shows the compression form; asked from that form, it
                // collects the selection and starts the job.
                if (d.equals(mainList)) {
                    Form zipForm;
                    zipForm = new Form("Compression Set");
                    zipForm.append(new TextField("T\u00ean t\u00e2\u0323p tin", workPath + "newZip.zip", 4096, TextField.ANY));
                    ChoiceGroup recursiveChoice = new ChoiceGroup("", Choice.MULTIPLE, new String[]{"Automatically extract the files into the sub-"},
                            null);
                    zipForm.append(recursiveChoice);
                    zipForm.append("If outofMemory error, indicating that the file is too large, try to check the automatic decompression");
                    zipForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 9));
                    zipForm.addCommand(new Command("Compression", Command.SCREEN, 21));
                    zipForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(zipForm);
                    return;
                } else {
                    Form zipForm = (Form) d;
                    String zipFile=((TextField) zipForm.get(0)).getString();
                    String[][] rules = new String[9][];
                    int num = 0;
                    // The first pass counts the selected entries to size the embed list, and the
                    // second fills it; folders are kept, only "..<" is skipped.
                    for (int i = 0; i < mainList.size(); i++) {                       
                        if (mainList.isSelected(i)) {
                            String tmpObj = mainList.getString(i);
                            if (tmpObj.endsWith("..<"))
                            {
                                continue;
                            }
                            num++;
                        }
                    }

                    rules[3] = new String[num];
                    int count=0;
                    for (int i = 0; i < mainList.size(); i++) {
                        if (mainList.isSelected(i)) {
                            String tmpObj = mainList.getString(i);
                            if(tmpObj.endsWith("..<"))
                            {
                                continue;
                            }
                            String fullPath = "file://" + currentDir.getPath() + currentDir.getName() + tmpObj;
                            // Without auto-extraction each path gets noMarker, so archives go in
                            // whole.
                            if(((ChoiceGroup) zipForm.get(1)).isSelected(0)){
                                rules[3][count++]=fullPath;
                    } else{
                                rules[3][count++]= fullPath + ProgramDescriptor.noMarker;
                            }
                        }
                    }
                    progressForm = new Form("Compressed file");
                    Display.getDisplay(this).setCurrent(progressForm);
                    // The compression job runs on its own thread with only section 3 set.
                    Thread zipThread = new ZipRunThread(this, zipFile, rules);
                    zipThread.start();
                    return;
                }              
            }
            case 22: { //Delete program
                Form readForm = (Form) d;
                int ruleChoice = ((ChoiceGroup) readForm.get(0)).getSelectedIndex();
                // A program whose parsed flag is set is refused; the delete form sets that flag on
                // the custom program at index 0 before it opens.
                if(programs[ruleChoice].parsed){
                    readForm.append("R\u00e2\u0301t nhi\u00ea\u0300u ng\u01b0\u01a1\u0300i no\u0301i \u0111\u00e2y la\u0300 m\u00f4\u0323t c\u00f4ng cu\u0323 hoa\u0300n ha\u0309o");
                    return;
                }
                // The entry above becomes selected and shown; deleting index 0 fails there and the
                // exception is swallowed.
                programChoice.delete(ruleChoice);
                try {
                    programChoice.setSelectedIndex(ruleChoice - 1, true);
                    showProgramFields(programs[ruleChoice - 1]);
                } catch (Exception eIR) {
                }
                Display.getDisplay(this).setCurrentItem(managementForm.get(0));
                // Later programs move down one slot, so with five programs, deleting number 2
                // moves 3 to 5 into 2 to 4 and clears slot 5.
                for (int i = ruleChoice; i < programCount; i++) {
                    programs[i] = programs[i + 1];
                }
                programs[programCount] = null;
                programCount--;
                return;
            }
            case 23: //Set document
                // Document browse lists files of any name, and listMode 5 gives multi-select no
                // priority-6 command.
                currentFilters = wildcardFilter;
                listDirectory((currentDir == null) ? null : currentDir.getPath() + currentDir.getName(), currentFilters);
                Display.getDisplay(this).setCurrent(mainList);
                listMode = 5;
                return;
               
             case 24: // Batch interface
                // The batch form is built on first use and keeps its text afterwards.
                if(batchForm==null){
                    createBatchForm();
                }
                Display.getDisplay(this).setCurrent(batchForm);
                return;
            case 25: { //Save program
                    // Save form items: 0 name, 1 modify or add, 2 way to save, 3 program type, 4
                    // file path, 5 message.
                    int posi=programChoice.getSelectedIndex();
                    byte[] saveBytes=null;
                    boolean useJad = false;
                    
                    String iniName=((TextField) saveForm.get(4)).getString();
                                        
                    // The file suffix, not the way choice, decides whether a plug-in is built.
                    if(iniName.endsWith(kipSuffix)) {
                        useJad = true;
                    }
                    
                    // Way 3 without a ".kip" path falls back to way 2 and replaces the message.
                    if (useJad == false && ((ChoiceGroup) saveForm.get(2)).getSelectedIndex() == 3) {
                        ((ChoiceGroup) saveForm.get(2)).setSelectedIndex(2, true);                        
                        saveForm.delete(5);
                        saveForm.append("No pressure into the package, the program can generate");
                        return;
                    }
                    //Build a plug-in
                    if (useJad) {
                        // The plug-in program carries the editable sections plus, in its embed
                        // section, the file it writes next to the plug-in.
                        ProgramDescriptor tmpProgram = new ProgramDescriptor("Create a plug-in");
                        StringBuffer sectionsContentBuf = new StringBuffer();
                        StringBuffer saveBuf = new StringBuffer();
                        String jadName = parentDir(iniName) + baseName(iniName) + iniSuffix;
                        for (int i = 0; i < 9; i++) {
                            if (programFields[i] == null || (programFields[i].getConstraints() == TextField.UNEDITABLE)) {
                                tmpProgram.sections[i] = null;
                                continue;
                            }
                            if (programFields[i].getString().startsWith(ProgramDescriptor.sectionKeys[i])) {
                                 //The embed section gets the plug-in file appended
                                if (i == 3) {
                                    // The plug-in's embed section lists every original path plus
                                    // the ini file, with archives marked "|No". The ini file gets
                                    // the same section holding file names only.
                                    String strIn = programFields[i].getString();
                                    String[] originSectionValues = ProgramDescriptor.extractValues(strIn, ProgramDescriptor.sectionKeys[3]);
                                    StringBuffer tmpSectionBuf = new StringBuffer();
                                    StringBuffer saveEmbedBuf = new StringBuffer();
                                    int len = originSectionValues.length;
                                    tmpSectionBuf.append(ProgramDescriptor.sectionKeys[3]).append(len + 1);
                                    saveEmbedBuf.append(ProgramDescriptor.sectionKeys[3]).append(len);
                                    for (int k = 0; k < len; k++) {
                                        if (hasArchiveSuffix(originSectionValues[k])) {
                                            tmpSectionBuf.append(ProgramDescriptor.openBrace).append(originSectionValues[k]).append("|No").append(ProgramDescriptor.closeBrace);                                        
                                        } else {
                                            tmpSectionBuf.append(ProgramDescriptor.openBrace).append(originSectionValues[k]).append(ProgramDescriptor.closeBrace);                                        
                                        }
                                            saveEmbedBuf.append(ProgramDescriptor.openBrace).append(fileName(originSectionValues[k])).append(ProgramDescriptor.closeBrace);                                        
                                    }
                                    tmpSectionBuf.append(ProgramDescriptor.openBrace).append(jadName).append(ProgramDescriptor.closeBrace);                                        
                                    
                                    sectionsContentBuf.append(tmpSectionBuf.toString()).append("\n");                                    
                                    saveBuf.append(saveEmbedBuf.toString()).append("\n");
                                } else {
                                    sectionsContentBuf.append(programFields[i].getString()).append("\n");
                                    saveBuf.append(programFields[i].getString()).append("\n");
                                }
                            } else {
                                tmpProgram.sections[i] = null;
                            }
                        }
                        System.out.println(sectionsContentBuf.toString());
                        // The program is parsed from the built content before the job thread gets
                        // it.
                        tmpProgram.content = sectionsContentBuf.toString();
                        tmpProgram.parse();
                        try {
                            byte[] output = saveBuf.toString().getBytes("utf-8");
                            // The ini file is deleted and recreated, then written in one call; a
                            // failure stops the save with an alert.
                            FileConnection jadFp = (FileConnection) Connector.open(jadName);
                            if (jadFp.exists()) {
                                jadFp.delete();
                            }
                            jadFp.create();
                            OutputStream tmpStream = jadFp.openOutputStream(output.length);
                            tmpStream.write(output);
                            tmpStream.close();
                        } catch (Exception eFileIO) {
                            eFileIO.printStackTrace();                            
                            Alert alt=new Alert("Prompt", "Write to a file fails, check the file path exists", null, AlertType.INFO);
                            Display.getDisplay(this).setCurrent(alt);
                            return;
                        }
                        progressForm = new Form("Create a plug-in");
                        Display.getDisplay(this).setCurrent(progressForm);
                        Thread saveThread = new NoJarRunThread(this, iniName, tmpProgram);
                        saveThread.start();
                        return;
                    }
                    // Modify keeps the selected slot; add takes the slot after the last program
                    // and raises the count.
                    if(((ChoiceGroup) saveForm.get(1)).getSelectedIndex()==0 ){                        
                          if(programChoice.getSelectedIndex()==0&&(((ChoiceGroup) saveForm.get(2)).getSelectedIndex()==0)){
                              saveForm.delete(5);
                              saveForm.append("Does not support the changes, consider adding or storage!");
                              return;
                          }
                        System.out.println("Modify the way" + ((ChoiceGroup) saveForm.get(1)).getSelectedIndex());
                    }else{                        
                        posi=programCount+1;
                        programCount++;                       
                    }
                    if(programs==null){
                        programs = new ProgramDescriptor[999]; 
                    }
                    // Only a warning message; the save goes on.
                    if(programCount>=programs.length-1){
                             saveForm.append("Big Brother has reached the limit, delete a few say it!");
                        }
                    // Slot 0, the custom program, is never rebuilt from the fields.
                    if(posi!=0){
                        programs[posi]=new ProgramDescriptor();
                        String filenew=((TextField) saveForm.get(0)).getString();
                        if(filenew.equals("")){
                            filenew="Program_new";
                        }
                        programs[posi].title=filenew;
                        System.out.println("j="+posi);

                        // Modify renames the existing choice entry; add appends one.
                        if(((ChoiceGroup) saveForm.get(1)).getSelectedIndex()==0){
                        programChoice.set(posi,filenew,null);
                        }else{
                           programChoice.append(filenew, null);
                        }
                        StringBuffer content=new StringBuffer();
                         // Locked fields and fields not starting with their key are left out; the
                         // content is the kept sections, each followed by a newline.
                         for (int i = 0; i < 9; i++) {
                            if (programFields[i] == null || (programFields[i].getConstraints() == TextField.UNEDITABLE)) {
                                programs[posi].sections[i] = null;
                                continue;                              
                            }
                            if (programFields[i].getString().startsWith(ProgramDescriptor.sectionKeys[i])) {
                                programs[posi].sections[i] = programFields[i].getString();
                                content.append(programs[posi].sections[i]).append("\n");
                            } else {
                                programs[posi].sections[i] = null;
                            }
                        }
                        programs[posi].content=content.toString();  
                        System.out.println(content.toString());
                        }
                        // Way 0 keeps the change in memory only, and it reaches RMS on exit. Way 1
                        // writes every program to the file in item 4, way 2 this program alone.
                        if(((ChoiceGroup) saveForm.get(2)).getSelectedIndex()==0){
                            // The main form's choice lacks an added program until Back (14)
                            // rebuilds it, which also selects this one.
                            programChoice.setSelectedIndex(posi, true);
                            showProgramFields(programs[posi]);
                            Display.getDisplay(this).setCurrent(managementForm);
                            return;
                        }else if(((ChoiceGroup) saveForm.get(2)).getSelectedIndex()==1){
                            serializePrograms();
                            saveBytes=programBytes;
                        }
                        // Way 2 writes only this program's content, the single-program layout that
                        // case 45 reads back.
                        if (((ChoiceGroup) saveForm.get(2)).getSelectedIndex()==2) {
                            try {
                                saveBytes = programs[posi].content.getBytes("utf-8");                                                                
                            } catch (Exception eFileIO) {
                               
                            }
                        }                          
                            // The target at item 4 is deleted and recreated, then written in one
                            // call.
                            try {
                                FileConnection iniFp = (FileConnection) Connector.open(((TextField) saveForm.get(4)).getString());
                                if (iniFp.exists()) {
                                    iniFp.delete();
                                }
                                iniFp.create();
                                OutputStream tmpStream = iniFp.openOutputStream(saveBytes.length);
                                tmpStream.write(saveBytes);
                                tmpStream.close();
                            } catch (Exception eFileIO) {
                               Alert alt=new Alert("Prompt", "Write to a file fails, check the file path exists", null, AlertType.INFO);
                            Display.getDisplay(this).setCurrent(alt);
                            return;
                            }                              
                             // On success management shows the saved program.
                             programChoice.setSelectedIndex(posi, true);
                            showProgramFields(programs[posi]);
                        Display.getDisplay(this).setCurrent(managementForm);                             
                         return;
                    }
            case 26: { //Merger
            // Only a warning message; the merge goes on.
            if(programCount>=programs.length-2){
                    saveForm.append("Big Brother has reached the limit, delete a few say it!");
                }
            // Plus one because the merge choices omit the custom program.
            int ruleChoiceA=((ChoiceGroup) saveForm.get(1)).getSelectedIndex()+1;
            int ruleChoiceB=((ChoiceGroup) saveForm.get(2)).getSelectedIndex()+1;    
            if(ruleChoiceA==ruleChoiceB){
                saveForm.delete(3);
                saveForm.append("!_! Two drops of the same program! Engaged in wool #_?");
                return;
            }
            String[][] ruleA=null;
            String[][] ruleB=null;
            // Both programs are split into sections and their values taken per section before
            // merging.
            ProgramDescriptor.splitSections(programs[ruleChoiceA]);
            ProgramDescriptor.splitSections(programs[ruleChoiceB]); 
            ruleA=programs[ruleChoiceA].getSectionValues();
            ruleB=programs[ruleChoiceB].getSectionValues();
            // A section present in only one program is taken as it is. Where both have it, the
            // result holds A's values, then B's values not already present: A with x and y and B
            // with y and z give 4 minus 1, so 3 slots holding x, y and z.
            for(int j=0;j<9;j++){
                if(ruleA[j]==null){
                    if(ruleB[j]!=null){
                        ruleA[j]=ruleB[j];
                        }
                }else  if(ruleB[j]!=null){
                    int lenl=ruleA[j].length+ruleB[j].length;
                    System.out.println("lenlBefore"+lenl);
                    
                    for(int u=0;u<ruleA[j].length;u++){
                        boolean repeat=false;
                        for(int i=0;i<ruleB[j].length;i++){
                            if (ruleA[j][u].equals(ruleB[j][i])) {
                                System.out.println("Repeat it" + ruleA[j][u]);
                                repeat = true;
                            }                            
                        }
                        if(repeat){
                            lenl--;
                        } 
                    }                 
                     System.out.println("lenl"+lenl);
                    String[] ruleC=new String[lenl];
                    for(int u=0;u<ruleA[j].length;u++){
                        ruleC[u]=ruleA[j][u];
                    }
                      int l= ruleA[j].length;
                      System.out.println("There is a problem here ");
                    for(int i=0;i<ruleB[j].length;i++){
                        boolean repeat=false;
                         for(int u=0;u<ruleC.length;u++){                             
                             System.out.println("ssa2:"+(ruleB[j][i]==null));
                             if(ruleC[u]!=null&& ruleC[u].equals(ruleB[j][i])){
                                repeat=true;
                            }                            
                        }
                         if(!repeat){
                              System.out.println("ssa2"+ruleB[j][i]);
                            System.out.println("l="+l);
                            ruleC[l++]=ruleB[j][i];
                        }
                    }
                    ruleA[j]=ruleC;                   
                }
            }
            // A blank title becomes "Merger" plus the count before the new program is added.
            String proTitle=((TextField) saveForm.get(0)).getString();
            if(proTitle.equals("")){
                proTitle="Merger"+programCount;
            }  
            programCount++;           
            programs[programCount]=new ProgramDescriptor();
            System.out.println("Current program number:"+programCount);
            programs[programCount].title=proTitle;
            StringBuffer contentA=new StringBuffer();
            StringBuffer contentB=new StringBuffer();
            for(int j=0;j<9;j++){
                if(ruleA[j]!=null){
                    contentB.setLength(0);
                    // Each section is rebuilt as its key, the value count and every value in
                    // braces, and the content joins the sections with newlines.
                    contentB.append(ProgramDescriptor.sectionKeys[j]).append(ruleA[j].length);
                    for(int i=0;i<ruleA[j].length;i++){
                        contentB.append(ProgramDescriptor.openBrace).append(ruleA[j][i]).append(ProgramDescriptor.closeBrace);
                    }
                    programs[programCount].sections[j]=contentB.toString().trim();
                    contentA.append(contentB.toString()).append("\n");
                }else{
                    programs[programCount].sections[j]=null;
                }
            }
            System.out.println(programs[programCount].sections[8]);
            programs[programCount].content=contentA.toString();
            programChoice.append(programs[programCount].title, null);    
            saveForm.append("Merger<"+programs[programCount].title+"> Has been completed");
            return;
            }
            case 27:
            // The main choice holds one entry more than the program count it was built with, so
            // this is true once a program was added since then; the newest is then selected and
            // shown.
            if (programCount >= customProgramChoice.size()) {
                programChoice.setSelectedIndex(programCount, true);                
                programs[programCount].parse();
                showProgramFields(programs[programCount]);
            }
            Display.getDisplay(this).setCurrent(managementForm);
            return;
            case 44: { //Confirm the working path
                // The field holds the full URL of the program file; its folder becomes the work
                // path.
                String newWorkPath = ((TextField) ((Form) d).get(0)).getString();
                if (confirmWorkPath(newWorkPath)) {
                    writeDefaultProgram(newWorkPath);
                    // writeDefaultProgram leaves the bundled bytes in programBytes, so this parses
                    // them without reading the file.
                    loadProgram(newWorkPath, true);
                    loadProgramChoices();
                    workPath = parentDir(newWorkPath);
                    mrAnPath = workPath + "YourFile_jar";
                    inputPathField.setString(workPath + "YourFile_jar");
                    System.out.println(workPath);
                    // "YourFile_jar" has no extension, so the output path stays as it was.
                    try {
                        String tmpAutoOutPath = workPath + baseName(inputPathField.getString()) + "-out"
                                + fileExtension(inputPathField.getString());
                        outputPathField.setString(tmpAutoOutPath);
                    } catch (Exception e) {
                    }
                    workPathSet = true;
                    // Completes the main form that the constructor left without its program
                    // choice.
                    customProgramChoice = new ChoiceGroup("Ch\u01b0\u01a1ng tri\u0300nh", Choice.POPUP, new String[]{"Tu\u0300y chi\u0309nh"}, null);
                    for (int i = 1; i <= programCount; i++) {
                        customProgramChoice.append(programs[i].title, null);
                    }
                    mainForm.append(customProgramChoice);
                    this.infoText = introText + creditsText;
                    mainForm.append(this.infoText);
                    Display.getDisplay(this).setCurrentItem(mainForm.get(3));
                    return;
                }
                return;
            }
            case 45: { //Read sub-programs or the total program
                // Choice 0 reads single programs from item 1; otherwise the whole program file
                // from item 2 replaces all programs.
                Form readForm = (Form) d;
                System.out.println("Error");
                if (((ChoiceGroup) readForm.get(0)).getSelectedIndex() == 0) {
                    String subPath = ((TextField) readForm.get(1)).getString();
                    try {
                        String dir = parentDir(subPath);
                        int starIdx = subPath.indexOf("/*");
                        String[] names = new String[programCount + 999];
                        int count = 0;
                        String suffix;
                        if (starIdx != -1) {
                            suffix = subPath.substring(starIdx + "/*".length());
                            System.out.println(dir + ":" + suffix);
                            Enumeration found = ((FileConnection) Connector.open(dir)).list("*" + suffix, true);
                            while (found.hasMoreElements()) {
                                names[count++] = (String) found.nextElement();
                            }
                        } else {
                            // A plain path reads one file, its title being the name without the
                            // extension, so "Foo.ini" gives "Foo".
                            suffix = fileExtension(subPath);
                            System.out.println(subPath);
                            count = 1;
                            names = new String[1];
                            names[0] = fileName(subPath).substring(starIdx + 1);
                            System.out.println(names[0]);
                        }
                        // A title already in programChoice stops the whole read; files read before
                        // it stay added.
                        readLoop:
                        for (int i = 0; i < count; i++) {
                            String name = names[i];
                            String title = name.substring(0, name.length() - suffix.length());
                            System.out.println(title);
                            for (int j = 0; j < programChoice.size(); j++) {
                                if (title.equals(programChoice.getString(j))) {
                                    System.out.println("Existing" + title);
                                    readForm.append("Program<" + title + "> Already exists, try to rename\n");
                                    break readLoop;
                                }
                            }
                            // The slot and title are set before loadProgram, which fills the
                            // content of programs[programCount].
                            programChoice.append(title, null);
                            programCount++;
                            programs[programCount] = new ProgramDescriptor();
                            programs[programCount].title = title;
                            if (loadProgram(parentDir(subPath) + name, false)) {
                                readForm.append("Program<" + title + "> Read the success!");
                            }
                        }
                    } catch (Exception eRead) {
                        eRead.printStackTrace();
                    }
                    readForm.append("Read complete\n");
                    return;
                }
                String kniPath = ((TextField) readForm.get(2)).getString();
                // programBytes is emptied so loadProgram reads the file, and the old bytes come
                // back if that fails.
                byte[] savedBytes = programBytes;
                programBytes = null;
                if (!loadProgram(kniPath, true)) {
                    programBytes = savedBytes;
                    readForm.append("Seemingly not a valid solution!");
                    return;
                }
                programChoice.deleteAll();
                programChoice.append("Custom program", null);
                loadProgramChoices();
                readForm.append("Read complete the total program\n");
                return;
            }
            case 46: //Pause
                // Only sets the flag; the running job stops at its next check.
                cancelRequested = true;
                return;
        }

    }

    /**
     * True when the string ends in any archive suffix.
     */
    private static boolean hasArchiveSuffix(String str) {
        boolean hasSfx = false;
        for (int i = 0, len = archiveSuffixes.length; i < len; i++) {
            if (str.endsWith(archiveSuffixes[i])) {
                hasSfx = true;
            }
        }
        return hasSfx;
    }

    /**
     * Deletes a file, or a folder with everything in it; returns false when the path is missing or
     * a step throws.
     */
    private boolean deletePath(String pathStr) {        
        try {
            FileConnection fp = (FileConnection) Connector.open(pathStr);
            if (!fp.exists()) {
                return false;
            }
            // Files go first, because FileConnection deletes only empty folders.
            if (fp.isDirectory()) {
                 foundPaths = new String[9990];
                 foundCount = 0;
                collectFiles(pathStr);
                System.out.println(foundPaths[0]);
                for (int i = 0; i < foundPaths.length; i++) {
                    if (foundPaths[i] == null) {
                        break;
                    }
                    FileConnection fpSub = (FileConnection) Connector.open(foundPaths[i]);
                    System.out.println(foundPaths[i]);
                    fpSub.delete();
                }
                // The walk lists parents before their children.
                foundPaths = new String[9990];
                foundCount = 0;
                collectFolders(pathStr);
                int j = 0;
                for(j=0;j<foundPaths.length;j++){
                    if(foundPaths[j]==null){
                        break;
                    }
                }
                //Folders still to delete
                int falseCount = j;
                // Each pass tries every folder and counts the deletions; a folder still holding a
                // subfolder fails and is tried again next pass. For a/ holding a/b/, pass 1
                // deletes only a/b/ and pass 2 deletes a/, after which the top folder goes.
                do {
                    for (int i = 0; i < j; i++) {
                        FileConnection fpSub = (FileConnection) Connector.open(foundPaths[i]);
                        System.out.println(foundPaths[i]);
                        try {
                            fpSub.delete();
                            falseCount--;                            
                        } catch (Exception eFalse) {
                            System.out.println("There is a folder under the folder");
                        }
                        System.out.println(falseCount);
                        if(falseCount==0){
                            break;
                        }
                    }                    
                    System.out.println(falseCount);
                    if(falseCount<=0){
                        fp=(FileConnection) Connector.open(pathStr);
                        fp.delete();
                        break;
                    }
                }while(true);                
            } else {
                fp.delete();
            }
            fp.close();
            return true;
        } catch (Exception eDELPath) {
            System.out.println("You can not delete ");
            return false;
        }
    }

    /**
     * Renames within the same folder; false when the source is missing or the rename throws.
     */
    private static boolean renamePath(String oldPathStr, String newPathStr) {
        FileConnection saPathFp;
        try {
            saPathFp = (FileConnection) Connector.open(oldPathStr);
            if (!saPathFp.exists()) {
                return false;
            }
            saPathFp.rename(newPathStr);
            saPathFp.close();
        } catch (Exception eRNError) {
            return false;
        }
        return true;
    }

    /**
     * At a root, whose name is empty, the roots are listed again and currentDir is cleared;
     * otherwise the parent folder is listed.
     */
    private void goUp() {
        if (currentDir.getName().equals("")) {
            listDirectory(null, currentFilters);
            currentDir = null;
            return;
        }
        listDirectory(currentDir.getPath(), currentFilters);
    }
    public void run() {
      
    }
 
    /**
     * Turns a run of bracketed decimal codes into characters and keeps the text before the first
     * open bracket and after the last close bracket.
     */
    private static String decodeCharCodes(String charsDesc) {
        StringBuffer strBuf = new StringBuffer();
        try {
            int preIdx = charsDesc.indexOf(ProgramDescriptor.openBracket.charAt(0), 0);
            int nxtIdx = charsDesc.lastIndexOf(ProgramDescriptor.closeBracket.charAt(0));
            // Text with no bracket pair, or with at most one character between them, comes back
            // unchanged.
            if (nxtIdx <= preIdx + 1 || preIdx < 0) {
                return charsDesc;
            }
            String cstr = charsDesc.substring(preIdx, nxtIdx + 1);
            String rstr = charsDesc.substring(nxtIdx + 1);                
            System.out.println(cstr + ":" + rstr);
            strBuf.append(charsDesc.substring(0, preIdx));
            int tmpIdx = 0;
            int openIdx;
            int closeIdx;
            // Each pass reads one bracketed number and moves on from its close bracket until the
            // last one is reached.
            do {
                openIdx = cstr.indexOf(ProgramDescriptor.openBracket.charAt(0), tmpIdx);
                closeIdx = cstr.indexOf(ProgramDescriptor.closeBracket.charAt(0), openIdx);
                System.out.println(cstr.substring(openIdx + 1, closeIdx));
                int cn = Integer.parseInt(cstr.substring(openIdx + 1, closeIdx));
 
                // 32 appends a space and then falls through to 0, which adds nothing; 10 gives
                // "\n"; 13 and every other number give "\r". So text, bracketed 13, bracketed 10,
                // then X becomes text "\r\n" X.
                switch (cn) {
                    case 32: {
                        strBuf.append(" ");
                    }
                    case 0: {
                        strBuf.append("");
                        break;
                    }
                    case 10: {
                        strBuf.append("\n");
                        break;
                    }
                    case 13: {
                        strBuf.append("\r");
                        break;
                    }
                    default: {
                        strBuf.append("\r");
                        break;
                    }
                }                                     
                tmpIdx = closeIdx;
            } while (openIdx >= 0 && (closeIdx < cstr.length() - 1));
            strBuf.append(rstr);
        } catch (Exception cEx) {
            cEx.printStackTrace();
        }
        return (strBuf.toString());
    }

    /**
     * Like decodeCharCodes, but writes each code as one raw byte (its low eight bits), with the
     * text around it in UTF-8; the result is a byte pattern for searching class files.
     */
    private static byte[] encodeCharCodes(String charsDesc) {
        ByteArrayOutputStream stBuf = new ByteArrayOutputStream();
        stBuf.reset();
        try {
            int preIdx = charsDesc.indexOf(ProgramDescriptor.openBracket.charAt(0), 0);
            int nxtIdx = charsDesc.lastIndexOf(ProgramDescriptor.closeBracket.charAt(0));
            // Text with no bracket pair is just its UTF-8 bytes.
            if (nxtIdx <= preIdx + 1 || preIdx < 0) {
                return charsDesc.getBytes("utf-8");
            }
            String cstr = charsDesc.substring(preIdx, nxtIdx + 1);
            String rstr = charsDesc.substring(nxtIdx + 1);                
            String lstr = charsDesc.substring(0, preIdx);
            stBuf.write(lstr.getBytes("utf-8"));
            int tmpIdx = 0;
            int openIdx;
            int closeIdx;
            do {
                openIdx = cstr.indexOf(ProgramDescriptor.openBracket.charAt(0), tmpIdx);
                closeIdx = cstr.indexOf(ProgramDescriptor.closeBracket.charAt(0), openIdx);
                int cn = Integer.parseInt(cstr.substring(openIdx + 1, closeIdx));
                stBuf.write(cn);
                tmpIdx = closeIdx;
            } while (openIdx >= 0 && (closeIdx < cstr.length() - 1));
            stBuf.write(rstr.getBytes("utf-8"));
        } catch (Exception ePeS) {
            System.out.println("Wrong");
            ePeS.printStackTrace();
        }
        return stBuf.toByteArray();
    }

    private static boolean contains(String strA, String strB) {
        if (strA.indexOf(strB) >= 0) {
            return true;
        }
        return false;
    }

    /**
     * Runs processFile with the static Settings values.
     */
    public final void processWithDefaults() {
        processFile(Settings.inputPath, Settings.outputPath, Settings.optionTable,Settings.mode);
    }

    /**
     * Runs one program over one archive; optionTable holds the nine section value lists, and mode
     * is the output-mode index. Files from section 3 are written first; then, unless packing, each
     * input entry is copied, skipped, rewritten or extracted. The optionTable array passed in is
     * changed, and progressForm must already exist.
     */
    public final void processFile(String inPath, String outPath, String[][] optionTable, int mode) {
        currentRules = optionTable;
        progressForm.append("Handle the file: " + inPath + "\n");
        System.out.println("Handle the file: " + inPath + "\n");
        progressForm.setCommandListener(this);
        progressForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));
        StringBuffer sDoBuf = new StringBuffer();
        // sDo joins the keys of the non-empty sections in order; equals on one key means only that
        // section is set, and contains tests for one section among others.
        for (int i = 0; i < 9; i++) {
            if (optionTable[i] != null) {
                if (optionTable[i].length > 0) {
                    sDoBuf.append(ProgramDescriptor.sectionKeys[i]);                    
                }
            }
        }
        String sDo = sDoBuf.toString();
        System.out.println("sDo=" + sDo);
        boolean removeClasses = false;
        boolean removeResources = false;
        boolean embedOnly = false;
        boolean rootAllowed = false;
        // Modes 0 to 2 act the same here; they differ only in how the output path was chosen.
        boolean pack = (mode == 3) ? true : false;
        boolean removeDirectories = false;
        if (mode == 4)
        {
           removeDirectories = true;
        }
        // Only section 0 set is search mode: only entries that meet the search rules reach the
        // output. A single value made of the angle brackets around ".*" turns this into extracting
        // the whole archive.
        if (sDo.equals(ProgramDescriptor.sectionKeys[0])) {
            removeClasses = true;
            if ((optionTable[0].length == 1)
                    && (optionTable[0][0].equalsIgnoreCase(new StringBuffer().append(ProgramDescriptor.openAngle).append(".*").append(ProgramDescriptor.closeAngle).toString()))) {
                rootAllowed = true;
                System.out.println("Chi\u0309 gia\u0309i ne\u0301n ");
            }
        }
        else if (removeDirectories)
        {        
                 if(outPath.endsWith("/")){
                     String tmpDefaultOutPath=parentDir(inPath) + baseName(outPath.substring(0, outPath.length() - 1) + ".") + fileExtension(inPath);
                     if(tmpDefaultOutPath.equalsIgnoreCase(inPath)){
                         tmpDefaultOutPath =parentDir(inPath) + baseName(outPath.substring(0, outPath.length() - 1) + ".") + "-out" + fileExtension(inPath);
                     }                     
                      outputPathField.setString(tmpDefaultOutPath);
                      outPath = tmpDefaultOutPath;
                 }             
                progressForm.append("Take non-search mode, automatically extract failed!" 
                        +" \n\n Renamed the output file:"+outputPathField.getString());
                removeDirectories = false;
            }
        // Only section 4 set makes folder exclusions show a message.
        if (sDo.equals(ProgramDescriptor.sectionKeys[4])) {
            removeResources = true;
        }
        
        // Only section 3 set lets a missing input switch to packing.
        if (sDo.equals(ProgramDescriptor.sectionKeys[3]))
        {
          embedOnly=true;
        }
        long startTime = System.currentTimeMillis();
        ZipReader reader = null;
        ArchiveWriter out = null;
        
        String jadPath = null;
        boolean generateJARFile = false;
        boolean generateJADFile = false;


        // A bare name, as output mode 1 produces, is put under the work path.
        String jarDir = outPath;
        if (!outPath.startsWith("file://")) {
            jarDir = (workPath + jarDir);
        }
        System.out.println(jarDir);
        try {
            // Extraction writes plain files, so no archive writer is opened for it.
            if (rootAllowed == false && removeDirectories == false) {
                out = new ArchiveWriter(jarDir);
                System.out.println("out="+out);
            }
           
        } catch (Exception e) {
            progressForm.append("\nCreation failed:" + jarDir);
            return;
        }
        try {           
            Vector embededEntries = null;
            StringItem embededItem = new StringItem("", " ");
            progressForm.append(embededItem);
            // Each embed path is added whole or, for a readable archive, entry by entry.
            if (contains(sDo, ProgramDescriptor.sectionKeys[3])) {
                for (int i = 0; i < optionTable[3].length; i++) {
                    boolean noCompress = false;
                    String librayPath = optionTable[3][i];
                    // noMarker on a file means store it whole; on a folder ("/" plus noMarker) it
                    // means keep the folder name.
                    if (librayPath.endsWith(ProgramDescriptor.noMarker)&&(!librayPath.endsWith("/"+ProgramDescriptor.noMarker))) {
                        noCompress = true;
                    }
                    // A leading "/" means a resource inside this MIDlet's own JAR.
                    if(librayPath.startsWith("file://")==false&&librayPath.startsWith("/")==false){
                        librayPath=workPath+librayPath;
                    }
                    System.out.println("Full path"+librayPath);
                    if(librayPath.length()<=0){
                         progressForm.append("Failure to read: " + librayPath);
                         continue;
                    }     
                   // An archive that ZipReader cannot open is stored as a plain file.
                   if(noCompress==false){
                   try{                       
                       reader = new ZipReader(librayPath);
                   embededEntries = reader.entries;
                   int num = embededEntries.size();
                       System.out.println("num="+num);
                   }catch(Exception cErr){
                       System.out.println("Not compressed"+reader==null);
                       noCompress=true;
                   }
                   }
                   embededItem.setText("Embedded in the file\n" + librayPath + "(" + (i + 1) + "/" + optionTable[3].length + ")\n");
                    if ((reader == null || embededEntries == null||noCompress)) {
                        System.out.println("Not compressed or non-automatic decompression");
                        byte[] fileBuf = null;
                        FileConnection fp = null;
                        if ((!librayPath.startsWith("/"))) {
                           
                            // Folder embed: every file found below it is stored under its path
                            // relative to toRemove.
                            if((librayPath.endsWith("/")||librayPath.endsWith("/"+ProgramDescriptor.noMarker))){                                
                                embededItem.setText("Embedded folder\n" + librayPath + "(" + (i + 1) + "/" + optionTable[3].length + ")\n");
                                System.out.println("add="+librayPath);
                                StringItem extItem=new StringItem("","");
                                progressForm.append(extItem);
                                foundPaths = new String[9990];
                                foundCount = 0;
                                String toRemove = null;
                                if(librayPath.endsWith("/")){
                                    toRemove = librayPath;                                      
                                }else if(librayPath.endsWith("/"+ProgramDescriptor.noMarker)){
                                    librayPath=librayPath.substring(0,librayPath.length()-ProgramDescriptor.noMarker.length());                                   
                                    toRemove=librayPath;
                                    toRemove=parentDir(toRemove.substring(0, toRemove.length()-1));
                                }
                                collectFiles(librayPath);
                                int all = 0;
                                for (all = 0; all < foundPaths.length; all++) {
                                     if (foundPaths[all] == null) {
                                         break;
                                     }
                                }   
                                if(all>0&&progressGauge==null){
                                    progressGauge = new Gauge("", false, 100, 0);
                                    progressForm.append(progressGauge);
                                }
                                // Gauge percent is items done times 100 over the total, so 3 of 12
                                // shows 25.
                                for (int si = 0; si < all; si++) {
                                    if(cancelRequested){
                                    showStopScreen();
                                    return;
                                }
                                    extItem.setText("Embedded in the file\n"+ foundPaths[si]            
                                    +"(" + (si+1) + "/" + (all ) + ")\n");                                        
                                    progressGauge.setValue((si+1) * 100 / (all));
                                    String tmpResPath=foundPaths[si].substring(toRemove.length());                                   
                                    System.out.println("sname="+tmpResPath);
                                    fp = (FileConnection) Connector.open(foundPaths[si]);
                                    InputStream streamTmp = fp.openInputStream();
                                   
                                     byte[] libBuf = new byte[(int) fp.fileSize()];
                                    streamTmp.read(libBuf);
                                    streamTmp.close();
                                    fp.close();
                                    System.out.println("Is it a problem here "+out);
                                    out.startFile(tmpResPath);
                                    out.writeData(libBuf);
                                    out.endFile();    
                                    // Unless packing, each embedded name joins section 4, so the
                                    // input entry of the same name is skipped later and the
                                    // embedded copy wins.
                                    if (pack == false) {
                                            if (contains(sDo, ProgramDescriptor.sectionKeys[4])) {
                                                String[] tmpResValues
                                                        = new String[optionTable[4].length + 1];
                                                System.arraycopy(optionTable[4], 0, tmpResValues, 0, optionTable[4].length);
                                                tmpResValues[optionTable[4].length] = tmpResPath;
                                                optionTable[4] = tmpResValues;
                                                System.out.println("Rule out the string"+optionTable[4][0]);
                                            } else {
                                                sDo = sDo + ProgramDescriptor.sectionKeys[4];
                                                optionTable[4] = new String[]{tmpResPath};
                                            }
                                        }
                                }                        
                            }else{    
                            System.out.println("T\u00e2\u0323p tin"+librayPath);
                            if(librayPath.endsWith(ProgramDescriptor.noMarker)){
                                librayPath=librayPath.substring(0,librayPath.length()-ProgramDescriptor.noMarker.length());
                            }
                            // A plain file is stored under its file name only, at the root of the
                            // archive.
                            String tmpResPath = fileName(librayPath);                           
                            fp = (FileConnection) Connector.open(librayPath);
                            InputStream streamTmp = fp.openInputStream();
                            fileBuf = new byte[(int) fp.fileSize()];
                            System.out.println("File size"+fp.fileSize());
                            streamTmp.read(fileBuf);
                            streamTmp.close();
                            fp.close();
                            out.startFile(tmpResPath);
                            out.writeData(fileBuf);
                            System.out.println("Written questions "+out);
                            out.endFile();
                            if (pack == false) {
                                            if (contains(sDo, ProgramDescriptor.sectionKeys[4])) {
                                                String[] tmpResValues
                                                        = new String[optionTable[4].length + 1];
                                                System.arraycopy(optionTable[4], 0, tmpResValues, 0, optionTable[4].length);
                                                tmpResValues[optionTable[4].length] = tmpResPath;
                                                optionTable[4] = tmpResValues;
                                            } else {
                                                sDo = sDo + ProgramDescriptor.sectionKeys[4];
                                                optionTable[4] = new String[]{tmpResPath};
                                            }
                                    }
                            }
                        } else {
                            librayPath.substring(1);
                            if(librayPath.endsWith(ProgramDescriptor.noMarker)){
                                librayPath=librayPath.substring(0,librayPath.length()-ProgramDescriptor.noMarker.length());
                            }
                            // A resource is stored under its file name, read in one call sized by
                            // available().
                            String tmpResPath = fileName(librayPath);
                            InputStream streamTmp = this.getClass().getResourceAsStream(librayPath);
                            fileBuf = new byte[streamTmp.available()];
                            streamTmp.read(fileBuf);
                            streamTmp.close();
                            System.out.println("Is it a problem here "+out);
                            out.startFile(tmpResPath);
                            out.writeData(fileBuf);
                            out.endFile();
                            if (pack == false) {
                                    if (contains(sDo, ProgramDescriptor.sectionKeys[4])) {
                                        String[] tmpResValues
                                                = new String[optionTable[4].length + 1];
                                        System.arraycopy(optionTable[4], 0, tmpResValues, 0, optionTable[4].length);
                                        tmpResValues[optionTable[4].length] = tmpResPath;
                                        optionTable[4] = tmpResValues;
                                    } else {
                                        sDo = sDo + ProgramDescriptor.sectionKeys[4];
                                        optionTable[4] = new String[]{tmpResPath};
                                    }
                            }
                        }
                    }else{
                    StringItem entryItem = new StringItem("", "");
                    progressForm.append(entryItem);
                    if (progressGauge == null) {
                        progressGauge = new Gauge("", false, 100, 0);
                        progressForm.append(progressGauge);
                    }
                    progressGauge.setValue(0);
                    int num = embededEntries.size();
                    System.out.println("num="+num);
                    // Entry 0 is skipped when the vector's first element is the reader itself;
                    // each entry is copied with writeEntry.
                    for (int j=embededEntries.elementAt(0)==reader?1:0;j< num; j++) {
                         if(cancelRequested){
                            showStopScreen();
                            return;
                        }
                        progressGauge.setValue((j + 1) * 100 / num);
                        entryItem.setText("Is embedded\n" + ((ZipEntry) embededEntries.elementAt(j)).name 
                                + "(" + (j+1) + "/" + (num) + ")\n");                        
                        out.writeEntry((ZipEntry) embededEntries.elementAt(j), reader);
                        if(pack==false){
                        if (contains(sDo, ProgramDescriptor.sectionKeys[4])) {
                            String[] tmpResValues
                                    = new String[optionTable[4].length + 1];
                            System.arraycopy(optionTable[4], 0, tmpResValues, 0, optionTable[4].length);
                            tmpResValues[optionTable[4].length] = ((ZipEntry) embededEntries.elementAt(j)).name;
                            optionTable[4] = tmpResValues;
                            System.out.println(optionTable[4].length);
                        } else {
                            sDo = sDo + ProgramDescriptor.sectionKeys[4];
                            optionTable[4] = new String[]{((ZipEntry) embededEntries.elementAt(j)).name};
                        }
                        }
                    }
                    // The first status item is relabelled to show the embedding finished.
                    embededItem.setText("Complete embedded" + embededItem.getText().substring("Is embedded".length()));
                    entryItem.setText("");
                    reader.release();
                }
                }
            }
        } catch (Throwable e) {
            // Errors as well as exceptions end the embed phase with a message; the input archive
            // is still processed.
            progressForm.append("Error: Failed embedded part of the file \n" + e + "\n");
        }
        try {
            reader.release();
        } catch (Exception ee) {
        }
        ZipEntry entry = null;
        try {
            
            // Packing never reads the input archive.
            if(pack==false){
            reader = new ZipReader(inPath);
            }
            
        } catch (Exception ep) {
            // A missing input ends the run, silently for "no_jar"; with only section 3 set the run
            // goes on as packing.
            if (embedOnly == false && pack==false) {
                if(!inPath.equals("no_jar")){
                    progressForm.append("Failure to read: " + inPath + "\n");
                }
               
                return;
            } else if (embedOnly) {
                progressForm.append("Input file can not read! Mode is automatically enabled packaged \n");
                pack =true;
            }
        }
        // Packing writes only the embedded files, so the output is closed here and the input
        // archive is not read.
        if (pack) {
            out.close();
            generateJARFile = true;
        }
        
        // Every input entry is handled below unless the run only embedded files into a packed
        // output.
        if (embedOnly == false || reader != null) {
            if (pack==false) {
                StringItem curItem = new StringItem("", "");
                progressForm.append(curItem);
                if (progressGauge == null) {
                    progressGauge = new Gauge("", false, 100, 0);
                    progressForm.append(progressGauge);
                }
                Vector embededEntries = null;
                embededEntries = reader.entries;
                if (embededEntries == null) {
                    progressForm.append("Decompression failure: " + inPath + "\n");
                    return;
                }                
                int num = embededEntries.size();
                // As in the embed loop, a first element equal to the reader is skipped.
                int k = embededEntries.elementAt(0) == reader ? 1 : 0;
                if (removeClasses && rootAllowed) {
                    String resPath = "";
                    for (; k < num; k++) {
                        if (cancelRequested) {
                            showStopScreen();
                            return;
                        }
                        progressGauge.setValue((k + 1) * 100 / num);
                        System.out.println(progressGauge.getValue());
                        entry = (ZipEntry) embededEntries.elementAt(k);
                        if (jarDir.endsWith("/")) {
                            resPath = jarDir;
                        } else {
                            int extIdx = inPath.lastIndexOf('.');
                            resPath = inPath.substring(0, extIdx) + "/";
                        }                        
                        curItem.setText("Is extracted\n" + entry.name + "(" + (k + 1) + "/" + num + ")\n");                        
                        System.out.println("Extract"+resPath+entry.name);
                        // Entries with an absolute name, a drive colon or a ".." segment are
                        // reported and not written. ensurePathExists creates any missing folders
                        // and an empty file, and a file already there is emptied, before the bytes
                        // are written.
                        if (isRelativeEntryName(entry.name) && ensurePathExists(resPath+entry.name)) {
                            try {
                                FileConnection dfp = (FileConnection) Connector.open(resPath + entry.name);
                                dfp.truncate(0);
                                OutputStream eOut = dfp.openOutputStream(dfp.fileSize());
                                eOut.write(reader.extractEntry(entry));
                                eOut.close();
                                dfp.close();
                            } catch (Exception eOut) {
                                System.out.println("Decompression failure");
                                progressForm.append("\nDecompression failure: " + entry.name);
                                eOut.printStackTrace();
                            }
                        } else {
                            progressForm.append("Creation failed: " + entry.name);  
                            System.out.println("Failed to create file");
                        }
                    }
                    curItem.setText("Extraction is completed \n");
                    progressForm.setTitle("Xem k\u00ea\u0301t qu\u0309a");
                    progressForm.append("Have been extracted to:\nFolder" + resPath + "\n Spent a total time " + (System.currentTimeMillis() - startTime) + " Millisecond\n");
                    return;
                }
                // The outer label lets the rule loops below end the current entry and move to the
                // next one.
                outer:
                for (; k < num; k++) {
                    if(cancelRequested){
                        showStopScreen();
                        return;
                    }
                    boolean entryChanged = false;
                    entry = (ZipEntry) embededEntries.elementAt(k);
                    String entryname = entry.name;
                    progressGauge.setValue((k + 1) * 100 / num);
                    curItem.setText("Being processed \n" + entryname + "(" + (k + 1) + "/" + num + ")\n");
                    System.out.println("Being processed " + entryname);
                    try {
                        // In search mode, angle-bracket values choose entries by name ending, and
                        // those entries are written whole, or extracted in mode 4.
                        if (removeClasses) {
                            for (int j = 0; j < optionTable[0].length; j++) {
                                if (!optionTable[0][j].startsWith(ProgramDescriptor.openAngle)) {
                                    continue;
                                }
                                if (!optionTable[0][j].endsWith(ProgramDescriptor.closeAngle)) {
                                    continue;
                                }
                                String ext = optionTable[0][j].substring(ProgramDescriptor.openAngle.length(),
                                        optionTable[0][j].length() - ProgramDescriptor.closeAngle.length());
                                if (!entryname.endsWith(ext)) {
                                    continue;
                                }
                                if (removeDirectories == false) {
                                    out.writeEntry((ZipEntry) embededEntries.elementAt(k), reader);
                                } else {
                                    String resPath = "";
                                    if (jarDir.endsWith("/")) {
                                        resPath = jarDir;
                                    } else {
                                        int extIdx = inPath.lastIndexOf('.');
                                        resPath = inPath.substring(0, extIdx) + "/";
                                    }                           
                                    curItem.setText("Is extracted\n" + entryname + "(" + (k + 1) + "/" + num + ")\n");                        
                                    System.out.println("Extract"+ resPath + entryname);
                                    if (isRelativeEntryName(entryname) && ensurePathExists(resPath+entryname)) {
                                        try {
                                            FileConnection dfp = (FileConnection) Connector.open(resPath + entryname);
                                            dfp.truncate(0);
                                            OutputStream eOut = dfp.openOutputStream(dfp.fileSize());
                                            eOut.write(reader.extractEntry(entry));
                                            eOut.close();
                                            dfp.close();
                                        } catch (Exception eOut) {
                                            System.out.println("Decompression failure");
                                            progressForm.append("Decompression failure:" + entryname + "\n");
                                            eOut.printStackTrace();
                                        }
                                    } else {
                                        progressForm.append("Creation failed: " + entryname);  
                                        System.out.println("Failed to create file");
                                    }    
                                }
                                continue outer;
                            }
                        }
                        // The manifest is rewritten when any of sections 5 to 8 is set; section 8
                        // also asks for a JAD. In search mode it is left out of the output.
                        if ((contains(sDo, ProgramDescriptor.sectionKeys[5])
                                || contains(sDo, ProgramDescriptor.sectionKeys[6])
                                || contains(sDo, ProgramDescriptor.sectionKeys[7])
                                || contains(sDo, ProgramDescriptor.sectionKeys[8]))
                                && entryname.equals("META-INF/MANIFEST.MF")) {
                            System.out.println("sDo="+sDo);
                            byte[] manifestBuf = null;
                            if ((manifestBuf = replaceManifest(reader.extractEntry(entry), sDo)) != null) {
                                if (contains(sDo, ProgramDescriptor.sectionKeys[8])) {
                                    generateJADFile = true;
                                }
                                progressForm.append("MFdisposed\n");
                                System.out.println("MFdealt with!");
                                if (removeClasses == false) {
                                    out.startFile(entry.name);
                                    out.writeData(manifestBuf);
                                    out.endFile();
                                }
                                continue;
                            }
                        }
                        // Section 4 values ending in "/" skip every entry under that prefix; other
                        // values skip the entry with exactly that name. A loop that ends early
                        // means a match.
                        if (contains(sDo, ProgramDescriptor.sectionKeys[4])) {
                            System.out.println("Ready to rule out");
                            int i = 0;
                            for (i = 0; i < optionTable[4].length; i++) {
                                if (optionTable[4][i].endsWith("/")) {
                                    if (entryname.startsWith(optionTable[4][i])) {
                                        curItem.setText("Exclude files\n" + entry.name + "(" + (k + 1) + "/" + num + ")\n");
                                        if (removeResources) {
                                            progressForm.append("Exclude files" + entry.name);
                                        }
                                        break;
                                    }
                                } else if (entryname.equals(optionTable[4][i])) {
                                    curItem.setText("Exclude files\n" + entry.name + "(" + (k + 1) + "/" + num + ")\n");
                                    System.out.println("Exclude files"+"\n" + entry.name );
                                    break;
                                }
                            }
                            if (i < optionTable[4].length) {
                                continue;
                            }
                        }
                        // Non-class entries are copied unchanged, except in search mode.
                        if (entryname.endsWith(".class") == false) {
                            if (removeClasses == false) {
                                out.writeEntry((ZipEntry) embededEntries.elementAt(k), reader);
                            }
                        } else {
                            // A class that cannot be extracted is copied unchanged.
                            byte[] origBuf = reader.extractEntry(entry);
                            if (origBuf == null) {
                                progressForm.append("Decompression failure: " + entry.name + "\n");
                                System.out.println("Decompression failure" + entry.name);
                                if (removeClasses == false) {
                                    out.writeEntry((ZipEntry) embededEntries.elementAt(k), reader);
                                }
                                continue;
                            }
                            boolean specRequired = false;
                            boolean rootRequired = true;
                            boolean[] selected = null;
                            boolean noExclode = true;
                            // Section 0 sorts its values: "(name)" values are entry names, other
                            // values are byte patterns, and patterns ending in noMarker form an
                            // alternatives list.
                            if (contains(sDo, ProgramDescriptor.sectionKeys[0])) {
                                specRequired = true;
                                selected = new boolean[optionTable[0].length];
                                for (int j = 0; j < optionTable[0].length; j++) {
                                    String tmpResValue = optionTable[0][j];
                                    if ((!tmpResValue.startsWith(ProgramDescriptor.openParen))
                                            || (!tmpResValue.endsWith(ProgramDescriptor.closeParen))) {
                                        rootRequired = false;
                                        System.out.println("Ho\u0103\u0323c ti\u0300m ki\u00ea\u0301m"+tmpResValue);
                                        if (!tmpResValue.endsWith(ProgramDescriptor.noMarker)) {
                                            selected[j] = false;
                                            System.out.println("Ho\u0103\u0323c ti\u0300m ki\u00ea\u0301m"+selected[j]);
                                        } else {
                                            selected[j] = true;
                                            noExclode=false;
                                            System.out.println("Ho\u0103\u0323c ti\u0300m ki\u00ea\u0301m"+selected[j]);
                                        }
                                    } else 
                                    {
                                            selected[j] = false;
                                 }
                                }
                            }
                            // An entry named by a "(name)" value passes at once. Otherwise every
                            // plain pattern must occur in the class, and when alternatives exist
                            // at least one must occur; a class that fails is copied unchanged,
                            // except in search mode.
                            if (specRequired) {
                                boolean basefound = false;
                                for (int j = 0; j < optionTable[0].length; j++) {
                                    String tmpResValue = optionTable[0][j];
                                    if ((!tmpResValue.startsWith(ProgramDescriptor.openParen))
                                            || (!tmpResValue.endsWith(ProgramDescriptor.closeParen))) {
                                        continue;
                                    }
                                    String libName = tmpResValue.substring(1, tmpResValue.length() - 1);
                                    if (entryname.equals(libName)) {
                                        basefound = true;
                                    }
                                }
                                // When every value is a "(name)" value, an entry named by none is
                                // tested against the bracketed text itself.
                                if (basefound == false) {
                                    for (int j = 0; j < optionTable[0].length; j++) {
                                        String tmpResValue = optionTable[0][j];
                                        if ((selected[j] == true)
                                                || ((tmpResValue.startsWith(ProgramDescriptor.openParen))
                                                && (tmpResValue.endsWith(ProgramDescriptor.closeParen))
                                                && (rootRequired == false))) {
                                            continue;
                                        }
                                        byte[] classNameBuf = encodeCharCodes(tmpResValue);
                                        System.out.println("String"+tmpResValue);
                                        if (containsBytes(origBuf, classNameBuf) == false) {
                                            System.out.println("Not found"+entryname);
                                            if (removeClasses == false) {
                                                out.writeEntry((ZipEntry) embededEntries.elementAt(k), reader);
                                            }
                                            continue outer;
                                        }
                                        System.out.println("And found to "+entryname);
                                    }
                                    boolean found = false;
                                    for (int y = 0; y < optionTable[0].length; y++) {                                           
                                        String tmpClassName = optionTable[0][y].substring(0,optionTable[0][y].length() - ProgramDescriptor.noMarker.length());
                                        if (selected[y] &&(containsBytes(origBuf, encodeCharCodes(tmpClassName)))){                                                
                                            found = true;
                                            break;
                                        }
                                    }
                                    if (!found && !noExclode) {
                                        if (removeClasses == false) {
                                            out.writeEntry((ZipEntry) embededEntries.elementAt(k), reader);
                                        }
                                        continue;
                                    }
                                }
                                progressForm.append("Meet conditions: " + entryname);
                            }
                            byte[] newBytes = null;
                            newBytes = origBuf;
                            // Replacement needs sections 1 and 2 and pairs their values by
                            // position up to the shorter list.
                            if (contains(sDo, ProgramDescriptor.sectionKeys[1])&&contains(sDo, ProgramDescriptor.sectionKeys[2])) {                             
                             byte[] patternBytes=null;
                             byte[] desBytes=null;
                             boolean replaceInPlace=true;
                             int repeat_times=0;
                             String fromString=null;
                                 repeat_times =optionTable[1].length<=optionTable[2].length?optionTable[1].length:optionTable[2].length;
                             
                             for(int i=0;i<repeat_times;i++){                                 
                                 replaceInPlace=true;
                                 fromString=optionTable[1][i];    
                                 // A find value ending in noMarker only matches constants that
                                 // equal it whole; without the marker it matches anywhere inside a
                                 // constant.
                                 if(fromString.endsWith(ProgramDescriptor.noMarker)){
                                     fromString=fromString.substring(0,fromString.length()-ProgramDescriptor.noMarker.length());
                                     replaceInPlace=false;
                                 }                                 
                               System.out.print(fromString);
                                 patternBytes=fromString.getBytes("utf-8");
                                 desBytes=optionTable[2][i].getBytes("utf-8");                                 
                                 // Equal-length pairs are overwritten in place; other pairs
                                 // rebuild the class file.
                                 boolean isEqual_replace=patternBytes.length==desBytes.length;
                                 System.out.print(fromString+"\n"+replaceInPlace+"");
                                 // The local flag goes in as replaceAll and the length test as
                                 // replaceInPlace. Any non-null result counts as a change.
                                 byte[] near_bytes = patchClassBytes(newBytes, patternBytes, desBytes, replaceInPlace, isEqual_replace);                                      
                                 if( near_bytes!= null) {
                                         entryChanged = true; 
                                         newBytes = near_bytes;
                                     }
                             }
                            }
                            // A changed class is written from its new bytes; an unchanged one is
                            // copied as it was.
                            if (entryChanged) {
                                out.startFile(entry.name);
                                out.writeData(newBytes);
                                out.endFile();
                                progressForm.append("Changes are complete:" + entryname);
                                System.out.println("Changes are complete" + entry.name);
                            } else {
                                out.writeEntry((ZipEntry) embededEntries.elementAt(k), reader);
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                curItem.setText("Processed\n");
                reader.release();
                generateJARFile = true;
            }
        }
        // The output is closed before the JAD step, so writeJadFile reads the final JAR size.
        try {
            reader.release();
            out.close();
        } catch (Exception e) {
        }
        if (generateJADFile) {
            // The JAD path swaps the last character for "d", so "game.jar" gives "game.jad".
            jadPath = jarDir.substring(0, jarDir.length() - 1) + "d";
            generateJADFile = writeJadFile(jarDir, manifestText, sDo);            
        }
        String resPath = "";
        if (generateJARFile && jarDir != null) {
            resPath += "Output file:" + jarDir + "\n";
        }
        if (generateJADFile && jadPath != null) {
            resPath += "Output file:" + jadPath + "\n";
        }
        resPath += "Spent a total time " + (System.currentTimeMillis() - startTime) + " Millisecond\n";
        progressForm.append(resPath);
    }

    /**
     * Appends every subfolder below the folder to foundPaths, each folder before its own
     * subfolders, hidden ones included.
     */
    private void collectFolders(String folderPath) {
        try {
            FileConnection fp = (FileConnection) Connector.open(folderPath);
            Enumeration content = fp.list("*", true);
            while (content.hasMoreElements()) {
                String fileName = content.nextElement().toString();
                FileConnection tmpfp = (FileConnection) Connector.open(folderPath + fileName);
                if (tmpfp.isDirectory()) {
                    System.out.println("Ho\u0103\u0323c th\u01b0 mu\u0323c");
                    foundPaths[foundCount++] = folderPath + fileName;
                    collectFolders(folderPath + fileName);
                }
               
            }
        } catch (Exception exFile) {
            exFile.printStackTrace();
        }
    }

    /**
     * Appends every file below the folder to foundPaths, walking subfolders first as they are met.
     */
    private void collectFiles(String folderPath) {
         try {
            FileConnection fp = (FileConnection) Connector.open(folderPath);
            Enumeration content = fp.list("*", true);
            while (content.hasMoreElements()) {
                String fileName = content.nextElement().toString();
                FileConnection tmpfp = (FileConnection) Connector.open(folderPath +fileName);
                if (tmpfp.isDirectory()) {
                    System.out.println("Ho\u0103\u0323c th\u01b0 mu\u0323c");
                    collectFiles(folderPath + fileName);                  
                } else {
                    foundPaths[foundCount++] = folderPath + fileName;
                }
            }
        } catch (Exception exFile) {
            exFile.printStackTrace();
        }      
    }

    /**
     * Plain scan for the pattern at every offset; true when any match exists.
     */
    private static boolean containsBytes(byte[] srcBytes, byte[] patternBytes) {
        int patternLen = patternBytes.length;
        int srcLen = srcBytes.length;
        boolean  containPattern = false;
        if (srcLen >= patternLen) {
            xloop:
            for (int i = 0; i <= srcLen - patternLen; i++) {
                for (int j = 0; j < patternLen; j++) {
                    if (srcBytes[i + j] != patternBytes[j]) {
                        continue xloop;
                    }
                }
                containPattern = true;
            }
        }
        return (containPattern);
    }

    /**
     * Replaces every non-overlapping match inside the window from offset for length bytes and
     * returns only that window's new bytes, or null when nothing matches.
     */
    private static byte[] replaceAllMatches(byte[] srcBytes, byte[] patternBytes, byte[] newpatternBytes,
            int offset, int length) {
        int pLen = patternBytes.length;
        int numMatches = 0;
        int[] iArr = matchPositions;
        int start = offset;
        int len = length;
        int end = -1;
        int max = 0;
        if (len >= pLen) {
            end = start + len - pLen + 1;
            max = iArr.length;
            outerLoop:
            for (int i = start; i < end; i++) {
                for (int j = 0; j < pLen; j++) {
                    if (srcBytes[i + j] != patternBytes[j]) {
                        continue outerLoop;
                    }
                }
                iArr[numMatches++] = i;
                // The scan jumps past each match, so matches never overlap.
                i += pLen - 1;
                
                if (numMatches == max) {
                    int[] tmpIArr = new int[max << 1];
                    System.arraycopy(matchPositions, 0, tmpIArr, 0, max);
                    matchPositions = iArr = tmpIArr;
                    max = iArr.length;
                }
            }
        }
        if (numMatches <= 0) {
            return (null);
        }
        int newLen = newpatternBytes.length;
        System.out.println("des"+newpatternBytes.length);
        // Window "abcab", "ab" replaced by "xyz": matches at 0 and 3 give 5 + (3 - 2) * 2 = 7
        // bytes, "xyzcxyz".
        byte[] newBytes = new byte[length + (newLen - pLen) * numMatches];
        int si = start;
        int di = 0; 
        int copyLength = 0;
        for (int i = 0; i < numMatches; i++) {
            int copyEnd = iArr[i];
            int copyStart = si;            
            copyLength = copyEnd - copyStart;
            if (copyLength > 0) {
                System.arraycopy(srcBytes, si, newBytes, di, copyLength);
                di += copyLength;
                }
            System.arraycopy(newpatternBytes, 0, newBytes, di, newLen);
            di += newLen;
            si = copyEnd + pLen;
        }
        if (si < (start + length)) {
            System.arraycopy(srcBytes, si, newBytes, di, (start + length) - si);
        }
        return (newBytes);
    }
    /**
     * Overwrites each match in the window with the first pattern-length bytes of the new pattern;
     * the caller passes patterns of equal length. Returns whether anything changed.
     */
    private static boolean replaceMatchesInPlace(byte[] srcBytes, byte[] patternBytes, byte[] newpatternBytes, int offset, int length) {
        int pLen = patternBytes.length;
        int start = offset;
        int len = length;
        int end = -1;
        boolean replased=false;
        if (len >= pLen) {
            end = start + len - pLen + 1;
            outerLoop:
            for (int i = start; i < end; i++) {
                for (int j = 0; j < pLen; j++) {
                    if (srcBytes[i + j] != patternBytes[j]) {
                        continue outerLoop;
                    }
                }
                replased=true;
                System.arraycopy(newpatternBytes, 0, srcBytes, i, pLen);
            }
        }
        return (replased);
    }

    // Walks the class file constant pool and patches the UTF-8 entries that contain the pattern
    private static byte[] patchClassBytes(
            byte[] srcBytes,
            byte[] patternBytes,
            byte[] newPatternBytes,
            boolean replaceAll,
            boolean replaceInPlace) {
        // Walks the class file's constant pool and patches the UTF-8 constants that match. Inputs
        // shorter than 10 bytes or than the pattern come back unchanged, and the caller counts
        // that as a change.
        if (srcBytes.length < patternBytes.length || srcBytes.length < 10) {
            return (srcBytes);
        }
        int patternLength = patternBytes.length;
        byte[] newBytes = null;
        boolean replaced = false;
        int lastCopiedPos = 0;
        System.out.println("b before the amendment "+srcBytes.length);
        try {
            // The pool count follows the 4-byte magic and two 2-byte version numbers, at offsets 8
            // and 9.
            int cIdx = 8;
            
            int count = ((srcBytes[cIdx++] & 0xff) << 8) | (srcBytes[cIdx++] & 0xff);
            // Pool slots run from 1 to count minus 1.
            for (int i = 1; i < count; i++) {
                byte tag = srcBytes[cIdx];
                int len = 5;
                switch (tag) {
                    // Tag 1 is a UTF-8 constant: a 2-byte length, then that many bytes. cIdx now
                    // points at the text, and the step below adds its length.
                    case 1: {
                        cIdx++;
                        len = (((srcBytes[cIdx++] & 0xff) << 8) | (srcBytes[cIdx++] & 0xff));                        
                        if (len >= patternLength) {
                            // In-place mode edits srcBytes directly; the length stays the same, so
                            // nothing else moves.
                            if (replaceInPlace) {
                                if (((len == patternLength) || (replaceAll == true))
                                        && (replaceMatchesInPlace(srcBytes, patternBytes, newPatternBytes, cIdx, len) == true)) {
                                    replaced = true;
                                }
                                break;
                            }
                            // Without replaceAll only a constant whose length equals the pattern
                            // can match, so the whole constant must equal it.
                            if (((len == patternLength) || (replaceAll == true))
                                    && (newBytes = replaceAllMatches(srcBytes, patternBytes, newPatternBytes, cIdx, len)) != null) {
                                // Bytes up to the old length field are copied, then the new
                                // big-endian length and text, and copying resumes after the old
                                // text. "com/a/Foo" (9 bytes) with "a" changed to "bb" becomes
                                // "com/bb/Foo" with length 10.
                                patchBuffer.write(srcBytes, lastCopiedPos, cIdx - 2 - lastCopiedPos);
                                int nLen = newBytes.length;
                                patchBuffer.write(nLen >> 8);
                                patchBuffer.write(nLen);
                                patchBuffer.write(newBytes);
                                lastCopiedPos = cIdx + len;
                                replaced = true;
                            }
                        }
                        break;
                    }
                    // Class and String constants take 3 bytes with the tag.
                    case 7:
                    case 8: {
                        len = 3;
                        break;
                    }
                    // Long and Double take 9 bytes and two pool slots, hence the extra i++.
                    case 5:
                    case 6: {
                        len = 9;
                        i++;
                        break;
                    }
                    // The remaining tags of the old class format each take 5 bytes.
                    default: {
                        len = 5;
                        break;
                    }
                }
                cIdx += len;
            }
        } catch (Exception ex) {
            return (null);
        }
        if (!replaced) {
            return (null);
        }
        // A rebuild copies the rest of the file after the last change and resets the shared
        // buffer.
        if (replaceInPlace == false) {
            patchBuffer.write(srcBytes, lastCopiedPos, srcBytes.length - lastCopiedPos);
            srcBytes = patchBuffer.toByteArray();
            patchBuffer.reset();
            return (srcBytes);
        }
        return (srcBytes);
    }
    
    /**
     * Writes a JAD beside the JAR from the rewritten manifest text, the section 8 lines, the JAR
     * size and a JAR URL; returns false on failure.
     */
    private boolean writeJadFile(String path,String sourceStr,String executingSetting){
        sourceStr=sourceStr.trim();
        StringBuffer jadBuf=new StringBuffer();
        jadBuf.append(sourceStr);
        if(contains(executingSetting,ProgramDescriptor.sectionKeys[8])){
            for(int i=0;i<currentRules[8].length;i++){
               jadBuf.append("\n");
               jadBuf.append(currentRules[8][i]);
            }
        }
        sourceStr=jadBuf.toString(); 
        // The size stays 0 when the JAR cannot be opened.
        long fileSize=0;
        try{
            FileConnection fp2=(FileConnection)Connector.open(path);
           fileSize=fp2.fileSize();
           System.out.println(path);
        }catch(Exception ePL){
        }
       String jarName=path.substring(path.lastIndexOf('/')+1);
       // "game.jar" gives the URL "game_jar", and a name ending "_jar" stays as it is.
       String jarShortName=jarName.substring(0, jarName.length()-".jar".length())+"_jar";
       String jadPath=path.substring(0, path.length()-"r".length()) + "d";
       System.out.println(jadPath);
        byte[] strbytes=null;
        try{
            strbytes=sourceStr.getBytes("utf-8");
        }catch(Exception exCT){
            progressForm.setTitle("Error: The string is converted to utf-8 byte array failure");
            return false;
        }
        byte[] aByte=strbytes;
        int aLen=aByte.length;
        // A CR LF followed by a space, which is a manifest continuation, is marked and removed
        // below, joining the wrapped line.
        for(int i=0;i<aLen;i++){
            if(aByte[i]==13&&aByte[i+1]==10&&aByte[i+2]==' '){
                aByte[i]='#';
                aByte[i+1]='#';
                aByte[i+2]='#';
            }
        }                
        FileConnection fp = null;
        try {
           sourceStr = new String(aByte, 0, aByte.length, "utf-8");            
            sourceStr=sourceStr.trim();
            
            int idx=-1;
            do{
                idx=sourceStr.indexOf("###");                
                if(idx!=-1){
                    sourceStr=sourceStr.substring(0, idx)+sourceStr.substring(idx+3);
                }                
            }while(idx!=-1);
            sourceStr.trim();
            // The JAR size and URL are appended after the manifest lines.
            sourceStr+="\nMIDlet-Jar-Size: "+fileSize+"\nMIDlet-Jar-URL: "+jarShortName;
            System.out.print(sourceStr);
            strbytes = sourceStr.getBytes("utf-8");
             fp = (FileConnection) Connector.open(jadPath);
             if (fp.exists() == false) {
                 fp.create();
             }
             // An existing JAD is emptied before writing.
             fp.truncate(0);
             OutputStream jadOut = fp.openOutputStream();
             jadOut.write(strbytes);
             jadOut.close();
             fp.close();
             return true;
        } catch (Exception jadErr) {
             progressForm.append("Error: Failed to create output jad text ");
              try {
                    fp.close();
              } catch (Exception eC) {
              }
             return false;
        }        
   }

    /**
     * Decodes the manifest, applies the section 5 and 6 replacements and the section 7 additions,
     * stores the text in manifestText for writeJadFile and returns it as UTF-8.
     */
    private byte[] replaceManifest(byte[] manifestBuf,String executingSetting) {  
       //get strings
        int len = manifestBuf.length;
        manifestText = null;
        try {
            manifestText = new String(manifestBuf, 0, len,"utf-8");
            manifestText=manifestText.trim();
            System.out.println(manifestText);
        } catch (Exception eUTF) {
            progressForm.append("\nError: the utf-8 byte array converted to string failure");
        }
        String sourceStr = manifestText;
        try {            
             System.out.println(executingSetting+ProgramDescriptor.sectionKeys[5]+ProgramDescriptor.sectionKeys[6]);
            // Sections 5 and 6 are paired by position up to the shorter list.
            if (contains(executingSetting, ProgramDescriptor.sectionKeys[5])
                    && contains(executingSetting, ProgramDescriptor.sectionKeys[6])) {
                 int sp = -1;
                 int ep = -1;
                 int len2 = currentRules[5].length <= currentRules[6].length ? currentRules[5].length : currentRules[6].length;
                 for (int i = 0; i < len2; i++) {
                     String targetStr = currentRules[5][i];
                     // A value with the separator names a start text and an end text, and the span
                     // from the start up to the end text is replaced, keeping the end. Without the
                     // separator the start text itself is replaced. With "A: " up to codes 13 and
                     // 10, and "A: 9" as replacement, "A: 1\r\nB: 2" becomes "A: 9\r\nB: 2".
                     int sep = targetStr.indexOf(ProgramDescriptor.separator);
                     if (sep != -1) {
                         String from = decodeCharCodes(targetStr.substring(0, sep));
                         String to = decodeCharCodes(targetStr.substring(sep + 1));
                         sp = sourceStr.indexOf(from);
                         ep = sourceStr.indexOf(to, sp);
                         System.out.println("Horses are clouds of God "+sp+":"+to);
                     } else {
                         String from = decodeCharCodes(targetStr);
                         sp = sourceStr.indexOf(from);
                         ep = sp + from.length();
                         System.out.println(from + " " + sp + " " + ep);
                     }
                     // A start text that is not found makes substring throw, which ends the
                     // remaining replacements with a message.
                     String tmp = sourceStr.substring(0, sp);
                     tmp = tmp + decodeCharCodes(currentRules[6][i]);
                     tmp = tmp + sourceStr.substring(ep);
                     sourceStr = tmp;
                 }
             }
         } catch (Exception eOut) {
             eOut.printStackTrace();
             System.out.println("MFreplace the failed");
             progressForm.append("MFreplace the failed");
         }
        StringBuffer stBuf = new StringBuffer();
        stBuf.append(sourceStr); 
         // Section 7 lines are appended, each after a CR LF; the last line ends with one too.
         if (contains(executingSetting, ProgramDescriptor.sectionKeys[7])) {
              for (int i = 0; i < currentRules[7].length; i++) {
                 stBuf.append("\r\n");
                 stBuf.append(currentRules[7][i]);
             }
         }
        // The manifest always ends with CR LF.
        stBuf.append("\r\n");
        manifestText=stBuf.toString();       
         byte[] newmanifestBuf = null;
         try {
             newmanifestBuf = manifestText.getBytes("utf-8");
         } catch (Exception cToS) {
             System.out.println("Problems"+newmanifestBuf.length);
         }
        return newmanifestBuf;
    }

    /**
     * Fills mainList with the roots for null, or with the folder's entries for a path ending in
     * "/"; other paths leave the list as it is. Exceptions are swallowed.
     */
    private void listDirectory(String dirName, String[] fileExt) {
        if (dirName == null) {
            Enumeration rootEnum = FileSystemRegistry.listRoots();
            mainList.deleteAll();
            while (rootEnum.hasMoreElements()) {
                mainList.append((String) rootEnum.nextElement(), folderIcon);
            }
        } else if (dirName.endsWith("/")) {
            try {
                // currentDir follows the listed folder, which goUp and the selection logic rely
                // on.
                currentDir = (FileConnection) Connector.open("file://" + dirName);
                Enumeration e = currentDir.list("*", true);
                mainList.deleteAll();
                // "..<" comes first, then the folders, then the files.
                mainList.append("..<", folderIcon);
                while (e.hasMoreElements()) {
                    String tmpName = (String) e.nextElement();
                    if (tmpName.endsWith("/")) {
                        mainList.append(tmpName, folderIcon);
                    }
                }
                // anyFilter lists every entry in this second pass; wildcardFilter lists every
                // file; otherwise the lowercased name must end in one of the suffixes.
                Enumeration e1 = currentDir.list("*", true);
                while (e1.hasMoreElements()) {
                    String tmpName = (String) e1.nextElement();
                    if (currentFilters == anyFilter || (currentFilters == wildcardFilter && !tmpName.endsWith("/"))) {
                        Image folderOrFile = fileIcon;
                        if (tmpName.endsWith("_jar") || tmpName.endsWith("_jar") || tmpName.endsWith(".zip") || tmpName.endsWith(".lib") || tmpName.endsWith(".kib")) {
                            try {
                                folderOrFile = Image.createImage("/zip.png");
                            } catch (Exception eCI) {
                                folderOrFile = fileIcon;
                            }
                        }
                        mainList.append(tmpName, folderOrFile);
                        continue;
                    }
                    for (int i = 0; i < fileExt.length; i++) {
                        if (tmpName.toLowerCase().endsWith(fileExt[i])) {
                            Image folderOrFile = fileIcon;
                            try {
                                if (tmpName.endsWith(".kni") || tmpName.endsWith(".ini")) {
                                    folderOrFile = Image.createImage("/ini.png");
                                } else if (tmpName.endsWith("_jar") || tmpName.endsWith("_jar")) {
                                    folderOrFile = Image.createImage("/jar.png");
                                } else if (tmpName.endsWith(".zip") || tmpName.endsWith(".lib") || tmpName.endsWith(".kib")) {
                                    folderOrFile = Image.createImage("/zip.png");
                                }
                            } catch (Exception eCI) {
                                folderOrFile = fileIcon;
                            }
                            mainList.append(tmpName, folderOrFile);
                            // A file is listed once, even where two suffixes match it ("_jar" is in
                            // archiveSuffixes twice).
                            break;
                        }
                    }
                }
            } catch (Exception eL) {
            }
        }
    }

    /**
     * Everything up to and including the last '/'; a string without a slash gives an empty result.
     */
    private static String parentDir(String str) {
        return (str.substring(0, str.lastIndexOf('/') + 1));
    }

    /**
     * True only for a relative entry name: no leading slash, no drive colon, no ".." segment.
     */
    private static boolean isRelativeEntryName(String name) {
        if (name == null) {
            return false;
        }
        // Backslashes count as separators.
        String n = name.replace('\\', '/');
        if (n.startsWith("/") || n.indexOf(':') != -1) {
            return false;
        }
        // Segments are checked one by one, so "a/../b" is refused while "a..b/c" passes.
        int start = 0;
        while (start <= n.length()) {
            int end = n.indexOf('/', start);
            if (end == -1) {
                end = n.length();
            }
            if (n.substring(start, end).equals("..")) {
                return false;
            }
            start = end + 1;
        }
        return true;
    }

    private static String fileName(String str) {
        return (str.substring(str.lastIndexOf('/') + 1));
    }

    /**
     * From the last '.', dot included; a string without a dot throws.
     */
    private static String fileExtension(String str) {
        return str.substring(str.lastIndexOf('.'));
    }

    /**
     * A name containing '=' is cut before it, so "Foo=4.kip" gives "Foo"; otherwise the extension
     * is removed.
     */
    private static String baseName(String str) {
        String fname = fileName(str);
        int idx = fname.indexOf('=');
        if (idx != -1) {
            return (fname.substring(0, idx));
        }
        return fname.substring(0, fname.length() - fileExtension(str).length());
    }
  
    /**
     * Item commands dispatched by priority; 30 to 34 act on the section field the command came
     * from.
     */
    public void commandAction(Command c, Item item) {
        int cid = c.getPriority();
        TextField tmpField = null;
        if (cid >= 30 && cid <= 34)
        {
           tmpField = (TextField) item;
        }
        switch (cid) {
            // Same exit as the screen handler.
            case 3:
                if(workPathSet){
                    persistRecords(true);
                }
                System.out.println("Thoa\u0301t");
                notifyDestroyed();
                break;
            case 10://Browse sub-program files

                Display.getDisplay(this).setCurrent(mainList);
                currentFilters = iniFilters;
                listMode = 2;
                try {
                    listDirectory(workPath.substring("file://".length()), currentFilters);
                } catch (Exception ee) {
                    listDirectory(null, currentFilters);
                }
                break;
            case 11: {// Browse total program files
                    Display.getDisplay(this).setCurrent(mainList);
                    currentFilters = kniFilters;
                    listMode = 3;
                    try {
                        listDirectory(workPath.substring("file://".length()), currentFilters);
                    } catch (Exception ee) {
                        listDirectory(null, currentFilters);
                    }
                    break;
                }
            case 12: { //Browse files to embed
                    Display.getDisplay(this).setCurrent(mainList);
                    currentFilters = anyFilter;
                    listMode = 1;
                    try {
                        listDirectory(workPath.substring("file://".length()), currentFilters);
                    } catch (Exception ee) {
                        listDirectory(null, currentFilters);
                    }
                    break;
                }
            // Relays Start as a SCREEN-typed command, so the program comes from the management
            // fields.
            case 13:
                commandAction(new Command("Start processing", Command.SCREEN, 13), mainForm);
                break;
            // Only while no work path is set: the folder of the input path, without its trailing
            // slash, becomes workPath and programs are loaded. The command is then removed from
            // the field.
            case 15:
                if (!workPathSet) {
                    String tmpPathStr = inputPathField.getString();
                    if (!tmpPathStr.startsWith("file://")) {
                        Alert alt = new Alert("Prompt", "Invalid working directory: \n", null, AlertType.INFO);
                        Display.getDisplay(this).setCurrent(alt);
                        return;
                    }
                    workPath = tmpPathStr.substring(0, tmpPathStr.lastIndexOf('/'));
                    boolean loaded = loadProgram(workPath, true);
                    if (!loaded) {
                        Alert alt = new 
                                Alert("Prompt", "Invalid working directory: \n", null, AlertType.INFO);
                        Display.getDisplay(this).setCurrent(alt);
                        return;
                    } else {
                        tmpPathStr = "Working path settings: \n" + workPath + loaded;
                        Alert alt = new Alert("Prompt", tmpPathStr, null, AlertType.INFO);
                        Display.getDisplay(this).setCurrent(alt);
                        workPathSet = true;
                    }
                }
                 try {
                        inputPathField.removeCommand(c);
                    } catch (Exception eC) {
                    }
                break;
                         
            case 16: //Show the basic syntax
                if(true){
                    StringBuffer referenceBuf=new StringBuffer();
                    // The syntax text is built once; its Back command has priority 17, which opens
                    // management in the screen handler.
                    if(helpText==null){
                        referenceBuf.append("*ClassRelated\n");
                        referenceBuf.append("Search and seize:N{search and seize the contents of 1}..."+"{contents of N}\n");
                        referenceBuf.append("Find:N{search string1}..."+"{stringN}\n");
                        referenceBuf.append("Replace:N{replacement string 1}..."+"{string N}\n");
                        referenceBuf.append("Embed:N{embedded path 1}..."+"{path N}\n");
                        referenceBuf.append("Remove:N{remove the path 1}..."+"{the path N}\n");
                        referenceBuf.append("*MFRelated\n");
                        referenceBuf.append("Located:N{positioning 1a|1b}..."+"{Na|Nb}\n");
                        referenceBuf.append("Insert:N{insert string 1}..."+"{string N}\n");
                        referenceBuf.append("Post meeting:N{string after 1}..."+"{string complement N}\n");
                        referenceBuf.append("Guide:N{guide string 1}..."+"{string N}\n");
                        referenceBuf.append("\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\u2014\n");
                        referenceBuf.append("Sarang Hamnida\n");
                        referenceBuf.append("# \u00a0I completed the basic syntax and interface\n");
                        helpText=referenceBuf.toString();
                    }
                    Form urlForm=new Form("Basic syntax");
                    urlForm.append(helpText);
                    urlForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 17));
                    urlForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(urlForm);
                    
                }break;
            
            // Opens the browser, listing the roots when no folder is current.
            case 17:
                Display.getDisplay(this).setCurrent(mainList);
                if(currentDir==null){
                        listDirectory(null, currentFilters);
                }
                break;
            // Builds the save form; itemStateChanged fills its path field from the way and type
            // choices.
            case 21: { //To the storage stage
                    saveForm = new Form("L\u01b0u ch\u01b0\u01a1ng tri\u0300nh");
                    saveForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));
                    saveForm.addCommand(new Command("L\u01b0u", Command.SCREEN, 25));
                    saveForm.append(new TextField("T\u00ean ch\u01b0\u01a1ng tri\u0300nh m\u01a1\u0301i", programChoice.getString(programChoice.getSelectedIndex()), 1024, TextField.ANY));
                    saveForm.append(new ChoiceGroup("", Choice.EXCLUSIVE, new String[]{
                                "Amend the proposal", "T\u00ean ch\u01b0\u01a1ng tri\u0300nh"
                            }, null));
                    saveForm.append(new ChoiceGroup("Ways to save", Choice.POPUP, new String[]{
                                "Temporary storage", "Write the total case ", "The case of raw ingredients ", "Create a plug-in"
                            }, null));
                    saveForm.append(new ChoiceGroup("Loa\u0323i ch\u01b0\u01a1ng tri\u0300nh", Choice.POPUP, new String[]{
                                "M\u0103\u0323c \u0111i\u0323nh", "Packing mode","Extract's"
                            }, null));
                    saveForm.append(new TextField("File path", workPath + kniFileName, 1024, TextField.ANY));
                    if (programChoice.getSelectedIndex() == 0) {
                        saveForm.append("Custom programs can not be modified, can be stored");
                    }else{
                        saveForm.append("Temporary storage will be written when exiting RMS");
                    }
                    saveForm.setItemStateListener(this);
                    saveForm.setCommandListener(this);
                    Display.getDisplay(this).setCurrent(saveForm);
                    break;
                }
            // The program-read form takes the place of embedSetForm; its browse commands 10 and 11
            // fill items 1 and 2.
            case 22: { //Read programs
                embedSetForm = new Form("\u0110ang \u0111o\u0323c ch\u01b0\u01a1ng tri\u0300nh ");
                embedSetForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 12));
                embedSetForm.addCommand(new Command("Read", Command.SCREEN, 45));
                embedSetForm.append(new ChoiceGroup("",Choice.EXCLUSIVE,new String[]{"Sub-program","Total program "},null));
                Item subPackage = new TextField("Sub-program path", workPath + "*" + iniSuffix, 1024, TextField.ANY);
                subPackage.addCommand(new Command("Tri\u0300nh duy\u00ea\u0323t", Command.SCREEN, 10));
                Item kniPackage = new TextField("Total program path ", workPath + kniFileName, 1024, TextField.ANY);
                kniPackage.addCommand(new Command("Tri\u0300nh duy\u00ea\u0323t", Command.SCREEN, 11));
                embedSetForm.append(subPackage);
                embedSetForm.append(kniPackage);
                subPackage.setItemCommandListener(this);
                kniPackage.setItemCommandListener(this);
                embedSetForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(embedSetForm);
                break;
            }
            // Merge choices list programs 1 to programCount, so index plus 1 is the program; Back
            // has priority 27.
            case 24: { //Merger
                saveForm=new Form("Merger");
                saveForm.addCommand(new Command("Tr\u01a1\u0309 v\u00ea\u0300", Command.BACK, 27));
                saveForm.addCommand(new Command("Merger", Command.SCREEN,26));
                saveForm.append(new TextField("T\u00ean ch\u01b0\u01a1ng tri\u0300nh m\u01a1\u0301i",
                        programChoice.getString(programChoice.getSelectedIndex())+"_Co",1024,TextField.ANY));
                ChoiceGroup sc1=new ChoiceGroup("Option A\r",Choice.POPUP,new String[0],null);
               ChoiceGroup sc2=new ChoiceGroup("Option B\r",Choice.POPUP,new String[0],null);
               for(int i=1;i<=programCount;i++){
                    sc1.append(programs[i].title,null);
                    sc2.append(programs[i].title,null);
                }
                // The merge choice starts at the program selected in management, or at the first
                // one when the custom program is selected.
                int indexTmp=0;
                if(programChoice.getSelectedIndex()!=0){
                    indexTmp=programChoice.getSelectedIndex()-1;
                }
                saveForm.append(sc1);
                sc1.setSelectedIndex(indexTmp, true);
                saveForm.append(sc2);
                saveForm.append("Two different programs into meaningful ");
                saveForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(saveForm);
                break;
            }
            // The delete list copies programChoice, so its indexes are program slots.
            case 25: { //Delete program
                Form dlPForm=new Form("Xo\u0301a ch\u01b0\u01a1ng tri\u0300nh");
                ChoiceGroup deletePCG=new ChoiceGroup("Cho\u0323n",Choice.POPUP,new String[0],null);
                for(int j=0;j<programChoice.size();j++){
                    deletePCG.append(programChoice.getString(j),null);
                }
                // Marks the custom program so case 22 refuses it.
                programs[0].parsed=true;
                dlPForm.append(deletePCG);
                deletePCG.setSelectedIndex(programChoice.getSelectedIndex(), true);
                dlPForm.append("Dude, write a program is not easy Oh ... and then think about");
                dlPForm.addCommand(new Command("Xo\u0301a", Command.SCREEN,22));
                dlPForm.addCommand(new Command("Hu\u0309y", Command.BACK,17));
                dlPForm.setCommandListener(this);
                Display.getDisplay(this).setCurrent(dlPForm);
                break;            
            }
            // Locked fields are left out whenever a program is built from the fields.
            case 30: //Toggle editable
                if (tmpField.getConstraints() != TextField.UNEDITABLE) {
                    tmpField.setConstraints(TextField.UNEDITABLE);
                } else {
                    tmpField.setConstraints(TextField.ANY);
                }
                break;
            // Empties a section to its bare key.
            case 31://Clear the section to its key
                for(int i=0;i<9;i++){
                    if(tmpField.equals(programFields[i])){
                        tmpField.setString(ProgramDescriptor.sectionKeys[i]);
                    }
                }
                break;
            // Copies the field text after the section key.
            case 32: //copy
                for(int i=0;i<9;i++){
                    if(tmpField.equals(programFields[i])){
                        insertText=tmpField.getString().substring(ProgramDescriptor.sectionKeys[i].length());
                    }
                }
                break;
            // Inserts the copied text at the caret.
            case 33: { //paste
                int ip=tmpField.getCaretPosition();
                String newString=tmpField.getString().substring(0,ip)+insertText+tmpField.getString().substring(ip);
                System.out.println(newString+ip);
                tmpField.setString(newString);
                 break;
            }
            // Puts back the built-in sample for that section.
            case 34://Restore the sample
                for(int i=0;i<9;i++){
                    if(tmpField.equals(programFields[i])){                         
                        tmpField.setString(ProgramDescriptor.sectionSamples[i]);
                    }
                }             
                break;
        }
    }

    /**
     * Reacts to item changes on the batch settings, main, save and management forms; the batch
     * form takes every event while it is open.
     */
    public void itemStateChanged(Item tmpItem) {
        if (batchSettingsForm != null) {
            boolean unified = false;
            // With the unify box ticked, changing one file's program or mode sets the same choice
            // for every file.
            if (((ChoiceGroup) batchSettingsForm.get(0)).isSelected(0)) {
                unified = true;
            }
            for (int i = 1; i < batchSettingsForm.size(); i++) {
                if (tmpItem.equals(batchSettingsForm.get(i)) && (unified)) {
                    // Index modulo 4 equal to 3 is a program choice and 0 a mode choice; j starts
                    // at the first such item (0 becomes 4) and steps by four.
                    if (i % 4 == 3 || i % 4 == 0) {
                        System.out.println("hello"+ i);
                        int selected = ((ChoiceGroup) batchSettingsForm.get(i)).getSelectedIndex();
                        for (int j = i % 4; j < batchSettingsForm.size(); j += 4) {
                            if (j == 0) {
                                j = 4;
                            }
                            ((ChoiceGroup) batchSettingsForm.get(j)).setSelectedIndex(selected, true);
                            if (j % 4 == 0) {
                                String inputpath = ((TextField) batchSettingsForm.get(j - 3)).getString();
                                String outputpath = ((TextField) batchSettingsForm.get(j - 2)).getString();
                                try {
                                    if(((ChoiceGroup) batchSettingsForm.get(j)).getSelectedIndex()==1){
                                        String preMakeup=parentDir(outputpath)+baseName(outputpath)+ "/";
                                        ((TextField) batchSettingsForm.get(j - 2)).setString(preMakeup);
                                    }else if(outputpath.endsWith("/")){
                                         String preMakeup=parentDir(inputpath) + baseName(outputpath.substring(0, outputpath.length() - 1) + ".") + fileExtension(inputpath);
                                         if(preMakeup.equalsIgnoreCase(inputpath)){
                                             preMakeup=parentDir(inputpath) + baseName(outputpath.substring(0, outputpath.length() - 1) + ".") + "-out" + fileExtension(inputpath);
                                         }
                                      ((TextField) batchSettingsForm.get(j - 2)).setString(preMakeup);
                                    }
                                } catch (Exception ex) {
                                }
                            }
                        }
                    }
                }
            }
            return;
        }
         String inPath = inputPathField.getString();
        String outPath = outputPathField.getString();        
        if (outputModeChoice != null && tmpItem.equals(outputModeChoice)) {
            // A folder or a non-URL in the input falls back to the last picked archive, or to
            // mrAnPath.
            if (!inPath.startsWith("file://") || inPath.endsWith("/")) {
                inPath = (lastInputPath != null) ? lastInputPath : mrAnPath;
            }
            inputPathField.setString(inPath);
            inputPathField.setConstraints(TextField.ANY);
            outputPathField.setConstraints(TextField.ANY);
            int outputModeIndex = outputModeChoice.getSelectedIndex();
            switch (outputModeIndex) {
                // Custom output is the input with "-out" before the extension, or a name built
                // from a previous folder output.
                case 0:
                    if (inPath.endsWith("/") == false) {
                        String tmpAutoOutPath = parentDir(inPath) + baseName(inPath) + fileExtension(inPath);
                        if(tmpAutoOutPath.equalsIgnoreCase(inPath)){
                             tmpAutoOutPath = parentDir(inPath) + baseName(inPath) + "-out" + fileExtension(inPath);
                        }
                        outputPathField.setString(tmpAutoOutPath);
                    }
                    if (outPath.endsWith("/")) {
                        String tmpAutoOutPath = parentDir(inPath) + baseName(outPath.substring(0, outPath.length() - 1) + ".") + fileExtension(inPath);
                        if(tmpAutoOutPath.equalsIgnoreCase(inPath)){
                             tmpAutoOutPath = parentDir(inPath) + baseName(outPath.substring(0, outPath.length() - 1) + ".") + "-out" + fileExtension(inPath);
                        }
                        outputPathField.setString(tmpAutoOutPath);
                    }
                    outputPathField.setConstraints(TextField.ANY);
                    break;
                // A bare file name, which processFile puts under the work path.
                case 1:
                    outputPathField.setString(fileName(inPath));
                    break;
                case 2:
                    String tmpAutoOutPath = parentDir(outPath.substring(0, outPath.length() - 1)) + baseName(inPath) + "-" + programs[programChoice.getSelectedIndex()].title + fileExtension(inPath);
                    outputPathField.setString(tmpAutoOutPath);
                    outputPathField.setConstraints(TextField.UNEDITABLE);
                    break;
                // Packing turns a folder output back into a file and locks the input, which
                // packing never reads.
                case 3:
                    if(outPath.endsWith("/")){
                         outputPathField.setString(outPath.substring(0,outPath.length()-1) + fileExtension(inPath));                    
                    }
                    inputPathField.setConstraints(TextField.UNEDITABLE);
                    break;
                // Extract makes the output a folder named after the output file.
                case 4:
                    try {
                        outputPathField.setString(parentDir(outPath) + baseName(outPath) + "/");
                    } catch (Exception pE) {
                    }
                    break;                        
            }
            return;
        }
        // Choosing a stored program on the main form selects, parses and shows it in management,
        // and the info text lists its embed section.
        if (customProgramChoice != null && (customProgramChoice.getSelectedIndex() != 0) && tmpItem.equals(customProgramChoice)) {
            programChoice.setSelectedIndex(customProgramChoice.getSelectedIndex(), true);
            mainForm.delete(4);
            infoText = introText;
            programChoice.setSelectedIndex(customProgramChoice.getSelectedIndex(), true);
            programs[customProgramChoice.getSelectedIndex()].parse();
            showProgramFields(programs[customProgramChoice.getSelectedIndex()]);
            if (programs[customProgramChoice.getSelectedIndex()].sections[3] != null && customProgramChoice.getSelectedIndex() != 0) {
                infoText = infoText + "Make sure the following packages embedded in the presence of \n" + programs[customProgramChoice.getSelectedIndex()].sections[3];
            }
            mainForm.append(infoText);
        }
         // This runs on every item change, so the info text is rebuilt whenever the main choice is
         // on its first entry.
         if (customProgramChoice != null && (customProgramChoice.getSelectedIndex() == 0)) {
            mainForm.delete(4);
            infoText = introText + creditsText;
            mainForm.append(infoText);
            customProgramChoice.setSelectedIndex(0, true);
        }
        if (saveForm != null) {            
            if (tmpItem.equals(saveForm.get(1))) { //Modify / add store mode
                if (((ChoiceGroup) saveForm.get(1)).getSelectedIndex() == 1) {
                    //A new program gets a suggested name
                     String t=programChoice.getString(programChoice.getSelectedIndex()) +"_New";                    
                    ((TextField) saveForm.get(0)).setString(t);
                }
            }
            // Way 1 targets the program file and way 2 "<title>-MrAn.ini". Way 3 uses ".kip" when
            // an editable embed section exists, else the ini suffix; program type 1 or 2 adds "=3"
            // or "=4", the output-mode index of packing or extracting, which baseName cuts off
            // again.
            if ((tmpItem.equals(saveForm.get(2))) || tmpItem.equals(saveForm.get(3))||tmpItem.equals(saveForm.get(1))) {  //Update the file path for the storage way
                if (((ChoiceGroup) saveForm.get(2)).getSelectedIndex() == 1) {
                    ((TextField) saveForm.get(4)).setString(workPath + kniFileName);
                }
                if (((ChoiceGroup) saveForm.get(2)).getSelectedIndex() == 2) {
                    ((TextField) saveForm.get(4)).setString(workPath + programChoice.getString(programChoice.getSelectedIndex()) + iniSuffix);
                }
                if (((ChoiceGroup) saveForm.get(2)).getSelectedIndex() == 3) {
                    int selectedIndex=((ChoiceGroup) saveForm.get(3)).getSelectedIndex();
                    boolean modeEmbed=false;                    
                    if ((programFields[3] != null)&&(programFields[3].getConstraints() != TextField.UNEDITABLE)&&
                            (programFields[3].getString().startsWith(ProgramDescriptor.sectionKeys[3]))) {
                        modeEmbed=true;}
                        String usedSfx=modeEmbed?kipSuffix:iniSuffix;
                    if(selectedIndex==1||selectedIndex==2){
                            ((TextField) saveForm.get(4)).setString(workPath + programChoice.getString(programChoice.getSelectedIndex())+"="+(selectedIndex+2)+ usedSfx);
                    }else{
                        ((TextField) saveForm.get(4)).setString(workPath+ programChoice.getString(programChoice.getSelectedIndex()) + usedSfx);
                        }
                    }
            }
        }
         if (tmpItem.equals(programChoice)||tmpItem.equals(customProgramChoice)) {
            // Automatic naming follows a change of program.
            if (outputModeChoice.getSelectedIndex() == 2) {
                String tmpAutoOutPath = parentDir(outPath.substring(0, outPath.length() - 1)) + baseName(inPath) + "-" + programs[programChoice.getSelectedIndex()].title + fileExtension(inPath);
                outputPathField.setString(tmpAutoOutPath);
            }
            // Picking a program in management parses and shows it; index 0 shows the custom
            // program.
            if(tmpItem.equals(programChoice)){
            int index = programChoice.getSelectedIndex();
            System.out.println("Index"+index);
            if (index != 0) {
                programs[index].parse();
                showProgramFields(programs[index]);
            } else {
                showProgramFields(customProgram);
            }
            Display.getDisplay(this).setCurrentItem(managementForm.get(0));
            }
        }
    }

    
    protected void startApp() {
    }

    protected void pauseApp() {
    }

    /**
     * Called by the platform on destruction; it writes the store whether or not the work path was
     * set.
     */
    protected void destroyApp(boolean tmpBool) {         
        System.out.println(workPath);
         persistRecords(true);
    }

    /**
     * Accessors let the worker threads reach this MIDlet's state.
     */
    void setProcessing(boolean b) {
        processing = b;
    }

    String[][] getCurrentRules() {
        return currentRules;
    }

    void clearCancel() {        
        cancelRequested = false;
    }

    Form getProgressForm() {
        return progressForm;
    }

   
}
