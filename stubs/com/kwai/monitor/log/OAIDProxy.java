// Stand-in for the Kuaishou (Kwai) monitor SDK (not available here): the OAID source that
// TurboConfig is given; TurboAgent.init asks it for the OAID.
package com.kwai.monitor.log;

public interface OAIDProxy {

    String getOAID();
}
