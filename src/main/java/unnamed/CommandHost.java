/*
 * Contract for a screen that supplies its commands, handles command and pointer input, and
 * displays a message string.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;

public interface CommandHost {

    public Command[] getCommands();

    public boolean onCommand (Command command, Displayable d);

    public boolean onPointerPressed (int i, int j);

    public void showMessage (String s);
}
