/*
 * Visits every view below a ViewGroup depth-first: each child goes to the visitor before its own
 * children are walked. The parent passed in is never visited itself, and recursion depth grows
 * with the depth of the tree.
 */
package io.draveza.service;

import android.view.View;
import android.view.ViewGroup;

public final class ViewTreeWalker {
    private final ViewVisitor visitor;

    private ViewTreeWalker(ViewVisitor visitor) {
        this.visitor = visitor;
    }

    public static ViewTreeWalker create(ViewVisitor visitor) {
        return new ViewTreeWalker(visitor);
    }

    public final void walk(ViewGroup parent) {
        int childCount = parent.getChildCount();
        for (int i = 0; i < childCount; i++) {
            View child = parent.getChildAt(i);
            this.visitor.visit(child);
            if (!(child instanceof ViewGroup))
                continue;
            walk((ViewGroup) child);
        }
    }

    public static abstract interface ViewVisitor {
        public abstract void visit(View view);
    }
}
