package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;

import com.obbeno.primeapp.AppStart;
import com.obbeno.primeapp.R;
import com.obbeno.primeapp.activities.AppTutorialActivity;
import com.obbeno.primeapp.activities.HomeActivity;
import com.obbeno.primeapp.activities.LoginActivity;
import com.obbeno.primeapp.activities.SignUpActivity;
import com.obbeno.primeapp.engineering.EngineeringActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The login's round trip is timed (EventQueue.logEvent) and the engineering stats list shows it. */
@RunWith(RobolectricTestRunner.class)
public class LoadTimeTest {

    @Test
    public void loginTimeShowsOnTheEngineeringList() throws Exception {
        try (AppStart app = AppStart.start()) {
            app.launch();
            app.reach(AppTutorialActivity.class).onBackPressed();
            Activity home = app.reach(HomeActivity.class);
            app.open(new Intent(home, SignUpActivity.class).putExtra("IS_PURCHASE_FLOW", false).putExtra("is_drm_flow", false));
            app.reach(SignUpActivity.class).findViewById(R.id.login_button).performClick();
            LoginActivity login = app.reach(LoginActivity.class);
            AppStart.idle();
            ((EditText) login.findViewById(R.id.phone_number)).setText("nobody@mail.example");
            ((EditText) login.findViewById(R.id.password)).setText("pass#word1");
            login.findViewById(R.id.login_button).performClick();
            String before = EnggStatsFragment.getStatsLines().get(3);
            assertTrue(app.runUntil(() -> !EnggStatsFragment.getStatsLines().get(3).equals(before), AppStart.TIMEOUT_MS));

            EngineeringActivity engg = (EngineeringActivity) app.open(new Intent(login, EngineeringActivity.class));
            String line = (String) ((ListView) engg.findViewById(R.id.engg_stats_list)).getAdapter().getItem(3);
            assertTrue(line, line.matches("remote Login: \\d+"));
            assertEquals("remote Login: not captured", before);
        }
    }
}
