package com.quaviro.sled.service;

/**
 * Keep-alive service of process ":daemon2" (BGApplication.createDaemonConfigurations): the partner
 * of DaemonService1, doing the same in the other process.
 */
public class DaemonService2 extends DaemonService1 {
}
