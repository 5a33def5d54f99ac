// Stands in for Minecraft's Text (class_2561): content, style and siblings, read as one string.
package net.minecraft;

import java.util.List;
import java.util.Optional;

public interface class_2561 {
    class_7417 method_10851();

    class_2583 method_10866();

    List<class_2561> method_10855();

    static class_5250 method_43470(String text) {
        return class_5250.method_43477(new class_8828(text));
    }

    static class_5250 method_43473() {
        return class_5250.method_43477(new class_8828(""));
    }

    /** Visits each literal run with its effective style (own style over the parent's); stops at a value. */
    default <T> Optional<T> method_27658(StyledVisitor<T> visitor, class_2583 parent) {
        class_2583 style = method_10866().withParent(parent);
        if (method_10851() instanceof class_8828 literal && !literal.comp_737().isEmpty()) {
            Optional<T> result = visitor.accept(style, literal.comp_737());
            if (result.isPresent()) return result;
        }
        for (class_2561 sibling : method_10855()) {
            Optional<T> result = sibling.method_27658(visitor, style);
            if (result.isPresent()) return result;
        }
        return Optional.empty();
    }

    default String getString() {
        StringBuilder out = new StringBuilder();
        method_27658((style, text) -> {
            out.append(text);
            return Optional.empty();
        }, class_2583.field_24360);
        return out.toString();
    }

    @FunctionalInterface
    interface StyledVisitor<T> {
        Optional<T> accept(class_2583 style, String text);
    }
}
