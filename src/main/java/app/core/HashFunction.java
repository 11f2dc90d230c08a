/*
 * Packs several small functions behind one class, picked by kind. invoke(x) formats a byte as two hex
 * digits (kinds 0, 1, 4), returns a Receipt's id (kind 2), or turns group 1 of a regex match into
 * a whole count of hundredths (other kinds). invoke() returns Unit for kind 3 and a loaded
 * AndroidKeyStore for every other kind. The static instances at the bottom name each use.
 */
package app.core;

import java.math.BigDecimal;
import java.security.KeyStore;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.text.MatchResult;

public final class HashFunction implements Function1<Object, Object>, Function0<Object> {

    public HashFunction(int kind) {
        this.kind = kind;
    }

    public final int kind;

    @Override
    public final Object invoke(Object input) {
        switch (this.kind) {
            case 0:
                // %02x on a Byte prints its unsigned value padded to two digits, e.g. 10 gives
                // "0a" and -1 gives "ff".
                return String.format("%02x", ((Number) input).byteValue());
            case 1:
                return String.format("%02x", ((Number) input).byteValue());
            case 2: {
                return ((Receipt) input).id;
            }
            case 4:
                return String.format("%02x", ((Number) input).byteValue());
            default: {
                MatchResult match = (MatchResult) input;
                Object valueOrThrow;
                try {
                    // The matched text is parsed as a decimal and shifted two places, e.g. "12.34"
                    // gives 1234. "1.234" would leave a fraction, so longValueExact throws and the
                    // result is null. Parse failures and overflow also give null.
                    valueOrThrow = new BigDecimal(match.getGroupValues().get(1)).movePointRight(2).longValueExact();
                } catch (Throwable th) {
                    valueOrThrow = null;
                }
                return (Long) valueOrThrow;
            }
        }
    }

    @Override
    public final Object invoke() {
        try {
            switch (this.kind) {
                case 3:
                    return Unit.INSTANCE;
                default:
                    // load(null) initializes the platform keystore. Its checked exceptions are
                    // rethrown unchecked through rethrow, because invoke() declares none.
                    KeyStore store = KeyStore.getInstance("AndroidKeyStore");
                    store.load(null);
                    return store;
            }
        } catch (Throwable undeclared) {
            throw rethrow(undeclared);
        }
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }

    public static final HashFunction hexByte0 = new HashFunction(0);
    public static final HashFunction hexByte1 = new HashFunction(1);
    public static final HashFunction payloadField = new HashFunction(2);
    public static final HashFunction emptyAction = new HashFunction(3);
    public static final HashFunction hexByte4 = new HashFunction(4);
    public static final HashFunction parseCents = new HashFunction(5);
    public static final HashFunction androidKeyStore = new HashFunction(6);
}
