// Stand-in for the maker's analytics library: records each action as a log line; nothing is sent.
package com.sysaren.linkme.lib.tracking;

public interface ILibTrackingContract {

    IDataRecord getDataRecord();

    final class Factory {

        private static final ILibTrackingContract INSTANCE = new ILibTrackingContract() {
            private final IDataRecord record = new LogDataRecord();

            @Override
            public IDataRecord getDataRecord() {
                return record;
            }
        };

        private Factory() {
        }

        public static ILibTrackingContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
