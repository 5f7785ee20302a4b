/*
 * Plays short sounds and one background track through MediaPlayer instances cached in a map keyed
 * by the resource id as a decimal string, for example id 42 under "42". A single shared instance
 * holds the context and AudioManager, so setActivityContext must run before any play, mute or
 * unmute call. Effects can be made fresh per call or reused. playMusic tracks the current track in
 * musicId, and stopMusic pauses or releases it.
 */
package com.cyvetro.digiloom.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Map;

public class SimpleAudioPlayer {
	
	private int musicId;
	private Context activityContext;
	private AudioManager audioManager;
	private boolean isEnablePlaySound;
	/**
	 * Effect players and the music player use the same key format, so a resource played both ways
	 * shares one entry.
	 */
	private Hashtable<String, MediaPlayer> audioMap = new Hashtable<String, MediaPlayer>();

	private static SimpleAudioPlayer instance = null;
	
	protected SimpleAudioPlayer() {
		this.audioManager = null;
		this.isEnablePlaySound = true;
	}
	
	public static SimpleAudioPlayer getInstance() {
		if (instance == null) {
			instance = new SimpleAudioPlayer();
		}
		return instance;
	}
	
	public void mute(){
		// Mutes the music stream and also switches the ringer to silent. unmute sets the ringer to
		// normal whatever it was before.
		AudioManager audiMgr = (AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE);
		audiMgr.setStreamMute(AudioManager.STREAM_MUSIC, true);
        audiMgr.setRingerMode(AudioManager.RINGER_MODE_SILENT);
	}
	
	public void unmute(){
		AudioManager audiMgr = (AudioManager) activityContext.getSystemService(Context.AUDIO_SERVICE);
		audiMgr.setStreamMute(AudioManager.STREAM_MUSIC, false);
        audiMgr.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
	}

	public void setActivityContext(Context tempContext){
		this.activityContext = tempContext;
		this.audioManager = (AudioManager)activityContext.getSystemService(Context.AUDIO_SERVICE);
	}

	public void clearCache(){
		// Stops and releases each cached player, then empties the map, so the next play calls
		// create new players.
		Iterator it = audioMap.entrySet().iterator();
		while(it.hasNext()){
			Map.Entry pairs = (Map.Entry)it.next();
			MediaPlayer mp = (MediaPlayer) pairs.getValue();
			mp.stop();
			mp.release();
		}
		audioMap.clear();
	}
	
	public void removeFromCache(int resId){
		MediaPlayer mp = audioMap.get(""+resId);
		if(mp != null){
			mp.stop();
			mp.release();
			audioMap.remove(""+resId);
		}
	}

	public void playAudio(int resId) {
		if(!isEnablePlaySound){
			return;
		}
		playAudio(resId, true);
	}
	
	/**
	 * With createNew a fresh player is made per call, so plays of one sound can overlap, and only
	 * the newest is kept in the map. Without it the cached player is reused and rewound, so a
	 * repeat restarts the same sound.
	 */
	public void playAudio(final int resId, boolean createNew) {
		if(!isEnablePlaySound){
			return;
		}
		
		MediaPlayer mp = null;
		if(createNew){
			mp = MediaPlayer.create(activityContext, resId);
			if(mp != null){
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
					@Override
					public void onCompletion(MediaPlayer mp) {
						mp.release();
						// A newer player for the same id keeps its entry.
						if(audioMap.get(""+resId) == mp){
							audioMap.remove(""+resId);
						}
					}});
				// A replaced player that is not playing, or loops, is released here; one still playing
				// plays on and releases itself when it ends.
				MediaPlayer oldMp = audioMap.put(""+resId, mp);
				if(oldMp != null && oldMp.isPlaying() && !oldMp.isLooping()){
					oldMp.setOnCompletionListener(new MediaPlayer.OnCompletionListener(){
						@Override
						public void onCompletion(MediaPlayer done) {
							done.release();
						}});
				} else if(oldMp != null){
					oldMp.release();
				}
			}
		} 
		else {
			mp = audioMap.get(""+resId);
			if(mp == null){
				mp = MediaPlayer.create(activityContext, resId);
				mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
				audioMap.put(""+resId, mp);
			}
			mp.seekTo(0);
		}
		
		// The stream's current volume index is passed unchanged as both channel volumes.
		int volumeLevel = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		if(mp != null){
			mp.setVolume(volumeLevel, volumeLevel);
			mp.start();
		}
	}
	
	public void playMusic(int bGM, boolean isLoop) {
		// Switching to a different id releases the previous track. The same id reuses its cached
		// player, so a track paused by stopMusic(false) resumes where it stopped.
		if(musicId != bGM){
			stopMusic(true);
			musicId = bGM;
		}
		MediaPlayer mp = audioMap.get("" + musicId);
		if(mp == null){
			mp = MediaPlayer.create(activityContext, musicId);
			mp.setAudioStreamType(AudioManager.STREAM_MUSIC);
			// Looping is set only when the player is created, so a later call with another isLoop
			// value does not change a cached track.
			mp.setLooping(isLoop);
			audioMap.put("" + musicId, mp);
		}
		int volumeLevel =  audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		mp.setVolume(volumeLevel, volumeLevel);
		mp.start();
	}
	
	public void stopMusic(boolean isRelease){
		MediaPlayer mp = audioMap.get("" + musicId);
		if(mp != null){
			mp.pause();
			if(isRelease){
				mp.release();
				audioMap.remove("" + musicId);
			}
		}
	}
	
	public void stopAudio(int resId){
		MediaPlayer mp = audioMap.get("" + resId);
		if(mp != null){
			mp.stop();
			// A stopped player cannot start again, so it is released and the next play creates one.
			mp.release();
			audioMap.remove("" + resId);
		}
	}

	public void stopAll(){
		// Copying the values first makes the loop run over a snapshot before the map is cleared.
		ArrayList<MediaPlayer> list = new ArrayList<MediaPlayer>(audioMap.values());
		for(MediaPlayer mp : list){
			mp.stop();
			mp.release();
		}
		// Stopped players cannot start again, so the next play creates new ones.
		audioMap.clear();
	}
	
	public boolean isEnablePlaySound() {
		return isEnablePlaySound;
	}
	/**
	 * Gates only playAudio; playMusic plays regardless of this flag.
	 */
	public void setEnablePlaySound(boolean isEnablePlaySound) {
		this.isEnablePlaySound = isEnablePlaySound;
	}
	
}
