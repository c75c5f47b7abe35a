/*
 * Declares the playback controls that players implement. It covers lifecycle, preparing, seeking
 * by milliseconds or by percentage, pause and loop state, volume queries and steps, free-form exec
 * commands, and an indexed play list with insertion, appending and play-by-index.
 */
package com.prisavo.wae.jsobject.Media;

public interface IPlayer {

    void start();

    void prepare();

    void prepareAsync();

    void pause();

    boolean canSeekForward();

    boolean canSeekBackward();

    boolean canPause();

    boolean isPlaying();

    void seekTo(int msec);
    
    void seekToWithPercentage(int percentage);

    void stop();

    void release();

    void resume();

    void setDataSource(String path);
    
    int getDuration();

    int getCurrentPosition();
    
    int getBufferPercentage();

    boolean isLooping();
    
    void setLooping(boolean looping);

    void setOnCompletionListener();
    
    void setOnErrorListener();

    void turnUpVolume();
    
    void turnDownVolume();
    
    int getMaxVolume();
    
    int getVolume();
    
    void exec(String... args);

    void addPlayItem(int index, String item);
    
    void appendPlayItem(String item);
    
    int getTotalParts();
    
    int getCurrentIndex();
    
    String getPlayList();
    
    void play(int index);
}
