/*
 * Checks that the undo helper inverts letterboxing: the tensor and meta from
 * LetterboxPreprocessing are unpacked straight into it, and the result must match the original
 * shape and values. It also checks that a meta without pad, or with padding that leaves no image,
 * is refused.
 */
package io.torbenex.modelrunner.model.python.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs UndoLetterboxProcessing's declaration in Python on what LetterboxPreprocessing returns.
 */
class UndoLetterboxProcessingTest {

    private static final String LETTERBOX = LetterboxPreprocessing.getMethodName();
    private static final String F = UndoLetterboxProcessing.getMethodName();

    @Test
    void restoresOriginalSizeOfBcyxAndBczyx() throws Exception {
        // Each row carries its index, and each z slice adds 1000 times its index. A maximum
        // difference below 0.5 after shrinking and restoring therefore means rows and slices came
        // back in their places despite interpolation.
        assertEquals("((1, 3, 480, 720), True) ((1, 2, 4, 480, 720), True)", PythonSession.run(
                LetterboxPreprocessing.getMethodDeclaration(),
                UndoLetterboxProcessing.getMethodDeclaration(),
                "def round_trip(a):",
                "    x = " + F + "(*" + LETTERBOX + "(a))",
                "    return tuple(x.shape), bool((x - a).abs().max() < 0.5)",
                "y = torch.arange(480.0).reshape(480, 1)",
                "print(round_trip(y.expand(1, 3, 480, 720)),",
                "      round_trip((y + 1000 * torch.arange(4.0).reshape(4, 1, 1)).expand(1, 2, 4, 480, 720)))"));
    }

    @Test
    void rejectsMetaWithoutPadOrWithNothingToCrop() throws Exception {
        // The second meta pads 224 rows above and 224 below, covering all 448 rows and leaving
        // nothing to crop.
        assertEquals("ValueError ValueError", PythonSession.run(
                UndoLetterboxProcessing.getMethodDeclaration(),
                "x = torch.ones(1, 3, 448, 640)",
                "print(raises(lambda: " + F + "(x, {'original_hw': (480, 720)})),",
                "      raises(lambda: " + F + "(x, {'pad': (224, 224, 0, 0), 'original_hw': (480, 720)})))"));
    }
}
