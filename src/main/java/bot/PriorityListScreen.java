/*
 * Maintains the priority list of player names, stored in record store "grList", and isPriority
 * checks a name against it. The constructor loads the static names vector once, and show builds a
 * form from it. commandAction changes the vector in memory for Add, OK, Cancel and Delete. Only
 * Done persists the list, by deleting the store and writing every name, each followed by a dash,
 * into record 1. All instances and isPriority read the same static vector.
 */
package bot;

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

public final class PriorityListScreen implements CommandListener {
    private Command doneCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand;
    private Command cancelCommand;

    private ChoiceGroup choiceGroup;
    private Form addForm;
    private Form listForm;
    private TextField nameField;
    private Image icon;

    /**
     * Has to come before instance: static fields initialize in textual order, and the constructor
     * appends loaded names into this vector.
     */
    private static Vector names = new Vector();
    public static PriorityListScreen instance = new PriorityListScreen();

    public static PriorityListScreen getInstance() {
        if (instance == null) {
            instance = new PriorityListScreen();
        }
        return instance;
    }

    public PriorityListScreen() {
        loadNames();
        // In MIDP terms Done and Cancel are EXIT commands (7), Add and Delete are SCREEN commands
        // (1) ordered by priority, and OK has the OK type (4).
        this.doneCommand = new Command("Xong", 7, 1);
        this.addCommand = new Command("Thêm", 1, 1);
        this.deleteCommand = new Command("Xóa", 1, 2);
        this.okCommand = new Command("OK", 4, 1);
        this.cancelCommand = new Command("Hủy", 7, 1);
    }

    /**
     * A fresh form is created each time, so it reflects additions and deletions made since the
     * last call. An empty list gets a hint text instead of a choice group, and no Delete command.
     */
    public final void show() {
        if (names.size() <= 0) {
            this.listForm = new Form("Danh sách ưu tiên");
            this.listForm.append("Họ có thể tỉ thí, mời nhóm, hay giao dịch được với bạn");
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        } else {
            try {
                // If the image cannot be loaded, the exception is dropped and icon stays as it
                // was, null if it was never set; entries are then shown without an icon.
                this.icon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }

            this.listForm = new Form("Danh sách ưu tiên");
            // Type 1 is Choice.EXCLUSIVE, giving a single selection for Delete.
            this.choiceGroup = new ChoiceGroup((String) null, 1);

            for (int i = 0; i < names.size(); ++i) {
                String n = (String) names.elementAt(i);
                this.choiceGroup.append(n, this.icon);
            }

            this.listForm.append(this.choiceGroup);
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.addCommand(this.deleteCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        }

    }

    public final void commandAction(Command c, Displayable d) {
        int i;
        StringBuffer sb;
        if (c == this.doneCommand) {
            // Deleting the store first means saveList rebuilds it with one record holding the full
            // list. For example, ["hoa", "minh"] is saved as "hoa-minh-".
            deleteStore("grList");
            if (names.size() <= 0) {
                saveList(1, "");
            } else {
                sb = new StringBuffer();

                for (i = 0; i < names.size(); ++i) {
                    String S = (String) names.elementAt(i);
                    sb.append(S + "-");
                }

                saveList(1, sb.toString());
            }

            // Done does not return, but none of the later branches match it.
            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
            GameData.showMessage("Đã lưu thành công!");
        }

        if (c == this.addCommand) {
            this.addForm = new Form("Thêm ingame ưu tiên");
            // TextField constraint 0 (ANY) accepts any text up to 5000 characters.
            this.nameField = new TextField("Tên:", (String) null, 5000, 0);
            this.addForm.append(this.nameField);
            this.addForm.addCommand(this.okCommand);
            this.addForm.addCommand(this.cancelCommand);
            this.addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
        }

        String name0;
        int selectedIndex;
        if (c == this.deleteCommand) {
            selectedIndex = this.choiceGroup.getSelectedIndex();
            // After every entry has been deleted the group is empty, so getSelectedIndex gives -1
            // and nothing happens.
            if (selectedIndex < 0) {
                return;
            }
            name0 = this.choiceGroup.getString(selectedIndex);
            this.choiceGroup.delete(selectedIndex);

            // Stops at the first match, so for duplicated names only one copy is removed. Nothing
            // is saved until Done.
            for (i = 0; i < names.size(); ++i) {
                if (name0.equals((String) names.elementAt(i))) {
                    names.removeElementAt(i);
                    break;
                }
            }
        } else {
            if (c == this.cancelCommand) {
                this.show();
            }

            if (c == this.okCommand) {
                name0 = this.nameField.getString();
                // Blank input is skipped. Duplicates are kept, and a name with "-" in it is split
                // into separate entries when the list is next loaded.
                if (!name0.equals("")) {
                    names.addElement(name0);
                }

                this.show();
            }
        }

    }

    // Stored format: names separated by "-".
    private static void loadNames() {
        // The "null" default means no stored list could be read, and the vector is then left
        // empty.
        String data = loadList(1, "null");
        if (!data.equals("null")) {
            String dilimeter = "-";
            Vector tokenVector = new Vector();
            String processedData = data;
            // Appending the missing final dash lets the loop treat every name alike. For example,
            // "hoa-minh" is split as "hoa-minh-" into "hoa" and "minh"; an empty record becomes
            // "-" and gives one empty name.
            if (!data.endsWith(dilimeter)) {
                processedData = data + dilimeter;
            }

            String token = "";

            int current;
            for (int index = 0; (current = processedData.indexOf(dilimeter, index)) != -1; index = current + dilimeter.length()) {
                token = processedData.substring(index, current);
                tokenVector.addElement(token);
            }

            String[] tokens = new String[tokenVector.size()];
            tokenVector.copyInto(tokens);

            for (int i = 0; i < tokens.length; ++i) {
                names.addElement(tokens[i]);
            }
        }

    }

    private static void deleteStore(String storeName) {
        try {
            RecordStore.deleteRecordStore(storeName);
        } catch (Exception e) {
        }

    }

    private static void saveList(int index, String content) {
        try {
            // The create flag makes this call create "grList" when it does not exist.
            javax.microedition.rms.RecordStore recordStore = RecordStore.dpenRecordStore("grList", true);
            int count = recordStore.getNumRecords();
            byte[] emptyData;
            // A new store starts without records, so 1 - count empty records are added to make
            // record ID 1 available to setRecord. Exceptions are caught and dropped.
            if (count <= 0) {
                emptyData = new byte[0];

                for (int i = 0; i < 1 - count; ++i) {
                    recordStore.addRecord(emptyData, 0, 0);
                }
            }

            emptyData = content.getBytes("UTF-8");
            recordStore.setRecord(1, emptyData, 0, emptyData.length);
        } catch (Exception e) {
        }

    }

    private static String loadList(int index, String defValue) {
        try {
            javax.microedition.rms.RecordStore recordStore = RecordStore.dpenRecordStore("grList", true);
            // If reading record 1 throws, for example because the store was just created empty,
            // defValue is returned instead.
            byte[] data = recordStore.getRecord(1);
            String content = new String(data, "UTF-8");
            return content;
        } catch (Exception e) {
            return defValue;
        }
    }

    public static boolean isPriority(String name) {
        // The lookup uses equals on the normalized name, so a stored entry must already be in
        // normalized form to match. Entries are saved as the user typed them.
        return names.contains(ResourceLoader.normalizeName(name));
    }
}
