/*
 * Gives buttons one of twelve bundled Roboto faces chosen by the typeface attribute declared under
 * the RobotoTextView styleable. Constructors that receive XML attributes read that attribute,
 * default 0 (Thin), and set the face; the context-only constructor leaves the platform font. Faces
 * are created from assets on first use and kept in a static cache keyed by attribute value, so
 * every RobotoButton built from XML shares one Typeface per style. The cache is separate from
 * RobotoTextView's, so each class loads a font file once on its own.
 */
package com.melrinex;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.util.SparseArray;
import android.widget.Button;

public class RobotoButton extends Button {

    /**
     * Maps attribute values 0 to 11 to loaded faces and lives for the whole process.
     */
    private static final SparseArray<Typeface> typefaceCache = new SparseArray<Typeface>(16);

    public RobotoButton(Context context) {
        super(context);
    }

    public RobotoButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        applyStyleFromAttributes(context, attrs);
    }

    public RobotoButton(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        applyStyleFromAttributes(context, attrs);
    }

    /**
     * Returns the cached face or creates and stores it, so the asset file is read at most once per
     * style.
     */
    private Typeface getCachedTypeface(Context context, int typefaceStyle) {
        Typeface specialTypeface = typefaceCache.get(typefaceStyle);
        if (specialTypeface == null) {
            specialTypeface = createTypefaceForStyle(context, typefaceStyle);
            typefaceCache.put(typefaceStyle, specialTypeface);
        }
        return specialTypeface;
    }

    private void applyStyleFromAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RobotoTextView);
        int typefaceStyle = typedArray.getInt(R.styleable.RobotoTextView_typeface, 0);
        // The value is read before recycle, after which the TypedArray must not be touched.
        typedArray.recycle();

        Typeface specialTypeface = getCachedTypeface(context, typefaceStyle);

        setTypeface(specialTypeface);
    }

    /**
     * Values come in upright and italic pairs by weight: even numbers upright, odd ones the italic
     * of the value before, e.g. 8 Bold and 9 BoldItalic.
     */
    private Typeface createTypefaceForStyle(Context context, int typefaceStyle) {
        Typeface typeface = null;
        switch (typefaceStyle) {
            case 0:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Thin.ttf");
                break;
            case 1:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-ThinItalic.ttf");
                break;
            case 2:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Light.ttf");
                break;
            case 3:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-LightItalic.ttf");
                break;
            case 4:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Regular.ttf");
                break;
            case 5:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Italic.ttf");
                break;
            case 6:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Medium.ttf");
                break;
            case 7:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-MediumItalic.ttf");
                break;
            case 8:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Bold.ttf");
                break;
            case 9:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BoldItalic.ttf");
                break;
            case 10:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-Black.ttf");
                break;
            case 11:
                typeface = Typeface.createFromAsset(context.getAssets(), "fonts/Roboto-BlackItalic.ttf");
                break;
            default:
                // Any value outside 0 to 11 throws out of the constructor, so inflating a layout
                // with such a value fails.
                throw new IllegalArgumentException("Unknown `typeface` attribute value " + typefaceStyle);
        }
        return typeface;
    }
}
