/*
 * Contract for a per-type chat row renderer: type key, view creation and binding.
 */
package com.dalsalix.messenger.message;

import android.view.View;

import unnamed.ChatMessage;

public interface MessageRenderer {
    String getType();
    void bindView(View view, ChatMessage message, int direction);
    View createView(ChatMessage message, int direction);
}
