package com.fenlerel.msdict;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.util.Log;

import org.xiph.speex.SpeexDecoder;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import lib.io.stream.util.StreamUtils;

/**
 * Plays a pronunciation: Ogg Speex audio, decoded with jspeex to 16-bit PCM and played once
 * through an AudioTrack on a thread of its own.
 */
public class SpeexUtils {
	/** Reads the stream, closes it and plays it. */
	public static void createAudioTrack(InputStream in) {
		final byte[] data;
		try {
			data = StreamUtils.readBytes(in);
			in.close();
		} catch (IOException e) {
			Log.w("SpeexUtils", e);
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					play(data);
				} catch (Exception e) {
					Log.w("SpeexUtils", e);
				}
			}
		}).start();
	}

	private static void play(byte[] ogg) throws IOException, InterruptedException {
		SpeexDecoder decoder = new SpeexDecoder();
		ByteArrayOutputStream pcm = new ByteArrayOutputStream(), packet = new ByteArrayOutputStream();
		byte[] frame = new byte[2 * 2 * 640];
		int packets = 0, frames = 1, rate = 0, channels = 1;
		// Ogg pages: a 27-byte header ending in the segment count, the segment sizes, the segments;
		// a packet ends with a segment shorter than 255 bytes
		for (int pos = 0; pos + 27 <= ogg.length && ogg[pos] == 'O' && ogg[pos + 1] == 'g'; ) {
			int segments = ogg[pos + 26] & 0xff, body = pos + 27 + segments;
			for (int i = 0; i < segments; i++) {
				int size = ogg[pos + 27 + i] & 0xff;
				packet.write(ogg, body, size);
				body += size;
				if (size == 255)
					continue;
				byte[] p = packet.toByteArray();
				packet.reset();
				if (packets == 0) {
					// the Speex header: rate, mode, channels and frames per packet
					rate = intAt(p, 36);
					channels = intAt(p, 48);
					frames = Math.max(1, intAt(p, 64));
					decoder.init(intAt(p, 40), rate, channels, true);
				} else if (packets > 1) {
					// the second packet holds comments
					decoder.processData(p, 0, p.length);
					for (int f = 0; f < frames; f++) {
						if (f > 0)
							decoder.processData(false);
						pcm.write(frame, 0, decoder.getProcessedData(frame, 0));
					}
				}
				packets++;
			}
			pos = body;
		}
		byte[] samples = pcm.toByteArray();
		AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, rate,
				channels == 2 ? AudioFormat.CHANNEL_OUT_STEREO : AudioFormat.CHANNEL_OUT_MONO,
				AudioFormat.ENCODING_PCM_16BIT, samples.length, AudioTrack.MODE_STATIC);
		track.write(samples, 0, samples.length);
		track.play();
		Thread.sleep(samples.length * 1000L / (2 * channels * rate));
		track.release();
	}

	private static int intAt(byte[] b, int at) {
		return (b[at] & 0xff) | (b[at + 1] & 0xff) << 8 | (b[at + 2] & 0xff) << 16 | (b[at + 3] & 0xff) << 24;
	}
}
