package com.draronia.android.service;

import android.util.Log;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedList;
import java.util.List;

public class ZiptSDPMangler {
	private String TAG = getClass().getName();

	/**
	 * Sets or inserts a "b=AS:" line after the "c=" line of the video media section.
	 * Returns the SDP unchanged if there is no video section or no "c=" line in it.
	 */
	public String setVideoBitrate(String sdp, String bitrate) {
	    // Accepts CRLF or bare LF line ends; join() always writes CRLF.
	    final String ls = "\\r?\\n";
	    List<String> lines = new LinkedList<String>(Arrays.asList(sdp.split(ls)));
	    int mLineIndex = -1;
	    int bLineIndex = -1;
	    int cLineIndex = -1;
	    for(int i=0; i<lines.size(); i++) {
	    	String line = lines.get(i);
	    	if(line.startsWith("m=video")) {
	    		mLineIndex = i;
	    		continue;
	    	}
	    	// A b= line counts only after the video section's c= line, so session-level b= lines
	    	// are left alone.
	    	if(line.startsWith("b=") && mLineIndex > -1 && cLineIndex > -1) {
	    		bLineIndex = i;
	    		break;
	    	}
	    	if(line.startsWith("c=") && mLineIndex > -1 && cLineIndex == -1) {
	    		cLineIndex = i;
	    	}
	    }
	    if(mLineIndex == -1) {
	    	Log.d(TAG, "No m=video line, so can't set bitrate "+bitrate);
	    }
	    else if(cLineIndex == -1) {
	    	Log.d(TAG, "No c= line, so can't set bitrate "+bitrate);
	    }
	    else {
	    	String bString = "b=AS:" + bitrate;
	    	if(bLineIndex != -1) {
	    		lines.set(bLineIndex, bString);
	    	}
	    	else {
	    		// Inserted right after c=, e.g. c= at index 7 puts b=AS at index 8.
	    		lines.add(cLineIndex+1, bString);
	    	}
	    	sdp = join(lines.toArray(new String[]{}));
	    }
		return sdp;
	}
	
	/**
	 * Replaces the a=fmtp:111 line with low-bitrate settings and adds a=ptime:60 and a=rtcp-rsize.
	 * Expects an a=fmtp:111 line.
	 */
	public String setOpusLowBandwidth(String origSdp) {
		int fmtmapLineIndex = -1;
		final String lowBandwidthLine = "a=fmtp:111 cbr=1; maxaveragebitrate=6000; maxplaybackrate=8000; usedtx=1";
		List<String> lines = new LinkedList<String>(Arrays.asList(origSdp.split("\\r?\\n")));
		for(int i=0; i<lines.size(); i++ ) {
			String l = lines.get(i);
			if(l.startsWith("a=fmtp:111")) {
				fmtmapLineIndex = i;
			}
		}
		List<String> newLines = new ArrayList<String>(lines.size());
		newLines.addAll(lines);
		newLines.set(fmtmapLineIndex, lowBandwidthLine);
		newLines.add(fmtmapLineIndex+1, "a=rtcp-rsize");
		newLines.add(fmtmapLineIndex+1, "a=ptime:60");
		
		return join(newLines.toArray(new String[]{}));
	}
	
	 // Appends all the elements in a String array, each followed by "\r\n".
	  private String join(String[] lines) {
	    // E.g. {"v=0", "o=x"} gives "v=0\r\no=x\r\n", with a trailing CRLF.
	    String newSdp = "";
	    for(String l : lines) {
	    	newSdp += (l + "\r\n");
	    }
	    return newSdp;
	  }

	/**
	 * Every "sendrecv" becomes "inactive"; other directions such as sendonly stay as they are.
	 * replaceAll reads its first argument as a regex.
	 */
	public String getLocalHoldSDP(String origSDP) {
		return origSDP.replaceAll("sendrecv", "inactive");
	}
}
