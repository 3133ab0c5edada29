/*
 * A settings form for auto buff, prefilled from GameData, that writes the choices back on save and
 * then starts or stops buffing. show builds a fresh form each time and makes it current; either
 * command clears the instance and returns to Screens.main. When auto buff is on, saving corrects
 * incomplete input instead of rejecting it.
 */
package bot;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

public final class AutoBuffForm extends Form implements CommandListener {

    private static AutoBuffForm instance;
    private final ChoiceGroup statusGroup;
    private final ChoiceGroup optionGroup;
    private final ChoiceGroup targetGroup;
    private final TextField nameField;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Thoát", Command.CANCEL, 2);

    private AutoBuffForm() {
        super("Auto buff");
        statusGroup = new ChoiceGroup("Trạng thái:", Choice.EXCLUSIVE,
                new String[]{"Bật auto buff", "Tắt auto buff"}, null);
        // Index 0 means on and 1 means off; commandAction reads it back the same way.
        statusGroup.setSelectedIndex(GameData.buffOn ? 0 : 1, true);
        append(statusGroup);
        optionGroup = new ChoiceGroup("Tùy chọn:", Choice.MULTIPLE,
                new String[]{"Buff", "Hồi sinh"}, null);
        optionGroup.setSelectedIndex(0, GameData.buffOption);
        optionGroup.setSelectedIndex(1, GameData.resurrectOption);
        append(optionGroup);
        targetGroup = new ChoiceGroup("Mục tiêu:", Choice.EXCLUSIVE,
                new String[]{"Trưởng nhóm", "Theo tên"}, null);
        // Any targetMode other than 1 shows as the leader choice at index 0.
        targetGroup.setSelectedIndex(GameData.targetMode == 1 ? 1 : 0, true);
        append(targetGroup);
        nameField = new TextField("Tên nhân vật mục tiêu (khi chọn Theo tên):",
                GameData.targetName == null ? "" : GameData.targetName, 32, TextField.ANY);
        append(nameField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    public static void show() {
        instance = new AutoBuffForm();
        Display.getDisplay(GameMidlet.instance).setCurrent(instance);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            boolean on = statusGroup.getSelectedIndex() == 0;
            int targetIndex = targetGroup.getSelectedIndex();
            String name = nameField.getString().trim();
            boolean buffChecked = optionGroup.isSelected(0);
            boolean resurrectChecked = optionGroup.isSelected(1);
            // With buff on but neither option ticked, Buff is turned on and a message is shown.
            if (on && !buffChecked && !resurrectChecked) {
                buffChecked = true;
                GameData.showMessage("Chưa chọn loại — bật Buff");
            }
            // Choosing the by-name target with an empty trimmed name falls back to the leader
            // target; when buff is off, both corrections are skipped and the values are stored as
            // entered.
            if (on && targetIndex == 1 && name.length() == 0) {
                targetIndex = 0;
                GameData.showMessage("Chưa nhập tên — chuyển sang Trưởng nhóm");
            }
            GameData.buffOn = on;
            GameData.targetMode = targetIndex;
            GameData.targetName = name;
            GameData.buffOption = buffChecked;
            GameData.resurrectOption = resurrectChecked;
            // applyBuffSettings runs only after all five fields are written, and before startBuff
            // or stopBuff.
            GameData.applyBuffSettings();
            if (on) {
                GameData.startBuff();
            } else {
                GameData.stopBuff();
            }
        }
        // Reached by cancel as well as by save, so cancelling discards the form's edits.
        instance = null;
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.main);
    }
}
