/*
 * Runs the SDK from the command line under Robolectric. main joins its arguments into the
 * "start.calls" property, runs run as a JUnit test, and exits 0 only if that test passed. run
 * points the SDK at local AccountServer and CollectServer instances, launches GameActivity, then
 * calls each listed method and runs settle after it. invoke finds a public method by name and
 * argument count across three classes, and convert turns each text argument into that parameter's
 * type. settle keeps the main looper moving and prints screens and dialogs until nothing new
 * happens for a while.
 */
package start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.aldetec.gamemoon.GameActivity;
import com.peldelia.gamelunesdk.util.Constants;
import com.velnetor.assetextractor.Extractor;
import com.velnetor.statistics.Collect;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import standin.AccountServer;
import standin.CollectServer;

/**
 * The start: Robolectric stands in for Android. It starts the stand-in servers on 127.0.0.1,
 * launches GameActivity as the system would, then plays Unity's part: it calls the GameActivity,
 * Extractor and Collect static methods named on the command line, in order, and prints each screen
 * that opens. The Unity stand-in prints each UnitySendMessage that comes back.
 * A call is name or name:arg,arg (an array argument is a;b;c), e.g. login "pay:gem_60,1001,s1".
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    /**
     * The classes are searched in this order, so a matching method in GameActivity is found before
     * one of the same name in Extractor or Collect.
     */
    private static final Class<?>[] UNITY_TARGETS = {GameActivity.class, Extractor.class, Collect.class};
    /**
     * Dialogs already printed, so one that stays open is printed only once.
     */
    private final List<Object> shown = new ArrayList<Object>();
    /**
     * The launched activity; it fills any Activity parameter of a called method.
     */
    private GameActivity game;

    public static void main(String[] args) {
        // Calls are joined with newlines because commas and colons already have meanings inside a
        // call.
        StringBuilder calls = new StringBuilder();
        for (String arg : args) {
            calls.append(arg).append('\n');
        }
        System.setProperty("start.calls", calls.toString());
        Result result = JUnitCore.runClasses(Start.class);
        for (Failure failure : result.getFailures()) {
            System.out.println(failure.getTrace());
        }
        // Each failure's trace is printed first; any failure makes the exit status 1.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    @Test
    public void run() throws Exception {
        // Both properties are set before GameActivity is built, so code that reads them from
        // launch on reaches the local servers.
        System.setProperty(Constants.API_URL_PROPERTY, AccountServer.start().url());
        System.setProperty("soltarix.collect.url", CollectServer.start().url());
        Application app = RuntimeEnvironment.getApplication();
        // Grants every permission the manifest requests, so no permission request stops the flow.
        shadowOf(app).grantPermissions(app.getPackageManager()
                .getPackageInfo(app.getPackageName(), android.content.pm.PackageManager.GET_PERMISSIONS)
                .requestedPermissions);
        game = Robolectric.buildActivity(GameActivity.class).setup().get();
        print(game);
        settle();
        for (String call : System.getProperty("start.calls", "").split("\n")) {
            if (call.trim().length() > 0) {
                System.out.println("> " + call);
                invoke(call.trim());
                settle();
            }
        }
    }

    private void invoke(String call) throws Exception {
        // "pay:gem_60,1001,s1" gives name "pay" and arguments gem_60, 1001 and s1. The split with
        // -1 keeps trailing empty arguments, so "f:a," gives "a" and "".
        String name = call.contains(":") ? call.substring(0, call.indexOf(':')) : call;
        String[] args = call.contains(":") ? call.substring(call.indexOf(':') + 1).split(",", -1) : new String[0];
        for (Class<?> target : UNITY_TARGETS) {
            for (Method method : target.getMethods()) {
                Class<?>[] types = method.getParameterTypes();
                // A leading Activity parameter is filled from game, not from the text, so it
                // counts as one more argument. For example, a method taking (Activity, String)
                // matches "name:x".
                int given = types.length > 0 && types[0] == Activity.class ? args.length + 1 : args.length;
                if (method.getName().equals(name) && types.length == given) {
                    // A null target means only static methods can be called this way.
                    method.invoke(null, convert(types, args));
                    return;
                }
            }
        }
        System.out.println("no such Unity call: " + call);
    }

    private Object[] convert(Class<?>[] types, String[] args) {
        Object[] values = new Object[types.length];
        int a = 0;
        for (int i = 0; i < types.length; i++) {
            Class<?> type = types[i];
            // Uses game without consuming a text argument; a counts only the text arguments used
            // so far.
            if (type == Activity.class) {
                values[i] = game;
                continue;
            }
            String arg = args[a++];
            if (type == int.class) {
                values[i] = Integer.parseInt(arg);
            } else if (type == long.class) {
                values[i] = Long.parseLong(arg);
            } else if (type == boolean.class) {
                values[i] = Boolean.parseBoolean(arg);
            } else if (type == String[].class) {
                // "a;b;c" becomes a three-element array.
                values[i] = arg.split(";");
            } else {
                // Every other parameter type receives the text unchanged.
                values[i] = arg;
            }
        }
        return values;
    }

    /* Runs the main looper until the background requests have answered, opening each started screen. */
    private void settle() throws InterruptedException {
        Application app = RuntimeEnvironment.getApplication();
        // Stops once 1.5 seconds pass with no new screen, or after 15 seconds at most. Only a
        // newly built activity restarts the quiet period; a printed dialog does not.
        long quietSince = System.currentTimeMillis();
        long end = quietSince + 15000;
        while (System.currentTimeMillis() - quietSince < 1500 && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedActivity();
            Dialog dialog = ShadowDialog.getLatestDialog();
            // The named activity is built and set up as the system would build it, then printed. A
            // class that cannot be loaded is printed as its intent.
            if (intent != null && intent.getComponent() != null) {
                try {
                    Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
                            .asSubclass(Activity.class);
                    print(Robolectric.buildActivity(type, intent).setup().get());
                } catch (ClassNotFoundException e) {
                    System.out.println("screen: " + intent);
                }
                quietSince = System.currentTimeMillis();
            } else if (intent != null) {
                System.out.println("screen: " + intent);
            } else if (dialog != null && dialog.isShowing() && !shown.contains(dialog)) {
                shown.add(dialog);
                System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
            } else {
                // Nothing new this round; a short sleep lets background threads answer.
                Thread.sleep(50);
            }
        }
    }

    private void print(Activity activity) {
        // Idling first runs posted work, so fragments added by it are listed.
        shadowOf(Looper.getMainLooper()).idle();
        StringBuilder line = new StringBuilder("screen: " + activity.getClass().getSimpleName());
        if (activity instanceof FragmentActivity) {
            for (Fragment fragment : ((FragmentActivity) activity).getSupportFragmentManager().getFragments()) {
                line.append(" / ").append(fragment.getClass().getSimpleName());
            }
        }
        System.out.println(line + " " + texts(activity.getWindow().getDecorView()));
    }

    /**
     * Walks the tree depth-first. A view that is not visible hides its whole subtree. A TextView
     * gives its text, or else its hint in brackets.
     */
    private List<String> texts(View view) {
        List<String> texts = new ArrayList<String>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView) {
            CharSequence text = ((TextView) view).getText();
            CharSequence hint = ((TextView) view).getHint();
            if (text != null && text.length() > 0) {
                texts.add(text.toString());
            } else if (hint != null && hint.length() > 0) {
                texts.add("[" + hint + "]");
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
