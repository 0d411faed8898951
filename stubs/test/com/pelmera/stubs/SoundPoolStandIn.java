/*
 * Stand-in for the device's SoundPool, registered in robolectric.properties. Robolectric's own
 * shadow leaves a sample loaded from an asset's file descriptor to native code that answers 0 for
 * every sample; a device numbers its samples from 1, as this does, so each play can be told apart
 * by its sample. Everything else is Robolectric's ShadowSoundPool.
 */
package com.pelmera.stubs;

import android.content.res.AssetFileDescriptor;
import android.media.SoundPool;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSoundPool;

@Implements(SoundPool.class)
public class SoundPoolStandIn extends ShadowSoundPool {
    private int samples = 0;

    @Implementation
    protected int load(AssetFileDescriptor asset, int priority) {
        // Ignores the asset and decodes no sound, unlike a device's SoundPool; sample ids simply
        // count up from 1.
        return ++samples;
    }
}
