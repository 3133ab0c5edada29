/*
 * Lets the user edit, store and apply five skill IDs plus an auto-skill on/off flag. The static
 * fields skillIds and autoSkill hold the shared state. getInstance copies them into the form,
 * saveSettings copies the form back into them and writes the "settingSkill" record, and
 * loadSettings reads that record back into them. applySkills places each configured skill into its
 * slot through AnimationTable and makes the slot 0 skill the active one. Either command returns
 * the display to DeviceInfo.mainScreen.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

import nso.GameMidlet;

public class SkillSettingsScreen extends Form implements CommandListener {
    private static SkillSettingsScreen instance;

    private final ChoiceGroup autoChoice;
    private final TextField[] skillFields = new TextField[5];

    private final String[] skillLabels = {
            "Skill 1 (chính)", "Skill 2", "Skill 3", "Skill 4", "Skill 5"
    };

    public static int[] skillIds = {-1, -1, -1, -1, -1};  // Default: không set
    public static boolean autoSkill = false;

    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

    /**
     * Creates the single form lazily and refreshes its fields from the static state on every call,
     * so text left over from a cancelled edit is replaced before the form is shown again.
     */
    public static SkillSettingsScreen getInstance() {
        if (instance == null) {
            instance = new SkillSettingsScreen();
        }
        instance.updateFields();
        return instance;
    }

    private SkillSettingsScreen() {
        super("Cài đặt Skill");

        // Index 0 means on and index 1 means off; updateFields and saveSettings both depend on
        // this order.
        autoChoice = new ChoiceGroup("Bật auto skill", Choice.EXCLUSIVE,
                new String[]{"Bật", "Tắt"}, null);
        append(autoChoice);

        for (int i = 0; i < 5; i++) {
            // TextField.ANY allows any text, up to 6 characters; saveSettings turns text that does
            // not parse into -1.
            skillFields[i] = new TextField(skillLabels[i] + " (ID, -1=giữ nguyên):",
                    String.valueOf(skillIds[i]), 6, TextField.ANY);
            append(skillFields[i]);
        }

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * The record is one flag byte followed by five big-endian ints, 21 bytes in all; a 20-byte
     * record holds only the ints and leaves autoSkill as it was. A missing record keeps the
     * current values, and a read error shows a message.
     */
    public static void loadSettings() {
        try {
            byte[] data = ResourceLocator.loadRecord("settingSkill");
            if (data == null) return;

            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // Records without the leading auto flag byte are only 20 bytes long
            if (data.length >= 21) {
                autoSkill = dis.readByte() == 1;
            }
            for (int i = 0; i < 5; i++) {
                skillIds[i] = dis.readInt();
            }
            // If the form does not exist yet, getInstance fills it in when it is first created.
            if (instance != null) {
                instance.updateFields();
            }
        } catch (Exception e) {
            AppUtil.showMessage("Lỗi load skill setting: " + e.getMessage());
        }
    }

    private void updateFields() {
        autoChoice.setSelectedIndex(autoSkill ? 0 : 1, true);
        for (int i = 0; i < 5; i++) {
            skillFields[i].setString(String.valueOf(skillIds[i]));
        }
    }

    public static void applySkillsDefault() {
        applySkills(false);
    }

    /**
     * Does nothing unless auto skill is on and the current actor has a skill list. Entries of -1
     * and IDs the player does not own are skipped; force only affects slot 0.
     */
    public static void applySkills(boolean force) {
        if (!autoSkill) return;

        Actor player = Actor.current();
        if (player == null || player.skills == null) return;

        for (int i = 0; i < 5; i++) {
            int skillId = skillIds[i];
            if (skillId == -1) continue;

            ItemDef skill = player.findSkill(skillId);
            if (skill == null) continue;

            ItemDef current = AnimationTable.getSlotSkill(i);
            // Action 11120, with the skill and the slot index as a string, is sent only when the
            // slot is empty or holds a different template.
            boolean para1Changed = current == null || current.template.id != skillId;

            if (para1Changed) {
                AnimationTable.getInstance().performAction(11120, new Object[]{skill, String.valueOf(i)});
            }

            // When force is true this is true as well, so slot 0 is always reselected.
            boolean shouldSelect = force || (player.selectedSkill == null
                    || player.selectedSkill.template.id != skillId
                    || AutoCombat.currentSkill == null
                    || AutoCombat.currentSkill.template.id != skillId);

            // Example: slot 0 is set to skill 12, the slot already holds 12 and both selections
            // are 12, with force false, so nothing changes; if AutoCombat.currentSkill is null,
            // all three references are set again.
            if (i == 0 && (para1Changed || shouldSelect)) {
                player.selectedSkill = skill;
                player.lastSkill = skill;
                AutoCombat.currentSkill = skill;
            }
        }
    }

    /**
     * The static state is updated before the write, so it changes even if saving the record fails.
     * For example, " 42 " parses to 42, while "abc" or an empty field becomes -1.
     */
    private void saveSettings() {
        try {
            autoSkill = autoChoice.getSelectedIndex() == 0;

            for (int i = 0; i < 5; i++) {
                try {
                    skillIds[i] = Integer.parseInt(skillFields[i].getString().trim());
                } catch (Exception e) {
                    skillIds[i] = -1;
                }
            }

            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);

            dos.writeByte(autoSkill ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(skillIds[i]);
            }

            dos.flush();
            ResourceLocator.saveRecord("settingSkill", bos.toByteArray());
            AppUtil.showMessage("Lưu cài đặt skill thành công");
        } catch (Exception e) {
            AppUtil.showMessage("Lỗi lưu skill");
        }
    }

    /**
     * Cancel leaves the static state untouched; both commands close the form.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            saveSettings();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(DeviceInfo.mainScreen);
    }
}
