// Stand-in for the maker's navigation library: opens the host's pages by deep link and other pages by class.
package com.sysaren.linkme.lib.bisnav;

public interface ILibBisNavContract {

    /** A new jumper for one jump. */
    PageJumper newPageJumper();

    final class Factory {

        private static final ILibBisNavContract INSTANCE = new ILibBisNavContract() {
            @Override
            public PageJumper newPageJumper() {
                return new PageJumper();
            }
        };

        private Factory() {
        }

        public static ILibBisNavContract getSingleInstance() {
            return INSTANCE;
        }
    }
}
