/*
 * Checks the tick and lot rules of Util by stepping prices and quantities up and down and
 * validating them. Prices are stepped with the first argument set to 1. Validity is also checked
 * under the values 3 and 4, whose expectations differ from those of 1.
 */
package com.telvezo.util;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The tick and lot rules the tickets step and check prices and quantities by. */
public class UtilTest {

	@Test
	public void hkTicksChangeAtTheBandBounds() {
		// At a band bound the step depends on direction: up from 10.00 moves by 0.02, down moves
		// by 0.01 to 9.99. The same holds at 500: up by 0.5, down by 0.2.
		assertEquals(10.02, Util.stepPriceUp(1, 10.00), 1e-9);
		assertEquals(9.99, Util.stepPriceDown(1, 10.00), 1e-9);
		assertEquals(0.255, Util.stepPriceUp(1, 0.25), 1e-9);
		assertEquals(380.4, Util.stepPriceUp(1, 380.2), 1e-9);
		assertEquals(500.5, Util.stepPriceUp(1, 500), 1e-9);
		assertEquals(499.8, Util.stepPriceDown(1, 500), 1e-9);
		// From zero the first step up lands on 0.01, and stepping down from 0.01 stays there, so
		// 0.01 is the lowest price.
		assertEquals(0.01, Util.stepPriceUp(1, 0), 1e-9);
		assertEquals("the floor stays", 0.01, Util.stepPriceDown(1, 0.01), 1e-9);
		assertEquals("off the tick goes to the next one", 10.04, Util.stepPriceUp(1, 10.03), 1e-9);
	}

	@Test
	public void pricesMustBeOnTheirBandsTick() {
		assertTrue(Util.isValidPrice(1, 380.2));
		assertFalse(Util.isValidPrice(1, 380.3));
		assertTrue(Util.isValidPrice(1, 10.00));
		assertFalse(Util.isValidPrice(1, 10.01));
		assertTrue(Util.isValidPrice(1, 9.99));
		assertFalse(Util.isValidPrice(1, 0));
		assertTrue(Util.isValidPrice(3, 8.12));
		assertFalse(Util.isValidPrice(4, 195.305));
		assertTrue(Util.isValidPrice(4, 0.5001));
	}

	@Test
	public void quantitiesStepByWholeLots() {
		assertEquals(100, Util.stepQtyUp(0, 100));
		// A quantity off the lot rounds to the neighbouring whole lot: 150 with lot 100 goes up to
		// 200 and down to 100.
		assertEquals(200, Util.stepQtyUp(150, 100));
		assertEquals(100, Util.stepQtyDown(150, 100));
		assertEquals(0, Util.stepQtyDown(100, 100));
		assertTrue(Util.isValidQty(800, 400));
		assertFalse(Util.isValidQty(500, 400));
		// Zero is not a valid quantity even though it is a multiple of the lot.
		assertFalse(Util.isValidQty(0, 400));
	}
}
