/*
 * A small stand-in for the video SDK's player, talking to the local stub server. It is the
 * platform MediaPlayer; setVideoPlayInfo points it at <stub.server>/video/<vid>.
 */
package com.bokecc.sdk.mobile.play;

import android.content.Context;
import android.media.MediaPlayer;

import java.io.IOException;

public class DWMediaPlayer extends MediaPlayer {

	/** userId, apiKey and context are taken for the caller's sake; the stub server needs only vid. */
	public void setVideoPlayInfo(String vid, String userId, String apiKey, Context context) throws IOException {
		setDataSource(System.getProperty("stub.server", "http://localhost:18765") + "/video/" + vid);
	}
}
