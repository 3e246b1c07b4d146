// Stand-in for the maker's analytics library: the recorder of user actions.
package com.sysaren.linkme.lib.tracking;

import com.sysaren.linkme.lib.tracking.entity.DataRecordType.Actions;

public interface IDataRecord {

    void recordAction(Actions action, String value);

    /** keyValues alternate key and value: "ssid", ssid, "result", "1". */
    void recordActionKeyValue(Actions action, String... keyValues);
}
