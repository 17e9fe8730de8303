/*
 * Checks the ConvertDims helper against numpy references: reordering axes into a batched
 * channel-first tensor, fitting the channel count, dropping axes, numpy output and input
 * validation. Each test sends the declaration plus a few script lines through PythonSession. It
 * then compares the single printed line, so each expected string lists every checked value in
 * print order.
 */
package io.torbenex.modelrunner.model.python.methods;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

/**
 * Runs ConvertDims's declaration in Python and calls it by its generated name.
 */
class ConvertDimsTest {

    /**
     * The generated name is read once and spliced into every script line that calls the helper.
     */
    private static final String F = ConvertDims.getMethodName();

    @Test
    void convertsYxcImageToBcyxFloatTensor() throws Exception {
        // The yxc image must equal a.transpose(2, 0, 1), which is the cyx layout, under a leading
        // batch axis of 1. The uint8 values 0 to 254 survive the cast to float32 exactly, so
        // elementwise equality holds.
        assertEquals("Tensor torch.float32 (1, 3, 512, 512) True", PythonSession.run(
                ConvertDims.getMethodDeclaration(),
                "a = np.random.default_rng(0).integers(0, 255, (512, 512, 3), dtype=np.uint8)",
                "t = " + F + "(a, 'yxc')",
                "print(type(t).__name__, t.dtype, tuple(t.shape),"
                        + " bool((t[0].numpy() == a.transpose(2, 0, 1)).all()))"));
    }

    @Test
    void fitsChannelCountByBroadcastTileOrCut() throws Exception {
        // Channel k holds the value k+1, so one pixel shows how three channels are built: 1
        // channel repeats to [1, 1, 1], 2 channels tile to [1, 2, 1], and 4 channels are cut to
        // the first three, [1, 2, 3].
        assertEquals("[1, 1, 1] [1, 2, 1] [1, 2, 3]", PythonSession.run(
                ConvertDims.getMethodDeclaration(),
                "def channels(n):",
                "    a = np.stack([np.full((2, 2), k + 1) for k in range(n)], axis=-1)",
                "    return [int(v) for v in " + F + "(a, 'yxc', n_channels=3)[0, :, 0, 0]]",
                "print(channels(1), channels(2), channels(4))"));
    }

    @Test
    void dropsAxesKeepingDropIndex() throws Exception {
        // Every value in the 2x3x2x2 array is distinct. drop_index picks the slice kept on each
        // dropped axis: 1 on zyx keeps a[0, 1], -1 counts from the end and keeps a[0, 2], and on
        // tzyx the same index 1 applies to both t and z, keeping a[1, 1].
        assertEquals("True True True", PythonSession.run(
                ConvertDims.getMethodDeclaration(),
                "a = np.arange(24).reshape(2, 3, 2, 2)",
                "print(np.array_equal(" + F + "(a[0], 'zyx', out_order='yx', drop_index=1), a[0, 1]),",
                "      np.array_equal(" + F + "(a[0], 'zyx', out_order='yx', drop_index=-1), a[0, 2]),",
                "      np.array_equal(" + F + "(a, 'tzyx', out_order='yx', drop_index=1), a[1, 1]))"));
    }

    @Test
    void returnsNumpyArrayWhenAsked() throws Exception {
        // Asking for cyx with 2 channels from a 3x4x2 array gives shape (2, 3, 4), still float32,
        // and C-contiguous when output_type is numpy.
        assertEquals("ndarray float32 (2, 3, 4) True", PythonSession.run(
                ConvertDims.getMethodDeclaration(),
                "a = " + F + "(np.zeros((3, 4, 2), dtype=np.uint8), 'yxc', out_order='cyx', n_channels=2,"
                        + " output_type='numpy')",
                "print(type(a).__name__, a.dtype, a.shape, a.flags.c_contiguous)"));
    }

    @Test
    void rejectsBadOrdersAndDropIndex() throws Exception {
        // A repeated axis letter and an empty order raise ValueError. Dropping c, which has length
        // 3, at index 3 is out of range and raises IndexError.
        assertEquals("ValueError ValueError IndexError", PythonSession.run(
                ConvertDims.getMethodDeclaration(),
                "a = np.zeros((2, 2, 3))",
                "print(raises(lambda: " + F + "(a, 'yyc')), raises(lambda: " + F + "(a, '')),",
                "      raises(lambda: " + F + "(a, 'yxc', out_order='yx', drop_index=3)))"));
    }
}
