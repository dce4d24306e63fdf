/*
 * Loads every sound clip from a bundled resource into WAV players, also storing the clip count in
 * GameCanvas.soundCount; call loadSounds before reading sounds, and after an error the array may
 * be missing or partly null.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class SoundBank {
	public static Player[] sounds;
	// Reads "/s.p": a count byte, then each WAV clip as a short length followed by its bytes.
	public static void loadSounds() {
		try {
			String path = "/s.p";
			DataInputStream stream;
			GameCanvas.soundCount = (stream = new DataInputStream(path.getClass().getResourceAsStream(path))).readByte();
			sounds = new Player[GameCanvas.soundCount];
			for (int index = 0; index < GameCanvas.soundCount; index++) {
				short length;
				byte[] data = new byte[length = stream.readShort()];
				// readFully waits for all length bytes, throwing EOFException if the resource ends
				// early.
				stream.readFully(data, 0, length);
				ByteArrayInputStream soundStream = new ByteArrayInputStream(data);
				sounds[index] = Manager.createPlayer(soundStream, "audio/x-wav");
			}
			stream.close();
			return;
		}catch(Exception e) {
			e.printStackTrace();
		}
	}
}
