/*
 * Shows a splash screen with background music and then hands control to the MIDlet. The
 * constructor starts a thread whose first run plays the looping MP3, sets gifPhase, starts a
 * second thread on the same object, and closes the music after mp3Time ms. The second run shows
 * this canvas, plays the GIF, waits gifTime ms, and calls initclone and then STARTAPP on
 * MIDhack.m. hideNotify frees the GIF resources only once the splash wait is over.
 */
package teldetec.microedition.lcdui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public class GifPlayer extends Canvas implements Runnable {
	private final int backgroundColor;
	private final long gifTime;
	private final long mp3Time;
	private final int volume;

	/**
	 * Set after the splash wait; until then, hideNotify keeps the GIF resources.
	 */
	private boolean gifDone;
	/**
	 * Chooses which of the two jobs run performs; it is set to true before the second thread
	 * starts.
	 */
	private boolean gifPhase = false;
	private Image gifImage;
	private Player player;

	public GifPlayer(final int gifTime, final int backgroundColor, final int mp3Time, final int volume) {
		super.setFullScreenMode(true);
		this.mp3Time = mp3Time;
		this.gifTime = gifTime;
		this.backgroundColor = backgroundColor;
		this.volume = volume;
		gifDone = false;
		new Thread(this).start();
	}

	protected void paint(Graphics g) {
		g.setColor(backgroundColor);
		g.fillRect(0, 0, super.getWidth(), super.getHeight());
		if (gifImage != null)
			g.drawImage(gifImage, ((super.getWidth() - gifImage.getWidth()) >> 1),
					((super.getHeight() - gifImage.getHeight()) >> 1), Graphics.TOP | Graphics.LEFT);
	}

	public void run() {
		if (gifPhase) {
			MIDhack.d.setCurrent(this);
			try {
				// Tries the animated GIF through the media API first; if anything fails, it falls
				// back to a static Image that paint centres.
				player = Manager.createPlayer(getClass().getResourceAsStream("/DEVOICY/dv/dv/dv/dv_software.gif"),
						"image/gif");
				player.realize();
				player.setLoopCount(-1);
				final VideoControl vc = (VideoControl) player.getControl("VideoControl");
				vc.initDisplayMode(VideoControl.USE_DIRECT_VIDEO, this);
				repaint();
				player.start();
				// The display size is read only after start, and then the video is centred in the
				// same way as the fallback image.
				vc.setDisplayLocation(((super.getWidth() - vc.getDisplayWidth()) >> 1),
						((super.getHeight() - vc.getDisplayHeight()) >> 1));
				vc.setVisible(true);
			} catch (final Throwable tt) {
				try {
					gifImage = Image.createImage("/DEVOICY/dv/dv/dv/dv_software.gif");
					repaint();
				} catch (final Throwable t) {
				}
			}
			try {
				Thread.sleep(gifTime);
			} catch (final Throwable t) {
			}
			gifDone = true;
			try {
				MIDhack.m.initclone();
				MIDhack.m.STARTAPP();
			} catch (final Throwable t) {
			}
			return;
		}
		Player music = null;
		try {
			music = Manager.createPlayer(getClass().getResourceAsStream("/DEVOICY/dv/dv/dv/dv_software.mp3"), "audio/mpeg");
			music.realize();
			music.setLoopCount(-1);
			final VolumeControl vc = (VolumeControl) music.getControl("VolumeControl");
			// The volume control is optional, so a player without it still plays at its default
			// level.
			if (vc != null)
				vc.setLevel(volume);
			music.start();
		} catch (final Throwable t) {
		}
		gifPhase = true;
		new Thread(this).start();
		try {
			// The music keeps playing, alongside the GIF phase, until this wait ends.
			Thread.sleep(mp3Time);
		} catch (final Throwable t) {
		}
		try {
			if (music != null)
				music.close();
		} catch (final Throwable t) {
		}
	}

	protected void hideNotify() {
		if (gifDone) {
			gifImage = null;
			try {
				if (player != null) {
					player.close();
					player = null;
				}
			} catch (final Throwable t) {
			}
			System.gc();
		}
	}
}
