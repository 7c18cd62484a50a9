package com.quaviro.sled.service;

/**
 * Wake-up receiver of process ":daemon2" (BGApplication.createDaemonConfigurations): the partner
 * of DaemonReceiver1, doing the same in the other process.
 */
public class DaemonReceiver2 extends DaemonReceiver1 {
}
