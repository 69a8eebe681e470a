/* Joins a base and a path with exactly one '/' between them. */
package util;

public abstract class UrlBuilder {

    // "aaxax-one-key://" + uuid stays "aaxax-one-key://<uuid>"; origin + "v1/config" gets its slash.
    public static String withPath(String base, String path) {
        String rest = path.startsWith("/") ? path.substring(1) : path;
        return base.endsWith("/") ? base + rest : base + "/" + rest;
    }
}
