/*
 * Form for automatic buffing whose Save command copies a status choice, buff and resurrect
 * options, a target mode and a target name into GameClient fields. show builds a new form each
 * time, so every opening starts from the current GameClient values. Before storing, commandAction
 * corrects two inconsistent combinations and tells the user, then saves the settings and starts or
 * stops auto buff to match the status. Both commands drop the instance and return to the game
 * screen.
 */
package app.game;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/** Form cấu hình buff tự động — sửa trực tiếp field GameClient. */
public final class BuffSettingsForm extends Form implements CommandListener {
    private static BuffSettingsForm instance;

    private final ChoiceGroup statusGroup;
    private final ChoiceGroup buffGroup;
    private final ChoiceGroup targetGroup;
    private final TextField nameField;

    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Thoát", Command.CANCEL, 2);

    private BuffSettingsForm() {
        super("Auto buff");
        statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE,
                new String[]{"Bật auto buff", "Tắt auto buff"}, null);
        statusGroup.setSelectedIndex(GameClient.buffEnabled ? 0 : 1, true);
        append(statusGroup);

        buffGroup = new ChoiceGroup("Tùy chọn:", Choice.MULTIPLE,
                new String[]{"Buff", "Hồi sinh"}, null);
        buffGroup.setSelectedIndex(0, GameClient.buffOn);
        buffGroup.setSelectedIndex(1, GameClient.resurrectOn);
        append(buffGroup);

        targetGroup = new ChoiceGroup("Mục tiêu:", Choice.EXCLUSIVE,
                new String[]{"Trưởng nhóm", "Theo tên"}, null);
        // Any targetMode other than 1 is shown as the leader option.
        targetGroup.setSelectedIndex(GameClient.targetMode == 1 ? 1 : 0, true);
        append(targetGroup);

        nameField = new TextField("Tên nhân vật mục tiêu (khi chọn Theo tên):",
                GameClient.targetName == null ? "" : GameClient.targetName, 32, TextField.ANY);
        append(nameField);

        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static void show() {
        instance = new BuffSettingsForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            boolean enabled = statusGroup.getSelectedIndex() == 0;
            int mode = targetGroup.getSelectedIndex();
            String typedName = nameField.getString().trim();
            boolean buff = buffGroup.isSelected(0);
            boolean resurrect = buffGroup.isSelected(1);
            // Ràng buộc: bật auto buff thì phải chọn ít nhất 1 loại tùy chọn.
            if (enabled && !buff && !resurrect) {
                buff = true;
                GameClient.showMessage("Chưa chọn loại — bật Buff");
            }
            // Ràng buộc: chọn "Theo tên" thì phải nhập tên.
            if (enabled && mode == 1 && typedName.length() == 0) {
                mode = 0;
                GameClient.showMessage("Chưa nhập tên — chuyển sang Trưởng nhóm");
            }
            GameClient.buffEnabled = enabled;
            GameClient.targetMode = mode;
            GameClient.targetName = typedName;
            GameClient.buffOn = buff;
            GameClient.resurrectOn = resurrect;
            GameClient.saveBuffSettings();
            // Start or stop runs on every save, even when the status did not change.
            if (enabled) GameClient.startAutoBuff();
            else GameClient.stopAutoBuff();
        }
        // Cancel also reaches here without touching any GameClient field.
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
    }
}
