// Stand-in for the DataWeave runtime, which is not served here.
package org.mule.weave.v2.model;

public class ServiceManager {
    public static ServiceManager apply() {
        return new ServiceManager();
    }
}
