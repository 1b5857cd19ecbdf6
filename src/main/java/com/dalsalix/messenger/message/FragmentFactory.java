/*
 * Supplies a MessageFragment; each registry implementation returns a new instance per call.
 */
package com.dalsalix.messenger.message;

import com.dalsalix.messenger.message.frag.MessageFragment;

public interface FragmentFactory {
    MessageFragment createFragment();
}
