/*
 * The app's start under Robolectric, its host here: the broker's server stand-in on this machine,
 * the app's server setting pointed at it, the keystore stand-in added, then MainApp from the
 * manifest and AuthorizeActivity as the launcher starts them; prints what the screen shows.
 * Run by the README's start command, not by the tests.
 */
package stubs;

import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.garmetor.liteforex.activity.AuthorizeActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.security.Security;
import java.util.Map;

import static org.robolectric.Shadows.shadowOf;
import static android.os.Looper.getMainLooper;

@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @BeforeClass
    public static void startServer() throws Exception {
        BrokerServer server = new BrokerServer(0, Map.of("trader@example.com", "password123"));
        System.setProperty("broker.server", server.address);
        Security.addProvider(new AndroidKeyStoreProvider());
    }

    @Test
    public void start() throws Exception {
        AuthorizeActivity activity = Robolectric.buildActivity(AuthorizeActivity.class).setup().get();
        for (int i = 0; i < 50; i++) {
            shadowOf(getMainLooper()).idle();
            Thread.sleep(20);
        }
        StringBuilder screen = new StringBuilder();
        describe(activity.getWindow().getDecorView(), screen);
        System.out.println("The screen shows:\n" + screen);
    }

    static void describe(View view, StringBuilder screen) {
        if (!view.isShown()) {
            return;
        }
        if (view instanceof EditText) {
            screen.append("  field: ").append(((EditText) view).getHint()).append('\n');
        } else if (view instanceof Button) {
            screen.append("  button: ").append(((Button) view).getText()).append('\n');
        } else if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            screen.append("  text: ").append(((TextView) view).getText()).append('\n');
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                describe(((ViewGroup) view).getChildAt(i), screen);
            }
        }
    }
}
