package unnamed;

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

import nso.GameMidlet;

/**
 * Edits the PK name list in pkNames. Changes stay in memory until "Xong" writes them to the
 * "pkList" store as one record.
 */
public final class PkListMenu implements CommandListener {
    private Command doneCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;
    private ChoiceGroup pkChoice;
    private Form addForm;
    private Form listForm;
    private TextField nameField;
    private Image icon;
    /**
     * Each construction calls loadPkNames, which appends to this shared static vector, so only one
     * instance should be built.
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
        loadPkNames();
        // Types 7, 1 and 4 are the MIDP Command.EXIT, SCREEN and OK constants. Priorities put
        // "Thêm" before "Xóa".
        doneCommand = new Command("Xong", 7, 1);
        addCommand = new Command("Thêm", 1, 1);
        deleteCommand = new Command("Xóa", 1, 2);
        okCommand = new Command("OK", 4, 1);
        cancelCommand = new Command("Hủy", 7, 1);
    }

    public final void showPkList() {
        // An empty list gets no choice group and no "Xóa" command, so a delete can only come from
        // a populated list where pkChoice exists.
        if (pkNames.size() <= 0) {
            listForm = new Form("Danh sách PK");
            listForm.addCommand(doneCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            try {
                // If loading fails, icon keeps its earlier value, which is null the first time.
                icon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }

            listForm = new Form("Danh sách PK");
            // Choice type 1 is ChoiceGroup.EXCLUSIVE, so at most one entry is selected.
            pkChoice = new ChoiceGroup(null, 1);

            for(int i = 0; i < pkNames.size(); ++i) {
                String name = (String)pkNames.elementAt(i);
                pkChoice.append(name, icon);
            }

            listForm.append(pkChoice);
            listForm.addCommand(doneCommand);
            listForm.addCommand(addCommand);
            listForm.addCommand(deleteCommand);
            listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == doneCommand) {
            // The store is deleted first so record 1 is rebuilt from scratch. An empty list is
            // saved as "".
            deleteRecordStore("pkList");
            if (pkNames.size() <= 0) {
                writeRecord(1, "");
            } else {
                StringBuffer buf = new StringBuffer();

                for(int i = 0; i < pkNames.size(); ++i) {
                    String name = (String)pkNames.elementAt(i);
                    // Every name is followed by "-", e.g. [a, b] is saved as "a-b-". A name must
                    // not contain "-", since loading splits on it.
                    buf.append(name + "-");
                }

                writeRecord(1, buf.toString());
            }

            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.main);
            AppUtil.showNotice("Đã lưu thành công!");
        }

        int selectedIndex;
        if (command == addCommand) {
            addForm = new Form("Thêm ingame bạn muốn PK");
            // Names may be up to 5000 chars. Constraint 0 is TextField.ANY.
            addForm.append(this.nameField = new TextField("Tên:", null, 5000, 0));
            addForm.addCommand(okCommand);
            addForm.addCommand(cancelCommand);
            addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }

        if (command == deleteCommand) {
            selectedIndex = pkChoice.getSelectedIndex();
            // getSelectedIndex gives -1 when nothing is selected.
            if (selectedIndex < 0) {
                return;
            }

            String deleteName = pkChoice.getString(selectedIndex);

            // Only the first name equal to the chosen text is removed. Duplicates keep their other
            // copies.
            for(int j = 0; j < pkNames.size(); ++j) {
                if (deleteName.equals(pkNames.elementAt(j))) {
                    pkNames.removeElementAt(j);
                    showPkList();
                    return;
                }
            }
        }

        if (command == cancelCommand) {
            showPkList();
        }

        if (command == okCommand) {
            String name = nameField.getString();
            // Empty input is dropped. Duplicates are not checked.
            if (!name.equals("")) {
                pkNames.addElement(name);
            }

            showPkList();
        }

    }

    // The names are stored in one record, joined by "-".
    private static void loadPkNames() {
        String names;
        // An unreadable store or record yields the "null" default and leaves pkNames as it was.
        if (!(names = readRecord(1, "null")).equals("null")) {
            String separator = "-";
            Vector stringVector = new Vector();
            String separatorCopy = separator;
            // A trailing separator is added so the last name is also cut off. "a-b" and "a-b-"
            // both give [a, b].
            if (!names.endsWith(separator)) {
                names = names + separator;
            }

            int start = 0;
            int end = names.indexOf(separator);

            while(end != -1) {
                stringVector.addElement(names.substring(start, end));
                start = end + separatorCopy.length();
                end = names.indexOf(separatorCopy, start);
            }

            String[] allNames = new String[stringVector.size()];
            stringVector.copyInto(allNames);

            for(int k = 0; k < allNames.length; ++k) {
                pkNames.addElement(allNames[k]);
            }

        }
    }

    private static void deleteRecordStore(String recordName) {
        try {
            RecordStore.deleteRecordStore(recordName);
        } catch (Exception e) {
        }

    }

    private static void writeRecord(int recordIndex, String data) {
        try {
            javax.microedition.rms.RecordStore store;
            int recordCount;
            if ((recordCount = (store = RecordStore.openRecordStore("pkList", true)).getNumRecords()) <= 0) {
                byte[] emptyRecord = new byte[0];
                int i = 0;

                // Adds empty records until record 1 exists, because setRecord throws on a missing
                // record id.
                while(i < 1 - recordCount) {
                    store.addRecord(emptyRecord, 0, 0);
                    ++i;
                }
            }

            byte[] recordData = data.getBytes("UTF-8");
            store.setRecord(1, recordData, 0, recordData.length);
        } catch (Exception e) {
        }

    }

    private static String readRecord(int recordIndex, String defaultValue) {
        try {
            javax.microedition.rms.RecordStore store = RecordStore.openRecordStore("pkList", true);
            byte[] data = store.getRecord(1);
            return new String(data, "UTF-8");
        } catch (Exception e) {
            return defaultValue;
        }
    }

    /**
     * Stored entries must equal the PacketHandler.encodeName form of a name to match.
     */
    public static boolean containsName(String name) {
        String encodedName = PacketHandler.encodeName(name);
        return pkNames.contains(encodedName);
    }
}
