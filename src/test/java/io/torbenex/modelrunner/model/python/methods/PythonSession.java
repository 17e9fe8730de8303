/*
 * Shared runner for the helper tests: it prepends a fixed prelude to the given lines, runs them as
 * one python -c script in a fresh process, and returns the printed text for comparison. Each call
 * starts a new process, so nothing defined in one test's script is visible to another.
 */
package io.torbenex.modelrunner.model.python.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.charset.StandardCharsets;

/**
 * Runs test scripts the way the host does: a new process of the interpreter named by the
 * environment variable PYTHON (python3 when unset), with np and torch bound before the lines.
 */
final class PythonSession {

    /**
     * Bindings the caller must make, plus raises(f), which gives the name of the exception f raises.
     */
    private static final String PRELUDE = String.join(System.lineSeparator(),
            "import numpy as np",
            "import torch",
            "def raises(f):",
            "    try:",
            "        f()",
            "    except Exception as e:",
            "        return type(e).__name__",
            "");

    private PythonSession() {
    }

    /**
     * Runs the lines as one script, fails the test when Python exits non-zero, and returns what it
     * printed, stripped.
     */
    static String run(String... lines) throws Exception {
        // PRELUDE ends with a line separator, so the caller's first line starts on its own line
        // after the raises definition.
        String script = PRELUDE + String.join(System.lineSeparator(), lines);
        String python = System.getenv().getOrDefault("PYTHON", "python3");
        // Merging stderr into stdout puts any Python traceback into the returned text and the
        // failure message.
        Process process = new ProcessBuilder(python, "-c", script).redirectErrorStream(true).start();
        // All output is read before waitFor, so the child cannot block on a full pipe while this
        // thread waits for it to exit.
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        assertEquals(0, process.waitFor(), output);
        // Stripping removes the newline that print adds, so the expected strings need no trailing
        // separator.
        return output.strip();
    }
}
