/*
 * Checks the helpers under the screens without starting any screen. It covers phone-number formats
 * per operator, SQLHelper keeping a single user row, and the upgrade of older schema versions with
 * their user kept. It also checks how FileUtils behaves on missing, empty and failing input, that
 * App's progress dialogs replace one another, and how version files are parsed.
 */
package com.nhn.shwestream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

/**
 * The rules the screens rest on: phone number formats, the stored user, file and version helpers.
 */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {
    private final App app = App.getApplication();

    @Test
    public void phoneNumberFormats() {
        // For mpt a nine-digit number starting 420 and a seven-digit one starting 5 both pass;
        // length and prefix must match together.
        assertTrue(PhoneNumberDictionary.isValidFormat("420123456", "mpt"));
        assertTrue(PhoneNumberDictionary.isValidFormat("5123456", "mpt"));
        // Eight digits with a valid prefix still fails.
        assertFalse("wrong length", PhoneNumberDictionary.isValidFormat("42012345", "mpt"));
        assertFalse("wrong prefix", PhoneNumberDictionary.isValidFormat("970123456", "mpt"));
        assertFalse("too short", PhoneNumberDictionary.isValidFormat("420", "mpt"));
        assertTrue(PhoneNumberDictionary.isValidFormat("9971234567", "om"));
        assertFalse(PhoneNumberDictionary.isValidFormat("997123456", "om"));
        // An operator with no entry, here other, accepts even a single digit.
        assertTrue("unknown operator", PhoneNumberDictionary.isValidFormat("1", "other"));
    }

    @Test
    public void theAppKeepsOneUserRow() {
        SQLHelper db = new SQLHelper(app);
        db.addUser("09420000001", "code1", "device1", "Subscribed", 0, "09420000001");
        // updateUser replaces the row addUser wrote rather than adding a second one, and a null
        // billing phone stays null.
        db.updateUser("09420000002", "code2", "device2", "Unsubscribed", 1, null);

        HashMap<String, String> user = db.getUserDetails();
        assertEquals("09420000002", user.get("phoneno"));
        assertEquals("code2", user.get("verifyno"));
        assertEquals("1", user.get("promotion_state"));
        assertNull(user.get("billing_phone_no"));
        // The raw count shows there is still only one row.
        Cursor rows = db.getReadableDatabase().rawQuery("SELECT * FROM " + SQLHelper.TBL_USER, null);
        assertEquals(1, rows.getCount());
        rows.close();
        db.close();
    }

    @Test
    public void anOlderDatabaseIsUpgradedKeepingItsUser() {
        // For versions 3 and 4, the table starts with only phone, code and device columns; opening
        // it through SQLHelper must upgrade it and keep the row.
        for (int version : new int[] {3, 4}) {
            app.deleteDatabase("shwestream.db");
            SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app.getDatabasePath("shwestream.db"), null);
            old.execSQL("CREATE TABLE TBL_USER (u_id integer primary key autoincrement, phone_no TEXT, verify_code TEXT, imei_no TEXT)");
            old.execSQL("INSERT INTO TBL_USER (phone_no, verify_code, imei_no) VALUES ('09420000003', 'code', 'device')");
            old.setVersion(version);
            old.close();

            HashMap<String, String> user = new SQLHelper(app).getUserDetails();

            assertEquals("09420000003", user.get("phoneno"));
            // Columns added by the upgrade are null for the old row.
            assertNull(user.get("billing_state"));
        }
    }

    @Test
    public void fileHelpers() throws Exception {
        File missing = new File(app.getFilesDir(), "missing");
        // A missing file reads as null, and so does an empty file read through readUrl.
        assertNull(FileUtils.readFile(missing));
        File empty = new File(app.getFilesDir(), "empty");
        FileUtils.touchFile(empty);
        assertNull(FileUtils.readUrl(empty.toURI().toURL()));

        File kept = new File(app.getFilesDir(), "kept");
        FileUtils.writeFile(kept, "old");
        // A failed download throws and leaves the target's old content in place.
        assertThrows(RuntimeException.class, () -> FileUtils.downloadFile(app.strLand() + "no-such-file", kept));
        assertEquals("old", FileUtils.readFile(kept));
        // Copying from a missing file throws IOException and also leaves the target untouched.
        assertThrows(IOException.class, () -> FileUtils.copyFile(missing, kept));
        assertEquals("old", FileUtils.readFile(kept));

        // Throws on the first read and reports end of stream after that, so copyStream must pass
        // the first failure up rather than treat it as the end.
        InputStream dropped = new InputStream() {
            private boolean failed;

            @Override
            public int read() throws IOException {
                if (failed)
                    return -1;
                failed = true;
                throw new IOException("connection reset");
            }
        };
        assertThrows(IOException.class, () -> FileUtils.copyStream(dropped, new ByteArrayOutputStream()));
    }

    @Test
    public void aNewProgressDialogClosesTheOneShowing() {
        Activity activity = Robolectric.setupActivity(Activity.class);
        // showProgress while another dialog is showing dismisses the first; hideProgress then
        // dismisses the second.
        app.showProgressDialog(activity);
        Dialog first = ShadowDialog.getLatestDialog();
        app.showProgress(activity, "Title", "message");
        app.hideProgress();

        assertFalse(first.isShowing());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void versionFiles() {
        File version = new File(app.getFilesDir(), "version");
        // A missing file parses as 0, surrounding whitespace is trimmed, and text that is not a
        // number also gives 0.
        assertEquals(0, app.parseVersionFile(version));
        FileUtils.writeFile(version, " 7\n");
        assertEquals(7, app.parseVersionFile(version));
        FileUtils.writeFile(version, "seven");
        assertEquals(0, app.parseVersionFile(version));
        // The installed version code is 1, so a version file holding 2 is above it.
        assertEquals(1, app.getVersionCode());
    }
}
