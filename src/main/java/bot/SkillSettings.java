/*
 * Keeps five configured skill ids and an on/off flag in static fields, edits them through one
 * lazily built form, and stores them as a 21-byte record under the key "settingSkill".
 * loadSettings fills the statics from storage. show() copies them into the form, and the save
 * command parses the fields back, writes the record and returns to the main screen. applySkills
 * reads the same statics to put each configured skill into its slot, and it does nothing while the
 * flag is off.
 */
package bot;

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

/** {@code settingSkill} — tự bật/đổi skill theo khung side skill. */
public class SkillSettings extends Form implements CommandListener {

    /**
     * The index is the slot number; -1 means applySkills leaves that slot alone.
     */
    public static int[] skillIds = new int[] {-1, -1, -1, -1, -1};
    public static boolean autoSkill = false;

    private static SkillSettings instance;

    private final ChoiceGroup autoChoice;
    private final TextField[] skillFields = new TextField[5];
    private final String[] skillNames = new String[] {
            "Skill 1 (chính)", "Skill 2", "Skill 3", "Skill 4", "Skill 5"
    };

    private final Command saveCmd = new Command("Lưu", Command.OK, 1);
    private final Command cancelCmd = new Command("Hủy", Command.CANCEL, 2);

    /**
     * One form is reused. Refreshing on every call discards edits left over from a cancelled
     * visit.
     */
    public static SkillSettings show() {
        if (instance == null) instance = new SkillSettings();
        instance.refreshFields();
        return instance;
    }

    private SkillSettings() {
        super("Cài đặt Skill");
        autoChoice = new ChoiceGroup("Bật auto skill", ChoiceGroup.EXCLUSIVE,
                new String[] {"Bật", "Tắt"}, null);
        append(autoChoice);
        for (int i = 0; i < 5; i++) {
            // Each field holds at most 6 characters; any text that does not parse as an int is
            // saved as -1.
            skillFields[i] = new TextField(skillNames[i] + " (ID, -1=giữ nguyên):",
                    String.valueOf(skillIds[i]), 6, TextField.ANY);
            append(skillFields[i]);
        }
        addCommand(saveCmd);
        addCommand(cancelCmd);
        setCommandListener(this);
    }

    public static void loadSettings() {
        try {
            byte[] d = Storage.read("settingSkill");
            if (d == null) return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(d));
            // saveSettings writes 21 bytes: one flag byte plus five 4-byte ints. A shorter record
            // is read as the five ints only and keeps the current flag. One under 20 bytes throws
            // partway, leaving the earlier ids already overwritten.
            if (d.length >= 21) autoSkill = in.readByte() == 1;
            for (int i = 0; i < 5; i++) skillIds[i] = in.readInt();
            // Keeps a form that is already built in step with the loaded values.
            if (instance != null) instance.refreshFields();
        } catch (Exception e) {
            GameData.log("Lỗi load skill setting: " + e.getMessage());
        }
    }

    private void refreshFields() {
        autoChoice.setSelectedIndex(autoSkill ? 0 : 1, true);
        for (int i = 0; i < 5; i++) skillFields[i].setString(String.valueOf(skillIds[i]));
    }

    public static void applyAutoSkill() {
        applySkills(false);
    }

    /**
     * Đặt các skill đã cấu hình vào đúng slot; skill của slot 0 còn được gán
     * làm skill chính của nhân vật và của bot.
     */
    public static void applySkills(boolean force) {
        if (!autoSkill) return;
        Player p = Player.current();
        if (p == null || p.skills == null) return;

        for (int slot = 0; slot < skillIds.length; slot++) {
            int id = skillIds[slot];
            // Skips unset slots and ids the player does not own.
            if (id == -1) continue;
            Skill target = p.skillById(id);
            if (target == null) continue;

            Skill current = GameCanvas.getSkillInSlot(slot);
            boolean slotNeedsSet = current == null || current.info.id != id;
            // Event 11120 is posted with the skill and the slot index as a string only when the
            // slot holds a different skill or none, so repeated calls do not repost for slots
            // already set.
            if (slotNeedsSet) GameCanvas.getEventBus().post(11120, new Object[] {target, String.valueOf(slot)});

            // With force set this is always true, so slot 0 is always reassigned.
            boolean serverNeedsSet = force || (p.mainSkill == null || p.mainSkill.info.id != id
                    || CombatBot.pendingSkill == null || CombatBot.pendingSkill.info.id != id);
            // Only slot 0 sets the player's main and active skill and the bot's pending skill.
            // Example: id 5 is already in slot 0 and is the main skill, but nothing is pending;
            // this still reassigns all three.
            if (slot == 0 && (slotNeedsSet || serverNeedsSet)) {
                p.mainSkill = target;
                p.activeSkill = target;
                CombatBot.pendingSkill = target;
            }
        }
    }

    private void saveSettings() {
        try {
            autoSkill = autoChoice.getSelectedIndex() == 0;
            for (int i = 0; i < 5; i++) {
                // A parse failure on one field sets only that slot to -1; the other fields still
                // save.
                try { skillIds[i] = Integer.parseInt(skillFields[i].getString().trim()); }
                catch (Exception e) { skillIds[i] = -1; }
            }
            ByteArrayOutputStream bao = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bao);
            out.writeByte(autoSkill ? 1 : 0);
            for (int i = 0; i < 5; i++) out.writeInt(skillIds[i]);
            out.flush();
            Storage.write("settingSkill", bao.toByteArray());
            GameData.log("Lưu cài đặt skill thành công");
        } catch (Exception e) {
            GameData.log("Lỗi lưu skill");
        }
    }

    public void commandAction(Command c, Displayable d) {
        // Cancel skips saving. Both commands, including a save that failed, return to the main
        // screen.
        if (c == saveCmd) saveSettings();
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
    }
}
