/*
 * Turns script text into a Program in two passes. The constructor first tokenizes the whole source
 * into a list ending with an END token. Recursive descent then reads statements, or one
 * expression, from that list by position. Keywords such as if, var, return and is are ordinary
 * NAME tokens matched by their text, and each token keeps its line so nodes and errors can report
 * it.
 */
package kd.isc.iscb.util.script.core;

import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.isc.iscb.util.script.feature.tool.date.TimeSpan;

/**
 * 脚本的词法与语法分析：源码到语法树
 */
public class Parser {
	private static final List<String> OPERATORS = Arrays.asList("==", "!=", "<=", ">=", "&&", "||", "(", ")", "[", "]",
			"{", "}", ",", ".", ";", ":", "=", "<", ">", "+", "-", "*", "/", "%", "!");
	/**
	 * A unit that starts with another unit must come before it, because the first unit matching
	 * after a number is taken.
	 */
	private static final List<String> UNITS = Arrays.asList("毫秒", "小时", "分钟", "年", "月", "周", "天", "日", "时", "分", "秒");

	private static final int NUMBER = 0, STRING = 1, NAME = 2, OPERATOR = 3, END = 4;

	private static class Token {
		final int kind;
		final String text;
		final Object value;
		final int line;

		Token(int kind, String text, Object value, int line) {
			this.kind = kind;
			this.text = text;
			this.value = value;
			this.line = line;
		}
	}

	private final List<Token> tokens = new ArrayList<Token>();
	private int pos;

	private Parser(String source) {
		tokenize(source);
	}

	/** 脚本：语句序列 */
	public static Program parseProgram(String source) {
		Parser p = new Parser(source);
		List<Node> statements = new ArrayList<Node>();
		while (p.peek().kind != END) {
			statements.add(p.statement());
		}
		return new Program(new ScriptReader(source), statements);
	}

	/** 简单脚本：一个表达式 */
	public static Program parseExpression(String source) {
		Parser p = new Parser(source);
		Node expr = p.expression();
		// Anything left after the expression is an error, so "a b" fails rather than ignoring b.
		if (p.peek().kind != END) {
			throw p.error("多余的内容 " + p.peek().text);
		}
		return new Program(new ScriptReader(source), Collections.<Node>singletonList(expr));
	}

	private void tokenize(String s) {
		int line = 1;
		int i = 0;
		while (i < s.length()) {
			char c = s.charAt(i);
			if (c == '\n') {
				line++;
				i++;
			} else if (Character.isWhitespace(c)) {
				i++;
			} else if (s.startsWith("//", i)) {
				while (i < s.length() && s.charAt(i) != '\n') {
					i++;
				}
			} else if (s.startsWith("/*", i)) {
				int end = s.indexOf("*/", i + 2);
				if (end < 0) {
					throw new ScriptError(line, "注释没有结束", null);
				}
				for (int k = i; k < end; k++) {
					line += s.charAt(k) == '\n' ? 1 : 0;
				}
				i = end + 2;
			} else if (Character.isDigit(c)) {
				int start = i;
				// A dot belongs to the number only when a digit follows, so 1.5 is one number,
				// while 1.x is a number followed by a member access.
				while (i < s.length() && (Character.isDigit(s.charAt(i)) || s.charAt(i) == '.' && i + 1 < s.length()
						&& Character.isDigit(s.charAt(i + 1)))) {
					i++;
				}
				String text = s.substring(start, i);
				// Numbers with a fraction or more than 18 digits, which may exceed a long, become
				// BigDecimal; 123 becomes a Long.
				Object value = text.contains(".") || text.length() > 18 ? new BigDecimal(text) : (Object) Long.valueOf(text);
				for (String unit : UNITS) {
					// Only whole numbers take a unit: 3 followed by a unit becomes a TimeSpan
					// built from 3, that unit's field and the unit text. The token text stays the
					// digits.
					if (s.startsWith(unit, i) && value instanceof Long) {
						value = new TimeSpan((Long) value, TimeSpan.field(unit), unit);
						i += unit.length();
						break;
					}
				}
				tokens.add(new Token(NUMBER, text, value, line));
			} else if (c == '"' || c == '\'') {
				StringBuilder sb = new StringBuilder();
				int start = line;
				i++;
				while (true) {
					if (i >= s.length()) {
						throw new ScriptError(start, "字符串没有结束", null);
					}
					char ch = s.charAt(i++);
					if (ch == c) {
						break;
					} else if (ch == '\\' && i < s.length()) {
						char e = s.charAt(i++);
						// A u escape takes the next four hex digits, and n, t and r give control
						// characters. Any other escaped character stands for itself, so a
						// backslash before a quote or another backslash yields that character.
						if (e == 'u' && i + 4 <= s.length()) {
							sb.append((char) Integer.parseInt(s.substring(i, i + 4), 16));
							i += 4;
						} else {
							sb.append(e == 'n' ? '\n' : e == 't' ? '\t' : e == 'r' ? '\r' : e);
						}
					} else {
						// A string may span lines, and the token keeps the line where it started.
						line += ch == '\n' ? 1 : 0;
						sb.append(ch);
					}
				}
				tokens.add(new Token(STRING, sb.toString(), sb.toString(), start));
			} else if (Character.isLetter(c) || c == '_' || c == '$') {
				int start = i;
				while (i < s.length() && (Character.isLetterOrDigit(s.charAt(i)) || s.charAt(i) == '_' || s.charAt(i) == '$')) {
					i++;
				}
				tokens.add(new Token(NAME, s.substring(start, i), null, line));
			} else {
				String op = null;
				for (String o : OPERATORS) {
					// Among all operators matching here the longest wins, so <= is one token
					// rather than < followed by =.
					if (s.startsWith(o, i) && (op == null || o.length() > op.length())) {
						op = o;
					}
				}
				if (op == null) {
					throw new ScriptError(line, "无法识别的字符 " + c, null);
				}
				tokens.add(new Token(OPERATOR, op, null, line));
				i += op.length();
			}
		}
		tokens.add(new Token(END, "", null, line));
	}

	private Token peek() {
		return tokens.get(pos);
	}

	private Token next() {
		return tokens.get(pos++);
	}

	private boolean at(String text) {
		Token t = peek();
		// Matching NAME tokens as well lets keywords and the is operator be recognised by text;
		// string and number tokens never match.
		return (t.kind == OPERATOR || t.kind == NAME) && t.text.equals(text);
	}

	private boolean accept(String text) {
		if (at(text)) {
			pos++;
			return true;
		}
		return false;
	}

	private Token expect(String text) {
		if (!at(text)) {
			throw error("缺少 " + text);
		}
		return next();
	}

	private ScriptError error(String message) {
		Token t = peek();
		return new ScriptError(t.line, "语法错误，" + message + (t.kind == END ? "（脚本已结束）" : "，位于 " + t.text), null);
	}

	private String name() {
		if (peek().kind != NAME) {
			throw error("缺少名称");
		}
		return next().text;
	}

	private Node statement() {
		int line = peek().line;
		Node n;
		if (accept(";")) {
			return new Node.Block(line, Collections.<Node>emptyList());
		} else if (accept("{")) {
			List<Node> body = new ArrayList<Node>();
			while (!accept("}")) {
				if (peek().kind == END) {
					throw error("缺少 }");
				}
				body.add(statement());
			}
			return new Node.Block(line, body);
		} else if (accept("if")) {
			expect("(");
			Node condition = expression();
			expect(")");
			// Each branch is a single statement, possibly a block. An else binds to the nearest
			// if, because the inner statement call takes it first.
			List<Node> then = Collections.singletonList(statement());
			List<Node> otherwise = accept("else") ? Collections.singletonList(statement()) : Collections.<Node>emptyList();
			return new Node.If(line, condition, then, otherwise);
		} else if (accept("var")) {
			Map<String, Node> inits = new LinkedHashMap<String, Node>();
			do {
				String name = name();
				// Names keep their written order; a repeated name keeps one entry, at its first
				// position, with the last initializer.
				inits.put(name, accept("=") ? expression() : null);
			} while (accept(","));
			n = new Node.Var(line, inits);
		} else if (accept("return")) {
			// return has no value when followed by ;, } or the end of the script.
			n = new Node.Return(line, at(";") || at("}") || peek().kind == END ? null : expression());
		} else {
			n = expression();
			// The left side is parsed as an ordinary expression first and only then checked to be
			// assignable, so a + b = 1 is rejected here.
			if (accept("=")) {
				if (!(n instanceof Node.Name || n instanceof Node.Member || n instanceof Node.Index)) {
					throw new ScriptError(line, "语法错误，不能赋值的表达式", null);
				}
				n = new Node.Assign(line, n, expression());
			}
		}
		accept(";");
		return n;
	}

	private Node expression() {
		return binary(0);
	}

	/**
	 * Levels run from loosest to tightest binding, and every level is left-associative: 1 + 2 * 3
	 * parses as 1 + (2 * 3), and 8 - 2 - 1 as (8 - 2) - 1.
	 */
	private static final String[][] LEVELS = { { "||" }, { "&&" }, { "==", "!=" }, { "<", ">", "<=", ">=", "is" },
			{ "+", "-" }, { "*", "/", "%" } };

	private Node binary(int level) {
		if (level == LEVELS.length) {
			return unary();
		}
		Node left = binary(level + 1);
		while (true) {
			Token t = peek();
			String op = null;
			for (String o : LEVELS[level]) {
				if (at(o)) {
					op = o;
				}
			}
			if (op == null) {
				return left;
			}
			next();
			// is takes a type name, not an expression, and only Map and List are known.
			if ("is".equals(op)) {
				String type = name();
				if (!"Map".equals(type) && !"List".equals(type)) {
					throw new ScriptError(t.line, "语法错误，未知的类型 " + type, null);
				}
				left = new Node.Is(t.line, left, "Map".equals(type) ? Map.class : List.class);
			} else {
				left = new Node.Binary(t.line, op, left, binary(level + 1));
			}
		}
	}

	private Node unary() {
		Token t = peek();
		// Prefix operators bind tighter than binary ones but looser than postfix ones, so -a.b
		// negates the member, and !x == y compares !x with y.
		if (accept("!") || accept("-")) {
			return new Node.Unary(t.line, t.text, unary());
		}
		return postfix(primary());
	}

	private Node postfix(Node n) {
		while (true) {
			int line = peek().line;
			if (accept(".")) {
				n = new Node.Member(line, n, name());
			} else if (accept("[")) {
				Node index = expression();
				expect("]");
				n = new Node.Index(line, n, index);
			} else if (accept("(")) {
				List<Node> args = new ArrayList<Node>();
				if (!accept(")")) {
					do {
						args.add(expression());
					} while (accept(","));
					expect(")");
				}
				n = new Node.Call(line, n, args);
			} else {
				return n;
			}
		}
	}

	private Node primary() {
		Token t = peek();
		if (t.kind == NUMBER || t.kind == STRING) {
			next();
			return new Node.Literal(t.line, t.value);
		} else if (t.kind == NAME) {
			next();
			if ("true".equals(t.text) || "false".equals(t.text)) {
				return new Node.Literal(t.line, Boolean.valueOf(t.text));
			} else if ("null".equals(t.text)) {
				return new Node.Literal(t.line, null);
			}
			return new Node.Name(t.line, t.text);
		} else if (accept("(")) {
			Node n = expression();
			expect(")");
			return n;
		} else if (accept("[")) {
			List<Node> items = new ArrayList<Node>();
			if (!accept("]")) {
				do {
					items.add(expression());
				} while (accept(","));
				expect("]");
			}
			return new Node.ListLiteral(t.line, items);
		} else if (accept("{")) {
			Map<String, Node> entries = new LinkedHashMap<String, Node>();
			if (!accept("}")) {
				do {
					// Keys may be names, numbers or strings, and the token text is used, so {1: x}
					// has the key "1". pos moves back so the error points at the bad token.
					Token key = next();
					if (key.kind == END || key.kind == OPERATOR) {
						pos--;
						throw error("缺少键");
					}
					expect(":");
					entries.put(key.text, expression());
				} while (accept(","));
				expect("}");
			}
			return new Node.MapLiteral(t.line, entries);
		}
		throw error("缺少表达式");
	}
}
