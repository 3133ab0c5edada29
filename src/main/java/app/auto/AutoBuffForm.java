/*
 * Shows a form that loads the auto-buff settings from GameState, lets the user edit them, and on
 * save writes the corrected values back. The settings are an on/off choice, a multi-select for
 * Buff and resurrection, a target mode and a target name. show() builds a fresh form and makes it
 * current. commandAction handles both commands, but only Lưu writes GameState, persists it through
 * saveBuffSettings and starts or stops auto-buff. Both commands return to Screens.mainScreen.
 */
package app.auto;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/** Cau hinh tu dong buff muc tieu: bat/tat, che do (truong
 *  nhom / theo ten), ten va chon loai 2 tuy chon (Buff, Hoi sinh). */
public final class AutoBuffForm extends Form implements CommandListener {
    private static AutoBuffForm instance;
    private final ChoiceGroup statusGroup;
    private final ChoiceGroup optionGroup;
    private final ChoiceGroup targetGroup;
    private final TextField targetNameField;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command exitCommand = new Command("Thoát", Command.CANCEL, 2);

    private AutoBuffForm() {
        super("Auto buff");
        statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE,
                new String[] { "Bật auto buff", "Tắt auto buff" }, null);
        // Index 0 means enabled and index 1 disabled; commandAction reads the selection back with
        // the same mapping.
        statusGroup.setSelectedIndex(GameState.buffEnabled ? 0 : 1, true);
        append(statusGroup);
        optionGroup = new ChoiceGroup("Tùy chọn:", Choice.MULTIPLE,
                new String[] { "Buff", "Hồi sinh" }, null);
        optionGroup.setSelectedIndex(0, GameState.buffOption);
        optionGroup.setSelectedIndex(1, GameState.resurrectOption);
        append(optionGroup);
        targetGroup = new ChoiceGroup("Mục tiêu:", Choice.EXCLUSIVE,
                new String[] { "Trưởng nhóm", "Theo tên" }, null);
        // Any targetMode other than 1 is shown as leader mode, so an unknown stored value is saved
        // as 0 the next time Lưu is pressed.
        targetGroup.setSelectedIndex(
                GameState.targetMode == 1 ? 1 : 0, true);
        append(targetGroup);
        targetNameField = new TextField("Tên nhân vật mục tiêu (khi chọn Theo tên):",
                GameState.targetName == null ? "" : GameState.targetName, 32, TextField.ANY);
        append(targetNameField);
        addCommand(saveCommand);
        addCommand(exitCommand);
        setCommandListener(this);
    }

    public static void show() {
        // A new form is built on every call, so its fields always start from the current
        // GameState, not from unsaved edits made earlier.
        instance = new AutoBuffForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            boolean on = statusGroup.getSelectedIndex() == 0;
            int mode = targetGroup.getSelectedIndex();
            String name = targetNameField.getString().trim();
            boolean opts = optionGroup.isSelected(0);             // Buff
            boolean res = optionGroup.isSelected(1);              // Hoi sinh
            // Khi bat: chua chon loai nao thi bat Buff; chon theo ten
            // ma ten rong thi chuyen ve truong nhom.
            if (on && !opts && !res) {
                opts = true;
                GameState.showMessage("Chưa chọn loại — bật Buff");
            }
            // This fallback applies only when enabled; when disabled, mode 1 with an empty name is
            // stored unchanged. Example: enabled, "Theo tên", name "  " trims to "" and mode
            // becomes 0.
            if (on && mode == 1 && name.length() == 0) {
                mode = 0;
                GameState.showMessage("Chưa nhập tên — chuyển sang Trưởng nhóm");
            }
            // The corrections above happen before these writes, so saveBuffSettings persists the
            // normalized values.
            GameState.buffEnabled = on;
            GameState.targetMode = mode;
            GameState.targetName = name;
            GameState.buffOption = opts;
            GameState.resurrectOption = res;
            GameState.saveBuffSettings();
            if (on) GameState.startAutoBuff(); else GameState.stopAutoBuff();
        }
        // Both commands reach this point, so the static reference is released on save and on exit
        // alike.
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.mainScreen);
    }
}
