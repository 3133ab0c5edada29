/*
 * Keeps five skill ids and an auto-skill flag in static fields, lets the user edit them on one
 * form, stores them under the "settingSkill" preference record, and pushes them onto the player's
 * skill bar. getInstance builds the form once and refreshes its widgets from the statics on every
 * call. loadSettings fills the statics from the record, and saveSettings parses the fields back
 * and writes them out. commandAction then returns to the main screen. applySkills reads only the
 * statics, so it works whether or not the form was ever shown.
 */
package app.auto;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public class SkillSettingsForm extends Form implements CommandListener {
   /**
    * Slot-ordered ids, where -1 means leave that bar slot untouched.
    */
   public static int[] skillIds = new int[]{-1, -1, -1, -1, -1};
   public static boolean autoSkill = false;
   private static SkillSettingsForm instance;
   private final ChoiceGroup autoChoice;
   private final TextField[] skillFields = new TextField[5];
   private final String[] skillLabels = new String[]{"Skill 1 (chính)", "Skill 2", "Skill 3", "Skill 4", "Skill 5"};
   private final Command saveCommand = new Command("Lưu", 4, 1);
   private final Command cancelCommand = new Command("Hủy", 3, 2);

   public static SkillSettingsForm getInstance() {
      if (instance == null) {
         instance = new SkillSettingsForm();
      }

      instance.updateView();
      return instance;
   }

   private SkillSettingsForm() {
      super("Cài đặt Skill");
      // Choice type 1 is exclusive; updateView and saveSettings both rely on index 0 meaning on
      // and index 1 meaning off.
      this.autoChoice = new ChoiceGroup("Bật auto skill", 1, new String[]{"Bật", "Tắt"}, null);
      this.append(this.autoChoice);

      for (int i = 0; i < 5; i++) {
         // Each field holds at most 6 characters with constraint 0 (any text), so parsing in
         // saveSettings can fail and falls back to -1.
         this.skillFields[i] = new TextField(this.skillLabels[i] + " (ID, -1=giữ nguyên):", String.valueOf(skillIds[i]), 6, 0);
         this.append(this.skillFields[i]);
      }

      this.addCommand(this.saveCommand);
      this.addCommand(this.cancelCommand);
      this.setCommandListener(this);
   }

   public static void loadSettings() {
      try {
         byte[] data = Prefs.load("settingSkill");
         if (data == null) {
            return;
         }

         DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
         // the flag byte is only read when the record is long enough to hold it besides the five ids
         if (data.length >= 1 + skillIds.length * 4) {
            autoSkill = dis.readByte() == 1;
         }

         // A record shorter than 21 bytes is read as five ids from its start with autoSkill
         // unchanged; one too short for five ints throws, leaving the ids read so far in place and
         // showing the error message.
         for (int i = 0; i < 5; i++) {
            skillIds[i] = dis.readInt();
         }

         // Only an existing form is refreshed, since getInstance refreshes a new one anyway.
         if (instance != null) {
            instance.updateView();
         }
      } catch (Exception e) {
         BotSettings.showMessage("Lỗi load skill setting: " + e.getMessage());
      }
   }

   private void updateView() {
      this.autoChoice.setSelectedIndex(autoSkill ? 0 : 1, true);

      for (int i = 0; i < 5; i++) {
         this.skillFields[i].setString(String.valueOf(skillIds[i]));
      }
   }

   public static void applyAutoSkill() {
      applySkills(false);
   }

   /**
    * For each slot i whose id is not -1 and that the player owns, message 11120 with the skill and
    * the slot index is sent when bar slot i holds a different id. Slot 0 also becomes the active,
    * selected and pending skill when it was swapped, when force is true, or when active and
    * pending skill do not both already carry its id.
    */
   public static void applySkills(boolean force) {
      if (autoSkill) {
         PlayerState player = PlayerState.current();
         if (player != null && player.skills != null) {
            for (int i = 0; i < skillIds.length; i++) {
               int skillId = skillIds[i];
               if (skillId != -1) {
                  SkillSlot skill = player.getSkill(skillId);
                  if (skill != null) {
                      boolean needsSwap = true;
                      SkillSlot bar = Game2.getSlot(i);
                      if (bar != null && bar.info.id == skillId) {
                         needsSwap = false;
                      }

                      if (needsSwap) {
                         Game2.getDispatcher().send(11120, new Object[]{skill, String.valueOf(i)});
                      }

                      // Example: active and pending both hold id 12, slot 0 is 12 and force is
                      // false, so needsSelect ends false, no swap is sent, and the player fields
                      // stay as they are.
                      boolean needsSelect = player.activeSkill != null && player.activeSkill.info.id == skillId && FarmBot.pendingSkill != null && FarmBot.pendingSkill.info.id == skillId;
                      needsSelect = force || !needsSelect;
                      if (i == 0 && (needsSwap || needsSelect)) {
                         player.activeSkill = skill;
                         player.selectedSkill = skill;
                         FarmBot.pendingSkill = skill;
                      }
                  }
               }
            }
         }
      }
   }

   private void saveSettings() {
      try {
         autoSkill = this.autoChoice.getSelectedIndex() == 0;

         for (int i = 0; i < 5; i++) {
            try {
               // Blank or non-numeric input becomes -1, turning a bad field into keep-as-is.
               skillIds[i] = Integer.parseInt(this.skillFields[i].getString().trim());
            } catch (Exception e) {
               skillIds[i] = -1;
            }
         }

         ByteArrayOutputStream baos = new ByteArrayOutputStream();
         DataOutputStream dos = new DataOutputStream(baos);
         // Layout is one flag byte then five big-endian ints, 21 bytes, which is what the length
         // check in loadSettings expects.
         dos.writeByte(autoSkill ? 1 : 0);

         for (int i = 0; i < 5; i++) {
            dos.writeInt(skillIds[i]);
         }

         dos.flush();
         Prefs.save("settingSkill", baos.toByteArray());
         BotSettings.showMessage("Lưu cài đặt skill thành công");
      } catch (Exception e) {
         BotSettings.showMessage("Lỗi lưu skill");
      }
   }

   public void commandAction(Command command, Displayable displayable) {
      if (command == this.saveCommand) {
         this.saveSettings();
      }

      // Both commands end here; after cancel the edited widgets are reset from the statics on the
      // next getInstance.
      Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
   }
}
