/*
 * Converts a Gregorian calendar day into a lunar year, month, day and leap flag in the
 * constructor. It counts whole days from the table's start, subtracts whole lunar years, then
 * walks the months, slotting the leap month in after the month it repeats. toString then spells
 * the result in Chinese numerals.
 */
package cloud.zalrefen.weather.util;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * The Chinese lunar date of one day, worked out from the table of lunar years 1900-2049.
 * toString() gives e.g. 2026年正月初一, or 2023年闰二月初一 in a leap month.
 */
public class Lunar {

    /**
     * One entry a lunar year from 1900: bits 15..4 mark which of months 1..12 have 30 days rather
     * than 29, bits 3..0 name the leap month (0 for none) and bit 16 gives that leap month 30 days.
     */
    private static final int[] LUNAR_INFO = {
            0x04bd8, 0x04ae0, 0x0a570, 0x054d5, 0x0d260, 0x0d950, 0x16554, 0x056a0, 0x09ad0, 0x055d2,
            0x04ae0, 0x0a5b6, 0x0a4d0, 0x0d250, 0x1d255, 0x0b540, 0x0d6a0, 0x18da3, 0x095b0, 0x14977,
            0x04970, 0x0a4b0, 0x1b0b6, 0x06a50, 0x06d40, 0x1ab54, 0x02b60, 0x09570, 0x052f2, 0x04970,
            0x06566, 0x0d4a0, 0x0ea50, 0x16a95, 0x05ad0, 0x02b60, 0x186e3, 0x092e0, 0x1c8d7, 0x0c950,
            0x0d4a0, 0x1d8a6, 0x0b550, 0x056a0, 0x1a5b4, 0x025d0, 0x092d0, 0x0d2b2, 0x0a950, 0x0b557,
            0x06ca0, 0x0b550, 0x15355, 0x04db0, 0x025b0, 0x18573, 0x052b0, 0x0a9a8, 0x0e950, 0x06aa0,
            0x0aea6, 0x0ab50, 0x04b60, 0x0aae4, 0x0a570, 0x05260, 0x0f263, 0x0d950, 0x05b57, 0x056a0,
            0x096d0, 0x04dd5, 0x04ad0, 0x0a4d0, 0x0d4d4, 0x0d250, 0x0d558, 0x0b540, 0x0b6a0, 0x195a6,
            0x095b0, 0x049b0, 0x0a974, 0x0a4b0, 0x0b27a, 0x06a50, 0x06d40, 0x1ad47, 0x0ab60, 0x09570,
            0x04af5, 0x04970, 0x064b0, 0x074a3, 0x0ea50, 0x06b58, 0x05ac0, 0x0ab60, 0x096e5, 0x092e0,
            0x0c960, 0x0d954, 0x0d4a0, 0x0da50, 0x07552, 0x056a0, 0x0abb7, 0x025d0, 0x092d0, 0x0cab5,
            0x0a950, 0x0b4a0, 0x0bca4, 0x0ad50, 0x055d9, 0x04ba0, 0x0a5b0, 0x15176, 0x05270, 0x0a930,
            0x07954, 0x06aa0, 0x0ad50, 0x05b52, 0x04b60, 0x0a6e6, 0x0a4f0, 0x05260, 0x0ea65, 0x0d520,
            0x0daa0, 0x076a3, 0x096d0, 0x04afb, 0x04ad0, 0x0a4d0, 0x1d0b6, 0x0d250, 0x0d520, 0x0dd45,
            0x0b5a0, 0x056d0, 0x055b2, 0x049b0, 0x0a577, 0x0a4b0, 0x0aa50, 0x1b255, 0x06d20, 0x0ada0
    };

    /**
     * Names for months 1..12, picked by month - 1.
     */
    private static final String[] MONTH_NAMES = { "正", "二", "三", "四", "五", "六", "七", "八", "九",
            "十", "冬", "腊" };
    /**
     * Prefix picked by day / 10 for days not ending in 0, e.g. day 21 gives 廿 followed by 一.
     */
    private static final String[] TENS = { "初", "十", "廿", "三" };
    /**
     * Names for days 10, 20 and 30, picked by day / 10 - 1.
     */
    private static final String[] WHOLE_TENS = { "初十", "二十", "三十" };
    private static final String DIGITS = "一二三四五六七八九";

    /**
     * Lunar year, 1-based month and 1-based day; leap is true when the day falls in the repeated
     * leap month.
     */
    private int year;
    private int month;
    private int day;
    private boolean leap;

    public Lunar(Calendar cal) {
        // 1900-01-31 was the first day of lunar year 1900
        long base = new GregorianCalendar(1900, 0, 31).getTimeInMillis();
        // Rebuilt from the calendar's year, month and day only, so the time of day does not shift
        // the count.
        long date = new GregorianCalendar(cal.get(Calendar.YEAR), cal.get(Calendar.MONTH),
                cal.get(Calendar.DAY_OF_MONTH)).getTimeInMillis();
        // rounded, since a day across a daylight-saving change is not 24 hours
        int offset = (int) Math.round((date - base) / 86400000.0);
        // Subtracts whole lunar years; a date beyond the table's last year moves the index past
        // LUNAR_INFO and throws ArrayIndexOutOfBoundsException.
        for (year = 1900; offset >= yearDays(year); year++) {
            offset -= yearDays(year);
        }
        month = 1;
        int days = monthDays(year, month);
        // After regular month m equal to leapMonth, the leap month m comes next with leapDays;
        // after the leap month, m + 1 follows. E.g. with leap month 2 the walk is 1, 2, leap 2, 3.
        while (offset >= days) {
            offset -= days;
            if (!leap && month == leapMonth(year)) {
                leap = true;
                days = leapDays(year);
            } else {
                leap = false;
                days = monthDays(year, ++month);
            }
        }
        // offset is now 0-based within the month.
        day = offset + 1;
    }

    private static int leapMonth(int y) {
        return LUNAR_INFO[y - 1900] & 0xf;
    }

    private static int leapDays(int y) {
        return (LUNAR_INFO[y - 1900] & 0x10000) != 0 ? 30 : 29;
    }

    private static int monthDays(int y, int m) {
        // Month m tests bit 16 - m: m = 1 gives 0x8000 and m = 12 gives 0x10.
        return (LUNAR_INFO[y - 1900] & (0x10000 >> m)) != 0 ? 30 : 29;
    }

    private static int yearDays(int y) {
        // Twelve months, plus the leap month when the year has one.
        int sum = leapMonth(y) == 0 ? 0 : leapDays(y);
        for (int m = 1; m <= 12; m++) {
            sum += monthDays(y, m);
        }
        return sum;
    }

    @Override
    public String toString() {
        // E.g. day 20 gives 二十, day 5 gives 初五 and day 21 gives 廿一.
        String dayName = day % 10 == 0 ? WHOLE_TENS[day / 10 - 1]
                : TENS[day / 10] + DIGITS.charAt(day % 10 - 1);
        // Month 11 appears as 冬 and month 12 as 腊.
        return year + "年" + (leap ? "闰" : "") + MONTH_NAMES[month - 1] + "月" + dayName;
    }
}
