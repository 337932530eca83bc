/*
 * Captures everything printed to standard output while a test runs and puts the previous stream
 * back afterwards. sent() keeps only the lines that begin with "UnitySendMessage " and returns
 * what follows that prefix, in print order.
 */
package com.example.smartbowlib;

import org.junit.rules.ExternalResource;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Reads what the UnityPlayer stand-in prints, as "object method param" lines. */
public class UnityMessages extends ExternalResource
{
    private final ByteArrayOutputStream captured = new ByteArrayOutputStream();
    private PrintStream original;

    @Override
    protected void before() {
        original = System.out;
        System.setOut(new PrintStream(captured, true, StandardCharsets.UTF_8));
    }

    @Override
    protected void after() {
        System.setOut(original);
    }

    public List<String> sent() {
        List<String> lines = new ArrayList<>();
        for (String line : captured.toString(StandardCharsets.UTF_8).split("\n")) {
            // Seventeen is the length of the "UnitySendMessage " prefix, counting its trailing
            // space.
            if (line.startsWith("UnitySendMessage ")) lines.add(line.substring(17));
        }
        return lines;
    }
}
