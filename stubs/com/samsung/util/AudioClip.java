/*
 * Stand-in for the Samsung phone sound API (com.samsung.util.AudioClip), which no registry
 * serves. It holds only what SoundPlayer calls: the clip's data is read from the resource, and
 * play and stop only keep whether the clip is playing. There is no audio output.
 */
package com.samsung.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AudioClip {

	/** The clip's sound data, as read from the resource. */
	private final byte[] data;

	/** Whether the clip is playing. */
	private boolean playing;

	/** Reads the clip at the given resource path; a missing resource throws IOException. */
	public AudioClip(int type, String path) throws IOException {
		InputStream in = AudioClip.class.getResourceAsStream(path);
		if (in == null) {
			throw new IOException("no sound resource " + path);
		}
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[512];
			for (int n; (n = in.read(buffer)) > 0;) {
				out.write(buffer, 0, n);
			}
			data = out.toByteArray();
		} finally {
			in.close();
		}
	}

	public void play(int loop, int volume) {
		playing = true;
	}

	public void stop() {
		playing = false;
	}
}
