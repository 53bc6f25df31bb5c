/*
 * Compiles a Molang source string into a tree of small Expr nodes that can be evaluated many times
 * against a Vars lookup. compile trims and lowercases the text, then a recursive-descent Parser
 * builds nodes by precedence. Each level (ternary, logic, compare, sum, product, unary, atom)
 * calls the next tighter level for its operands. Literals and pi become constant nodes, names
 * become variable lookups, and calls become function nodes whose argument count is checked while
 * parsing. Truth values are floats: any nonzero value counts as true, and logical and comparison
 * nodes return 1 or 0.
 */
package com.lanvorio.decocraft.common.rig;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

// ── expression engine ──────────────────────────────────────────────
/**
 * Compiled Molang expression.
 */
public abstract class Expr {

    /**
     * Names passed to get are lowercased and have at most one query/variable/temp prefix removed,
     * so "Q.Foo" and "v.foo" both ask for "foo".
     */
    public interface Vars {

        float get(String name);

    }

    /**
     * Nodes only read their captured children and the passed vars, so one compiled tree can be
     * evaluated repeatedly.
     */
    public abstract float eval(Vars vars);

    /**
     * Whether this expression is a compile-time constant (e.g. a literal).
     */
    public boolean constant() {
        // Only nodes built by constant(float) report true; a folded-looking tree such as "1 + 2"
        // still reports false.
        return false;
    }

    public static Expr constant(float value) {
        return new Expr() {

            @Override
            public float eval(Vars vars) {
                return value;
            }


            @Override
            public boolean constant() {
                return true;
            }

        };
    }


    /**
     * Compile a Molang expression, or {@code null} if unassigned or invalid.
     */
    public static Expr compile(String source) {
        return compile(source, null);
    }

    /**
     * Compile a Molang expression, recording every variable the expression can read into
     * {@code vars} (canonical, i.e. without {@code q./v./t.} prefixes) when non-null.
     */
    public static Expr compile(String source, java.util.Set<String> vars) {
        if (source == null) {
            return null;
        }
        try {
            // Lowercasing makes names and functions case-insensitive, e.g. "Math.Sin(Q.Time)"
            // parses exactly like "math.sin(q.time)".
            Parser parser = new Parser(source.trim().toLowerCase(Locale.ROOT));
            // The set is filled during parsing, so names read before a later syntax error stay in
            // it even though null is returned.
            parser.names = vars;
            Expr expression = parser.ternary();
            parser.skip();
            // One trailing semicolon is allowed; a second one, or any other leftover text, makes
            // the result null.
            if (parser.at < parser.src.length() && parser.src.charAt(parser.at) == ';') {
                parser.at++;
                parser.skip();
            }
            // Leftover text means the grammar stopped early, e.g. "1 2" parses "1" and then fails
            // here.
            return parser.at == parser.src.length() ? expression : null;
        } catch (RuntimeException e) {
            // Bad number text from Float.parseFloat, unbalanced parentheses, unknown functions and
            // wrong argument counts all throw and end up here as null.
            return null;
        }
    }


    private static final class Parser {

        final String src;

        /**
         * Index of the next unread character; take only advances it past whitespace when its token
         * does not match.
         */
        int at;

        java.util.Set<String> names;


        Parser(String src) {
            this.src = src;
        }


        void skip() {
            while (at < src.length() && Character.isWhitespace(src.charAt(at))) {
                at++;
            }
        }


        /**
         * Matching is by prefix, so callers must try longer tokens first, e.g. compare tests "<="
         * before "<".
         */
        boolean take(String token) {
            skip();
            if (src.startsWith(token, at)) {
                at += token.length();
                return true;
            }
            return false;
        }


        /**
         * Right-associative, because both branches recurse into ternary: "a ? b : c ? d : e"
         * groups as "a ? b : (c ? d : e)". Only the chosen branch is evaluated.
         */
        Expr ternary() {
            Expr condition = logic();
            if (take("?")) {
                Expr left = ternary();
                if (!take(":")) {
                    throw new IllegalStateException();
                }
                Expr right = ternary();
                return new Expr() {

                    @Override
                    public float eval(Vars vars) {
                        return condition.eval(vars) != 0.0F ? left.eval(vars) : right.eval(vars);
                    }

                };
            }
            return condition;
        }


        /**
         * && and || share one level and apply left to right, so "a || b && c" means "(a || b) &&
         * c". Java's operators short-circuit the right side.
         */
        Expr logic() {
            Expr left = compare();
            while (true) {
                if (take("&&")) {
                    Expr lhs = left;
                    Expr rhs = compare();
                    left = new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            return lhs.eval(vars) != 0.0F && rhs.eval(vars) != 0.0F ? 1.0F : 0.0F;
                        }

                    };
                } else if (take("||")) {
                    Expr lhs = left;
                    Expr rhs = compare();
                    left = new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            return lhs.eval(vars) != 0.0F || rhs.eval(vars) != 0.0F ? 1.0F : 0.0F;
                        }

                    };
                } else {
                    return left;
                }
            }
        }


        /**
         * Only one comparison is parsed per level, so in "a < b < c" the "< c" stays unread and
         * compile returns null.
         */
        Expr compare() {
            Expr left = sum();
            String[] operators = {"<=", ">=", "==", "!=", "<", ">"};
            for (int i = 0; i < operators.length; i++) {
                if (take(operators[i])) {
                    Expr right = sum();
                    // Copied into a fresh local because the anonymous class can only capture
                    // effectively final variables, and i changes.
                    int op = i;
                    return new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            float lhs = left.eval(vars);
                            float rhs = right.eval(vars);
                            boolean result = switch (op) {
                                case 0 -> lhs <= rhs;
                                case 1 -> lhs >= rhs;
                                case 2 -> lhs == rhs;
                                case 3 -> lhs != rhs;
                                case 4 -> lhs < rhs;
                                default -> lhs > rhs;
                            };
                            return result ? 1.0F : 0.0F;
                        }

                    };
                }
            }
            return left;
        }


        /**
         * Left-associative: "5 - 2 - 1" builds (5 - 2) - 1, giving 2.
         */
        Expr sum() {
            Expr left = product();
            while (true) {
                if (take("+")) {
                    Expr lhs = left;
                    Expr rhs = product();
                    left = new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            return lhs.eval(vars) + rhs.eval(vars);
                        }

                    };
                } else if (take("-")) {
                    Expr lhs = left;
                    Expr rhs = product();
                    left = new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            return lhs.eval(vars) - rhs.eval(vars);
                        }

                    };
                } else {
                    return left;
                }
            }
        }


        Expr product() {
            Expr left = unary();
            while (true) {
                if (take("*")) {
                    Expr lhs = left;
                    Expr rhs = unary();
                    left = new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            return lhs.eval(vars) * rhs.eval(vars);
                        }

                    };
                } else if (take("/")) {
                    Expr lhs = left;
                    Expr rhs = unary();
                    left = new Expr() {

                        @Override
                        public float eval(Vars vars) {
                            float divisor = rhs.eval(vars);
                            // Division by zero yields 0 rather than infinity or NaN, e.g. "4 / 0"
                            // gives 0.
                            return divisor == 0.0F ? 0.0F : lhs.eval(vars) / divisor;
                        }

                    };
                } else {
                    return left;
                }
            }
        }


        /**
         * Prefix operators bind tighter than * and /, so "-2 * 3" is (-2) * 3; they recurse, so
         * "--1" gives 1.
         */
        Expr unary() {
            if (take("-")) {
                Expr operand = unary();
                return new Expr() {

                    @Override
                    public float eval(Vars vars) {
                        return -operand.eval(vars);
                    }

                };
            }
            skip();
            // The "!=" check stops a stray "!=" at the start of an operand from being read as
            // logical not; it then fails in atom.
            if (at < src.length() && src.charAt(at) == '!' && !src.startsWith("!=", at)) {
                at++;
                Expr operand = unary();
                return new Expr() {

                    @Override
                    public float eval(Vars vars) {
                        return operand.eval(vars) == 0.0F ? 1.0F : 0.0F;
                    }

                };
            }
            // A leading "+" is consumed and has no effect.
            take("+");
            return atom();
        }


        Expr atom() {
            skip();
            if (take("(")) {
                Expr inner = ternary();
                if (!take(")")) {
                    throw new IllegalStateException();
                }
                return inner;
            }

            int start = at;
            // Literals are digits and dots only, with no exponent. ".5" gives 0.5, "1.2.3" is
            // collected whole and rejected by parseFloat, and one trailing "f" is skipped, as in
            // "0.5f".
            if (at < src.length() && (Character.isDigit(src.charAt(at)) || src.charAt(at) == '.')) {
                while (at < src.length() && (Character.isDigit(src.charAt(at)) || src.charAt(at) == '.')) {
                    at++;
                }
                float value = Float.parseFloat(src.substring(start, at));
                if (at < src.length() && src.charAt(at) == 'f') {
                    at++;
                }
                return constant(value);
            }

            // Dots count as name characters, so "q.anim_time" is read as one name.
            while (at < src.length() && (Character.isLetterOrDigit(src.charAt(at)) || src.charAt(at) == '_' || src.charAt(at) == '.')) {
                at++;
            }
            // Nothing was consumed, which means an unexpected character such as ")" or the end of
            // input.
            if (at == start) {
                throw new IllegalStateException();
            }

            String name = src.substring(start, at);
            // An empty call such as "random()" produces zero arguments. The "math." prefix is
            // removed, so "math.sin" and "sin" are the same function.
            if (take("(")) {
                List<Expr> args = new ArrayList<>();
                if (!take(")")) {
                    do {
                        args.add(ternary());
                    } while (take(","));
                    if (!take(")")) {
                        throw new IllegalStateException();
                    }
                }
                return function(name.startsWith("math.") ? name.substring(5) : name, args.toArray(new Expr[0]));
            }

            // At most one prefix is removed, so "v.q.x" becomes "q.x".
            for (String prefix : new String[]{"query.", "q.", "variable.", "v.", "temp.", "t."}) {
                if (name.startsWith(prefix)) {
                    name = name.substring(prefix.length());
                    break;
                }
            }
            // pi becomes a constant and is never recorded in names.
            if (name.equals("math.pi") || name.equals("pi")) {
                return constant((float) Math.PI);
            }
            String variable = name;
            // Names are recorded while parsing, so a variable in a ternary branch that is never
            // taken is still listed. The Set absorbs repeats.
            if (names != null) {
                names.add(variable);
            }
            return new Expr() {

                @Override
                public float eval(Vars vars) {
                    return vars.get(variable);
                }

            };
        }


        /**
         * Name and argument count are validated here, so eval can index args without bounds
         * checks. Unknown names throw, which makes compile return null.
         */
        static Expr function(String name, Expr[] args) {
            boolean arity = switch (name) {
                case "sin", "cos", "tan", "asin", "acos", "atan", "abs", "floor", "ceil", "round", "trunc", "sqrt", "exp", "ln", "hermite_blend" ->
                        args.length == 1;
                case "min", "max", "mod", "pow", "atan2", "random_integer" -> args.length == 2;
                case "clamp", "lerp", "lerprotate", "die_roll", "die_roll_integer" -> args.length == 3;
                case "random" -> args.length <= 2;
                default -> false;
            };
            if (!arity) {
                throw new IllegalStateException();
            }
            return new Expr() {

                @Override
                public float eval(Vars vars) {
                    var random = ThreadLocalRandom.current();
                    // Only random can have zero arguments; it then returns a value in [0, 1).
                    if (args.length == 0) {
                        return random.nextFloat();
                    }
                    float value = args[0].eval(vars);
                    return switch (name) {
                        // Trigonometry works in degrees: sin(90) gives 1, and the inverse
                        // functions return degrees.
                        case "sin" -> (float) Math.sin(Math.toRadians(value));
                        case "cos" -> (float) Math.cos(Math.toRadians(value));
                        case "tan" -> (float) Math.tan(Math.toRadians(value));
                        case "asin" -> (float) Math.toDegrees(Math.asin(value));
                        case "acos" -> (float) Math.toDegrees(Math.acos(value));
                        case "atan" -> (float) Math.toDegrees(Math.atan(value));
                        // The first argument is the y component, matching Math.atan2(y, x).
                        case "atan2" -> (float) Math.toDegrees(Math.atan2(value, args[1].eval(vars)));
                        case "abs" -> Math.abs(value);
                        case "floor" -> (float) Math.floor(value);
                        case "ceil" -> (float) Math.ceil(value);
                        // Math.round(float) rounds halves up, so round(-2.5) gives -2.
                        case "round" -> Math.round(value);
                        // The int cast drops the fraction toward zero: trunc(-2.7) gives -2.
                        case "trunc" -> (int) value;
                        case "sqrt" -> (float) Math.sqrt(Math.max(value, 0.0F));
                        case "exp" -> (float) Math.exp(value);
                        // The input is clamped to 0.0001, so ln(0) gives about -9.21 instead of
                        // negative infinity.
                        case "ln" -> (float) Math.log(Math.max(value, 0.0001F));
                        case "hermite_blend" -> {
                            float t = Math.max(0.0F, Math.min(1.0F, value));
                            // With t clamped to [0, 1] this is 3t² − 2t³; for t = 0.5 it gives
                            // 0.75 − 0.25 = 0.5.
                            yield 3.0F * t * t - 2.0F * t * t * t;
                        }
                        case "min" -> Math.min(value, args[1].eval(vars));
                        case "max" -> Math.max(value, args[1].eval(vars));
                        case "mod" -> {
                            float d = args[1].eval(vars);
                            // A divisor of zero gives 0. Otherwise Java's remainder keeps the
                            // dividend's sign: mod(-7, 3) gives -1.
                            yield d == 0.0F ? 0.0F : value % d;
                        }
                        case "pow" -> (float) Math.pow(value, args[1].eval(vars));
                        case "random" ->
                                args.length == 1 ? value * random.nextFloat() : value + (args[1].eval(vars) - value) * random.nextFloat();
                    case "random_integer" -> {
                        int low = Math.round(value);
                        int high = Math.round(args[1].eval(vars));
                        // Both bounds are rounded and both are included, so (1, 3) yields 1, 2 or
                        // 3; if high <= low the result is low.
                        yield high <= low ? low : low + random.nextInt(high - low + 1);
                    }
                    case "die_roll", "die_roll_integer" -> {
                        // The roll count is truncated and negatives become 0. die_roll sums
                        // uniform floats; die_roll_integer sums inclusive integers, so (2, 1, 6)
                        // gives 2 to 12.
                        int rolls = Math.max(0, (int) value);
                        float low = args[1].eval(vars);
                        float high = args[2].eval(vars);
                        float sum = 0.0F;
                        for (int i = 0; i < rolls; i++) {
                            sum += name.equals("die_roll") ? low + (high - low) * random.nextFloat() : (high <= low ? Math.round(low) : Math.round(low) + random.nextInt(Math.round(high) - Math.round(low) + 1));
                        }
                        yield sum;
                    }
                        // Called as clamp(value, min, max); if min exceeds max the result is min.
                        case "clamp" -> Math.max(args[1].eval(vars), Math.min(args[2].eval(vars), value));
                        case "lerprotate" -> {
                            // Wraps the difference into [-180, 180): from 350 toward 10, (-340 +
                            // 540) % 360 − 180 = 20, so t = 0.5 gives 360.
                            float diff = (((args[1].eval(vars) - value) % 360.0F + 540.0F) % 360.0F) - 180.0F;
                            yield value + diff * args[2].eval(vars);
                        }
                        // Reached only by lerp: a + (b − a)·t, e.g. lerp(0, 10, 0.25) gives 2.5; t
                        // is not clamped.
                        default -> value + (args[1].eval(vars) - value) * args[2].eval(vars);
                    };
                }

            };
        }

    }

}
