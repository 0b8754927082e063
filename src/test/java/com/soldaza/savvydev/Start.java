package com.soldaza.savvydev;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The app's start under Robolectric, its host: opens each screen the manifest declares as a
 * launcher, and the preferences screen, prints what each one shows and saves a PNG of it under
 * target/. Run it with: mvn -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

    @Test
    public void start() throws Exception {
        host();
        List<Class<?>> screens = new ArrayList<>();
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(RuntimeEnvironment.getApplication().getPackageName());
        for (ResolveInfo info : RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(launcher, 0)) {
            screens.add(Class.forName(info.activityInfo.name));
        }
        screens.add(PodcastPreferences.class);
        for (Class<?> screen : screens) {
            Activity activity = Robolectric.buildActivity(screen.asSubclass(Activity.class)).setup().get();
            serve();
            System.out.println("== " + screen.getSimpleName() + ": " + Screens.texts(activity));
            View decor = activity.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
            decor.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream("target/" + screen.getSimpleName() + ".png")) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }

    /** The one AudioService, which the screens bind and start. */
    static ServiceController<AudioService> audioService;

    private static final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();

    /**
     * The host's part: the local server stands in for the podcast host and the live stream, and
     * every track MediaPlayer opens plays for 3 seconds; a bound or started service is its one
     * instance (AudioService binds for any intent, the cache for its START). Returns the
     * AudioService.
     */
    static AudioService host() throws Exception {
        localserver.LocalServer.start();
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
        services.clear();
        // A new process: no cache map is registered yet.
        org.robolectric.util.ReflectionHelpers.setStaticField(AudioCacheService.class, "maps", null);
        Application app = RuntimeEnvironment.getApplication();
        audioService = service(AudioService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                audioService.get().onBind(null));
        Intent cache = new Intent(AudioCacheService.ACTION_START, null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache, cache.getComponent(),
                service(AudioCacheService.class).get().onBind(cache));
        return audioService.get();
    }

    /** A service's one instance, created on first use. */
    @SuppressWarnings("unchecked")
    static <T extends Service> ServiceController<T> service(Class<T> type) {
        return (ServiceController<T>) services.computeIfAbsent(type, t -> Robolectric.buildService(type).create());
    }

    /**
     * Runs each service the app started, as Android would, until none is left: an IntentService
     * handles its intent, another service gets it in its one instance; what they post to the main
     * thread runs. Returns the intents.
     */
    static List<Intent> serve() {
        Application app = RuntimeEnvironment.getApplication();
        List<Intent> started = new ArrayList<>();
        ShadowLooper.idleMainLooper();
        for (Intent next; (next = shadowOf(app).getNextStartedService()) != null; ShadowLooper.idleMainLooper()) {
            started.add(next);
            run(next);
        }
        return started;
    }

    /** An IntentService handles the intent in a new instance, another service in its one instance. */
    static void run(Intent intent) {
        Class<? extends Service> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
        } catch (ClassNotFoundException e) {
            throw new AssertionError(e);
        }
        if (IntentService.class.isAssignableFrom(type)) {
            Robolectric.buildIntentService(type.asSubclass(IntentService.class), intent).create().handleIntent();
        } else {
            service(type).withIntent(intent).startCommand(0, 1);
        }
    }
}
