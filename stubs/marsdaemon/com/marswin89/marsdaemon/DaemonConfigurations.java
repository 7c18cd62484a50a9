// Stand-in for MarsDaemon's DaemonConfigurations (com.marswin89.marsdaemon), written from the app's
// calls (BGApplication.createDaemonConfigurations). MarsDaemon (a native keep-alive library) is not
// served; this only holds the two daemon processes' settings. See README.
package com.marswin89.marsdaemon;

/**
 * The two processes that keep each other alive, each with its service and wake-up receiver.
 */
public class DaemonConfigurations {

    public final DaemonConfiguration PERSISTENT_CONFIG;
    public final DaemonConfiguration DAEMON_ASSISTANT_CONFIG;

    public DaemonConfigurations(DaemonConfiguration persistentConfig, DaemonConfiguration daemonAssistantConfig) {
        this.PERSISTENT_CONFIG = persistentConfig;
        this.DAEMON_ASSISTANT_CONFIG = daemonAssistantConfig;
    }

    public static class DaemonConfiguration {

        public final String PROCESS_NAME;
        public final String SERVICE_NAME;
        public final String RECEIVER_NAME;

        public DaemonConfiguration(String processName, String serviceName, String receiverName) {
            this.PROCESS_NAME = processName;
            this.SERVICE_NAME = serviceName;
            this.RECEIVER_NAME = receiverName;
        }
    }
}
