/*
 * Plays an audio resource at a volume read from saved preferences and rewinds it when playback
 * ends. The static factory calls the constructor, which creates the player, stores it in the
 * shared static field and starts it. Both listeners act on that static field, not on the player
 * passed to them, so each new create changes which player they control.
 */
package com.brivovia.android;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.preference.PreferenceManager;
import android.util.Log;

public class LoopMediaPlayer2 {
	 /**********************************/
    /* メンバ変数　　　　             */
   /**********************************/
    	public static MediaPlayer mCurrentPlayer;   //再生中MediaPlayer 
    	private Context mContext = null;
    	private int mResId = 0;
    	
        /**********************************/
       /* コンストラクタ                 */
      /**********************************/
    	private LoopMediaPlayer2(Context cotext, int resId) {
    		this.mContext = cotext;
    		this.mResId = resId;
    		
    		 mCurrentPlayer = MediaPlayer.create(this.mContext, this.mResId);

         	SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mContext);
      		// The saved slider value is read under the key "progress"; 50 is used when nothing is
      		// saved.
      		int progress = prefs.getInt("progress",50);

      		// Maps progress to a logarithmic volume: 0 gives 1 - log(100)/log(100) = 0, 50 gives
      		// about 1 - 3.912/4.605 ≈ 0.15, and 99 gives 1 - 0 = 1.
      		final float volume = (float) (1 - (Math.log(100 - progress) / Math.log(100)));
      		
         	mCurrentPlayer.setVolume(volume, volume); 
			mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){  
				public void onPrepared(MediaPlayer mp) { 
					mCurrentPlayer.start(); 
				} 
			}); 
			/*** リスナ設定 ***/ 
			mCurrentPlayer.setOnCompletionListener(onCompletionListener); 
			// MediaPlayer.create returns a player that is already prepared, so start can be called
			// right away.
			mCurrentPlayer.start();
    	}
    	
        /**********************************/
       /* 自分自身を生成し返すクラスメソッド    */
      /**********************************/
    	public static LoopMediaPlayer2 create(Context context, int resId) {
    		return new LoopMediaPlayer2(context, resId);
    	}
	/*********************************/ 
	/*** 再生終了リスナ　　　　　　　　　　***/ 
	/********************************/ 
		private MediaPlayer.OnCompletionListener onCompletionListener = new MediaPlayer.OnCompletionListener() {  
		    public void onCompletion(MediaPlayer arg0) {  
		    	Log.e("compl","compl");
			// Rewinds to the beginning and installs a new prepared listener; start is not called
			// directly in this method.
			mCurrentPlayer.seekTo(0);  
			mCurrentPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener(){  
		        public void onPrepared(MediaPlayer mp) { 
		            mCurrentPlayer.start();  
		        }  
		    });  
		}  
	}; 
}
