/*
 * Plays DTMF keypad tones on the DTMF audio stream by mapping one-character key strings to
 * ToneGenerator tone constants. One generator is created in the constructor and shared by every
 * method. Callers start tones per key press, call stop to end the current tone, and call dispose
 * once at the end, after which the instance must not be used.
 */
package com.draronia.android.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

public class DtmfPlayer {
	/**
	 * Created once with a fixed volume; every play, stop and release call goes through this one
	 * generator.
	 */
	ToneGenerator toneGenerator;
	
	public DtmfPlayer(boolean minVolume){
		// Volume is 30 or 70 on the ToneGenerator 0 to 100 scale.
		toneGenerator = new ToneGenerator(AudioManager.STREAM_DTMF, minVolume ? 30 : 70);
	}

	public void startShort(String tk){
		// Plays the key's tone for a fixed 300 ms.
		start(tk, 300);
	}
	
	/**
	 * Accepts "0" to "9", "A" to "D", "#" (TONE_DTMF_P) and "*" (TONE_DTMF_S), with duration in
	 * ms; e.g. start("#", 300) plays the pound tone for 300 ms. Any other string, including null,
	 * lowercase "a" or "10", plays nothing, as equals on a literal is null-safe.
	 */
	public void start(String tk, int duration){
		if("0".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_0,duration);	
		}
		else if("1".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1,duration);
		}
		else if("2".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_2,duration);
		}
		else if("3".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_3,duration);
		}
		else if("4".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_4,duration);
		}
		else if("5".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_5,duration);
		}
		else if("6".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_6,duration);
		}
		else if("7".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_7,duration);
		}
		else if("8".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_8,duration);
		}
		else if("9".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_9,duration);
		}
		else if("A".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_A,duration);
		}
		else if("B".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_B,duration);
		}
		else if("C".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_C,duration);
		}
		else if("D".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_D,duration);
		}
		else if("#".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_P,duration);
		}
		else if("*".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_S,duration);
		}
	}	
	
	/**
	 * Same key mapping without a duration, so the tone keeps sounding until stop or another
	 * startTone call.
	 */
	public void start(String tk) {
		if("0".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_0);
		}
		else if("1".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_1);
		}
		else if("2".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_2);
		}
		else if("3".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_3);
		}
		else if("4".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_4);
		}
		else if("5".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_5);
		}
		else if("6".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_6);
		}
		else if("7".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_7);
		}
		else if("8".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_8);
		}
		else if("9".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_9);
		}
		else if("A".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_A);
		}
		else if("B".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_B);
		}
		else if("C".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_C);
		}
		else if("D".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_D);
		}
		else if("#".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_P);
		}
		else if("*".equals(tk)){
			toneGenerator.startTone(ToneGenerator.TONE_DTMF_S);
		}
	}

	public void stop(){
		toneGenerator.stopTone();
	}
	
	/**
	 * Stops first, then releases the generator's native resources; no other method may be called
	 * afterwards.
	 */
	public void dispose(){
		stop();
		toneGenerator.release();
	}
}
