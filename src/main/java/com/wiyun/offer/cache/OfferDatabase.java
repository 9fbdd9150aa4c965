/*
 * Keeps a process-wide SQLite store on external storage with three tables: cached offers (offer),
 * recorded offer ids (pr) and a per-day counter (dl). All access goes through static methods.
 * Callers pair open() with close(): open creates the file and tables on first use and counts
 * nested opens, and close releases the connection only when that count returns to zero. Every read
 * and write first checks whether the shared connection exists and returns a default (false, null,
 * 0 or an empty list) when it does not. A failed write to the offer table triggers reopen(), which
 * rebuilds the connection but keeps the open count.
 */
package com.wiyun.offer.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.wiyun.offer.AppCredentials;
import com.wiyun.offer.DensityUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.GregorianCalendar;
import java.util.List;

public class OfferDatabase {

    /**
     * Written to a freshly created file and compared with the stored version on later opens;
     * raising it makes the upgrade loop in open() run once for each intermediate version.
     */
    private static final int CURRENT_DATABASE_VERSION = 1;

    /**
     * Shared connection; null means closed or not opened, and every query method checks it before
     * use.
     */
    private static SQLiteDatabase database;
    private static File databaseFile;
    /**
     * Number of open() calls not yet matched by close(); it only has meaning while database is
     * non-null.
     */
    private static int openCount = 0;

    /**
     * The first call opens or creates the file, and later calls only raise openCount. If external
     * storage is absent on the first call and no path was chosen earlier, nothing opens and
     * database stays null. Any exception leaves the class fully closed with openCount 0.
     */
    public static synchronized void open() {
        try {
            if (database == null) {
                if (DensityUtils.hasExternalStorage()) {
                    // databaseFile is static and only assigned here, so a later open without
                    // external storage still uses the path chosen earlier.
                    databaseFile = new File(android.os.Environment
                        .getExternalStorageDirectory().getPath(),
                        ".wiyun/wioffer/wioffer.db");
                }
                if (databaseFile != null) {
                    // The directory must exist before openOrCreateDatabase can create the file; if
                    // mkdirs fails, open gives up without an error.
                    if (databaseFile.getParentFile().exists() || databaseFile
                        .getParentFile().mkdirs()) {
                        // Checked before opening, because openOrCreateDatabase creates the file
                        // and a later check would always find it.
                        boolean newDatabase = !databaseFile.exists();
                        database = SQLiteDatabase
                            .openOrCreateDatabase(databaseFile, null);
                        if (database != null) {
                            database.setLockingEnabled(true);
                            // A new file gets the current version stamp and all three tables at
                            // once, so no upgrade step runs for it.
                            if (newDatabase) {
                                database.setVersion(CURRENT_DATABASE_VERSION);
                                OfferValues.createTable(database);
                                RecordedValues.createTable(database);
                                DailyValues.createTable(database);
                            } else {
                                int version = database.getVersion();
                                boolean needsUpgrade =
                                    version < CURRENT_DATABASE_VERSION;
                                // Steps one version at a time from the stored version up to the
                                // current one. Each pass dispatches on the version being left; for
                                // example, stored 0 with current 1 gives one pass with version 0,
                                // then the stamp below.
                                while (version < CURRENT_DATABASE_VERSION) {
                                    switch (version) {
                                        case 1:
                                            upgradeToVersion1();
                                            break;
                                    }
                                    ++version;
                                }
                                // The stamp is written only when the stored version was older, so
                                // an up-to-date file is left untouched.
                                if (needsUpgrade) {
                                    database.setVersion(CURRENT_DATABASE_VERSION);
                                }
                            }
                            // Set only after a successful open, so a failed open leaves the count
                            // at zero.
                            openCount = 1;
                        }
                    }
                }
            } else {
                // Already open: this only records another holder, who must later call close().
                ++openCount;
            }
        } catch (Exception e) {
            // Cleanup after any failure during opening, including table creation; a half-opened
            // connection is closed and dropped.
            try {
                if (database != null) {
                    database.close();
                }
            } catch (Exception ignored) {

            } finally {
                openCount = 0;
                database = null;
            }
        }
    }

    private static void upgradeToVersion1() {

    }

    /**
     * Upserts by offer id. An existing row gets the offer's update columns and a new row its
     * insert columns. Both paths also store the current app key and secret key in encrypted,
     * encoded form, plus the user id, which findOfferById and getOfferCredentials read back later.
     * Any database error reopens the connection, and the offer is not retried.
     */
    public static void saveOffer(Offer offer) {
        if (database != null) {
            try {
                ContentValues values = new ContentValues();
                // hasOffer runs its own query and returns false when that query fails, in which
                // case this method takes the insert branch.
                if (hasOffer(offer.getId())) {
                    offer.putUpdateValues(values);
                    // keys are stored in encoded form
                    values.put(
                        "ak",
                        DensityUtils.encodeToString(DensityUtils.encrypt(null,
                            AppCredentials.getAppKey(), "offer")));
                    values.put(
                        "sk",
                        DensityUtils.encodeToString(DensityUtils.encrypt(null,
                            AppCredentials.getSecretKey(), "offer")));
                    values.put("uid", AppCredentials.getUserId());
                    // Only rows with a matching oid are rewritten; ak, sk and uid are refreshed to
                    // the credentials current at save time.
                    database.update("offer", values,
                        "oid=?", new String[] {
                                String.valueOf(offer.getId())
                        });
                } else {
                    offer.putInsertValues(values);
                    values.put(
                        "ak",
                        DensityUtils.encodeToString(DensityUtils.encrypt(null,
                            AppCredentials.getAppKey(), "offer")));
                    values.put(
                        "sk",
                        DensityUtils.encodeToString(DensityUtils.encrypt(null,
                            AppCredentials.getSecretKey(), "offer")));
                    values.put("uid", AppCredentials.getUserId());
                    database.insert("offer", null,
                        values);
                }
            } catch (Exception e) {
                reopen();
            }
        }
    }

    /**
     * Appends every offer row matching the where clause, which is passed to the query unchanged
     * (null selects all rows), to the caller's list. Rows for which Offer.fromCursor returns null
     * are skipped. On error the list keeps whatever was added before the failure.
     */
    public static void loadOffers(List<Offer> list, String where) {
        if (database != null) {
            Cursor cursor = null;
            try {
                cursor = database.query("offer",
                    OfferValues.COLUMNS, where, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        Offer e = Offer.fromCursor(cursor);
                        if (e != null) {
                            list.add(e);
                        }
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ignored) {

            } finally {
                // The cursor is closed on every path, including a failure partway through
                // iteration.
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {

                    }
                }
            }
        }
    }

    /**
     * True only when a row has this oid and status 5; a closed database or a query error yields
     * false.
     */
    public static boolean isOfferCompleted(String oid) {
        if (database == null) {
            return false;
        }

        Cursor cursor = null;
        try {
            cursor = database.query("offer",
                OfferValues.COLUMNS, "oid=? AND status=5", new String[] {
                        String.valueOf(oid)
                }, null, null, null);
            // Only the row count is used; the requested columns are never read.
            return cursor.getCount() > 0;
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return false;
    }

    /**
     * Existence test by oid alone, regardless of status or key; errors count as absent.
     */
    public static boolean hasOffer(String oid) {
        if (database == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("offer",
                OfferValues.COLUMNS, "oid=?", new String[] {
                        String.valueOf(oid)
                }, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return false;
    }

    /**
     * Sets the status and raises the pending flag for the given oid. Returns true when at least
     * one row changed, and false when no row matched, the database is closed, or the update failed
     * (a failure also triggers reopen).
     */
    public static boolean setStatusPending(String oid, int statusCode) {
        if (database != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("status", statusCode);
                values.put("pending", true);
                return database.update("offer", values,
                    "oid=?", new String[] {
                            String.valueOf(oid)
                    }) > 0;
            } catch (Exception e) {
                reopen();
            }
        }
        return false;
    }

    /**
     * Releases one holder. The clamp keeps extra close() calls from driving the count negative:
     * two opens followed by three closes still end at 0, and the next open starts fresh.
     */
    public synchronized static void close() {
        --openCount;
        openCount = Math.max(0, openCount);
        // The connection is closed only when the last holder leaves; until then database stays
        // usable for the others.
        if (openCount == 0) {
            try {
                if (database != null) {
                    database.close();
                }
            } catch (Exception ignored) {

            } finally {
                database = null;
            }
        }
    }

    /**
     * Same as setStatusPending, but clears the pending flag instead of raising it.
     */
    public static boolean setStatusNotPending(String oid, int statusCode) {
        if (database != null) {
            try {
                ContentValues values = new ContentValues();
                values.put("status", statusCode);
                values.put("pending", false);
                return database.update("offer", values,
                    "oid=?", new String[] {
                            String.valueOf(oid)
                    }) > 0;
            } catch (Exception e) {
                reopen();
            }
        }
        return false;
    }

    /**
     * Returns the first offer whose pkg column matches. Returns null when nothing matches, on
     * error, or when fromCursor returns null. The finally block closes the cursor before the value
     * reaches the caller.
     */
    public static Offer findOfferByPackage(String pkg) {
        if (database == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("offer",
                OfferValues.COLUMNS, "pkg=?", new String[] {
                        String.valueOf(pkg)
                }, null, null, null);
            if (cursor.moveToFirst()) {
                return Offer.fromCursor(cursor);
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return null;
    }

    /**
     * Reports whether a shared connection exists, not whether this caller has called open().
     */
    public static boolean isOpen() {
        return database != null;
    }

    /**
     * Returns every oid in table pr in cursor order. The list is never null: it is empty when the
     * database is closed or the query fails.
     */
    public static List<String> getRecordedOids() {
        List<String> list = new ArrayList<String>();
        if (database != null) {
            Cursor cursor = null;
            try {
                cursor = database.query("pr",
                    new String[] {
                            "oid"
                    }, null, null, null, null, null);
                if (cursor.moveToFirst()) {
                    while (!cursor.isAfterLast()) {
                        list.add(cursor.getString(0));
                        cursor.moveToNext();
                    }
                }
            } catch (Exception ignored) {

            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {

                    }
                }
            }
        }
        return list;
    }

    /**
     * Membership test on pr, which addRecordedOid uses to avoid inserting the same oid twice.
     */
    public static boolean hasRecordedOid(String oid) {
        if (database == null) {
            return false;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("pr",
                RecordedValues.COLUMNS, "oid=?", new String[] {
                        String.valueOf(oid)
                }, null, null, null);
            return cursor.getCount() > 0;
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return false;
    }

    /**
     * Reads the counter stored for the current day of the year (1 to 366) from table dl; if today
     * has no row, the result is 0.
     */
    public static int getTodayCount() {
        if (database == null) {
            return 0;
        }
        // The key is the day number alone, with no year. Being an int, it is concatenated straight
        // into the where clause.
        int today = GregorianCalendar.getInstance()
            .get(GregorianCalendar.DAY_OF_YEAR);
        Cursor cursor = null;
        try {
            cursor = database.query("dl",
                new String[] {
                        "c"
                }, "d=" + today, null, null, null, null);
            if (cursor.moveToFirst()) {
                return cursor.getInt(0);
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return 0;
    }

    /**
     * Inserts oid into pr unless it is already present. Unlike the offer writers, this method has
     * no try block and never calls reopen().
     */
    public static void addRecordedOid(String oid) {
        if (database != null && !hasRecordedOid(oid)) {
            ContentValues values = new ContentValues();
            values.put("oid", oid);
            database.insert("pr", null,
                values);
        }
    }

    /**
     * Read-modify-write of today's counter: reads c for today, then writes c plus one. A missing
     * row, as on the first increment of a day, counts from 0, so the stored value becomes 1.
     */
    public static void incrementTodayCount() {
        if (database != null) {
            int today = GregorianCalendar.getInstance()
                .get(GregorianCalendar.DAY_OF_YEAR);
            int count = 0;
            boolean hasRecord = false;

            String where = "d=" + today;

            Cursor cursor = null;
            try {
                cursor = database.query("dl",
                    new String[] {
                            "c"
                    }, where, null, null, null, null);
                // If the query fails, hasRecord stays false and the insert path below runs with
                // count 1.
                if (cursor.moveToFirst()) {
                    hasRecord = true;
                    count = cursor.getInt(0);
                }
            } catch (Exception ignored) {

            } finally {
                if (cursor != null) {
                    try {
                        cursor.close();
                    } catch (Exception ignored) {

                    }
                }
            }

            ContentValues values = new ContentValues();
            values.put("d", today);
            // Pre-increment, so the written value is one more than the value read: read 4, write
            // 5.
            values.put("c", ++count);
            if (hasRecord) {
                database.update("dl", values, where, null);
            } else {
                // only the current day's row is kept
                database.delete("dl", null, null);
                database.insert(
                    "dl", null, values);
            }
        }
    }

    /**
     * Deletes every pr row with this oid; does nothing when the database is closed.
     */
    public static void removeRecordedOid(String oid) {
        if (database != null) {
            database.delete("pr",
                "oid=?", new String[] {
                        String.valueOf(oid)
                });
        }
    }

    /**
     * Finds an offer by oid only if it was saved under the current app key. The key is encrypted
     * and encoded exactly as saveOffer stores it and matched against the ak column, so rows saved
     * under another key are not returned.
     */
    public static Offer findOfferById(String oid) {
        if (database == null) {
            return null;
        }

        Cursor cursor = null;
        try {
            cursor = database.query("offer",
                OfferValues.COLUMNS, "oid=? AND ak=?", new String[] {
                        String.valueOf(oid),
                        DensityUtils.encodeToString(DensityUtils.encrypt(null,
                            AppCredentials.getAppKey(), "offer"))
                }, null, null, null);
            if (cursor.moveToFirst()) {
                return Offer.fromCursor(cursor);
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return null;
    }

    /**
     * Recovers after a failed write by closing and reopening the shared connection. database is
     * forced to null first so open() takes its full opening path instead of only incrementing.
     * open() alone would reset openCount to 1, so the earlier count is saved and restored below.
     */
    private static void reopen() {
        int holders = openCount;
        try {
            database.close();
        } catch (Exception ignored) {

        } finally {
            database = null;
            open();
            // everyone who held the database open still holds it
            if (database != null) {
                // If reopening failed, open() has already left openCount at 0 and the saved count
                // is not put back.
                openCount = holders;
            }
        }
    }

    /**
     * Returns the stored ak, sk and uid for the oid, in that order, with ak and sk still in their
     * stored encoded form. Returns null when no row matches, on error, or when the database is
     * closed.
     */
    public static String[] getOfferCredentials(String oid) {
        if (database == null) {
            return null;
        }
        Cursor cursor = null;
        try {
            cursor = database.query("offer",
                new String[] {
                        "ak",
                        "sk",
                        "uid"
                }, "oid=?", new String[] {
                        String.valueOf(oid)
                }, null, null, null);
            if (cursor.moveToFirst()) {
                return new String[] {
                        cursor.getString(0),
                        cursor.getString(1),
                        cursor.getString(2)
                };
            }
        } catch (Exception ignored) {

        } finally {
            if (cursor != null) {
                try {
                    cursor.close();
                } catch (Exception ignored) {

                }
            }
        }
        return null;
    }

}
