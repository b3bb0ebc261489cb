/*
 * Shows a single information form with fixed text, an optional image and a scrolling ticker, and
 * gives it one exit command. startApp builds the form and registers the MIDlet as its command
 * listener, so selecting that command reaches commandAction, which routes it through
 * mycommand_action to destroyApp. destroyApp drops every field and then calls notifyDestroyed to
 * end the MIDlet.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Ticker;
import javax.microedition.midlet.MIDlet;

public class MrAn extends MIDlet implements CommandListener {
     Form form;
     Display display;
     Ticker MrAntick = new Ticker("DevTwo - Http://forum.example - Http://wapsite.example");
     Command mycommand = new Command("Tho\u00e1t", Command.EXIT, 0);
     Image MrAnAVATAR = null;

	/**
	 * A new Form is built on each call, so if the platform calls startApp again after pauseApp,
	 * the old form and its content are replaced by a fresh copy.
	 */
	public void startApp() {
	    form = new Form(null);
        form.setCommandListener(this);
		display = Display.getDisplay(this);
		display.setCurrent(form);
        form.append("Author  : DevOne\nShared  : DevTwo\nForum   : forum.example\nWapsite: wapsite.example\n__________________\n"

                    + "M\u01a1\u0309 ScreenChanger l\u00ean \u0111\u00ea\u0309 ta\u0323o va\u0300 c\u00e2\u0323p nh\u00e2\u0323t h\u00ea\u0323 th\u00f4\u0301ng ch\u01b0\u01a1ng tri\u0300nh, sau \u0111o\u0301 \"Thoa\u0301t\", va\u0300o la\u0323i ch\u01b0\u01a1ng tri\u0300nh"
                    + "\n+ Cho\u0323n \u0111\u01b0\u01a1\u0300ng d\u00e2\u0303n t\u01a1\u0301i Game.zip"
                    + "\n+ Ke\u0301o xu\u00f4\u0301ng cho\u0323n ch\u01b0\u01a1ng tri\u0300nh (la\u0300 size ma\u0300 ba\u0323n mu\u00f4\u0301n) tu\u0300y cho\u0323n va\u0300 Start"
                    + "\n- Xu\u00e2\u0301t hi\u00ea\u0323n NewScreen_jar trong th\u01b0 mu\u0323c MrAn. \u0110\u00f4\u0309i t\u00ean va\u0300 test."
                    + "\nCa\u0309m \u01a1n ba\u0323n \u0111a\u0303 s\u01b0\u0309 du\u0323ng ch\u01b0\u01a1ng tri\u0300nh\nScreenChanger!");
        try {
         // A missing or unreadable image resource is ignored here, and the form shows no image.
         MrAnAVATAR = Image.createImage("/MrAn.jpg");
        } catch(Exception e){}
        if (MrAnAVATAR != null) {
            form.append(MrAnAVATAR);
        }
        form.addCommand(mycommand);
        form.setTicker(MrAntick);

    }

	/**
	 * No state is released here; the only step is a request for garbage collection, so the form is
	 * unchanged when the MIDlet resumes.
	 */
	public void pauseApp() {         
		   System.gc();
	}
	/**
	 * The condition argument is ignored, and the fields are cleared before notifyDestroyed so that
	 * nothing keeps the form, image or ticker reachable.
	 */
	public void destroyApp(boolean condition) {
		form = null;
    	display = null;
        MrAnAVATAR = null;
        mycommand = null;
        MrAntick = null;
        System.gc();
		notifyDestroyed();
	}

	public void commandAction( Command command, Displayable displayable ){
		// Both checks compare references, so only the exit command on the form built by the latest
		// startApp ends the MIDlet, and any other command or screen is ignored.
		if (displayable == form) {
			if (command == mycommand) {
				mycommand_action();
			}
		}


	}

 	public void mycommand_action() {
	    destroyApp(true);
	}
}
