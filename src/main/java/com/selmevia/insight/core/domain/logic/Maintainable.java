/*
 * Declares two no-argument hooks, one to start maintenance and one to end it; either may throw any
 * exception.
 */
package com.selmevia.insight.core.domain.logic;

public interface Maintainable {
    public void startMaintenance() throws Exception;
    public void endMaintenance() throws Exception;
}
