/*
 * Holds the source of a Python snippet that imports Torch and defines a letterbox function for a
 * 4D (BCYX) or 5D (BCZYX) tensor. The function resizes the tensor so its longer Y/X side reaches a
 * target size, then pads Y and X up to a multiple of a stride. It returns the tensor together with
 * a meta dict. That dict carries the pad and original size that the function in
 * UndoLetterboxProcessing reads to reverse the step. The Java class builds the text once per class
 * load and exposes the generated name and source, which a caller runs in Python before calling the
 * function by that name.
 */
package io.torbenex.modelrunner.model.python.methods;

/**
 * The returned function yields a tuple (x_out, meta), and meta's final_hw equals x_out's last two
 * dims. Non-tensor input goes through torch.as_tensor first. A rank other than 4 or 5, a
 * target_max_side below 1, or a stride below 1 raises ValueError before any resizing. With
 * contiguous true, the output is copied into standard layout, which matters after the 5D permute
 * returns a strided view.
 */
public class LetterboxPreprocessing {
	
	/**
	 * Follows the same naming scheme as the other method classes. The UUID suffix with underscores
	 * keeps the identifier valid and different on each class load, and this field must be declared
	 * above METHOD_DECLARATION, which embeds it.
	 */
	private static final String METHOD_NAME = "letterbox_preprocessing" + "_" + java.util.UUID.randomUUID().toString().replace("-", "_");
    /**
     * scale is target_max_side divided by the larger of Y and X, capped at 1.0 when scaleup is
     * false. Each side is rounded with Python's round, which rounds halves to even. The pad per
     * axis is (stride - n % stride) % stride; the outer modulo makes it 0 when n is already
     * divisible. Example: Y=720, X=1280, target 640 and stride 32 give scale 0.5, a 360x640
     * resize, pad_y 24 and pad_x 0. Centered, that is top 12 and bottom 12, for a final 384x640.
     * An odd pad puts the extra pixel at the bottom or right.
     */
    private static final String METHOD_DECLARATION = 
            "import torch" + System.lineSeparator() + //
            "import torch.nn.functional as F" + System.lineSeparator() + //
            System.lineSeparator() + //
            System.lineSeparator() + //
            "def " + METHOD_NAME + "(" + System.lineSeparator() + //
            "    x: torch.Tensor," + System.lineSeparator() + //
            "    *," + System.lineSeparator() + //
            "    target_max_side: int = 640," + System.lineSeparator() + //
            "    stride: int = 32," + System.lineSeparator() + //
            "    padding_value: float = 114.0," + System.lineSeparator() + //
            "    center: bool = True," + System.lineSeparator() + //
            "    scaleup: bool = True," + System.lineSeparator() + //
            "    contiguous: bool = True," + System.lineSeparator() + //
            "):" + System.lineSeparator() + //
            "    \"\"\"" + System.lineSeparator() + //
            "    Apply YOLO-style minimal letterbox preprocessing to a PyTorch tensor." + System.lineSeparator() + //
            System.lineSeparator() + //
            "    Assumptions" + System.lineSeparator() + //
            "    -----------" + System.lineSeparator() + //
            "    - Input must already be in PyTorch spatial order:" + System.lineSeparator() + //
            "      - BCYX  -> shape (B, C, Y, X)" + System.lineSeparator() + //
            "      - BCZYX -> shape (B, C, Z, Y, X)" + System.lineSeparator() + //
            "    - No axis reordering is performed." + System.lineSeparator() + //
            "    - No normalization is performed." + System.lineSeparator() + //
            "    - No channel manipulation is performed." + System.lineSeparator() + //
            System.lineSeparator() + //
            "    Behavior" + System.lineSeparator() + //
            "    --------" + System.lineSeparator() + //
            "    - Resizes so the largest spatial side becomes `target_max_side`" + System.lineSeparator() + //
            "    - Preserves aspect ratio" + System.lineSeparator() + //
            "    - Pads only Y/X so they are divisible by `stride`" + System.lineSeparator() + //
            "    - For BCZYX, applies the same resize/pad to every Z slice" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    Returns" + System.lineSeparator() + //
            "    -------" + System.lineSeparator() + //
            "    x_out : torch.Tensor" + System.lineSeparator() + //
            "    meta : dict with:" + System.lineSeparator() + //
            "        - scale" + System.lineSeparator() + //
            "        - resized_hw" + System.lineSeparator() + //
            "        - pad = (top, bottom, left, right)" + System.lineSeparator() + //
            "        - original_hw" + System.lineSeparator() + //
            "        - final_hw" + System.lineSeparator() + //
            "    \"\"\"" + System.lineSeparator() + //
            "    if not isinstance(x, torch.Tensor):" + System.lineSeparator() + //
            "        x = torch.as_tensor(x)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if x.ndim not in (4, 5):" + System.lineSeparator() + //
            "        raise ValueError(" + System.lineSeparator() + //
            "            f\"Input tensor must be BCYX (4D) or BCZYX (5D), got shape {tuple(x.shape)}\"" + System.lineSeparator() + //
            "        )" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if target_max_side < 1:" + System.lineSeparator() + //
            "        raise ValueError(f\"target_max_side must be >= 1, got {target_max_side}\")" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if stride < 1:" + System.lineSeparator() + //
            "        raise ValueError(f\"stride must be >= 1, got {stride}\")" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if x.ndim == 4:  # BCYX" + System.lineSeparator() + //
            "        _, _, y, xdim = x.shape" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        scale = target_max_side / max(y, xdim)" + System.lineSeparator() + //
            "        if not scaleup:" + System.lineSeparator() + //
            "            scale = min(scale, 1.0)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        new_y = int(round(y * scale))" + System.lineSeparator() + //
            "        new_x = int(round(xdim * scale))" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        x_out = F.interpolate(x, size=(new_y, new_x), mode=\"bilinear\", align_corners=False)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        pad_y = (stride - new_y % stride) % stride" + System.lineSeparator() + //
            "        pad_x = (stride - new_x % stride) % stride" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        if center:" + System.lineSeparator() + //
            "            top = pad_y // 2" + System.lineSeparator() + //
            "            bottom = pad_y - top" + System.lineSeparator() + //
            "            left = pad_x // 2" + System.lineSeparator() + //
            "            right = pad_x - left" + System.lineSeparator() + //
            "        else:" + System.lineSeparator() + //
            "            top = 0" + System.lineSeparator() + //
            "            bottom = pad_y" + System.lineSeparator() + //
            "            left = 0" + System.lineSeparator() + //
            "            right = pad_x" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        if pad_y or pad_x:" + System.lineSeparator() + //
            "            x_out = F.pad(x_out, (left, right, top, bottom), value=padding_value)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    else:  # BCZYX" + System.lineSeparator() + //
            "        b, c, z, y, xdim = x.shape" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        scale = target_max_side / max(y, xdim)" + System.lineSeparator() + //
            "        if not scaleup:" + System.lineSeparator() + //
            "            scale = min(scale, 1.0)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        new_y = int(round(y * scale))" + System.lineSeparator() + //
            "        new_x = int(round(xdim * scale))" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        x_work = x.permute(0, 2, 1, 3, 4).reshape(b * z, c, y, xdim)" + System.lineSeparator() + //
            "        x_work = F.interpolate(x_work, size=(new_y, new_x), mode=\"bilinear\", align_corners=False)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        pad_y = (stride - new_y % stride) % stride" + System.lineSeparator() + //
            "        pad_x = (stride - new_x % stride) % stride" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        if center:" + System.lineSeparator() + //
            "            top = pad_y // 2" + System.lineSeparator() + //
            "            bottom = pad_y - top" + System.lineSeparator() + //
            "            left = pad_x // 2" + System.lineSeparator() + //
            "            right = pad_x - left" + System.lineSeparator() + //
            "        else:" + System.lineSeparator() + //
            "            top = 0" + System.lineSeparator() + //
            "            bottom = pad_y" + System.lineSeparator() + //
            "            left = 0" + System.lineSeparator() + //
            "            right = pad_x" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        if pad_y or pad_x:" + System.lineSeparator() + //
            "            x_work = F.pad(x_work, (left, right, top, bottom), value=padding_value)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "        out_y = new_y + pad_y" + System.lineSeparator() + //
            "        out_x = new_x + pad_x" + System.lineSeparator() + //
            "        x_out = x_work.reshape(b, z, c, out_y, out_x).permute(0, 2, 1, 3, 4)" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    if contiguous:" + System.lineSeparator() + //
            "        x_out = x_out.contiguous()" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    meta = {" + System.lineSeparator() + //
            "        \"scale\": scale," + System.lineSeparator() + //
            "        \"resized_hw\": (new_y, new_x)," + System.lineSeparator() + //
            "        \"pad\": (top, bottom, left, right)," + System.lineSeparator() + //
            "        \"original_hw\": (y, xdim)," + System.lineSeparator() + //
            "        \"final_hw\": (new_y + pad_y, new_x + pad_x)," + System.lineSeparator() + //
            "    }" + System.lineSeparator() + //
            System.lineSeparator() + //
            "    return x_out, meta";

    /**
     * Name to call the function by once its source is defined. It never matches the undo
     * function's name because the base prefixes differ, so each name must be read from its own
     * class.
     */
    public static String getMethodName() {
        return METHOD_NAME;
    }
    
    /**
     * In the returned function, F.pad takes (left, right, top, bottom) because its pairs start
     * from the last dim. meta stores pad as (top, bottom, left, right), which is the order the
     * undo function unpacks. For 5D input, the tensor is permuted to B, Z, C, Y, X and reshaped to
     * (B*Z, C, Y, X), so one 2D bilinear resize and pad treat every Z slice alike. It is then
     * reshaped and permuted back, and Z itself is never resized or padded. padding_value fills the
     * border with a constant, 114.0 by default.
     */
    public static String getMethodDeclaration() {
    	return METHOD_DECLARATION;
   	}
    
}
