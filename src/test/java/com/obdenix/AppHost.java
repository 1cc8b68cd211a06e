package com.obdenix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.util.HashMap;
import java.util.Map;

/**
 * The host's part that Android plays for the app, and Robolectric does not: it hands the app the binders of the
 * services it binds, and runs the services it starts. A plain service keeps one instance, as on a device; an
 * IntentService handles each intent in a new instance, on the calling thread.
 */
final class AppHost {

    private final Application application;
    private final Map<Class<?>, ServiceController<?>> running = new HashMap<>();

    AppHost(Application application) {
        this.application = application;
        // Each test has a new application: the support library's LocalBroadcastManager, a process-wide singleton,
        // starts anew with it, as in a new process.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
    }

    /** The running instance of a plain service, created on first use. */
    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> serviceClass) {
        ServiceController<?> controller = running.get(serviceClass);
        if (controller == null) {
            controller = Robolectric.buildService(serviceClass).create();
            running.put(serviceClass, controller);
        }
        return (T) controller.get();
    }

    /** Lets the screen's binds reach the running services: the player's start and play intents, and the cache. */
    void offerBindings() {
        offerBinding(new Intent("com.obdenix.audio.action.START", null, application, AudioService.class));
        offerBinding(new Intent("com.obdenix.audio.action.PLAY", null, application, AudioService.class));
        offerBinding(new Intent("com.obdenix.AudioCache.action.START", null, application, AudioCacheService.class));
    }

    /** Lets bindService with this intent reach the running instance of its service. */
    void offerBinding(Intent intent) {
        Class<? extends Service> serviceClass = serviceClass(intent);
        IBinder binder = service(serviceClass).onBind(intent);
        shadowOf(application).setComponentNameAndServiceForBindServiceForIntent(intent,
                new ComponentName(application, serviceClass), binder);
    }

    /** Runs every started service until none is left, letting the main looper deliver what they post. */
    void runStartedServices() {
        ShadowLooper.idleMainLooper();
        Intent intent;
        while ((intent = shadowOf(application).getNextStartedService()) != null) {
            Class<? extends Service> serviceClass = serviceClass(intent);
            if (IntentService.class.isAssignableFrom(serviceClass)) {
                @SuppressWarnings("unchecked")
                Class<? extends IntentService> intentServiceClass = (Class<? extends IntentService>) serviceClass;
                Robolectric.buildIntentService(intentServiceClass, intent).create().handleIntent().destroy();
            } else {
                service(serviceClass).onStartCommand(intent, 0, 1);
            }
            ShadowLooper.idleMainLooper();
        }
    }

    @SuppressWarnings("unchecked")
    private static Class<? extends Service> serviceClass(Intent intent) {
        try {
            return (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
