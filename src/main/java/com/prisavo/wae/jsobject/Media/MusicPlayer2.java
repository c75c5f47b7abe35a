/*
 * Exposes an Android MediaPlayer to a script object by turning each public command into a Message
 * handled on a dedicated HandlerThread, so the MediaPlayer calls run off the caller's thread. The
 * outer class queues commands. The inner class owns the thread, the handler and the player, and
 * runs each command. Playback state reaches the caller two ways: polled fields for position and
 * duration, and "Completion" or "Error" events sent through MessageManager. Commands have no
 * effect until init() has built the inner object. destory() must come last, because it releases
 * the player and quits the looper.
 */
package com.prisavo.wae.jsobject.Media;

import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.util.Log;

import com.prisavo.wae.WaeAbstractJsObject;
import com.prisavo.wae.jsobject.WAE.MessageManager;

import java.io.IOException;

public class MusicPlayer2 extends WaeAbstractJsObject {

    MusicPlayerInner playerInner = null;

    /**
     * Listeners are attached after the MusicPlayerInner constructor returns, because that
     * constructor is what creates mMediaPlayer through initMP().
     */
    @Override
    protected void init() {
        playerInner = new MusicPlayerInner(this);

        playerInner.mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                MessageManager.sendMessage(MusicPlayer2.this.view, objectId, "Completion");
            }
        });

        // Returning false tells MediaPlayer the error was not handled, so Android then also calls
        // the completion listener, and script code gets "Error" followed by "Completion".
        playerInner.mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mp, int what, int extra) {
                Log.d("MusicPlayer2", "MusicPlayer2 onError: " + what + " : " + extra);
                MessageManager.sendMessage(MusicPlayer2.this.view, objectId, "Error");
                return false;
            }
        });
    }
    
    /**
     * Every queued SETURL, PAUSE, SEEK, START, STOP and the periodic UPDATE poll are dropped
     * before the new message is sent, so a burst of calls leaves only the latest command pending.
     * Pending TIMEOUT and RELEASE messages are kept.
     */
    public void setUrl(String url) {
        Message msg = new Message();
        msg.what = MusicPlayerInner.F_SETURL;
        msg.obj = url;
        playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
        playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
        playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
        playerInner.handler.removeMessages(MusicPlayerInner.F_START);
        playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
        playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
        playerInner.handler.sendMessage(msg);
    }

    /**
     * Queries the player directly from the caller's thread, unlike the other commands, so it can
     * differ from the result of a command still waiting in the queue.
     */
    public boolean isPlaying() {
        return playerInner.mMediaPlayer.isPlaying();
    }

    /**
     * Clearing UPDATE here is harmless, because the inner start() schedules a fresh poll.
     */
    public void start() {
        Message msg = new Message();
        msg.what = MusicPlayerInner.F_START;
        playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
        playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
        playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
        playerInner.handler.removeMessages(MusicPlayerInner.F_START);
        playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
        playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
        playerInner.handler.sendMessage(msg);
    }

    /**
     * The UPDATE poll removed here is not rescheduled by the inner stop(), so playtime stays
     * frozen until a later start, seek or prepare.
     */
    public void stop() {
        Message msg = new Message();
        msg.what = MusicPlayerInner.F_STOP;
        playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
        playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
        playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
        playerInner.handler.removeMessages(MusicPlayerInner.F_START);
        playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
        playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
        playerInner.handler.sendMessage(msg);
    }
    
    /**
     * As with stop, the position poll stays off after a pause until something reschedules it.
     */
    public void pause() {
        Message msg = new Message();
        msg.what = MusicPlayerInner.F_PAUSE;
        playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
        playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
        playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
        playerInner.handler.removeMessages(MusicPlayerInner.F_START);
        playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
        playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
        playerInner.handler.sendMessage(msg);
    }

    /**
     * Returns the value last sampled by the UPDATE poll, so it may lag by up to about a second. It
     * stays -1 until the first poll that runs while playing.
     */
    public int getPlaytime() {
        return playerInner.playtime;
    }

    /**
     * Stays -1 until onPrepared stores the duration of the current source.
     */
    public int getDuration() {
        return playerInner.duration;
    }
    
    /**
     * The position travels in arg1 because a Message has no other int field for it.
     */
    public void seekTo(int msec) {
        Message msg = new Message();
        msg.what = MusicPlayerInner.F_SEEK;
        msg.arg1 = msec;
        playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
        playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
        playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
        playerInner.handler.removeMessages(MusicPlayerInner.F_START);
        playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
        playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);
        playerInner.handler.sendMessage(msg);
    }

    /**
     * The field is static, so this changes the timeout for every MusicPlayer2 instance. It only
     * affects later setUrl calls: for example 5 gives a 5000 ms prepare deadline.
     */
    public void setTimeout(int s) {
        MusicPlayerInner.PlayTimeoutSeconds = s;
    }

    /**
     * Pending commands are removed first so that RELEASE runs next, and nothing is left to run
     * against a released player.
     */
    @Override
    public void destory() {
        super.destory();

        playerInner.handler.removeMessages(MusicPlayerInner.F_SETURL);
        playerInner.handler.removeMessages(MusicPlayerInner.F_PAUSE);
        playerInner.handler.removeMessages(MusicPlayerInner.F_SEEK);
        playerInner.handler.removeMessages(MusicPlayerInner.F_START);
        playerInner.handler.removeMessages(MusicPlayerInner.F_STOP);
        playerInner.handler.removeMessages(MusicPlayerInner.F_UPDATE);

        Message msg = new Message();
        msg.what = MusicPlayerInner.F_RELEASE;
        playerInner.handler.sendMessage(msg);
    }

    @Override
    protected void finalize() throws Throwable {
        this.destory();
        super.finalize();
    }

    static class MusicPlayerInner {
        MusicPlayer2 player2Obj = null;
        HandlerThread hthr = null;
        Handler handler = null;
        MediaPlayer mMediaPlayer = null;

        int duration = -1;
        int playtime = -1;

        public static final int F_SETURL = 4;
        public static final int F_PAUSE = 5;
        public static final int F_START = 6;
        public static final int F_SEEK = 7;
        public static final int F_STOP = 8;
        public static final int F_UPDATE = 9;
        public static final int F_RELEASE = 10;
        public static final int F_TIMEOUT = 11;

        boolean isPlaying = false;
        boolean isPaused = false;
        String murl = null;

        long busyTime = -1;
        public static int PlayTimeoutSeconds = 3;

        /**
         * The handler is bound to the new thread's looper, so every handleMessage call runs there
         * one at a time, in queue order.
         */
        public MusicPlayerInner(MusicPlayer2 _player) {
            player2Obj = _player;

            hthr = new HandlerThread("MusicHandlerThread");
            hthr.start();
            handler = new Handler(hthr.getLooper()) {
                @Override
                public void handleMessage(Message msg) {
                    try {
                        // busyTime records when the current message started and is reset to -1
                        // once handling ends.
                        busyTime = System.currentTimeMillis();
                        switch (msg.what) {
                            case F_SETURL: {
                                // The instanceof check also rejects null, so a SETURL without a
                                // String is ignored silently.
                                if (msg.obj != null && msg.obj instanceof String) {
                                    setUrl(msg.obj.toString());
                                }
                                break;
                            }
                            case F_PAUSE: {
                                pause();
                                break;
                            }
                            case F_START: {
                                start();
                                break;
                            }
                            case F_SEEK: {
                                seek(msg.arg1);
                                break;
                            }
                            case F_STOP: {
                                stop();
                                break;
                            }
                            // The poll reschedules itself every 1000 ms for as long as it is not
                            // removed. It samples the position only while playing, so a paused
                            // player keeps its last playtime.
                            case F_UPDATE: {
                                if (mMediaPlayer.isPlaying()) {
                                    playtime = mMediaPlayer.getCurrentPosition();
                                }

                                Message msg2 = new Message();
                                msg2.what = F_UPDATE;
                                this.sendMessageDelayed(msg2, 1000);
                                break;
                            }
                            case F_RELEASE: {
                                release();
                                break;
                            }
                            // Reached only when onPrepared did not cancel the deadline in time.
                            // The player is stopped and script code gets "Error" with "Timeout".
                            case F_TIMEOUT: {
                                Log.d("MusicPlayer2", "MusicPlayer2 meet timeout!");
                                stop();
                                MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error", "Timeout");
                            }
                        }
                    } catch (Exception e) {
                        // Any exception from a MediaPlayer call, such as starting in a wrong
                        // state, is logged here. It is not allowed to escape, so the looper thread
                        // survives and later commands still run.
                        Log.d("MusicPlayer2", "MusicPlayer2 meet Excettion on Internval Thread: " + e.getLocalizedMessage());
                        e.printStackTrace();
                    }
                    busyTime = -1;
                }
            };

            initMP();
        }

        private void initMP() {
            mMediaPlayer = new MediaPlayer();
            mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    Log.d("MusicPlayer2", "MusicPlayer2 onPrepared ");
                    // Preparation finished, so the pending timeout is cancelled before it can stop
                    // playback.
                    handler.removeMessages(F_TIMEOUT);//清除超时
                    duration = mp.getDuration();

                    Message msg = new Message();
                    msg.what = F_UPDATE;
                    handler.removeMessages(msg.what);
                    // Playback starts automatically once preparation is done, and the position
                    // poll begins one second later.
                    handler.sendMessageDelayed(msg, 1000);
                    mMediaPlayer.start();
                }
            });
        }

        final void start() {
            mMediaPlayer.start();
            handler.removeMessages(F_UPDATE);
            handler.sendEmptyMessageDelayed(F_UPDATE, 1000);
        }

        /**
         * The player is stopped and then reset, which returns it to the idle state that
         * setDataSource requires. Preparation is asynchronous, and a timeout of PlayTimeoutSeconds
         * * 1000 ms is armed, so with the default 3 the prepare must finish within 3000 ms.
         */
        final void setUrl(String murl) {

            if (mMediaPlayer == null) {
                MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error");
            }
            else {
                if (mMediaPlayer.isPlaying()) {
                    mMediaPlayer.stop();
                }
                mMediaPlayer.reset();
                try {
                    mMediaPlayer.setDataSource(player2Obj.view.activity, Uri.parse(murl));

                    Log.d("MusicPlayer2", "MusicPlayer2 setDataSource Over ");
                    mMediaPlayer.prepareAsync();
                    Log.d("MusicPlayer2", "MusicPlayer2 setDataSource, wait prepared");

                    Message msg = new Message();
                    msg.what = F_TIMEOUT;
                    handler.removeMessages(msg.what);
                    handler.sendMessageDelayed(msg, PlayTimeoutSeconds * 1000);
                    // Returning here skips the error report below. The report is reached only when
                    // one of the caught exceptions was thrown.
                    return;
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                } catch (SecurityException e) {
                    e.printStackTrace();
                } catch (IllegalStateException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }

                MessageManager.sendMessage(player2Obj.view, player2Obj.objectId, "Error");
            }
        }

        final void pause() {
            mMediaPlayer.pause();
        }

        final void seek(int d) {
            mMediaPlayer.seekTo(d);
            handler.removeMessages(F_UPDATE);
            handler.sendEmptyMessageDelayed(F_UPDATE, 1000);
        }

        final void stop() {
            mMediaPlayer.stop();
        }

        /**
         * The player is stopped, reset and then released before the looper quits, and quit()
         * discards any messages still queued, including a pending timeout.
         */
        final void release() {
            mMediaPlayer.stop();
            mMediaPlayer.reset();
            mMediaPlayer.release();
            hthr.getLooper().quit();
        }
    }
}
