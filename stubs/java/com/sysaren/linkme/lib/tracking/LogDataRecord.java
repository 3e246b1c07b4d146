// Stand-in for the maker's analytics library: writes each recorded action to the log.
package com.sysaren.linkme.lib.tracking;

import com.sysaren.linkme.immutable.log.Lg;
import com.sysaren.linkme.lib.tracking.entity.DataRecordType.Actions;

final class LogDataRecord implements IDataRecord {

    @Override
    public void recordAction(Actions action, String value) {
        Lg.i("track " + action + " value=" + value);
    }

    @Override
    public void recordActionKeyValue(Actions action, String... keyValues) {
        StringBuilder line = new StringBuilder("track ").append(action);
        for (int i = 0; i < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=');
            line.append(i + 1 < keyValues.length ? keyValues[i + 1] : "");
        }
        Lg.i(line.toString());
    }
}
