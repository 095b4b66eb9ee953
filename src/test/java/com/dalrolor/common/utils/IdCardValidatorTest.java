/*
 * Checks that isValid accepts only 18-character numbers whose province, birth date and check
 * character all pass, taking the final X in either case.
 */
package com.dalrolor.common.utils;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The ID number rules that the member and real-name screens check before anything is sent. */
public class IdCardValidatorTest {

    private final IdCardValidator validator = new IdCardValidator();

    @Test
    public void acceptsNumbersWhoseCheckCharacterMatchesIncludingX() {
        assertTrue(validator.isValid("440301198001010018"));
        assertTrue(validator.isValid("11010519491231002X"));
        assertTrue(validator.isValid("11010519491231002x"));
    }

    @Test
    public void refusesAWrongCheckCharacterProvinceOrBirthDateAndOtherForms() {
        // Differs from the first valid number only in its check digit.
        assertFalse(validator.isValid("440301198001010017"));
        // Ends in 1 where the rule requires X.
        assertFalse(validator.isValid("110105194912310021"));
        assertFalse(validator.isValid("990101199003070023"));
        // February 30 is not a date, and the next number has a birth year of 2099.
        assertFalse(validator.isValid("110101199002300022"));
        assertFalse(validator.isValid("110101209901010025"));
        // 17 characters, and below a letter inside the digits.
        assertFalse(validator.isValid("44030119800101001"));
        assertFalse(validator.isValid("4403011980010100A8"));
    }
}
