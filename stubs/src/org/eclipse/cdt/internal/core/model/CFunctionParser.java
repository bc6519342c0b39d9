// Stand-in for Eclipse CDT (org.eclipse.cdt.core), which no registry serves: the small parser that
// finds the function definitions of a C file.
package org.eclipse.cdt.internal.core.model;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds the functions a C file defines at top level, {@code type name(params) { ... }}, by their
 * tokens: comments, string and character literals and preprocessor lines are skipped, and a name
 * counts when its parenthesised list is followed by an opening brace outside any other brace. The
 * blocks of {@code extern "C" { ... }} count as top level. Macros are not expanded, so
 * {@code FUNC(void, CODE) Run(void) {} } gives {@code Run}, and {@code TASK(T1) {} } gives
 * {@code TASK}.
 */
public class CFunctionParser {

	/**
	 * A function definition found in the text.
	 */
	public static class FunctionInfo {
		/** The function name. */
		public final String name;
		/** Offset of the first token of the definition (its return type or first specifier). */
		public final int start;
		/** Offset just after the closing brace of the body. */
		public final int end;
		/** Offset of the name. */
		public final int idStart;

		FunctionInfo(String name, int start, int end, int idStart) {
			this.name = name;
			this.start = start;
			this.end = end;
			this.idStart = idStart;
		}
	}

	private static final int IDENT = 0;
	private static final int STRING = 1;
	private static final int OTHER = 2;

	/** A token: kind, text (the character for punctuation), offset, and whether a preprocessor line came before it. */
	private record Token(int kind, String text, int offset, boolean afterDirective) {
	}

	private CFunctionParser() {
	}

	/**
	 * The function definitions of the text, in order.
	 */
	public static List<FunctionInfo> parse(String text) {
		List<Token> tokens = tokenize(text);
		List<FunctionInfo> result = new ArrayList<FunctionInfo>();
		int depth = 0;
		int statementStart = 0;
		// Pending function: its body is open until depth goes back to 0.
		Token name = null;
		int functionStart = 0;
		for (int i = 0; i < tokens.size(); i++) {
			Token token = tokens.get(i);
			if (depth == 0 && token.afterDirective) {
				statementStart = i;
			}
			if (token.kind != OTHER) {
				continue;
			}
			char c = token.text.charAt(0);
			if (c == '{') {
				if (depth == 0) {
					Token found = functionName(tokens, i);
					if (found != null) {
						name = found;
						functionStart = tokens.get(statementStart).offset;
						depth = 1;
					} else if (i >= 2 && tokens.get(i - 1).kind == STRING && "extern".equals(tokens.get(i - 2).text)) {
						// extern "C" { : the block's content stays at top level.
						statementStart = i + 1;
					} else {
						depth = 1;
					}
				} else {
					depth++;
				}
			} else if (c == '}') {
				if (depth > 0) {
					depth--;
					if (depth == 0 && name != null) {
						result.add(new FunctionInfo(name.text, functionStart, token.offset + 1, name.offset));
						name = null;
					}
				}
				if (depth == 0) {
					statementStart = i + 1;
				}
			} else if (c == ';' && depth == 0) {
				statementStart = i + 1;
			}
		}
		return result;
	}

	/**
	 * The name token of a definition whose body opens at tokens[brace]: the identifier before the
	 * '(' matching the ')' right before the brace; null when the brace opens no function body.
	 */
	private static Token functionName(List<Token> tokens, int brace) {
		// A ')' must come right before '{', so old-style definitions, with parameter declarations
		// between the list and the body, are not found, unlike with CDT's parser.
		if (brace < 1 || !")".equals(tokens.get(brace - 1).text) || tokens.get(brace - 1).kind != OTHER) {
			return null;
		}
		int level = 0;
		for (int j = brace - 1; j >= 0; j--) {
			Token t = tokens.get(j);
			if (t.kind != OTHER) {
				continue;
			}
			if (")".equals(t.text)) {
				level++;
			} else if ("(".equals(t.text)) {
				level--;
				if (level == 0) {
					if (j >= 1 && tokens.get(j - 1).kind == IDENT) {
						return tokens.get(j - 1);
					}
					return null;
				}
			} else if ("{".equals(t.text) || "}".equals(t.text) || ";".equals(t.text)) {
				return null;
			}
		}
		return null;
	}

	/**
	 * The tokens of the text, without comments and preprocessor lines.
	 */
	private static List<Token> tokenize(String text) {
		List<Token> tokens = new ArrayList<Token>();
		int n = text.length();
		int i = 0;
		boolean lineStart = true;
		boolean afterDirective = false;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\n') {
				lineStart = true;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				i = lineCommentEnd(text, i);
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (c == '#' && lineStart) {
				i = directiveEnd(text, i);
				afterDirective = true;
			} else {
				lineStart = false;
				int start = i;
				if (c == '"' || c == '\'') {
					i = literalEnd(text, i, c);
					tokens.add(new Token(c == '"' ? STRING : OTHER, text.substring(start, i), start, afterDirective));
				} else if (Character.isJavaIdentifierStart(c) && c != '$') {
					while (i < n && Character.isJavaIdentifierPart(text.charAt(i)) && text.charAt(i) != '$') {
						i++;
					}
					tokens.add(new Token(IDENT, text.substring(start, i), start, afterDirective));
				} else if (Character.isDigit(c)) {
					while (i < n && (Character.isLetterOrDigit(text.charAt(i)) || text.charAt(i) == '.')) {
						i++;
					}
					tokens.add(new Token(OTHER, text.substring(start, i), start, afterDirective));
				} else {
					i++;
					tokens.add(new Token(OTHER, String.valueOf(c), start, afterDirective));
				}
				afterDirective = false;
			}
		}
		return tokens;
	}

	/** End of a // comment: the line break, which a backslash before it continues. */
	private static int lineCommentEnd(String text, int i) {
		int n = text.length();
		while (i < n && text.charAt(i) != '\n') {
			if (text.charAt(i) == '\\' && i + 1 < n && text.charAt(i + 1) == '\n') {
				i++;
			}
			i++;
		}
		return i;
	}

	/** End of a preprocessor line: its line break not continued by a backslash, comments skipped. */
	private static int directiveEnd(String text, int i) {
		int n = text.length();
		while (i < n && text.charAt(i) != '\n') {
			char c = text.charAt(i);
			if (c == '\\' && i + 1 < n && (text.charAt(i + 1) == '\n' || text.charAt(i + 1) == '\r')) {
				i = text.indexOf('\n', i) + 1;
				if (i == 0) {
					return n;
				}
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '*') {
				int end = text.indexOf("*/", i + 2);
				i = end < 0 ? n : end + 2;
			} else if (c == '/' && i + 1 < n && text.charAt(i + 1) == '/') {
				return lineCommentEnd(text, i);
			} else if (c == '"' || c == '\'') {
				i = literalEnd(text, i, c);
			} else {
				i++;
			}
		}
		return i;
	}

	/** End of a string or character literal starting at i (just after its closing quote). */
	private static int literalEnd(String text, int i, char quote) {
		int n = text.length();
		i++;
		while (i < n) {
			char c = text.charAt(i);
			if (c == '\\') {
				i += 2;
			} else if (c == quote) {
				return i + 1;
			} else if (c == '\n') {
				return i;
			} else {
				i++;
			}
		}
		return n;
	}
}
