/*
 * Stores confirmed receipts and a staging table of receipt candidates captured per notification
 * key, grouped into sessions identified by a generation string. recordCandidate finds or opens the
 * session, de-duplicates the candidate within it, and can auto-confirm it by copying it into
 * receipts. resolveCandidate later confirms or dismisses a pending candidate, again through
 * insertReceipt. Receipt ids are primary keys, so writing the same candidate twice never creates
 * two receipts. queryReceipts and todaySummary read only the receipts table.
 */
package app.core;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

import kotlin.Pair;
import kotlin.text.StringsKt;

public final class ReceiptDatabase extends SQLiteOpenHelper {
    /**
     * Schema version 3; databases created at versions 1 or 2 are brought forward by onUpgrade.
     */
    public ReceiptDatabase(Context context) { super(
        context.getApplicationContext(),
        "receipts.db",
        null,
        3
    ); }

    @Override
    public void onCreate(SQLiteDatabase database) {
        // onCreate builds the full version 3 schema directly, so every table and column here must
        // match what onUpgrade produces.
        database.execSQL(
            "CREATE TABLE receipts(" +
            "id TEXT PRIMARY KEY," +
            "channel TEXT NOT NULL," +
            "cents INTEGER NOT NULL," +
            "time INTEGER NOT NULL," +
            "payer TEXT NOT NULL DEFAULT '')"
        );
        database.execSQL(
            "CREATE INDEX receipt_time ON receipts(time)");
        // One row per notification key; generation names that key's current session, and closed=0
        // marks it open.
        database.execSQL(
            "CREATE TABLE notification_sessions(" +
            "notification_key TEXT PRIMARY KEY," +
            "generation TEXT NOT NULL," +
            "closed INTEGER NOT NULL DEFAULT 0)"
        );
        // The UNIQUE triple makes recording the same fingerprint twice in one generation a no-op.
        database.execSQL(
            "CREATE TABLE receipt_candidates(" +
            "id TEXT PRIMARY KEY," +
            "notification_key TEXT NOT NULL," +
            "generation TEXT NOT NULL," +
            "fingerprint TEXT NOT NULL," +
            "channel TEXT NOT NULL," +
            "cents INTEGER NOT NULL," +
            "time INTEGER NOT NULL," +
            "payer TEXT NOT NULL," +
            "status TEXT NOT NULL DEFAULT 'pending'," +
            "UNIQUE(notification_key,generation,fingerprint))"
        );
        // Serves the status='pending' filter used by pendingCount.
        database.execSQL(
            "CREATE INDEX candidate_status_time " +
            "ON receipt_candidates(status,time DESC)"
        );
    }

    @Override
    public void onUpgrade(
        SQLiteDatabase database,
        int oldVersion,
        int newVersion
    ) {
        // The steps are cumulative: a version 1 database receives the payer column and then the
        // version 3 tables.
        if (oldVersion < 2) database.execSQL(
            "ALTER TABLE receipts ADD COLUMN payer TEXT NOT NULL DEFAULT ''"
        );
        if (oldVersion < 3) {
            database.execSQL(
                "CREATE TABLE notification_sessions(" +
                "notification_key TEXT PRIMARY KEY," +
                "generation TEXT NOT NULL," +
                "closed INTEGER NOT NULL DEFAULT 0)"
            );
            database.execSQL(
                "CREATE TABLE receipt_candidates(" +
                "id TEXT PRIMARY KEY," +
                "notification_key TEXT NOT NULL," +
                "generation TEXT NOT NULL," +
                "fingerprint TEXT NOT NULL," +
                "channel TEXT NOT NULL," +
                "cents INTEGER NOT NULL," +
                "time INTEGER NOT NULL," +
                "payer TEXT NOT NULL," +
                "status TEXT NOT NULL DEFAULT 'pending'," +
                "UNIQUE(notification_key,generation,fingerprint))"
            );
            database.execSQL(
                "CREATE INDEX candidate_status_time " +
                "ON receipt_candidates(status,time DESC)"
            );
        }
    }

    /**
     * Returns true only when a new row was written; a duplicate id is ignored and gives false.
     */
    public boolean insertReceipt(Receipt receipt) {
        SQLiteDatabase database = getWritableDatabase();
        ContentValues values = new ContentValues();
        values.put("id", receipt.id);
        values.put("channel", receipt.channel);
        values.put("cents", Long.valueOf(receipt.cents));
        values.put("time", Long.valueOf(receipt.time));
        values.put("payer", receipt.payer);
        long inserted = database.insertWithOnConflict(
            "receipts",
            null,
            values,
            SQLiteDatabase.CONFLICT_IGNORE
        );
        return inserted != -1;
    }

    public ReceiptOffer recordCandidate(
        String notificationKey,
        String fingerprint,
        String channel,
        long cents,
        long time,
        String payer,
        boolean autoConfirm
    ) {
        // The whole method is one transaction, so the session lookup or creation, the candidate
        // row and any auto-confirmed receipt all commit together. insertReceipt calls
        // getWritableDatabase again, which returns the helper's same open database, so its write
        // joins this transaction.
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            String generation = null;
            try (Cursor cursor = database.rawQuery(
                "SELECT generation FROM notification_sessions " +
                "WHERE notification_key=? AND closed=0",
                new String[]{notificationKey}
            )) {
                if (cursor.moveToFirst()) generation = cursor.getString(0);
            }
            // No open session for this key, so a random generation starts one. CONFLICT_REPLACE
            // overwrites any closed row, because notification_key is the primary key.
            if (generation == null) {
                generation = UUID.randomUUID().toString();
                ContentValues session = new ContentValues();
                session.put("notification_key", notificationKey);
                session.put("generation", generation);
                session.put("closed", Integer.valueOf(0));
                database.insertWithOnConflict(
                    "notification_sessions",
                    null,
                    session,
                    SQLiteDatabase.CONFLICT_REPLACE
                );
            }
            boolean amountSeen;
            // Looks for an earlier candidate in the same generation with the same channel and
            // amount, before the new candidate is inserted.
            try (Cursor cursor = database.rawQuery(
                "SELECT 1 FROM receipt_candidates " +
                "WHERE notification_key=? AND generation=? AND channel=? AND cents=? LIMIT 1",
                new String[]{
                    notificationKey,
                    generation,
                    channel,
                    String.valueOf(cents)
                }
            )) {
                amountSeen = cursor.moveToFirst();
            }
            // The id depends only on key, generation and fingerprint, so the same triple always
            // maps to the same candidate id and, once confirmed, the same receipt id.
            String id = LicenseManager.sha256Hex(
                (notificationKey + "|" + generation +
                    "|" + fingerprint).getBytes(StandardCharsets.UTF_8)
            );
            ContentValues values = new ContentValues();
            values.put("id", id);
            values.put("notification_key", notificationKey);
            values.put("generation", generation);
            values.put("fingerprint", fingerprint);
            values.put("channel", channel);
            values.put("cents", Long.valueOf(cents));
            values.put("time", Long.valueOf(time));
            values.put("payer", payer);
            // changed is false when the id or the UNIQUE triple already exists.
            boolean changed = database.insertWithOnConflict(
                "receipt_candidates",
                null,
                values,
                SQLiteDatabase.CONFLICT_IGNORE
            ) != -1;
            Receipt confirmed = null;
            // Auto-confirms only a newly inserted candidate, only when the caller allows it, and
            // only when no earlier candidate in this generation had the same channel and cents.
            // For example, two captures of 1250 cents on one channel in one session: the first
            // becomes a receipt and the second stays pending.
            if (changed && autoConfirm && !amountSeen) {
                Receipt candidate = new Receipt(
                    id, channel, cents, time, payer);
                if (insertReceipt(candidate)) confirmed = candidate;
                // Marked automatic even when insertReceipt returned false, so the candidate leaves
                // the pending count either way.
                database.execSQL(
                    "UPDATE receipt_candidates SET status='automatic' " +
                    "WHERE id=?",
                    new String[]{id}
                );
            }
            database.setTransactionSuccessful();
            // confirmed stays null unless a new receipt row was actually created.
            return new ReceiptOffer(changed, confirmed);
        } finally {
            database.endTransaction();
        }
    }

    /**
     * Counts only pending candidates; automatic, confirmed and dismissed rows are excluded.
     * COUNT(*) always returns one row, so moveToFirst always succeeds.
     */
    public long pendingCount() {
        try (Cursor cursor = getReadableDatabase()
            .rawQuery(
                "SELECT COUNT(*) FROM receipt_candidates WHERE status='pending'",
                null
            )
        ) {
            cursor.moveToFirst();
            return cursor.getLong(0);
        }
    }

    /**
     * Acts only on a pending candidate; an unknown or already resolved id changes nothing and
     * returns null.
     */
    public Receipt resolveCandidate(String id, boolean confirm) {
        SQLiteDatabase database = getWritableDatabase();
        database.beginTransaction();
        try {
            Receipt candidate = null;
            try (Cursor cursor = database.rawQuery(
                "SELECT id,channel,cents,time,payer " +
                "FROM receipt_candidates WHERE id=? AND status='pending'",
                new String[]{id}
            )) {
                if (cursor.moveToFirst()) {
                    candidate = new Receipt(
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getLong(2),
                        cursor.getLong(3),
                        cursor.getString(4)
                    );
                }
            }
            boolean inserted = false;
            if (candidate != null) {
                // Dismissing never inserts; confirming inserts unless a receipt with this id
                // already exists.
                inserted = confirm && insertReceipt(candidate);
                database.execSQL(
                    "UPDATE receipt_candidates SET status=? " +
                    "WHERE id=? AND status='pending'",
                    new String[]{
                        confirm ? "confirmed" : "dismissed",
                        id
                    }
                );
            }
            database.setTransactionSuccessful();
            // Returns the candidate only when a new receipt row was written; dismissal, a missing
            // candidate or an existing receipt id all give null.
            return inserted ? candidate : null;
        } finally {
            database.endTransaction();
        }
    }

    // Bits 4, 8 and 16 of defaults select the default channel, search and limit.
    public static ArrayList<Receipt> queryReceipts(
        ReceiptDatabase database,
        long from,
        long to,
        String channel,
        String search,
        int requestedLimit,
        int defaults
    ) {
        // For example, defaults = 0x1C (4|8|16) drops the channel filter and the search and uses a
        // limit of 5000.
        if ((defaults & 4) != 0) channel = "";
        if ((defaults & 8) != 0) search = "";
        if ((defaults & 0x10) != 0) requestedLimit = 5000;
        ArrayList<Receipt> receipts = new ArrayList<>();
        // The time range is half-open, from inclusive and to exclusive. Each optional clause is
        // added only when its value is not blank, and the parameters below are appended
        // under the same tests, so placeholders and arguments stay aligned.
        String sql =
            "SELECT id,channel,cents,time,payer FROM receipts " +
            "WHERE time>=? AND time<?" +
            (StringsKt.isBlank(channel) ? "" : " AND channel=?") +
            (StringsKt.isBlank(search)
                ? ""
                : " AND (CAST(cents/100.0 AS TEXT)" +
                    " LIKE ? OR channel LIKE ?)") +
            " ORDER BY time DESC LIMIT ?";
        ArrayList<String> parameters = new ArrayList<>(
            Arrays.asList(String.valueOf(from), String.valueOf(to))
        );
        if (!StringsKt.isBlank(channel)) parameters.add(channel);
        if (!StringsKt.isBlank(search)) {
            // The same pattern is bound twice, once for the amount text and once for the channel.
            // The amount text is cents/100.0 cast to text, so 1250 cents is matched as "12.5".
            parameters.add("%" + search + "%");
            parameters.add("%" + search + "%");
        }
        // Clamps the limit to the range 1 to 100000; for example, 0 becomes 1 and 250000 becomes
        // 100000.
        if (requestedLimit < 1) {
            requestedLimit = 1;
        } else if (requestedLimit > 100000) {
            requestedLimit = 100000;
        }
        parameters.add(String.valueOf(requestedLimit));
        try (Cursor cursor = database.getReadableDatabase()
            .rawQuery(sql, parameters.toArray(new String[0]))
        ) {
            while (cursor.moveToNext()) {
                receipts.add(new Receipt(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getLong(2),
                    cursor.getLong(3),
                    cursor.getString(4)
                ));
            }
        }
        return receipts;
    }

    public Pair<Long, Long> todaySummary() {
        // Midnight today in the Asia/Shanghai zone, whatever the device zone is, as epoch
        // milliseconds. Receipts are counted from then on, with no upper bound.
        long startOfDay = LocalDate.now(ZoneId.of("Asia/Shanghai"))
            .atStartOfDay(ZoneId.of("Asia/Shanghai"))
            .toInstant()
            .toEpochMilli();
        try (Cursor cursor = getReadableDatabase()
            .rawQuery(
                "SELECT COUNT(*),COALESCE(SUM(cents),0) " +
                "FROM receipts WHERE time>=?",
                new String[]{String.valueOf(startOfDay)}
            )
        ) {
            // The aggregate always yields one row, and COALESCE makes the total 0 rather than NULL
            // when there are no receipts.
            cursor.moveToFirst();
            Long count = cursor.getLong(0);
            Long total = cursor.getLong(1);
            // Passed in the order count, then total.
            return new Pair<>(count, total);
        }
    }
}
