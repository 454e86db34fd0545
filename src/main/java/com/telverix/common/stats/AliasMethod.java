/*
 * Builds the two alias-method tables once per distribution, a keep-probability and an alias index
 * per outcome, so next() draws an index in constant time from one uniform column pick and one
 * biased coin. The construction treats the weights as summing to 1, comparing each against 1/n.
 */
package com.telverix.common.stats;

import com.google.common.primitives.Doubles;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Random;

/**
 * Sampler for discrete distributions using the alias method.
 */
public final class AliasMethod {

    private final Random random;
    private final int[] alias;
    private final double[] probability;

    public AliasMethod(List<Double> probabilities) {
        this(probabilities, new Random());
    }

    public AliasMethod(List<Double> probabilities, Random random) {
        if (probabilities == null || random == null) {
            throw new NullPointerException();
        }

        int probabilityCount = probabilities.size();
        if (probabilityCount == 0) {
            throw new IllegalArgumentException("Probability vector must be nonempty.");
        }

        probability = new double[probabilityCount];
        alias = new int[probabilityCount];

        this.random = random;

        double average = 1.0 / probabilityCount;
        double[] probs = Doubles.toArray(probabilities);

        Deque<Integer> small = new ArrayDeque<Integer>(probabilityCount / 2);
        Deque<Integer> large = new ArrayDeque<Integer>(probabilityCount / 2);

        for (int i = 0; i < probabilityCount; ++i) {
            // Indices at or above 1/n can give mass away; the rest need an alias to fill their
            // column.
            if (probs[i] >= average) {
                large.add(i);
            } else {
                small.add(i);
            }
        }

        while (!small.isEmpty() && !large.isEmpty()) {
            int less = small.removeLast();
            int more = large.removeLast();

            // Example with n=2 and weights 0.2, 0.8: index 0 keeps 0.4 and aliases to 1, while
            // index 1's remainder 0.8+0.2-0.5=0.5 puts it back in large.
            probability[less] = probs[less] * probabilityCount;

            alias[less] = more;

            probs[more] = probs[more] + probs[less] - average;

            if (probs[more] >= average) {
                large.add(more);
            } else {
                small.add(more);
            }
        }

        // Indices still queued get keep-probability 1, so their column never falls back to its
        // alias.
        while (!small.isEmpty()) {
            probability[small.removeLast()] = 1.0;
        }

        while (!large.isEmpty()) {
            probability[large.removeLast()] = 1.0;
        }
    }

    public int next() {
        int column = random.nextInt(probability.length);

        boolean coinToss = random.nextDouble() < probability[column];

        return coinToss ? column : alias[column];
    }

}
