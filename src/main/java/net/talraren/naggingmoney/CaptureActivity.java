/*
 * Handles each decoded QR text, either returning it to the caller or collecting it in batch mode.
 * For a single scan, the text goes back through setResult and the activity finishes. In batch
 * mode, each new distinct text is added to the static RESULTS list and the preview restarts for
 * the next code. Static flags set before launch control batch mode, vibration and the beep.
 * onResume prepares the beep player once, handleDecode plays it after handleResult, and onDestroy
 * releases it.
 */
package net.talraren.naggingmoney;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Vibrator;
import android.widget.Toast;

import com.google.zxing.Result;

import eclipse.Util;

import java.io.IOException;
import java.util.ArrayList;

public class CaptureActivity extends io.github.xudaojie.qrcodelib.CaptureActivity {
	//是否為批次掃描模式
	public static boolean BATCH_SCAN = false;
	//用來放批次掃描的結果
	public static ArrayList RESULTS = new ArrayList<String>();
	//用來放單次掃描的結果
	public static String RESULT_TEXT = "";
	//用來控制是否要震動
	public static boolean VIBRATE = false;
	//控制是否要播放掃描完成的beep音效
	public static boolean PLAY_SOUND = true;
	
	/**
	 * Vibration length in milliseconds.
	 */
	private static final long VIBRATE_DURATION = 200L;
	/**
	 * Applied to both the left and right channels.
	 */
	private static final float BEEP_VOLUME = 0.2F;
	/**
	 * Null when sound is off, before onResume, after a failed prepare, or after onDestroy.
	 */
	private MediaPlayer mediaPlayer;
	
	@Override
	protected void onResume() {
		super.onResume();

		//判斷是否要進入批次掃描模式
		if(BATCH_SCAN){
			//保持螢幕長亮
			Util.keepScreenOn(this,true);
		}

		//初始化beep音效
		initBeepSound();
	}
	
	@Override
	protected void onDestroy() {
		//釋放beep音效
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		super.onDestroy();
	}

	private void initBeepSound() {
		// The null check keeps each onResume from creating a second player.
		if ( PLAY_SOUND && mediaPlayer == null) {
			// Lets the volume keys adjust the music stream that the beep plays on.
			setVolumeControlStream(AudioManager.STREAM_MUSIC);
			mediaPlayer = new MediaPlayer();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setOnCompletionListener(beepListener);
			AssetFileDescriptor file = getResources().openRawResourceFd(R.raw.beep);

			try {
				mediaPlayer.setDataSource(file.getFileDescriptor(), file.getStartOffset(), file.getLength());
				file.close();
				mediaPlayer.setVolume(BEEP_VOLUME, BEEP_VOLUME);
				mediaPlayer.prepare();
			} catch (IOException e) {
				// Dropping the player on failure makes handleDecode skip playback instead of
				// starting an unprepared player.
				mediaPlayer = null;
			}
		}
	}

	@Override
	public void handleDecode(Result result, Bitmap barcode) {
		String resultString = result.getText();
		handleResult(resultString);

		//播放音效
		if (PLAY_SOUND && mediaPlayer != null) {
			mediaPlayer.start();
		}
		//震動
		if(VIBRATE){
			Vibrator vibrator = (Vibrator)getSystemService(VIBRATOR_SERVICE);
			vibrator.vibrate(VIBRATE_DURATION);
		}
	}

	@Override
	protected void handleResult(String resultString) {
		if (resultString.equals("")) {
			RESULT_TEXT = "";
		} else {
			RESULT_TEXT = resultString;
		}

		if(BATCH_SCAN){
			// indexOf compares with equals, so a text already collected is neither added again nor
			// toasted.
			if(RESULTS.indexOf(RESULT_TEXT) == -1){
				RESULTS.add(RESULT_TEXT);
				Toast.makeText(this, "掃描完成，請換下一張發票", Toast.LENGTH_SHORT).show();
			}

			RESULT_TEXT = "";
			//重新啟動相機
			restartPreview();
		}else{
			// In single mode the raw text is returned under the key "result" with RESULT_OK.
			Intent resultIntent = new Intent();
			Bundle bundle = new Bundle();
			bundle.putString("result", resultString);
			resultIntent.putExtras(bundle);
			setResult(RESULT_OK, resultIntent);
			finish();
		}
	}

	private final MediaPlayer.OnCompletionListener beepListener = new MediaPlayer.OnCompletionListener() {
		@Override
		public void onCompletion(MediaPlayer mediaPlayer) {
			// Rewinds after each beep so the next start plays from the beginning.
			mediaPlayer.seekTo(0);
		}
	};
}
