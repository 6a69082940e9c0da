/*
 * Shadows NativeActivity so that onCreate runs only Activity.onCreate, unlike Android, whose
 * NativeActivity.onCreate also loads and starts the native code.
 */
package com.mu.online;

import static org.robolectric.util.reflector.Reflector.reflector;

import android.app.Activity;
import android.app.NativeActivity;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

/**
 * Stand-in for the native engine's host glue: a Robolectric shadow of NativeActivity. The engine
 * (libmuclient) is not rebuilt and no JNI library is loaded. NativeActivity.onCreate would load
 * the native code through a BaseDexClassLoader, which the JVM does not have, so this shadow runs
 * only Activity.onCreate. NativeActivity's other native calls are no-ops under Robolectric.
 */
@Implements(NativeActivity.class)
public class ShadowNativeActivity extends ShadowActivity {

    @RealObject
    private NativeActivity realNativeActivity;

    @Implementation
    protected void onCreate(Bundle savedInstanceState) {
        reflector(ActivityReflector.class, realNativeActivity).onCreate(savedInstanceState);
    }

    @ForType(Activity.class)
    interface ActivityReflector {
        @Direct
        void onCreate(Bundle savedInstanceState);
    }
}
