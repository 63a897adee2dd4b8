/*
 * Builds an Ogg Speex file of ten packets, each packet holding two encoded frames of a sine tone,
 * and hands it to SpeexUtils.createAudioTrack. A Robolectric AudioTrack listener then adds up the
 * PCM bytes written to the track. The test passes when playback starts within 5 s and the byte
 * total shows that both frames of every packet were decoded.
 */
package com.fenlerel.msdict;

import static org.junit.Assert.*;

import android.app.Application;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioTrack;
import org.xiph.speex.OggSpeexWriter;
import org.xiph.speex.SpeexEncoder;

import java.io.File;
import java.io.FileInputStream;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SpeexUtilsTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void decodesOggSpeexWithTwoFramesAPacketAndPlaysAllItsSamples() throws Exception {
		SpeexEncoder encoder = new SpeexEncoder();
		// Mode 0 with 8000 Hz mono must match the header the writer gives the file, or the decoder
		// would read the packets with the wrong settings.
		encoder.init(0, 8, 8000, 1);
		File file = tmp.newFile("tone.spx");
		// The 2 is frames per packet and must equal the inner loop's count, since each written
		// packet carries two encoded frames.
		OggSpeexWriter writer = new OggSpeexWriter(0, 8000, 1, 2, false);
		writer.open(file);
		writer.writeHeader("test");
		short[] pcm = new short[encoder.getFrameSize()];
		byte[] packet = new byte[1000];
		for (int p = 0; p < 10; p++) {
			for (int f = 0; f < 2; f++) {
				for (int i = 0; i < pcm.length; i++)
					pcm[i] = (short) (8000 * Math.sin(i * 0.3));
				encoder.processData(pcm, 0, pcm.length);
			}
			// getProcessedData returns the length of the bits gathered since the last call, so
			// here that is both frames of the packet.
			writer.writePacket(packet, 0, encoder.getProcessedData(packet, 0));
		}
		writer.close();

		// A one-element array, so the listener lambda can add to it.
		final int[] bytes = { 0 };
		final CountDownLatch played = new CountDownLatch(1);
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> {
			bytes[0] += data.length;
			played.countDown();
		});
		SpeexUtils.createAudioTrack(new FileInputStream(file));
		// If this await times out, no audio reached the track at all.
		assertTrue(played.await(5, TimeUnit.SECONDS));
		// Samples are 16-bit, so the total is 10 packets × 2 frames × frame size × 2 bytes.
		assertEquals(10 * 2 * pcm.length * 2, bytes[0]);
	}
}
