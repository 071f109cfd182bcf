/*
 * Holds an app's id, display name, version string and build number in final public fields that
 * only the constructor sets.
 */
package jp.obnotia.sscore.device;

public final class SSCoreAppInfo {
    public final String appId;

    public final int buildNumber;

    public final String appName;

    public final String appVersion;

    public SSCoreAppInfo(String appId, String appName, String appVersion, int buildNumber) {
        this.appId = appId;
        this.appName = appName;
        this.appVersion = appVersion;
        this.buildNumber = buildNumber;
    }

    @Override
    public final String toString() {
        // Every field, the last one included, is followed by a comma and a newline, so the text
        // ends with a comma, a newline and the closing brace.
        StringBuilder builder = new StringBuilder("SSCoreAppInfo {\nappId: ").append(this.appId).append(",\nappName: ")
                .append(this.appName).append(",\nappVersion: ").append(this.appVersion).append(",\nbuildNumber: ");
        return builder.append(this.buildNumber).append(",\n}").toString();
    }
}
