/*
 * Keeps a user-edited list of player names in the record store "pkList" and edits it through LCDUI
 * forms. The names live in the static pkNames vector, which loadNames fills from record 1 in the
 * constructor. showList renders the vector, and commandAction adds, deletes or cancels against it.
 * Only the confirm command writes the list back, as one "-"-joined string. containsName lets other
 * code test a name against the list after passing it through ImageDecoder.toKey.
 */
package app.auto;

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

public final class PkListScreen implements CommandListener {
   private Command cmdConfirm;
   private Command cmdAdd;
   private Command cmdDelete;
   private Command cmdOk;
   private Command cmdCancel;
   private ChoiceGroup pkChoice;
   private Form addForm;
   private Form listForm;
   private TextField nameField;
   private Image ktImage;
   /**
    * Shared by every instance; each construction calls loadNames, which appends to this vector
    * rather than replacing it.
    */
   private static Vector pkNames = new Vector();
   public static PkListScreen instance = new PkListScreen();

   public static PkListScreen getInstance() {
      if (instance == null) {
         instance = new PkListScreen();
      }

      return instance;
   }

   public PkListScreen() {
      loadNames();
      // Command types are MIDP constants (7 EXIT, 1 SCREEN, 4 OK); the last argument is priority,
      // so Thêm (1) ranks before Xóa (2).
      this.cmdConfirm = new Command("Xong", 7, 1);
      this.cmdAdd = new Command("Thêm", 1, 1);
      this.cmdDelete = new Command("Xóa", 1, 2);
      this.cmdOk = new Command("OK", 4, 1);
      this.cmdCancel = new Command("Hủy", 7, 1);
   }

   public final void showList() {
      // With no names there is nothing to select, so this form gets no choice group and no delete
      // command.
      if (pkNames.size() <= 0) {
         this.listForm = new Form("Danh sách PK");
         this.listForm.addCommand(this.cmdConfirm);
         this.listForm.addCommand(this.cmdAdd);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      } else {
         try {
            // A failed image load is ignored, and the choices are appended with whatever ktImage
            // holds, possibly null.
            this.ktImage = Image.createImage("/x1/kt.png");
         } catch (Exception e) {
         }

         this.listForm = new Form("Danh sách PK");
         // Type 1 is ChoiceGroup.EXCLUSIVE, so exactly one name is selected at a time.
         this.pkChoice = new ChoiceGroup(null, 1);

         for(int i = 0; i < pkNames.size(); ++i) {
            String name = (String)pkNames.elementAt(i);
            this.pkChoice.append(name, this.ktImage);
         }

         this.listForm.append(this.pkChoice);
         this.listForm.addCommand(this.cmdConfirm);
         this.listForm.addCommand(this.cmdAdd);
         this.listForm.addCommand(this.cmdDelete);
         this.listForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.listForm);
      }
   }

   public final void commandAction(Command c, Displayable d) {
      if (c == this.cmdConfirm) {
         // Deleting the store first makes saveNames recreate it from scratch. Each name gets a
         // trailing separator, e.g. ["ab", "cd"] is saved as "ab-cd-", and an empty list is saved
         // as "".
         deleteStore("pkList");
         if (pkNames.size() <= 0) {
            saveNames(1, "");
         } else {
            StringBuffer buf = new StringBuffer();

            for(int i = 0; i < pkNames.size(); ++i) {
               String name = (String)pkNames.elementAt(i);
               buf.append(name + "-");
            }

            saveNames(1, buf.toString());
         }

         Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
         BotSettings.showMessage("Đã lưu thành công!");
      }

      if (c == this.cmdAdd) {
         this.addForm = new Form("Thêm ingame bạn muốn PK");
         // Up to 5000 characters with constraint 0 (ANY).
         this.nameField = new TextField("Tên:", null, 5000, 0);
         this.addForm.append(this.nameField);
         this.addForm.addCommand(this.cmdOk);
         this.addForm.addCommand(this.cmdCancel);
         this.addForm.setCommandListener(this);
         Display.getDisplay(GameMidlet.instance).setCurrent(this.addForm);
      }

      if (c == this.cmdDelete) {
         // pkChoice exists only after showList has built the non-empty form, which is also the
         // only form carrying the delete command.
         int selectedIdx = this.pkChoice.getSelectedIndex();
         if (selectedIdx >= 0) {
            String selectedName = this.pkChoice.getString(selectedIdx);

            // Only the first entry equal to the selected text is removed, so with duplicate names
            // each delete removes one copy.
            for(int i = 0; i < pkNames.size(); ++i) {
               String name = (String)pkNames.elementAt(i);
               if (selectedName.equals(name)) {
                  pkNames.removeElementAt(i);
                  this.showList();
                  break;
               }
            }
         }
      }

      if (c == this.cmdCancel) {
         this.showList();
      }

      if (c == this.cmdOk) {
         String newName = this.nameField.getString();
         // Empty input is dropped, but the list is shown again either way.
         if (!newName.equals("")) {
            pkNames.addElement(newName);
         }

         this.showList();
      }

   }

   // Stored names are joined with "-" in a single record.
   private static void loadNames() {
      String data;
      // The fallback "null" marks a missing or unreadable record, in which case pkNames is left
      // untouched.
      if (!(data = readNames(1, "null")).equals("null")) {
         String delim = "-";
         Vector ret = new Vector();
         String str = delim;
         // The trailing separator makes every name end at a "-": "ab-cd" becomes "ab-cd-" and
         // yields "ab" and "cd", while a stored "" becomes "-" and yields one empty name.
         if (!data.endsWith(delim)) {
            data = data + delim;
         }

         int pos = 0;

         // Each pass takes the text from pos up to the next separator, then moves pos just past
         // that separator.
         for(int idx = data.indexOf(delim); idx != -1; idx = data.indexOf(str, pos)) {
            ret.addElement(data.substring(pos, idx));
            pos = idx + str.length();
         }

         String[] result = new String[ret.size()];
         ret.copyInto(result);

         for(int i = 0; i < result.length; ++i) {
            pkNames.addElement(result[i]);
         }
      }

   }

   private static void deleteStore(String name) {
      try {
         RecordStore.beleteRecordStore(name);
      } catch (Exception e) {
      }

   }

   private static void saveNames(int recordId, String data) {
      try {
         javax.microedition.rms.RecordStore store;
         int numRecords;
         // A new store has no records, so one empty record is added (1 - 0 = 1 pass) to make
         // record 1 exist before setRecord.
         if ((numRecords = (store = RecordStore.bpenRecordStore("pkList", true)).getNumRecords()) <= 0) {
            byte[] empty = new byte[0];

            for(int i = 0; i < 1 - numRecords; ++i) {
               store.addRecord(empty, 0, 0);
            }
         }

         byte[] bytes;
         // UTF-8 here matches readNames, so non-ASCII names round-trip.
         store.setRecord(1, bytes = data.getBytes("UTF-8"), 0, bytes.length);
      } catch (Exception e) {
      }

   }

   private static String readNames(int recordId, String fallback) {
      try {
         // Any failure, such as no record 1 in a freshly created store, returns the fallback.
         byte[] data = RecordStore.bpenRecordStore("pkList", true).getRecord(1);
         return new String(data, "UTF-8");
      } catch (Exception e) {
         return fallback;
      }
   }

   public static boolean containsName(String name) {
      // The lookup uses the toKey form, so it matches only if that form equals a stored name
      // exactly.
      String normalized = ImageDecoder.toKey(name);
      return pkNames.contains(normalized);
   }
}
