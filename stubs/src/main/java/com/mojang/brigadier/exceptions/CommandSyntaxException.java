// Stands in for Brigadier's CommandSyntaxException: a parse error with where in the input it happened.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    /** The message, then up to ten characters of input before the error. */
    @Override
    public String getMessage() {
        String before = input.substring(Math.max(0, cursor - 10), cursor);
        return super.getMessage() + " at position " + cursor + ": " + (cursor > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
