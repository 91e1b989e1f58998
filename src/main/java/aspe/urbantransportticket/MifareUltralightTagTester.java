/*
 * Decodes bit-packed fields from 16-byte response buffers into public static strings: IDs, a
 * ten-digit number, issue and end dates, trips left, last pass time, a last-turnstile value, a
 * type code and minutes left in a 90-minute window. Callers fill responseAPDU_16_31 and
 * responseAPDU_32_47, call Init, then run GetAppId, GetTicketId and GetTicketNum before the rest,
 * because mTick and mTickNum (through IsUpdated) choose the branch every later decoder takes.
 * Dates are built by moving the shared curcalendar to a base day, adding a day count and
 * formatting it, so what one method leaves in curcalendar is where the next one starts.
 */
package aspe.urbantransportticket;

import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Formatter;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;
import java.util.TimeZone;

/**
 * Decoded results live in static fields, so one read's values are visible everywhere and stay
 * until Init clears them.
 */
public class MifareUltralightTagTester {
    public static Map<String, String[]> map_Res = new HashMap<>();
    static Map<String, String> map_AppId = new HashMap<>();
    static Map<String, String> map_TicketId = new HashMap<>();
    static Map<String, String> map_TransType = new HashMap<>();

    private static String[] mArrTech = null;
    private static final String TAG = MifareUltralightTagTester.class.getSimpleName();
    /**
     * Decimal string of the 10-bit field decoded by GetAppId.
     */
    public static String mAppId = "";
    public static String mTickId = "";
    /**
     * Numeric form of the field decoded by GetTicketId; the values 419, 437, 608 and 411 pick the
     * decoding branch in the Get methods.
     */
    public static int mTick = 0;
    /**
     * Ten-digit zero-padded decimal from GetTicketNum; IsUpdated parses it, so it must be filled
     * before any branching decoder runs.
     */
    public static String mTickNum = "";
    /**
     * Issue date; the branch taken decides whether it is dd/MM/yyyy or yyyy-MM-dd.
     */
    public static String mTickIsDate = "";
    public static String mTickEDate = ""; // Valid Period to EDate
    public static String mTickValPer = ""; // Token Valid Period
    public static String mTickRemTrip = ""; // Token Ticket Trips
    public static String mTickLastPassDate = ""; // last pass date
    public static String mTickLastPassTime = "";
    /**
     * dd/MM/yyyy HH:mm, left unchanged when no pass time is stored.
     */
    public static String mTickLastPass = "";
    public static String mTickLastTurn = "";
    public static String mTickTransType = "";
    /**
     * Last-pass time plus mCardInterval, in the same format as mTickLastPass; only the 437 branch
     * of GetTicketLastPass writes it.
     */
    public static String mCardLastTransfer = "";
    /**
     * Minutes written by the 437 branch of GetTicketLastPass (raw 12-bit value divided by 4) and
     * subtracted again when the 90-minute count is computed.
     */
    public static int    mCardInterval = 0;
    /**
     * Minutes left, 0 to 90, as a string, or empty when the current time falls outside that range
     * or on another day.
     */
    public static String mCardRemMin90 = "";
    /**
     * Set to 1 or 3 by GetAppId and to 2 by GetTicketId; Init does not reset it, so it keeps the
     * last matched value across reads.
     */
    public static int    Tick = 1;
    public static String mCardslife = "";
    /**
     * Same 90-minute count as mCardRemMin90, but filled by the non-negative path of
     * GetTicketLastPass.
     */
    public static String mCardRemMinSingle = "";
    /**
     * HH:mm left until ValPerMs1Day; only filled when mTick is 419.
     */
    public static String mCardRemFixedDay = "";
    /**
     * End of validity in epoch milliseconds, written only by the 419 branch of GetValPer and read
     * by GetTicketRemFixedDays; Init does not clear it.
     */
    private long          ValPerMs1Day = 0;

    /**
     * Shared date cursor: decoders set it to a base (31 Dec 1991, or day 0 of January 2016), add
     * whole days as 24-hour steps and format it; some paths leave it on the decoded date for the
     * next method to build on.
     */
    public static GregorianCalendar curcalendar = null;
    /**
     * Null until Init creates it; later moved to today's date for the remaining-time calculations.
     */
    private static GregorianCalendar mycalendar = null;

    byte[] responseAPDU_0_15;
    /**
     * Response bytes supplied by the caller; decoders index positions 0 to 15, so it must hold at
     * least 16 bytes before they run.
     */
    byte[] responseAPDU_16_31;
    /**
     * Second response buffer, read at positions 0 to 15 by the date, trip, turnstile and type
     * decoders.
     */
    byte[] responseAPDU_32_47;
    byte[] responseAPDU_48_63;
    /**
     * Buffer that the GetPage methods cut into four equal quarters.
     */
    byte[] responseAPDU;
    byte[] bPage;
    String sPage = "";
    int i,j;

    byte[] Bytes_0_15 = {0x30, 0x00};
    byte[] Bytes_16_31 = {0x30, 0x04};
    byte[] Bytes_32_47 = {0x30, 0x08};
    byte[] Bytes_48_63 = {0x30, 0x0C};

    public static String mcardData = "";
    /**
     * Decimal threshold that IsUpdated parses and compares mTickNum against.
     */
    private final String mbordernum = "2552321001";

    public MifareUltralightTagTester() {}

    /**
     * Clears the decoded strings and counters, resets curcalendar to its base and creates
     * mycalendar; it must precede the decoders, which dereference both calendars.
     */
    public void Init(){
        mAppId = "";
        mTickId = "";
        mTick = 0;
        mTickNum = "";
        mTickIsDate = "";
        mTickEDate = "";
        mTickValPer = "";
        mTickRemTrip = "";
        mTickLastPassDate = "";
        mTickLastPassTime = "";
        mTickLastPass = "";
        mTickLastTurn = "";
        mTickTransType = "";
        mCardLastTransfer = "";
        mCardInterval = 0;
        mCardRemMin90 = "";
        mCardRemMinSingle = "";
        mCardslife = "";
        mCardRemFixedDay = "";
        InitCalendar();
        // Holds the moment of creation; later set(year, month, day) calls change only the date
        // fields, so the hour and minute compared in GetTicketLastPass are those captured here.
        mycalendar = new GregorianCalendar();
    }

    /**
     * Returns the first quarter of responseAPDU as hex; with 16 bytes each quarter is 4 bytes,
     * i.e. 8 hex characters. If the length is not divisible by 4, the trailing bytes belong to no
     * quarter.
     */
    public String GetPage0(){
        bPage = new byte[responseAPDU.length/4];
        for(i = 0;i < (responseAPDU.length/4);i++)
            bPage[i] = responseAPDU[i];
        sPage = byteArrayToHexString(bPage);
        return sPage;
    }

    /**
     * Second quarter: indices length/4 up to 2*length/4, shifted back to start at 0 in bPage.
     */
    public String GetPage1(){
            bPage = new byte[responseAPDU.length/4];
            for(int i = responseAPDU.length/4;i < ((responseAPDU.length/4) * 2);i++)
                bPage[i-(responseAPDU.length/4)] = responseAPDU[i];

            sPage = byteArrayToHexString(bPage);
            return sPage;
    }

    /**
     * Third quarter, indices 2*length/4 up to 3*length/4.
     */
    public String GetPage2(){
            bPage = new byte[responseAPDU.length/4];
            for(i = (responseAPDU.length/4) * 2;i < ((responseAPDU.length/4) * 3);i++)
                bPage[i-((responseAPDU.length/4) * 2)] =  responseAPDU[i];
        sPage = byteArrayToHexString(bPage);
        return sPage;
    }
    /**
     * Fourth quarter, indices 3*length/4 up to 4*length/4.
     */
    public String GetPage3(){
        bPage = new byte[responseAPDU.length/4];
        for(i = (responseAPDU.length/4) * 3;i < ((responseAPDU.length/4) * 4);i++)
            bPage[i-((responseAPDU.length/4) * 3)] = responseAPDU[i];

        sPage = byteArrayToHexString(bPage);
        return sPage;
    }

    /**
     * Reads bytes 0 and 1 as an unsigned 16-bit value and keeps its top 10 bits. Example: 0x45,
     * 0xC0 gives 0x45C0 = 17856; 17856 >> 6 = 279, so mAppId becomes "279" and Tick becomes 1.
     */
    public void GetAppId(){
        byte res1 = responseAPDU_16_31[0];
        byte res2 = responseAPDU_16_31[1];
        int res3 = 0;
        int res4 = 0;
        int id = 0;
        String res = "";
        StringBuilder appid = null;

        // Two leading zero bytes make getInt return 0 to 65535, with no sign extension whatever
        // the sign of res1.
        byte[] buf = new byte[] {0x00,0x00,res1,res2};
        ByteBuffer bbuf = ByteBuffer.allocate(4);
        // wrap is static, so its result replaces the allocated buffer; the default big-endian
        // order puts res1 in the higher byte.
        bbuf = bbuf.wrap(buf);
        res3 = bbuf.getInt();
        // Shifting out the low 6 bits and masking with 0x3FF keeps bits 6 to 15, i.e. all of byte
        // 0 and the top 2 bits of byte 1.
        res4 = res3 >> 6;
        int mask = 0x3FF;
        id = res4 & mask;
        appid = new StringBuilder();
        appid.append(id);
        res = appid.toString();
        mAppId = res;
        // Tick changes only for these two IDs; any other ID leaves it as it was.
        if(id == 279)
            Tick = 1;
        if(id == 264)
            Tick = 3;

    }

    /**
     * Takes bytes 1 and 2 and keeps bits 4 to 13 of their 16-bit value: the low 6 bits of byte 1,
     * which GetAppId does not use, and the high 4 bits of byte 2. Example: 0x1B, 0x50 gives 6992;
     * 6992 << 2 = 27968; 27968 >> 6 = 437, so mTick is 437 and Tick becomes 2.
     */
    public void GetTicketId(){
        int res3 = 0;
        int res4 = 0;
        int res5 = 0;
        int id = 0;
        String res = "";
        byte res1 = responseAPDU_16_31[1];
        byte res2 = responseAPDU_16_31[2];
        StringBuilder tickid = null;

        byte[] buf = new byte[] {0x00,0x00,res1,res2};
        ByteBuffer bbuf = ByteBuffer.allocate(4);
        bbuf = bbuf.wrap(buf);
        res3 = bbuf.getInt();
        // The left shift by 2 and the right shift by 6 net a shift of 4; the value fits in 18
        // bits, so nothing overflows.
        res4 = res3 << 2;
        res5 = res4 >> 6;
        int mask = 0x3FF;
        id = res5 & mask;
        // mTick drives the branch choice in every later decoder, so this must run before them.
        mTick = id;
        tickid = new StringBuilder();
        tickid.append(id);
        res = tickid.toString();
        mTickId = res;
        if(id == 437)
            Tick = 2;
    }

    /**
     * Builds 8 hex digits from the low nibble of byte 2, bytes 3 to 5 and the high nibble of byte
     * 6, then prints that value as 10 zero-padded decimal digits. Example: bytes 00 00 00 01 00
     * give "0"+"00"+"00"+"01"+"0" = "00000010", hex 16, so mTickNum is "0000000016".
     */
    public void GetTicketNum(){

        StringBuilder ticknum = null;
        int res = 0;
        String str = "";
        long num = 0;
        int maskl = 0x0F;
        int maskh = 0xF0;
        byte res1;
        byte res2;
        byte res3;
        byte res4;
        byte res5;

        ticknum = new StringBuilder();
        Formatter formatter = new Formatter();
        res1 = responseAPDU_16_31[2];
        res2 = responseAPDU_16_31[3];
        res3 = responseAPDU_16_31[4];
        res4 = responseAPDU_16_31[5];
        res5 = responseAPDU_16_31[6];

        res = res1 & maskl;
        // %1x on the masked low nibble always yields exactly one hex digit.
        formatter.format("%1x", res);
        // Formatter prints a negative Byte under %x as its unsigned value, so each full byte
        // yields two digits.
        formatter.format("%02x", res2);
        formatter.format("%02x", res3);
        formatter.format("%02x", res4);
        // The high nibble stays in place (0x00 to 0xF0), so %1x prints "0" when it is zero and two
        // digits such as "a0" otherwise.
        res = res5 & maskh;
        formatter.format("%1x", res);
        ticknum.append(formatter.toString());
        // In the 9-character case the string ends in that extra '0'; deleting index 8 removes it
        // and leaves the nibble's digit, so the string is 8 hex digits either way.
        if(ticknum.length() > 8)
            ticknum.deleteCharAt(8);
        str = ticknum.toString();
        // At most 0xFFFFFFFF = 4294967295, ten digits, so parseLong fits in a long and %010d never
        // needs more than ten places.
        num = Long.parseLong(str, 16);
        formatter = new Formatter();
        formatter.format("%010d", num);

        ticknum = new StringBuilder();
        ticknum.append(formatter.toString());
        mTickNum = ticknum.toString();
    }
    /**
     * Writes the issue date to mTickIsDate. With IsUpdated below zero, 419 and 437 decode a 12-bit
     * day count from bytes 8 and 9 against a 2016 base, while other values read bytes 0 and 1 of
     * responseAPDU_32_47 against 31 Dec 1991 and reset the cursor afterwards; a non-negative
     * comparison takes the 2016 path. The 2016 paths leave curcalendar on the issue date, which
     * GetValPer then extends, so this must run first.
     */
    public void GetTicketIsDate(){
        int res = IsUpdated();
        if (res < 0) {
            if (mTick == 419) {
                int daysr = 0;
                int days = 0;
                byte res1 = responseAPDU_16_31[8];
                byte res2 = responseAPDU_16_31[9];
                byte[] buf = new byte[]{0x00, 0x00, res1, res2};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                // The allocate(2) buffer is discarded by the static wrap, so getInt still reads
                // all four bytes of buf.
                bbuf = bbuf.wrap(buf);
                daysr = bbuf.getInt();
                // Dropping the low 4 bits leaves the top 12 bits as days; the low nibble of byte 9
                // is read by GetValPer.
                days = daysr >> 4;
                // Day 0 of January is normalized by the lenient calendar to 31 Dec 2015, so a
                // count of 1 prints 01/01/2016.
                curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);
                // Days are added as 24-hour steps; InitCalendar fixed the zone at GMT+3, which has
                // no daylight shift to move the hour.
                curcalendar.add(GregorianCalendar.HOUR, 24 * days);

                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                mTickIsDate = formatter.format(curcalendar.getTime());
            } else if (mTick == 437) {
                // Same decoding as the 419 branch.
                int daysr = 0;
                int days = 0;
                byte res1 = responseAPDU_16_31[8];
                byte res2 = responseAPDU_16_31[9];
                byte[] buf = new byte[]{0x00, 0x00, res1, res2};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                daysr = bbuf.getInt();
                days = daysr >> 4;
                curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);
                curcalendar.add(GregorianCalendar.HOUR, 24 * days);

                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                mTickIsDate = formatter.format(curcalendar.getTime());
            } else if (mTick == 608) {

                int days = 0;
                byte res1 = responseAPDU_32_47[0];
                byte res2 = responseAPDU_32_47[1];
                byte[] buf = new byte[]{0x00, 0x00, res1, res2};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                // Full 16-bit day count, 0 to 65535; a count of 1 gives 1992-01-01 in this
                // yyyy-MM-dd form.
                days = bbuf.getInt();
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
                curcalendar.add(GregorianCalendar.HOUR, 24 * days);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                mTickIsDate = formatter.format(curcalendar.getTime());
                // Returning the cursor to the 1991 base lets GetTicketLastPass and
                // GetCardShelfLife add their own day counts to it.
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
            } else {

                int days = 0;
                byte res1 = responseAPDU_32_47[0];
                byte res2 = responseAPDU_32_47[1];
                byte[] buf = new byte[]{0x00, 0x00, res1, res2};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                days = bbuf.getInt();
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
                curcalendar.add(GregorianCalendar.HOUR, 24 * days);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd");
                mTickIsDate = formatter.format(curcalendar.getTime());
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
            }
        } else {
            // Non-negative comparison: same 12-bit, 2016-based decoding as the 419 and 437
            // branches, leaving curcalendar on the issue date.
            int daysr = 0;
            int days = 0;
            byte res1 = responseAPDU_16_31[8];
            byte res2 = responseAPDU_16_31[9];
            byte[] buf = new byte[]{0x00, 0x00, res1, res2};
            ByteBuffer bbuf = ByteBuffer.allocate(2);
            bbuf = bbuf.wrap(buf);
            daysr = bbuf.getInt();
            days = daysr >> 4;
            curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);
            curcalendar.add(GregorianCalendar.HOUR, 24 * days);

            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            mTickIsDate = formatter.format(curcalendar.getTime());
        }

    }
    /**
     * Fills mTickValPer, and for date results also mTickEDate. The 419 branch adds a 20-bit count
     * of 30-second units to the issue date left in curcalendar; the 437 branch and the
     * non-negative path add a scaled 8-bit day count; 608 and other values report a plain byte as
     * a number.
     */
    public void GetValPer(){
        int res = IsUpdated();
        if (res < 0) {
            if (mTick == 419) {
                byte res1 = responseAPDU_16_31[9];
                byte res2 = responseAPDU_16_31[10];
                byte res3 = responseAPDU_16_31[11];
                int mask = 0x0FFFFF;
                int tillseconds = 0;
                int tillsecondsm = 0;

                byte[] buf = new byte[] {0x00,res1,res2,res3};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                tillseconds = bbuf.getInt();
                // 0x0FFFFF keeps the low 20 bits, dropping byte 9's high nibble, which belongs to
                // the issue day count. Example: 2880 units times 30 s is 86400 s, one day after
                // the issue date.
                tillsecondsm = tillseconds & mask;

                curcalendar.add(GregorianCalendar.SECOND, tillsecondsm*30);
                SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm");
                mTickEDate = formatter.format(curcalendar.getTime());
                mTickValPer = mTickEDate;
                // Saved in epoch milliseconds for GetTicketRemFixedDays.
                ValPerMs1Day = curcalendar.getTimeInMillis();
            } else if (mTick == 437) {  // get period here
                byte res3 = responseAPDU_16_31[9];
                byte res4 = responseAPDU_16_31[10];
                int mask = 0xFFFF0FFF;
                int tilldaysr = 0;
                int tilldays = 0;
                int tilldaysm = 0;

                byte[] buf = new byte[] {0x00,0x00,res3,res4};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                tilldays = bbuf.getInt();
                // The mask clears bits 12 to 15 (byte 9's high nibble, part of the issue days) and
                // the shift drops the low 4 bits, leaving 8 bits from the low nibble of byte 9 and
                // the high nibble of byte 10.
                tilldaysm = tilldays & mask;
                tilldaysr = tilldaysm >> 4;
                // Integer scaling by 7/5 truncates: 5 becomes 7, 10 becomes 14, and 3 becomes 4
                // (21/5).
                tilldaysr = ((tilldaysr*7)/5);
                curcalendar.add(GregorianCalendar.HOUR, 24*tilldaysr);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                mTickEDate = formatter.format(curcalendar.getTime());
                mTickValPer = mTickEDate;
            } else if (mTick == 608) {
                short tilldays = 0;
                byte res1 = responseAPDU_32_47[2];
                byte[] bufs = {0x00,res1};
                ByteBuffer bufft = ByteBuffer.allocate(2);
                bufft = bufft.wrap(bufs);
                // A zero high byte makes getShort return 0 to 255, so 0xC8 reports "200" rather
                // than a negative number.
                tilldays = bufft.getShort();
                StringBuilder val = new StringBuilder();
                val.append(tilldays);
                mTickValPer = val.toString();
            } else {
                short tilldays = 0;
                byte res1 = responseAPDU_32_47[2];
                byte[] bufs = {0x00,res1};
                ByteBuffer bufft = ByteBuffer.allocate(2);
                bufft = bufft.wrap(bufs);
                tilldays = bufft.getShort();
                StringBuilder val = new StringBuilder();
                val.append(tilldays);
                mTickValPer = val.toString();
            }
        } else {
            // Same as the 437 branch: a scaled day count added to the issue date that
            // GetTicketIsDate left in curcalendar.
            byte res3 = responseAPDU_16_31[9];
            byte res4 = responseAPDU_16_31[10];
            int mask = 0xFFFF0FFF;
            int tilldaysr = 0;
            int tilldays = 0;
            int tilldaysm = 0;

            byte[] buf = new byte[] {0x00,0x00,res3,res4};
            ByteBuffer bbuf = ByteBuffer.allocate(4);
            bbuf = bbuf.wrap(buf);
            tilldays = bbuf.getInt();
            tilldaysm = tilldays & mask;
            tilldaysr = tilldaysm >> 4;
            tilldaysr = ((tilldaysr*7)/5);
            curcalendar.add(GregorianCalendar.HOUR, 24*tilldaysr);
            SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
            mTickEDate = formatter.format(curcalendar.getTime());
            mTickValPer = mTickEDate;

        }
    }

    /**
     * Only for mTick 419: formats the time left until ValPerMs1Day as HH:mm into mCardRemFixedDay,
     * or an empty string when nothing is left. Needs Init for mycalendar and GetValPer beforehand;
     * with ValPerMs1Day still 0 the difference is negative and the result is empty.
     */
    public void GetTicketRemFixedDays(){
        if (mTick == 419) {
            long hours = 0;
            long minutes = 0;
            StringBuilder tm;
            Formatter hformatter = null;
            Formatter mformatter = null;
            long CurMs1Day = 0;
            tm = new StringBuilder();
            hformatter = new Formatter();
            mformatter = new Formatter();

            Calendar cal = Calendar.getInstance();
            int year_now = cal.get(Calendar.YEAR);      // year
            int month_now = cal.get(Calendar.MONTH);   // month
            int dayOfMonth_now = cal.get(Calendar.DAY_OF_MONTH);  // day

            // Only the date fields change; hour and minute stay as mycalendar held them, so
            // CurMs1Day is today at that time of day.
            mycalendar.set(year_now, month_now, dayOfMonth_now);
            mycalendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));

            CurMs1Day = mycalendar.getTimeInMillis();

            // Java's % keeps the sign of the dividend, so an end time in the past gives negative
            // parts, which are clamped to 0.
            minutes = (ValPerMs1Day - CurMs1Day) / 1000 / 60 % 60;
            if(minutes < 0)
                minutes = 0;
            // Whole days are dropped by % 24: a gap of 26 h 30 min prints "02:30", and 5 h 7 min
            // prints "05:07".
            hours = ((ValPerMs1Day - CurMs1Day) / 1000 / 3600) % 24;
            if(hours < 0)
                hours = 0;
            // A gap of exactly whole days, such as 48 h, also lands here and yields an empty
            // string.
            if((hours == 0) && (minutes == 0)) {
                    mCardRemFixedDay = "";
            }else {
                hformatter.format("%02d", hours);
                tm.append(hformatter.toString());
                tm.append(":");
                mformatter.format("%02d", minutes);
                tm.append(mformatter.toString());
                mCardRemFixedDay = tm.toString();
            }
        }
    }
    /**
     * Builds mTickLastPass as "dd/MM/yyyy HH:mm". The 419, 437 and non-negative paths take a
     * packed time from bytes 12 to 14 and the day count shared with the issue date; 608 and other
     * values read separate day and time words from responseAPDU_32_47. The 437 path also derives
     * the interval, mCardLastTransfer and mCardRemMin90, the non-negative path derives
     * mCardRemMinSingle, and every path resets curcalendar to the 1991 base at the end.
     */
    public void GetTicketLastPass(){

        int res = IsUpdated();
        if (res < 0) {
            if (mTick == 419) {
                StringBuilder tm;
                long hours = 0;
                long minutes = 0;
                long times = 0;
                long timesr = 0;
                long daysad = 0;

                tm = new StringBuilder();
                Formatter hformatter = null;
                Formatter mformatter = null;
                hformatter = new Formatter();
                mformatter = new Formatter();

                byte[] buf = new byte[8];
                ByteBuffer bbuf = null;
                byte res1 = responseAPDU_16_31[12];
                byte res2 = responseAPDU_16_31[13];
                byte res3 = responseAPDU_16_31[14];
                byte res4 = responseAPDU_16_31[15];
                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = 0x00;
                buf[3] = 0x00;
                buf[4] = res1;
                buf[5] = res2;
                buf[6] = res3;
                buf[7] = res4;

                bbuf = ByteBuffer.allocate(8);
                bbuf = bbuf.wrap(buf);
                // The zero-filled upper half makes the long the unsigned 32-bit value of bytes 12
                // to 15.
                timesr = bbuf.getLong();
                // Dropping byte 15 keeps a 24-bit time field from bytes 12 to 14.
                times = timesr >> 8;
                // A zero field means no pass is stored; mTickLastPass then keeps its previous
                // value, empty after Init.
                if(times != 0) {
                    // (times - 8) / 32 is a minute count from the start of the issue day. Example:
                    // times = 8 + 32 * 1530 = 48968 gives 1530 minutes, i.e. 25 h 30 min, so
                    // daysad = 1 and the time is 01:30.
                    hours = (((times - 8) / 32) / 60);
                    daysad = hours / 24;
                    hours = hours % 24;

                    minutes = (((times - 8) / 32) % 60);

                    tm = new StringBuilder();
                    hformatter = new Formatter();
                    mformatter = new Formatter();
                    hformatter.format("%02d", hours);
                    tm.append(hformatter.toString());
                    tm.append(":");
                    mformatter.format("%02d", minutes);
                    tm.append(mformatter.toString());
                    String Time = "";

                    Time = tm.toString();
                    StringBuilder Lpass = new StringBuilder();
                    int days2 = 0;
                    String Date = "";
                    SimpleDateFormat formatter2 = null;
                    res1 = responseAPDU_16_31[8];
                    res2 = responseAPDU_16_31[9];
                    buf = new byte[4];
                    bbuf = null;

                    buf[0] = 0x00;
                    buf[1] = 0x00;
                    buf[2] = res1;
                    buf[3] = res2;
                    bbuf = ByteBuffer.allocate(4);
                    bbuf = bbuf.wrap(buf);
                    days2 = bbuf.getInt();
                    days2 = days2 >> 4;

                    curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);
                    // The pass date is the issue day count plus the whole days carried out of the
                    // minute count.
                    curcalendar.add(GregorianCalendar.HOUR, 24 * (int) (days2 + daysad));
                    formatter2 = new SimpleDateFormat("dd/MM/yyyy");
                    Date = formatter2.format(curcalendar.getTime());

                    Lpass.append(Date);
                    Lpass.append(" ");
                    Lpass.append(Time);
                    mTickLastPass = Lpass.toString();
                }

                // Reset so later decoders start from the 1991 base.
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
            } else if (mTick == 437) {
                StringBuilder tm;
                long hours = 0;
                long minutes = 0;
                long times = 0;
                long timesr = 0;
                long daysad = 0;
                tm = new StringBuilder();
                StringBuilder rm = new StringBuilder();
                Formatter hformatter = null;
                Formatter mformatter = null;
                hformatter = new Formatter();
                mformatter = new Formatter();
                int yearcur = 0;
                int yearreal = 0;
                int monthcur = 0;
                int monthreal = 0;
                int daycur = 0;
                int dayreal = 0;
                int hourOfDaycur = 0;
                int hourOfDayreal = 0;
                int minutecur = 0;
                byte[] buf = new byte[8];
                ByteBuffer bbuf = null;
                byte res1 = responseAPDU_16_31[12];
                byte res2 = responseAPDU_16_31[13];
                byte res3 = responseAPDU_16_31[14];
                byte res4 = responseAPDU_16_31[15];
                long interval = 0;
                long mask = 0x0FFF; //00001111 11111111

                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = 0x00;
                buf[3] = 0x00;
                buf[4] = res1;
                buf[5] = res2;
                buf[6] = res3;
                buf[7] = res4;
                bbuf = ByteBuffer.allocate(8);
                bbuf = bbuf.wrap(buf);
                timesr = bbuf.getLong();
                times = timesr >> 8;
                if(times != 0) {
                    hours = (((times - 8) / 32) / 60);
                    daysad = hours / 24;
                    hours = hours % 24;
                    minutes = (((times - 8) / 32) % 60);

                    tm = new StringBuilder();
                    hformatter = new Formatter();
                    mformatter = new Formatter();
                    hformatter.format("%02d", hours);
                    tm.append(hformatter.toString());
                    tm.append(":");
                    mformatter.format("%02d", minutes);
                    tm.append(mformatter.toString());
                    String Time = "";
                    Time = tm.toString();
                    StringBuilder Lpass = new StringBuilder();
                    int days2 = 0;
                    String Date = "";
                    SimpleDateFormat formatter2 = null;
                    res1 = responseAPDU_16_31[8];
                    res2 = responseAPDU_16_31[9];
                    buf = new byte[4];
                    bbuf = null;

                    buf[0] = 0x00;
                    buf[1] = 0x00;
                    buf[2] = res1;
                    buf[3] = res2;
                    bbuf = ByteBuffer.allocate(4);
                    bbuf = bbuf.wrap(buf);
                    days2 = bbuf.getInt();
                    days2 = days2 >> 4;

                    curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);

                    curcalendar.add(GregorianCalendar.HOUR, 24 * (int) (days2 + daysad));

                    formatter2 = new SimpleDateFormat("dd/MM/yyyy");
                    Date = formatter2.format(curcalendar.getTime());

                    Lpass.append(Date);
                    Lpass.append(" ");
                    Lpass.append(Time);
                    mTickLastPass = Lpass.toString();

                    // add the transfer interval to the last pass time
                    interval = (timesr & mask);
                    // The low 12 bits divided by 4 give minutes: a raw 240 (0x0F0) means 60
                    // minutes.
                    mCardInterval = (int) interval / 4;

                    // Adding the interval can push minutes past 59 and hours past 23; the carries
                    // move the excess into hours and then into daysad, so 23:50 plus 30 minutes
                    // becomes 00:20 on the next day.
                    minutes += mCardInterval;
                    if (minutes > 59) {
                        hours += (minutes / 60);
                        minutes = minutes % 60;
                    }
                    if (hours > 23) {
                        daysad += (hours / 24);
                        hours = hours % 24;
                    }

                    tm = new StringBuilder();
                    hformatter = new Formatter();
                    mformatter = new Formatter();
                    hformatter.format("%02d", hours);
                    tm.append(hformatter.toString());
                    tm.append(":");
                    mformatter.format("%02d", minutes);
                    tm.append(mformatter.toString());
                    Time = "";
                    Time = tm.toString();
                    // The cursor is rebuilt from the 2016 base because daysad may have grown
                    // through the carry.
                    curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);

                    curcalendar.add(GregorianCalendar.HOUR, 24 * (int) (days2 + daysad));

                    formatter2 = new SimpleDateFormat("dd/MM/yyyy");
                    Date = formatter2.format(curcalendar.getTime());
                    StringBuilder Ltrans = new StringBuilder();
                    Ltrans.append(Date);
                    Ltrans.append(" ");
                    Ltrans.append(Time);
                    mCardLastTransfer = Ltrans.toString();
                    Calendar cal = Calendar.getInstance();

                    int year_now = cal.get(Calendar.YEAR);      // year
                    int month_now = cal.get(Calendar.MONTH);   // month
                    int dayOfMonth_now = cal.get(Calendar.DAY_OF_MONTH);  // day

                    // mycalendar gets today's date; its hour and minute remain those captured when
                    // Init created it.
                    mycalendar.set(year_now, month_now, dayOfMonth_now);
                    mycalendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));

                    yearcur = mycalendar.get(mycalendar.YEAR);
                    // The field constants are static, so calling them through mycalendar reads the
                    // same YEAR, MONTH and DAY_OF_MONTH indexes from curcalendar, which now holds
                    // the last-pass date plus the interval.
                    yearreal = curcalendar.get(mycalendar.YEAR);
                    monthcur = mycalendar.get(mycalendar.MONTH);
                    monthreal = curcalendar.get(mycalendar.MONTH);
                    daycur = mycalendar.get(mycalendar.DAY_OF_MONTH);
                    dayreal = curcalendar.get(mycalendar.DAY_OF_MONTH);
                    hourOfDaycur = mycalendar.get(mycalendar.HOUR_OF_DAY);
                    // The hour after adding the interval, not the hour of the pass itself.
                    hourOfDayreal = (int) hours;
                    minutecur = mycalendar.get(mycalendar.MINUTE);

                    // The count is only computed when today matches that date; any other day
                    // empties mCardRemMin90.
                    if ((yearcur == yearreal) && (monthcur == monthreal) && (daycur == dayreal)) {
                        // A gap of 0 or 1 hour shifts the current minute by 60 so both minute
                        // values count from hourOfDayreal.
                        if ((Math.abs(hourOfDaycur - hourOfDayreal) <= 1)) {
                            if (hourOfDaycur > hourOfDayreal) {
                                minutecur += 60;
                            } else if (hourOfDaycur < hourOfDayreal) {
                                minutecur -= 60;
                            }
                            // minutes - mCardInterval is the pass minute relative to hourOfDayreal
                            // and can be negative. Example: a pass at 10:20 with a 60-minute
                            // interval gives hour 11, minutes 20, so the pass sits at -40; at
                            // 11:05 the result is 90 - (5 + 40) = 45.
                            int minremind = 90 - (minutecur - ((int) minutes - mCardInterval));
                            // Results outside 0 to 90 give an empty string: at 12:10 in the same
                            // example minutecur is 70 and 90 - 110 = -20.
                            if ((minremind <= 90) && (minremind >= 0)) {
                                rm.append(minremind);
                                mCardRemMin90 = rm.toString();
                            } else {
                                mCardRemMin90 = "";
                            }
                        } else if ((Math.abs(hourOfDaycur - hourOfDayreal) > 1) && (Math.abs(hourOfDaycur - hourOfDayreal) <= 2)) {
                            // A gap of exactly 2 hours shifts by 120 minutes in the same way; a
                            // larger gap empties the value.
                            if (hourOfDaycur > hourOfDayreal) {
                                minutecur += 120;
                            } else if (hourOfDaycur < hourOfDayreal) {
                                minutecur -= 120;
                            }
                            int minremind = 90 - (minutecur - ((int) minutes - mCardInterval));
                            if ((minremind <= 90) && (minremind >= 0)) {
                                rm.append(minremind);
                                mCardRemMin90 = rm.toString();
                            } else {
                                mCardRemMin90 = "";
                            }
                        } else {
                            mCardRemMin90 = "";
                        }
                    } else {
                        mCardRemMin90 = "";
                    }
                }
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
            } else if (mTick == 608) {
                // Reads days since 31 Dec 1991 from bytes 12 and 13 and a time word from bytes 14
                // and 15 of responseAPDU_32_47.
                byte res1 = responseAPDU_32_47[12];
                byte res2 = responseAPDU_32_47[13];
                byte res3 = responseAPDU_32_47[14];
                byte res4 = responseAPDU_32_47[15];
                int days = 0;
                byte[] buf = new byte[4];
                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = res1;
                buf[3] = res2;
                StringBuilder Lpass =  new StringBuilder();
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                days = bbuf.getInt();
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
                curcalendar.add(GregorianCalendar.HOUR, 24 * days);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                String Date = formatter.format(curcalendar.getTime());
                Lpass.append(Date);
                Lpass.append(" ");
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
                int hours = 0, minutes = 0;
                StringBuilder tm = new StringBuilder();
                Formatter hformatter = new Formatter();
                Formatter mformatter = new Formatter();
                // buf is reused: its last two bytes now take the time word in place of the day
                // bytes.
                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = res3;
                buf[3] = res4;
                bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                int times = bbuf.getInt();
                // No % 24 here, so a minute count of 1530 prints as 25:30 with the date unchanged.
                hours = ((times - 8) / 32) / 60;
                minutes = ((times - 8) / 32) % 60;
                tm = new StringBuilder();
                hformatter = new Formatter();
                mformatter = new Formatter();
                hformatter.format("%02d", hours);
                tm.append(hformatter.toString());
                tm.append(":");
                mformatter.format("%02d", minutes);
                tm.append(mformatter.toString());
                String Time = tm.toString();
                Lpass.append(Time);
                mTickLastPass = Lpass.toString();
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
            } else {
                // Same layout as the 608 branch, but the day count is added to curcalendar as it
                // stands, which after GetTicketIsDate's non-2016 paths is the 1991 base.
                byte res1 = responseAPDU_32_47[12];
                byte res2 = responseAPDU_32_47[13];
                byte res3 = responseAPDU_32_47[14];
                byte res4 = responseAPDU_32_47[15];
                int days = 0;
                byte[] buf = new byte[4];
                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = res1;
                buf[3] = res2;
                StringBuilder Lpass = new StringBuilder();
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                days = bbuf.getInt();
                curcalendar.add(GregorianCalendar.HOUR, 24 * days);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                String Date = formatter.format(curcalendar.getTime());
                Lpass.append(Date);
                Lpass.append(" ");
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
                int hours = 0, minutes = 0;
                StringBuilder tm = new StringBuilder();
                Formatter hformatter = new Formatter();
                Formatter mformatter = new Formatter();
                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = res3;
                buf[3] = res4;
                bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                int times = bbuf.getInt();
                hours = ((times - 8) / 32) / 60;
                minutes = ((times - 8) / 32) % 60;
                tm = new StringBuilder();
                hformatter = new Formatter();
                mformatter = new Formatter();
                hformatter.format("%02d", hours);
                tm.append(hformatter.toString());
                tm.append(":");
                mformatter.format("%02d", minutes);
                tm.append(mformatter.toString());
                String Time = tm.toString();
                Lpass.append(Time);
                mTickLastPass = Lpass.toString();
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
            }
        } else {
            // Same time and date decoding as the 419 branch, followed by the 90-minute count
            // written to mCardRemMinSingle.
            StringBuilder tm;
            long hours = 0;
            long minutes = 0;
            long times = 0;
            long timesr = 0;
            long daysad = 0;

            tm = new StringBuilder();
            Formatter hformatter = null;
            Formatter mformatter = null;
            hformatter = new Formatter();
            mformatter = new Formatter();
            StringBuilder rm = new StringBuilder();

            byte[] buf = new byte[8];
            ByteBuffer bbuf = null;
            byte res1 = responseAPDU_16_31[12];
            byte res2 = responseAPDU_16_31[13];
            byte res3 = responseAPDU_16_31[14];
            byte res4 = responseAPDU_16_31[15];
            buf[0] = 0x00;
            buf[1] = 0x00;
            buf[2] = 0x00;
            buf[3] = 0x00;
            buf[4] = res1;
            buf[5] = res2;
            buf[6] = res3;
            buf[7] = res4;

            bbuf = ByteBuffer.allocate(8);
            bbuf = bbuf.wrap(buf);
            timesr = bbuf.getLong();
            times = timesr >> 8;
            if(times != 0) {
                hours = (((times - 8) / 32) / 60);
                daysad = hours / 24;
                hours = hours % 24;

                minutes = (((times - 8) / 32) % 60);

                tm = new StringBuilder();
                hformatter = new Formatter();
                mformatter = new Formatter();
                hformatter.format("%02d", hours);
                tm.append(hformatter.toString());
                tm.append(":");
                mformatter.format("%02d", minutes);
                tm.append(mformatter.toString());
                String Time = "";

                Time = tm.toString();
                StringBuilder Lpass = new StringBuilder();
                int days2 = 0;
                String Date = "";
                SimpleDateFormat formatter2 = null;
                res1 = responseAPDU_16_31[8];
                res2 = responseAPDU_16_31[9];
                buf = new byte[4];
                bbuf = null;

                buf[0] = 0x00;
                buf[1] = 0x00;
                buf[2] = res1;
                buf[3] = res2;
                bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                days2 = bbuf.getInt();
                days2 = days2 >> 4;

                curcalendar.set(2016, Calendar.JANUARY, 0, 0, 0, 0);

                curcalendar.add(GregorianCalendar.HOUR, 24*(int)(days2 + daysad));

                formatter2 = new SimpleDateFormat("dd/MM/yyyy");
                Date = formatter2.format(curcalendar.getTime());

                Lpass.append(Date);
                Lpass.append(" ");
                Lpass.append(Time);
                mTickLastPass = Lpass.toString();

                Calendar cal = Calendar.getInstance();

                int year_now = cal.get(Calendar.YEAR);      // year
                int month_now = cal.get(Calendar.MONTH);   // month
                int dayOfMonth_now = cal.get(Calendar.DAY_OF_MONTH);  // day

                mycalendar.set(year_now, month_now, dayOfMonth_now);
                mycalendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));

                int yearcur = mycalendar.get(mycalendar.YEAR);
                int yearreal = curcalendar.get(mycalendar.YEAR);
                int monthcur = mycalendar.get(mycalendar.MONTH);
                int monthreal = curcalendar.get(mycalendar.MONTH);
                int daycur = mycalendar.get(mycalendar.DAY_OF_MONTH);
                int dayreal = curcalendar.get(mycalendar.DAY_OF_MONTH);
                int hourOfDaycur = mycalendar.get(mycalendar.HOUR_OF_DAY);
                int hourOfDayreal = (int) hours;
                int minutecur = mycalendar.get(mycalendar.MINUTE);

                if ((yearcur == yearreal) && (monthcur == monthreal) && (daycur == dayreal)) {
                    if ((Math.abs(hourOfDaycur - hourOfDayreal) <= 1)) {
                        if(hourOfDaycur > hourOfDayreal) {
                            minutecur += 60;
                        } else if(hourOfDaycur < hourOfDayreal) {
                            minutecur -= 60;
                        }
                        // With mCardInterval at 0, as Init leaves it, this measures from the pass
                        // minute itself: a pass at 10:20 checked at 10:50 gives 90 - 30 = 60.
                        int minremind = 90 - (minutecur - (((int)minutes) - mCardInterval));
                        if((minremind <= 90) && (minremind >= 0)) {
                            rm.append(minremind);
                            mCardRemMinSingle = rm.toString();
                        } else {
                            mCardRemMinSingle = "";
                        }
                    } else if ((Math.abs(hourOfDaycur - hourOfDayreal) > 1) && (Math.abs(hourOfDaycur - hourOfDayreal) <= 2)) {
                        if(hourOfDaycur > hourOfDayreal) {
                            minutecur += 120;
                        } else if(hourOfDaycur < hourOfDayreal) {
                            minutecur -= 120;
                        }
                        int minremind = 90 - (minutecur - (((int)minutes) - mCardInterval));
                        if((minremind <= 90) && (minremind >= 0)) {
                            rm.append(minremind);
                            mCardRemMinSingle = rm.toString();
                        } else {
                            mCardRemMinSingle = "";
                        }
                    } else {
                        mCardRemMinSingle = "";
                    }

                } else {
                    mCardRemMinSingle = "";
                }
            }
            // The reset happens whether or not a pass was stored.
            curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);

        }

    }

    /**
     * Puts a one-byte count from responseAPDU_32_47 into mTickRemTrip as an unsigned decimal: byte
     * 0 for 419, 437 and the non-negative path, byte 5 for 608 and other values. Example: 0xFF
     * reads as "255" because the zero bytes above it stop sign extension.
     */
    public void GetTicketRemTrip(){
        int res = IsUpdated();
        if (res < 0) {
            if (mTick == 419) {
                StringBuilder rem = null;
                byte res1 = 0;
                byte res2 = 0;
                byte res3 = 0;
                byte res4 = responseAPDU_32_47[0];
                byte[] buf = new byte[]{res1, res2, res3, res4};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                int remtrip = bbuf.getInt();
                rem = new StringBuilder();
                rem.append(remtrip);
                mTickRemTrip = rem.toString();
            } else if (mTick == 437) {
                StringBuilder rem = null;
                byte res1 = 0;
                byte res2 = 0;
                byte res3 = 0;
                byte res4 = responseAPDU_32_47[0];
                byte[] buf = new byte[]{res1, res2, res3, res4};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                int remtrip = bbuf.getInt();
                rem = new StringBuilder();
                rem.append(remtrip);
                mTickRemTrip = rem.toString();
            } else if (mTick == 608) {
                short remtrip = 0;
                StringBuilder rem = null;
                byte res1 = responseAPDU_32_47[5];
                byte[] buf = new byte[]{0x00, res1};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                // A zero high byte keeps the short in 0 to 255.
                remtrip = bbuf.getShort();
                rem = new StringBuilder();
                rem.append(remtrip);
                mTickRemTrip = rem.toString();
            } else {
                short remtrip = 0;
                StringBuilder rem = null;
                byte res1 = responseAPDU_32_47[5];
                byte[] buf = new byte[]{0x00, res1};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                remtrip = bbuf.getShort();
                rem = new StringBuilder();
                rem.append(remtrip);
                mTickRemTrip = rem.toString();
            }
        } else {
            StringBuilder rem = null;
            byte res1 = 0;
            byte res2 = 0;
            byte res3 = 0;
            byte res4 = responseAPDU_32_47[0];
            byte[] buf = new byte[] {res1,res2,res3,res4};
            ByteBuffer bbuf = ByteBuffer.allocate(4);
            bbuf = bbuf.wrap(buf);
            int remtrip = bbuf.getInt();
            rem = new StringBuilder();
            rem.append(remtrip);
            mTickRemTrip = rem.toString();
        }
    }
    /**
     * Decodes an unsigned 16-bit value from responseAPDU_32_47: bytes 1 and 2 for 419, 437 and the
     * non-negative path, bytes 6 and 7 for 608 and other values. A zero value is not written, so
     * mTickLastTurn keeps its earlier content, empty after Init.
     */
    public void GetTicketLastTurnstile(){
        int res = IsUpdated();
        if (res < 0) {
            if (mTick == 419) {
                int turn = 0;
                StringBuilder tickturn = null;
                byte res1 = responseAPDU_32_47[1];
                byte res2 = responseAPDU_32_47[2];
                byte[] buf = new byte[] {0x00,0x00,res1,res2};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                turn = bbuf.getInt();
                if(turn != 0) {
                    tickturn = new StringBuilder();
                    tickturn.append(turn);
                    mTickLastTurn = tickturn.toString();
                }
            } else if (mTick == 437) {
                int turn = 0;
                StringBuilder tickturn = null;
                byte res1 = responseAPDU_32_47[1];
                byte res2 = responseAPDU_32_47[2];
                byte[] buf = new byte[] {0x00,0x00,res1,res2};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                turn = bbuf.getInt();
                if(turn != 0) {
                    tickturn = new StringBuilder();
                    tickturn.append(turn);
                    mTickLastTurn = tickturn.toString();
                }
            } else if (mTick == 608) {
                int turn = 0;
                StringBuilder tickturn = null;
                byte res1 = responseAPDU_32_47[6];
                byte res2 = responseAPDU_32_47[7];
                byte[] buf = new byte[] {0x00,0x00,res1,res2};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                turn = bbuf.getInt();
                if(turn != 0) {
                    tickturn = new StringBuilder();
                    tickturn.append(turn);
                    mTickLastTurn = tickturn.toString();
                }
            } else {
                int turn = 0;
                StringBuilder tickturn = null;
                byte res1 = responseAPDU_32_47[6];
                byte res2 = responseAPDU_32_47[7];
                byte[] buf = new byte[] {0x00,0x00,res1,res2};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                turn = bbuf.getInt();
                if(turn != 0) {
                    tickturn = new StringBuilder();
                    tickturn.append(turn);
                    mTickLastTurn = tickturn.toString();
                }
            }
        } else {
            int turn = 0;
            StringBuilder tickturn = null;
            byte res1 = responseAPDU_32_47[1];
            byte res2 = responseAPDU_32_47[2];
            byte[] buf = new byte[] {0x00,0x00,res1,res2};
            ByteBuffer bbuf = ByteBuffer.allocate(4);
            bbuf = bbuf.wrap(buf);
            turn = bbuf.getInt();
            if(turn != 0) {
                tickturn = new StringBuilder();
                tickturn.append(turn);
                mTickLastTurn = tickturn.toString();
            }
        }
    }
    /**
     * Sets mTickTransType to a decimal string. 419 and 437 test the lowest bit of byte 15 of
     * responseAPDU_16_31 and give "64" when it is set and "128" otherwise, because appending an
     * int literal writes its decimal form; 608 and other values report byte 4 of
     * responseAPDU_32_47 unsigned.
     */
    public void GetTicketTransTypes(){
        int res = IsUpdated();
        if (res < 0) {
            if (mTick == 419) {
                byte res1 = 0;
                byte res2 = 0;
                int res3 = 0;
                int res4 = 0;
                int mask = 0x0001;
                String rest = "";
                StringBuilder tt = null;
                tt = new StringBuilder();
                res1 = responseAPDU_16_31[14];
                res2 = responseAPDU_16_31[15];
                byte[] buf = new byte[]{0x00, 0x00, res1, res2};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                res3 = bbuf.getInt();
                res4 = res3 & mask;
                tt = new StringBuilder();
                if (res4 == 1)
                    tt.append(0x0040);
                else
                    tt.append(0x0080);
                rest = tt.toString();
                mTickTransType = rest;
            } else if (mTick == 437) {
                byte res1 = 0;
                byte res2 = 0;
                int res3 = 0;
                int res4 = 0;
                int mask = 0x0001;
                String rest = "";
                StringBuilder tt = null;
                tt = new StringBuilder();
                res1 = responseAPDU_16_31[14];
                res2 = responseAPDU_16_31[15];
                byte[] buf = new byte[]{0x00, 0x00, res1, res2};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                res3 = bbuf.getInt();
                res4 = res3 & mask;
                tt = new StringBuilder();
                if (res4 == 1)
                    tt.append(0x0040);
                else
                    tt.append(0x0080);

                rest = tt.toString();
                mTickTransType = rest;
            } else if (mTick == 608) {
                StringBuilder tt = null;
                tt = new StringBuilder();
                byte res1 = responseAPDU_32_47[4];
                byte[] buf = new byte[]{0x00, res1};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                int res2 = bbuf.getShort();
                tt = new StringBuilder();
                tt.append(res2);
                String rest = tt.toString();
                mTickTransType = rest;
            } else {
                StringBuilder tt = null;
                tt = new StringBuilder();
                byte res1 = responseAPDU_32_47[4];
                byte[] buf = new byte[]{0x00, res1};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                int res2 = bbuf.getShort();
                tt = new StringBuilder();
                tt.append(res2);
                String rest = tt.toString();
                mTickTransType = rest;
            }
        } else {
            // On the non-negative path, mTick 411 reports byte 3 of responseAPDU_32_47 as an
            // unsigned number.
            if (mTick == 411) {
                StringBuilder tt = null;
                tt = new StringBuilder();
                byte res1 = responseAPDU_32_47[3];
                byte[] buf = new byte[] {0x00,res1};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                int res2 = bbuf.getShort();
                tt = new StringBuilder();
                tt.append(res2);
                String rest = tt.toString();
                mTickTransType = rest;
            } else {
                StringBuilder tt = null;
                tt = new StringBuilder();
                byte res1 = responseAPDU_16_31[15];
                byte[] buf = new byte[] {0x00,res1};
                ByteBuffer bbuf = ByteBuffer.allocate(2);
                bbuf = bbuf.wrap(buf);
                int res2 = bbuf.getShort();
                tt = new StringBuilder();
                // Here the whole byte is compared with 1, not just its lowest bit: 0x03 gives
                // "128" on this path but "64" through the masked test above.
                if(res2 == 1)
                    tt.append(0x0040);
                else
                    tt.append(0x0080);
                String rest = tt.toString();
                mTickTransType = rest;
            }
        }
    }

    /**
     * Fills mCardslife with a date from bytes 8 and 9 of responseAPDU_16_31, counted in days from
     * 31 Dec 1991, only when IsUpdated is negative and mTick is neither 419 nor 437; the
     * non-negative path writes nothing.
     */
    public void GetCardShelfLife(){
        int res = IsUpdated();
        if (res < 0) {
            if ((mTick == 419) || (mTick == 437)) {
                // no shelf life is read for these ticket types
            } else if (mTick == 608) {
                byte res3 = responseAPDU_16_31[8];
                byte res4 = responseAPDU_16_31[9];
                int tilldays = 0;

                byte[] buf = new byte[] {0x00,0x00,res3,res4};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                // Full 16-bit day count from the 1991 base; a count of 1 gives 01/01/1992.
                tilldays = bbuf.getInt();
                curcalendar.set(1991, Calendar.DECEMBER, 31, 0, 0);
                curcalendar.add(GregorianCalendar.HOUR, 24*tilldays);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                mCardslife = formatter.format(curcalendar.getTime());
            } else {
                byte res3 = responseAPDU_16_31[8];
                byte res4 = responseAPDU_16_31[9];
                int tilldays = 0;

                byte[] buf = new byte[] {0x00,0x00,res3,res4};
                ByteBuffer bbuf = ByteBuffer.allocate(4);
                bbuf = bbuf.wrap(buf);
                tilldays = bbuf.getInt();

                // No reset before the add, so the day count goes onto whatever date curcalendar
                // holds; after GetTicketLastPass that is the 1991 base.
                curcalendar.add(GregorianCalendar.HOUR, 24*tilldays);
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy");
                mCardslife = formatter.format(curcalendar.getTime());
            }
        }
    }

    /**
     * Returns Long.compare of mTickNum against mbordernum: -1, 0 or 1. If mTickNum is empty or not
     * numeric, the exception is printed and ticknum stays 0, giving -1, so the decoders follow
     * their per-mTick branches. Example: "0000000016" parses to 16, below 2552321001, so the
     * result is -1.
     */
    private int IsUpdated() {
        long bordernum = 0;
        long ticknum = 0;
        try {
            bordernum = Long.parseLong(mbordernum, 10);
        } catch (NumberFormatException nfe) {
            System.out.println("NumberFormatException: " + nfe.getMessage());
        }
        try {
            ticknum = Long.parseLong(mTickNum, 10);

        } catch (NumberFormatException nfe) {
            System.out.println("NumberFormatException: " + nfe.getMessage());
        }
        // Callers use only the sign: below zero selects the per-mTick branches, zero or above the
        // shared path.
        int retval = Long.compare(ticknum, bordernum);
        if ((retval > 0)) {
            System.out.println("ticknum is greater than tickborder");
        } else if (retval < 0) {
            System.out.println("ticknum is less than tickborder");
        } else {
            System.out.println("ticknum is equal to tickborder");
        }
        return retval;
    }

    /**
     * Sets the shared cursor to 31 Dec 1991 at midnight with the fixed GMT+3 zone that every later
     * date format uses.
     */
    private void InitCalendar(){
        curcalendar = new GregorianCalendar(1991, Calendar.DECEMBER, 31, 0, 0);
        curcalendar.setTimeZone(TimeZone.getTimeZone("GMT+3"));
    }
    /**
     * Two lowercase hex digits per byte, high nibble first; masking after the shift removes the
     * sign bits of negative bytes, so 0xA5 gives "a5". An empty array gives an empty string.
     */
    private String byteArrayToHexString(byte[] b) {

        int len = b.length;
        String data = new String();
        for (int i = 0; i < len; i++) {
            data += Integer.toHexString((b[i] >> 4) & 0x0f);
            data += Integer.toHexString(b[i] & 0x0f);
        }

        return data;
    }

}
