/*
 * The start command, with Robolectric as the phone: opens TicketActivity as the launcher does and
 * prints its screen, then taps each card named in -Dcard (comma-separated files of the card's memory
 * in hex, whitespace ignored) and prints the screen again.
 *   mvn -q test -Dtest=TapCard -Dcard=stubs/cards/FILE.hex
 * Its name is not one that surefire picks up by itself, so a plain test run leaves it out.
 */
package aspe.urbantransportticket;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class TapCard {
    @Test
    public void tapCards() throws IOException {
        ActivityController<TicketActivity> controller = start();
        System.out.println(screen(controller.get()));
        for (String file : System.getProperty("card", "").split(",")) {
            if (file.isEmpty())
                continue;
            String hex = new String(Files.readAllBytes(Paths.get(file))).replaceAll("\\s", "");
            byte[] memory = new byte[hex.length() / 2];
            for (int i = 0; i < memory.length; i++)
                memory[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
            System.out.println("\n== " + file);
            System.out.println(tap(controller, memory));
        }
    }

    static ActivityController<TicketActivity> start() {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        return Robolectric.buildActivity(TicketActivity.class, launcher).setup();
    }

    /** Holds the card to the phone: the tag comes to the running activity as a new intent. */
    static String tap(ActivityController<TicketActivity> controller, byte[] memory) {
        controller.newIntent(new Intent(NfcAdapter.ACTION_TECH_DISCOVERED)
                .putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcA.tagFor(memory)));
        return screen(controller.get());
    }

    static String screen(Activity activity) {
        ViewGroup content = activity.findViewById(android.R.id.content);
        return ((TextView) content.getChildAt(0)).getText().toString();
    }
}
