/*
 * Edits and stores the auto-skill switch and five skill ids, which live in static fields shared
 * with the skill code. loadSettings fills those fields from the "settingSkill" record, getInstance
 * builds the single form and copies the fields into it, and saving parses the form back into the
 * fields and writes a flag byte followed by five ints. applySkillAssignments then places each id
 * into the matching slot of the current character.
 */
package app.ui;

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
    public static boolean autoSkillEnabled = false;
    /**
     * Index is the slot number; -1 leaves that slot alone.
     */
    public static int[] skillIds = {-1, -1, -1, -1, -1};

    private static SkillSettingsForm instance;

    private final ChoiceGroup autoSkillChoice;
    private final TextField[] skillFields = new TextField[5];
    private final String[] skillLabels = {"Skill 1 (chính)", "Skill 2", "Skill 3", "Skill 4", "Skill 5"};
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

    /**
     * The view is refreshed on every call, so the form shows values loaded or changed since it was
     * built.
     */
    public static SkillSettingsForm getInstance() {
        if (instance == null) {
            instance = new SkillSettingsForm();
        }
        instance.updateView();
        return instance;
    }

    private SkillSettingsForm() {
        super("Cài đặt Skill");
        // Index 0 means enabled and 1 disabled; updateView and saveSettings depend on that order.
        autoSkillChoice = new ChoiceGroup("Bật auto skill", 1, new String[]{"Bật", "Tắt"}, null);
        append(autoSkillChoice);
        for (int i = 0; i < 5; i++) {
            skillFields[i] = new TextField(skillLabels[i] + " (ID, -1=giữ nguyên):", String.valueOf(skillIds[i]), 6, 0);
            append(skillFields[i]);
        }
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static void loadSettings() {
        try {
            byte[] data = SettingsStore.readSetting("settingSkill");
            // With no stored record the current values stay.
            if (data == null) return;
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(data));
            // Records shorter than 21 bytes carry no enabled flag, only the five ids
            if (data.length >= 21) {
                autoSkillEnabled = in.readByte() == 1;
            }
            // A full record is 21 bytes: one flag byte plus five 4-byte ints.
            for (int i = 0; i < 5; i++) {
                skillIds[i] = in.readInt();
            }
            if (instance != null) {
                instance.updateView();
            }
        } catch (Exception e) {
            // Ids read before a failure keep their new values; the error is only logged.
            BotActions.log(new StringBuffer().append("Lỗi load skill setting: ").append(e.getMessage()).toString());
        }
    }

    private void updateView() {
        autoSkillChoice.setSelectedIndex(autoSkillEnabled ? 0 : 1, true);
        for (int i = 0; i < 5; i++) {
            skillFields[i].setString(String.valueOf(skillIds[i]));
        }
    }

    public static void applyAutoSkills() {
        applySkillAssignments(false);
    }

    /**
     * Skipped entirely when disabled or with no player or skills; each slot is also skipped for id
     * -1 or a skill the player lacks.
     */
    public static void applySkillAssignments(boolean force) {
        if (!autoSkillEnabled) return;
        GameCharacter player = GameCharacter.current();
        if (player == null || player.skills == null) return;
        for (int i = 0; i < skillIds.length; i++) {
            int skillId = skillIds[i];
            if (skillId == -1) continue;
            SkillSlot skill = player.findSkill(skillId);
            if (skill != null) {
                SkillSlot existing = GameState.getSkillAt(i);
                boolean needAssign = (existing == null) || (existing.info.id != skillId);
                if (needAssign) {
                    // Sent only when the slot is empty or holds another skill, with the slot index
                    // as a string.
                    GameState.getEventDispatcher().send(11120, new Object[]{skill, String.valueOf(i)});
                }
                // With force set this is always true, so slot 0 is always made active.
                boolean needActivate = force || ((player.activeSkill == null || player.activeSkill.info.id != skillId)
                        || (CombatController.pendingSkill == null || CombatController.pendingSkill.info.id != skillId));
                // Only the first slot becomes the active skill
                if (i == 0 && (needAssign || needActivate)) {
                    player.activeSkill = skill;
                    player.selectedSkill = skill;
                    CombatController.pendingSkill = skill;
                }
            }
        }
    }

    /**
     * The static fields change before the write, so a failed write still leaves the new values in
     * memory.
     */
    private void saveSettings() {
        try {
            autoSkillEnabled = autoSkillChoice.getSelectedIndex() == 0;
            for (int i = 0; i < 5; i++) {
                try {
                    // " 12 " becomes 12; text that does not parse becomes -1.
                    skillIds[i] = Integer.parseInt(skillFields[i].getString().trim());
                } catch (Exception e) {
                    skillIds[i] = -1;
                }
            }
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(buffer);
            // Same layout that loadSettings reads as a 21-byte record.
            out.writeByte(autoSkillEnabled ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                out.writeInt(skillIds[i]);
            }
            out.flush();
            SettingsStore.writeSetting("settingSkill", buffer.toByteArray());
            BotActions.log("Lưu cài đặt skill thành công");
        } catch (Exception e) {
            BotActions.log("Lỗi lưu skill");
        }
    }

    /**
     * Both commands return to the main menu; cancelled edits are overwritten by updateView at the
     * next getInstance.
     */
    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            saveSettings();
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(MainMenu.screen);
    }
}
