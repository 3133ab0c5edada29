/*
 * Maintains a priority list of player names. The static names Vector is filled from record 1 of
 * the "grList" record store when an instance is built, shown and edited through LCDUI forms, and
 * written back as a dash-terminated UTF-8 string when Done is chosen. showList draws either a hint
 * text or a ChoiceGroup of the names, commandAction dispatches Done, Add, OK, Cancel and Delete,
 * and containsPlayerName answers membership queries from other code against the same in-memory
 * Vector.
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

/**
 * One instance serves both the list form and the add form, so commandAction tells them apart only
 * by which Command object fired.
 */
public final class PriorityListForm implements CommandListener {

    private Command cmdDone;
    private Command cmdAdd;
    private Command cmdDelete;
    private Command cmdOk;
    private Command cmdCancel;
    private ChoiceGroup nameChoices;
    private Form addForm;
    private Form listForm;
    private TextField nameField;
    private Image markerIcon;
    /**
     * Shared by all instances; each constructor call appends the stored names to it.
     */
    private static Vector names = new Vector();
    /**
     * Must stay below names: static initializers run in order, and this line runs the constructor,
     * which loads into names.
     */
    public static PriorityListForm instance = new PriorityListForm();

    public static PriorityListForm getInstance() {
        if (instance == null) {
            instance = new PriorityListForm();
        }
        return instance;
    }

    public PriorityListForm() {
        loadPlayerNames();
        this.cmdDone = new Command("Xong", Command.EXIT, 1);
        this.cmdAdd = new Command("Thêm", Command.SCREEN, 1);
        this.cmdDelete = new Command("Xóa", Command.SCREEN, 2);
        this.cmdOk = new Command("OK", Command.OK, 1);
        this.cmdCancel = new Command("Hủy", Command.EXIT, 1);
    }

    public final void showList() {
        // An empty list gets no ChoiceGroup and no Delete command, which keeps the Delete branch
        // from reading nameChoices before it is built.
        if (names.size() <= 0) {
            this.listForm = new Form("Danh sách ưu tiên");
            this.listForm.append("Họ có thể tỉ thí, mời nhóm, hay giao dịch được với bạn");
            this.listForm.addCommand(this.cmdDone);
            this.listForm.addCommand(this.cmdAdd);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        } else {
            try {
                this.markerIcon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }

            this.listForm = new Form("Danh sách ưu tiên");
            // Choice type 1 is Choice.EXCLUSIVE, giving one selected index for Delete.
            this.nameChoices = new ChoiceGroup(null, 1);
            for (int i = 0; i < names.size(); ++i) {
                String name = (String) names.elementAt(i);
                this.nameChoices.append(name, this.markerIcon);
            }
            this.listForm.append(this.nameChoices);
            this.listForm.addCommand(this.cmdDone);
            this.listForm.addCommand(this.cmdAdd);
            this.listForm.addCommand(this.cmdDelete);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        StringBuffer buffer;
        String name;
        if (command == this.cmdDone) {
            // Deleting the store before saving means the save starts from an empty store and
            // writes a fresh record 1.
            deleteRecordStore("grList");
            if (names.size() <= 0) {
                savePlayerNames(1, "");
            } else {
                buffer = new StringBuffer();
                for (int i = 0; i < names.size(); ++i) {
                    name = (String) names.elementAt(i);
                    // Each name is written with a trailing dash; for example, "X" and "Y" become
                    // "X-Y-".
                    buffer.append(name + "-");
                }
                savePlayerNames(1, buffer.toString());
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
            GameClient.showMessage("Đã lưu thành công!");
        }
        if (command == this.cmdAdd) {
            this.addForm = new Form("Thêm ingame ưu tiên");
            // A new TextField is created each time, so OK reads only this entry; 5000 is its
            // maximum size and constraint 0 is TextField.ANY.
            this.addForm.append(this.nameField = new TextField("Tên:", null, 5000, 0));
            this.addForm.addCommand(this.cmdOk);
            this.addForm.addCommand(this.cmdCancel);
            this.addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
        }
        // Done and Add also pass this test but match neither Cancel nor OK below, so they only do
        // their own work above.
        if (command != this.cmdDelete) {
            if (command == this.cmdCancel) {
                this.showList();
            }
            if (command == this.cmdOk) {
                // Empty input adds nothing and the list is redrawn either way; non-empty text is
                // stored exactly as typed.
                if (!(name = this.nameField.getString()).equals("")) {
                    names.addElement(name);
                }
                this.showList();
            }
        } else {
            int selectedIndex = this.nameChoices.getSelectedIndex();
            if (selectedIndex < 0) {
                return; // the last name was deleted already
            }
            name = this.nameChoices.getString(selectedIndex);
            this.nameChoices.delete(selectedIndex);
            // Only the first equal string is removed, matching the single ChoiceGroup entry just
            // deleted even when names has duplicates.
            for (int i = 0; i < names.size(); ++i) {
                if (name.equals(names.elementAt(i))) {
                    names.removeElementAt(i);
                    return;
                }
            }
        }
    }

    private static void loadPlayerNames() {
        String stored;
        // A failed read returns the sentinel "null", and names is then left unchanged.
        if (!(stored = readPlayerNames(1, "null")).equals("null")) {
            String separator = "-";
            Vector parts = new Vector();
            String[] partArray;
            if (!stored.endsWith(separator)) {
                stored = stored + separator;
            }
            int start = 0;
            int index = stored.indexOf(separator);
            // Walks the dash positions: for "X-Y-", index 1 gives "X", start moves to 2, index 3
            // gives "Y", start moves to 4, and the next indexOf is -1.
            while (index != -1) {
                parts.addElement(stored.substring(start, index));
                start = index + separator.length();
                index = stored.indexOf(separator, start);
            }
            partArray = new String[parts.size()];
            parts.copyInto(partArray);
            for (int i = 0; i < partArray.length; ++i) {
                names.addElement(partArray[i]);
            }
        }
    }

    private static void deleteRecordStore(String storeName) {
        try {
            RecordStore.celeteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    private static void savePlayerNames(int recordIndex, String value) {
        try {
            javax.microedition.rms.RecordStore store;
            int numRecords;
            // An empty store gets one empty record (1 - 0 = 1) so setRecord on record 1 has a
            // target.
            if ((numRecords = (store = RecordStore.cpenRecordStore("grList", true)).getNumRecords()) <= 0) {
                byte[] empty = new byte[0];
                for (int i = 0; i < 1 - numRecords; ++i) {
                    store.addRecord(empty, 0, 0);
                }
            }
            byte[] bytes = value.getBytes("UTF-8");
            store.setRecord(1, bytes, 0, bytes.length);
        } catch (Exception e) {
        }
    }

    private static String readPlayerNames(int recordIndex, String defaultValue) {
        String result;
        try {
            // Reading record 1 from a newly created empty store throws, which falls through to
            // defaultValue.
            byte[] record = RecordStore.cpenRecordStore("grList", true).getRecord(1);
            result = new String(record, "UTF-8");
        } catch (Exception e) {
            result = defaultValue;
        }
        return result;
    }

    public static boolean containsPlayerName(String name) {
        // The query is normalized before lookup, but names are stored as entered, so only names
        // equal to the normalized form match.
        return names.contains(DefaultRegistrations.normalizeName(name));
    }
}
