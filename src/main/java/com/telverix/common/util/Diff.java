/*
 * Compares two objects by their key-to-value snapshots and reports, for each key that changed, the
 * old and new value as strings. Both snapshots are first turned into string maps, then Guava's
 * MapDifference sorts keys into changed, removed and added groups.
 */
package com.telverix.common.util;

import com.google.common.base.Functions;
import com.google.common.collect.ImmutableMap;
import com.google.common.collect.MapDifference;
import com.google.common.collect.Maps;

import java.util.Map;

import org.apache.commons.lang3.tuple.Pair;

public final class Diff {

    private Diff() {
    }

    public static Map<String, Pair<String, String>> diff(Snapshotable current, Snapshotable next) {

        // Values are compared by their toString text, so Integer 5 and String "5" count as equal.
        Map<String, String> currentSnapshot = Maps.transformValues(current.snapshot(), Functions.toStringFunction());
        Map<String, String> nextSnapshot = Maps.transformValues(next.snapshot(), Functions.toStringFunction());
        MapDifference<String, String> difference = Maps.difference(currentSnapshot,
                                                                   nextSnapshot);
        // Returns an empty immutable map when nothing differs.
        if (difference.areEqual()) {
            return ImmutableMap.of();
        }

        Map<String, MapDifference.ValueDifference<String>> differing = difference.entriesDiffering();
        ImmutableMap.Builder<String, Pair<String, String>> builder = ImmutableMap.builder();
        for (String key : differing.keySet()) {
            MapDifference.ValueDifference<String> valueDifference = differing.get(key);
            // Changed key: left is the current value and right the next, so status "OPEN" then
            // "CLOSED" gives Pair("OPEN", "CLOSED").
            builder.put(key, Pair.of(valueDifference.leftValue(), valueDifference.rightValue()));
        }
        for (Map.Entry<String, String> removed : difference.entriesOnlyOnLeft().entrySet()) {
            // Key only in current: a null right side marks removal.
            builder.put(removed.getKey(), Pair.of(removed.getValue(), (String) null));
        }
        for (Map.Entry<String, String> added : difference.entriesOnlyOnRight().entrySet()) {
            // Key only in next: a null left side marks addition; the three key groups are
            // disjoint, so the builder gets no duplicate key.
            builder.put(added.getKey(), Pair.of((String) null, added.getValue()));
        }

        return builder.build();
    }

    /**
     * Implemented by objects that describe their state as a flat map whose keys name the compared
     * properties.
     */
    public interface Snapshotable {
        Map<String, ?> snapshot();
    }
}
