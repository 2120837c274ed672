package app.charging.ui;

import androidx.fragment.app.Fragment;

/**
 * Base of the cards shown over other screens: inflates the given layout.
 */
public class BaseLockFragment extends Fragment {
    public BaseLockFragment(int layoutId) {
        // Fragment inflates layoutId itself, so subclasses need not override onCreateView.
        super(layoutId);
    }
}
