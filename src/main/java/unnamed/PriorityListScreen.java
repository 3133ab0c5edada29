/*
 * Keeps one process-wide list of priority player names, lets the user view, add and delete them on
 * MIDP forms, and stores them in the "grList" record store. The static instance's constructor
 * loads record 1 into the shared static vector; showList draws the list form and commandAction
 * serves both the list and add forms. Changes live only in the vector until Done deletes the store
 * and writes every name back as one dash-terminated string. isPriority looks names up in that
 * vector.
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

public final class PriorityListScreen implements CommandListener {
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
   private static Vector priorityNames = new Vector();
   /**
    * Must stay after priorityNames: static fields initialize in order, and the constructor's
    * loadNames appends to that vector.
    */
   public static PriorityListScreen instance = new PriorityListScreen();

   /**
    * Builds a new instance only if instance has been cleared; a second construction appends the
    * stored names again to the shared vector.
    */
   public static PriorityListScreen getInstance() {
      if (instance == null) {
         instance = new PriorityListScreen();
      }

      return instance;
   }

   public PriorityListScreen() {
      loadNames();
      // MIDP types: 7 is EXIT, 1 SCREEN, 4 OK. Done and Cancel share EXIT but belong to different
      // forms.
      this.cmdDone = new Command("Xong", 7, 1);
      this.cmdAdd = new Command("Thêm", 1, 1);
      this.cmdDelete = new Command("Xóa", 1, 2);
      this.cmdOk = new Command("OK", 4, 1);
      this.cmdCancel = new Command("Hủy", 7, 1);
   }

   public final void showList() {
      // With no names the form holds only text and lacks Delete, so listGroup is never read while
      // unset.
      if (priorityNames.size() <= 0) {
         this.listForm = new Form("Danh sách ưu tiên");
         this.listForm.append("Họ có thể tỉ thí, mời nhóm, hay giao dịch được với bạn");
         this.listForm.addCommand(this.cmdDone);
         this.listForm.addCommand(this.cmdAdd);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      } else {
         try {
            // Loaded on each show; after a failure the field keeps its earlier value, null at
            // first, and names show without an image.
            this.warningIcon = Image.createImage("/x1/kt.png");
         } catch (Exception e) {
         }

         this.listForm = new Form("Danh sách ưu tiên");
         // EXCLUSIVE choice (type 1), so Delete works on one selected name.
         this.listGroup = new ChoiceGroup((String)null, 1);

         for(int i = 0; i < priorityNames.size(); ++i) {
            String name = (String)priorityNames.elementAt(i);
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
         // The store is deleted so saveList recreates it with a fresh record 1; e.g. "Lan" and
         // "Minh" are saved as "Lan-Minh-".
         deleteStore("grList");
         if (priorityNames.size() <= 0) {
            saveList(1, "");
         } else {
            StringBuffer buffer = new StringBuffer();

            for(int i = 0; i < priorityNames.size(); ++i) {
               String name = (String)priorityNames.elementAt(i);
               buffer.append(name + "-");
            }

            saveList(1, buffer.toString());
         }

         Display.getDisplay(GameMidlet.instance).setCurrent(DeviceInfo.mainScreen);
         AppUtil.showMessage("Đã lưu thành công!");
      }

      if (command == this.cmdAdd) {
         this.addForm = new Form("Thêm ingame ưu tiên");
         // Constraint 0 is ANY, limited to 5000 characters.
         this.addForm.append(this.nameField = new TextField("Tên:", (String)null, 5000, 0));
         this.addForm.addCommand(this.cmdOk);
         this.addForm.addCommand(this.cmdCancel);
         this.addForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
      }

      // Removes the selected row and the first equal vector entry; duplicates keep their other
      // copies, and the change is stored only on Done.
      if (command == this.cmdDelete) {
         int selectedIndex = this.listGroup.getSelectedIndex();
         if (selectedIndex < 0) {
            return;
         }

         String selected = this.listGroup.getString(selectedIndex);
         this.listGroup.delete(selectedIndex);

         for(int i = 0; i < priorityNames.size(); ++i) {
            if (selected.equals((String)priorityNames.elementAt(i))) {
               priorityNames.removeElementAt(i);
               return;
            }
         }
      } else {
         // Every command except Delete arrives here; Done and Add match neither test.
         if (command == this.cmdCancel) {
            this.showList();
         }

         if (command == this.cmdOk) {
            String name = this.nameField.getString();
            // Empty text is skipped; anything else is appended as typed, even if already present.
            if (!name.equals("")) {
               priorityNames.addElement(name);
            }

            this.showList();
         }
      }

   }

   // The names are stored as one record, each name followed by "-".
   private static void loadNames() {
      String saved;
      // loadList returns the "null" default when record 1 is unreadable, leaving the vector empty;
      // a saved "" turns into "-" and loads one empty name.
      if (!(saved = loadList(1, "null")).equals("null")) {
         String separator = "-";
         Vector parts = new Vector();
         // A trailing dash guarantees the final name is followed by a separator the loop can find.
         if (!saved.endsWith(separator)) {
            saved = saved + separator;
         }

         int start = 0;

         // Example: "Lan-Minh-" has dashes at 3 and 8, giving "Lan" then "Minh".
         for(int index = saved.indexOf(separator); index != -1; index = saved.indexOf(separator, start)) {
            parts.addElement(saved.substring(start, index));
            start = index + separator.length();
         }

         String[] names = new String[parts.size()];
         parts.copyInto(names);

         for(int i = 0; i < names.length; ++i) {
            priorityNames.addElement(names[i]);
         }

      }
   }

   private static void deleteStore(String storeName) {
      try {
         // Exceptions, for instance from a store that doesn't exist, are swallowed so saving
         // continues.
         RecordStore.aeleteRecordStore(storeName);
      } catch (Exception e) {
      }

   }

   private static void saveList(int recordId, String value) {
      try {
         javax.microedition.rms.RecordStore store = RecordStore.apenRecordStore("grList", true);
         int numRecords;
         // With 0 records the loop adds one empty record, ID 1 in a new store, so setRecord(1)
         // succeeds; a store that already has records is written directly.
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
         // Creating the store here can leave it empty; getRecord(1) then throws and defaultValue
         // comes back.
         return new String(RecordStore.apenRecordStore("grList", true).getRecord(1), "UTF-8");
      } catch (Exception e) {
         return defaultValue;
      }
   }

   public static boolean isPriority(String name) {
      // Matches by equals against the normalized name; names entered in the form are kept without
      // normalizing, so only exact matches of that form count.
      return priorityNames.contains(PacketHandler.normalize(name));
   }
}
