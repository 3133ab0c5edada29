/*
 * A settings screen for automatic skill use: an on/off choice and five skill IDs, all held in
 * static fields that the rest of the bot reads. loadSettings restores them from the "settingSkill"
 * record, and saveSettings writes a flag byte followed by five ints, 21 bytes in all. applySkills
 * puts each configured skill into its matching bar slot by posting event 11120, and makes slot 0's
 * skill the player's primary and pending skill. The form is a lazily created singleton, and
 * getInstance reloads its fields from the statics on each call.
 */
package game.core;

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
     * Skill ID for each of the five slots. -1 leaves that slot unchanged.
     */
    public static int[] skillIds = {-1, -1, -1, -1, -1};
    public static boolean autoSkillEnabled = false;

    private final ChoiceGroup autoSkillChoice;
    private final TextField[] skillFields = new TextField[5];
    private final String[] labels = {
        "Skill 1 (ch\u00ednh)", "Skill 2", "Skill 3", "Skill 4", "Skill 5"
    };

    private final Command saveCommand = new Command("L\u01b0u", Command.OK, 1);
    private final Command cancelCommand = new Command("H\u1ee7y", Command.CANCEL, 2);

    private static SkillSettingsForm instance;

    /**
     * Refreshing on every call discards any edits left in the fields by a cancelled visit.
     */
    public static SkillSettingsForm getInstance() {
        if (instance == null) {
            instance = new SkillSettingsForm();
        }
        instance.refreshFields();
        return instance;
    }

    private SkillSettingsForm() {
        super("C\u00e0i \u0111\u1eb7t Skill");

        // Bật/tắt auto skill
        autoSkillChoice = new ChoiceGroup("B\u1eadt auto skill", ChoiceGroup.EXCLUSIVE,
            new String[]{"B\u1eadt", "T\u1eaft"}, null);
        append(autoSkillChoice);

        // 5 TextField nhập skill ID cho mỗi slot
        for (int i = 0; i < 5; i++) {
            // Fields accept any text up to 6 characters, so saveSettings must handle input that
            // does not parse.
            skillFields[i] = new TextField(labels[i] + " (ID, -1=gi\u1eef nguy\u00ean):",
                String.valueOf(skillIds[i]), 6, TextField.ANY);
            append(skillFields[i]);
        }

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static void loadSettings() {
        try {
            byte[] raw = RecordStore2.loadBytes("settingSkill");
            if (raw == null) return;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(raw));

            // Dữ liệu cũ (20 byte) không có byte bật/tắt ở đầu
            if (raw.length >= 21) {
                autoSkillEnabled = dis.readByte() == 1;
            }
            for (int i = 0; i < 5; i++) {
                skillIds[i] = dis.readInt();
            }

            if (instance != null) instance.refreshFields();
        } catch (Exception e) {
            BotHelper.log("L\u1ed7i load skill setting: " + e.getMessage());
        }
    }

    private void refreshFields() {
        // Index 0 is on and index 1 is off, matching how saveSettings reads the choice.
        autoSkillChoice.setSelectedIndex(autoSkillEnabled ? 0 : 1, true);
        for (int i = 0; i < 5; i++) {
            skillFields[i].setString(String.valueOf(skillIds[i]));
        }
    }

    /**
     * Gán skill theo thứ tự: slot0 → slot1 → slot2 → slot3 → slot4
     * ID -1 thì bỏ qua, không gán vào slot.
     */
    public static void useSkills() {
        applySkills(false);
    }

    public static void applySkills(boolean force) {
        if (!autoSkillEnabled) return;

        Player player = Player.current();
        if (player == null || player.skills == null) return;

        for (int i = 0; i < skillIds.length; i++) {
            int wantedSkillId = skillIds[i];
            if (wantedSkillId == -1) continue;

            SkillSlot s = player.findSkill(wantedSkillId);
            if (s != null) {
                // Event 11120 is posted only when the slot is empty or holds another skill, so
                // repeated calls do not re-post unchanged slots.
                SkillSlot current = GameState2.slotAt(i);
                boolean needSetSlot = current == null || current.info.id != wantedSkillId;
                if (needSetSlot) {
                    GameState2.getEvents().post(11120, new Object[]{s, String.valueOf(i)});
                }

                // Chỉ slot 0 làm skill chính để đánh quái.
                boolean pendingChanged = force || (player.primarySkill == null
                    || player.primarySkill.info.id != wantedSkillId
                    || CombatBot.pendingSkill == null
                    || CombatBot.pendingSkill.info.id != wantedSkillId);

                if (i == 0 && (needSetSlot || pendingChanged)) {
                    player.primarySkill      = s;
                    player.selectedSkill     = s;
                    CombatBot.pendingSkill   = s;
                }
            }
        }
    }

    // Lưu cài đặt
    private void saveSettings() {
        try {
            autoSkillEnabled = autoSkillChoice.getSelectedIndex() == 0;

            for (int i = 0; i < 5; i++) {
                try {
                    skillIds[i] = Integer.parseInt(skillFields[i].getString().trim());
                } catch (Exception e) {
                    // Unparseable text becomes -1, so that slot is skipped by applySkills.
                    skillIds[i] = -1; // Nhập sai = giữ nguyên skill trong slot
                }
            }

            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(baos);

            // Always writes the 21-byte layout with the flag first, which loadSettings recognises
            // by its length.
            dos.writeByte(autoSkillEnabled ? 1 : 0);
            for (int i = 0; i < 5; i++) {
                dos.writeInt(skillIds[i]);
            }
            dos.flush();
            RecordStore2.saveBytes("settingSkill", baos.toByteArray());

            BotHelper.log("L\u01b0u c\u00e0i \u0111\u1eb7t skill th\u00e0nh c\u00f4ng");
        } catch (Exception e) {
            BotHelper.log("L\u1ed7i l\u01b0u skill");
        }
    }

    /**
     * Only Save persists anything; Cancel returns to the main screen without touching the statics.
     */
    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            saveSettings();
        }
        // Cả Lưu lẫn Hủy đều về mainScreen
        Display.getDisplay(GameMidlet.instance).setCurrent(App.mainScreen);
    }
}
