/*
 * Starts every activity that the app's manifest lists under MAIN/LAUNCHER, one after another, in a
 * Robolectric host, and saves what each one draws. For each activity, launch runs it through its
 * full start and hands surface callbacks to any SurfaceView that implements them. It then runs the
 * pending main-looper work and draws the window's decor view into a bitmap.
 */
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

/**
 * The app's start in its host: opens each MAIN/LAUNCHER activity of the manifest as the launcher
 * does, delivers the surface callbacks as Android would, and writes a PNG screenshot of each
 * screen to target/screens/. Not a test: run it by name (see README).
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class LaunchApp {
    @Test
    public void launch() throws Exception {
        String pkg = RuntimeEnvironment.getApplication().getPackageName();
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(pkg);
        // Resolves the launcher entries the way the home screen would; the package filter leaves
        // out other apps' activities.
        List<ResolveInfo> launchers = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(main, 0);
        File folder = new File("target/screens");
        folder.mkdirs();
        for (ResolveInfo launcher : launchers) {
            // asSubclass fails at once if a manifest entry is not an Activity.
            Class<? extends Activity> type = Class.forName(launcher.activityInfo.name).asSubclass(Activity.class);
            Intent intent = new Intent(main).setClassName(pkg, launcher.activityInfo.name);
            // setup runs create, start, post-create, resume and visible, so the window's views are
            // laid out before drawing.
            Activity activity = Robolectric.buildActivity(type, intent).setup().get();
            View root = activity.getWindow().getDecorView();
            // Without this, SurfaceView callbacks never fire in this host.
            deliverSurfaceCallbacks(root);
            // Runs work posted by the callbacks before the snapshot is taken.
            shadowOf(Looper.getMainLooper()).idle();
            Bitmap screen = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            root.draw(new Canvas(screen));
            File file = new File(folder, type.getSimpleName() + ".png");
            try (FileOutputStream out = new FileOutputStream(file)) {
                screen.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("started " + launcher.activityInfo.name + ", screenshot " + file);
        }
    }

    private static void deliverSurfaceCallbacks(View view) {
        // Only views that are both a SurfaceView and their own callback get calls; callbacks that
        // others registered on the holder are not reached.
        if (view instanceof SurfaceView && view instanceof SurfaceHolder.Callback) {
            SurfaceHolder.Callback callback = (SurfaceHolder.Callback) view;
            SurfaceHolder holder = ((SurfaceView) view).getHolder();
            callback.surfaceCreated(holder);
            // Reports the view's current laid-out size as the surface size.
            callback.surfaceChanged(holder, PixelFormat.RGBA_8888, view.getWidth(), view.getHeight());
        }
        // Walks the whole view tree depth first.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                deliverSurfaceCallbacks(((ViewGroup) view).getChildAt(i));
        }
    }
}
