package unnamed;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one music track at a time from the MIDI files at the root of the resources, and short
 * tones for sound effects. A volume of 0 plays nothing. Players are guarded everywhere, since a
 * phone or an emulator may have no sound device.
 */
public final class SoundManager {
	private static SoundManager instance;
	public String currentBgm;
	private Player player;
	private int volume = 66;

	private SoundManager() {
	}

	public static SoundManager getInstance() {
		if (instance == null) instance = new SoundManager();
		return instance;
	}

	/**
	 * Starts the named track, such as "0.mid"; loops -1 repeats it without end.
	 */
	public final void play(String name, int loops) {
		stop();
		currentBgm = name;
		if (volume == 0) return;
		try {
			InputStream in = GameUtils.class.getResourceAsStream("/" + name);
			player = Manager.createPlayer(in, "audio/midi");
			player.realize();
			player.prefetch();
			player.setLoopCount(loops);
			VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
			if (control != null) control.setLevel(volume);
			player.start();
		} catch (Throwable e) {
			player = null;
		}
	}

	public final void stop() {
		currentBgm = null;
		if (player != null) {
			try {
				player.close();
			} catch (Throwable e) {
			}
			player = null;
		}
	}

	public final void pause() {
		if (player != null) {
			try {
				player.stop();
			} catch (Throwable e) {
			}
		}
	}

	/**
	 * A short tone whose pitch follows the effect id.
	 */
	public final void playEffect(int id) {
		if (volume == 0) return;
		try {
			Manager.playTone(60 + id, 150, volume);
		} catch (Throwable e) {
		}
	}

	/**
	 * Level 0..100 for the tracks started from now on; 0 keeps them from playing.
	 */
	public final void setVolume(int level) {
		volume = level;
	}
}
