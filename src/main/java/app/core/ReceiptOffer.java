/*
 * Pairs a changed flag with an optional Receipt; equality and hashing cover both fields.
 */
package app.core;

import kotlin.jvm.internal.Intrinsics;

// Outcome of offering a receipt: whether anything changed and the receipt involved, if any.
public final class ReceiptOffer {
    public final boolean changed;
    public final Receipt receipt;

    public ReceiptOffer(boolean changed, Receipt receipt) {
        this.changed = changed;
        this.receipt = receipt;
    }

    @Override
    public final boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof ReceiptOffer)) {
            return false;
        }
        ReceiptOffer other = (ReceiptOffer) o;
        boolean otherChanged = other.changed;
        if (changed != otherChanged) {
            return false;
        }
        // Intrinsics.areEqual treats two null receipts as equal, so two offers with the same flag
        // and no receipt compare equal.
        if (!Intrinsics.areEqual(receipt, other.receipt)) {
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int hash = Boolean.hashCode(changed) * 31;
        Receipt receipt = this.receipt;
        // A null receipt adds 0, so an offer without a receipt hashes to
        // Boolean.hashCode(changed)*31, e.g. 1237*31 = 38347 when changed is false.
        return hash + (receipt == null ? 0 : receipt.hashCode());
    }

    @Override
    public final String toString() {
        return "ReceiptOffer(changed=" + changed + ", receipt=" + receipt + ")";
    }
}
