/*
 * Searches a view tree depth first, in child order, and returns the first view whose click
 * listener was set from a layout's android:onClick for the given handler method name, or null when
 * none matches. handlerName reads the click listener through reflection on the framework's private
 * View fields and treats any reflection failure as no handler.
 */
package com.melrinex;

import android.view.View;
import android.view.ViewGroup;

import java.lang.reflect.Field;

/** Finds the views a layout binds to a handler with android:onClick. */
final class TestViews {

    private TestViews() {
    }

    static View withOnClick(View root, String handler) {
        if (handler.equals(handlerName(root))) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withOnClick(group.getChildAt(i), handler);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** The method name of a DeclaredOnClickListener set from android:onClick, or null. */
    private static String handlerName(View view) {
        try {
            Field info = View.class.getDeclaredField("mListenerInfo");
            info.setAccessible(true);
            Object listenerInfo = info.get(view);
            if (listenerInfo == null) {
                return null;
            }
            Field click = listenerInfo.getClass().getDeclaredField("mOnClickListener");
            click.setAccessible(true);
            Object listener = click.get(listenerInfo);
            // Only a listener whose class name ends in DeclaredOnClickListener carries a method
            // name, so a view whose listener was set in code gives null and never matches.
            if (listener == null || !listener.getClass().getName().endsWith("DeclaredOnClickListener")) {
                return null;
            }
            Field name = listener.getClass().getDeclaredField("mMethodName");
            name.setAccessible(true);
            return (String) name.get(listener);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }
}
