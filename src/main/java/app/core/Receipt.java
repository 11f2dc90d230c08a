/*
 * Immutable value type for one payment, holding id, channel, the amount field cents, time and
 * payer, with field-by-field equality, so two records with the same values compare equal.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

// A single incoming payment record.
public final class Receipt {
    public final String id;
    public final String channel;
    public final long cents;
    public final long time;
    public final String payer;

    public Receipt(String id, String channel, long cents, long time, String payer) {
        this.id = id;
        this.channel = channel;
        this.cents = cents;
        this.time = time;
        this.payer = payer;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof Receipt)) {
            return false;
        }
        Receipt other = (Receipt) o;
        String otherId = other.id;
        // Strings are compared with Intrinsics.areEqual, which accepts nulls on either side.
        if (!Intrinsics.areEqual(id, otherId)) {
            return false;
        }
        if (!Intrinsics.areEqual(channel, other.channel)) {
            return false;
        }
        if (cents != other.cents) {
            return false;
        }
        if (time != other.time) {
            return false;
        }
        if (!Intrinsics.areEqual(payer, other.payer)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Uses the usual 31-multiplier combination over all five fields in declaration order; id,
        // channel and payer must be non-null here or the call throws NullPointerException.
        int hash = id.hashCode() * 31;
        hash = (channel.hashCode() + hash) * 31;
        hash = (Long.hashCode(cents) + hash) * 31;
        hash = (Long.hashCode(time) + hash) * 31;
        return payer.hashCode() + hash;
    }

    @Override
    public final String toString() {
        return "Receipt(id=" + id + ", channel=" + channel + ", cents=" + cents + ", time=" + time + ", payer=" + payer + ")";
    }
}
