/*
 * Lists the kinds of client that can log in; each constant overrides toString to give a readable
 * name with spaces.
 */
package com.zenlavio.ms.rmi;

public enum ClientType {
    Console {
        @Override
        public String toString() {
            return "Console";
        }
    },

    CommandLineConsole {
        @Override
        public String toString() {
            return "Command Line Console";
        }
    },
    
    DBLoader {
        @Override
        public String toString() {
            return "DB Loader";
        }
    };
    
}
