/*
 * Checks that formatDouble writes plain digits instead of exponent notation, rounding 0.0001234 to
 * 5 places as 0.00012.
 */
package it.drarivo.riahelper.util;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The numbers of the About dialog. */
public class DecimalFormatterTest
{
    @Test
    public void largeAndSmallValuesKeepPlainDigits()
    {
        assertEquals("12345678.0", DecimalFormatter.formatDouble(12345678, 1));
        assertEquals("0.00012", DecimalFormatter.formatDouble(0.0001234, 5));
    }
}
