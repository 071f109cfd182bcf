package jp.obnotia.sscore.cloudlogger;

/** Sends rewarded ad events to the cloud log; a host of the SDK hands one in, or none. */
public interface SSCoreCloudLoggable {
    void send(SSCoreCloudLogItem item);
}
