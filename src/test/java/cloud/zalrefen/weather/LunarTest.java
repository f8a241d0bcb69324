/*
 * Checks the text that Lunar builds from a Gregorian date: the lunar year, the month name and the
 * day name. The cases cover days within one month, a leap month and its neighbours, and the days
 * on either side of a lunar new year.
 */
package cloud.zalrefen.weather;

import static org.junit.Assert.assertEquals;

import cloud.zalrefen.weather.util.Lunar;

import org.junit.Test;

import java.util.GregorianCalendar;

/** The lunar date that the widget shows. */
public class LunarTest {

    /**
     * GregorianCalendar counts months from zero, so the month is lowered by one. For example,
     * lunar(2026, 2, 17) builds 17 February 2026.
     */
    private static String lunar(int year, int month, int day) {
        return new Lunar(new GregorianCalendar(year, month - 1, day)).toString();
    }

    @Test
    public void daysOfANormalMonthAreNamedInOrder() {
        assertEquals("2026年正月初一", lunar(2026, 2, 17));
        assertEquals("2026年正月初十", lunar(2026, 2, 26));
        assertEquals("2026年正月十一", lunar(2026, 2, 27));
        assertEquals("2026年正月二十", lunar(2026, 3, 8));
        assertEquals("2026年正月廿一", lunar(2026, 3, 9));
        assertEquals("2026年冬月初五", lunar(2026, 12, 13));
    }

    @Test
    public void aLeapMonthFollowsItsMonthAndShiftsTheRest() {
        assertEquals("2023年二月三十", lunar(2023, 3, 21));
        assertEquals("2023年闰二月初一", lunar(2023, 3, 22));
        assertEquals("2023年三月初一", lunar(2023, 4, 20));
    }

    /**
     * The year in the text is the lunar year. So 16 February 2026, the day before that year's new
     * year, still reads 2025.
     */
    @Test
    public void theLunarYearTurnsAtItsNewYear() {
        assertEquals("2025年腊月廿九", lunar(2026, 2, 16));
        assertEquals("2025年正月初一", lunar(2025, 1, 29));
        assertEquals("2024年腊月廿九", lunar(2025, 1, 28));
    }
}
