/*
 * Keeps a list of player names in a static Vector and stores it as one dash-joined UTF-8 string in
 * record 1 of the "pkList" store. The constructor loads the stored names. showPkList builds the
 * list form, and commandAction handles adding, deleting and saving. Adding and deleting change
 * only the in-memory list; the store is rewritten only when Done is chosen. containsName checks
 * names against the list.
 */
package bot;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;
import lib.RecordStore;

public final class PkListScreen implements CommandListener {

    private Command cmdDone;
    private Command cmdAdd;
    private Command cmdDelete;
    private Command cmdOk;
    private Command cmdCancel;

    private ChoiceGroup pkChoice;
    private Form       addForm;
    private Form       listForm;
    private TextField  nameField;

    private Image icon;
    /**
     * Shared by every instance and kept in the order the names were added; the OK handler does not
     * check for duplicates.
     */
    private static Vector pkNames = new Vector();

    /**
     * Created eagerly, so getInstance builds a new screen only if this field has been set to null.
     */
    public static PkListScreen instance = new PkListScreen();
    public static PkListScreen getInstance() {
        if (instance == null) {
            instance = new PkListScreen();
        }
        return instance;
    }

    public PkListScreen() {
        // Appends the stored names to the shared static list.
        loadNames();
        cmdDone   = new Command("Xong",  Command.EXIT,   1);
        cmdAdd    = new Command("Thêm",  Command.SCREEN, 1);
        cmdDelete = new Command("Xóa",   Command.SCREEN, 2);
        cmdOk     = new Command("OK",    Command.OK,     1);
        cmdCancel = new Command("Hủy",   Command.EXIT,   1);
    }

    public final void showPkList() {
        // With no names, the form has no choice group and no Delete command, so a Delete command
        // can only come from a form where pkChoice has been built.
        if (pkNames.size() <= 0) {
            listForm = new Form("Danh sách PK");
            listForm.addCommand(cmdDone);
            listForm.addCommand(cmdAdd);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            try {
                // If the image fails to load, the exception is swallowed and entries are appended
                // with whatever icon is held, which is null until an image has loaded.
                icon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }
            listForm = new Form("Danh sách PK");
            pkChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
            for (int i = 0; i < pkNames.size(); i++) {
                final String s = (String) pkNames.elementAt(i);
                pkChoice.append(s, icon);
            }
            listForm.append(pkChoice);
            listForm.addCommand(cmdDone);
            listForm.addCommand(cmdAdd);
            listForm.addCommand(cmdDelete);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cmdDone) {
            // The store is deleted first so that saveRecord recreates it with a single record.
            deleteStore("pkList");
            if (pkNames.size() <= 0) {
                saveRecord(1, "");
            } else {
                final StringBuffer s;
                (s = new StringBuffer()).append("");
                for (int i = 0; i < pkNames.size(); i++) {
                    final String s2 = (String) pkNames.elementAt(i);
                    // Each name is followed by a dash, so the names "ab" and "cd" are saved as
                    // "ab-cd-".
                    s.append(s2).append("-");
                }
                saveRecord(1, s.toString());
            }
            // The main screen is shown even if saving failed, because saveRecord swallows its
            // exceptions.
            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
            GameData.showMessage("Đã lưu thành công!");
        }
        if (command == cmdAdd) {
            addForm = new Form("Thêm ingame bạn muốn PK");
            nameField = new TextField("Tên:", null, 5000, TextField.ANY);
            addForm.append(nameField);
            addForm.addCommand(cmdOk);
            addForm.addCommand(cmdCancel);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }
        if (command == cmdDelete) {
            final int selectedIndex;
            // With no selection, nothing is removed and the form stays as it is.
            if ((selectedIndex = pkChoice.getSelectedIndex()) < 0) {
                return;
            }
            final String string = pkChoice.getString(selectedIndex);
            // Only the first entry equal to the selected text is removed before the form is
            // rebuilt.
            for (int j = 0; j < pkNames.size(); j++) {
                if (string.equals((String) pkNames.elementAt(j))) {
                    pkNames.removeElementAt(j);
                    showPkList();
                    break;
                }
            }
        }
        if (command == cmdCancel) {
            showPkList();
        }
        if (command == cmdOk) {
            final String string2;
            // Empty input is ignored, and the list form is shown again in either case.
            if (!(string2 = nameField.getString()).equals("")) {
                pkNames.addElement(string2);
            }
            showPkList();
        }
    }

    private static void loadNames() {
        final String loadRecord;
        // "null" is the fallback that loadRecord returns on any read failure, so a missing store
        // leaves the list unchanged.
        if (!(loadRecord = loadRecord(1, "null")).equals("null")) {
            final String s2;
            final Vector vector = new Vector();
            final String s = s2 = "-";
            String string;
            // Example: "ab-cd" becomes "ab-cd-"; the dash at 2 yields "ab" and sets i to 3; the
            // dash at 5 yields "cd" and sets i to 6; no further dash ends the loop.
            if (!loadRecord.endsWith(s)) {
                string = loadRecord + s;
            } else {
                string = loadRecord;
            }
            int i = 0;
            for (int index = string.indexOf(s); index != -1; index = string.indexOf(s2, i)) {
                vector.addElement(string.substring(i, index));
                i = index + s2.length();
            }
            final String[] array = new String[vector.size()];
            vector.copyInto(array);
            for (int j = 0; j < array.length; ++j) {
                pkNames.addElement(array[j]);
            }
        }
    }

    private static void deleteStore(final String s) {
        try {
            RecordStore.deleteRecordStore(s);
        } catch (Exception ex) {
        }
    }

    private static void saveRecord(final int n, final String s) {
        try {
            final javax.microedition.rms.RecordStore dpenRecordStore;
            // The store is opened, or created if absent; an empty store gets 1 − 0 = 1 blank
            // record, so that record id 1 exists for setRecord to overwrite.
            int numRecords = (dpenRecordStore = RecordStore.dpenRecordStore("pkList", true)).getNumRecords();
            if (numRecords <= 0) {
                final byte[] array = new byte[0];
                for (int i = 0; i < 1 - numRecords; ++i) {
                    dpenRecordStore.addRecord(array, 0, 0);
                }
            }
            final byte[] bytes = s.getBytes("UTF-8");
            dpenRecordStore.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception ex) {
        }
    }

    private static String loadRecord(final int n, final String s) {
        try {
            // Any failure, such as a missing record or a bad encoding, returns the caller's
            // default s.
            return new String(lib.RecordStore.dpenRecordStore("pkList", true).getRecord(1), "UTF-8");
        } catch (Exception ex) {
            return s;
        }
    }

    /**
     * Returns true if the given player name is in the PK list.
     * The name is passed through ImageStore.encodeName() before the lookup.
     */
    public static boolean containsName(final String s) {
        return pkNames.contains(ImageStore.encodeName(s));
    }
}
