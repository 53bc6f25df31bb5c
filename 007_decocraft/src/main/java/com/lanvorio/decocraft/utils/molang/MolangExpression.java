/*
 * Evaluates a Molang-style expression string to a float for particle curves by rewriting the text
 * step by step. The public evaluate trims and lowercases the string and replaces each particle and
 * emitter variable name with its value as text. It then hands the string to evaluateFunctions,
 * which repeatedly swaps one innermost math call for its computed number until none match. What
 * remains goes to evaluateArithmetic, a recursive splitter that resolves parentheses and then the
 * rightmost top-level operator, found by findOperator and findOperatorSubtract. Blank input or any
 * thrown exception yields 0, and a piece that is neither a number nor an operation counts as 0.
 */
package com.lanvorio.decocraft.utils.molang;

import java.util.Random;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Simple Molang expression evaluator for particle curves
 * Supports basic arithmetic and math functions
 */
public class MolangExpression {

    /**
     * Arguments match only text without parentheses (and, for multi-argument calls, without
     * commas), so a call is replaced only once everything inside it is flat; in
     * math.sin(math.abs(x)) the abs call is replaced first and sin on a later pass.
     */
    private static final Pattern MATH_RANDOM_2ARG = Pattern.compile("math\\.random\\(([^,()]+),\\s*([^,()]+)\\)");
    private static final Pattern MATH_RANDOM_1ARG = Pattern.compile("math\\.random\\(([^,()]+)\\)");
    private static final Pattern MATH_RANDOM_0ARG = Pattern.compile("math\\.random\\(\\)");
    private static final Pattern MATH_SIN = Pattern.compile("math\\.sin\\(([^()]+)\\)");
    private static final Pattern MATH_COS = Pattern.compile("math\\.cos\\(([^()]+)\\)");
    private static final Pattern MATH_FLOOR = Pattern.compile("math\\.floor\\(([^()]+)\\)");
    private static final Pattern MATH_CEIL = Pattern.compile("math\\.ceil\\(([^()]+)\\)");
    private static final Pattern MATH_ROUND = Pattern.compile("math\\.round\\(([^()]+)\\)");
    private static final Pattern MATH_TRUNC = Pattern.compile("math\\.trunc\\(([^()]+)\\)");
    private static final Pattern MATH_ABS = Pattern.compile("math\\.abs\\(([^()]+)\\)");
    private static final Pattern MATH_SQRT = Pattern.compile("math\\.sqrt\\(([^()]+)\\)");
    private static final Pattern MATH_POW = Pattern.compile("math\\.pow\\(([^,()]+),\\s*([^,()]+)\\)");
    private static final Pattern MATH_MOD = Pattern.compile("math\\.mod\\(([^,()]+),\\s*([^,()]+)\\)");
    private static final Pattern MATH_MIN = Pattern.compile("math\\.min\\(([^,()]+),\\s*([^,()]+)\\)");
    private static final Pattern MATH_MAX = Pattern.compile("math\\.max\\(([^,()]+),\\s*([^,()]+)\\)");
    private static final Pattern MATH_LERP = Pattern.compile("math\\.lerp\\(([^,()]+),\\s*([^,()]+),\\s*([^,()]+)\\)");
    private static final Pattern MATH_CLAMP = Pattern.compile("math\\.clamp\\(([^,()]+),\\s*([^,()]+),\\s*([^,()]+)\\)");

    /**
     * Evaluate a Molang expression with given particle variables
     */
    public static float evaluate(String expression, float particleAge, float particleLifetime,
                                  Random random, float random1, float random2, float random3, float random4) {
        // The six emitter values are passed as 0, so any emitter variable in the expression reads
        // as 0.0.
        return evaluate(expression, particleAge, particleLifetime, random, random1, random2, random3, random4,
                       0f, 0f, 0f, 0f, 0f, 0f); // No emitter context by default
    }

    /**
     * Evaluate a Molang expression with given particle variables and emitter variables.
     */
    public static float evaluate(String expression, float particleAge, float particleLifetime,
                                  Random random, float random1, float random2, float random3, float random4,
                                  float emitterAge, float emitterLifetime, float emitterRandom1,
                                  float emitterRandom2, float emitterRandom3, float emitterRandom4) {
        // Null or whitespace-only input returns 0 before any parsing.
        if (expression == null || expression.trim().isEmpty()) {
            return 0.0f;
        }

        // Lowercasing lets mixed-case names such as Math.Sin match the lowercase patterns and
        // variable names; it runs before substitution, so an exponent written by String.valueOf,
        // as in 1.0E-5, keeps its capital E.
        expression = expression.trim().toLowerCase();

        // Any exception from the steps below, such as a null random reaching a math.random call,
        // is caught and gives 0.
        try {
            // Substitute particle variables
            expression = expression.replace("variable.particle_age", String.valueOf(particleAge));
            // replace is literal, not a regex; each name becomes the float's String.valueOf text,
            // so 0.5 becomes 0.5 and 0.00001 becomes 1.0E-5, which the arithmetic step still reads
            // as one number.
            expression = expression.replace("variable.particle_lifetime", String.valueOf(particleLifetime));
            expression = expression.replace("variable.particle_random_1", String.valueOf(random1));
            expression = expression.replace("variable.particle_random_2", String.valueOf(random2));
            expression = expression.replace("variable.particle_random_3", String.valueOf(random3));
            expression = expression.replace("variable.particle_random_4", String.valueOf(random4));

            // Substitute emitter variables
            expression = expression.replace("variable.emitter_age", String.valueOf(emitterAge));
            expression = expression.replace("variable.emitter_lifetime", String.valueOf(emitterLifetime));
            expression = expression.replace("variable.emitter_random_1", String.valueOf(emitterRandom1));
            expression = expression.replace("variable.emitter_random_2", String.valueOf(emitterRandom2));
            expression = expression.replace("variable.emitter_random_3", String.valueOf(emitterRandom3));
            expression = expression.replace("variable.emitter_random_4", String.valueOf(emitterRandom4));

            // Evaluate math functions repeatedly
            expression = evaluateFunctions(expression, random);

            // Simple arithmetic evaluation
            return evaluateArithmetic(expression);
        } catch (Exception e) {
            return 0.0f;
        }
    }

    private static String evaluateFunctions(String expr, Random random) {
        // Keep evaluating until no more functions found
        String newExpr;
        // Passes run until one leaves the string unchanged, that is until no pattern matches; each
        // pass rewrites at most one call, so three matchable calls take four passes.
        do {
            newExpr = expr;
            expr = evaluateFunctionPass(expr, random);
        } while (!expr.equals(newExpr));

        return expr;
    }

    /**
     * The patterns are tried in a fixed order and only the first call of the first matching
     * pattern is rewritten; with no match the input comes back unchanged, which ends the loop in
     * evaluateFunctions.
     */
    private static String evaluateFunctionPass(String expr, Random random) {
        Matcher m;

        // math.random() with 0 args
        m = MATH_RANDOM_0ARG.matcher(expr);
        if (m.find()) {
            // The zero-argument form is replaced by a value in [0, 1) from the caller's Random.
            float val = random.nextFloat();
            return m.replaceFirst(String.valueOf(val));
        }

        // math.random(min, max) with 2 args
        m = MATH_RANDOM_2ARG.matcher(expr);
        if (m.find()) {
            float min = evaluateArithmetic(m.group(1));
            float max = evaluateArithmetic(m.group(2));
            float range = max - min;
            // Uniform in [min, max): math.random(2, 6) with nextFloat 0.25 gives 2 + 0.25 * 4 = 3;
            // if max is below min the value lands in (max, min] instead.
            float val = min + random.nextFloat() * range;
            return m.replaceFirst(String.valueOf(val));
        }

        // math.random(max) with 1 arg
        m = MATH_RANDOM_1ARG.matcher(expr);
        if (m.find()) {
            float max = evaluateArithmetic(m.group(1));
            // A single argument is an upper bound from 0: math.random(10) gives a value in [0,
            // 10).
            float val = random.nextFloat() * max;
            return m.replaceFirst(String.valueOf(val));
        }

        // math.lerp(a, b, t)
        m = MATH_LERP.matcher(expr);
        if (m.find()) {
            float a = evaluateArithmetic(m.group(1));
            float b = evaluateArithmetic(m.group(2));
            float t = evaluateArithmetic(m.group(3));
            // t is not clamped, so values outside 0..1 extrapolate: a 2, b 6, t 1.5 gives 8.
            float val = a + (b - a) * t;
            return m.replaceFirst(String.valueOf(val));
        }

        // math.clamp(val, min, max)
        m = MATH_CLAMP.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            float min = evaluateArithmetic(m.group(2));
            float max = evaluateArithmetic(m.group(3));
            // If min exceeds max the result is min, since the outer max runs last: clamp(5, 3, 1)
            // gives 3.
            float result = Math.max(min, Math.min(max, val));
            return m.replaceFirst(String.valueOf(result));
        }

        // math.sin(x)
        m = MATH_SIN.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            // Math.sin takes radians, so the argument is read as radians: math.sin(3.1416) is
            // about 0.
            float result = (float) Math.sin(val);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.cos(x)
        m = MATH_COS.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            float result = (float) Math.cos(val);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.floor(x)
        m = MATH_FLOOR.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            float result = (float) Math.floor(val);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.ceil(x)
        m = MATH_CEIL.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            float result = (float) Math.ceil(val);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.round(x)
        m = MATH_ROUND.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            // Math.round on a float rounds halves up, so 2.5 gives 3 and -2.5 gives -2; the int
            // result is widened back to float.
            float result = Math.round(val);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.trunc(x)
        m = MATH_TRUNC.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            // The int cast drops the fraction toward zero, so -1.7 gives -1 where floor gives -2.
            float result = (int) val;
            return m.replaceFirst(String.valueOf(result));
        }

        // math.abs(x)
        m = MATH_ABS.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            float result = Math.abs(val);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.sqrt(x)
        m = MATH_SQRT.matcher(expr);
        if (m.find()) {
            float val = evaluateArithmetic(m.group(1));
            // A negative argument is raised to 0 first, so math.sqrt(-4) gives 0 rather than NaN.
            float result = (float) Math.sqrt(Math.max(0, val));
            return m.replaceFirst(String.valueOf(result));
        }

        // math.pow(x, y)
        m = MATH_POW.matcher(expr);
        if (m.find()) {
            float x = evaluateArithmetic(m.group(1));
            float y = evaluateArithmetic(m.group(2));
            float result = (float) Math.pow(x, y);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.mod(x, y)
        m = MATH_MOD.matcher(expr);
        if (m.find()) {
            float x = evaluateArithmetic(m.group(1));
            float y = evaluateArithmetic(m.group(2));
            // Java's % keeps the sign of x, so mod(-7, 3) gives -1; a zero divisor gives 0 instead
            // of NaN.
            float result = (y != 0) ? x % y : 0;
            return m.replaceFirst(String.valueOf(result));
        }

        // math.min(x, y)
        m = MATH_MIN.matcher(expr);
        if (m.find()) {
            float x = evaluateArithmetic(m.group(1));
            float y = evaluateArithmetic(m.group(2));
            float result = Math.min(x, y);
            return m.replaceFirst(String.valueOf(result));
        }

        // math.max(x, y)
        m = MATH_MAX.matcher(expr);
        if (m.find()) {
            float x = evaluateArithmetic(m.group(1));
            float y = evaluateArithmetic(m.group(2));
            float result = Math.max(x, y);
            return m.replaceFirst(String.valueOf(result));
        }

        return expr;
    }

    /**
     * Each call trims, tries the string as a plain number, collapses parentheses, then splits once
     * at an operator and recurses on both sides.
     */
    private static float evaluateArithmetic(String expr) {
        expr = expr.trim();

        // Handle plain numbers
        try {
            // Float.parseFloat also reads substituted forms such as -0.5 and 1.0E-5, so a lone
            // signed or exponent number returns here without splitting.
            return Float.parseFloat(expr);
        } catch (NumberFormatException e) {
            // Not a number, continue
        }

        // Evaluate parentheses first
        while (expr.contains("(")) {
            // The first ')' and the last '(' before it form an innermost pair, evaluated and
            // spliced back as text: 2*(1+(3-1)) becomes 2*(1+2.0), then 2*3.0. An unmatched
            // parenthesis stops the loop and leaves the rest to the operator split.
            int close = expr.indexOf(')');
            if (close == -1) break;
            int open = expr.lastIndexOf('(', close);
            if (open == -1) break;

            String inner = expr.substring(open + 1, close);
            float val = evaluateArithmetic(inner);
            expr = expr.substring(0, open) + val + expr.substring(close + 1);
        }

        // Handle + and - first, then * and /, splitting at the rightmost operator
        int addIdx = findOperator(expr, '+');
        int subIdx = findOperatorSubtract(expr);
        // Splitting at the rightmost + or - keeps left-to-right order: 8-3-2 splits into 8-3 and
        // 2, giving 5 - 2 = 3. A -1 from either search loses to the other in Math.max, and
        // splitting sums before products makes * and / bind tighter.
        if (addIdx > 0 || subIdx > 0) {
            int opIdx = Math.max(addIdx, subIdx);
            char op = expr.charAt(opIdx);
            float left = evaluateArithmetic(expr.substring(0, opIdx));
            float right = evaluateArithmetic(expr.substring(opIdx + 1));
            return op == '+' ? left + right : left - right;
        }

        int mulIdx = findOperator(expr, '*');
        int divIdx = findOperator(expr, '/');
        // Reached only with no top-level + or -: 2*-3.0 splits at * and the right side parses as
        // -3, giving -6. Division by zero gives 0.
        if (mulIdx > 0 || divIdx > 0) {
            int opIdx = Math.max(mulIdx, divIdx);
            char op = expr.charAt(opIdx);
            float left = evaluateArithmetic(expr.substring(0, opIdx));
            float right = evaluateArithmetic(expr.substring(opIdx + 1));
            return op == '*' ? left * right : (right != 0 ? left / right : 0);
        }

        // Text that is neither a number nor an operation, such as an unknown name like query.x,
        // gives 0.
        return 0.0f;
    }

    /**
     * Scanning from the right makes the first hit the rightmost one; because the scan runs
     * backwards, ')' raises the depth and '(' lowers it, so only operators outside every
     * parenthesis count, and index 0 is skipped as a leading sign.
     */
    private static int findOperator(String expr, char op) {
        int depth = 0;
        for (int i = expr.length() - 1; i >= 0; i--) {
            char c = expr.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') depth--;
            else if (c == op && depth == 0 && i > 0) return i;
        }
        return -1;
    }

    private static int findOperatorSubtract(String expr) {
        int depth = 0;
        for (int i = expr.length() - 1; i >= 0; i--) {
            char c = expr.charAt(i);
            if (c == ')') depth++;
            else if (c == '(') depth--;
            else if (c == '-' && depth == 0 && i > 0) {
                // Check it's not a negative sign or exponent sign (preceded by operator, '(' or 'e')
                int j = i - 1;
                while (j > 0 && Character.isWhitespace(expr.charAt(j))) j--;
                char prev = expr.charAt(j);
                // A minus right after another operator, an opening parenthesis or an exponent
                // letter is a sign: in 2 - -0.5 the rightmost minus follows '-' after skipping
                // spaces and is passed over, so the split falls on the first one and gives 2.5; in
                // 2-1.0E-5 the minus after E is passed over likewise.
                if (prev != '*' && prev != '/' && prev != '+' && prev != '-' && prev != '(' && prev != 'e' && prev != 'E') {
                    return i;
                }
            }
        }
        return -1;
    }
}
