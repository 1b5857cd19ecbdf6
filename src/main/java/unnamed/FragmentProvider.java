package unnamed;

import com.dalsalix.messenger.ui.BaseFrag;

/**
 * Provides a {@link BaseFrag}.
 */
public interface FragmentProvider {
    /**
     * Returns the fragment this object provides.
     */
    BaseFrag getFragment();
}
