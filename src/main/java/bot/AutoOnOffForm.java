/*
 * Edits the automatic on and off schedules, each made of a checkbox and a comma-separated list of
 * times. The form is a lazily created singleton, so its fields keep the text they had when it was
 * first built until the user edits them. Saving parses both lists, rebuilds both schedules, stores
 * a v2 record and reports the result; either command returns to Screens.main.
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

public final class AutoOnOffForm extends Form implements CommandListener {

    private static AutoOnOffForm instance;
    private final ChoiceGroup scheduleGroup;
    private final TextField onTimesField;
    private final TextField offTimesField;
    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

    /**
     * Created once and then reused; commandAction never clears instance, unlike the buff and party
     * forms.
     */
    public static AutoOnOffForm getInstance() {
        if (instance == null) {
            instance = new AutoOnOffForm();
        }
        return instance;
    }

    private AutoOnOffForm() {
        super("Auto On-Off");
        scheduleGroup = new ChoiceGroup("Auto On/Off", Choice.MULTIPLE,
                new String[]{"Hẹn giờ ON", "Hẹn giờ OFF"}, null);
        scheduleGroup.setSelectedIndex(0, GameData.onEnabled);
        scheduleGroup.setSelectedIndex(1, GameData.offEnabled);
        append(scheduleGroup);
        onTimesField = new TextField("Giờ ON (cách nhau dấu ,):",
                formatTimes(GameData.onTimes), 120, TextField.ANY);
        append(onTimesField);
        offTimesField = new TextField("Giờ OFF (cách nhau dấu ,):",
                formatTimes(GameData.offTimes), 120, TextField.ANY);
        append(offTimesField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /**
     * An empty array shows as an empty field instead of going through timesToText.
     */
    private static String formatTimes(int[] times) {
        return times.length == 0 ? "" : GameData.timesToText(times);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            GameData.onTimes = GameData.parseTimes(onTimesField.getString());
            GameData.offTimes = GameData.parseTimes(offTimesField.getString());
            // A schedule counts as enabled only when its box is ticked and at least one time was
            // parsed, so a ticked box whose list parses to no times is saved as off.
            GameData.onEnabled = scheduleGroup.isSelected(0) && GameData.onTimes.length > 0;
            GameData.offEnabled = scheduleGroup.isSelected(1) && GameData.offTimes.length > 0;
            GameData.onSchedule = GameData.buildSchedule(GameData.onTimes);
            GameData.offSchedule = GameData.buildSchedule(GameData.offTimes);
            // The record layout is v2;onFlag;offFlag;onTimes;offTimes, where each flag is 1 or 0
            // and a dash stands for an empty list, e.g. on enabled with no off times gives
            // v2;1;0;<on times>;-.
            Storage.save("autoOnOff", "v2;" + (GameData.onEnabled ? "1" : "0") + ";"
                    + (GameData.offEnabled ? "1" : "0") + ";"
                    + (GameData.onTimes.length == 0 ? "-" : GameData.timesToText(GameData.onTimes)) + ";"
                    + (GameData.offTimes.length == 0 ? "-" : GameData.timesToText(GameData.offTimes)));
            // Turning a schedule off also clears its running flag: onRunning for ON and
            // ReloginThread.scheduledOff for OFF.
            if (!GameData.onEnabled) {
                GameData.onRunning = false;
            }
            if (!GameData.offEnabled) {
                ReloginThread.scheduledOff = false;
            }
            GameData.showMessage("Auto On-Off: ON "
                    + (GameData.onEnabled ? GameData.timesToText(GameData.onTimes) : "tắt")
                    + " | OFF "
                    + (GameData.offEnabled ? GameData.timesToText(GameData.offTimes) : "tắt"));
        }
        Display.getDisplay(GameMidlet.instance).setCurrent(Screens.main);
    }
}
