/*
 * Syntax tree of the script language: expressions implement eval, and statements override exec.
 * The default exec runs the Program's beforeStatement hook, then stores the statement's value as
 * the run's result. Return sets env.returned, and execAll checks that flag after every statement,
 * so a return in a nested block also ends the enclosing lists. Runtime errors are turned into
 * ScriptError carrying the statement's line.
 */
package kd.isc.iscb.util.script.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 语法树的节点：表达式求值（eval），语句执行（exec）
 */
public abstract class Node {
	final int line;

	Node(int line) {
		this.line = line;
	}

	Object eval(Env env) {
		throw new ScriptError(line, "不是表达式", null);
	}

	/** 作为语句执行：表达式语句的值记为脚本的结果 */
	void exec(Env env) {
		env.program.beforeStatement(env, line);
		// For Var and Assign the value is env.result itself, so those statements keep the previous
		// result; for Return it is the returned value.
		env.result = evalAtLine(env);
	}

	/** 求值，错误指明所在行 */
	Object evalAtLine(Env env) {
		try {
			return eval(env);
		} catch (ScriptError e) {
			// A ScriptError passes through unchanged, keeping the line it already carries; any
			// other runtime error gets this statement's line.
			throw e;
		} catch (RuntimeException e) {
			throw new ScriptError(line, e.getMessage() == null ? e.toString() : e.getMessage(), e);
		}
	}

	/**
	 * Block adds only its children's lines, and If adds its own line plus both branches.
	 */
	void collectLines(Set<Integer> lines) {
		lines.add(line);
	}

	static void execAll(List<Node> statements, Env env) {
		for (Node n : statements) {
			n.exec(env);
			if (env.returned) {
				return;
			}
		}
	}

	static class Literal extends Node {
		private final Object value;

		Literal(int line, Object value) {
			super(line);
			this.value = value;
		}

		@Override
		Object eval(Env env) {
			return value;
		}
	}

	static class Name extends Node {
		final String name;

		Name(int line, String name) {
			super(line);
			this.name = name;
		}

		@Override
		Object eval(Env env) {
			return env.lookup(name, line);
		}
	}

	static class Member extends Node {
		final Node target;
		final String name;

		Member(int line, Node target, String name) {
			super(line);
			this.target = target;
			this.name = name;
		}

		@Override
		Object eval(Env env) {
			return Operators.getMember(target.eval(env), name);
		}
	}

	static class Index extends Node {
		final Node target;
		final Node index;

		Index(int line, Node target, Node index) {
			super(line);
			this.target = target;
			this.index = index;
		}

		@Override
		Object eval(Env env) {
			return Operators.getIndex(target.eval(env), index.eval(env));
		}
	}

	static class Call extends Node {
		private final Node callee;
		private final List<Node> args;

		Call(int line, Node callee, List<Node> args) {
			super(line);
			this.callee = callee;
			this.args = args;
		}

		@Override
		Object eval(Env env) {
			// A method call evaluates its target once and dispatches through callMethod, so
			// obj.f(x) never goes through getMember. The arguments are evaluated after the target,
			// left to right.
			if (callee instanceof Member) {
				Object target = ((Member) callee).target.eval(env);
				return Operators.callMethod(env.context, target, ((Member) callee).name, values(env));
			}
			Object fn = callee.eval(env);
			// Only NativeFunction values can be called directly; the message names the variable
			// when the callee is a plain name.
			if (!(fn instanceof NativeFunction)) {
				throw new ScriptError(line, "不是函数：" + (callee instanceof Name ? ((Name) callee).name : fn), null);
			}
			return ((NativeFunction) fn).call(env.context, values(env));
		}

		private Object[] values(Env env) {
			Object[] values = new Object[args.size()];
			for (int i = 0; i < values.length; i++) {
				values[i] = args.get(i).eval(env);
			}
			return values;
		}
	}

	static class Unary extends Node {
		private final String op;
		private final Node operand;

		Unary(int line, String op, Node operand) {
			super(line);
			this.op = op;
			this.operand = operand;
		}

		@Override
		Object eval(Env env) {
			Object v = operand.eval(env);
			// ! maps any value to a boolean through isTrue. Negation is 0 minus the operand, so -5
			// gives 0L - 5 = -5, and a decimal operand stays decimal.
			return "!".equals(op) ? !Operators.isTrue(v) : Operators.arithmetic("-", 0L, v);
		}
	}

	static class Binary extends Node {
		private final String op;
		private final Node left;
		private final Node right;

		Binary(int line, String op, Node left, Node right) {
			super(line);
			this.op = op;
			this.left = left;
			this.right = right;
		}

		@Override
		Object eval(Env env) {
			Object a = left.eval(env);
			if ("&&".equals(op)) {
				// && and || short-circuit and return an operand value, not a boolean: null || "x"
				// gives "x", and 0 && f() gives 0 without calling f.
				return Operators.isTrue(a) ? right.eval(env) : a;
			} else if ("||".equals(op)) {
				return Operators.isTrue(a) ? a : right.eval(env);
			}
			Object b = right.eval(env);
			switch (op) {
			case "==":
				return Operators.equals(a, b);
			case "!=":
				return !Operators.equals(a, b);
			case "<":
			case ">":
			case "<=":
			case ">=":
				return Operators.compare(op, a, b);
			default:
				return Operators.arithmetic(op, a, b);
			}
		}
	}

	/** x is Map、x is List */
	static class Is extends Node {
		private final Node operand;
		private final Class<?> type;

		Is(int line, Node operand, Class<?> type) {
			super(line);
			this.operand = operand;
			this.type = type;
		}

		@Override
		Object eval(Env env) {
			// A null operand gives false.
			return type.isInstance(operand.eval(env));
		}
	}

	static class MapLiteral extends Node {
		private final Map<String, Node> entries;

		MapLiteral(int line, Map<String, Node> entries) {
			super(line);
			this.entries = entries;
		}

		@Override
		Object eval(Env env) {
			// Entries are evaluated in written order, and a new map is built on every evaluation.
			Map<String, Object> map = new LinkedHashMap<String, Object>();
			for (Map.Entry<String, Node> e : entries.entrySet()) {
				map.put(e.getKey(), e.getValue().eval(env));
			}
			return map;
		}
	}

	static class ListLiteral extends Node {
		private final List<Node> items;

		ListLiteral(int line, List<Node> items) {
			super(line);
			this.items = items;
		}

		@Override
		Object eval(Env env) {
			List<Object> list = new ArrayList<Object>(items.size());
			for (Node n : items) {
				list.add(n.eval(env));
			}
			return list;
		}
	}

	/** var a = 1, b; */
	static class Var extends Node {
		private final Map<String, Node> inits;

		Var(int line, Map<String, Node> inits) {
			super(line);
			this.inits = inits;
		}

		@Override
		Object eval(Env env) {
			for (Map.Entry<String, Node> e : inits.entrySet()) {
				// A name without an initializer is set to null, which still defines it, so later
				// lookups of it do not fail.
				env.vars.put(e.getKey(), e.getValue() == null ? null : e.getValue().eval(env));
			}
			return env.result;
		}
	}

	/** 变量、成员或下标的赋值 */
	static class Assign extends Node {
		private final Node target;
		private final Node value;

		Assign(int line, Node target, Node value) {
			super(line);
			this.target = target;
			this.value = value;
		}

		@Override
		Object eval(Env env) {
			// The parser builds Assign only for Name, Member and Index targets, so Index is the
			// remaining case. The container and key are evaluated before the value.
			if (target instanceof Name) {
				env.vars.put(((Name) target).name, value.eval(env));
			} else if (target instanceof Member) {
				Operators.setMember(((Member) target).target.eval(env), ((Member) target).name, value.eval(env));
			} else {
				Index index = (Index) target;
				Operators.setIndex(index.target.eval(env), index.index.eval(env), value.eval(env));
			}
			return env.result;
		}
	}

	static class Return extends Node {
		private final Node value;

		Return(int line, Node value) {
			super(line);
			this.value = value;
		}

		@Override
		Object eval(Env env) {
			Object result = value == null ? null : value.eval(env);
			// The returned value becomes env.result through exec, and the flag makes execAll stop.
			env.returned = true;
			return result;
		}
	}

	static class If extends Node {
		private final Node condition;
		private final List<Node> then;
		private final List<Node> otherwise;

		If(int line, Node condition, List<Node> then, List<Node> otherwise) {
			super(line);
			this.condition = condition;
			this.then = then;
			this.otherwise = otherwise;
		}

		@Override
		void exec(Env env) {
			env.program.beforeStatement(env, line);
			// The condition goes through evalAtLine so its errors carry the if's line; each branch
			// is a one-element or empty list built by the parser.
			execAll(Operators.isTrue(condition.evalAtLine(env)) ? then : otherwise, env);
		}

		@Override
		void collectLines(Set<Integer> lines) {
			lines.add(line);
			for (Node n : then) {
				n.collectLines(lines);
			}
			for (Node n : otherwise) {
				n.collectLines(lines);
			}
		}
	}

	static class Block extends Node {
		private final List<Node> statements;

		Block(int line, List<Node> statements) {
			super(line);
			this.statements = statements;
		}

		@Override
		void exec(Env env) {
			execAll(statements, env);
		}

		@Override
		void collectLines(Set<Integer> lines) {
			for (Node n : statements) {
				n.collectLines(lines);
			}
		}
	}
}
