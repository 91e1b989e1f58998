/*
 * Reads a transport ticket card over NFC each time the activity is created or receives a new
 * intent, and shows what it finds as text. The four answers to the tester's prepared commands are
 * stored on a MifareUltralightTagTester instance. Its Get methods run only after all four answers
 * are stored. The decoded values are then read from that class's static fields, followed by a raw
 * dump of four pages per answer.
 */
package aspe.urbantransportticket;

import android.app.Activity;
import android.content.Intent;
import android.nfc.NfcAdapter;
import android.nfc.Tag;
import android.nfc.tech.NfcA;
import android.os.Bundle;
import android.widget.TextView;

import java.io.IOException;

public class TicketActivity extends Activity {
    /**
     * Created in onCreate before the first onNewIntent call, so every path below can write to it.
     */
    private TextView mText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mText = new TextView(this);
        setContentView(mText);
        // Sends the launching intent down the same path, so a tag that started the activity is
        // read at once; any other launch shows the prompt.
        onNewIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        Tag tag = intent.getParcelableExtra(NfcAdapter.EXTRA_TAG);
        if (tag == null) {
            mText.setText("Hold a ticket to the back of the phone");
            return;
        }
        MifareUltralightTagTester tester = new MifareUltralightTagTester();
        tester.Init();
        // try-with-resources closes the NfcA connection even when a transceive throws.
        try (NfcA nfcA = NfcA.get(tag)) {
            nfcA.connect();
            tester.responseAPDU_0_15 = nfcA.transceive(tester.Bytes_0_15);
            tester.responseAPDU_16_31 = nfcA.transceive(tester.Bytes_16_31);
            tester.responseAPDU_32_47 = nfcA.transceive(tester.Bytes_32_47);
            tester.responseAPDU_48_63 = nfcA.transceive(tester.Bytes_48_63);
        } catch (IOException e) {
            // Any IOException, including a card pulled away mid-read, returns before decoding, so
            // a partial read never reaches the screen.
            mText.setText("The ticket could not be read, hold it to the phone again");
            return;
        }
        tester.GetAppId();
        tester.GetTicketId();
        tester.GetTicketNum();
        tester.GetCardShelfLife();
        tester.GetTicketIsDate();
        tester.GetValPer();
        tester.GetTicketRemFixedDays();
        tester.GetTicketLastPass();
        tester.GetTicketRemTrip();
        tester.GetTicketTransTypes();
        tester.GetTicketLastTurnstile();

        StringBuilder text = new StringBuilder();
        // Labels whose value is empty are left out by addLine.
        addLine(text, "Ticket number", MifareUltralightTagTester.mTickNum);
        addLine(text, "Application", MifareUltralightTagTester.mAppId);
        addLine(text, "Ticket type", MifareUltralightTagTester.mTickId);
        addLine(text, "Issue date", MifareUltralightTagTester.mTickIsDate);
        addLine(text, "Valid till", MifareUltralightTagTester.mTickValPer);
        addLine(text, "Shelf life", MifareUltralightTagTester.mCardslife);
        addLine(text, "Trips left", MifareUltralightTagTester.mTickRemTrip);
        addLine(text, "Last pass", MifareUltralightTagTester.mTickLastPass);
        addLine(text, "Last transfer", MifareUltralightTagTester.mCardLastTransfer);
        addLine(text, "Minutes left (90 minutes)", MifareUltralightTagTester.mCardRemMin90);
        addLine(text, "Minutes left (single)", MifareUltralightTagTester.mCardRemMinSingle);
        addLine(text, "Time left (1 day)", MifareUltralightTagTester.mCardRemFixedDay);
        addLine(text, "Last validator", MifareUltralightTagTester.mTickLastTurn);
        addLine(text, "Transport type", MifareUltralightTagTester.mTickTransType);

        byte[][] answers = {tester.responseAPDU_0_15, tester.responseAPDU_16_31,
                tester.responseAPDU_32_47, tester.responseAPDU_48_63};
        for (int i = 0; i < answers.length; i++) {
            // GetPage0 to GetPage3 are called after responseAPDU is set, so each group of four
            // pages comes from answer i.
            tester.responseAPDU = answers[i];
            String[] pages = {tester.GetPage0(), tester.GetPage1(), tester.GetPage2(), tester.GetPage3()};
            for (int j = 0; j < pages.length; j++)
                text.append("\nPage ").append(i * 4 + j).append(": ").append(pages[j]);
        }
        mText.setText(text.toString());
    }

    /**
     * value must not be null, since isEmpty on null throws NullPointerException.
     */
    private void addLine(StringBuilder text, String label, String value) {
        if (!value.isEmpty())
            text.append(label).append(": ").append(value).append("\n");
    }
}
