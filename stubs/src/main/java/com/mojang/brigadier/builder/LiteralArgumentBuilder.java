// Stands in for Brigadier's LiteralArgumentBuilder: a node matching one exact word.
package com.mojang.brigadier.builder;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;

/**
 * Parses itself and lacks build(); in Brigadier, build() gives a LiteralCommandNode that parses.
 */
public class LiteralArgumentBuilder<S> extends ArgumentBuilder<S, LiteralArgumentBuilder<S>> {
    private final String literal;

    protected LiteralArgumentBuilder(String literal) {
        this.literal = literal;
    }

    public static <S> LiteralArgumentBuilder<S> literal(String name) {
        return new LiteralArgumentBuilder<>(name);
    }

    @Override
    protected LiteralArgumentBuilder<S> getThis() {
        return this;
    }

    @Override
    public boolean parse(StringReader reader, CommandContext<S> context) {
        String input = reader.getString();
        int end = reader.getCursor() + literal.length();
        if (!input.startsWith(literal, reader.getCursor()) || end < input.length() && input.charAt(end) != ' ') return false;
        reader.setCursor(end);
        return true;
    }
}
