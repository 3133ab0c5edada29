/*
 * Manages a list of player names held in a static Vector and saved as record 1 of the "pkList"
 * record store. The constructor loads the saved names, and showList builds the list form.
 * commandAction handles the form commands: Done rewrites the store and returns to
 * GameScreen.screen, Add opens a name entry form, OK and Cancel go back to the list, and Delete
 * removes the selected entry. Edits stay in memory until Done is pressed. containsName lets other
 * code check a name.
 */
package app.game;

import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;
import lib.RecordStore;

public final class PkListMenu implements CommandListener {
    private Command doneCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;
    private ChoiceGroup pkChoiceGroup;
    private Form addForm;
    private Form listForm;
    private TextField nameField;
    private Image ktImage;
    private static Vector pkNames = new Vector();
    /**
     * pkNames must be declared above this field, because the constructor's loadNames appends to it
     * during class initialisation. Each construction appends the stored names again.
     */
    public static PkListMenu instance = new PkListMenu();

    public static PkListMenu getInstance() {
        if (instance == null) {
            instance = new PkListMenu();
        }
        return instance;
    }

    public PkListMenu() {
        loadNames();
        // These are MIDP Command types: 7 is EXIT, 1 is SCREEN and 4 is OK. Done and Cancel share
        // EXIT and are told apart by identity.
        this.doneCommand = new Command("Xong", 7, 1);
        this.addCommand = new Command("Thêm", 1, 1);
        this.deleteCommand = new Command("Xóa", 1, 2);
        this.okCommand = new Command("OK", 4, 1);
        this.cancelCommand = new Command("Hủy", 7, 1);
    }

    public final void showList() {
        // The empty-list form has no Delete command, so Delete can only come from a form that has
        // a filled pkChoiceGroup.
        if (pkNames.size() <= 0) {
            this.listForm = new Form("Danh sách PK");
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        } else {
            try {
                // A failed image load is ignored, and items are then appended with whatever
                // ktImage already holds, possibly null.
                this.ktImage = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }
            this.listForm = new Form("Danh sách PK");
            // Type 1 is Choice.EXCLUSIVE, so at most one name is selected.
            this.pkChoiceGroup = new ChoiceGroup(null, 1);
            for (int i = 0; i < pkNames.size(); i++) {
                String name = (String) pkNames.elementAt(i);
                this.pkChoiceGroup.append(name, this.ktImage);
            }
            this.listForm.append(this.pkChoiceGroup);
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.addCommand(this.deleteCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == this.doneCommand) {
            // The whole store is deleted first, so saveToRecord recreates it and writes record 1
            // from scratch. For example, names "a" and "b" are stored as "a-b-".
            deleteRecordStore("pkList");
            if (pkNames.size() <= 0) {
                saveToRecord(1, "");
            } else {
                StringBuffer stringBuffer = new StringBuffer();
                for (int i = 0; i < pkNames.size(); i++) {
                    String name = (String) pkNames.elementAt(i);
                    stringBuffer.append(new StringBuffer().append(name).append("-").toString());
                }
                saveToRecord(1, stringBuffer.toString());
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
            GameClient.showMessage("Đã lưu thành công!");
        }
        if (command == this.addCommand) {
            this.addForm = new Form("Thêm ingame bạn muốn PK");
            this.addForm.append(this.nameField = new TextField("Tên:", null, 5000, 0));
            this.addForm.addCommand(this.okCommand);
            this.addForm.addCommand(this.cancelCommand);
            this.addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
        }
        if (command != this.deleteCommand) {
            if (command == this.cancelCommand) {
                showList();
            }
            if (command == this.okCommand) {
                String name;
                // Empty input is ignored, and duplicate names are accepted.
                if (!(name = this.nameField.getString()).equals("")) {
                    pkNames.addElement(name);
                }
                showList();
            }
        } else {
            // Deletion matches the displayed text and removes the first equal entry. If nothing
            // matches, the form is left unchanged.
            int selectedIndex = this.pkChoiceGroup.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }
            String name = this.pkChoiceGroup.getString(selectedIndex);
            for (int i = 0; i < pkNames.size(); i++) {
                if (name.equals(pkNames.elementAt(i))) {
                    pkNames.removeElementAt(i);
                    showList();
                    return;
                }
            }
        }
    }

    // Names are stored as one "-"-separated string in record 1 of "pkList".
    private static void loadNames() {
        String stored;
        // The fallback "null" is returned when the record cannot be read, and the list then stays
        // empty.
        if (!(stored = loadFromRecord(1, "null")).equals("null")) {
            String separator = "-";
            Vector parts = new Vector();
            // A trailing separator is added so the loop also captures the last name. For example,
            // "a-b" becomes "a-b-" and yields "a" and "b". A name containing "-" reloads split
            // into several names.
            if (!stored.endsWith(separator)) {
                stored = new StringBuffer().append(stored).append(separator).toString();
            }
            int start = 0;
            for (int end = stored.indexOf(separator); end != -1; end = stored.indexOf(separator, start)) {
                parts.addElement(stored.substring(start, end));
                start = end + separator.length();
            }
            String[] names = new String[parts.size()];
            parts.copyInto(names);
            for (int i = 0; i < names.length; i++) {
                pkNames.addElement(names[i]);
            }
        }
    }

    private static void deleteRecordStore(String name) {
        try {
            // Any exception, such as a store that does not exist, is ignored.
            RecordStore.celeteRecordStore(name);
        } catch (Exception e) {
        }
    }

    private static void saveToRecord(int recordId, String text) {
        try {
            javax.microedition.rms.RecordStore store;
            int numRecords;
            // The store is opened with create set to true. An empty store gets 1 - numRecords
            // empty records, which is one, so record ID 1 exists before setRecord writes to it.
            if ((numRecords = (store = RecordStore.cpenRecordStore("pkList", true)).getNumRecords()) <= 0) {
                byte[] bs = new byte[0];
                for (int i = 0; i < 1 - numRecords; i++) {
                    store.addRecord(bs, 0, 0);
                }
            }
            // UTF-8 here matches the decoding in loadFromRecord, so names with non-ASCII text
            // survive a save and reload.
            byte[] bytes = text.getBytes("UTF-8");
            store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    private static String loadFromRecord(int recordId, String fallback) {
        try {
            // Always reads record 1 of "pkList". The argument fallback is returned only when
            // something fails.
            byte[] record = RecordStore.cpenRecordStore("pkList", true).getRecord(1);
            return new String(record, "UTF-8");
        } catch (Exception e) {
            return fallback;
        }
    }

    public static boolean containsName(String name) {
        // Only the queried name goes through normalize. Stored names are compared as entered,
        // using Vector equality.
        return pkNames.contains(DefaultRegistrations.normalize(name));
    }
}
