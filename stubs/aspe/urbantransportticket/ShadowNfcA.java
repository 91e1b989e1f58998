/*
 * Stand-in for the ticket card and the phone's NFC: a Robolectric shadow of android.nfc.tech.NfcA
 * that answers as a MIFARE Ultralight card of 16 pages of 4 bytes does. The card's memory travels
 * in the Tag that tagFor() makes, as the Tag's id, so each tapped Tag is its own card and the shadow
 * keeps no state between taps or tests.
 */
package aspe.urbantransportticket;

import android.nfc.Tag;
import android.nfc.TagLostException;
import android.nfc.tech.NfcA;
import android.nfc.tech.TagTechnology;
import android.os.Bundle;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowBasicTagTechnology;

import java.io.IOException;

@Implements(NfcA.class)
public class ShadowNfcA extends ShadowBasicTagTechnology {
    @RealObject
    private NfcA mNfcA;

    /** A card holding memory; fewer than 64 bytes is a card taken away after those bytes. */
    public static Tag tagFor(byte[] memory) {
        Bundle extras = new Bundle();
        extras.putShort("sak", (short) 0x00);
        extras.putByteArray("atqa", new byte[] {0x44, 0x00});
        return Tag.createMockTag(memory, new int[] {TagTechnology.NFC_A}, new Bundle[] {extras}, 0);
    }

    /** The Ultralight READ command (0x30, page): 16 bytes from that page on, wrapping past page 15. */
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected())
            throw new IllegalStateException("Call connect() first!");
        if (data.length != 2 || data[0] != 0x30 || data[1] < 0 || data[1] > 15)
            throw new IOException("Transceive failed");
        byte[] memory = mNfcA.getTag().getId();
        byte[] answer = new byte[16];
        for (int i = 0; i < answer.length; i++) {
            int at = (data[1] * 4 + i) % 64;
            if (at >= memory.length)
                throw new TagLostException("Tag was lost.");
            answer[i] = memory[at];
        }
        return answer;
    }
}
