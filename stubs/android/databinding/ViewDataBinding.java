// Stand-in for the data binding runtime's base class, which no registry serves: only the root
// view that a hand-written binding and its view holder use.
package android.databinding;

import android.view.View;

public abstract class ViewDataBinding {
    private final View root;

    /**
     * Takes only the root, unlike the library's constructor, which also takes a binding component
     * and a field count.
     */
    protected ViewDataBinding(View root) {
        this.root = root;
    }

    public View getRoot() {
        return root;
    }
}
