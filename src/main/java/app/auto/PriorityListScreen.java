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
 * Edits the names kept in record store "grList". The static names vector is written back only when
 * Done is chosen.
 */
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

    private static Vector names = new Vector();

    /**
     * Built in the static initializer, so the saved list is read when the class is first used.
     */
    public static PriorityListScreen instance = new PriorityListScreen();

    public static PriorityListScreen getInstance() {
        if (instance == null) {
            instance = new PriorityListScreen();
        }
        return instance;
    }

    /**
     * loadList appends to the shared static vector, so building another instance would duplicate
     * every stored name.
     */
    public PriorityListScreen() {
        loadList(); // danh sach cac ten uu tien

        // khoi tao command
        doneCommand = new Command("Xong", Command.EXIT, 1);
        addCommand = new Command("Thêm", Command.SCREEN, 1);
        deleteCommand = new Command("Xóa", Command.SCREEN, 2);
        okCommand = new Command("OK", Command.OK, 1);
        cancelCommand = new Command("Hủy", Command.EXIT, 1);
    }

    public final void showList() {
        if (names.size() <= 0) {
            listForm = new Form("Danh sách ưu tiên");
            listForm.append("Họ có thể tỉ thí, mời nhóm, hay giao dịch được với bạn");
            listForm.addCommand(doneCommand);
            listForm.addCommand(addCommand);
            listForm.setCommandListener(this);

            Display.getDisplay(GameMidlet.instance).setCurrent(listForm);
        } else {
            // If the image cannot be loaded, the earlier icon stays in use, which may be null.
            // ChoiceGroup accepts a null image.
            try {
                // neu khong load dc icon thi giu icon cu
                icon = Image.createImage("/x1/kt.png");
            } catch (Exception e) {
            }

            listForm = new Form("Danh sách ưu tiên");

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
            // The store is removed first so saveRecord rebuilds it holding only record 1.
            deleteStore("grList"); // xoa record trc khi luu
            if (names.size() <= 0) {
                saveRecord(1, "");
            } else {
                // luu danh sach uu tien vao record, phan cach moi ten bang -
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < names.size(); i++) {
                    String item = (String) names.elementAt(i);
                    // Names are joined with a trailing "-" each, so "ab" and "cd" become "ab-cd-".
                    sb.append(item + "-");
                }
                saveRecord(1, sb.toString());
            }

            Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
            GameState.showMessage("Đã lưu thành công!");
        }
        if (command == addCommand) {
            addForm = new Form("Thêm ingame ưu tiên");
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

            // Removes the first entry equal to the selected text, then returns.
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
            // Blank input adds nothing, and duplicates are not checked.
            if (!n.equals("")) {

                names.addElement(n);
            }

            showList();
        }
    }

    private static void loadList() {
        String ds = "-";
        String dstring = loadRecord(1, "null");
        // "null" is the fallback from loadRecord when record 1 is unreadable. Saved text is empty
        // or ends in "-", so it cannot collide with it.
        if (!dstring.equals("null")) {
            String ngan = "-";
            Vector v = new Vector();
            String ds1 = ngan;
            // Appending "-" lets the loop cut out the last name too: "ab-cd" yields "ab" and "cd".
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
        try {
            // A missing store makes the delete throw. The error is ignored because the next save
            // creates the store again.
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
            javax.microedition.rms.RecordStore recordStore = RecordStore.bpenRecordStore("grList", true);
            int numRecords = recordStore.getNumRecords();
            // A new store starts empty with first record ID 1, so one empty record is added before
            // setRecord(1).
            if (numRecords <= 0) {
                byte[] data = new byte[0];
                for (int i = 0; i < 1 - numRecords; i++) {
                    recordStore.addRecord(data, 0, 0);
                }
            }
            // Encoded as UTF-8, the same charset loadRecord decodes with.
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
            // With create set to true the store is made on first use. getRecord(1) then fails and
            // the fallback is returned.
            javax.microedition.rms.RecordStore recordStore = RecordStore.bpenRecordStore("grList", true);
            byte[] data = recordStore.getRecord(1);
            return new String(data, "UTF-8");
        } catch (Exception e) {  // loi
            return value;
        }
    }
    
    /**
     * HAM KIEM CHUNG ten ngdung uu tien co trong day ko
     * @param name ten can kiem tra
     * @return true or false
     */
    public static boolean isPriority(String name) {
        // Only the queried name is normalized. contains uses equals, so a stored entry must match
        // it exactly.
        name = ResourceLoader.normalize(name);
        return names.contains(name);
    }
}
