package com.E.L.I.lab.dev3939.andapps073;

/**
 * The largest bitmap the GPU takes, as MaxTextureSizeLinearLayout last read it from a hardware canvas.
 */
public class BitmapLimits
{
    /**
     * Both stay 0 until a value is stored in them.
     */
    public static int maxWidth;
    public static int maxHeight;
}
