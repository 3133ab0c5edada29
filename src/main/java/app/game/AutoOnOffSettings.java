/*
 * Settings form for timed ON and OFF switching: a two-option multiple choice enables each schedule
 * and two text fields hold comma-separated times. getInstance builds the form once and keeps it,
 * so the fields show GameClient values from that first build. Save parses both fields through
 * GameClient, recomputes the minute lists, stores a semicolon-separated record under the key
 * autoOnOff and shows a summary; both commands return to the game screen.
 */
package app.game;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;

/** Hẹn giờ bật/tắt: kèm khung giờ ON + OFF; mỗi ô nhận nhiều mốc cách nhau dấu ",". */
public final class AutoOnOffSettings extends Form implements CommandListener {
    private static AutoOnOffSettings instance;
    private final ChoiceGroup statusGroup;
    private final TextField onTimesField;
    private final TextField offTimesField;

    private final Command saveCommand = new Command("Lưu", Command.OK, 1);
    private final Command cancelCommand = new Command("Hủy", Command.CANCEL, 2);

    /**
     * Lazy single instance; it is never cleared here, so later openings reuse the same fields.
     */
    public static AutoOnOffSettings getInstance() {
        if (instance == null) instance = new AutoOnOffSettings();
        return instance;
    }

    private AutoOnOffSettings() {
        super("Auto On-Off");
        statusGroup = new ChoiceGroup("Auto On/Off", ChoiceGroup.MULTIPLE,
                new String[]{"Hẹn giờ ON", "Hẹn giờ OFF"}, null);
        statusGroup.setSelectedIndex(0, GameClient.onScheduleOn);
        statusGroup.setSelectedIndex(1, GameClient.offScheduleOn);
        append(statusGroup);
        onTimesField = new TextField("Giờ ON (cách nhau dấu ,):", formatTimes(GameClient.onTimes), 120, TextField.ANY);
        append(onTimesField);
        offTimesField = new TextField("Giờ OFF (cách nhau dấu ,):", formatTimes(GameClient.offTimes), 120, TextField.ANY);
        append(offTimesField);
        addCommand(saveCommand);
        addCommand(cancelCommand);
        setCommandListener(this);
    }

    /** Chuỗi các mốc giờ để hiện trong ô nhập; rỗng nếu không có mốc nào. */
    private static String formatTimes(int[] times) {
        // An empty array gives an empty field instead of whatever formatTimeList returns for no
        // times.
        if (times.length == 0) return "";
        return GameClient.formatTimeList(times);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == saveCommand) {
            GameClient.onTimes = GameClient.parseTimes(onTimesField.getString());
            GameClient.offTimes = GameClient.parseTimes(offTimesField.getString());
            // A schedule stays enabled only when its box is checked and parsing yields at least
            // one time, so a checked box with an empty field is saved as off.
            GameClient.onScheduleOn = statusGroup.isSelected(0) && GameClient.onTimes.length > 0;
            GameClient.offScheduleOn = statusGroup.isSelected(1) && GameClient.offTimes.length > 0;
            GameClient.onMinutes = GameClient.toMinutes(GameClient.onTimes);
            GameClient.offMinutes = GameClient.toMinutes(GameClient.offTimes);
            // Record layout is v2;on flag;off flag;on times;off times, with 1 or 0 flags and a
            // dash for an empty list; ON checked with times and OFF unchecked with none gives
            // v2;1;0;then the ON list;-.
            ConfigStore.save("autoOnOff", "v2;" + (GameClient.onScheduleOn ? "1" : "0") + ";"
                    + (GameClient.offScheduleOn ? "1" : "0") + ";"
                    + (GameClient.onTimes.length == 0 ? "-" : GameClient.formatTimeList(GameClient.onTimes)) + ";"
                    + (GameClient.offTimes.length == 0 ? "-" : GameClient.formatTimeList(GameClient.offTimes)));
            // Disabling a schedule also clears its running flag, so it does not stay set after the
            // schedule is off.
            if (!GameClient.onScheduleOn) GameClient.onActive = false;
            if (!GameClient.offScheduleOn) ReloginThread.scheduledOff = false;
            GameClient.showMessage("Auto On-Off: ON " + (GameClient.onScheduleOn ? GameClient.formatTimeList(GameClient.onTimes) : "tắt") + " | OFF " + (GameClient.offScheduleOn ? GameClient.formatTimeList(GameClient.offTimes) : "tắt"));
        }
        // Cancel skips saving but leaves any text edits in the kept instance, so they reappear on
        // the next opening.
        Display.getDisplay(GameMidlet.instance).setCurrent(GameScreen.screen);
    }
}
