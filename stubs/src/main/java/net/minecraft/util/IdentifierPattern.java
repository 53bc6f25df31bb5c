// Stand-in of the host (Minecraft): matches identifiers by a regular expression for the namespace and one for the path (a missing one matches anything).
package net.minecraft.util;

import java.util.Optional;
import java.util.function.Predicate;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.resources.Identifier;

/**
 * Tests an identifier against optional namespace and path regexes read by the codec; a pattern
 * passes when found anywhere in its part, so path "stone" accepts "cobblestone", and an absent one
 * passes everything.
 */
public class IdentifierPattern {
    private static final Codec<Pattern> PATTERN = Codec.STRING.comapFlatMap(IdentifierPattern::compile, Pattern::pattern);
    public static final Codec<IdentifierPattern> CODEC = RecordCodecBuilder.create(instance -> instance.group(
            PATTERN.optionalFieldOf("namespace").forGetter(pattern -> pattern.namespacePattern),
            PATTERN.optionalFieldOf("path").forGetter(pattern -> pattern.pathPattern))
        .apply(instance, IdentifierPattern::new));

    private final Optional<Pattern> namespacePattern;
    private final Predicate<String> namespacePredicate;
    private final Optional<Pattern> pathPattern;
    private final Predicate<String> pathPredicate;
    private final Predicate<Identifier> locationPredicate;

    private IdentifierPattern(Optional<Pattern> namespacePattern, Optional<Pattern> pathPattern) {
        this.namespacePattern = namespacePattern;
        this.namespacePredicate = namespacePattern.map(Pattern::asPredicate).orElse(namespace -> true);
        this.pathPattern = pathPattern;
        this.pathPredicate = pathPattern.map(Pattern::asPredicate).orElse(path -> true);
        this.locationPredicate = id -> namespacePredicate.test(id.getNamespace()) && pathPredicate.test(id.getPath());
    }

    private static DataResult<Pattern> compile(String regex) {
        try {
            return DataResult.success(Pattern.compile(regex));
        } catch (PatternSyntaxException e) {
            return DataResult.error(() -> "Invalid regex pattern '" + regex + "': " + e.getMessage());
        }
    }

    public Predicate<String> namespacePredicate() {
        return namespacePredicate;
    }

    public Predicate<String> pathPredicate() {
        return pathPredicate;
    }

    public Predicate<Identifier> locationPredicate() {
        return locationPredicate;
    }
}
