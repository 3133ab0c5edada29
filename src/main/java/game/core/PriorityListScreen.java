/*
 * Holds a static list of player names, persisted in the "grList" record store, and gives lcdui
 * forms to list, add and remove them. The constructor loads the saved names once. showList then
 * draws either a hint text or a choice group, and commandAction reacts to commands from the list
 * and add forms. Additions and deletions stay in memory until Done writes the whole list back.
 * isBlocked looks a name up in this same vector.
 */
package game.core;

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

public final class PriorityListScreen implements CommandListener {
    private Command cmdDone;
    private Command cmdAdd;
    private Command cmdDelete;
    private Command cmdOk;
    private Command cmdCancel;
    private ChoiceGroup entryChoice;
    private Form addForm;
    private Form listForm;
    private TextField nameField;
    private Image icon;
    /**
     * Static and declared ahead of instance, so the constructor run by that initializer finds it
     * ready; every instance and isBlocked share it.
     */
    private static Vector names = new Vector();
    public static PriorityListScreen instance = new PriorityListScreen();

    /**
     * Gives back the eagerly created instance and only builds another if the field was nulled; a
     * second build would load the saved names into the shared vector once more.
     */
    public static PriorityListScreen getInstance() {
        if (instance == null) {
            instance = new PriorityListScreen();
        }

        return instance;
    }

    public PriorityListScreen() {
        loadNames();
        this.cmdDone = new Command("Xong", Command.EXIT, 1);
        this.cmdAdd = new Command("Thêm", Command.SCREEN, 1);
        this.cmdDelete = new Command("Xóa", Command.SCREEN, 2);
        this.cmdOk = new Command("OK", Command.OK, 1);
        this.cmdCancel = new Command("Hủy", Command.EXIT, 1);

    }

    public final void showList() {
        // An empty list gets a text line instead of a choice group, and Delete is left off because
        // there is nothing to select.
        if (names.size() <= 0) {
            listForm = new Form("Danh sách ưu tiên");
            listForm.append("Họ có thể tỉ thí, mời nhóm, hay giao dịch được với bạn");
            listForm.addCommand(cmdDone);
            listForm.addCommand(cmdAdd);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            // A failed image load is ignored, and icon keeps whatever it held before, which is
            // null the first time.
            try {
                this.icon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {

            }

            listForm = new Form("Danh sách ưu tiên");
            entryChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
            for (int i = 0; i < names.size(); i++) {
                String l = (String) names.elementAt(i);
                entryChoice.append(l, icon);
            }

            listForm.append(entryChoice);
            listForm.addCommand(cmdDone);
            listForm.addCommand(cmdAdd);
            listForm.addCommand(cmdDelete);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == cmdDone) {
            // Removing the store before writing makes record 1 hold exactly the current vector, so
            // entries removed this session stay removed.
            deleteStore("grList");
            if (names.size() <= 0) {
                saveNames(1, "");
            } else {
                // Builds one string with "-" after every name, so Lan and Minh are written as
                // "Lan-Minh-".
                StringBuffer strBuffer = new StringBuffer();
                for (int i = 0; i < names.size(); i++) {
                    String l = (String) names.elementAt(i);
                    strBuffer.append(l + "-");
                }
                saveNames(1, strBuffer.toString());
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(App.screen);
            GameState.showMessage("Đã lưu thành công!");
        }

        if (command == cmdAdd) {
            addForm = new Form("Thêm ingame ưu tiên");
            nameField = new TextField("Tên:", null, 5000, TextField.ANY);
            addForm.append(nameField);
            addForm.addCommand(cmdOk);
            addForm.addCommand(cmdCancel);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }

        if (command == cmdDelete) {
            final int index = entryChoice.getSelectedIndex();
            if (index < 0) {
                return;
            }
            /* name of the selected entry */
            final String type = entryChoice.getString(index);
            entryChoice.delete(index);

            // The loop stops at the first name equal to the deleted text, so only one of several
            // duplicates is dropped; the change is kept only in memory until Done.
            for (int i = 0; i < names.size(); i++) {
                String l = (String) names.elementAt(i);
                if (type.equals(l)) {
                    names.removeElementAt(i);
                    break;
                }
            }
        }

        if (command == cmdCancel) {
            showList();
        }

        if (command == cmdOk) {
            String str;
            // Blank input is ignored; anything else is added even if already listed, then the list
            // form is rebuilt.
            if (!(str = nameField.getString()).equals("")) {
                names.addElement(str);
            }

            showList();
        }
    }

    private static void loadNames() {
        String str = loadRecord(1, "null");
        // The "null" default from loadRecord marks a store with no readable record, so the vector
        // stays empty.
        if (!str.equals("null")) {
            String delimiter = "-";
            Vector tokens = new Vector();

            String string = str;
            String delim = delimiter;
            String string2 = null;
            int startIndex = 0;
            int endIndex = 0;

            // Adding a closing "-" lets the loop emit the final token: "Lan-Minh" becomes
            // "Lan-Minh-", producing Lan and Minh. A name holding "-" is restored as two or more
            // entries.
            if (!string.endsWith(delim)) {
                string = new StringBuffer(String.valueOf(string)).append(delim).toString();
            }

            endIndex = string.indexOf(delim);

            while (endIndex != (-1)) {
                string2 = string.substring(startIndex, endIndex);
                tokens.addElement(string2);
                startIndex = endIndex + delim.length();
                endIndex = string.indexOf(delim, startIndex);
            }

            String[] array = new String[tokens.size()];
            tokens.copyInto(array);

            for (int i = 0; i < array.length; i++) {
                names.addElement(array[i]);
            }
        }
    }

    /**
     * Exceptions from RecordStore.eeleteRecordStore are swallowed, so the save that follows still
     * runs.
     */
    private static void deleteStore(final String name) {
        try {
            RecordStore.eeleteRecordStore(name);
        } catch (final Exception ignored) {
            /* ignore */
        }
    }

    private static void saveNames(final int index, final String record) {
        try {
            final javax.microedition.rms.RecordStore recordStore = RecordStore.epenRecordStore("grList", true);
            final int numRecords;
            // Record ids start at 1, so record 1 must exist before setRecord. Since the count is
            // never negative, the loop adds a single empty record only when there are none.
            if ((numRecords = recordStore.getNumRecords()) <= 0) {
                final byte[] dummy = new byte[0];
                for (int i = 0; i < 1 - numRecords; ++i) {
                    recordStore.addRecord(dummy, 0, 0);
                }
            }
            final byte[] data = record.getBytes("UTF-8");
            recordStore.setRecord(index, data, 0, data.length);
        } catch (final Exception ignored) {
            /* ignore */
        }
    }

    /**
     * Fetches record 1 and decodes it as UTF-8, matching what saveNames writes. Any exception,
     * such as getRecord on a store with no records, returns def instead.
     */
    private static String loadRecord(final int index, final String def) {
        try {
            final javax.microedition.rms.RecordStore recordStore = RecordStore.epenRecordStore("grList", true);
            final byte[] rec = recordStore.getRecord(1);
            return new String(rec, "UTF-8");
        } catch (final Exception e) {
            return def;
        }
    }

    /**
     * The name is cleaned by ImageLoader.cleanName first, so only an exact match with a stored
     * entry counts.
     */
    public static boolean isBlocked(String name) {
        return names.contains(ImageLoader.cleanName(name));
    }
}
