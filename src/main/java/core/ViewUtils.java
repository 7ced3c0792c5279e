package core;

import android.view.View;
import android.view.ViewGroup;

public class ViewUtils {

    /**
     * Depth-first search of the tree under view (view included) for an instance of type; null when
     * there is none.
     */
    public static View findChild(View view, Class<?> type) {
        if (type.isInstance(view)) {
            return view;
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = findChild(group.getChildAt(i), type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
