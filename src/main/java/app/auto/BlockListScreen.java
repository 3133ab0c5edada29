package app.auto;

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

/**
 * Edits the names kept in record store "blockList". The names vector is static and shared, and
 * edits reach the store only when Done is chosen.
 */
public final class BlockListScreen implements CommandListener {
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

    private static Vector names = new Vector();

    /**
     * Built in the static initializer, so the stored list is loaded when the class is first used.
     */
    public static BlockListScreen instance = new BlockListScreen();

    public static BlockListScreen getInstance() {
        if (instance == null) {
            instance = new BlockListScreen();
        }
        return instance;
    }

    /**
     * loadList appends to the static vector, so every construction adds the stored names again and
     * a second instance would duplicate them.
     */
    public BlockListScreen() {
        loadList(); // danh sach cac ten bi chan moi doi

        // khoi tao command
        doneCommand = new Command("Xong", Command.EXIT, 1);
        addCommand = new Command("Thêm", Command.SCREEN, 1);
        deleteCommand = new Command("Xóa", Command.SCREEN, 2);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Hủy", Command.EXIT, 1);
    }

    public final void showList() {
        if (names.size() <= 0) {
            listForm = new Form("Danh sách chặn lời mời");
            listForm.append("Họ sẽ không tỉ thí, mời nhóm, hay giao dịch được với bạn");
            listForm.addCommand(doneCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);

            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            // A failed load leaves icon unchanged, which is null until a load succeeds.
            // ChoiceGroup accepts a null image.
            try {
                // neu khong load dc icon thi giu icon cu
                icon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }

            listForm = new Form("Danh sách chặn lời mời");

            choiceGroup = new ChoiceGroup(null, Choice.EXCLUSIVE);
            for (int i = 0; i < names.size(); i++) {
                String item = (String) names.elementAt(i);

                choiceGroup.append(item, icon);
            }

            listForm.append(choiceGroup);
            listForm.addCommand(doneCommand);
            listForm.addCommand(addCommand);
            listForm.addCommand(deleteCommand);
            listForm.setCommandListener(this);

            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        }
    }

    public final void commandAction(Command command, Displayable displayable) {
        if (command == doneCommand) {
            // Dropping the store first lets saveRecord recreate it holding a single record, so no
            // stale records remain.
            deleteStore("blockList"); // xoa record trc khi luu
            if (names.size() <= 0) {
                saveRecord(1, "");
            } else {
                // luu danh sach chan ten vao record, phan cach moi ten bang -
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < names.size(); i++) {
                    String item = (String) names.elementAt(i);
                    // Each name is followed by "-", so "ab" and "cd" are saved as "ab-cd-".
                    sb.append(item + "-");
                }
                saveRecord(1, sb.toString());
            }

            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
            GameState.showMessage("Đã lưu thành công!");
        }
        if (command == addCommand) {
            addForm = new Form("Thêm ingame bạn chặn");
            nameField = new TextField("Tên:", null,
                    5000, TextField.ANY);
            addForm.append(nameField);
            addForm.addCommand(okCommand);
            addForm.addCommand(cancelCommand);
            addForm.setCommandListener(this);

            Display.getDisplay(GameMidlet.instance).setCurrent(addForm);
        }
        if (command == deleteCommand) {
            // xoa di
            int selectedIndex = choiceGroup.getSelectedIndex();
            if (selectedIndex < 0) {
                return;
            }
            String selectedName = choiceGroup.getString(selectedIndex);
            choiceGroup.delete(selectedIndex); // xoa phan tu can xoa trong choiceGroup

            // Only the first entry equal to the selected text is removed, and the method returns
            // immediately after.
            for (int i = 0; i < names.size(); i++) {
                if (selectedName.equals((String) names.elementAt(i))) {
                    names.removeElementAt(i); // xoa vt khoi vecto
                    return;
                }
            }
        }
        if (command == cancelCommand) {
            showList();
        }
        if (command == okCommand) {
            // them 1 bn vao danh sach
            String n = nameField.getString();
            // Empty input is ignored, but the same name can be added more than once.
            if (!n.equals("")) {

                names.addElement(n);
            }

            showList();
        }
    }

    private static void loadList() {
        String ds = "-";
        String dstring = loadRecord(1, "null");
        // "null" is the fallback loadRecord returns when record 1 cannot be read. A saved list is
        // either empty or ends in "-", so it never equals that text.
        if (!dstring.equals("null")) {
            String ngan = "-";
            Vector v = new Vector();
            String ds1 = ngan;
            // The "-" is appended so the last name is still cut out: "ab-cd" yields "ab" and "cd".
            if (!dstring.endsWith(ngan)) {
                dstring += ngan; // dam bao rang se ko lay thieu phan cuoi cung
            }
            int from = 0;
            int to = dstring.indexOf(ds1);
            while (to != -1) {
                v.addElement(dstring.substring(from, to));
                from = to + ds1.length();
                to = dstring.indexOf(ds, from);
            }
            String[] m = new String[v.size()];
            v.copyInto(m);
            for (int i = 0; i < m.length; i++) {
                names.addElement(m[i]);
            }
        }
    }

    /**
     * HAM XOA RECORD
     *
     * @param name ten record can xoa
     */
    private static void deleteStore(String name) {
        // Deleting a store that does not exist throws, and the error is ignored because saving
        // recreates the store.
        try {
            RecordStore.beleteRecordStore(name);
        } catch (Exception ex) {
        }
    }

    /**
     * HAM DE LUU RECORD moi
     *
     * @param index khong dung, luon ghi vao record 1
     * @param item chuoi can luu
     */
    private static void saveRecord(int index, String item) {
        try {
            javax.microedition.rms.RecordStore recordStore = RecordStore.bpenRecordStore("blockList", true);
            int numRecords = recordStore.getNumRecords();
            // A freshly created store has no records, and a new store numbers its first record 1.
            // Adding one empty record makes record 1 exist for setRecord.
            if (numRecords <= 0) {
                byte[] data = new byte[0];
                for (int i = 0; i < 1 - numRecords; i++) {
                    recordStore.addRecord(data, 0, 0);
                }
            }
            // Stored as UTF-8 to match the decoding in loadRecord.
            byte[] byteArray = item.getBytes("UTF-8");
            recordStore.setRecord(1, byteArray, 0, byteArray.length);
        } catch (Exception e) {
        }
    }

    /**
     * HAM DE LOAD RECORD
     *
     * @param index khong dung, luon doc record 1
     * @param value gia tri tra ve neu load loi
     * @return chuoi tra ve, la ban sao cua value khi bi loi
     */
    private static String loadRecord(int index, String value) {
        try {
            // Opening with create set to true makes an empty store on first run. getRecord(1) then
            // throws and the fallback value is returned.
            javax.microedition.rms.RecordStore recordStore = RecordStore.bpenRecordStore("blockList", true);
            byte[] data = recordStore.getRecord(1);
            return new String(data, "UTF-8");
        } catch (Exception e) {  // loi
            return value;
        }
    }
    
    /**
     * HAM KIEM CHUNG ten ngdung chan co trong day ko
     * @param name ten can kiem tra
     * @return true or false
     */
    public static boolean isBlocked(String name) {
        // The query is normalized before lookup. contains compares with equals, so the result must
        // match a stored entry exactly.
        name = ResourceLoader.normalize(name);
        return names.contains(name);
    }
}
