/*
 * Chains the three generated Python helpers on one saved array: their declarations are joined into
 * a single script, followed by calls that feed each result into the next step, so the meta from
 * letterboxing comes back into the undo step. Java only builds the script text and waits for the
 * result. All loading, computing and printing happen in the child Python process.
 */
import io.torbenex.modelrunner.model.python.methods.ConvertDims;
import io.torbenex.modelrunner.model.python.methods.LetterboxPreprocessing;
import io.torbenex.modelrunner.model.python.methods.UndoLetterboxProcessing;

/**
 * Plays the host's part for the three helpers: one Python process (the interpreter named by the
 * environment variable PYTHON, python3 when unset) gets np and torch bound, runs the three
 * declarations, and calls the functions by their generated names on IMAGE.npy. Run after the build as
 * {@code java -cp target/classes example/Example.java IMAGE.npy AXES}.
 */
public class Example {

    /**
     * Prints the shape after each step and the letterbox meta; exits with Python's exit code, so a
     * Python error shows and ends the run non-zero.
     */
    public static void main(String[] args) throws Exception {
        // Both arguments go straight to Python as sys.argv[1] and sys.argv[2], so exactly two are
        // required, and a usage error exits with 2 before any process starts.
        if (args.length != 2) {
            System.err.println("usage: java -cp target/classes example/Example.java IMAGE.npy AXES");
            System.exit(2);
        }
        // The imports must come before the declarations so that np and torch are bound when they
        // run, and the declarations must come before the calls that use their generated names. The
        // empty final element ends the script with a line separator.
        String script = String.join(System.lineSeparator(),
                "import sys",
                "import numpy as np",
                "import torch",
                ConvertDims.getMethodDeclaration(),
                LetterboxPreprocessing.getMethodDeclaration(),
                UndoLetterboxProcessing.getMethodDeclaration(),
                "x = " + ConvertDims.getMethodName() + "(np.load(sys.argv[1]), sys.argv[2])",
                "print('ConvertDims:', tuple(x.shape), x.dtype)",
                "x, meta = " + LetterboxPreprocessing.getMethodName() + "(x)",
                "print('LetterboxPreprocessing:', tuple(x.shape), meta)",
                "x = " + UndoLetterboxProcessing.getMethodName() + "(x, meta)",
                "print('UndoLetterboxProcessing:', tuple(x.shape))",
                "");
        String python = System.getenv().getOrDefault("PYTHON", "python3");
        // inheritIO sends the child's prints and any traceback directly to this console, so
        // nothing has to be read back in Java.
        Process process = new ProcessBuilder(python, "-c", script, args[0], args[1]).inheritIO().start();
        System.exit(process.waitFor());
    }
}
