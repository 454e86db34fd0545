/*
 * Checks that AliasMethod draws indexes in proportion to their weights and refuses an empty list.
 */
package com.telverix.common.stats;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Collections;
import java.util.Random;

import org.junit.Test;

public class AliasMethodTest {

	@Test
	public void samplesFollowTheProbabilities() {
		double[] probabilities = { 0.5, 0.1, 0.4 };
		// Seed 42 makes the 100000 draws repeatable, each share checked within 0.01.
		AliasMethod sampler = new AliasMethod(Arrays.asList(0.5, 0.1, 0.4), new Random(42));
		int[] counts = new int[3];
		for (int i = 0; i < 100000; i++) {
			counts[sampler.next()]++;
		}
		for (int i = 0; i < 3; i++) {
			assertEquals(probabilities[i], counts[i] / 100000.0, 0.01);
		}
	}

	@Test(expected = IllegalArgumentException.class)
	public void anEmptyDistributionIsRefused() {
		new AliasMethod(Collections.<Double> emptyList());
	}
}
