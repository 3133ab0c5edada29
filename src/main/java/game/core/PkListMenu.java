package game.core;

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
 * Editor for the names kept in pkNames; edits stay in memory until Done rewrites the "pkList"
 * store.
 */
public final class PkListMenu implements CommandListener {

    private Command cmdDone;
    private Command cmdAdd;
    private Command cmdDelete;
    private Command cmdOk;
    private Command cmdCancel;
    private ChoiceGroup pkChoice;
    private Form addForm;
    private Form listForm;
    private TextField nameField;
    private Image pkIcon;

    /**
     * Static and filled by loadNames in the constructor, so each further construction appends the
     * stored names again.
     */
    private static Vector pkNames = new Vector();
    public static PkListMenu instance = new PkListMenu();

    public static PkListMenu getInstance() {
        if (instance == null) {
            instance = new PkListMenu();
        }
        return instance;
    }

    public PkListMenu() {
        loadNames();
        cmdDone = new Command("Xong", 7, 1);
        cmdAdd = new Command("Thêm", Command.SCREEN, 1);
        cmdDelete = new Command("Xóa", Command.SCREEN, 2);
        cmdOk = new Command("OK", Command.OK, 1);
        cmdCancel = new Command("Hủy", Command.EXIT, 1);
    }

    public final void showList() {
        // With no names there is no ChoiceGroup and no Delete command, so pkChoice is not rebuilt
        // here.
        if (pkNames.size() <= 0) {
            listForm = new Form("Danh sách PK");
            listForm.addCommand(cmdDone);
            listForm.addCommand(cmdAdd);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            try {
                // If the image fails to load, pkIcon keeps its previous value.
                pkIcon = Image.createImage("/x1/kt.png");
            } catch (Exception ex) {
            }
            listForm = new Form("Danh sách PK");
            pkChoice = new ChoiceGroup(null, 1);
            for (int i = 0; i < pkNames.size(); i++) {
                String name = (String) pkNames.elementAt(i);
                pkChoice.append(name, pkIcon);
            }
            listForm.append(pkChoice);
            listForm.addCommand(cmdDone);
            listForm.addCommand(cmdAdd);
            listForm.addCommand(cmdDelete);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    public final void commandAction(Command cmd, Displayable d) {
        if (cmd == cmdDone) {
            // The store is dropped and rebuilt so that record 1 is its only record.
            deleteStore("pkList");
            if (pkNames.size() <= 0) {
                saveRecord(1, "");
            } else {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < pkNames.size(); i++) {
                    String name = (String) pkNames.elementAt(i);
                    // Each name gets a trailing '-', e.g. "a","b" saves as "a-b-"; a name
                    // containing '-' comes back as two names.
                    sb.append(name + "-");
                }
                saveRecord(1, sb.toString());
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(App.mainScreen);
            BotHelper.showMessage("Đã lưu thành công!");
        }
        if (cmd == cmdAdd) {
            addForm = new Form("Thêm ingame bạn muốn PK");
            // Up to 5000 characters; constraint 0 is TextField.ANY.
            nameField = new TextField("Tên:", null, 5000, 0);
            addForm.append(nameField);
            addForm.addCommand(cmdOk);
            addForm.addCommand(cmdCancel);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }
        if (cmd == cmdDelete) {
            // Delete is only offered when the list is non-empty, so pkChoice was built by
            // showList.
            int idx = pkChoice.getSelectedIndex();
            if (idx < 0) {
                return;
            }
            // Only the first entry with this text is removed, so one of a set of duplicates goes
            // per Delete.
            String name = pkChoice.getString(idx);
            for (int i = 0; i < pkNames.size(); i++) {
                if (name.equals((String) pkNames.elementAt(i))) {
                    pkNames.removeElementAt(i);
                    showList();
                    return;
                }
            }
            return;
        }
        if (cmd == cmdCancel) {
            showList();
        }
        if (cmd == cmdOk) {
            String name = nameField.getString();
            // Empty input is ignored; duplicate names are still added.
            if (!name.equals("")) {
                pkNames.addElement(name);
            }
            showList();
        }
    }

    // The saved list is one string in which every name is followed by '-'.
    private static void loadNames() {
        // The "null" default stands for a missing or unreadable record; a saved text of exactly
        // "null" is treated the same.
        String data = loadRecord(1, "null");
        if (!data.equals("null")) {
            String param = "-";
            int st = 0;
            Vector tmp = new Vector();
            String delim = param;

            // Appending the '-' lets the loop cut off the last name too.
            if (!data.endsWith(delim)) {
                data = data + delim;
            }

            // Example: "a-b-" gives "a" and "b"; "a--b-" gives "a", "" and "b".
            for (int p = data.indexOf(delim); p != -1; p = data.indexOf(delim, st)) {
                tmp.addElement(data.substring(st, p));
                st = p + delim.length();
            }

            String[] arr = new String[tmp.size()];
            tmp.copyInto(arr);
            for (int i = 0; i < arr.length; i++) {
                pkNames.addElement(arr[i]);
            }
        }
    }

    private static void deleteStore(String storeName) {
        try {
            RecordStore.eeleteRecordStore(storeName);
        } catch (Exception e) {
        }
    }

    private static void saveRecord(int pos, String data) {
        try {
            // The pos argument is not used; record 1 is always written, and the store is created
            // if missing.
            javax.microedition.rms.RecordStore rs = RecordStore.epenRecordStore("pkList", true);
            int recordCount = rs.getNumRecords();
            // An empty store gets one blank record so setRecord(1) has a record to overwrite.
            if (recordCount <= 0) {
                byte[] empty = new byte[0];
                for (int i = 0; i < 1 - recordCount; ++i) {
                    rs.addRecord(empty, 0, 0);
                }
            }
            byte[] encoded = data.getBytes("UTF-8");
            rs.setRecord(1, encoded, 0, encoded.length);
        } catch (Exception e) {
        }
    }

    private static String loadRecord(int pos, String defaultVal) {
        try {
            javax.microedition.rms.RecordStore rs = RecordStore.epenRecordStore("pkList", true);
            byte[] raw = rs.getRecord(1);
            return new String(raw, "UTF-8");
        } catch (Exception e) {
            return defaultVal;
        }
    }

    public static boolean containsName(String name) {
        // Matches the key form from ImageLoader.toKey, so a stored name only matches if it was
        // saved in that form.
        return pkNames.contains(ImageLoader.toKey(name));
    }
}
