/*
 * Loads short sound effects from assets into one SoundPool and plays them by alias. loadSound
 * returns an AndroidSound at once under a new alias mapped to -1. It then opens the asset on the
 * executor and starts a SoundPool load, recording the descriptor and the sound under the returned
 * sample id. When SoundPool reports completion, the listener resolves the alias, moves the sound
 * into sounds, points mapping at the real sample id and closes the descriptor. Playback, volume,
 * priority and stop calls are forwarded to SoundPool by alias or stream id, and onSuspend and
 * onResume pause and resume all streams.
 */
package com.ellelin.mobile.android.sound;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

import com.ellelin.mobile.sound.Sound;

import java.io.IOException;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadPoolExecutor;

public class AndroidSoundPlayer {

    /**
     * The most streams SoundPool plays at once, also used as the initial map capacity.
     */
    private static final int STREAMS = 32;

    /**
     * A cached pool that runs asset loading, load completion and volume changes off the calling
     * thread, with no fixed order among its tasks.
     */
    private final ThreadPoolExecutor executor;

    /**
     * Descriptors of loads in progress, keyed by sample id and held open until load completion
     * closes them.
     */
    private final ConcurrentHashMap<Integer, AssetFileDescriptor> resources;
    /**
     * Sounds whose SoundPool load has started but not finished, keyed by sample id.
     */
    private final ConcurrentHashMap<Integer, Sound> loadingSounds;
    private final ConcurrentHashMap<Integer, Sound> sounds;
    /**
     * Alias to sample id; the value is -1 while the load is pending.
     */
    private final ConcurrentHashMap<Integer, Integer> mapping;
    private SoundPool soundPool;
    private AssetManager assets;
    /**
     * Set between onSuspend and onResume; while it is set, playSound returns 0 without playing.
     */
    private boolean paused;

    public AndroidSoundPlayer(AssetManager assetManager) {
        executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();
        resources = new ConcurrentHashMap<>();
        sounds = new ConcurrentHashMap<>(STREAMS);
        loadingSounds = new ConcurrentHashMap<>(STREAMS);
        mapping = new ConcurrentHashMap<>(STREAMS);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            AudioAttributes soundAttributes = new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_GAME)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build();
            soundPool = new SoundPool.Builder()
                    .setAudioAttributes(soundAttributes)
                    .setMaxStreams(STREAMS)
                    .build();
        } else {
            soundPool = new SoundPool(STREAMS, AudioManager.STREAM_MUSIC, 1);
        }
        // Stub
        sounds.put(0, new AndroidSound(this, -1));
        // Completion is handled on the executor. Only status 0, meaning success, maps the sound;
        // the descriptor is closed either way.
        soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, final int sampleId, final int status) {
                // Moving the work to the executor lets findAlias wait for loadSound's synchronized
                // block without blocking the SoundPool callback thread.
                executor.submit(new Runnable() {
                    @Override
                    public void run() {
                        if (status == 0) {
                            updateSound(findAlias(sampleId), sampleId);
                        }
                        releaseResources(sampleId);
                    }
                });
            }
        });
        this.assets = assetManager;
    }

    /**
     * Reverse lookup from sample id to alias. It checks mapping first, then the sounds still
     * loading, and returns -1 if neither matches. It waits while loadSound is recording a load.
     */
    private synchronized int findAlias(int sampleId) {
        // This loop matches an alias whose sample id is already recorded; for a fresh load the
        // value is still -1, so the second loop finds it instead.
        for (Map.Entry<Integer, Integer> entry : mapping.entrySet()) {
            if (entry.getValue() == sampleId) {
                return entry.getKey();
            }
        }

        for (Map.Entry<Integer, Sound> entry : loadingSounds.entrySet()) {
            if (entry.getKey() == sampleId) {
                return ((AndroidSound) entry.getValue()).id;
            }
        }
        return -1;
    }

    /**
     * Returns one more than the largest alias in mapping: keys 0, 1 and 4 give 5, and an empty map
     * gives 0. After the top alias is unloaded, that alias can be handed out again.
     */
    private int generateUniqueAlias() {
        int uid = -1;
        Set<Integer> set = mapping.keySet();
        for (Integer key : set) {
            uid = Math.max(key, uid);
        }
        uid += 1;
        return uid;
    }

    private boolean isValid(int alias) {
        // False for unknown aliases and for the -1 placeholder of a load that has not completed.
        return mapping.containsKey(alias) && mapping.get(alias) > 0;
    }

    private void releaseResources(int sampleId) {
        if (resources.containsKey(sampleId)) {
            try {
                resources.get(sampleId).close();
            } catch (IOException e) {
                e.printStackTrace();
            } finally {
                resources.remove(sampleId);
            }
        }
    }

    private void updateSound(int alias, int sampleId) {
        // A negative alias from findAlias, or a sample id not in loadingSounds, leaves everything
        // unchanged.
        if (loadingSounds.containsKey(sampleId) && alias >= 0) {
            sounds.put(sampleId, loadingSounds.remove(sampleId));
            mapping.put(alias, sampleId);
        }
    }

    public Sound loadSound(final String fileName) {
        final int alias = generateUniqueAlias();
        final Sound sound = new AndroidSound(this, alias);
        // The -1 placeholder reserves the alias, so the next generateUniqueAlias call skips past
        // it before the load finishes.
        mapping.put(alias, -1);
        executor.submit(new Runnable() {
            @Override
            public void run() {
                try {
                    // If openFd throws, no load starts and the alias stays mapped to -1.
                    AssetFileDescriptor descriptor = assets.openFd(fileName);
                    // Holding the lock until the sample id is recorded means findAlias, which is
                    // also synchronized, sees it even if the load completes at once.
                    synchronized (AndroidSoundPlayer.this) {
                        int id = soundPool.load(descriptor, 1);
                        resources.put(id, descriptor);
                        loadingSounds.put(id, sound);
                    }
                } catch (IOException e) {

                }
            }
        });

        return sound;
    }

    public void onPause() {

    }

    public void onResume() {
        paused = false;
        // autoResume restarts only the streams that autoPause paused.
        soundPool.autoResume();
    }

    public void onSuspend() {
        // autoPause pauses every active stream, and the paused flag then blocks new plays.
        soundPool.autoPause();
        paused = true;
    }

    public void onUnpause() {

    }

    /**
     * mapping converts the alias to a sample id. The result is the stream id: -1 if play
     * throws, and 0 while paused, when nothing is played.
     */
    int playSound(int alias, int priority, int loops) {
        int id = -1;
        try {
            // Both channel volumes are fixed at 1 and the rate at 1.0; an alias missing from
            // mapping unboxes null and throws, which gives -1.
            id = paused ? 0 : soundPool.play(mapping.get(alias), 1, 1, priority, loops, 1.0f);
        } catch (Exception e) {
        }
        return id;
    }

    public void setPriority(int streamId, int priority) {
        soundPool.setPriority(streamId, priority);
    }

    public void setVolume(final int streamId, final float left, final float right) {
        // Queued on the executor, so this returns before SoundPool applies the volume.
        executor.submit(new Runnable() {
            @Override
            public void run() {
                soundPool.setVolume(streamId, left, right);
            }
        });
    }


    public void stop(int streamId) {
        try {
            soundPool.stop(streamId);
        } catch (Exception e) {

        }
    }

    void unloadSound(int alias) {
        if (!isValid(alias)) {
            return;
        }
        // Both lookups use the sample id, because SoundPool unloads by it and sounds is keyed by
        // it; the alias is removed last so that these reads still find it.
        soundPool.unload(mapping.get(alias));
        sounds.remove(mapping.get(alias));
        mapping.remove(alias);
    }

}
