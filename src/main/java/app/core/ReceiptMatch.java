/*
 * Immutable holder for a recognised payment's channel, amount in cents and automatic flag,
 * compared and hashed over all three.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

// Amount and channel recognised in a notification, and whether it was detected automatically.
public final class ReceiptMatch {
    public final String channel;
    public final long cents;
    public final boolean automatic;

    public ReceiptMatch(String channel, long cents, boolean automatic) {
        this.channel = channel;
        this.cents = cents;
        this.automatic = automatic;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReceiptMatch)) {
            return false;
        }
        ReceiptMatch other = (ReceiptMatch) o;
        String otherChannel = other.channel;
        if (!Intrinsics.areEqual(channel, otherChannel)) {
            return false;
        }
        if (cents != other.cents) {
            return false;
        }
        // Two matches with the same channel and cents but different automatic flags are not equal.
        return automatic == other.automatic;
    }

    @Override
    public final int hashCode() {
        // channel must be non-null here; cents and then automatic are folded in with the same 31
        // multiplier.
        int hash = channel.hashCode() * 31;
        hash = (Long.hashCode(cents) + hash) * 31;
        return Boolean.hashCode(automatic) + hash;
    }

    @Override
    public final String toString() {
        return "ReceiptMatch(channel=" + channel + ", cents=" + cents + ", automatic=" + automatic + ")";
    }
}
