import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

/*******************************************************************************
 * The CommandTextField class creates an enhanced TextField with standard
 * commands (Paste, Copy, etc.) added.
 ******************************************************************************/
public final class CommandTextField extends TextField {

    /***************************************************************************
     * Constructs a text field item.
     *
     * @param label The label of the text display (tag)
     * @param text The initial text content of the field
     **************************************************************************/
    public CommandTextField(final String label, final String text) {
        // Holds at most 4096 characters with no input constraint. An initial text longer than that
        // makes the constructor throw IllegalArgumentException.
        super(label, text, 4096, TextField.ANY);

        /* Command:
         * Label | Type | Priority
         */
        addCommand(new Command("Deal with this", Command.SCREEN, 13));
        // A lower priority value ranks as more important, so "Deal with this" (13) leads and the
        // commands that follow rank in ascending value up to 34.
        addCommand(new Command("L\u01b0u", Command.SCREEN, 21));
        addCommand(new Command("Kho\u0301a/M\u01a1\u0309 kho\u0301a", Command.SCREEN, 30));
        addCommand(new Command("Reset", Command.SCREEN, 31));
        addCommand(new Command("Che\u0301p", Command.SCREEN, 32));
        addCommand(new Command("Da\u0301n", Command.SCREEN, 33));
        addCommand(new Command("M\u0103\u0323c \u0111i\u0323nh", Command.SCREEN, 34));
    }
}
