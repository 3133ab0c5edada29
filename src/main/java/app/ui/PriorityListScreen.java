/*
 * Holds player names in a static Vector, shows them on MIDP forms for adding and removing, and
 * stores them as one '-'-joined UTF-8 string in record 1 of the "grList" record store. Class
 * initialization creates the instance, whose constructor loads the stored names. showList draws
 * the list and commandAction handles every button. Changes stay in memory until Done rewrites the
 * store. isPriority is the lookup used elsewhere, testing a normalized name against the loaded
 * entries.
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

public final class PriorityListScreen implements CommandListener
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
     * Has to come before instance in the source: static initializers run top to bottom, and the
     * constructor's loadList adds to this Vector, which would still be null otherwise.
     */
    private static Vector priorityNames = new Vector();
    /**
     * Built at class load, so getInstance normally returns this object. Another construction would
     * run loadList again and duplicate the stored names.
     */
    public static PriorityListScreen instance = new PriorityListScreen();

    public static PriorityListScreen getInstance()
    {
        if (instance == null)
            instance = new PriorityListScreen();
        return instance;
    }

    /**
     * Loads stored names, then builds the commands. Types 7, 1 and 4 are the MIDP EXIT, SCREEN and
     * OK types, and a lower priority number shows first, so Add comes before Delete.
     */
    public PriorityListScreen()
    {
        loadList();
        this.doneCommand = new Command("Xong", 7, 1);
        this.addCommand = new Command("Thêm", 1, 1);
        this.deleteCommand = new Command("Xóa", 1, 2);
        this.okCommand = new Command("OK", 4, 1);
        this.cancelCommand = new Command("Hủy", 7, 1);
    }

    /**
     * Builds a fresh form on each call, so OK and Cancel use it to redraw. An empty list shows
     * only a hint line and has no Delete command.
     */
    public final void showList()
    {
        if (priorityNames.size() <= 0)
        {
            this.listForm = new Form("Danh sách ưu tiên");
            this.listForm.append("Họ có thể tỉ thí, mời nhóm, hay giao dịch được với bạn");
            this.listForm.addCommand(this.doneCommand);
            this.listForm.addCommand(this.addCommand);
            this.listForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
        }
        else
        {
            // If loading fails, icon stays null and rows are added without an image.
            try
            {
                this.icon = Image.createImage("/x1/kt.png");
            }
            catch (Exception e)
            {

            }
            this.listForm = new Form("Danh sách ưu tiên");
            // Type 1 is EXCLUSIVE: one row at most is selected, and Delete acts on it.
            this.choiceGroup = new ChoiceGroup(null, 1);
            for (int i = 0; i < priorityNames.size(); ++i)
            {
                String name = (String)priorityNames.elementAt(i);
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
     * Separate if statements, but the commands are distinct objects, so one branch acts per call.
     */
    public final void commandAction(Command com, Displayable dis)
    {
        if (com == this.doneCommand)
        {
            // The store is deleted, then recreated by saveList, so record 1 holds only the new
            // text. Names An and Binh are saved as An-Binh-.
            deleteStore("grList");
            if (priorityNames.size() <= 0)
                saveList(1, "");
            else
            {
                StringBuffer sb = new StringBuffer();
                for (int i = 0; i < priorityNames.size(); ++i)
                {
                    String name = (String)priorityNames.elementAt(i);
                    sb.append(name + "-");
                }
                saveList(1, sb.toString());
            }
            Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.mainScreen);
            BotActions.showMessage("Đã lưu thành công!");
        }
        if (com == this.addCommand)
        {
            this.addForm = new Form("Thêm ingame ưu tiên");
            nameField = new TextField("Tên:", null, 5000, 0);
            this.addForm.append(nameField);
            this.addForm.addCommand(this.okCommand);
            this.addForm.addCommand(this.cancelCommand);
            this.addForm.setCommandListener(this);
            Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
        }
        if (com == this.deleteCommand)
        {
            // Gives -1 on an empty group, such as after deleting every row, and nothing changes.
            int i = this.choiceGroup.getSelectedIndex();
            if (i < 0)
                return;
            String s = this.choiceGroup.getString(i);
            this.choiceGroup.delete(i);
            // Stops at the first equal entry, so with duplicates one copy goes per press, matching
            // the one row removed from the group.
            for (int c = 0; c < priorityNames.size(); ++c)
            {
                String name = (String)priorityNames.elementAt(c);
                if (s.equals(name))
                {
                    priorityNames.removeElementAt(c);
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
            // Blank input is skipped. Anything else is added as typed, with no normalization or
            // duplicate check, and is saved only on Done.
            String name = nameField.getString();
            if (!name.equals(""))
                priorityNames.addElement(name);
            showList();
        }
    }

    /**
     * Splits the stored text on '-'. For An-Binh-: indexOf gives 2, adding An and moving index to
     * 3; the search from 3 gives 7, adding Binh; then -1 stops the loop. A '-' is appended when
     * the text lacks a trailing one, so the last name is kept, and empty pieces are skipped.
     */
    private static void loadList()
    {
        // "null" is what loadListText hands back when record 1 cannot be read, in which case
        // nothing is loaded.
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
                    priorityNames.addElement(split[i]);
        }
    }

    /**
     * Errors, such as no store existing yet, are ignored.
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
            javax.microedition.rms.RecordStore rs = RecordStore.fpenRecordStore("grList", true);
            int total = rs.getNumRecords();
            // Make sure record 1 exists before overwriting it
            if (total <= 0)
            {
                byte[] b = new byte[0];
                // When total is 0, one empty record is added and becomes record 1, which setRecord
                // needs to exist.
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
     * Decodes record 1 as UTF-8. Any exception, such as a store without record 1, returns the
     * caller's default s. The parameter i is unused.
     */
    private static String loadListText(int i, String s)
    {
        try
        {
            javax.microedition.rms.RecordStore rs = RecordStore.fpenRecordStore("grList", true);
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
     * contains uses equals, so only an exact match of the normalized name against a stored entry
     * counts.
     */
    public static boolean isPriority(String name)
    {
        return priorityNames.contains(MessageHandler.normalize(name));
    }
}
