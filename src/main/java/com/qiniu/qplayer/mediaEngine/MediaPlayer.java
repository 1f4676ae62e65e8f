/*
 * Wraps a native playback engine behind a media-player style API: public calls become native open,
 * play, pause, stop, seek and parameter calls on the handle that init creates. The engine calls
 * back through the static videoDataFromNative, audioDataFromNative and postEventFromNative
 * methods, which receive a weak reference to the player. postEventFromNative turns engine events
 * into mState changes, updates on the shared static mStatLog, and listener callbacks posted to the
 * main looper. While a prepare is in progress, many commands are wrapped as PendingTask entries in
 * mTaskQueue; drainTasks replays them in order once the prepared event arrives, or reopens after a
 * failed open while retries remain. Decoded PCM is played through an AudioTrack owned by the inner
 * AudioOutput. setDataSource must come before prepareAsync, and after release the state-checked
 * calls only report error -2008.
 */
package com.qiniu.qplayer.mediaEngine;

import android.annotation.TargetApi;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Handler;
import android.os.Looper;
import android.os.PowerManager;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import com.pili.pldroid.player.AVOptions;
import com.pili.pldroid.player.PLMediaPlayer;
import com.pili.pldroid.player.PLOnAudioFrameListener;
import com.pili.pldroid.player.PLOnBufferingUpdateListener;
import com.pili.pldroid.player.PLOnCompletionListener;
import com.pili.pldroid.player.PLOnErrorListener;
import com.pili.pldroid.player.PLOnImageCapturedListener;
import com.pili.pldroid.player.PLOnInfoListener;
import com.pili.pldroid.player.PLOnPreparedListener;
import com.pili.pldroid.player.PLOnSeekCompleteListener;
import com.pili.pldroid.player.PLOnVideoFrameListener;
import com.pili.pldroid.player.PLOnVideoSizeChangedListener;
import com.pili.pldroid.player.PlayerState;
import com.pili.pldroid.player.common.Util;

import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Queue;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaPlayer {

	/**
	 * Engine handle returned by nativeInit and passed to every native call; onError(-2003)
	 * replaces it with a new one.
	 */
	private long mNativeHandle = 0;

	private boolean mFastOpen = false;
	private boolean mHwDecode = false;
	private boolean mLooping = false;

	/**
	 * Wall-clock ms at the latest prepareAsync or seekTo; first-frame info extras and the prepare
	 * delay are measured from it.
	 */
	private long mStartingTime = -1;
	private PlayerState mState = PlayerState.DESTROYED;
	private String mDataSource;
	private Context mAppContext;
	/**
	 * Set when a buffering-start event arrives, so the buffering-end info can report how long
	 * buffering lasted.
	 */
	private long mBufferingStartTime = -1;
	private boolean mLiveStreaming = false;
	/**
	 * Live mode only: set by pause, so the next start sends parameter 285212709 with 0 before
	 * playing; setDataSource and start clear it.
	 */
	private boolean mPausePending = false;
	/**
	 * Last volume times 100, or -1 if never set; onPrepared pushes it to the engine again after
	 * each prepare.
	 */
	private int mVolume = -1;
	/**
	 * accurate-seek option value, or -1 when absent; it is sent only from onPrepared.
	 */
	private int mSeekMode = -1;

	private PowerManager.WakeLock mWakeLock = null;

	/**
	 * Reopen attempts left for the current open; drainTasks(true) decrements it and onPrepared
	 * refills it from mRetryTotal.
	 */
	private int mConnRetry = 0;
	private int mRetryTotal = 0;
	private int mVideoWidth = 0;
	private int mVideoHeight = 0;
	private int mVideoRate = 0;
	private int mAudioRate = 0;
	private int mVideoFps = 0;
	private int mAudioFps = 0;
	/**
	 * Filled from the audio-format event: the width holds the sample rate and the height holds the
	 * channel count given to AudioOutput.open.
	 */
	private int mFrameWidth;
	private int mFrameHeight;
	/**
	 * 64 bits put together by event 285212771 from two 32-bit event arguments; it stays zero until
	 * that event arrives.
	 */
	private BigInteger mFlagBits = BigInteger.ZERO;

	/**
	 * The capture and render flags below are reset from the options on every setOptions call, and
	 * prepareAsync turns them into engine parameters after the open.
	 */
	private boolean mVideoCapture = false;
	private boolean mAudioCapture = false;
	private boolean mVideoRender = false;
	private boolean mAudioRender = false;
	/**
	 * Ensure the first-video and first-audio info events are sent only once per prepareAsync,
	 * which resets both flags.
	 */
	private boolean mFlagSentVideo = false;
	private boolean mFlagSentAudio = false;

	/**
	 * Cleared by seekTo and set again by the seek-complete event, onError(-4) or stop, so only one
	 * seek is pending at a time.
	 */
	private boolean mSeekable = true;
	/**
	 * Marks an open failure with the retryable code; drainTasks(true) reopens only while it is
	 * set.
	 */
	private boolean mRetryFlag = false;
	/**
	 * Network identity last seen by the connectivity receiver, compared against each broadcast's
	 * extra info.
	 */
	private String mNetworkID = null;
	private static com.pili.pldroid.player.a mStatLog;
	private JSONObject mMeta;
	private String mSoPath;
	private Surface mSurface;
	/**
	 * Passed to nativeInit as its last argument; the constructor always sets it to true through
	 * init.
	 */
	private boolean mNative = true;
	/**
	 * Kept so the -2003 recovery in onError can apply the same options to a new engine handle.
	 */
	private AVOptions mOptions;
	/**
	 * Header block built by setDataSource, kept so a recreated engine handle receives it again.
	 */
	private String mHttpHeaders;

	private PLOnPreparedListener mOnPreparedListener;
	private PLOnInfoListener mOnInfoListener;
	private PLOnCompletionListener mOnCompletionListener;
	private PLOnErrorListener mOnErrorListener;
	private PLOnBufferingUpdateListener mOnBufferingUpdateListener;
	private PLOnVideoSizeChangedListener mOnVideoSizeChangedListener;
	private PLOnSeekCompleteListener mOnSeekCompleteListener;
	private PLOnVideoFrameListener mOnVideoFrameListener;
	private PLOnAudioFrameListener mOnAudioFrameListener;
	private PLOnImageCapturedListener mOnImageCapturedListener;

	private AudioOutput mAudioOutput;
	/**
	 * Calls deferred while preparing, replayed first in, first out by drainTasks.
	 */
	private Queue<PendingTask> mTaskQueue;
	/**
	 * The task drainTasks is replaying; canQueue lets the one call with its name through once.
	 */
	private PendingTask mPendingTask;
	/**
	 * True while drainTasks is replaying, so new calls keep queueing even after the state has left
	 * PREPARING.
	 */
	private boolean mQueueingOn = false;

	/**
	 * Order matters: the mediacodec flag must be read before init because init passes it to
	 * nativeInit, and setOptions needs the native handle that init creates. Values 1 and 2 select
	 * hardware decoding; any other value leaves it off.
	 */
	public MediaPlayer(Context context, AVOptions opts) {
		if (opts != null && opts.containsKey("mediacodec")) {
			int flag = opts.getInteger("mediacodec");
			if (flag == 2 || flag == 1) {
				mHwDecode = true;
			}
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions Hardware Decode: " + mHwDecode);
		}

		init(context, true);

		setOptions(opts);

		// The receiver field is initialized before the constructor body runs, so it is non-null
		// here until release. It is registered on the context that release unregisters it from.
		if (mConnectionReceiver != null) {
			mAppContext.registerReceiver(mConnectionReceiver, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
		}

		// The queue exists only after setOptions; none of the calls made before this point queue
		// anything.
		mTaskQueue = new ArrayDeque<PendingTask>();
	}

	/**
	 * The first release does the teardown and later calls only report -2008, but only if
	 * nativeUninit returns 0, since that is what moves the state to DESTROYED. Listeners are
	 * cleared under the lock, so callbacks posted earlier that run afterwards find null and skip.
	 */
	public void release() {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "release + State: " + mState);

		synchronized (this) {
			if (mAppContext != null) {
				if (mConnectionReceiver != null) {
					mAppContext.unregisterReceiver(mConnectionReceiver);
					mConnectionReceiver = null;
					mAppContext = null;
				}
			}

			// A non-zero result leaves the state unchanged, so release can be attempted again.
			if (0 == nativeUninit(mNativeHandle)) {
				postInfo(this, 30009, 0);
				mState = PlayerState.DESTROYED;
			}

			if (mAudioOutput != null) {
				mAudioOutput.close();
				mAudioOutput = null;
			}
			// Dropping queued tasks and replay state prevents drainTasks from running any call on
			// the released handle.
			mTaskQueue.clear();
			mPendingTask = null;
			mQueueingOn = false;

			if (mOnPreparedListener != null) {
				mOnPreparedListener = null;
			}
			if (mOnInfoListener != null) {
				mOnInfoListener = null;
			}
			if (mOnCompletionListener != null) {
				mOnCompletionListener = null;
			}
			if (mOnErrorListener != null) {
				mOnErrorListener = null;
			}
			if (mOnBufferingUpdateListener != null) {
				mOnBufferingUpdateListener = null;
			}
			if (mOnVideoSizeChangedListener != null) {
				mOnVideoSizeChangedListener = null;
			}
			if (mOnSeekCompleteListener != null) {
				mOnSeekCompleteListener = null;
			}
			if (mOnVideoFrameListener != null) {
				mOnVideoFrameListener = null;
			}
			if (mOnAudioFrameListener != null) {
				mOnAudioFrameListener = null;
			}
			if (mOnImageCapturedListener != null) {
				mOnImageCapturedListener = null;
			}
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "release -");
	}

	/**
	 * Calls queued earlier are dropped first, even when the call fails or is itself queued. A
	 * replayed setDataSource therefore empties the queue and ends that drain loop. Headers are
	 * sent as one block, so {"A":"1","B":"2"} becomes "A: 1\r\nB: 2\r\n" in the map's iteration
	 * order. A null map leaves the previously stored header block in place.
	 */
	public void setDataSource(final String path, final Map<String, String> headers) {
		mTaskQueue.clear();
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("setDataSource")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					setDataSource(path, headers);
				}
			};
			mTaskQueue.add(new PendingTask(run, "setDataSource"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setDataSource *");
			return;

		}

		if (headers != null) {
			StringBuilder httpHeaders = new StringBuilder();
			for (Map.Entry<String, String> entry : headers.entrySet()) {
				httpHeaders.append(entry.getKey()).append(": ").append(entry.getValue()).append("\r\n");
			}
			mHttpHeaders = httpHeaders.toString();
			setStringParam(285213189, mHttpHeaders);
		}
		// A new source drops any pending live pause, so the next start does not send the resume
		// parameter.
		mPausePending = false;
		mDataSource = path;

		com.pili.pldroid.player.common.a.a("QPlayer", "setDataSource: " + mDataSource + " State: " + mState);
	}

	/**
	 * The surface is stored before it goes to the engine, so prepareAsync can hand it over again
	 * on every open.
	 */
	public void setSurface(Surface surface) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("setSurface")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					setSurface(surface);
				}
			};
			mTaskQueue.add(new PendingTask(run, "setSurface"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setSurface *");
			return;
		}

		com.pili.pldroid.player.common.a.a("QPlayer", "setSurface + State: " + mState);
		mSurface = surface;
		nativeSetView(mNativeHandle, surface);
		com.pili.pldroid.player.common.a.a("QPlayer", "setSurface -");
	}

	/**
	 * A null holder clears the surface both in the engine and in mSurface, so the next
	 * prepareAsync passes null.
	 */
	public void setDisplay(SurfaceHolder surfaceHolder) {
		if (surfaceHolder == null) {
			setSurface(null);
			mSurface = null;
		} else {
			mSurface = surfaceHolder.getSurface();
			setSurface(surfaceHolder.getSurface());
		}
	}

	/**
	 * Replaces any existing lock with one at the given level plus ON_AFTER_RELEASE. If the old
	 * lock was held it is released and the new one acquired, so the held state carries over.
	 * Because the lock is not reference counted, one release undoes any number of acquires.
	 */
	public void acquireWakeLock(Context context, int level) {
		boolean on = false;
		if (mWakeLock != null) {
			if (mWakeLock.isHeld()) {
				on = true;
				mWakeLock.release();
			}
			mWakeLock = null;
		}
		PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
		mWakeLock = pm.newWakeLock(level | PowerManager.ON_AFTER_RELEASE, PLMediaPlayer.class.getName());
		mWakeLock.setReferenceCounted(false);
		if (on) {
			mWakeLock.acquire();
		}
	}

	/**
	 * Not checked against the state or queued; the value is also kept for the -2003 recovery in
	 * onError.
	 */
	public void setLooping(boolean looping) {
		com.pili.pldroid.player.common.a.a("QPlayer", "setLooping " + looping);
		mLooping = looping;
		setParam(285213504, looping ? 1 : 0);
	}

	/**
	 * A missing source throws before the destroyed check. Otherwise this marks the state
	 * PREPARING, opens the stored source, and leaves the engine's prepared or failure event to
	 * finish the prepare. It is entered again by drainTasks for retries and by onError for -2003
	 * recovery.
	 */
	public void prepareAsync() {
		if (mDataSource == null) {
			throw new IllegalStateException("must call setDataSource first !");
		}
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("prepareAsync")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					prepareAsync();
				}
			};
			mTaskQueue.add(new PendingTask(run, "prepareAsync"));
			com.pili.pldroid.player.common.a.a("QPlayer", "prepareAsync *");
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "prepareAsync State: " + mState);

		mFlagSentVideo = false;
		mFlagSentAudio = false;

		mStartingTime = System.currentTimeMillis();
		mState = PlayerState.PREPARING;

		// With the state already PREPARING, canQueue defers this call, so the surface reaches the
		// engine when drainTasks replays the queue.
		setSurface(mSurface);

		// mStatLog is static, so each prepareAsync of any instance replaces the one shared log.
		// The log is built before the open, so the engine's events of this open reach it, and a
		// failed open is still recorded.
		mStatLog = new com.pili.pldroid.player.a();
		mStatLog.a(mDataSource);
		// The text after the last '?' is passed on, so "a/b?x=1" gives "x=1"; a source with no '?'
		// skips this step.
		if (mDataSource.lastIndexOf('?') != -1) {
			String queryStr = mDataSource.substring(mDataSource.lastIndexOf('?') + 1);
			mStatLog.b(queryStr);
		}

		// On failure the state stays PREPARING and the error listener gets -1; later calls keep
		// queueing until another prepare succeeds.
		int status = nativeOpen(mNativeHandle, mDataSource, mFastOpen ? 33554432 : 0);
		if (status != 0) {
			com.pili.pldroid.player.common.a.c("QPlayer", "Invalid surfaceHolder");
			onError(-1);
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "nativeOpen: " + status);
		// The render flag is sent whenever either capture or external render is on, so capture
		// alone sends 0.
		if (mVideoCapture || mVideoRender) {
			setParam(285213488, mVideoRender ? 1 : 0);
		}
		if (mAudioCapture || mAudioRender) {
			setParam(285213489, mAudioRender ? 1 : 0);
		}

	}


	/**
	 * The state becomes PLAYING before nativePlay and regardless of its result.
	 */
	public void start() {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("start")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					start();
				}
			};
			mTaskQueue.add(new PendingTask(run, "start"));
			com.pili.pldroid.player.common.a.a("QPlayer", "start *");
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "start + State: " + mState);

		mState = PlayerState.PLAYING;
		// Resumes a live stream that pause left pending; VOD streams never set mPausePending.
		if ((mLiveStreaming) && (mPausePending)) {
			setParam(285212709, 0);
			mPausePending = false;
		}
		nativePlay(mNativeHandle);
		com.pili.pldroid.player.common.a.a("QPlayer", "start -");
	}

	public void pause() {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("pause")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					pause();
				}
			};
			mTaskQueue.add(new PendingTask(run, "pause"));
			com.pili.pldroid.player.common.a.a("QPlayer", "pause *");
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "pause + State: " + mState);

		// The state moves to PAUSED and the info event is posted only when the engine accepts the
		// pause; in live mode the pending flag is set either way.
		if (0 == nativePause(mNativeHandle)) {
			mState = PlayerState.PAUSED;
			postInfo(this, 30008, 0);
		}

		if (mLiveStreaming) {
			mPausePending = true;
		}

		com.pili.pldroid.player.common.a.a("QPlayer", "pause -");
	}

	public void stop() {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("stop")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					stop();
				}
			};
			mTaskQueue.add(new PendingTask(run, "stop"));
			com.pili.pldroid.player.common.a.a("QPlayer", "stop *");
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "stop + State: " + mState);

		// Stopping re-enables seeking, so a seek that never completed does not block later seeks.
		mState = PlayerState.COMPLETED;
		mSeekable = true;

		nativeStop(mNativeHandle);
		com.pili.pldroid.player.common.a.a("QPlayer", "stop -");
	}

	public boolean isPlaying() {
		// PLAYING_CACHE counts as playing; it is set when frames resume after a reconnect.
		return (mState == PlayerState.PLAYING) || (mState == PlayerState.PLAYING_CACHE);
	}

	public PlayerState getState2() {
		return mState;
	}

	/**
	 * A seek while another is unfinished is refused with info 565. During PREPARING the seek is
	 * queued without calling canQueue, and it runs when drainTasks replays it after prepare.
	 * Otherwise the start time is reset, seeking is locked, and the seek-complete event or error
	 * -4 unlocks it.
	 */
	public void seekTo(final int ms) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if(!mSeekable){
			postInfo(this, 565, 0);
			return;
		}
		if (mState == PlayerState.PREPARING) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					seekTo(ms);
				}
			};
			mTaskQueue.add(new PendingTask(run, "seekTo"));
			com.pili.pldroid.player.common.a.a("QPlayer", "seekTo *");
			return;

		}
		com.pili.pldroid.player.common.a.a("QPlayer", "seekTo " + ms);
		mStartingTime = System.currentTimeMillis();
		mSeekable = false;
		nativeSetPos(mNativeHandle, ms);
		com.pili.pldroid.player.common.a.a("QPlayer", "seekTo -");
	}

	/**
	 * Read straight from the engine with no state check, so it also runs on a released handle.
	 */
	public long getCurrentPosition() {
		return nativeGetPos(mNativeHandle);
	}

	public long getDuration() {
		return nativeGetDuration(mNativeHandle);
	}

	public int getVideoWidth() {
		return mVideoWidth;
	}

	public int getVideoHeight() {
		return mVideoHeight;
	}

	public int getFrameWidth() {
		return mFrameWidth;
	}

	public int getFrameHeight() {
		return mFrameHeight;
	}

	public int getVideoBitrate() {
		return mVideoRate;
	}

	public int getAudioBitrate() {
		return mAudioRate;
	}

	public int getVideoFps() {
		return mVideoFps;
	}

	public int getAudioFps() {
		return mAudioFps;
	}

	public String getDataSource() {
		return mDataSource;
	}

	public boolean isLooping() {
		return mLooping;
	}

	/**
	 * While preparing, this returns -1 and only queues a replay, whose value is thrown away;
	 * callers must ask again after prepare.
	 */
	public long getAudioTimestamp() {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return -1;
		}
		if (canQueue("getRtmpAudioTimestamp")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					getAudioTimestamp();
				}
			};
			mTaskQueue.add(new PendingTask(run, "getRtmpAudioTimestamp"));
			com.pili.pldroid.player.common.a.a("QPlayer", "getRtmpAudioTimestamp *");
			return -1;
		}
		return getParam(285212787, 0);
	}

	public long getVideoTimestamp() {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return -1;
		}
		if (canQueue("getRtmpVideoTimestamp")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					getVideoTimestamp();
				}
			};
			mTaskQueue.add(new PendingTask(run, "getRtmpVideoTimestamp"));
			com.pili.pldroid.player.common.a.a("QPlayer", "getRtmpVideoTimestamp *");
			return -1;
		}
		return getParam(285212788, 0);
	}

	/**
	 * Refused, returning false, when no engine handle exists or the stream is live. When queued it
	 * also returns false even though the speed is applied later.
	 */
	public boolean setPlaySpeed(final int per) {
		if ((mNativeHandle == 0) || (mLiveStreaming)) {
			return false;
		}

		if (canQueue("setPlaySpeed")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					setPlaySpeed(per);
				}
			};
			mTaskQueue.add(new PendingTask(run, "setPlaySpeed"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setPlaySpeed *");
			return false;
		}
		setParam(285212674, per);
		com.pili.pldroid.player.common.a.a("QPlayer", "setPlaySpeed: " + Integer.toHexString(per));

		return true;
	}

	/**
	 * The value is scaled to a percentage, e.g. 0.5 gives 50, and kept so onPrepared can reapply
	 * it. Negative values are logged and ignored.
	 */
	public void setVolume(final float left) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("setVolume")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					setVolume(left);
				}
			};
			mTaskQueue.add(new PendingTask(run, "setVolume"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setVolume *");
			return;
		}

		if (left >= 0) {
			mVolume = (int) (left * 100);
			setParam(257, mVolume);
		} else {
			com.pili.pldroid.player.common.a.c("QPlayer", "Invalid volume value");
		}
	}

	/**
	 * The URI is handed to the engine as a string parameter; addCache and delCache differ only in
	 * the parameter code.
	 */
	public void addCache(final String uri) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("addCache")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					addCache(uri);
				}
			};
			mTaskQueue.add(new PendingTask(run, "addCache"));
			com.pili.pldroid.player.common.a.a("QPlayer", "addCache *");
			return;

		}
		setStringParam(285213264, uri);
		com.pili.pldroid.player.common.a.a("QPlayer", "add Cache: " + uri);
	}

	public void delCache(final String uri) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("delCache")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					delCache(uri);
				}
			};
			mTaskQueue.add(new PendingTask(run, "delCache"));
			com.pili.pldroid.player.common.a.a("QPlayer", "delCache *");
			return;
		}

		setStringParam(285213265, uri);
		com.pili.pldroid.player.common.a.a("QPlayer", "del Cache: " + uri);
	}

	public void addIOCache(final String url) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("addIOCache")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					addIOCache(url);
				}
			};
			mTaskQueue.add(new PendingTask(run, "addIOCache"));
			com.pili.pldroid.player.common.a.a("QPlayer", "addIOCache *");
			return;
		}

		setStringParam(285213269, url);
		com.pili.pldroid.player.common.a.a("QPlayer", "add IOCache: " + url);
	}

	/**
	 * Negative sizes are logged and ignored; zero and up are sent as a long parameter.
	 */
	public void setIOCacheSize(final Long size) {
		if (mState == PlayerState.DESTROYED) {
			onError(-2008);
			return;
		}
		if (canQueue("setIOCacheSize")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					setIOCacheSize(size);
				}
			};
			mTaskQueue.add(new PendingTask(run, "setIOCacheSize"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setIOCacheSize *");
			return;
		}

		if (size >= 0) {
			setLongParam(285213271, size);
			com.pili.pldroid.player.common.a.a("QPlayer", "set IOCache size: " + size);
		} else {
			com.pili.pldroid.player.common.a.c("QPlayer", "Invalid size value");
		}
	}

	/**
	 * The parameter is inverted: enabling sends 0 and disabling sends 1. Unlike most commands
	 * here, there is no destroyed check.
	 */
	public void setVideoEnabled(final boolean enabled) {
		if (canQueue("setVideoEnabled")) {
			Runnable run = new Runnable() {
				@Override
				public void run() {
					setVideoEnabled(enabled);
				}
			};
			mTaskQueue.add(new PendingTask(run, "setVideoEnabled"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setVideoEnabled *");
			return;
		}

		setParam(285212675, enabled ? 0 : 1);
	}

	/**
	 * Returns null until the metadata event has parsed a JSON object; afterwards each call builds
	 * a new map. Any key whose value cannot be read as a string is skipped, not fatal.
	 */
	public HashMap<String, String> getMetadata() {
		if (mMeta == null) {
			com.pili.pldroid.player.common.a.c("QPlayer", "Null metadata");
			return null;
		}
		HashMap<String, String> meta = new HashMap<String, String>();
		Iterator<String> keys = mMeta.keys();
		while (keys.hasNext()) {
			try {
				String key = keys.next();
				String value = mMeta.getString(key);
				meta.put(key, value);
			} catch (JSONException e) {
				com.pili.pldroid.player.common.a.c("QPlayer", "Error when parsing metadata");
			}
		}
		return meta;
	}

	/**
	 * Fire-and-forget: the image arrives later through videoDataFromNative with type 16 and goes
	 * to the image-captured listener.
	 */
	public void captureImage(final long ts) {
		com.pili.pldroid.player.common.a.a("QPlayer", "captureImage +");
		setLongParam(285213456, ts);
	}

	/**
	 * The four values go to the engine as one int array through the object argument of
	 * nativeSetParam.
	 */
	public void setVideoArea(final int x, final int y, final int width, final int height) {
		com.pili.pldroid.player.common.a.a("QPlayer", "setVideoArea +");
		int[] param = {x, y, width, height};
		nativeSetParam(mNativeHandle, 285212689, 0, param);
		com.pili.pldroid.player.common.a.a("QPlayer", "setVideoArea -");
	}

	/**
	 * Inverted like setVideoEnabled: enabling sends 0.
	 */
	public void setBufferingEnabled(final boolean enabled) {
		com.pili.pldroid.player.common.a.a("QPlayer", "setBufferingEnabled +");
		setParam(285212721, enabled ? 0 : 1);
		com.pili.pldroid.player.common.a.a("QPlayer", "setBufferingEnabled -");
	}

	public BigInteger getFlagBits() {
		return mFlagBits;
	}


	/**
	 * Applies each present option as an engine parameter or a stored field, so it needs a live
	 * native handle. Keys are checked independently, and order matters only where one setting
	 * pairs with another, as cache-ext with cache-dir. onError calls this again after recreating
	 * the engine.
	 */
	public void setOptions(final AVOptions opts) {
		if (opts == null) {
			com.pili.pldroid.player.common.a.a("QPlayer", "Null AVOptions param");
			return;
		}
		mOptions = opts;
		if (opts.containsKey("log-level")) {
			int level = opts.getInteger("log-level", Log.VERBOSE);
			com.pili.pldroid.player.common.a.a(level);
			com.pili.pldroid.player.common.a.a("QPlayer", "log level: " + level);
			// Level -1 sends 5; any other level sends the held class field minus the level.
			if (level == -1) {
				setParam(285213472, 5);
			} else {
				setParam(285213472, com.pili.pldroid.player.common.a.a - level);
			}
		}
		if (opts.containsKey("dns-server")) {
			setStringParam(285213192, opts.getString("dns-server"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions dns server: " + opts.getString("dns-server"));
		}
		if (opts.containsKey("domain-list")) {
			String[] domains = opts.getStringArray("domain-list");
			if (domains != null && domains.length > 0) {
				for (String domain : domains) {
					setStringParam(285213193, domain);
				}
			}
		}
		// Both counters take the value: mConnRetry counts down during retries and mRetryTotal
		// refills it after each successful prepare.
		if (opts.containsKey("open-retry-times")) {
			mRetryTotal = opts.getInteger("open-retry-times");
			mConnRetry = opts.getInteger("open-retry-times");
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions open retry times: " + mConnRetry);
		}
		if (opts.containsKey("accurate-seek")) {
			mSeekMode = opts.getInteger("accurate-seek");
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions seek mode " + mSeekMode);
		}
		if (opts.containsKey("live-streaming")) {
			mLiveStreaming = opts.getInteger("live-streaming", 0) == 1;
		}
		if (opts.containsKey("timeout")) {
			int timeout = opts.getInteger("timeout");
			setParam(285213184, timeout);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions KEY_PREPARE_TIMEOUT: " + timeout);
		}


		if (opts.containsKey("cache-buffer-duration")) {
			int duration = opts.getInteger("cache-buffer-duration", 500);
			setParam(285213202, duration);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions KEY_CACHE_BUFFER_DURATION: " + duration);
		}
		if (opts.containsKey("max-cache-buffer-duration")) {
			int duration = opts.getInteger("max-cache-buffer-duration", 2000);
			setParam(285213201, duration);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions KEY_MAX_CACHE_BUFFER_DURATION: " + duration);
		}

		// The key bytes go to the engine as a byte array through the object argument.
		if (opts.containsKey("drm-key")) {
			byte[] key = opts.getByteArray("drm-key");
			nativeSetParam(mNativeHandle, 285213441, 0, key);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions KEY_DRM_KEY");
		}
		if (opts.containsKey("comp-key")) {
			setStringParam(285213443, opts.getString("comp-key"));
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions COMP_DRM_KEY");
		}
		// The extension is sent only together with a directory, and before the directory and the
		// cache parameter.
		if (opts.containsKey("cache-dir")) {
			String dir = opts.getString("cache-dir");
			if (opts.containsKey("cache-ext")) {
				String ext = opts.getString("cache-ext");
				setStringParam(285212770, ext);
				com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions cache ext: " + ext);
			}
			setParam(285212768, 6);
			setStringParam(285212769, dir);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions cache dir: " + dir);
		}
		if (opts.containsKey("prefer-format")) {
			int format = opts.getInteger("prefer-format");
			setParam(285212752, format);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions prefer format: " + format);
		}
		// Only the key's presence matters; no call in this class turns fast open off again.
		if (opts.containsKey("fast-open")) {
			mFastOpen = true;
		}

		if (opts.containsKey("start-position")) {
			int pos = opts.getInteger("start-position");
			setParam(285212706, pos);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions start pos: " + pos);
		}
		if (opts.containsKey("mp4-preload")) {
			int preLoad = opts.getInteger("mp4-preload");
			setParam(833, preLoad);
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions mp4 preload: " + preLoad);
		}
		// Stores the id under "deviceId" in the private "qos" preferences; commit writes
		// synchronously on the calling thread.
		if (opts.containsKey("sdk-id")) {
			String id = opts.getString("sdk-id");
			SharedPreferences prefs = mAppContext.getSharedPreferences("qos", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("deviceId", id);
			editor.commit();
			com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions sdk id: "+id);
		}

		// These four are always reassigned with a default of 0, so an options object without them
		// turns capture and external render off.
		mVideoCapture = opts.getInteger("video-data-callback", 0) == 1;
		mAudioCapture = opts.getInteger("audio-data-callback", 0) == 1;
		mVideoRender = opts.getInteger("video-render-external", 0) == 1;
		mAudioRender = opts.getInteger("audio-render-external", 0) == 1;
		com.pili.pldroid.player.common.a.a("QPlayer", "setAVOptions [v_callback, a_callback, v_render, a_render]: "
				+ mVideoCapture + ", " + mAudioCapture + ", " + mVideoRender + ", " + mAudioRender);
	}

	public void setOnPreparedListener(PLOnPreparedListener listener) {
		mOnPreparedListener = listener;
	}

	public void setOnInfoListener(PLOnInfoListener listener) {
		mOnInfoListener = listener;
	}

	public void setOnCompletionListener(PLOnCompletionListener listener) {
		mOnCompletionListener = listener;
	}

	public void setOnErrorListener(PLOnErrorListener listener) {
		mOnErrorListener = listener;
	}

	public void setOnBufferingUpdateListener(PLOnBufferingUpdateListener listener) {
		mOnBufferingUpdateListener = listener;
	}

	public void setOnVideoSizeChangedListener(
			PLOnVideoSizeChangedListener listener) {
		mOnVideoSizeChangedListener = listener;
	}

	public void setOnSeekCompleteListener(
			PLOnSeekCompleteListener listener) {
		mOnSeekCompleteListener = listener;
	}

	public void setOnVideoFrameListener(PLOnVideoFrameListener listener) {
		mOnVideoFrameListener = listener;
	}

	public void setOnAudioFrameListener(PLOnAudioFrameListener listener) {
		mOnAudioFrameListener = listener;
	}

	public void setOnImageCapturedListener(PLOnImageCapturedListener listener) {
		mOnImageCapturedListener = listener;
	}

	/**
	 * Creates the engine handle and audio output, then sends device info. The library is placed in
	 * the lib directory next to the app's files directory, e.g. "/data/x/files" gives
	 * "/data/x/lib/". If parameter 272 does not return the expected value, error -9527 is reported
	 * but the player stays IDLE.
	 */
	private void init(Context context, boolean nativeCtl) {

		com.pili.pldroid.player.common.a.a("QPlayer", "init: 2.2.1, QPlayer-v1.1.0.81, 16842833");
		mNative = nativeCtl;

		mAppContext = context.getApplicationContext();

		mSoPath = context.getFilesDir().getAbsolutePath();
		mSoPath = mSoPath.substring(0, mSoPath.lastIndexOf('/'));
		mSoPath += "/lib/";
		mNativeHandle = nativeInit(new WeakReference<MediaPlayer>(this), mSoPath, mHwDecode ? 16777216 : 0, mNative);

		mAudioOutput = new AudioOutput(mAppContext, this);

		mNetworkID = getNetworkIdentity();
		initDeviceInfo();
		mState = PlayerState.IDLE;
		if (16842833 != getParam(272, 0)) {
			onError(-9527);
			return;
		}
		com.pili.pldroid.player.common.a.a("QPlayer", "init done: " + mNativeHandle);
	}

	/**
	 * The integer accessors pass null as the object value; the typed setters pass 0 as the int and
	 * put the value in the object argument.
	 */
	private int getParam(int opt, int arg) {
		return nativeGetParam(mNativeHandle, opt, arg, null);
	}

	private void setParam(int opt, int value) {
		nativeSetParam(mNativeHandle, opt, value, null);
	}

	private void setLongParam(int opt, long value) {
		nativeSetParam(mNativeHandle, opt, 0, value);
	}

	private void setStringParam(int opt, String value) {
		nativeSetParam(mNativeHandle, opt, 0, value);
	}

	/**
	 * Engine callback for video data. A player already collected is ignored; type 16 carries a
	 * captured image, and every other type is a frame sized with the current video dimensions.
	 */
	private static void videoDataFromNative(Object weak, byte[] data, int size, long ts, int type) {
		MediaPlayer player = (MediaPlayer) ((WeakReference<?>) weak).get();
		if (player == null) {
			return;
		}

		if (type == 16) {
			player.dispatchImage(data);
			com.pili.pldroid.player.common.a.a("QPlayer", "captureImage -");
			return;
		}
		player.dispatchVideoFrame(data, size, player.getVideoWidth(), player.getVideoHeight(), type, ts);

	}

	/**
	 * PCM is written to the AudioTrack only after the audio-format event has opened one, but it is
	 * passed to the audio-frame listener either way, with the rate and channel count and a fixed
	 * type 16.
	 */
	private static void audioDataFromNative(Object weak, byte[] data, int size, long ts) {
		MediaPlayer player = (MediaPlayer) ((WeakReference<?>) weak).get();
		if (player == null) {
			return;
		}
		if (player.mAudioOutput.getTrack() != null) {
			player.mAudioOutput.write(data, size);
		}
		player.dispatchAudioFrame(data, size, player.getFrameWidth(), player.getFrameHeight(), 16, ts);

	}

	/**
	 * Single entry point for engine events, run on the engine's calling thread. mStatLog is
	 * created even when the player is gone, before the null check. Each case either updates the
	 * shared stats, changes mState, or posts a callback; unknown codes are ignored.
	 */
	private static void postEventFromNative(Object weak, int what, int arg1, int arg2, Object obj) {
		MediaPlayer player = (MediaPlayer) ((WeakReference<?>) weak).get();
		com.pili.pldroid.player.common.a.a("QPlayer", "postEventFromNative: " + Integer.toHexString(what) + ", " + arg1 + ", " + arg2);
		if (mStatLog == null) {
			mStatLog = new com.pili.pldroid.player.a();
		}
		if (player == null) {
			return;
		}
		switch (what) {
			case 285212673:
				mStatLog.g(arg1);
				break;
			// These failures report -3; outside PREPARING they also move the state to
			// RECONNECTING, so frames resuming later produce PLAYING_CACHE.
			case 285212674:
			case 285212752:
			case 285212753:
			case 285278210:
			case 285278215:
			case 285278216:
				if (player.mState != PlayerState.PREPARING) {
					player.mState = PlayerState.RECONNECTING;
				}
				player.onError(-3);
				break;
			case 285212675:
				mStatLog.k(arg1);
				mStatLog.c(mStatLog.f() - mStatLog.b());
				player.postInfo(player, 200, arg1);
				break;
			case 285212676:
				mStatLog.i(arg1);
				break;
			case 285212677:
				mStatLog.j(arg1);
				if (obj != null)
					mStatLog.c(obj.toString());
				mStatLog.b(mStatLog.e() - mStatLog.d());
				break;
			case 285212678:
				mStatLog.j(arg1);
				if (obj != null)
					mStatLog.c(obj.toString());
				mStatLog.b(mStatLog.e() - mStatLog.d());
				break;
			case 285212688:
				mStatLog.h(arg1);
				mStatLog.a(mStatLog.c() - mStatLog.b());
				break;
			case 285212707:
				mStatLog.f(arg1);
				break;
			case 285212754:
			case 285278211:
			case 285278217:
				player.postInfo(player, 200, arg1);
				break;
			case 285212768:
				if (player.mState != PlayerState.DESTROYED) {
					player.postBufferingUpdate(100);
				}
				break;
			case 285212769:
				// Scales the first value by the percentage in arg1, e.g. 2000 and 50 give 1000,
				// before posting the percentage itself.
				mStatLog.c(mStatLog.a() * arg1 / 100L);
				if (player.mState != PlayerState.DESTROYED) {
					player.postBufferingUpdate(arg1);
				}
				break;
			case 285212770:
				mStatLog.a(arg1);
				break;
			case 285212771:
				// The two halves are joined as one unsigned 64-bit value, arg2 the high half. For
				// example, arg2=1 and arg1=2 give 4294967298.
				player.mFlagBits = BigInteger.valueOf(arg2 & 0xFFFFFFFFL).shiftLeft(32).or(BigInteger.valueOf(arg1 & 0xFFFFFFFFL));
				break;
			case 285212772:
				if (obj != null) {
					mStatLog.d(obj.toString());
				}
				break;
			case 285212773:
				mStatLog.b(arg1);
				break;
			case 285278214:
				try {
					// A string that is not valid JSON leaves any earlier metadata in place and
					// posts no info.
					player.mMeta = new JSONObject((String) obj);
					com.pili.pldroid.player.common.a.a("QPlayer", "length = " + player.mMeta.length());
					player.postInfo(player, 340, 0);
				} catch (JSONException e) {
					com.pili.pldroid.player.common.a.c("QPlayer", "JsonException when parsing metadata");
				}
				break;
			case 285343745:
				mStatLog.l(arg1);
				mStatLog.d(mStatLog.g() - mStatLog.f());
				break;
			case 285343746:
				// Only arg1 value 2 is forwarded, as info 701 with extra 0; other values are
				// ignored.
				if (arg1 == 2) {
					player.postInfo(player, 701, 0);
				}
				break;
			case 285343747:
				mStatLog.m(arg1);
				break;
			case 285343749:
				mStatLog.n(arg1);
				mStatLog.e(mStatLog.i() - mStatLog.h());
				break;
			// After ERROR, onError(-2003) rebuilds the engine handle and prepares again instead of
			// calling the error listener.
			case 335544321:
				player.mState = PlayerState.ERROR;
				player.onError(-2003);
				break;
			// First audio after a prepare: info 10002 carries the ms since mStartingTime, e.g. 350
			// when prepareAsync ran 350 ms earlier. Every audio start then also posts 702.
			case 353370113:
				if (!player.mFlagSentAudio) {
					player.mFlagSentAudio = true;
					player.postInfo(player, 10002, (int) (System.currentTimeMillis() - player.mStartingTime));
				}
				player.postInfo(player, 702, 0);
				break;
			case 353370115:
				// arg1 is the sample rate and arg2 the channel count; non-positive values are
				// ignored. Failing to open or initialize the track reports -4410.
				if (arg1 > 0 && arg2 > 0) {
					player.mFrameWidth = arg1;
					player.mFrameHeight = arg2;
					if (0 != player.mAudioOutput.open(arg1, arg2) || (player.mAudioOutput.getTrack().getState() == AudioTrack.STATE_UNINITIALIZED)) {
						player.onError(-4410);
						break;
					}
				}
				break;
			case 353370116:
				// Audio resuming after a reconnect yields PLAYING_CACHE; otherwise it yields
				// PLAYING.
				player.postInfo(player, 10005, arg1);
				if (player.mState == PlayerState.RECONNECTING) {
					player.mState = PlayerState.PLAYING_CACHE;
				} else {
					player.mState = PlayerState.PLAYING;
				}
				break;
			// The video counterpart of the first-audio case, posting info 3 with the elapsed ms.
			case 354418689:
				if (!player.mFlagSentVideo) {
					player.mFlagSentVideo = true;
					player.postInfo(player, 3, (int) (System.currentTimeMillis() - player.mStartingTime));
				}
				player.postInfo(player, 702, 0);
				break;
			case 354418691:
				// Only positive sizes are stored and passed to the size-changed listener.
				if (arg1 > 0 && arg2 > 0) {
					player.mVideoWidth = arg1;
					player.mVideoHeight = arg2;
					player.postVideoSizeChanged(arg1, arg2);
				}
				break;
			case 354418692:
				player.postInfo(player, 10004, arg1);
				if (player.mState == PlayerState.RECONNECTING) {
					player.mState = PlayerState.PLAYING_CACHE;
				} else {
					player.mState = PlayerState.PLAYING;
				}
				break;
			case 354418693:
				player.postInfo(player, 10001, arg1);
				break;
			case 369098753:
				player.onPrepared();
				break;
			case 369098754:
				// Native failure code -2147483632 with retries left keeps the current state and
				// sets mRetryFlag. Any other code, or no retries left, moves to ERROR. Either way
				// the error listener gets -2; with retries left, drainTasks(true) then reopens.
				if ((player.mConnRetry <= 0) || (arg1 != -2147483632)) {
					player.mRetryFlag = false;
					player.mState = PlayerState.ERROR;
				}
				if (arg1 == -2147483632) {
					player.mRetryFlag = true;
				}
				player.onError(-2);
				if (player.mState != PlayerState.ERROR) {
					player.drainTasks(true);
				}
				break;
			// The seek-complete callback also unlocks seeking before posting it.
			case 369098757:
				player.onSeekComplete();
				break;
			// The -4 path in onError also unlocks seeking.
			case 369098758:
				player.mState = PlayerState.ERROR;
				player.onError(-4);
				break;
			case 369098759:
				// arg1 0 is end of playback and sets COMPLETED; arg1 1 posts info 1345; other
				// values are ignored.
				switch (arg1) {
					case 0:
						player.mState = PlayerState.COMPLETED;
						player.postCompletion(player);
						break;
					case 1:
						player.postInfo(player, 1345, 0);
						break;
				}
				break;
			case 369098769:
				player.postInfo(player, 8088, arg1);
				break;
			case 369098785:
				player.postInfo(player, 901, 0);
				break;
			case 369098786:
				if (player.mState != PlayerState.DESTROYED) {
					player.onError(-5);
				}
				break;
			// The four rate events below store the latest value for the getters and post it as
			// info.
			case 402653187:
				player.postInfo(player, 10003, arg1);
				break;
			case 402653188:
				player.mVideoFps = arg1;
				player.postInfo(player, 20002, arg1);
				break;
			case 402653189:
				player.mAudioFps = arg1;
				player.postInfo(player, 20004, arg1);
				break;
			case 402653190:
				player.mVideoRate = arg1;
				player.postInfo(player, 20001, arg1);
				break;
			case 402653191:
				player.mAudioRate = arg1;
				player.postInfo(player, 20003, arg1);
				break;
			// Buffering start: the state becomes BUFFERING and its time is kept for the end event.
			case 402653206:
				player.mState = PlayerState.BUFFERING;
				player.mBufferingStartTime = System.currentTimeMillis();
				player.postInfo(player, 701, arg1);
				break;
			// Buffering end: info 702 carries the buffering duration in ms, e.g. 1200 for a start
			// 1.2 s earlier.
			case 402653207:
				player.mState = PlayerState.PLAYING;
				player.postInfo(player, 702, (int) (System.currentTimeMillis() - player.mBufferingStartTime));
				break;
		}
	}

	/**
	 * mStatLog is static, so this reports the stats shared across all instances. Before any open
	 * or event it is created empty, as postEventFromNative creates it.
	 */
	public String getStatInfo() {
		if (mStatLog == null) {
			mStatLog = new com.pili.pldroid.player.a();
		}
		return mStatLog.toString();
	}

	/**
	 * Returns null when the network type is "Unknown", "None" or empty. Otherwise it returns the
	 * first element of the Wi-Fi or phone info, which is the value the connectivity receiver
	 * compares against.
	 */
	private String getNetworkIdentity() {
		String ssid = null;
		String currentInfo = Util.netType(mAppContext);
		if (currentInfo.equals("Unknown") || currentInfo.equals("None") || currentInfo.isEmpty()) {
			return ssid;
		} else if (Util.netType(mAppContext).equals("WIFI")) {
			String[] wifiInfo = Util.getWifiInfo(mAppContext);
			ssid = wifiInfo[0];
		} else {
			String[] phoneInfo = Util.getPhoneInfo(mAppContext);
			ssid = phoneInfo[0];
		}
		return ssid;
	}

	/**
	 * Each value goes through Util.replaceNull before being sent as a string parameter; this is
	 * called again whenever the engine handle is recreated.
	 */
	private void initDeviceInfo() {
		String deviceId = Util.replaceNull(Util.getDeviceId(mAppContext));
		String auth = Util.replaceNull(Util.appName(mAppContext));
		String app = Util.replaceNull(Util.appVersion(mAppContext));

		setStringParam(553648131, deviceId);
		setStringParam(553648132, "2.2.1");
		setStringParam(553648130, auth);
		setStringParam(553648129, app);
	}

	/**
	 * Sends the network type, both identities and both signal values, each defaulting to null or
	 * 0. Only the branch for the current type fills its pair, and a signal value is parsed only
	 * when Util.isNumber accepts it. Runs after every prepare and on each network change.
	 */
	private void reportNetworkInfo() {
		int rssi = 0;
		int rssiPhone = 0;
		String ssid = null;
		String ssidPhone = null;
		String currentInfo = Util.netType(mAppContext);
		boolean wifi = currentInfo.equals("WIFI");
		boolean none = currentInfo.equals("None");
		if (wifi) {
			String[] wifiInfo = Util.getWifiInfo(mAppContext);
			if (wifiInfo != null && wifiInfo.length >= 2) {
				ssid = wifiInfo[0];
				if (Util.isNumber(wifiInfo[1])) {
					rssi = Integer.parseInt(wifiInfo[1]);
				}
			}
		} else if (!none) {
			String[] phoneInfo = Util.getPhoneInfo(mAppContext);
			if (phoneInfo != null && phoneInfo.length >= 2) {
				ssidPhone = phoneInfo[0];
				if (Util.isNumber(phoneInfo[1])) {
					rssiPhone = Integer.parseInt(phoneInfo[1]);
				}
			}
		}

		setStringParam(536870913, Util.replaceNull(currentInfo));
		setStringParam(536870914, Util.replaceNull(ssidPhone));
		setStringParam(536870915, Util.replaceNull(ssid));
		setParam(536870916, rssi);
		setParam(536870917, rssiPhone);
		com.pili.pldroid.player.common.a.a("QPlayer", "network info: " + currentInfo + ", " + ssidPhone + ", " + ssid + ", " + rssi + ", " + rssiPhone);
	}

	// Returns true when the call must be deferred; a task being replayed from the queue runs once.
	private boolean canQueue(String actionName) {
		// When mPendingTask is the unstarted task for this call, drainTasks is replaying it, so
		// the flag is set and the call runs. Any other call, or a nested repeat of the same one,
		// queues while preparing or replaying.
		if (mPendingTask == null || !mPendingTask.mActionName.equals(actionName) || mPendingTask.mActionStarted) {
			return mState == PlayerState.PREPARING || mQueueingOn;
		}
		mPendingTask.mActionStarted = true;
		return false;
	}

	/**
	 * With retry set, a retryable failure and attempts left, one attempt is used and the open is
	 * replayed directly; queued tasks stay queued. Otherwise tasks run in order until the queue
	 * empties or a replayed prepareAsync starts a new prepare. In that case mQueueingOn stays
	 * true, and later calls keep queueing for the next drain.
	 */
	private void drainTasks(boolean retry) {
		if (retry && mRetryFlag && (mConnRetry > 0)) {
			mConnRetry--;
			com.pili.pldroid.player.common.a.a("QPlayer", "reconnect on open failed, " + mConnRetry + " times left");
			// The state is still PREPARING: this pending task lets the reopen through canQueue.
			mPendingTask = new PendingTask(null, "prepareAsync");
			prepareAsync();
			return;
		}
		while (!mTaskQueue.isEmpty()) {
			mQueueingOn = true;
			// Setting mPendingTask before run is what lets the replayed call pass its canQueue
			// check.
			mPendingTask = mTaskQueue.poll();
			mPendingTask.mAction.run();
			if (mPendingTask.mActionName.equals("prepareAsync")) {
				return;
			}
		}
		mQueueingOn = false;
	}

	/**
	 * Called from the prepared event. Resets the retry state, reports network info, reapplies the
	 * stored volume and seek mode, posts the listener, then drains the queue. The drain runs on
	 * this thread right away, while the listener waits for the main looper.
	 */
	private void onPrepared() {
		mState = PlayerState.PREPARED;
		mRetryFlag = false;
		mConnRetry = mRetryTotal;

		reportNetworkInfo();

		// Time from the last prepareAsync or seekTo to this event, e.g. 480 ms, passed to the
		// prepared listener.
		final int netDelay = (int) (System.currentTimeMillis() - mStartingTime);
		com.pili.pldroid.player.common.a.a("QPlayer", "onPrepared: " + netDelay + " ms");
		if (mVolume >= 0) {
			setParam(257, mVolume);
		}
		if (mSeekMode != -1) {
			setParam(285212705, mSeekMode);
		}

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnPreparedListener != null) {
					mOnPreparedListener.onPrepared(netDelay);
				}
			}
		});
		drainTasks(false);
	}

	/**
	 * Posts to the main looper; the listener and state are read when the runnable runs, so info
	 * posted before release is dropped if the state has become DESTROYED by then.
	 */
	private void postInfo(final MediaPlayer player, final int what, final int extra) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				synchronized (this) {
					if (mOnInfoListener != null && mState != PlayerState.DESTROYED) {
						com.pili.pldroid.player.common.a.a("QPlayer", "onInfo: " + what + ", " + extra);
						mOnInfoListener.onInfo(what, extra);
					}
				}
			}
		});
	}

	private void postCompletion(final MediaPlayer player) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnCompletionListener != null && mState != PlayerState.DESTROYED) {
					mOnCompletionListener.onCompletion();
				}
			}
		});
	}

	/**
	 * Only -4 has a synchronous side effect. Everything else runs later on the main looper, where
	 * -2003 rebuilds the engine and prepares again, and other codes go to the error listener
	 * unless the player is destroyed.
	 */
	private void onError(final int what) {
		com.pili.pldroid.player.common.a.c("QPlayer", "onError: " + what);

		switch (what) {
			case -4:
				mSeekable = true;
				break;
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				// The old handle is released before a new one replaces it. The new instance always
				// gets value 0, so hardware decoding is not requested again. It gets the device info,
				// options, headers and looping again; the surface, volume and seek mode follow from
				// prepareAsync and onPrepared.
				if (what == -2003) {
					nativeUninit(mNativeHandle);
					mNativeHandle = nativeInit(new WeakReference<MediaPlayer>(MediaPlayer.this), mSoPath, 0, mNative);
					initDeviceInfo();
					setOptions(mOptions);
					if (mHttpHeaders != null) {
						setStringParam(285213189, mHttpHeaders);
					}
					setLooping(mLooping);
					MediaPlayer.this.prepareAsync();
				} else {
					if (mOnErrorListener != null && mState != PlayerState.DESTROYED) {
						mOnErrorListener.onError(what);
					}
				}
			}
		});
	}

	/**
	 * The percentage comes from the engine event, or 100 for the buffering-complete event.
	 */
	private void postBufferingUpdate(final int percent) {
		com.pili.pldroid.player.common.a.a("QPlayer", "onBufferingUpdate: " + percent);

		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnBufferingUpdateListener != null && mState != PlayerState.DESTROYED) {
					mOnBufferingUpdateListener.onBufferingUpdate(percent);
				}
			}
		});
	}

	/**
	 * Parameter 256 is sent on the engine thread before the listener is posted.
	 */
	private void postVideoSizeChanged(final int width, final int height) {
		com.pili.pldroid.player.common.a.a("QPlayer", "onVideoSizeChanged");
		setParam(256, 0);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnVideoSizeChangedListener != null) {
					mOnVideoSizeChangedListener.onVideoSizeChanged(width, height);
				}
			}
		});
	}

	/**
	 * Seeking is unlocked synchronously, so a seekTo issued from the listener is accepted.
	 */
	private void onSeekComplete() {
		com.pili.pldroid.player.common.a.a("QPlayer", "onSeekComplete");
		mSeekable = true;
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (mOnSeekCompleteListener != null) {
					mOnSeekCompleteListener.onSeekComplete();
				}
			}
		});
	}

	/**
	 * Only types 0 and 32 map to a format, as 0 and 2; any other type is passed as -1.
	 */
	private void dispatchVideoFrame(byte[] data, int size, int width, int height, int type, long ts) {
		int format = -1;
		switch (type) {
			case 0:
				format = 0;
				break;
			case 32:
				format = 2;
				break;
		}
		if (mOnVideoFrameListener == null) {
			return;
		}
		mOnVideoFrameListener.onVideoFrameAvailable(data, size, width, height, format, ts);
	}

	private void dispatchAudioFrame(byte[] data, int size, int width, int height, int type, long ts) {
		if (mOnAudioFrameListener == null) {
			return;
		}
		mOnAudioFrameListener.onAudioFrameAvailable(data, size, width, height, type, ts);
	}

	private void dispatchImage(byte[] data) {
		if (mOnImageCapturedListener == null) {
			return;
		}
		mOnImageCapturedListener.onImageCaptured(data);
	}

	/**
	 * All native methods take the handle from nativeInit, and most return 0 on success, which is
	 * how release and pause test them.
	 */
	private native long nativeInit(Object av, String so_path, int value, boolean native_ctl);

	private native int nativeUninit(long ptr);

	private native int nativeSetView(long ptr, Object surface);

	private native int nativeOpen(long ptr, String path, int fast_open);

	private native int nativePlay(long ptr);

	private native int nativePause(long ptr);

	private native int nativeStop(long ptr);

	private native long nativeGetPos(long ptr);

	private native int nativeSetPos(long ptr, long pos);

	private native long nativeGetDuration(long ptr);

	private native int nativeGetParam(long ptr, int opt, int arg, Object value);

	/**
	 * The object argument carries typed values: int arrays, byte arrays, boxed longs and strings
	 * are passed through it, or null when only the int argument is used.
	 */
	private native int nativeSetParam(long ptr, int opt, int arg, Object value);

	static {
		// The library is loaded when the class initializes, before any constructor can call
		// nativeInit.
		System.loadLibrary("QPlayer");
	}


	/**
	 * Reacts only to connectivity broadcasts whose extra info is non-null and differs from the
	 * last one seen. The stored identity is updated on every broadcast, including to null, so "A",
	 * then null, then "A" again reports a change on the last step.
	 */
	private BroadcastReceiver mConnectionReceiver = new BroadcastReceiver() {
		@TargetApi(11)
		@Override
		public void onReceive(Context context, Intent intent) {
			if (!"android.net.conn.CONNECTIVITY_CHANGE".equals(intent.getAction())) {
				return;
			}
			String newInfo = intent.getStringExtra("extraInfo");
			if ((newInfo != null && !newInfo.equals(mNetworkID))) {
				com.pili.pldroid.player.common.a.a("QPlayer", "onNetworkChanged !");
				reportNetworkInfo();
				setParam(536870912, 0);
			}
			mNetworkID = newInfo;
		}
	};

	/**
	 * Owns the AudioTrack that plays engine PCM; open is called from the audio-format event and
	 * close from release.
	 */
	private class AudioOutput {


		private MediaPlayer mPlayer;
		private AudioTrack mAudioTrack;
		private int mCorrectionPeriod = 0;


		AudioOutput(Context ctx, MediaPlayer player) {
			mPlayer = player;
			mAudioTrack = null;
			AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
			// 250 is used when Bluetooth A2DP output is on; otherwise the period stays 0.
			if (audioManager != null && audioManager.isBluetoothA2dpOn()) {
				mCorrectionPeriod = 250;
			}
		}

		/**
		 * Returns -1 only when the minimum buffer size cannot be found, and 0 otherwise, even if
		 * the track did not initialize; the caller checks the track state as well. Any previous
		 * track is released first. Channel count 1 gives mono, and any other count gives stereo.
		 */
		int open(int sampleRate, int channels) {
			if (mAudioTrack != null) {
				close();
			}
			int channelConfig = channels == 1 ? AudioFormat.CHANNEL_CONFIGURATION_MONO : AudioFormat.CHANNEL_CONFIGURATION_STEREO;

			int bufferSize;
			int minBufferSize = AudioTrack.getMinBufferSize(sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT);
			if (minBufferSize != AudioTrack.ERROR_BAD_VALUE && minBufferSize != AudioTrack.ERROR) {
				// Twice the minimum, floored at 8192 bytes, so a 3000-byte minimum gives 8192.
				bufferSize = minBufferSize * 2;
			} else {
				return -1;
			}

			if (bufferSize < 8192) {
				bufferSize = 8192;
			}
			mAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC, sampleRate, channelConfig, AudioFormat.ENCODING_PCM_16BIT, bufferSize, AudioTrack.MODE_STREAM);

			// Buffer length in ms for 16-bit samples, with the top bit set before sending. For
			// example, 28288 bytes at 44100 Hz stereo gives 28288000 / 176400 = 160 ms.
			int sndLatency = (((bufferSize * 1000) / (sampleRate * channels * 2)) | 0x80000000);
			mPlayer.setParam(285212704, sndLatency);
			if (mAudioTrack != null && mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
				mAudioTrack.play();
			}
			return 0;
		}

		/**
		 * Writes are skipped when no track is open or size is not positive; the long size is
		 * narrowed to int for AudioTrack.write.
		 */
		void write(byte[] data, long size) {
			if (mAudioTrack != null && size > 0) {
				mAudioTrack.write(data, 0, (int) size);
			}
		}

		void close() {
			// Only an initialized track is stopped; any track is released and cleared.
			if (mAudioTrack != null) {
				if (mAudioTrack.getState() == AudioTrack.STATE_INITIALIZED) {
					mAudioTrack.stop();
				}
				mAudioTrack.release();
				mAudioTrack = null;
			}
		}

		AudioTrack getTrack() {
			return mAudioTrack;
		}
	}

	/**
	 * One deferred call. mAction is null for the retry task drainTasks builds, which is only
	 * matched by name in canQueue and never run. mActionStarted lets exactly one matching call
	 * through.
	 */
	private class PendingTask {
		private Runnable mAction;
		private String mActionName;
		private boolean mActionStarted;

		PendingTask(Runnable action, String actionName) {
			mActionStarted = false;
			mAction = action;
			mActionName = actionName;
		}
	}

}
