/*
 * Evaluates particle Molang text against twelve float values from the particle and its emitter.
 * Each distinct text is compiled once into a cache shared across threads, and later calls reuse
 * the compiled form. Each evaluation resolves variable names through a switch over the arguments,
 * so the same compiled expression serves every particle.
 */
package com.lanvorio.decocraft.utils.molang;

import com.lanvorio.decocraft.Decocraft;
import com.lanvorio.decocraft.common.rig.Expr;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The particle Molang dialect: numbers, basic math, and variables—all
 * lowercase, like {@code particle_age} and {@code emitter_random_1}.
 *
 * <p>An expression that cannot be compiled logs one warning and counts
 * as 0 from then on.</p>
 */
public final class MolangExpression {

    /**
     * Only static members, so no instances are made.
     */
    private MolangExpression() {}

    /** Compiled expressions, cached by their text. */
    private static final Map<String, Expr> COMPILED = new ConcurrentHashMap<>();

    /**
     * Evaluates one expression.
     *
     * @param expr      the Molang text, may be null or blank (counts as 0)
     * @param particleAge          age of the particle
     * @param particleLifetime     life of the particle
     * @param particleRandom1..4   per-particle random values
     * @param emitterAge           age of the emitter
     * @param emitterLifetime      life of the emitter
     * @param emitterRandom1..4    per-emitter random values
     * @return the computed value, or 0 if the expression is empty or cannot be compiled
     */
    public static float evaluate(String expr,
                                 float particleAge, float particleLifetime,
                                 float particleRandom1, float particleRandom2,
                                 float particleRandom3, float particleRandom4,
                                 float emitterAge, float emitterLifetime,
                                 float emitterRandom1, float emitterRandom2,
                                 float emitterRandom3, float emitterRandom4) {
        // Null and whitespace-only text return before the cache, so no null key ever reaches the
        // ConcurrentHashMap, which rejects null keys.
        if (expr == null || expr.isBlank()) return 0.0f;
        // Keys are the exact text, so "a+b" and "a + b" are compiled and cached separately.
        Expr compiled = COMPILED.computeIfAbsent(expr, source -> {
            Expr parsed = Expr.compile(source);
            if (parsed == null) {
                Decocraft.LOGGER.warn("Decocraft particles: cannot read the Molang expression '{}', using 0", source);
                // Caching a constant instead of returning null matters: computeIfAbsent stores
                // nothing for a null result, so a failed text would be recompiled and warned about
                // on every call.
                return Expr.constant(0.0f);
            }
            return parsed;
        });
        // Name matching is case-sensitive, so "Particle_Age" takes the default branch and reads as
        // 0.
        return compiled.eval(name -> switch (name) {
            case "particle_age" -> particleAge;
            case "particle_lifetime" -> particleLifetime;
            case "particle_random_1" -> particleRandom1;
            case "particle_random_2" -> particleRandom2;
            case "particle_random_3" -> particleRandom3;
            case "particle_random_4" -> particleRandom4;
            case "emitter_age" -> emitterAge;
            case "emitter_lifetime" -> emitterLifetime;
            case "emitter_random_1" -> emitterRandom1;
            case "emitter_random_2" -> emitterRandom2;
            case "emitter_random_3" -> emitterRandom3;
            case "emitter_random_4" -> emitterRandom4;
            // Unknown names evaluate to 0.
            default -> 0.0f;
        });
    }
}
