/*
 * Captures mono 16-bit microphone audio and buffers it for a caller that drains it in batches.
 * start opens a voice-communication recorder, enables whichever echo, noise and gain effects the
 * device offers, and starts a thread running loop; poll takes everything buffered since the last
 * poll; stop tears it all down. All state is static, so there is one capture at a time, and s_info
 * holds a short status string for info().
 */
package com.zaldenex.jxsjorigin;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.media.audiofx.AcousticEchoCanceler;
import android.media.audiofx.AutomaticGainControl;
import android.media.audiofx.NoiseSuppressor;
import android.util.Log;

public class KtoMic {
	private static final String TAG = "KtoMic";
	private static final Object LOCK = new Object();
	private static AudioRecord s_rec;
	private static Thread s_thread;
	private static volatile boolean s_run;
	/**
	 * Holds 32000 samples; once full, new samples overwrite the oldest, so a caller that polls too
	 * slowly loses the oldest audio.
	 */
	private static final short[] s_ring = new short[16000 * 2];
	/**
	 * s_w is the next write index and s_n the count of unread samples, both guarded by LOCK.
	 */
	private static int s_w, s_n;
	private static volatile String s_info = "";
	private static AcousticEchoCanceler s_aec;
	private static NoiseSuppressor s_ns;
	private static AutomaticGainControl s_agc;

	public static boolean start(int sr) {
		// Stopping first means a second start replaces the running capture instead of leaving it
		// running.
		stop();
		AudioRecord r = null;
		try {
			int minBuf = AudioRecord.getMinBufferSize(sr, AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT);
			if (minBuf <= 0) {
				s_info = "minbuf " + minBuf;
				return false;
			}
			// The buffer size is in bytes: sr/5 samples is 200 ms, times 2 bytes each, e.g. 6400
			// at 16000 Hz, unless the platform minimum is larger.
			r = new AudioRecord(MediaRecorder.AudioSource.VOICE_COMMUNICATION, sr,
					AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
					Math.max(minBuf, sr / 5 * 2));
			if (r.getState() != AudioRecord.STATE_INITIALIZED) {
				r.release();
				s_info = "not initialized";
				return false;
			}
			// Each effect is tried separately, so a missing or failing effect leaves the others
			// and the recording intact; sb records which ones were enabled.
			int sess = r.getAudioSessionId();
			StringBuilder sb = new StringBuilder("vc");
			try {
				if (AcousticEchoCanceler.isAvailable()) {
					s_aec = AcousticEchoCanceler.create(sess);
					if (s_aec != null) {
						s_aec.setEnabled(true);
						sb.append(" aec");
					}
				}
			} catch (Throwable e) {
				sb.append(" aec-err");
			}
			try {
				if (NoiseSuppressor.isAvailable()) {
					s_ns = NoiseSuppressor.create(sess);
					if (s_ns != null) {
						s_ns.setEnabled(true);
						sb.append(" ns");
					}
				}
			} catch (Throwable e) {
				sb.append(" ns-err");
			}
			try {
				if (AutomaticGainControl.isAvailable()) {
					s_agc = AutomaticGainControl.create(sess);
					if (s_agc != null) {
						s_agc.setEnabled(true);
						sb.append(" agc");
					}
				}
			} catch (Throwable e) {
				sb.append(" agc-err");
			}
			r.startRecording();
			if (r.getRecordingState() != AudioRecord.RECORDSTATE_RECORDING) {
				r.release();
				releaseFx();
				s_info = "not recording";
				return false;
			}
			final AudioRecord rec = r;
			synchronized (LOCK) {
				s_rec = r;
				s_w = 0;
				s_n = 0;
				s_run = true;
			}
			s_thread = new Thread(new Runnable() {
				@Override
				public void run() {
					loop(rec);
				}
			}, TAG);
			s_info = sb.toString();
			s_thread.start();
			return true;
		} catch (Throwable e) {
			Log.e(TAG, "start", e);
			s_info = "err " + e;
			try {
				if (r != null) r.release();
			} catch (Throwable ig) {
			}
			releaseFx();
			return false;
		}
	}

	// Copies recorded samples into the ring buffer until stopped or replaced by another recorder.
	private static void loop(AudioRecord r) {
		short[] buf = new short[640];
		while (s_run) {
			int n;
			try {
				n = r.read(buf, 0, buf.length);
			} catch (Throwable e) {
				s_info = s_info + " read-err";
				break;
			}
			if (n < 0) {
				s_info = s_info + " read " + n;
				break;
			}
			synchronized (LOCK) {
				// A thread left over from an earlier start sees a different recorder here and
				// exits without writing.
				if (r != s_rec) break;
				for (int i = 0; i < n; i++) {
					s_ring[s_w] = buf[i];
					s_w = (s_w + 1) % s_ring.length;
				}
				s_n = Math.min(s_ring.length, s_n + n);
			}
		}
	}

	public static short[] poll() {
		synchronized (LOCK) {
			short[] o = new short[s_n];
			// Index of the oldest unread sample. Example: s_w=100, s_n=300 gives 31800, so indices
			// 31800..31999 then 0..99 are copied.
			int r = (s_w - s_n + s_ring.length) % s_ring.length;
			for (int i = 0; i < s_n; i++) o[i] = s_ring[(r + i) % s_ring.length];
			s_n = 0;
			return o;
		}
	}

	public static void stop() {
		AudioRecord rec;
		Thread th;
		synchronized (LOCK) {
			rec = s_rec;
			s_rec = null;
			s_run = false;
			th = s_thread;
			s_thread = null;
			s_n = 0;
		}
		// Stopping the recorder before joining lets a blocked read return; release waits until
		// after the join so the thread is not reading a released recorder.
		if (rec != null) try {
			rec.stop();
		} catch (Throwable ig) {
		}
		if (th != null) try {
			th.join(500);
		} catch (Throwable ig) {
		}
		if (rec != null) try {
			rec.release();
		} catch (Throwable ig) {
		}
		releaseFx();
	}

	private static void releaseFx() {
		try {
			if (s_aec != null) s_aec.release();
		} catch (Throwable ig) {
		}
		try {
			if (s_ns != null) s_ns.release();
		} catch (Throwable ig) {
		}
		try {
			if (s_agc != null) s_agc.release();
		} catch (Throwable ig) {
		}
		s_aec = null;
		s_ns = null;
		s_agc = null;
	}

	public static String info() {
		return s_info;
	}
}
