/*
 * Keeps a list of player names for PK, edited through LCDUI forms and stored in the record store
 * "pkList". The names are loaded from record 1 when an instance is built and shown as an exclusive
 * choice list. Add and delete change only the list in memory; the Done command writes the whole
 * list back as one string with a '-' after each name, then returns to the main menu. containsName
 * lets other code test a name against the list.
 */
package app.ui;

import java.util.Vector;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.TextField;

import lib.Display;
import lib.Form;
import lib.RecordStore;

public final class CommandMenu implements CommandListener {
	private Command doneCommand;
	private Command addCommand;
	private Command deleteCommand;
	private Command okCommand;
	private Command cancelCommand;
	private ChoiceGroup pkChoice;
	private Form addForm;
	private Form listForm;
	private TextField nameField;
	private Image pkIcon;
	/**
	 * Static and shared, and filled by the constructor, so each extra CommandMenu built would
	 * append the stored names again.
	 */
	private static Vector pkNames;
	static {
		pkNames = new Vector();
	}
	/**
	 * Built eagerly when the class loads, after the static block has made pkNames, so it is not
	 * null on the first getInstance call.
	 */
	public static CommandMenu instance = new CommandMenu();
	public static CommandMenu getInstance() {
		if (instance == null) {
			instance = new CommandMenu();
		}
		return instance;
	}
	public CommandMenu() {
		loadPkNames(); // Load danh sach PK
		doneCommand = new Command("Xong", Command.EXIT, 1);
		addCommand = new Command("Th\u00eam", Command.SCREEN, 1);
		deleteCommand = new Command("X\u00f3a", Command.SCREEN, 2);
		okCommand = new Command("OK", Command.OK, 1);
		cancelCommand = new Command("H\u1ee7y", Command.EXIT, 1);

	}

	public final void showList() {

		// An empty list gets no choice group and no Delete command, so deleteCommand can only
		// arrive from the non-empty form, where pkChoice exists.
		if (pkNames.size() <= 0) {
			listForm = new Form("Danh s\u00e1ch PK");
			listForm.addCommand(doneCommand);
			listForm.addCommand(addCommand);
			listForm.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(
					listForm);
		} else {
			// If the icon cannot be loaded, pkIcon keeps its previous value, which is null on the
			// first call, and names are appended without an image.
			try {
				pkIcon = Image.createImage("/x1/kt.png");
			} catch (Exception e) {
			}
			listForm = new Form("Danh s\u00e1ch PK");
			pkChoice = new ChoiceGroup(null, Choice.EXCLUSIVE);
			for (int i = 0; i < pkNames.size(); i++) {
				final String name = (String) pkNames.elementAt(i);
				pkChoice.append(name, pkIcon);
			}
			listForm.append(pkChoice);
			listForm.addCommand(doneCommand);
			listForm.addCommand(addCommand);
			listForm.addCommand(deleteCommand);
			listForm.setCommandListener(this);
			Display.getDisplay(GameMidlet.instance).setCurrent(
					listForm);
		}
	}

	public final void commandAction(Command c, Displayable d) {
		if (c == doneCommand) {
			// The old store is removed first so the list is written from scratch; saveList then
			// creates it again with record 1.
			deleteStore("pkList"); // xoa recordstore pkList
			if (pkNames.size() <= 0)
			// neu list name rong
			{
				// An empty list is still saved as an empty record 1, and loadList reads that back
				// as its default, so no names load.
				saveList(1, "");
			} else {
				StringBuffer sb = new StringBuffer();
				for (int i = 0; i < pkNames.size(); i++) {
					final String name = (String) pkNames.elementAt(i);
					// Names are not escaped: A and B are saved as "A-B-", and a '-' typed inside a
					// name becomes a split point on the next load.
					sb.append(name + "-");
				}
				saveList(1, sb.toString());
			}
			Display.getDisplay(GameMidlet.instance).setCurrent(
					MainMenu.screen);
			BotActions.log("\u0110\u00e3 l\u01b0u th\u00e0nh c\u00f4ng!");
		}
		if (c == addCommand) {
			addForm = new Form("Th\u00eam ingame b\u1ea1n mu\u1ed1n PK");
			nameField = new TextField("T\u00ean:", null, 5000, TextField.ANY);
			addForm.append(nameField);
			addForm.addCommand(okCommand);
			addForm.addCommand(cancelCommand);
			addForm.setCommandListener(this);

			Display.getDisplay(GameMidlet.instance).setCurrent(
					addForm);
		}

		if (c == deleteCommand) {
			// Removes only the first stored entry equal to the selected text, then rebuilds the
			// form from the changed list.
			int selectIndex = pkChoice.getSelectedIndex();
			if (selectIndex < 0) {
				return;
			}
			String name = pkChoice.getString(selectIndex);
			for (int i = 0; i < pkNames.size(); i++) {
				if (name.equals((String) pkNames.elementAt(i))) {
					pkNames.removeElementAt(i);
					showList();
					return;
				}
			}
		}
		if (c == cancelCommand) {
			showList();
		}
		if (c == okCommand) {
			String name = nameField.getString();
			// Empty input is ignored, but no duplicate check is made, so the same name can be
			// added twice.
			if (!name.equals("")) {
				pkNames.addElement(name);
			}
			showList();
		}

	}

	/**
	 * A missing or unreadable record 1 gives the "null" default and nothing is added. Otherwise
	 * the text is split on '-' after a trailing '-' is added if absent, so "A-B-" and "A-B" both
	 * give A and B, while "A--B" gives A, an empty name and B.
	 */
	private static void loadPkNames() {
		String pkList = loadList(1, "null");
		if (!pkList.equals("null")) {
			final String delimiter = "-";
			final String str = pkList;
			final String sep = delimiter;
			final Vector out = new Vector();
			String s = str;

			// Thêm delim vào cuối chuỗi nếu cần
			if (!s.endsWith(delimiter)) {
				s += delimiter;
			}

			int start = 0;
			int end = s.indexOf(delimiter);

			while (end != -1) {
				out.addElement(s.substring(start, end));
				start = end + sep.length();
				end = s.indexOf(sep, start);
			}

			// Chuyển kết quả về String[]
			final String[] result = new String[out.size()];
			out.copyInto(result);
			for (int i = 0; i < result.length; i++) {
				pkNames.addElement(result[i]);
			}
		}
	}

	// Delete recordstore
	private static void deleteStore(String pkList) {
		try {
			RecordStore.feleteRecordStore(pkList);
		} catch (Exception e) {
		}
	}

// Save Pk names
	private static void saveList(int id, String data) {
		try {
			javax.microedition.rms.RecordStore rms = RecordStore.fpenRecordStore("pkList",
					true);

			// Đảm bảo đủ số record
			int size = rms.getNumRecords();
			// Blank records are added only when the store is empty, so for id 1 exactly one empty
			// record is made before setRecord; RMS record ids start at 1.
			if (size <= 0) {
				byte[] emptyData = new byte[0];
				for (int i = 0; i < (id - size); i++) {
					rms.addRecord(emptyData, 0, 0);
				}
			}

			// Any failure here, such as a store that cannot be opened, is dropped silently and the
			// list stays saved only in memory.
			byte[] bytes = data.getBytes("UTF-8");
			rms.setRecord(id, bytes, 0, bytes.length);
		} catch (Exception e) {
		}
	}

// Load PK names
	private static String loadList(int id, String defaultValue) {
		try {
			javax.microedition.rms.RecordStore rms = RecordStore.fpenRecordStore("pkList",
					true);
			// A record with no data comes back as null, so the String constructor throws and the
			// default is returned.
			byte[] bytes = rms.getRecord(id);
			String result = new String(bytes, "UTF-8");
			return result;
		} catch (Exception e) {
			return defaultValue;
		}
	}

	/**
	 * Stored names are kept exactly as typed, so a name matches only when its normalized form
	 * equals a stored entry.
	 */
	public static boolean containsName(String name) {
		final String normalizedName = MessageHandler.normalizeName(name);

		return pkNames.contains(normalizedName);
	}
}
