/*
 * Provides one canvas that acts as a key tester, an image viewer, a media player or a colour
 * picker, and the constructor used decides which. The flags alternate, fm, fVideo, colorPicker and
 * keyTest steer paint, the key handlers and the pointer handlers into the matching branch. For
 * media, the constructor passes the canvas to Util.start, and run() then builds a Player, starts
 * it and polls it until it stops. playerUpdate and releasePlayer tear the player down, and run()
 * may then move on to the next playlist entry. Static fields hold state that all instances share:
 * the running flag lines up notification sounds, and the volume, playlist, stopping and exiting
 * fields are read and set from the browser side as well.
 */
import com.chen.font.Graphic;

import java.io.InputStream;
import java.util.Vector;

import javax.microedition.io.Connection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.ToneControl;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

import teldetec.microedition.lcdui.Canvas;

public final class MediaCanvas extends Canvas implements Runnable, CommandListener, PlayerListener {

    public static String mediaUrl;
    public static int playMode;
    /**
     * Set when the left soft action hides background audio; while set, media canvases ignore key
     * presses and the playback loop stops repainting the browser.
     */
    public static boolean exiting;
    /**
     * Set when the user stops playback; run() then clears the playlist and returns instead of
     * playing, and auto-advance is skipped.
     */
    public static boolean stopping;
    public static String[] playlist;
    public static String playStatus;
    public static int playIndex;

    /**
     * True while the notification player (AppConfig.soundPlayer) owns playback; every run() waits
     * for it to clear before building its own player, so players start one after another.
     */
    private static volatile boolean running;
    /**
     * Shared background volume on a 0–100 scale, changed in steps of 20 by keys or volume bars and
     * kept in sync with external changes through playerUpdate.
     */
    private static int volume = 20;
    /**
     * Monitor that loadImage waits on and run() notifies once the image branch has finished
     * measuring.
     */
    private static final Object runLock = new Object();

    /**
     * isBackground marks a media player shown with the playback panel, as opposed to a
     * notification sound; isPlaying is cleared whenever playback ends or a screen is closed.
     */
    public boolean isBackground, isPlaying, wasKilled;
    private int downKey;
    private int upKey;
    private int selectKey;
    private String mediaUrlName;
    private String fileName;
    private Player player;
    private VolumeControl volumeCtrl;
    private long startTimeMs;
    private long stopTimeMs;
    /**
     * Set by the image branch of run() while it measures; loadImage keeps waiting while it stays
     * true.
     */
    private boolean busy;
    /**
     * Media time saved at a user pause, or -1 when there is nothing to resume from.
     */
    private long pausedMediaTime;
    private boolean pausedByUser;
    /**
     * Wall-clock milliseconds played before the pause, used to shift startTimeMs on resume so the
     * elapsed display carries on.
     */
    private long pausedElapsedMs;
    /**
     * True until the first panel or video paint after playback starts, so the frame and background
     * are drawn in full once.
     */
    public boolean justBegan;
    /**
     * Counts pointer taps for double-tap detection; the first tap schedules a delayed task and the
     * second acts.
     */
    public byte tapCount;
    private int scrW;
    private int scrH;
    /**
     * Centre point of the image on screen; the image is drawn with anchor 3 (horizontal and
     * vertical centre).
     */
    private int imgX;
    private int imgY;
    private int stepX;
    private int stepY;
    private Image img;
    /**
     * w and h are the image size, and wh and hh are half of each, used when clamping the scroll.
     */
    private int w;
    private int wh;
    private int h;
    private int hh;
    /**
     * True when switching to full screen is put off until the first paint; paint then relays out
     * once the new size applies.
     */
    private boolean maxed;
    private boolean laidOut;
    private boolean colorPicker;
    private boolean alternate;
    private boolean fm;
    private boolean fVideo;
    private boolean keyTest;
    /**
     * Hit areas for the playback panel: slot 0 is the elapsed time text, slots 1–5 are the volume
     * bars, each as {x, y, width, height}.
     */
    private Object[] panelBounds;
    private boolean pan;
    /**
     * Last pointer position seen during a pan; each drag scrolls by the distance from it and then
     * replaces it.
     */
    private int downX;
    private int downY;
    /**
     * dragX/dragY hold where the last press landed and currentX/currentY the latest position; the
     * key tester prints both pairs.
     */
    private int dragX;
    private int dragY;
    private int currentX;
    private int currentY;
    public int lineHeight;
    public String[] lines;
    private int charWidth;
    private int originalColor;
    private int color;
    /**
     * Index 0–5 of the hex digit that up/down keys change in the colour picker.
     */
    private int selectedDigit;
    /**
     * Red, green and blue levels scaled by 100, so 255 is stored as 25500 to keep precision in the
     * slider arithmetic.
     */
    private int[] channels;
    /**
     * Slider grabbed by the current press, or -1; a drag only moves the slider it started on.
     */
    private int selectedSlider = -1;
    private Object[] sliderBounds;
    private PanelLayout layout;
    private StringBuffer textBuffer;
    /**
     * Stays true until the first key or tap, so the key tester shows only its prompt at first.
     */
    private boolean noKeyYet;
    private String lastKeypadEventName;
    private String lastKeyLabel;
    private int lastKeyCode;
    private int lastGameAction;
    private Font keyTestFont;

    /**
     * Key tester mode: the mode argument is ignored and only keyTest is switched on, with a small
     * proportional font for the readout.
     */
    public MediaCanvas(byte mode) {
        this.noKeyYet = true;
        this.keyTest = true;
        this.lastKeyLabel = "";
        this.lastKeypadEventName = "";
        this.lastGameAction = 0;
        this.lastKeyCode = 0;
        this.keyTestFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        this.fVideo = false;
        this.fm = false;
        this.colorPicker = false;
        this.alternate = false;
    }

    /**
     * Image viewer mode: frees memory and refreshes the browser display first, then goes full
     * screen at once unless the device settings call for doing it later in paint.
     */
    public MediaCanvas() {
        Util.freeMemory();
        this.alternate = true;
        this.colorPicker = false;
        this.fVideo = false;
        this.fm = false;
        this.keyTest = false;

        Browser.instance.updateDisplay(false, Browser.instance.displayMode);
        if (!(this.maxed = Util.deferFullScreen || Util.deviceType == 2)) {
            this.setFullScreenMode(true);
        }
    }

    public MediaCanvas(String url, boolean background) {
        this.wasKilled = false;
        if (url != null && url.length() >= 4) {
            this.mediaUrlName = url;
            // Name after the last slash; with no slash lastIndexOf gives -1, so the whole URL is
            // used.
            this.fileName = url.substring(url.lastIndexOf('/') + 1);
            this.fm = true;
            this.fVideo = FileUtil.isVideo(this.fileName);
            this.colorPicker = false;
            this.alternate = false;
            this.keyTest = false;
            this.player = null;
            this.isPlaying = background;
            this.isBackground = background;
            // A new player created while the hidden-audio state is set does not claim to be
            // playing.
            if (exiting) {
                this.isPlaying = false;
            }

            this.downKey = 61;
            this.upKey = 62;
            this.selectKey = 3;
            // Only background players lay out screen metrics here; notification sounds draw
            // nothing.
            if (background) {
                this.layoutScreen();
            }
            // A new player clears an earlier stop request so its run() does not bail out straight
            // away.
            stopping = false;
            this.panelBounds = new Object[6];
            this.textBuffer = new StringBuffer();
            Util.start(this);
        }
    }

    /**
     * Shows the placeholder icon, runs the image branch of run() and waits in 50 ms slices while
     * busy is set, then decodes the file. If decoding fails and the format counts as supported, an
     * image holding the localised text 549 on the theme or white background is drawn and used
     * instead. Returns the image that is now shown, which can be null.
     */
    public final Image loadImage(FileAccess file, boolean supported) {
        this.img = Icons.images[58];
        Util.start(this);
        do {
            try {
                synchronized (runLock) {
                    runLock.wait(50L);
                }
            } catch (Exception e) {
            }
        } while (this.busy);

        this.img = decodeImage(file);
        if (this.img == null && supported) {
            String txt = Util.getText(549);
            this.img = Image.createImage(Util.stringWidth(0, txt, false), Util.fontHeight(0, false));
            Graphics g;
            (g = this.img.getGraphics()).setColor(Util.themed ? Util.colors[76]
                    : 16777215);

            g.fillRect(0, 0, this.img.getWidth(), this.img.getHeight());
            g.setColor(Util.themed ? Util.colors[77] : 0);
            g.setFont(Util.fonts[0]);
            Graphic.drawString(g, txt, 0, 0, 20);
        }
        this.measureImage();
        this.repaint();
        return this.img;
    }

    /**
     * Caches size and half size; a null image keeps the previous values.
     */
    private void measureImage() {
        if (this.img != null) {
            this.w = this.img.getWidth();
            this.wh = this.w >> 1;
            this.h = this.img.getHeight();
            this.hh = this.h >> 1;
        }
    }

    /**
     * Moves the centre by delta and clamps it so no gap opens at the edge the image moves away
     * from. Example with screen width 240 and image width 400 (half 200): moving right stops the
     * centre at 200 so the left edge stays at 0, and moving left stops it at 40 so the right edge
     * stays at 240.
     */
    private void scrollX(int delta) {
        this.imgX += delta;
        if (delta > 0) {
            if (this.imgX - this.wh > 0) {
                this.imgX = this.wh;
            }
        } else if (this.imgX + this.wh < this.scrW) {
            this.imgX = this.scrW - this.wh;
        }
    }

    /**
     * Same clamping as scrollX, on the vertical axis with hh and scrH.
     */
    private void scrollY(int delta) {
        this.imgY += delta;
        if (delta > 0) {
            if (this.imgY - this.hh > 0) {
                this.imgY = this.hh;
            }
        } else if (this.imgY + this.hh < this.scrH) {
            this.imgY = this.scrH - this.hh;
        }
    }

    /**
     * Handles a key in the image viewer after Browser.mapKey has translated it. -6 and -7 close
     * the viewer. 1 and 6 scroll vertically and 2 and 5 horizontally, but when the image already
     * fits that axis, 2 and 5 move to the previous or next image and 1 and 6 do nothing. 8
     * recentres, 42 fits the image to the screen, and any other key closes the viewer.
     */
    private void handleAction(int key) {
        switch (key = Browser.instance.mapKey(key)) {
            case -7:
            case -6:
                FileUtil.clear();
                this.img = null;
                Util.show(Browser.instance);
                break;
            case -5:
            case -3:
            case -2:
            case -1:
            case 0:
            case 3:
            case 4:
            case 7:
            default:
                // Key 42 also comes from a double tap; any other key that falls into default
                // closes the viewer.
                if (key == 42) {
                    this.layoutScreen();

                    try {
                        int imgH = this.img.getHeight();
                        int imgW = this.img.getWidth();
                        int fitH;
                        int fitW;
                        // fit the image to the screen while keeping its aspect ratio
                        if (imgH > imgW) {
                            // Ratios are kept in thousandths to stay in integers. Example: a
                            // 300×600 image on a 240×320 screen gives ratio 2000 and width
                            // 320000/2000 = 160, which fits, so the image becomes 160×320.
                            if ((fitW = (fitH = this.getHeight()) * 1000
                                    / (imgH * 1000 / imgW)) > this.getWidth()) {
                                fitH = (fitW = this.getWidth()) * 1000
                                        / (imgW * 1000 / imgH);
                            }
                        } else if ((fitH = (fitW = this.getWidth()) * 1000
                                / (imgW * 1000 / imgH)) > this.getHeight()) {
                            fitW = (fitH = this.getHeight()) * 1000
                                    / (imgH * 1000 / imgW);
                        }

                        this.img = Util.scaleImage(this.img, fitH, fitW, false);
                        this.measureImage();
                        break;
                    } catch (Throwable e) {
                        Util.freeMemory();
                        break;
                    }
                }

                FileUtil.clear();
                this.img = null;
                Util.show(Browser.instance);
                break;
            case 1:
                // No vertical scrolling when the screen is at least as tall as the image.
                if (this.scrH >= this.h) {
                    return;
                }

                this.scrollY(this.stepY);
                break;
            case 2:
                if (this.scrW >= this.w) {
                    Util.fileBrowser().previousImage();
                    return;
                }

                this.scrollX(this.stepX);
                break;
            case 5:
                if (this.scrW >= this.w) {
                    Util.fileBrowser().nextImage();
                    return;
                }

                this.scrollX(-this.stepX);
                break;
            case 6:
                if (this.scrH >= this.h) {
                    return;
                }

                this.scrollY(-this.stepY);
                break;
            case 8:
                // Recentring ignores the scroll position and puts the image back at the middle of
                // the screen.
                this.imgX = this.scrW >> 1;
                this.imgY = this.scrH >> 1;
        }

        this.repaint();
    }

    /**
     * Runs one of three jobs picked by the canvas flags: measuring an image for loadImage, doing
     * nothing after a stop request, or the full media lifecycle. The media job creates a player,
     * realizes it, applies tone data, video and volume settings, starts it, polls it until it
     * leaves a playing state, and reports failures through MediaState.showError.
     */
    public final void run() {
        String txt;
        if (this.alternate) {
            this.busy = true;
            this.measureImage();
            this.repaint();
            this.busy = false;
            try {
                synchronized (runLock) {
                    // Wakes loadImage early; it would otherwise notice busy cleared on its next 50
                    // ms wake-up.
                    runLock.notify();
                }
                return;
            } catch (Exception e) {
                return;
            }
        }
        if (stopping) {
            playlist = null;
            return;
        }
        txt = "";
        InputStream inputStream = null;
        String cType = null;
        Connection wc = null;
        try {
            // Waits for any notification sound to finish; only the instance stored as
            // AppConfig.soundPlayer sets the flag.
            while (running) {
                Thread.sleep(100L);
            }
            try {
                if (this == AppConfig.soundPlayer) {
                    running = true;
                }
                this.releasePlayer();
                // Media mode 4 skips URL-based creation and goes straight to the extension-based
                // fallback below.
                if (Util.mediaMode == 4) {
                    throw new Exception();
                }

                this.player = Manager.createPlayer(this.mediaUrlName);
                if (this.player == null) {
                    throw new Exception();
                }
            } catch (Exception ex) {
                // fall back to a content type guessed from the file extension
                if (this.mediaUrlName.startsWith("seq://")) {
                    cType = "audio/x-tone-seq";
                } else {
                    txt = ex.toString();
                    String ext;
                    if (!(ext = Util.lowerCase(this.fileName)).endsWith(".wav")
                            && !ext.endsWith(".wave")) {
                        if (ext.endsWith(".mp3")) {
                            cType = "audio/mpeg";
                        } else if (!ext.endsWith(".mid") && !ext.endsWith(".midi")
                                && !ext.endsWith(".kar")) {
                            if (ext.endsWith(".amr")) {
                                cType = "audio/amr";
                            } else if (ext.endsWith(".mmf")) {
                                cType = "audio/mmf";
                            } else if (ext.endsWith(".imy")) {
                                cType = "audio/imy";
                            } else if (ext.endsWith(".bas")) {
                                cType = "audio/bas";
                            } else if (ext.endsWith(".m4a")) {
                                cType = "audio/x-m4a";
                            } else if (ext.endsWith(".aac")) {
                                cType = "audio/x-aac";
                            } else if (ext.endsWith(".jts")) {
                                cType = "audio/x-tone-seq";
                            } else if (ext.endsWith(".wma")) {
                                cType = "audio/wma";
                            } else if (ext.endsWith(".3gp")) {
                                cType = "video/3gpp";
                            } else if (!ext.endsWith(".mpg") && !ext.endsWith(".mpeg")) {
                                if (ext.endsWith(".mp4")) {
                                    cType = "video/mp4";
                                } else {
                                    if (!ext.endsWith(".wmv")) {
                                        return;
                                    }

                                    cType = "video/wmv";
                                }
                            } else {
                                cType = "video/mpeg";
                            }
                        } else {
                            cType = "audio/midi";
                        }
                    } else {
                        cType = "audio/x-wav";
                    }
                    this.releasePlayer();
                    Util.fileAccess().open(this.mediaUrlName.substring("file:///".length()));
                }
                if ("audio/x-tone-seq".equals(cType)) {
                    this.player = Manager.createPlayer("device://tone");
                } else {
                    inputStream = Util.fileAccess().openInputStream(wc = FileUtil.openConnection(1));
                    this.player = Manager.createPlayer(inputStream, cType);
                }
            }
            if (this.player == null) {
                throw new Exception("unsupported");
            }
            if (this.player != null) {
                // The player must be realized before getControl and before setSequence; the tone
                // sequence is also set before prefetch.
                this.player.realize();
            }
            if (this.player != null) {
                this.player.addPlayerListener(this);
            }
            if ("audio/x-tone-seq".equals(cType) && this.player != null) {
                ToneControl toneControl = (ToneControl) this.player
                        .getControl("ToneControl");
                if (this.mediaUrlName.startsWith("seq://")) {
                    toneControl.setSequence(Util.toneSequence(this.mediaUrlName
                            .substring("seq://".length())));
                } else {
                    toneControl.setSequence(Util.fileAccess().readBytes(wc = FileUtil.openConnection(1)));
                }
            }

            this.isPlaying = true;
            this.justBegan = true;
            VideoControl v = null;
            if (this.isBackground && this.fVideo && this.player != null
                    && (v = (VideoControl) this.player.getControl("VideoControl")) != null) {
                // Video either draws directly onto this canvas with a 2-pixel margin or sits as an
                // item in a Form with a back command. In the Form case isPlaying is cleared, so
                // the canvas paint does not draw over it.
                if (!Util.videoInForm) {
                    v.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
                    try {
                        v.setDisplayLocation(2, 2);
                        v.setDisplaySize(this.getWidth() - 4, this.getHeight() - 4);
                    } catch (MediaException mediae) {
                    }
                } else {
                    Form f = new Form(this.fileName);
                    Item item;
                    (item = (Item) v.initDisplayMode(VideoControl.USE_GUI_PRIMITIVE, null)).setLayout(Item.LAYOUT_CENTER);
                    f.append(item);
                    f.addCommand(new Command(Util.getText(4),
                            Command.BACK, 2));
                    f.setCommandListener(this);
                    Util.show(f);
                    this.isPlaying = false;
                    this.justBegan = false;
                }
            }
            if (this.player != null) {
                this.volumeCtrl = (VolumeControl) this.player
                        .getControl("VolumeControl");
            }

            if (this.volumeCtrl != null) {
                // Notification sounds use the configured sound volume; background media uses the
                // shared level.
                if (!this.isBackground) {
                    this.volumeCtrl.setLevel(AppConfig.soundVolume);
                } else {
                    this.volumeCtrl.setLevel(volume);
                }
            }

            this.startTimeMs = System.currentTimeMillis();
            // Returns to the browser as the foreground while background audio plays; video stays on
            // this canvas.
            if (this.isBackground && this.isPlaying && !this.fVideo && !exiting) {
                MediaState.mediaActive = true;
                Util.show(Browser.instance);
            }
            // A failing prefetch is ignored because start() prefetches on its own if needed.
            try {
                this.player.prefetch();
            } catch (Exception ex1) {
            }
            if (this.player != null) {
                this.player.start();
            }
            while (true) {
                if (this.isBackground && this.isPlaying && !this.fVideo && !exiting) {
                    Browser.instance.repaint();
                }
                this.wasKilled = true;
                // Polls every 250 ms while the player is started (400), paused by the user (300
                // with pausedByUser), or in state 0 on devices flagged stateZeroPlaying; any
                // other state ends the loop.
                // Read once, as the listener releases the player and clears the field at its end.
                Player p = this.player;
                if (p == null
                        || p.getState() != Player.STARTED
                        && (p.getState() != Player.PREFETCHED || !this.pausedByUser)
                        && (p.getState() != Player.CLOSED || !Util.stateZeroPlaying)) {
                    break;
                }
                try {
                    Thread.sleep(250L);
                } catch (Exception e1) {
                }
            }
        } catch (Throwable ex) {
            // The fallback error text, if any, is joined to the final error with ">>". Errors
            // mentioning "unsupported", including the one thrown when no player could be made, get
            // the localised texts 743 and 745 added in front.
            if ((txt = Util.concat3(txt, ">>", ex.toString())).toLowerCase().indexOf("unsupported") != -1) {
                txt = Util.concat4(Util.getText(743), "\n",
                        Util.getText(745), txt);
            }
            MediaState.showError(txt);
        } finally {
            // Cleanup runs on every exit, including the early return for an unknown extension.
            // Background players leave the player object to releasePlayer from other paths and
            // only mark the file layer inactive, while notification sounds release their player
            // here.
            this.wasKilled = true;
            this.isPlaying = false;
            MediaState.mediaActive = false;
            Util.close(inputStream);
            Util.close(wc);

            if (this.isBackground) {
                FileUtil.setActive(false);
            } else {
                this.releasePlayer();
            }

            if (this == AppConfig.soundPlayer) {
                running = false;
            }

        }

        // Moves on through the playlist only for background players with auto-next on and no stop
        // requested; a refresh of the browser comes first.
        if (playlist != null && !stopping && this.isBackground
                && Util.autoNext) {
            Browser.instance.refresh();
            Util.fileBrowser().playNext();
        }
    }

    /**
     * Steps the player down through its states: a started one is stopped, a prefetched one
     * deallocated, and a realized or unrealized one closed. Devices flagged stateZeroPlaying get
     * an extra stop, deallocate and close once the player is closed. Errors are swallowed, and the
     * fields are reset in every case, which also ends the polling loop in run(). Synchronized so
     * that calls from the playback thread, key handling and player events do not interleave.
     */
    public final synchronized void releasePlayer() {
        try {
            if (this.player != null) {
                if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }

                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.deallocate();
                }

                if (this.player.getState() == Player.REALIZED || this.player.getState() == Player.UNREALIZED) {
                    this.player.close();
                }

                if (this.player.getState() == Player.CLOSED && Util.stateZeroPlaying) {
                    this.player.stop();
                    this.player.deallocate();
                    this.player.close();
                }
            }
        } catch (Exception e) {
        }

        if (this == AppConfig.soundPlayer) {
            running = false;
        }

        this.player = null;
        this.isPlaying = false;
        MediaState.mediaActive = false;
        this.pausedMediaTime = -1L;
        this.pausedByUser = false;
    }

    /**
     * Pauses a started player or resumes a user-paused prefetched one, and returns false if stop
     * or start throws. Resume seeks back to the saved media time and shifts the start time: paused
     * after 5000 ms and resumed at clock 20000, startTimeMs becomes 15000, so the display goes on
     * from 0:05.
     */
    private boolean togglePause() {
        if (!this.pausedByUser && this.player != null && this.player.getState() == Player.STARTED) {
            this.pausedMediaTime = this.player.getMediaTime();

            try {
                this.player.stop();
                this.stopTimeMs = System.currentTimeMillis();
                this.pausedElapsedMs = this.stopTimeMs - this.startTimeMs;
            } catch (Throwable e) {
                this.pausedMediaTime = -1L;
                return false;
            }

            this.pausedByUser = true;
        } else if (this.pausedByUser && this.player != null && this.player.getState() == Player.PREFETCHED && this.pausedMediaTime >= 0L) {
            this.pausedByUser = false;

            try {
                this.player.setMediaTime(this.pausedMediaTime);
                this.startTimeMs = System.currentTimeMillis() - this.pausedElapsedMs;
                this.player.start();
            } catch (Throwable e) {
                this.pausedMediaTime = -1L;
                return false;
            }

            this.pausedMediaTime = -1L;
        }

        return true;
    }

    /**
     * Called on the player's event thread. End of media releases the player, which the polling
     * loop in run() sees as null and then stops.
     */
    public final void playerUpdate(Player source, String event, Object data) {
        if (event.equals("volumeChanged") && this.volumeCtrl != null && source != null && this.isBackground) {
            // Tracks external volume changes of background media so later players start at the
            // same level; a notification sound's own level is not shared.
            volume = this.volumeCtrl.getLevel();
        }
        if (event.equals("endOfMedia")) {
            this.releasePlayer();
        }
    }

    /**
     * Keeps, in their original order, the names that FileUtil classes as audio (or video when
     * audio is false); the result is empty when none match.
     */
    public static String[] filterPlayable(String[] names, boolean audio) {
        Vector matches = new Vector(names.length);

        for (int i = 0; i < names.length; ++i) {
            if (audio && FileUtil.isAudio(names[i])
                    || !audio && FileUtil.isVideo(names[i])) {
                matches.addElement(names[i]);
            }
        }

        String[] result = new String[matches.size()];
        matches.copyInto(result);
        return result;
    }

    /**
     * Plays the configured notification sound, primary or secondary, after releasing the previous
     * one. Type 1 plays a single tone from the text "note,duration" via Manager.playTone, type 2
     * plays a tone sequence, and type 4 plays a file. Any other type, or any failure such as a
     * tone text with no comma, plays nothing.
     */
    public static void playCurrent(boolean primary) {
        if (AppConfig.soundPlayer != null) {
            AppConfig.soundPlayer.releasePlayer();
        }

        try {
            String text;
            int fp;
            switch (AppConfig.soundType) {
                case 1:
                    fp = (text = primary ? AppConfig.tonePrimary
                            : AppConfig.toneSecondary).indexOf(',');
                    Manager.playTone(Util.parseInt(
                            text.substring(0, fp), 90),
                            Util.parseInt(
                                    text.substring(fp + 1), 500),
                            AppConfig.soundVolume);
                    return;
                case 2:
                    text = primary ? AppConfig.sequencePrimary
                            : AppConfig.sequenceSecondary;
                    // The constructor starts playback itself; keeping the instance in
                    // AppConfig.soundPlayer lets run() take the running flag and lets the next
                    // call release it.
                    AppConfig.soundPlayer = new MediaCanvas(
                            Util.concat("seq://", text),
                            false);
                    break;
                case 3:
                default:
                    return;
                case 4:
                    text = primary ? AppConfig.filePrimary : AppConfig.fileSecondary;
                    AppConfig.soundPlayer = new MediaCanvas(
                            text.startsWith("file:///") ? text : Util.concat("file:///", text),
                            false);
            }
        } catch (Exception e) {
            return;
        }
    }

    /**
     * Draws the playback panel: a frame placed a quarter of the way down and five text lines tall,
     * the truncated file name in a title bar, five volume bars, the elapsed time and the playlist
     * position. It also records the hit areas of the bars and the time text for pointerPressed, so
     * it has to run before those taps can be matched.
     */
    public final void drawPlaybackPanel(Graphics g) {
        Util.fillBackground(g, 0);
        int y = MediaState.screenHeight >> 2;
        int fH = Util.fontHeight(0, false);
        Util.drawFrame(g, 5, y, MediaState.screenWidth - 10, fH * 5 + 4, this.justBegan);
        this.justBegan = false;

        g.setColor(Util.colors[40]);
        g.fillRect(6, y++, MediaState.screenWidth - 12, fH);
        g.setColor(Util.colors[43]);
        int titleY;
        Util.drawString(g, 0, Util.truncate(0, this.fileName, MediaState.screenWidth - 12 - 2, true), MediaState.screenWidth >> 1, titleY = y + fH, 17, false);
        int barsY = titleY + (fH << 2);

        // Bar n is 4·n pixels tall and is filled when volume/20 ≥ n; at volume 60, bars 1–3 are
        // filled.
        for (int n = 1; n <= 5; ++n) {
            if (volume / 20 >= n) {
                Util.fillGradient(g, 11, barsY - (n << 2) + 1, 10, n << 2, Util.colors[16], Util.colors[17]);
            }

            g.setColor(Util.colors[15]);
            g.drawRect(10, barsY - (n << 2), 10, n << 2);
            this.panelBounds[n] = new int[] { 10, barsY - (n << 2), 10, n << 2 };
        }

        g.setColor(Util.colors[43]);
        int infoY = titleY + fH;
        String time;
        // Shows live elapsed time while started, the frozen time with a "||" prefix while paused
        // by the user, and a placeholder otherwise.
        if (this.player != null && this.player.getState() == Player.STARTED) {
            time = Util.formatTime(System.currentTimeMillis() - this.startTimeMs);
        } else if (this.player != null && this.player.getState() == Player.PREFETCHED && this.pausedByUser) {
            time = Util.concat("|| ", Util.formatTime(this.stopTimeMs - this.startTimeMs));
        } else {
            time = "--.--.--";
        }

        Util.drawString(g, 1, time, MediaState.screenWidth >> 1, infoY + fH, 17, false);
        int textW = Util.charsWidth(1, time.toCharArray(), false);
        this.panelBounds[0] = new int[] { (MediaState.screenWidth >> 1) - (textW >> 1), infoY + fH, textW, Util.fontHeight(1, false)};
        // Shows "index/total" one-based near the right edge, but never left of x = 25.
        if (playlist != null) {
            this.textBuffer.setLength( 0);
            String txt = this.textBuffer.append(playIndex + 1).append('/').append(playlist.length).toString();
            textW = Util.charsWidth(1, txt.toCharArray(), false);
            Util.drawString(g, 0, txt, Util.max(MediaState.screenWidth - 10 - textW, 25), infoY + fH + fH, 20, false);
            this.textBuffer.setLength( 0);
        }

        Browser.instance.drawSoftKeys(g, this.downKey, this.upKey, this.selectKey);

    }

    /**
     * Colour picker mode: starts from startColor, lays out inside panel, and wraps text to width
     * minus 6. Digit cells are as wide as the widest hex digit plus 2 pixels, so all six digits
     * line up.
     */
    public MediaCanvas(int startColor, String text, PanelLayout panel, int width) {
        this.originalColor = startColor;
        this.color = startColor;
        this.layout = panel;
        this.colorPicker = true;
        this.fVideo = false;
        this.fm = false;
        this.keyTest = false;
        this.alternate = false;
        this.sliderBounds = new Object[3];
        this.channels = new int[3];
        this.splitChannels();
        this.lineHeight = Util.fontHeight(0, false);
        this.charWidth = 0;

        for (int i = 0; i < 16; ++i) {
            this.charWidth = Util.max(PanelLayout.charWidth("0123456789ABCDEF".charAt(i), false),
                    this.charWidth);
        }

        this.charWidth += 2;
        this.lines = Util.wrap(text, width - 6);
    }

    /**
     * Splits the colour into red, green and blue levels times 100; 0x336699 gives 5100, 10200 and
     * 15300.
     */
    private void splitChannels() {
        this.channels[0] = (this.color >> 16 & 0xFF) * 100;
        this.channels[1] = (this.color >> 8 & 0xFF) * 100;
        this.channels[2] = (this.color & 0xFF) * 100;
    }

    /**
     * Rewrites the target query to keep only its n parameter and add c set to the colour as a
     * signed decimal integer; any other parameters are dropped. Does nothing without a target.
     */
    private void updateColorParam() {
        if (this.layout.target != null) {
            this.layout.target.query = Util.concat4("n=",
                    Util.getParameter(this.layout.target.query, "n"),
                    "&c=",
                    Integer.toString(this.color));
        }

    }

    /**
     * Media screens use the MediaState screen size, other modes the canvas size. Scroll steps are
     * a sixth of each side, and the image is recentred.
     */
    private void layoutScreen() {
        this.scrW = this.fm ? MediaState.screenWidth
                : this.getWidth();
        this.scrH = this.fm ? MediaState.screenHeight
                : this.getHeight();
        this.stepX = this.scrW / 6;
        this.stepY = this.scrH / 6;
        this.imgX = this.scrW >> 1;
        this.imgY = this.scrH >> 1;
    }

    /**
     * Falls back to the raw key code when the platform reports no game action or rejects the code,
     * so handlers can compare one value against both.
     */
    public final int getGameAction(int keyCode) {
        int action = 0;
        try {
            action = super.getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
        }

        if (action != 0) {
            return action;
        } else {
            return keyCode;
        }
    }

    public final String getKeyName(int keyCode) {
        try {
            return super.getKeyName(keyCode);
        } catch (IllegalArgumentException e) {
            return "<unknown>";
        }
    }

    /**
     * Saves the latest key for the key tester readout and clears the initial-prompt state.
     */
    private void recordKey(int keyCode) {
        this.noKeyYet = false;
        this.lastKeyCode = keyCode;
        this.lastGameAction = this.getGameAction(keyCode);
        this.lastKeyLabel = Browser.instance.getKeyLabel(keyCode);
    }

    /**
     * Routes a key press by mode. The viewer passes it to handleAction. Media screens change
     * volume in steps of 20 (0–100), pause or resume on 8 or -5, and skip tracks on 2 or 5, but
     * only while the player is playing or user-paused. The key tester records keys, and 48 leaves
     * it.
     */
    public final void KeyPressed(int keyCode) {
        // Media and video screens ignore keys while the exiting flag is set; the other modes
        // always respond.
        if (!this.fm && !this.fVideo || !exiting) {
            Util.userActivity();
            int gameAction;
            gameAction = Browser.instance.toAction(Browser.instance.mapKey(keyCode));
            Browser.instance.lastKeyTime = -1L;
            if (this.alternate) {
                this.handleAction(keyCode);
            } else {
                if ((this.fVideo || this.fm)
                        && (this.player != null || gameAction == -6 || gameAction == -7)) {
                    if (this.player != null && (this.player
                            .getState() == Player.STARTED || this.player
                            .getState() == Player.PREFETCHED && this.pausedByUser || this.player
                            .getState() == Player.CLOSED && Util.stateZeroPlaying)) {

                        if (gameAction == 1 && this.volumeCtrl != null) {
                            this.volumeCtrl.setMute(false);
                            if (volume <= 80) {
                                volume += 20;
                                this.volumeCtrl.setLevel(volume);
                            }
                        } else if (gameAction == 6 && this.volumeCtrl != null) {
                            this.volumeCtrl.setMute(false);
                            if (volume >= 20) {
                                volume -= 20;
                                this.volumeCtrl.setLevel(volume);
                            }
                        } else if (gameAction == 8 || gameAction == -5) {
                            this.togglePause();
                        } else if (gameAction == 2) {
                            Util.fileBrowser().playPrevious();
                        } else if (gameAction == 5) {
                            Util.fileBrowser().playNext();
                        }

                        MediaState.requestRepaint();
                    }

                    // For audio, -6 hides the panel and keeps playing while setting exiting, and
                    // -7 also stops playback and clears the playlist. For video, both keys stop
                    // it.
                    if (gameAction == -6 || gameAction == -7) {

                        if (!this.fVideo) {
                            MediaState.mediaActive = false;
                            if (MediaState.isForeground()) {
                                Util.show(Browser.instance);
                                Browser.instance.repaint();
                            }

                            if (gameAction == -7) {
                                stopping = true;
                                playlist = null;
                                this.releasePlayer();
                            }

                            Browser.instance.restore();
                            this.isPlaying = false;
                            exiting = gameAction == -6;
                            Util.freeMemory();
                        } else {
                            stopping = true;
                            playlist = null;
                            this.releasePlayer();
                            if (MediaState.isForeground()) {
                                Util.show(Browser.instance);
                                Browser.instance.repaint();
                                return;
                            }
                        }
                    }

                    return;
                }

                if (this.keyTest) {
                    if (keyCode != 48) {
                        this.lastKeypadEventName = "pressed";
                        this.recordKey(keyCode);
                        this.repaint();
                    } else {
                        Util.show(Browser.instance);
                    }
                }

            }
        }
    }

    /**
     * Left/right (2/5) move the selected digit with wrap-around over six places, and up/down (1/6)
     * add or subtract one in that hex digit only. Example: digit 0 is 0xF00000; adding 0x100000
     * gives 0x1000000, and masking with 0xF00000 leaves 0, so the digit wraps from F to 0 and red
     * only changes in its top digit.
     */
    public final void adjustColor(int action) {
        if (action == 2 || action == 5) {
            this.selectedDigit = (this.selectedDigit + (action == 2 ? -1 : 1) + 6) % 6;
        } else if (action == 1 || action == 6) {
            int step = 1048576 >> (this.selectedDigit << 2);
            int mask = 15728640 >> (this.selectedDigit << 2);
            this.color = this.color & ~mask | this.color + (action == 1 ? step : -step) & mask;
        }

        this.updateColorParam();
        MediaState.requestRepaint();
    }

    /**
     * In the key tester it records the release; elsewhere, in compatibility mode with pointer
     * support, codes 112 and 113 act like the -6 key.
     */
    public final void KeyReleased(int keyCode) {
        if (this.keyTest) {
            this.lastKeypadEventName = "released";
            this.recordKey(keyCode);
            this.repaint();
        } else {
            Browser.instance.lastKeyTime = -1L;
            if (MediaState.compatMode && this.hasPointerEvents()
                    && (keyCode == 112 || keyCode == 113)) {
                this.KeyPressed(-6);
            }
        }

    }

    public final void keyRepeated(int keyCode) {
        if (this.keyTest) {
            this.lastKeypadEventName = "repeated";
            this.recordKey(keyCode);
            this.repaint();
        }

    }

    /**
     * Maps media-screen taps to screen coordinates, turns taps on the soft and select commands
     * into the keys -6, 8 and -7, then handles the tap by mode: moving a colour slider, tapping
     * the time or volume bars, or starting a pan and counting taps in the viewer or key tester.
     */
    public final void pointerPressed(int px, int py) {
        int x = this.fm ? MediaState.toScreenX(px, py)
                : px;
        int y = this.fm ? MediaState.toScreenY(px, py)
                : py;
        Object target;
        if ((this.alternate || this.fm)
                && (target = Browser.instance.commandAt(x, y, null)) instanceof Command) {
            if (target == MediaState.commands[MediaState.leftSoftIndex]) {
                this.KeyPressed(-6);
            } else if (target == MediaState.commands[MediaState.selectIndex]) {
                this.KeyPressed(8);
            } else if (target == MediaState.commands[MediaState.rightSoftIndex]) {
                this.KeyPressed(-7);
            }
        }

        this.dragX = x;
        this.dragY = y;
        this.currentX = x;
        this.currentY = y;
        if (this.keyTest) {
            this.noKeyYet = false;
            this.repaint();
        }

        int[] bounds;
        if (this.colorPicker) {
            for (int slider = 0; slider < 3; ++slider) {
                if (Util.contains(x, y,
                        bounds = (int[]) this.sliderBounds[slider])) {
                    // A press outside the slider already grabbed is ignored, so a drag cannot jump
                    // to another slider.
                    if (this.selectedSlider != -1 && this.selectedSlider != slider) {
                        return;
                    }

                    this.selectedSlider = slider;
                    // Converts the x offset to a level times 100: a tap at the right end gives
                    // 25500, or 255.
                    this.channels[slider] = (x - bounds[0]) * 255 * 100
                            / bounds[2];
                    // Subtracting 16777216 from the blue byte sets the top eight bits, so the OR
                    // gives 0xFFrrggbb.
                    this.color = this.channels[0] / 100 << 16
                            | this.channels[1] / 100 << 8
                            | this.channels[2] / 100 - 16777216;
                    this.updateColorParam();
                    MediaState.requestRepaint();
                    return;
                }
            }
        } else {
            // The length check makes sure the panel hit areas exist, which only the media
            // constructor sets up.
            if (this.fm && this.panelBounds != null && this.panelBounds.length == 6) {
                if (Util.contains(x, y, (int[]) this.panelBounds[0])) {
                    this.KeyPressed(8);
                    return;
                }

                for (int bar = 1; this.volumeCtrl != null && bar <= 5; ++bar) {
                    if (Util.contains(x, y, (int[]) this.panelBounds[bar])) {
                        // Tapping the lowest bar while volume is already 20 mutes to 0; any other
                        // bar sets the volume to 20 times its number.
                        if (volume == bar * 20 && bar * 20 == 20) {
                            this.volumeCtrl.setLevel(volume = 0);
                        } else {
                            this.volumeCtrl.setLevel(volume = bar * 20);
                        }
                        return;
                    }
                }
            }

            if (this.alternate || this.keyTest) {
                if (!this.pan) {
                    this.downX = x;
                    this.downY = y;
                    this.pan = true;
                }

                // The first tap schedules ActionTask 46 for one second later; a second tap before
                // tapCount is reset cancels it and leaves the key tester or fits the image.
                if (this.tapCount++ == 0) {
                    Browser.instance.pendingTask = new ActionTask(Browser.instance, 46, 0);
                    Browser.instance.pendingTask.target = this;
                    Browser.instance.timer.schedule(Browser.instance.pendingTask, 1000L);
                } else if (this.tapCount == 2) {
                    if (this.keyTest) {
                        Util.show(Browser.instance);
                    } else {
                        this.handleAction(42);
                    }
                    this.tapCount = 0;
                    Browser.instance.cancelPendingTask();
                }
            }

        }
    }

    /**
     * Ends any slider grab and pan and stores the release point for the key tester.
     */
    public final void pointerReleased(int px, int py) {
        int x = this.fm ? MediaState.toScreenX(px, py)
                : px;
        int y = this.fm ? MediaState.toScreenY(px, py)
                : py;
        this.selectedSlider = -1;
        this.pan = false;
        this.currentX = x;
        this.currentY = y;
        if (this.keyTest) {
            this.repaint();
        }

    }

    /**
     * In the colour picker a drag repeats the press logic only for the grabbed slider. In the
     * viewer it scrolls by the distance from the last point, and only along an axis where the
     * image is larger than the screen.
     */
    public final void pointerDragged(int px, int py) {
        int x = this.fm ? MediaState.toScreenX(px, py)
                : px;
        int y = this.fm ? MediaState.toScreenY(px, py)
                : py;
        this.currentX = x;
        this.currentY = y;
        if (this.keyTest) {
            this.repaint();
        } else {
            if (this.colorPicker) {
                if (this.selectedSlider != -1) {
                    this.pointerPressed(x, y);
                }

                return;
            }

            if (this.pan) {
                if (this.downX > x && this.scrW < this.w) {
                    this.scrollX(-(this.downX - x));
                } else if (x > this.downX && this.scrW < this.w) {
                    this.scrollX(x - this.downX);
                }

                if (this.downY > y && this.scrH < this.h) {
                    this.scrollY(-(this.downY - y));
                } else if (y > this.downY && this.scrH < this.h) {
                    this.scrollY(y - this.downY);
                }

                this.downX = x;
                this.downY = y;
                this.repaint();
            }

        }
    }

    /**
     * Paints by mode, and any Throwable is swallowed. Media audio keeps asking MediaState to
     * repaint while playing and returns to the browser once playback has stopped. Video clears the
     * background on the first paint and then clears isPlaying, so later paints leave the video
     * area alone. The key tester prints the last key and pointer data.
     */
    public final void paint(Graphics g) {
        // Deferred full-screen mode is applied here, and the end of this method then relays out
        // with the new size and repaints once.
        if (this.maxed && (this.alternate || this.fVideo)) {
            this.setFullScreenMode(true);
        }

        try {
            if (this.alternate) {
                // The viewer lays out on its first paint, once the canvas has its real size.
                if (!this.laidOut) {
                    this.layoutScreen();
                    this.laidOut = true;
                }

                if (this.img != null) {
                    g.setColor(Util.themed ? Util.colors[76]
                            : 15658734);
                    g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
                    g.drawImage(this.img, this.imgX, this.imgY, 3);
                }
            } else if (this.fm && !this.fVideo) {
                if (this.isPlaying) {
                    MediaState.requestRepaint();
                } else {
                    MediaState.mediaActive = false;
                    Util.freeMemory();
                    Util.show(Browser.instance);
                }
            } else if (this.fVideo) {
                if (this.isPlaying) {
                    if (this.justBegan) {
                        g.setColor(Util.themed ? Util.colors[76]
                                : 15658734);
                        g.fillRect(0, 0, this.scrW, this.scrH);
                    }

                    this.isPlaying = false;
                }
            } else if (this.keyTest) {
                int y = 5;
                g.setColor(Util.themed ? Util.colors[76]
                        : 15658734);
                g.fillRect(0, 0, this.getWidth(), this.getHeight());
                g.setColor(Util.themed ? Util.colors[77] : 0);
                g.setFont(this.keyTestFont);
                int lineH = Graphic.getHeight(this.keyTestFont);
                Graphic.drawString(g, Util.concat3("Press any key ", this.hasPointerEvents() ? "or tap on screen"
                                : "", "..."), 5, 5, 20);
                y += lineH + 5;
                if (!this.noKeyYet) {
                    Graphic.drawString(g, Util.concat("Keycode: ", String.valueOf(this.lastKeyCode)), 5, y, 20);
                    y += lineH;
                    Graphic.drawString(g, Util.concat("Label: ", this.lastKeyLabel), 5, y, 20);
                    y += lineH;
                    Graphic.drawString(g, Util.concat("Action: ", String.valueOf(this.lastGameAction)), 5, y, 20);
                    y += lineH + 5;
                    Graphic.drawString(g, Util.concat("Event: ", this.lastKeypadEventName), 5, y, 20);
                    y += lineH + 10;
                    if (this.hasPointerEvents()) {
                        Graphic.drawString(g, Util.concat7(String.valueOf(this.dragX), ";", String
                                        .valueOf(this.dragY), " : ", String.valueOf(this.currentX), ";", String
                                        .valueOf(this.currentY)), 5,
                                y, 20);
                    } else {
                        Graphic.drawString(g, "-no pointer events...", 5, y, 20);
                    }
                }

                Graphic.drawString(g, Util.concat3("Press 0 ", this.hasPointerEvents() ? "or double tap "
                        : "", "to quit."), 5, y + (lineH + 5), 20);
            }

            if (this.maxed) {
                this.maxed = false;
                this.layoutScreen();
                this.repaint();
            }
        } catch (Throwable e) {
        }
    }

    /**
     * Draws the picker inside the layout: wrapped text (centred when it is one line), the original
     * and current colour swatches side by side, three sliders, and the six hex digits coloured by
     * channel with the selected one marked. Slider hit areas are refreshed on each call, so
     * presses only match after the first draw.
     */
    public final void drawColorPicker(Graphics g) {
        int swatchHeight = this.lineHeight * 3;
        int swatchWidth = this.layout.width / 2 - 8;
        int ax = this.layout.x + 2;
        int ay = this.layout.y + 2;
        g.setColor(Util.colors[47]);
        if (this.lines.length == 1) {
            ax = (this.layout.width >> 1) + ax
                    - (Util.stringWidth(0, this.lines[0],
                    false) >> 1) - 2;
        }

        for (int x = 0; x < this.lines.length; ++x) {
            Util.drawString(g, 0, this.lines[x],
                    ax + 2, ay, 20, false);
            ay += this.lineHeight;
        }

        ax = this.layout.x + 2;
        ay += this.lineHeight >> 1;
        paintSwatch(g, this.originalColor, ax + 2, ay, swatchWidth, swatchHeight);
        paintSwatch(
                g,
                this.color,
                ax
                        + this.layout.width
                        - 6
                        - swatchWidth,
                ay, swatchWidth, swatchHeight);
        ay += swatchHeight + this.lineHeight;
        this.splitChannels();
        int sliderWidth = this.layout.width - 8
                - this.charWidth;
        int sliderHeight = this.lineHeight - 2;
        // The calls nest so that each slider starts at the y returned by the one above: red first,
        // then green, then blue.
        ay = this.drawSlider(
                g,
                2,
                ax,
                this.drawSlider(
                        g,
                        1,
                        ax,
                        this.drawSlider(
                                g,
                                0,
                                ax, ay,
                                sliderWidth, sliderHeight),
                        sliderWidth, sliderHeight),
                sliderWidth, sliderHeight);
        String hex = Util.toHex(this.color);
        // Centres a row six digit-cells wide.
        ax = this.layout.x + ((this.layout.width - 6 * this.charWidth) >> 1);

        for (int copy = 0; copy < hex.length(); ++copy) {
            int spcol;
            // Digits 0–1 are drawn in red, 2–3 in green and 4–5 in blue, matching the bytes they
            // belong to.
            if (copy >= 2) {
                if (copy >= 4) {
                    spcol = 255;
                } else {
                    spcol = 0xFF00;
                }
            } else {
                spcol = 16711680;
            }

            g.setColor(spcol);
            Util.drawString(g, 0, hex.substring(copy, copy + 1), ax
                    + copy * this.charWidth, ay + 4, 20, false);
            // The selected digit gets one bar above it and one below.
            if (copy == this.selectedDigit) {
                g.setColor(spcol);
                g.fillRect(ax + copy * this.charWidth, ay + 1, this.charWidth - 2, 2);
                g.fillRect(ax + copy * this.charWidth,
                        ay + this.lineHeight + (this.lineHeight >> 1),
                        this.charWidth - 2, 2);
            }
        }


    }

    /**
     * Draws a framed swatch of colour c with its hex value centred on it in a contrasting colour,
     * using anchor 17 (top, horizontal centre).
     */
    private static void paintSwatch(Graphics g, int c, int x, int y, int w, int h) {
        g.setColor(Util.colors[47]);
        g.fillRect(x, y, w, h);
        g.setColor(Util.colors[48]);
        g.fillRect(x + 1, y + 1, w - 2, h - 2);
        g.setColor(c);
        g.fillRect(x + 3, y + 3, w - 6, h - 6);
        g.setColor(Util.contrastColor(c));
        String label = Util.toHex(c);
        int labelW = Util.stringWidth(0, label, false);
        // The centre x is x + |w − labelW|/2 + labelW/2, which equals x + w/2 when the label is
        // narrower than the swatch.
        Util.drawString(g, 0, label, x + (Util.abs(w - labelW) >> 1)
                + (labelW >> 1), y + ((h >> 1) - (Util.fontHeight(0, false) >> 1)), 17, false);

    }

    /**
     * Draws one channel slider: its letter, a fill of level/255·(width−1) pixels and a framed
     * track with a shadow. It stores the track bounds and returns the y for the next slider, one
     * and a half lines lower.
     */
    private int drawSlider(Graphics g, int channel, int x, int y, int width, int height) {
        // Shifting 0xFF0000 right by 0, 8 or 16 bits gives pure red, green or blue for channels 0,
        // 1 and 2.
        g.setColor(16711680 >> (channel << 3));
        Util.drawString(g, 0, "RGB".substring(channel, channel + 1), x, y, 20, false);
        g.fillRect(x + this.charWidth + 1, y, this.channels[channel] / 255 * (width - 1) / 100, height);
        g.setColor(Util.colors[47]);
        g.drawRect(x + this.charWidth, y, width, height);
        g.setColor(Util.colors[48]);
        g.drawLine(x + this.charWidth + 1, y + height + 1, x + this.charWidth + width + 1, y + height + 1);
        g.drawLine(x + this.charWidth + width + 1, y + height + 1, x + this.charWidth + width + 1, y + 1);
        this.sliderBounds[channel] = new int[] { x + this.charWidth, y, width, height };
        return y + this.lineHeight + (this.lineHeight >> 1);

    }

    /**
     * Only the video Form registers this listener, and its back command stops the video the same
     * way the -6 key does.
     */
    public final void commandAction(Command command, Displayable displayable) {
        if (this.fVideo) {
            this.KeyPressed(-6);
        }

    }

    /**
     * Tries decoders in turn and keeps the first image it gets: the file stream, the file bytes
     * (skipped in compatibility mode), Util.decodeRaw, a path-based createImage, and last
     * FrameDecoder at growing downscale levels. Each step's failure is swallowed, and null is
     * returned when all fail.
     */
    public static Image decodeImage(FileAccess file) {
        Image image = null;
        InputStream inputStream = null;
        Connection wcon = null;

        //try loading with file connection
        try {
            wcon = file.openConnection(Util.concat("file:///", file.getPath()), 1);
            image = Image.createImage(inputStream = file.openInputStream(wcon));
        } catch (Throwable e) {
        }
        // The stream is closed before the byte read, but the connection stays open so readBytes
        // can use it.
        Util.close(inputStream);
        byte[] data = null;
        if (image == null && !MediaState.compatMode) {
            try {
                image = Util.createImage(data = file.readBytes(wcon), 0, data.length);
            } catch (Throwable e) {
            }
        }
        Util.close(wcon);

        if (image == null) {
            try {
                image = Util.decodeRaw(data, data.length);
            } catch (Throwable e) {
            }
        }

        if (image == null) {
            try {
                image = Image.createImage(Util.concat("file:///", file.getPath()));
            } catch (Throwable e) {
            }
        }

        // decode at growing downscale steps while the image is wider than the screen
        if (image == null && data != null) {
            try {
                int scale = 0;
                int fullWidth;
                do {
                    FrameDecoder decoder;
                    // A decode with true asks only for the size, and the width is in the top 16
                    // bits. Example: width 2000 and screen width 240 give attempts at scales 0 to
                    // 3 (2000, 1000, 500, 250); after scale 3, 2000 >> 4 = 125 fits and the loop
                    // stops.
                    fullWidth = (decoder = new FrameDecoder()).decode(data, 0, data.length, 0, true) >> 16;
                    try {
                        decoder.decode(data, 0, data.length, scale, false);
                        image = Util.createRgbImage(decoder.pixels, decoder.width, decoder.height, false);
                    } catch (Throwable e) {
                    }
                    scale++;
                } while (image == null && fullWidth >> scale > Browser.instance.getWidth());
                return image;
            } catch (Throwable e) {
            }
        }
        return image;

    }
}
