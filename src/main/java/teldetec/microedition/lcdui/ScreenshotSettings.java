/*
 * Loads and edits screenshot settings held in shared static fields and persists them as record 1
 * of the agrj_jie record store. loadSettings fills the fields from that record, or from
 * application properties when the record cannot be read. The form shows itself when constructed,
 * and its Save command writes the entered values back before the form returns to the canvas.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;

final class ScreenshotSettings extends Form implements CommandListener {
	private TextField pathField;
	private TextField keyField;
	private TextField setKeyField;
	private TextField levelField;
	private TextField intervalField;
	private Canvas canvas;
	/**
	 * Static, so the full-screen state carries over between forms; the first toggle turns full
	 * screen off.
	 */
	private static boolean fullScreen = true;

	ScreenshotSettings(final Canvas canvas) {
		super("Set Screenshot");
		append(pathField = new TextField("Save Path and Prefix: ", ScreenshotConfig.savePath, 4096, 0));
		append(keyField = new TextField("Screenshot Key: ", String.valueOf(Canvas.jiekey), 20, TextField.NUMERIC));
		append(setKeyField = new TextField("Set Key: ", String.valueOf(Canvas.setkey), 20, TextField.NUMERIC));
		append(intervalField = new TextField("Interval: ", String.valueOf(Canvas.wait), 10, TextField.NUMERIC));
		append(levelField = new TextField("Compression Level: ", String.valueOf(ScreenshotConfig.compression), 1, TextField.NUMERIC));
		addCommand(new Command("Save", Command.OK, 1));
		addCommand(new Command("Cancel", Command.CANCEL, 1));
		addCommand(new Command("Switch to Full Screen", Command.HELP, 1));
		setCommandListener(this);
		this.canvas = canvas;
		Dv_hack.d.setCurrent(this);
	}

	/**
	 * Record layout: bytes 0 to 11 hold the screenshot key, the set key and the interval as
	 * big-endian ints, byte 12 holds the compression level, and the rest holds the UTF-8 save
	 * path.
	 */
	public static void loadSettings() {
		RecordStore rs = null;
		try {
			rs = RecordStore.openRecordStore("agrj_jie", false);

			final byte[] bytes = rs.getRecord(1);

			Canvas.jiekey = readInt(bytes, 0);
			Canvas.setkey = readInt(bytes, 4);
			Canvas.wait = readInt(bytes, 8);
			
			ScreenshotConfig.compression = bytes[12];

			ScreenshotConfig.savePath = new String(bytes, 13, bytes.length - 13, "utf-8");
		} catch (final Throwable t) {
			// Any failure, including a missing store, ends up here; fields assigned before a
			// failing parse keep their values.
			try {
				ScreenshotConfig.compression = 1;
				Canvas.jiekey = Integer.parseInt(Dv_hack.m.getAppProperty("SSkey"));
				Canvas.setkey = Integer.parseInt(Dv_hack.m.getAppProperty("SSset"));
				Canvas.wait = Integer.parseInt(Dv_hack.m.getAppProperty("SStime"));
				final String path = Dv_hack.m.getAppProperty("MIDlet-1");
				final int index = path.indexOf(',');
				// The MIDlet name is the part of MIDlet-1 before the first comma; for example,
				// SSpath "shots/" and MIDlet-1 "Game,/i.png,Main" give "shots/Game_Screenshot_".
				ScreenshotConfig.savePath = Dv_hack.m.getAppProperty("SSpath") + path.substring(0, index) + "_Screenshot_";
			} catch (final Throwable t2) {
			}
		} finally {
			// rs is null if opening failed, and close swallows the resulting exception.
			close(rs);
		}
		System.out.println(Canvas.jiekey + "  " + Canvas.setkey + "  " + ScreenshotConfig.savePath);
	}

	private static void close(final RecordStore rs) {
		try {
			rs.closeRecordStore();
		} catch (final Throwable t) {
		}
	}

	private static void writeInt(int value, final byte[] bytes, int offset) {
		bytes[offset++] = ((byte) (value >> 24));
		bytes[offset++] = ((byte) (value >> 16));
		bytes[offset++] = ((byte) (value >> 8));
		bytes[offset] = ((byte) value);
	}

	/**
	 * Masking each byte prevents sign extension, so FF FF FF FE reads back as -2, which is the
	 * value writeInt stores as those bytes.
	 */
	private static int readInt(final byte[] bytes, int offset) {
		return (bytes[offset++] & 0xFF) << 24 | (bytes[offset++] & 0xFF) << 16 | (bytes[offset++] & 0xFF) << 8 | bytes[offset] & 0xFF;
	}

	public final void commandAction(final Command command, final Displayable cmf) {
		final int type = command.getCommandType();
		if (type == Command.OK) {
			// A bad key throws here, before the try block, and a bad interval or level or a failed
			// write returns from it, so nothing is saved and the form stays open.
			Canvas.jiekey = Integer.parseInt(this.keyField.getString());
			Canvas.setkey = Integer.parseInt(this.setKeyField.getString());
			ScreenshotConfig.savePath = this.pathField.getString();
			RecordStore rs = null;
			try {
				rs = RecordStore.openRecordStore("agrj_jie", true);
				{
					final String path = this.pathField.getString();
					// The path bytes go after the 13-byte header, at the offset loadSettings reads
					// from.
					final byte[] bytes = path.getBytes("utf-8");
					final byte[] saveBytes = new byte[bytes.length + 13];
					System.arraycopy(bytes, 0, saveBytes, 13, bytes.length);
					writeInt(Canvas.jiekey, saveBytes, 0);
					writeInt(Canvas.setkey, saveBytes, 4);
					Canvas.wait = Integer.parseInt(this.intervalField.getString());
					// Stored as a 4-byte int, matching what loadSettings reads back.
					writeInt((int) Canvas.wait, saveBytes, 8);
					ScreenshotConfig.compression = Integer.parseInt(this.levelField.getString());
					// The level field accepts one digit, so the value fits in the single byte.
					saveBytes[12] = (byte) ScreenshotConfig.compression;
					// An empty store gets its first record added, and otherwise record 1 is
					// overwritten; either way, this is the record id that loadSettings reads.
					if (rs.getNumRecords() > 0)
						rs.setRecord(1, saveBytes, 0, saveBytes.length);
					else {
						rs.addRecord(saveBytes, 0, saveBytes.length);
					}
				}
			} catch (final Throwable t) {
				return;
			} finally {
				close(rs);
			}
		} else if (type == Command.HELP) {
			// Toggles full screen on the canvas and then leaves the form, as Cancel does.
			canvas.setFullScreenMode(fullScreen = !fullScreen);
		}
		// Reached after a successful save, after Cancel and after the full-screen command, and
		// each of these returns to the canvas.
		pathField = null;
		keyField = null;
		setKeyField = null;
		levelField = null;
		Dv_hack.d.setCurrent(canvas);
	}
}
