package com.zaldenex.jxsjorigin;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

/**
 * Stands in for the game's Unity script: it starts voice capture, polls the captured samples,
 * stops, and shows a refused start, as the script does on a device. Robolectric plays the
 * Android device; its emulated microphone hears a 440 Hz tone, delivered at 16 kHz pace.
 * Run it with {@code mvn -q test -Dtest=KtoMicExample}.
 */
@RunWith(RobolectricTestRunner.class)
public class KtoMicExample {
	private static final int RATE = 16000;

	@Test
	public void run() throws InterruptedException {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long t;

			@Override
			public int readInShortArray(short[] audioData, int offsetInShorts, int sizeInShorts, boolean isBlocking) {
				try {
					Thread.sleep(sizeInShorts * 1000L / RATE);
				} catch (InterruptedException e) {
					return 0;
				}
				for (int i = 0; i < sizeInShorts; i++, t++) {
					audioData[offsetInShorts + i] = (short) (8000 * Math.sin(2 * Math.PI * 440 * t / RATE));
				}
				return sizeInShorts;
			}
		});
		System.out.println("start(" + RATE + ") = " + KtoMic.start(RATE) + ", info: " + KtoMic.info());
		for (int i = 0; i < 5; i++) {
			Thread.sleep(200);
			short[] samples = KtoMic.poll();
			int peak = 0;
			for (short s : samples) peak = Math.max(peak, Math.abs(s));
			System.out.println("poll: " + samples.length + " samples, peak " + peak);
		}
		KtoMic.stop();
		System.out.println("stopped; poll: " + KtoMic.poll().length + " samples");
		System.out.println("start(0) = " + KtoMic.start(0) + ", info: " + KtoMic.info());
	}
}
