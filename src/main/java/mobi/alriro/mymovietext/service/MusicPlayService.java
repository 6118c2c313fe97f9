/*
 * Wraps one MediaPlayer that plays an audio file given by path and passes seek, position,
 * duration, pause, play and stop on to it. setPath must come before prepare or prepareAndPlay,
 * since both reset the player and load the stored path synchronously. With a null or unreadable
 * path, the exception is logged and the player stays unprepared.
 */
package mobi.alriro.mymovietext.service;

import android.content.Context;
import android.content.res.AssetManager;
import android.media.MediaPlayer;

import com.google.devtools.build.android.desugar.runtime.ThrowableExtension;

public class MusicPlayService {
    private String path = null;
    private AssetManager assets;
    private MediaPlayer player;
    public MusicPlayService(Context context){
        player = new MediaPlayer();
        assets = context.getAssets();
    }

    public void setPath(String path){
        this.path = path;

    }

    public String getPath(){
        return path;
    }

    public void prepareAndPlay(){

        // reset returns the player to idle, so a new data source can be set after any earlier
        // playback.
        player.reset();
        try {
            player.setDataSource(path);
            player.prepare();

            // Both listeners are registered only after the synchronous prepare has returned.
            player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                }
            });

            player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    // Left completed and back at the start, so play() can start it again.
                    mp.seekTo(0);

                }
            });

        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void prepare(){
        player.reset();
        try {
            player.setDataSource(path);
            player.prepare();
        } catch (Exception e) {
            ThrowableExtension.printStackTrace(e);
        }

    }

    public void seekTo(long msec) {
        // The long is cast to int because MediaPlayer.seekTo takes milliseconds as an int.
        player.seekTo((int) msec);
    }

    public int getCurrentPosition() {
        return player.getCurrentPosition();
    }

    public int  getDuration() {
        return player.getDuration();
    }

    public void pause() {
        // Checking isPlaying first means pause is sent to the player only while it plays; stop
        // below does the same.
        if(isPlaying()){
            player.pause();
        }

    }

    public boolean isPlaying() {

        return player.isPlaying();
    }

    public void play() {

        if(!player.isPlaying()){
            player.start();
        }
    }

    public void stop() {
        if(player.isPlaying()){
            player.stop();
        }

    }
}
