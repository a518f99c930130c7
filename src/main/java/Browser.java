import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;

import teldetec.microedition.lcdui.Canvas;
import teldetec.microedition.lcdui.Dv_hack;

/**
 * The main screen: a file browser over the phone's roots and folders. A folder opens into its
 * listing, a picture into the viewer, and an audio or video file into background playback with
 * the folder's playlist, whose panel is drawn here while it is active. The menu reaches the key
 * test, the colour picker (drawn here in a panel) and Exit.
 */
public final class Browser extends Canvas implements CommandListener, Runnable {
    static Browser instance;

    /** 1 full screen, 0 with the platform's bars. */
    int displayMode;
    /** When the last key went to the list; -1 when another screen took it, so it does not repeat. */
    long lastKeyTime = -1L;
    /**
     * At most one delayed action waits here. ActionTask clears it when it runs, and
     * cancelPendingTask clears it when cancelling.
     */
    ActionTask pendingTask;
    /**
     * Once release cancels this timer, it takes no new tasks.
     */
    final Timer timer = new Timer();
    /** The background player. */
    MediaCanvas player;

    /** The listed folder, as "E:/music/", or null for the roots. */
    private String dir;
    /**
     * Names in lower-case order. Folders end in '/', as FileConnection.list and listRoots give
     * them.
     */
    private Vector items = new Vector();
    private int selected;
    /**
     * The first row drawn. paint moves it to keep the selected row in view.
     */
    private int top;
    /**
     * The playlist's folder, kept apart from dir so that browsing elsewhere does not change the
     * path of the next track.
     */
    private String playDir;
    private String viewing;
    private MediaCanvas picker;
    private PanelLayout panel;
    private List menu;

    Browser() {
        instance = this;
        updateDisplay(false, 1);
        list(null);
    }

    void updateDisplay(boolean repaint, int mode) {
        // The size is read after the mode change, because full screen changes the canvas height.
        setFullScreenMode((displayMode = mode) == 1);
        MediaState.screenWidth = getWidth();
        MediaState.screenHeight = getHeight();
        if (repaint) {
            repaint();
        }
    }

    protected void sizeChanged(int w, int h) {
        // Keeps the size in MediaState in step when the platform resizes the canvas.
        MediaState.screenWidth = w;
        MediaState.screenHeight = h;
    }

    /** Shows the list again after the playback panel. */
    void restore() {
        updateDisplay(true, displayMode);
    }

    void refresh() {
        repaint();
    }

    /** Soft keys stay -6 and -7, a key with a game action becomes that action, others stay. */
    int mapKey(int keyCode) {
        int action = 0;
        try {
            // getGameAction throws on a code that is not a key; such codes keep their own value.
            action = getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }
        return keyCode == -6 || keyCode == -7 || action == 0 ? keyCode : action;
    }

    /** A mapped key as an action: keypad 2, 4, 6, 8 and 5 also move and fire. */
    int toAction(int key) {
        switch (key) {
            case KEY_NUM2:
                return UP;
            case KEY_NUM4:
                return LEFT;
            case KEY_NUM6:
                return RIGHT;
            case KEY_NUM8:
                return DOWN;
            case KEY_NUM5:
                return FIRE;
            default:
                return key;
        }
    }

    String getKeyLabel(int keyCode) {
        try {
            return getKeyName(keyCode);
        } catch (IllegalArgumentException e) {
            return String.valueOf(keyCode);
        }
    }

    void cancelPendingTask() {
        if (pendingTask != null) {
            pendingTask.cancel();
            pendingTask = null;
        }
    }

    /** Lists the roots (path null) or a folder in name order; a listed folder plays the primary sound. */
    private void list(String path) {
        Vector names = new Vector();
        FileConnection fc = null;
        try {
            Enumeration e;
            if (path == null) {
                e = FileSystemRegistry.listRoots();
            } else {
                fc = (FileConnection) Connector.open(Util.concat("file:///", path), Connector.READ);
                e = fc.list();
            }
            while (e.hasMoreElements()) {
                String name = (String) e.nextElement();
                // Insertion sort on lower-case names. It walks back only past larger names, so
                // equal names keep listing order.
                int i = names.size();
                while (i > 0 && Util.lowerCase((String) names.elementAt(i - 1)).compareTo(Util.lowerCase(name)) > 0) {
                    i--;
                }
                names.insertElementAt(name, i);
            }
        } catch (Exception ex) {
            // On failure, dir, items and the selection stay as they were.
            MediaCanvas.playCurrent(false);
            return;
        } finally {
            // Runs on both paths. For the roots fc is null, and Util.close ignores it.
            Util.close(fc);
        }
        dir = path;
        items = names;
        selected = 0;
        top = 0;
        if (path != null) {
            MediaCanvas.playCurrent(true);
        }
        repaint();
    }

    private void up() {
        if (dir != null) {
            // Finds the slash before the trailing one. "E:/music/" gives 2 and so "E:/", while a
            // root like "E:/" gives -1 and the roots list.
            int slash = dir.lastIndexOf('/', dir.length() - 2);
            list(slash < 0 ? null : dir.substring(0, slash + 1));
        }
    }

    private void open() {
        // An empty listing leaves nothing to open.
        if (selected >= items.size()) {
            return;
        }
        String name = (String) items.elementAt(selected);
        if (name.endsWith("/")) {
            // In the roots the name is already a whole root such as "E:/".
            list(dir == null ? name : Util.concat(dir, name));
        } else if (FileUtil.isAudio(name) || FileUtil.isVideo(name)) {
            String[] names = new String[items.size()];
            items.copyInto(names);
            // The search below assumes the filtered playlist holds name, as it has no bound of its
            // own.
            MediaCanvas.playlist = MediaCanvas.filterPlayable(names, FileUtil.isAudio(name));
            MediaCanvas.exiting = false;
            // Fixed here so that later tracks come from this folder even after browsing on.
            playDir = dir;
            int i = 0;
            while (!MediaCanvas.playlist[i].equals(name)) {
                i++;
            }
            play(i);
            // Video is drawn on the player's own canvas.
            if (FileUtil.isVideo(name)) {
                MediaState.showVideo(player);
            }
        } else {
            showImage(name);
        }
    }

    private void play(int index) {
        if (FileUtil.active && player != null) {
            // A track left by hand: its end must not advance a second time, and its run, which
            // polls every 250 ms, has to end before the next track shows the panel.
            player.isBackground = false;
            player.releasePlayer();
            try {
                Thread.sleep(300);
            } catch (InterruptedException e) {
            }
        }
        MediaCanvas.playIndex = index;
        FileUtil.setActive(true);
        player = new MediaCanvas(Util.concat3("file:///", playDir, MediaCanvas.playlist[index]), true);
    }

    void playPrevious() {
        // Stops at the first track without wrapping. release nulls the playlist, which ends
        // stepping.
        if (MediaCanvas.playlist != null && MediaCanvas.playIndex > 0) {
            play(MediaCanvas.playIndex - 1);
        }
    }

    void playNext() {
        // Stops at the last track without wrapping.
        if (MediaCanvas.playlist != null && MediaCanvas.playIndex + 1 < MediaCanvas.playlist.length) {
            play(MediaCanvas.playIndex + 1);
        }
    }

    private static final String[] images = { ".png", ".jpg", ".jpeg", ".gif", ".bmp" };

    private static boolean isImage(String name) {
        return FileUtil.endsWith(name, images);
    }

    private void showImage(String name) {
        viewing = name;
        Util.fileAccess().open(Util.concat(dir, name));
        // The viewer is shown first, and the load then runs on its own thread while it is up.
        Util.show(FileUtil.viewer = new MediaCanvas());
        Util.start(this);
    }

    /** Loads the picture into the viewer; a file that gives none goes back with the secondary sound. */
    public void run() {
        if (FileUtil.viewer.loadImage(Util.fileAccess(), isImage(viewing)) == null) {
            // Drops the viewer before going back so its memory can be collected.
            FileUtil.clear();
            Util.show(this);
            MediaCanvas.playCurrent(false);
        }
    }

    void previousImage() {
        stepImage(-1);
    }

    void nextImage() {
        stepImage(1);
    }

    private void stepImage(int step) {
        // Skips names that are not pictures and stops at either end. A name no longer listed gives
        // indexOf -1, so next starts at 0 and previous finds nothing.
        for (int i = items.indexOf(viewing) + step; i >= 0 && i < items.size(); i += step) {
            if (isImage((String) items.elementAt(i))) {
                showImage((String) items.elementAt(i));
                return;
            }
        }
    }

    private void showMenu() {
        // Built once and kept, with this Browser as its listener.
        if (menu == null) {
            menu = new List(Util.getText(12), List.IMPLICIT,
                    new String[] { Util.getText(15), Util.getText(16), Util.getText(17) }, null);
            menu.addCommand(new Command(Util.getText(4), Command.BACK, 1));
            menu.setCommandListener(this);
        }
        Util.show(menu);
    }

    public void commandAction(Command c, Displayable d) {
        // Back also arrives here; the selected item is then ignored.
        int item = menu.getSelectedIndex();
        if (c != List.SELECT_COMMAND) {
            Util.show(this);
        } else if (item == 0) {
            Util.show(new MediaCanvas((byte) 0));
        } else if (item == 1) {
            openPicker();
        } else {
            // Releases players and the timer first, as MIDP does not call destroyApp after
            // notifyDestroyed.
            release();
            Dv_hack.m.notifyDestroyed();
        }
    }

    /** Stops playback and sounds, for Exit and destroyApp. */
    void release() {
        MediaCanvas.stopping = true;
        // A null playlist stops playPrevious and playNext from starting another track.
        MediaCanvas.playlist = null;
        if (player != null) {
            player.releasePlayer();
        }
        if (AppConfig.soundPlayer != null) {
            AppConfig.soundPlayer.releasePlayer();
        }
        timer.cancel();
    }

    /** The colour picker on the background colour, theme colour 0. */
    private void openPicker() {
        panel = new PanelLayout();
        panel.x = 4;
        // Sits 4 pixels below the title bar, and the width leaves 4 pixels on each side.
        panel.y = barHeight() + 4;
        panel.width = getWidth() - 8;
        panel.target = new PanelLayout.Target();
        // closePicker reads n back from this query, and c once the picker has added it.
        panel.target.query = "n=0";
        picker = new MediaCanvas(Util.colors[0], Util.getText(18), panel, panel.width);
        Util.show(this);
        repaint();
    }

    /** OK writes the picked colour to its theme colour; Back leaves it. */
    private void closePicker(boolean apply) {
        String color = Util.getParameter(panel.target.query, "c");
        if (apply && color != null) {
            // A missing or unreadable n falls back to 0, the background.
            Util.colors[Util.parseInt(Util.getParameter(panel.target.query, "n"), 0)] = Util.parseInt(color, 0);
        }
        picker = null;
        repaint();
    }

    private static int barHeight() {
        return Util.fontHeight(0, false) + 2;
    }

    protected void paint(Graphics g) {
        // While playback is active, the player draws the whole screen and the list is not drawn.
        if (MediaState.mediaActive && player != null) {
            player.drawPlaybackPanel(g);
            return;
        }
        int w = getWidth();
        int h = getHeight();
        int rowH = barHeight();
        Util.fillBackground(g, 0);
        g.setColor(Util.colors[40]);
        g.fillRect(0, 0, w, rowH);
        g.setColor(Util.colors[39]);
        Util.drawString(g, 0, Util.truncate(0, dir == null ? Util.getText(10) : dir, w - 4, true), 2, 1, 20, true);

        // Rows between the title and soft key bars. With h 320 and rowH 20, (320 - 40) / 20 = 14.
        int rows = (h - 2 * rowH) / rowH;
        // Scrolls only as far as needed to bring the selected row on screen.
        if (selected < top) {
            top = selected;
        } else if (selected >= top + rows) {
            top = selected - rows + 1;
        }
        if (items.isEmpty()) {
            g.setColor(Util.colors[1]);
            Util.drawString(g, 0, Util.getText(11), 2, rowH + 1, 20, false);
        }
        for (int i = top; i < items.size() && i < top + rows; i++) {
            // List row 0 sits one row down, under the title bar.
            int y = rowH * (i - top + 1);
            if (i == selected) {
                g.setColor(Util.colors[2]);
                g.fillRect(0, y, w, rowH);
            }
            g.setColor(Util.colors[i == selected ? 3 : 1]);
            Util.drawString(g, 0, Util.truncate(0, (String) items.elementAt(i), w - 4, true), 2, y + 1, 20, false);
        }

        if (picker != null) {
            // The frame runs from panel.y to 4 pixels above the soft key bar.
            Util.drawFrame(g, panel.x, panel.y, panel.width, h - panel.y - rowH - 4, false);
            picker.drawColorPicker(g);
            drawSoftKeys(g, 14, 4, 0);
        } else {
            drawSoftKeys(g, 12, 4, 13);
        }
    }

    /** The soft key bar with the texts of the ids; select 0 leaves the middle empty. */
    void drawSoftKeys(Graphics g, int left, int right, int select) {
        int w = getWidth();
        int y = getHeight() - barHeight();
        g.setColor(Util.colors[40]);
        g.fillRect(0, y, w, barHeight());
        g.setColor(Util.colors[39]);
        // Anchors: 20 is TOP | LEFT, 24 is TOP | RIGHT and 17 is TOP | HCENTER.
        Util.drawString(g, 0, Util.getText(left), 2, y + 1, 20, false);
        Util.drawString(g, 0, Util.getText(right), w - 2, y + 1, 24, false);
        if (select != 0) {
            Util.drawString(g, 0, Util.getText(select), w >> 1, y + 1, 17, false);
        }
    }

    /**
     * The soft key Command under a tap on the bar, else the index of the row of rows under it, or
     * null.
     */
    Object commandAt(int x, int y, Vector rows) {
        int w = getWidth();
        if (y >= getHeight() - barHeight()) {
            // The left and right thirds are the side soft keys, and the middle third is select.
            return MediaState.commands[x < w / 3 ? MediaState.leftSoftIndex
                    : x >= w - w / 3 ? MediaState.rightSoftIndex : MediaState.selectIndex];
        }
        // Counts from top past the title bar. With rowH 20 and top 5, y 45 gives 2 - 1 + 5 = 6.
        int row = y / barHeight() - 1 + top;
        // Null on the title bar or below the last row.
        return rows != null && y >= barHeight() && row < rows.size() ? new Integer(row) : null;
    }

    public void KeyPressed(int keyCode) {
        // Marks the list as having the key, which keyRepeated requires.
        lastKeyTime = System.currentTimeMillis();
        if (MediaState.mediaActive && player != null) {
            player.KeyPressed(keyCode);
            return;
        }
        int action = toAction(mapKey(keyCode));
        if (picker != null) {
            if (action == -6 || action == -7) {
                closePicker(action == -6);
            } else {
                picker.adjustColor(action);
            }
            return;
        }
        if ((action == UP || action == DOWN) && !items.isEmpty()) {
            // Wraps both ways. Adding size - 1 steps back without going negative: with 5 items, 0
            // goes to 4.
            selected = (selected + (action == UP ? items.size() - 1 : 1)) % items.size();
        } else if (action == FIRE) {
            open();
        } else if (action == -6) {
            showMenu();
        } else if (action == -7) {
            up();
        }
        repaint();
    }

    protected void keyRepeated(int keyCode) {
        int action = toAction(mapKey(keyCode));
        // Repeats only scroll, and only while the list still has the key.
        if (lastKeyTime >= 0 && (action == UP || action == DOWN)) {
            KeyPressed(keyCode);
        }
    }

    public void KeyReleased(int keyCode) {
        if (MediaState.mediaActive && player != null) {
            player.KeyReleased(keyCode);
        }
    }

    /** Taps on the soft keys act as the keys; a tap selects a row, and a tap on the selected row opens it. */
    protected void pointerPressed(int x, int y) {
        if (MediaState.mediaActive && player != null) {
            player.pointerPressed(x, y);
            return;
        }
        Object hit = commandAt(x, y, items);
        // Command index to key code: left soft -6, select -5, right soft -7.
        int[] keys = { -6, -5, -7 };
        for (int i = 0; i < 3; i++) {
            // Compared by identity, as commandAt returns the shared Command objects.
            if (hit == MediaState.commands[i]) {
                KeyPressed(keys[i]);
                return;
            }
        }
        // With the picker up, taps off the soft keys go to it rather than to the list.
        if (picker != null) {
            picker.pointerPressed(x, y);
        } else if (hit != null) {
            int row = ((Integer) hit).intValue();
            if (row == selected) {
                open();
            } else {
                selected = row;
            }
            repaint();
        }
    }

    protected void pointerDragged(int x, int y) {
        if (picker != null) {
            picker.pointerDragged(x, y);
        }
    }

    protected void pointerReleased(int x, int y) {
        if (picker != null) {
            picker.pointerReleased(x, y);
        }
    }
}
