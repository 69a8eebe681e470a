/*
 * Immutable pair of a normalized public id and its secret, produced by ConfigClient.parseKey and
 * compared by both fields.
 */
package app.proxy;

import kotlin.jvm.internal.Intrinsics;

public final class ParsedKey {
    public final String publicId;
    public final String secret;

    public ParsedKey(String publicId, String secret) {
        this.publicId = publicId;
        this.secret = secret;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ParsedKey)) {
            return false;
        }
        ParsedKey parsedKey = (ParsedKey) obj;
        return Intrinsics.areEqual(this.publicId, parsedKey.publicId) && Intrinsics.areEqual(this.secret, parsedKey.secret);
    }

    public final int hashCode() {
        // Computes 31 times the id's hash plus the secret's hash, consistent with equals; a null
        // field would make this throw, and parseKey never produces one.
        return this.secret.hashCode() + (this.publicId.hashCode() * 31);
    }

    public final String toString() {
        return "Parsed(publicId=" + this.publicId + ", secret=" + this.secret + ")";
    }
}
