package com.telverix.common.sql;

import com.google.common.collect.ImmutableSet;

import java.util.Set;

/**
 * Lays out a SQL statement for reading in logs. The text starts with a line break and
 * each main clause starts an indented line of its own. Only the whitespace between
 * tokens changes; quoted text is kept as written.
 */
public class SqlFormatter {

	private static final String INDENT = "\n    ";

	private static final Set<String> CLAUSES = ImmutableSet.of("SELECT", "FROM", "WHERE", "GROUP", "ORDER", "HAVING",
			"LIMIT", "UNION", "INSERT", "UPDATE", "DELETE", "SET", "VALUES", "JOIN", "LEFT", "RIGHT", "INNER", "CROSS");

	/**
	 * Words after which a clause word continues the same join clause, as in {@code LEFT OUTER JOIN}
	 */
	private static final Set<String> JOIN_MODIFIERS = ImmutableSet.of("LEFT", "RIGHT", "INNER", "OUTER", "CROSS", "NATURAL");

	/**
	 * Formats the given statement
	 * @param sql the statement as executed
	 * @return the statement with one main clause a line
	 */
	public String format(String sql) {
		// The output starts with the indent, so a length above INDENT's means a token has already
		// been written.
		StringBuilder out = new StringBuilder(INDENT);
		String previousWord = "";
		boolean space = false;
		int i = 0;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			int end = i + 1;
			if (Character.isWhitespace(c)) {
				while (end < sql.length() && Character.isWhitespace(sql.charAt(end))) { end++; }
				// Whitespace before the first token is dropped, and any run of whitespace becomes
				// at most one space.
				space = out.length() > INDENT.length();
				i = end;
				continue;
			}
			// A quoted token is copied whole, so whitespace inside it survives. Any other non-word
			// character is a token of its own.
			if (c == '\'' || c == '"' || c == '`') {
				end = endOfQuoted(sql, i);
			} else if (isWordChar(c)) {
				while (end < sql.length() && isWordChar(sql.charAt(end))) { end++; }
			}
			String token = sql.substring(i, end);
			// Non-word tokens give "", so they never count as clauses and they clear previousWord.
			String word = isWordChar(c) ? token.toUpperCase() : "";
			// A clause word starts a new line unless it is the first token or follows a join
			// modifier. For example, "from (select" breaks before select, but LEFT OUTER JOIN
			// stays on one line.
			if (CLAUSES.contains(word) && !JOIN_MODIFIERS.contains(previousWord) && out.length() > INDENT.length()) {
				out.append(INDENT);
			} else if (space) {
				out.append(' ');
			}
			out.append(token);
			previousWord = word;
			space = false;
			i = end;
		}
		return out.toString();
	}

	private static boolean isWordChar(char c) {
		return Character.isLetterOrDigit(c) || c == '_';
	}

	/**
	 * @return the index after the quote that closes the one at start, doubled and escaped quotes included
	 */
	private static int endOfQuoted(String sql, int start) {
		char quote = sql.charAt(start);
		int i = start + 1;
		while (i < sql.length()) {
			char c = sql.charAt(i);
			// A backslash skips the next character. If it is last, i passes the end and the loop
			// stops.
			if (c == '\\') {
				i += 2;
			} else if (c == quote && i + 1 < sql.length() && sql.charAt(i + 1) == quote) {
				i += 2;
			} else if (c == quote) {
				return i + 1;
			} else {
				i++;
			}
		}
		// An unclosed quote runs to the end of the statement.
		return sql.length();
	}
}
