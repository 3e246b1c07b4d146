// Replacement for the maker's Wi-Fi library: listener of single-hotspot connections, called on the main thread.
package com.sysaren.linkme.lib.biswifi.state;

import com.sysaren.linkme.lib.biswifi.entity.WItem;

public interface IStateListener {

    void onStateChange(WItem item, States states);
}
