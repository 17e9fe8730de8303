/*
 * Checks the letterbox helper on torch tensors. It covers scaling the long side to a target,
 * padding to a stride multiple with a constant fill, keeping z slices of five-dimensional input,
 * never enlarging when scaleup is off, and refusing input without a batch axis. The returned meta
 * dictionary is read by key.
 */
package io.torbenex.modelrunner.model.python.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs LetterboxPreprocessing's declaration in Python and calls it by its generated name.
 */
class LetterboxPreprocessingTest {

    private static final String F = LetterboxPreprocessing.getMethodName();

    @Test
    void resizesAndPadsBcyxToStride() throws Exception {
        // Scaling 720 down to 640 turns 480 into 427 (480*640/720 ≈ 426.7). The next multiple of
        // 32 above that is 448, so 21 padding rows split into 10 above and 11 below. Rows 9 and
        // 437 are padding with the value 114, and row 10 is the first image row, holding the
        // input's 1.
        assertEquals("(1, 3, 448, 640) (10, 11, 0, 0) (427, 640)" + System.lineSeparator() + "114.0 1.0 114.0",
                PythonSession.run(
                        LetterboxPreprocessing.getMethodDeclaration(),
                        "y, meta = " + F + "(torch.ones(1, 3, 480, 720), target_max_side=640, stride=32)",
                        "print(tuple(y.shape), meta['pad'], meta['resized_hw'])",
                        "print(y[0, 0, 9, 0].item(), y[0, 0, 10, 0].item(), y[0, 0, 437, 0].item())"));
    }

    @Test
    void keepsZSlicesOfBczyx() throws Exception {
        // Each z slice holds its own index, so reading one pixel across z after resizing shows
        // that the slices stay in order and are not blended.
        assertEquals("(1, 2, 4, 448, 640) [0.0, 1.0, 2.0, 3.0]", PythonSession.run(
                LetterboxPreprocessing.getMethodDeclaration(),
                "x = torch.arange(4.0).reshape(1, 1, 4, 1, 1).expand(1, 2, 4, 480, 720)",
                "y, meta = " + F + "(x)",
                "print(tuple(y.shape), [round(v, 4) for v in y[0, 1, :, 224, 320].tolist()])"));
    }

    @Test
    void neverEnlargesWithoutScaleup() throws Exception {
        // With scaleup=False the 100x50 input keeps scale 1.0 and is only padded, reaching 128x64
        // at the default stride.
        assertEquals("(1, 1, 128, 64) 1.0 (100, 50)", PythonSession.run(
                LetterboxPreprocessing.getMethodDeclaration(),
                "y, meta = " + F + "(torch.ones(1, 1, 100, 50), scaleup=False)",
                "print(tuple(y.shape), meta['scale'], meta['resized_hw'])"));
    }

    @Test
    void rejectsThreeDimensionalInput() throws Exception {
        assertEquals("ValueError", PythonSession.run(
                LetterboxPreprocessing.getMethodDeclaration(),
                "print(raises(lambda: " + F + "(torch.ones(3, 480, 720))))"));
    }
}
