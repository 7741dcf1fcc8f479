/*
 * Styleable arrays that each hold the typeface attribute, with index 0 constants for reading it
 * from the resulting TypedArray.
 */
package com.melrinex;

public final class RobotoStyleable {
    public static final int RobotoButton_typeface = 0;
    public static final int RobotoTextView_typeface = 0;
    public static final int[] RobotoButton = {R.attr.typeface};
    public static final int[] RobotoTextView = {R.attr.typeface};
}
