/*
 * Static helpers that build SQL text through String.format placeholders, read semicolon-separated
 * statements from a classpath resource, and take the host and database name from a JDBC URL. The
 * batch insert builder emits named parameters of the form ':column' plus row index.
 */
package com.telverix.common.sql;

import com.google.common.base.Charsets;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Throwables;
import com.google.common.collect.FluentIterable;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.io.Resources;

import java.io.IOException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.List;

/**
 * SQL utilities.
 * 
 */
public final class SqlUtil {

    private SqlUtil() {}

    /**
     * Helper method for formatting a String as a SQL query. This method
     * uses traditional {@code %s} placeholders for insertion.
     * <p>
     * A {@code :%s} placeholder reuses the preceding argument, producing a
     * named parameter for it.
     */
    public static String formatQuery(String format, Object... args) {

        // Sized for about two slots per argument, since each ':%s' repeat adds an entry without
        // consuming an argument.
        List<Object> newArgs = Lists.newArrayListWithExpectedSize(args.length * 2);

        int index = -1;
        int i = 0;
        // Example: "where %s = :%s" with "id" finds the first %s after a space, adds args[0] and
        // moves i to 1; the second follows ':', so args[0] is added again, giving "where id =
        // :id".
        while ((index = format.indexOf("%s", index + 1)) != -1) {
            if (index > 0) {
                char previous = format.charAt(index - 1);
                if (previous == ':') {
                    newArgs.add(args[i - 1]);
                    continue;
                }
            }
            newArgs.add(args[i]);
            i++;
        }
        return String.format(format, newArgs.toArray());
    }

    public static String formatBatchInsertQuery(String table, int rowCount, String... columnNames) {
        // One '%s' per column, so three columns give "(%s, %s, %s)"; this tuple first receives the
        // column names.
        String valueString =
                "(" + Joiner.on(", ").join(Iterables.limit(Iterables.cycle("%s"), columnNames.length)) + ")";

        StringBuilder queryFmt = new StringBuilder(String.format("INSERT INTO %s ", table)).append(valueString)
                .append(" VALUES ");

        List<String> queryFmtArgs = Lists.newArrayList();
        queryFmtArgs.addAll(Arrays.asList(columnNames));

        // Every row then repeats the tuple with ':%s' slots, filled with the column name plus the
        // row index.
        valueString = valueString.replaceAll("%s", ":%s");
        for (int j = 0; j < rowCount; j++) {
            queryFmt.append(valueString).append(",");
            for (String col : columnNames) {
                queryFmtArgs.add(col + j);
            }
        }
        queryFmt = queryFmt.deleteCharAt(queryFmt.length() - 1);
        // Example: table "t", 2 rows, columns "a", "b" gives "INSERT INTO t (a, b) VALUES (:a0,
        // :b0),(:a1, :b1)" once the trailing comma is dropped.
        return String.format(queryFmt.toString(), queryFmtArgs.toArray());
    }

    public static String[] getSqlStatementsFromResource(String resourceName) {
        Splitter splitter = Splitter.on(";").omitEmptyStrings().trimResults();
        Joiner joiner = Joiner.on("\n");
        URL resource = Resources.getResource(resourceName);
        try {
            Iterable<String> lines =
                    FluentIterable.from(Resources.readLines(resource, Charsets.UTF_8)).filter(new Predicate<String>() {
                        @Override
                        public boolean apply(String input) {
                            // Lines starting with '--' and blank lines are dropped before joining,
                            // so the split on ';' sees only statement text.
                            return !input.startsWith("--") && !input.trim().isEmpty();
                        }
                    });
            return ImmutableList.copyOf(splitter.split(joiner.join(lines))).toArray(new String[0]);
        } catch (IOException ioe) {
            // Wraps the read failure in an unchecked exception so callers need not handle
            // IOException.
            throw Throwables.propagate(ioe);
        }
    }

    public static String getDatabaseFromJdbcUrl(String jdbcUrl) {
        return URI.create(jdbcUrl.substring(5)).getPath().substring(1);
    }

    public static String getHostFromJdbcUrl(String jdbcUrl) {
        return URI.create(jdbcUrl.substring(5)).getHost();
    }

}
