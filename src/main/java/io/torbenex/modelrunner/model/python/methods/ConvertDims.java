/*
 * Holds the source of a Python function that reorders an array or tensor from one lettered axis
 * order to another and returns a NumPy array or a Torch tensor. The Java side builds the text
 * once, when the class loads, and exposes the generated function name and its source. A caller
 * runs getMethodDeclaration in Python first, then calls the function by getMethodName. Inside the
 * function, data passes through several steps in order: order validation, dropping unwanted axes,
 * adding missing ones, one transpose, fitting the channel count to n_channels, and a final dtype
 * and layout conversion.
 */
package io.torbenex.modelrunner.model.python.methods;

/**
 * Has only static members, and both getters read constants fixed at class load, so every call in
 * one JVM sees the same name and source.
 */
public class ConvertDims {

    /**
     * The UUID suffix has its hyphens turned into underscores so the name is a valid Python
     * identifier. It gives a name that changes on each class load, so it cannot clash with another
     * definition of the same base name in a shared Python namespace. This field must stay declared
     * above METHOD_DECLARATION, which reads it during static initialization.
     */
    private static final String METHOD_NAME = "convert_dims" + "_" + java.util.UUID.randomUUID().toString().replace("-", "_");
    /**
     * Orders are lower-cased, stripped of spaces, and must hold unique letters only; x.ndim must
     * equal len(in_order). Axes missing from out_order are removed by taking drop_index along
     * them; a negative index counts from the end, so -1 on a size-5 axis gives 4. The scan runs
     * right to left so removals don't shift indices still to be visited. Missing axes are appended
     * as size-1 dims. Example: 'yxc' with shape (480, 640, 3) to 'bcyx' becomes (480, 640, 3, 1)
     * with order 'yxcb', so perm is [3, 2, 0, 1], giving (1, 3, 480, 640).
     */
    private static final String METHOD_DECLARATION = 
            "def " + METHOD_NAME + "(" + System.lineSeparator() + //
            "    x," + System.lineSeparator() + //
            "    in_order: str," + System.lineSeparator() + //
            "    *," + System.lineSeparator() + //
            "    out_order: str = \"bcyx\"," + System.lineSeparator() + //
            "    n_channels: int = 3," + System.lineSeparator() + //
            "    drop_index: int = 0," + System.lineSeparator() + //
            "    dtype=None," + System.lineSeparator() + //
            "    device=None," + System.lineSeparator() + //
            "    contiguous: bool = True," + System.lineSeparator() + //
            "    output_type: str = \"torch\"," + System.lineSeparator() + //
            "):" + System.lineSeparator() + //
            "    \"\"\"Convert an array/tensor between axis orders, returning NumPy or Torch.\"\"\"" + System.lineSeparator() + //
            "    def _normalize_order(order: str, name: str) -> str:" + System.lineSeparator() + //
            "        if not isinstance(order, str) or not order.strip():" + System.lineSeparator() + //
            "            raise ValueError(f\"{name} must be a non-empty string\")" + System.lineSeparator() + //
            "        order = order.lower().replace(\" \", \"\")" + System.lineSeparator() + //
            "        if not all(ch.isalpha() for ch in order):" + System.lineSeparator() + //
            "            raise ValueError(f\"{name}='{order}' must contain only letters\")" + System.lineSeparator() + //
            "        if len(set(order)) != len(order):" + System.lineSeparator() + //
            "            raise ValueError(f\"{name}='{order}' contains repeated axes\")" + System.lineSeparator() + //
            "        return order" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    def _dtype_to_numpy(dtype_value):" + System.lineSeparator() + //
            "        if dtype_value is None:" + System.lineSeparator() + //
            "            return None" + System.lineSeparator() + //
            "        try:" + System.lineSeparator() + //
            "            return np.dtype(dtype_value)" + System.lineSeparator() + //
            "        except TypeError:" + System.lineSeparator() + //
            "            pass" + System.lineSeparator() + //
            "        name = str(dtype_value).lower().replace('torch.', '').replace('numpy.', '').replace('np.', '')" + System.lineSeparator() + //
            "        aliases = {" + System.lineSeparator() + //
            "            'float': 'float32', 'float32': 'float32', 'float64': 'float64', 'double': 'float64'," + System.lineSeparator() + //
            "            'float16': 'float16', 'half': 'float16', 'uint8': 'uint8', 'int8': 'int8'," + System.lineSeparator() + //
            "            'int16': 'int16', 'short': 'int16', 'int32': 'int32', 'int': 'int32'," + System.lineSeparator() + //
            "            'int64': 'int64', 'long': 'int64', 'bool': 'bool'" + System.lineSeparator() + //
            "        }" + System.lineSeparator() + //
            "        return np.dtype(aliases.get(name, name))" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    in_order = _normalize_order(in_order, \"in_order\")" + System.lineSeparator() + //
            "    out_order = _normalize_order(out_order, \"out_order\")" + System.lineSeparator() + //
            "    output_type = str(output_type).lower().strip()" + System.lineSeparator() + //
            "    if output_type not in (\"torch\", \"tensor\", \"numpy\", \"np\"):" + System.lineSeparator() + //
            "        raise ValueError(f\"output_type must be 'torch' or 'numpy', got {output_type!r}\")" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    want_torch = output_type in (\"torch\", \"tensor\")" + System.lineSeparator() + //
            "    x = np.asarray(x)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if x.ndim != len(in_order):" + System.lineSeparator() + //
            "        raise ValueError(f\"in_order='{in_order}' has {len(in_order)} dims, but x.ndim={x.ndim}\")" + System.lineSeparator() + //
            "    if n_channels < 1 and 'c' in out_order:" + System.lineSeparator() + //
            "        raise ValueError(f\"n_channels must be >= 1, got {n_channels}\")" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    for i in range(len(in_order) - 1, -1, -1):" + System.lineSeparator() + //
            "        if in_order[i] not in out_order:" + System.lineSeparator() + //
            "            idx = drop_index if drop_index >= 0 else drop_index + x.shape[i]" + System.lineSeparator() + //
            "            if not (0 <= idx < x.shape[i]):" + System.lineSeparator() + //
            "                raise IndexError(" + System.lineSeparator() + //
            "                    f\"drop_index={drop_index} out of range for axis '{in_order[i]}' \"" + System.lineSeparator() + //
            "                    f\"at dim {i} with size {x.shape[i]}\"" + System.lineSeparator() + //
            "                )" + System.lineSeparator() + //
            "            x = np.take(x, idx, axis=i)" + System.lineSeparator() + //
            "            in_order = in_order[:i] + in_order[i + 1:]" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    for ax in out_order:" + System.lineSeparator() + //
            "        if ax not in in_order:" + System.lineSeparator() + //
            "            x = np.expand_dims(x, axis=-1)" + System.lineSeparator() + //
            "            in_order += ax" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    perm = [in_order.index(ax) for ax in out_order]" + System.lineSeparator() + //
            "    if perm != list(range(len(perm))):" + System.lineSeparator() + //
            "        x = np.transpose(x, perm)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if \"c\" in out_order:" + System.lineSeparator() + //
            "        c_idx = out_order.index(\"c\")" + System.lineSeparator() + //
            "        c = x.shape[c_idx]" + System.lineSeparator() + //
            "        if c != n_channels:" + System.lineSeparator() + //
            "            if c == 1:" + System.lineSeparator() + //
            "                shape = list(x.shape)" + System.lineSeparator() + //
            "                shape[c_idx] = n_channels" + System.lineSeparator() + //
            "                x = np.broadcast_to(x, shape)" + System.lineSeparator() + //
            "            elif c < n_channels:" + System.lineSeparator() + //
            "                reps = [1] * x.ndim" + System.lineSeparator() + //
            "                reps[c_idx] = (n_channels + c - 1) // c" + System.lineSeparator() + //
            "                x = np.tile(x, reps)" + System.lineSeparator() + //
            "                x = np.take(x, range(n_channels), axis=c_idx)" + System.lineSeparator() + //
            "            else:" + System.lineSeparator() + //
            "                x = np.take(x, range(n_channels), axis=c_idx)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if dtype is None:" + System.lineSeparator() + //
            "        dtype = np.float32" + System.lineSeparator() + //
            "    if want_torch:" + System.lineSeparator() + //
            "        np_dtype = _dtype_to_numpy(dtype)" + System.lineSeparator() + //
            "        x = x.astype(np_dtype, copy=False)" + System.lineSeparator() + //
            "        if contiguous:" + System.lineSeparator() + //
            "            x = np.ascontiguousarray(x)" + System.lineSeparator() + //
            "        x = torch.as_tensor(x)" + System.lineSeparator() + //
            "        if device is not None:" + System.lineSeparator() + //
            "            x = x.to(device=device, non_blocking=True)" + System.lineSeparator() + //
            "        return x" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    dtype = _dtype_to_numpy(dtype)" + System.lineSeparator() + //
            "    x = x.astype(dtype, copy=False)" + System.lineSeparator() + //
            "    return np.ascontiguousarray(x) if contiguous else x" + System.lineSeparator() + //
            System.lineSeparator() + //
            System.lineSeparator();


    /**
     * Callers must invoke the Python function by exactly this name. It is generated anew on each
     * class load, so it cannot be hard-coded or kept across JVM runs.
     */
    public static String getMethodName() {
        return METHOD_NAME;
    }

    /**
     * The returned source defines only the function, and its body uses np and torch, so both must
     * already be bound where it runs. A size-1 channel axis is broadcast to n_channels. A smaller
     * one is tiled ceil(n_channels / c) times and cut back: c=2 with n_channels=3 tiles to 4 and
     * keeps channels 0, 1, 0. A larger one keeps its first n_channels. A None dtype becomes
     * float32. The Torch path casts, optionally makes the array contiguous, wraps it, and moves it
     * to device only if device is given.
     */
    public static String getMethodDeclaration() {
        return METHOD_DECLARATION;
    }
}
