/*
 * Holds the server facts sent at connect and renders them as a JSON object whose three keys are
 * always present.
 */
package org.valvino.core;

/** The server facts sent at connect. */
public final class ServerInfo {
    /** Server software id. */
    public final String software;

    /** Minecraft version. */
    public final String version;

    public final String pluginVersion;

    public ServerInfo(String software, String version, String pluginVersion) {
        this.software = software;
        this.version = version;
        this.pluginVersion = pluginVersion;
    }

    String toJson() {
        return "{\"software\":" + q(software) + ",\"version\":" + q(version)
                + ",\"pluginVersion\":" + q(pluginVersion) + "}";
    }

    /**
     * Null and empty strings both become JSON null rather than an empty quoted string.
     */
    private static String q(String v) {
        return v == null || v.isEmpty() ? "null" : ValvinoClient.quote(v);
    }
}
