/*
 * Robolectric tests that write ticket fields bit by bit into a 64-byte card image, tap it into
 * TicketActivity through TapCard, and check the text the activity shows. The put helper lays down
 * big-endian bit fields, and ticket writes the shared header from page 4, which the layout
 * builders then extend. Time-based tests read the clock in Moscow, set a pass ten minutes back and
 * derive the expected minutes left from that same reading. Most tests start a fresh activity; one
 * reuses a controller to check that a second tap replaces the first.
 */
package aspe.urbantransportticket;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.nfc.NfcAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.LocalDate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TicketActivityTest {
    /**
     * Ticket number from which the tests expect the new layout: ticketNumberBorderChoosesTheLayout
     * reads BORDER - 1 as old and BORDER as new.
     */
    private static final long BORDER = 2552321001L;

    /** Writes value into length bits of the card from bit offset on, highest bit first. */
    private static void put(byte[] card, int offset, int length, long value) {
        // Only ORs bits in and never clears them, so each field must land on zeroed bits. Bits of
        // value above length are dropped. Example: bit 130 is byte 16, mask 0x80 >> 2 = 0x20.
        for (int k = 0; k < length; k++) {
            int bit = offset + k;
            if (((value >> (length - 1 - k)) & 1) != 0)
                card[bit / 8] |= 0x80 >> (bit % 8);
        }
    }

    /** Page 4 on: application (10 bits), ticket type (10 bits), ticket number (32 bits). */
    private static byte[] ticket(int app, int type, long number) {
        // 16 pages of 4 bytes; page 4 starts at byte 16, bit 128.
        byte[] card = new byte[64];
        put(card, 128, 10, app);
        put(card, 138, 10, type);
        // The fields run 128-137, 138-147 and 148-179, all ending before page 6 at bit 192.
        put(card, 148, 32, number);
        return card;
    }

    /** An old-layout ticket: dates are days after 31/12/1991, its fields in pages 6, 8, 9 and 11. */
    private static byte[] oldTicket(int type) {
        // 123456789 is below BORDER, so the old layout is read.
        byte[] card = ticket(279, type, 123456789);
        put(card, 192, 16, 12000);     // shelf life
        put(card, 256, 16, 11000);     // issue date
        put(card, 272, 8, 30);         // valid days
        put(card, 288, 8, 128);        // transport
        put(card, 296, 8, 7);          // trips
        put(card, 304, 16, 2345);      // validator
        put(card, 352, 16, 11005);     // last pass date
        // The minute of the day, 7 * 60 + 15 = 435, sits above the low five bits, which hold 8;
        // the test expects it shown as 07:15.
        put(card, 368, 16, 8 + 32 * (7 * 60 + 15));
        return card;
    }

    /** A 1-day ticket (419) issued today whose end is 5 hours 30 minutes and some seconds from now. */
    private static byte[] oneDayTicket(ZonedDateTime now) {
        byte[] card = ticket(279, 419, 123456789);
        // Day count from 31/12/2015, in 12 bits, so 1/1/2016 is day 1.
        put(card, 192, 12, days(now));
        // 662 units of 30 s are 331 minutes. Dividing now's seconds by 30 drops up to 29 s, so at
        // the tap the end lies a little under 5 h 31 min away, which shows as 05:30.
        put(card, 204, 20, now.toLocalTime().toSecondOfDay() / 30 + 662);   // end, in 30 s from 00:00
        return card;
    }

    /** A ticket issued today, last passed at the minute of the day pass. */
    private static byte[] passedToday(int type, long number, ZonedDateTime now, int pass) {
        byte[] card = ticket(279, type, number);
        put(card, 192, 12, days(now));
        // The pass minute is shifted left one bit with the low bit set, as in
        // showsLastPassValidatorAndTransport.
        put(card, 224, 20, 2 * pass + 1);
        return card;
    }

    /** Now in Moscow, out of the last seconds of a minute, so that the tap sees the same minute. */
    private static ZonedDateTime now() throws InterruptedException {
        // Within 5 s of the next minute, waits 6 s, so the minute the test computes matches the
        // minute the tap sees.
        if (ZonedDateTime.now(ZoneId.of("Europe/Moscow")).getSecond() >= 55)
            Thread.sleep(6000);
        return ZonedDateTime.now(ZoneId.of("Europe/Moscow"));
    }

    private static long days(ZonedDateTime now) {
        // Example: 9 April 2016 is 31 + 29 + 31 + 9 = day 100.
        return ChronoUnit.DAYS.between(LocalDate.of(2015, 12, 31), now.toLocalDate());
    }

    private static String tap(byte[] card) {
        return TapCard.tap(TapCard.start(), card);
    }

    @Test
    public void techDiscoveredStartsTicketActivityWhichShowsTheCardsPages() {
        Intent intent = new Intent(NfcAdapter.ACTION_TECH_DISCOVERED);
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager()
                .queryIntentActivities(intent, 0);
        // The manifest must route ACTION_TECH_DISCOVERED to TicketActivity first.
        assertEquals(TicketActivity.class.getName(), found.get(0).activityInfo.name);

        byte[] card = new byte[64];
        // Byte i holds i, so page n dumps as bytes 4n to 4n + 3.
        for (int i = 0; i < card.length; i++)
            card[i] = (byte) i;
        intent.putExtra(NfcAdapter.EXTRA_TAG, ShadowNfcA.tagFor(card));
        // Here the tag comes in the creating intent, not as a new intent as in tap.
        String screen = TapCard.screen(Robolectric.buildActivity(TicketActivity.class, intent).setup().get());
        assertTrue(screen.contains("\nPage 0: 00010203\nPage 1: 04050607\n"));
        assertTrue(screen.endsWith("\nPage 14: 38393a3b\nPage 15: 3c3d3e3f"));
    }

    @Test
    public void showsApplicationTypeAndNumber() {
        String screen = tap(ticket(264, 608, 987654321));
        // The number is zero-padded to ten digits.
        assertTrue(screen.contains("Ticket number: 0987654321\nApplication: 264\nTicket type: 608\n"));
    }

    @Test
    public void newLayoutDatesCountFrom2016() {
        byte[] card = ticket(279, 410, BORDER + 1000);
        // Day 100 is 09/04/2016.
        put(card, 192, 12, 100);
        put(card, 204, 8, 10);
        String screen = tap(card);
        assertTrue(screen.contains("Issue date: 09/04/2016\nValid till: 23/04/2016\n"));
        assertFalse(screen.contains("Shelf life"));
    }

    @Test
    public void oldLayoutDatesCountFrom1992() {
        // Old-layout dates: 11000 days give 2022-02-11 and 12000 give 07/11/2024; valid days shows
        // as the plain 30.
        String screen = tap(oldTicket(608));
        assertTrue(screen.contains("Issue date: 2022-02-11\nValid till: 30\nShelf life: 07/11/2024\n"));
    }

    @Test
    public void showsTripsLeft() {
        byte[] card = ticket(279, 410, BORDER);
        put(card, 256, 8, 20);
        assertTrue(tap(card).contains("Trips left: 20\n"));
    }

    @Test
    public void showsLastPassValidatorAndTransport() {
        byte[] card = ticket(279, 410, BORDER);
        put(card, 192, 12, 100);
        // 24 * 60 + 10 * 60 + 5 = 2045 minutes after the start of the issue day 09/04/2016, that
        // is 10/04/2016 10:05.
        put(card, 224, 20, 2 * (24 * 60 + 10 * 60 + 5) + 1);  // a day and 10:05 after the issue
        put(card, 248, 8, 1);
        put(card, 264, 16, 4321);
        String screen = tap(card);
        assertTrue(screen.contains("Last pass: 10/04/2016 10:05\n"));
        assertTrue(screen.contains("Last validator: 4321\nTransport type: 64\n"));
        // With bit 248 clear, the transport shows 128 rather than the 64 set above.
        assertTrue(tap(ticket(279, 419, 123456789)).contains("Transport type: 128\n"));   // old 1-day, bit clear
    }

    @Test
    public void ninetyMinuteTicketShowsLastTransferAndMinutesLeft() throws InterruptedException {
        ZonedDateTime now = now();
        int minute = now.getHour() * 60 + now.getMinute();
        // Ten minutes back, clamped at 0 just after midnight, so minutes left is usually 90 - 10 =
        // 80.
        int pass = Math.max(minute - 10, 0);
        byte[] card = passedToday(437, 123456789, now, pass);
        // The tests take 4 units as one minute, so 12 is 3 minutes after the pass.
        put(card, 244, 12, 4 * 3);   // the transfer 3 minutes after the pass
        String screen = tap(card);
        String date = now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy "));
        assertTrue(screen.contains(String.format("Last transfer: %s%02d:%02d\n", date, (pass + 3) / 60, (pass + 3) % 60)));
        assertTrue(screen.contains("Minutes left (90 minutes): " + (90 - minute + pass) + "\n"));
    }

    @Test
    public void newLayoutSingleTicketShowsMinutesLeft() throws InterruptedException {
        ZonedDateTime now = now();
        int minute = now.getHour() * 60 + now.getMinute();
        int pass = Math.max(minute - 10, 0);
        assertTrue(tap(passedToday(410, BORDER, now, pass)).contains("Minutes left (single): " + (90 - minute + pass) + "\n"));
    }

    @Test
    public void oneDayTicketShowsTimeLeft() throws InterruptedException {
        assertTrue(tap(oneDayTicket(now())).contains("Time left (1 day): 05:30\n"));
    }

    @Test
    public void promptsWithoutTagAndSaysSoWhenTheCardIsTakenAway() {
        ActivityController<TicketActivity> controller = TapCard.start();
        assertEquals("Hold a ticket to the back of the phone", TapCard.screen(controller.get()));
        // ShadowNfcA throws TagLostException when a read goes past byte 40, which the activity
        // shows as the retry message.
        byte[] away = new byte[40];
        assertEquals("The ticket could not be read, hold it to the phone again", TapCard.tap(controller, away));
    }

    @Test
    public void secondTapShowsOnlyTheSecondCard() throws InterruptedException {
        ActivityController<TicketActivity> controller = TapCard.start();
        assertTrue(TapCard.tap(controller, oneDayTicket(now())).contains("Time left (1 day): "));
        String screen = TapCard.tap(controller, ticket(264, 410, BORDER));
        assertTrue(screen.startsWith("Ticket number: 2552321001\nApplication: 264\nTicket type: 410\n"));
        // 0123456789 is the first card's padded number; nothing from the earlier tap may remain.
        assertFalse(screen.contains("0123456789"));
        assertFalse(screen.contains("Time left"));
    }

    @Test
    public void ticketNumberBorderChoosesTheLayout() {
        for (long number : new long[] {BORDER - 1, BORDER}) {
            byte[] card = ticket(279, 410, number);
            // Both layouts' issue dates are present, so only the ticket number decides which one
            // is shown.
            put(card, 192, 12, 100);     // new layout: issue date in page 6
            put(card, 256, 16, 11000);   // old layout: issue date in page 8
            String issued = number < BORDER ? "Issue date: 2022-02-11\n" : "Issue date: 09/04/2016\n";
            assertTrue(tap(card).contains(issued));
        }
    }

    @Test
    public void otherOldTicketsReadTheFieldsA608Reads() {
        String of608 = tap(oldTicket(608));
        assertTrue(of608.contains("Trips left: 7\nLast pass: 16/02/2022 07:15\n"));
        assertTrue(of608.contains("Last validator: 2345\nTransport type: 128\n"));
        String ofOther = tap(oldTicket(330));
        // Compares everything from Issue date up to the page dump, so type 330 must show the same
        // fields as 608.
        assertEquals(of608.substring(of608.indexOf("Issue date"), of608.indexOf("Page")),
                ofOther.substring(ofOther.indexOf("Issue date"), ofOther.indexOf("Page")));
    }
}
