/*
 * Immutable value for one available release: code, display name, download url, sha, byte size and
 * notes. UpdateDownloader uses code to name the cached file, url to fetch it and size as the exact
 * expected length. Equality and hashing both cover all six fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

public final class Release {
    public final int code;
    public final String name;
    public final String url;
    public final String sha;
    public final long size;
    public final String notes;

    public Release(int code, String name, String url, String sha, long size, String notes) {
        this.code = code;
        this.name = name;
        this.url = url;
        this.sha = sha;
        this.size = size;
        this.notes = notes;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this == obj) return true;
        if (!(obj instanceof Release)) return false;
        Release other = (Release) obj;
        if (this.code != other.code) return false;
        if (!Intrinsics.areEqual(this.name, other.name)) return false;
        if (!Intrinsics.areEqual(this.url, other.url)) return false;
        if (!Intrinsics.areEqual(this.sha, other.sha)) return false;
        if (this.size != other.size) return false;
        if (!Intrinsics.areEqual(this.notes, other.notes)) return false;
        return true;
    }

    @Override
    public final int hashCode() {
        // Each string field's own hashCode is called here, while equals compares them through
        // Intrinsics.areEqual. Two equal releases therefore always hash alike, since each field
        // feeds the same 31-based sum.
        int result = Integer.hashCode(this.code);
        result = 31 * result + this.name.hashCode();
        result = 31 * result + this.url.hashCode();
        result = 31 * result + this.sha.hashCode();
        result = 31 * result + Long.hashCode(this.size);
        result = 31 * result + this.notes.hashCode();
        return result;
    }

    @Override
    public final String toString() {
        return "Release(code=" + this.code + ", name=" + this.name + ", url=" + this.url + ", sha=" + this.sha + ", size=" + this.size + ", notes=" + this.notes + ")";
    }
}
