// Stand-in for the Marketing Cloud SDK, which no registry serves: the members the app calls, no more.
package com.salesforce.marketingcloud;

public interface MCLogListener {
    void out(int level, String tag, String message, Throwable exception);
}
