package jp.obnotia.sscore.cloudlogger;

/** What happened to a rewarded ad. */
public enum SSCoreCloudLogEvent { LOAD_FAILURE, RECEIVE, ADNETWORK_LIST, LOAD_ADNETWORK, EXPIRE, OPEN, COMPLETE, CLOSE }
