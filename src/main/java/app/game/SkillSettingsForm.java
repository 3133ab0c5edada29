package app.game;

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
     * Slot values shared by the form and the bot; -1 leaves a slot unused, and slot 0 is the one
     * that becomes the active skill.
     */
    public static int[] skillIds         = { -1, -1, -1, -1, -1 };
    public static boolean autoSkillEnabled = false;

    // Singleton — mỗi lần getInstance() gọi lại: refresh fields từ biến tĩnh trước khi trả về.
    private static SkillSettingsForm instance;

    /**
     * Fields are always refreshed from the static settings, so edits dropped with Cancel do not
     * reappear on the next open.
     */
    public static SkillSettingsForm getInstance() {
        if (instance == null) instance = new SkillSettingsForm();
        instance.refreshFields(); // luôn đồng bộ UI với settings mới nhất
        return instance;
    }

    private final ChoiceGroup autoChoice;
    private final TextField[] skillFields = new TextField[5];
    private final String[] skillLabels = {
        "Skill 1 (chính)", "Skill 2", "Skill 3", "Skill 4", "Skill 5"
    };
    private final Command saveCommand   = new Command("Lưu",  Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy",  Command.CANCEL, 2);

    private SkillSettingsForm() {
        super("Cài đặt Skill");

        autoChoice = new ChoiceGroup("Bật auto skill", ChoiceGroup.EXCLUSIVE,
            new String[] { "Bật", "Tắt" }, null);
        append(autoChoice);

        for (int i = 0; i < 5; i++) {
            skillFields[i] = new TextField(skillLabels[i] + " (ID, -1=giữ nguyên):",
                String.valueOf(skillIds[i]), 6, TextField.ANY);
            append(skillFields[i]);
        }

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /** Load settings đã lưu */
    public static void loadSettings() {
        try {
            byte[] data = ConfigStore.get("settingSkill");
            if (data == null) return;
            DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
            // The record is one flag byte plus five 4-byte ints, 21 bytes; a 20-byte record is
            // read as the five ints alone and the flag keeps its value. A truncated record throws
            // mid-loop, leaving earlier slots already overwritten.
            if (data.length >= 21) autoSkillEnabled = dis.readByte() == 1;
            for (int i = 0; i < 5; i++) skillIds[i] = dis.readInt();
            // Nếu form đã được tạo, refresh lại fields để hiển thị giá trị mới.
            if (instance != null) instance.refreshFields();
        } catch (Exception e) {
            GameClient.showMessage("Lỗi load skill setting: " + e.getMessage());
        }
    }

    /** Điền lại TextField + ChoiceGroup từ biến tĩnh hiện tại */
    private void refreshFields() {
        autoChoice.setSelectedIndex(autoSkillEnabled ? 0 : 1, true);
        for (int i = 0; i < 5; i++)
            skillFields[i].setString(String.valueOf(skillIds[i]));
    }

    /** Áp dụng: sync skill vào bar + pending khi auto bật (public helper) */
    public static void applySkillSettings() {
        applySkillsToMonsters(false);
    }

    public static void applySkillsToMonsters(boolean skipActiveCheck) {
        if (!autoSkillEnabled) return;
        PlayerState player = PlayerState.current();
        if (player == null || player.skills == null) return;
        for (int slot = 0; slot < skillIds.length; slot++) {
            int id = skillIds[slot];
            if (id == -1) continue;
            Skill skill = player.getSkill(id);
            if (skill == null) continue;
            
            Skill target = ActorList.skillAt(slot);
            // Action 11120 is sent only when the bar slot is empty or holds a different id, so
            // repeated calls don't resend it.
            boolean shouldLog = target == null || target.info.id != id;
            if (shouldLog) {
                Object[] payload = new Object[] { skill, String.valueOf(slot) };
                ActorList.getInstance().onAction(ActorList.ACTION_SET_SKILL, payload);
            }
            
            // Nếu đây là skill 1, set trạng thái active/pending nếu cần
            boolean shouldActivate = !skipActiveCheck && (player.activeSkill == null
                || player.activeSkill.info.id != id
                || CombatBot.pendingSkill == null
                || CombatBot.pendingSkill.info.id != id);
            // Only slot 0 becomes active, selected and pending; with skipActiveCheck set, that
            // happens only when the bar slot itself changed.
            if (slot == 0 && (shouldLog || shouldActivate)) {
                player.activeSkill = skill;
                player.selectedSkill = skill;
                CombatBot.pendingSkill = skill;
            }
        }
    }

    private void saveSettings() {
        try {
            autoSkillEnabled = autoChoice.getSelectedIndex() == 0;
            for (int i = 0; i < 5; i++) {
                // Empty or non-numeric text falls back to -1, so one bad field doesn't block the
                // save.
                try { skillIds[i] = Integer.parseInt(skillFields[i].getString().trim()); }
                catch (Exception e) { skillIds[i] = -1; }
            }
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            DataOutputStream dos = new DataOutputStream(bos);
            // Write order must match loadSettings: flag byte first, then the five ints.
            dos.writeByte(autoSkillEnabled ? 1 : 0);
            for (int i = 0; i < 5; i++) dos.writeInt(skillIds[i]);
            dos.flush();
            ConfigStore.write("settingSkill", bos.toByteArray());
            GameClient.showMessage("Lưu cài đặt skill thành công");
        } catch (Exception e) {
            GameClient.showMessage("Lỗi lưu skill");
        }
    }

    public void commandAction(Command c, Displayable d) {
        if (c == saveCommand) {
            saveSettings();
            applySkillSettings(); // the saved skills go on the bar at once
        }
        // Both commands return to the main screen; Cancel simply leaves the statics untouched.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
    }
}
