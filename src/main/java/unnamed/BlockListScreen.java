/*
 * Keeps one process-wide list of player names whose invites are blocked, lets the user view, add
 * and delete them on MIDP forms, and stores them in the "blockList" record store. The constructor,
 * run by the static instance, loads record 1 into the shared static vector. showList builds the
 * list form, and commandAction handles the commands of both the list form and the add form. Edits
 * change only the vector until Done, which deletes the store and rewrites record 1 as
 * dash-terminated names. isBlocked checks names against the same vector.
 */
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

public final class BlockListScreen implements CommandListener {
   private Command cmdDone;
   private Command cmdAdd;
   private Command cmdDelete;
   private Command cmdOk;
   private Command cmdCancel;
   private ChoiceGroup listGroup;
   private Form addForm;
   private Form listForm;
   private TextField nameField;
   private Image warningIcon;
   private static Vector blockedNames = new Vector();
   /**
    * Initialized after blockedNames because static fields initialize in textual order; swapping
    * the two lines would make loadNames append to a null vector.
    */
   public static BlockListScreen instance = new BlockListScreen();

   /**
    * Builds a new instance only if instance has been cleared; each construction runs loadNames
    * again, which appends to the shared vector rather than replacing it.
    */
   public static BlockListScreen getInstance() {
      if (instance == null) {
         instance = new BlockListScreen();
      }

      return instance;
   }

   public BlockListScreen() {
      loadNames();
      // MIDP command types: 7 is EXIT, 1 SCREEN, 4 OK. Done and Cancel share a type but sit on
      // different forms.
      this.cmdDone = new Command("Xong", 7, 1);
      this.cmdAdd = new Command("Thêm", 1, 1);
      this.cmdDelete = new Command("Xóa", 1, 2);
      this.cmdOk = new Command("OK", 4, 1);
      this.cmdCancel = new Command("Hủy", 7, 1);
   }

   public final void showList() {
      // An empty list gets no ChoiceGroup, so this form omits Delete; listGroup is read only by
      // the Delete handler.
      if (blockedNames.size() <= 0) {
         this.listForm = new Form("Danh sách chặn lời mời");
         this.listForm.append("Họ sẽ không tỉ thí, mời nhóm, hay giao dịch được với bạn");
         this.listForm.addCommand(this.cmdDone);
         this.listForm.addCommand(this.cmdAdd);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      } else {
         try {
            // Reloaded on every show; if loading fails the field keeps its earlier value, null the
            // first time, and entries are appended without an image.
            this.warningIcon = Image.createImage("/x1/kt.png");
         } catch (Exception e) {
         }

         this.listForm = new Form("Danh sách chặn lời mời");
         // Type 1 is EXCLUSIVE, so Delete acts on at most one selected name.
         this.listGroup = new ChoiceGroup((String)null, 1);

         for(int i = 0; i < blockedNames.size(); ++i) {
            String name = (String)blockedNames.elementAt(i);
            this.listGroup.append(name, this.warningIcon);
         }

         this.listForm.append(this.listGroup);
         this.listForm.addCommand(this.cmdDone);
         this.listForm.addCommand(this.cmdAdd);
         this.listForm.addCommand(this.cmdDelete);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      }

   }

   public final void commandAction(Command command, Displayable displayable) {
      if (command == this.cmdDone) {
         // Deleting first means saveList reopens an empty store and adds the record that gets ID
         // 1; e.g. names "An" and "Binh" are written as "An-Binh-".
         deleteStore("blockList");
         if (blockedNames.size() <= 0) {
            saveList(1, "");
         } else {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < blockedNames.size(); ++i) {
               String name = (String)blockedNames.elementAt(i);
               buffer.append(name + "-");
            }

            saveList(1, buffer.toString());
         }

         Display.getDisplay(GameMidlet.instance).setCurrent(DeviceInfo.mainScreen);
         AppUtil.showMessage("Đã lưu thành công!");
      }

      if (command == this.cmdAdd) {
         this.addForm = new Form("Thêm ingame bạn chặn");
         // Constraint 0 is ANY, with room for up to 5000 characters.
         this.addForm.append(this.nameField = new TextField("Tên:", (String)null, 5000, 0));
         this.addForm.addCommand(this.cmdOk);
         this.addForm.addCommand(this.cmdCancel);
         this.addForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
      }

      // Removes the entry from the form and the first equal name from the vector; with duplicates
      // one copy stays. Nothing is written until Done.
      if (command == this.cmdDelete) {
         int selectedIndex = this.listGroup.getSelectedIndex();
         if (selectedIndex < 0) {
            return;
         }

         String selected = this.listGroup.getString(selectedIndex);
         this.listGroup.delete(selectedIndex);

         for(int i = 0; i < blockedNames.size(); ++i) {
            if (selected.equals((String)blockedNames.elementAt(i))) {
               blockedNames.removeElementAt(i);
               return;
            }
         }
      } else {
         // Reached by every command except Delete, including Done and Add, which match neither
         // test below.
         if (command == this.cmdCancel) {
            this.showList();
         }

         if (command == this.cmdOk) {
            String name = this.nameField.getString();
            // Empty input is ignored; any other text, duplicates included, is added as typed.
            if (!name.equals("")) {
               blockedNames.addElement(name);
            }

            this.showList();
         }
      }

   }

   // The names are stored as one record, each name followed by "-".
   private static void loadNames() {
      String saved;
      // "null" is the default loadList returns when record 1 can't be read, so a missing store
      // leaves the vector empty. A saved "" becomes "-" below and loads as one empty name.
      if (!(saved = loadList(1, "null")).equals("null")) {
         String separator = "-";
         Vector parts = new Vector();
         // Appending the dash gives the last name a terminator so the loop captures it.
         if (!saved.endsWith(separator)) {
            saved = saved + separator;
         }

         int start = 0;

         // Example: "An-Binh-" finds dashes at 2 and 7, yielding "An" and "Binh"; start moves past
         // each dash.
         for(int index = saved.indexOf(separator); index != -1; index = saved.indexOf(separator, start)) {
            parts.addElement(saved.substring(start, index));
            start = index + separator.length();
         }

         String[] names = new String[parts.size()];
         parts.copyInto(names);

         for(int i = 0; i < names.length; ++i) {
            blockedNames.addElement(names[i]);
         }

      }
   }

   private static void deleteStore(String storeName) {
      try {
         // Any exception, such as a missing store, is ignored so Done still saves.
         RecordStore.aeleteRecordStore(storeName);
      } catch (Exception e) {
      }

   }

   private static void saveList(int recordId, String value) {
      try {
         javax.microedition.rms.RecordStore store = RecordStore.apenRecordStore("blockList", true);
         int numRecords;
         // A newly created store has no records; with 0 records the loop adds one empty record,
         // giving setRecord(1) a target. An existing store is used as is.
         if ((numRecords = store.getNumRecords()) <= 0) {
            byte[] empty = new byte[0];

            for(int i = 0; i < 1 - numRecords; ++i) {
               store.addRecord(empty, 0, 0);
            }
         }

         byte[] bytes = value.getBytes("UTF-8");
         store.setRecord(1, bytes, 0, bytes.length);
      } catch (Exception e) {
      }

   }

   private static String loadList(int recordId, String defaultValue) {
      try {
         // Opening with create true may leave an empty store; getRecord(1) then throws and
         // defaultValue is returned.
         return new String(RecordStore.apenRecordStore("blockList", true).getRecord(1), "UTF-8");
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public static boolean isBlocked(String name) {
      // Vector.contains uses equals, so only an exact match of the normalized name counts; names
      // added through the form are stored without normalizing.
      return blockedNames.contains(PacketHandler.normalize(name));
   }
}
