/*
 * Keeps a list of player names in a static Vector, lets the user view, add and remove them on MIDP
 * forms, and stores them as one '-'-joined UTF-8 string in record 1 of the "blockList" record
 * store. The class initializer builds the instance, and its constructor loads the saved names.
 * showList draws the current list and commandAction handles every button. Edits live only in
 * memory until Done rewrites the store. isBlocked is the read path, checking a normalized name
 * against the loaded entries.
 */
package app.ui;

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

public final class BlockListScreen implements CommandListener
{
    private Command doneCommand;
    private Command addCommand;
    private Command deleteCommand;
    private Command okCommand, cancelCommand;

    private ChoiceGroup choiceGroup;
    private Form addForm, listForm;
    private TextField nameField;
    private Image icon;

    /**
     * Must stay declared above instance: static initializers run in text order, and the
     * constructor's loadList appends into this Vector, which would otherwise still be null.
     */
    private static Vector blockedNames = new Vector();
    /**
     * Created eagerly at class load, so getInstance normally just returns it; each further
     * construction runs loadList again and appends the saved names a second time.
     */
    public static BlockListScreen instance = new BlockListScreen();

    public static BlockListScreen getInstance()
    {
        if (instance == null)
            instance = new BlockListScreen();
        return instance;
    }

    /**
     * Loads saved names before building the commands. Types 7, 1 and 4 are the MIDP EXIT, SCREEN
     * and OK command types, and the lower priority number is listed first, so Add precedes Delete.
     */
    public BlockListScreen()
    {
        loadList();
        this.doneCommand = new Command("Xong", 7, 1);
        this.addCommand = new Command("Thêm", 1, 1);
        this.deleteCommand = new Command("Xóa", 1, 2);
        this.okCommand = new Command("OK", 4, 1);
        this.cancelCommand = new Command("Hủy", 7, 1);
    }

    /**
     * Rebuilds the form from scratch on each call, which is how the list refreshes after OK or
     * Cancel. With no names it shows only an explanatory line and leaves out Delete.
     */
    public final void showList()
    {
        if (blockedNames.size() <= 0)
        {
            this.listForm = new Form("Danh sách chặn lời mời");
            this.listForm.append("Họ sẽ không tỉ thí, mời nhóm, hay giao dịch được với bạn");
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        }
        else
        {
            // If the image fails to load, icon stays null and entries are appended without an
            // image.
            try
            {
                this.icon = Image.createImage("/x1/kt.png");
            }
            catch (Exception e)
            {
            }

            this.listForm = new Form("Danh sách chặn lời mời");
            // Type 1 is EXCLUSIVE, so at most one name is selected, which is the row Delete reads.
            this.choiceGroup = new ChoiceGroup(null, 1);

            for (int i = 0; i < blockedNames.size(); ++i)
            {
                String name = (String)blockedNames.elementAt(i);
                this.choiceGroup.append(name, icon);
            }
            this.listForm.append(this.choiceGroup);
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.addCommand(this.deleteCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        }
    }

    /**
     * The branches are separate if statements, but the command objects are distinct, so one branch
     * acts per call.
     */
    public final void commandAction(Command com, Displayable dis)
    {
        if (com == this.doneCommand)
        {
            // Deleting the store first and reopening it with create enabled in saveList leaves
            // only the new text in record 1. For names An and Binh the saved text is An-Binh-.
            deleteStore("blockList");
            if (blockedNames.size() <= 0)
                saveList(1, "");
            else
            {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < blockedNames.size(); ++i)
                {
                    String name = (String)blockedNames.elementAt(i);
                    sb.append(name + "-");
                }
                saveList(1, sb.toString());
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainScreen);
            BotActions.showMessage("Đã lưu thành công!");
        }
        if (com == this.addCommand)
        {
            this.addForm = new Form("Thêm ingame bạn chặn");
            nameField = new TextField("Tên:", null, 5000, 0);
            this.addForm.append(nameField);
            this.addForm.addCommand(this.okCommand);
            this.addForm.addCommand(this.cancelCommand);
            this.addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
        }
        if (com == this.deleteCommand)
        {
            // Returns -1 when the group is empty, for example after every row was deleted, and
            // then nothing happens.
            int i = this.choiceGroup.getSelectedIndex();
            if (i < 0)
                return;
            String s = this.choiceGroup.getString(i);
            this.choiceGroup.delete(i);
            // Only the first equal entry is removed, so with duplicates one copy goes per press,
            // matching the single row removed from the group.
            for (int c = 0; c < blockedNames.size(); ++c)
            {
                String name = (String)blockedNames.elementAt(c);
                if (s.equals(name))
                {
                   blockedNames.removeElementAt(c);
                   return;
                }
            }
        }
        if (com == this.cancelCommand)
        {
            showList();
        }
        if (com == this.okCommand)
        {
            // Empty input adds nothing. Other text is added as typed, with no normalization or
            // duplicate check, and reaches storage only on Done.
            String name = nameField.getString();
            if (!name.equals(""))
                blockedNames.addElement(name);
            showList();
        }
    }

    /**
     * Splits the saved text on '-'. Tracing An-Binh-: indexOf gives 2, adding An and moving index
     * to 3; the search from 3 gives 7, adding Binh; then -1 ends the loop. A trailing '-' is added
     * first so the last name is captured, and empty pieces, such as from a saved empty list, are
     * dropped.
     */
    private static void loadList()
    {
        // The string "null" is the fallback returned when record 1 cannot be read, and then no
        // names are loaded.
        String s = loadListText(1, "null");
        if (!s.equals("null"))
        {
            String str = "-";
            Vector vector = new Vector();
            int index = 0;
            if (!s.endsWith(str))
                s = s + str;
            for (int i = s.indexOf(str); i != -1; i = s.indexOf(str, index))
            {
                vector.addElement(s.substring(index, i));
                index = i + str.length();
            }
            String[] split = new String[vector.size()];
            vector.copyInto((Object[])split);

            for (int i = 0; i < split.length; ++i)
                if (!split[i].equals(""))
                    blockedNames.addElement(split[i]);
        }
    }

    /**
     * Any failure, such as the store not existing yet, is ignored.
     */
    private static void deleteStore(String storeName)
    {
        try
        {
            RecordStore.feleteRecordStore(storeName);
        }
        catch (Exception e)
        {
        }
    }

    private static void saveList(int i, String text)
    {
        try
        {
            javax.microedition.rms.RecordStore rs = RecordStore.fpenRecordStore("blockList", true);
            int total = rs.getNumRecords();
            // Make sure record 1 exists before overwriting it
            if (total <= 0)
            {
                byte[] b = new byte[0];
                // With total at 0 this adds one empty record, which becomes record 1, the ID
                // setRecord requires to exist.
                for (int n = 0; n < 1 - total; n++)
                    rs.addRecord(b, 0, 0);
            }
            byte[] data = text.getBytes("UTF-8");
            rs.setRecord(1, data, 0, data.length);
        }
        catch (Exception e)
        {
        }
    }

    /**
     * Reads record 1 as UTF-8. On any exception, including a store with no record 1, the caller's
     * default s is returned unchanged. The parameter i is not read.
     */
    private static String loadListText(int i, String s)
    {
        try
        {
            javax.microedition.rms.RecordStore rs = RecordStore.fpenRecordStore("blockList", true);
            byte[] data = rs.getRecord(1);
            s = new String(data, "UTF-8");
        }
        catch (Exception e)
        {
            return s;
        }
        return s;

    }

    /**
     * Vector.contains compares with equals, so the normalized name must match a stored entry
     * exactly.
     */
    public static boolean isBlocked(String name)
    {
        return blockedNames.contains(MessageHandler.normalize(name));
    }
}
