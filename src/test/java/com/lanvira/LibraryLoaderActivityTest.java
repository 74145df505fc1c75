/*
 * Robolectric tests of LibraryLoaderActivity's two static entry points. They are checked only
 * through visible effects: this process's memory mappings and the toasts recorded by the shadow
 * application.
 */
package com.lanvira;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;
import android.widget.Toast;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.nio.file.Files;
import java.nio.file.Paths;

@RunWith(RobolectricTestRunner.class)
public class LibraryLoaderActivityTest {

    /**
     * Reads the Linux mapping list of this JVM, so it returns true once libil2cpp.so is mapped
     * into the process.
     */
    private static boolean il2cppMapped() throws Exception {
        return new String(Files.readAllBytes(Paths.get("/proc/self/maps"))).contains("libil2cpp.so");
    }

    @Test
    public void llLoadsIl2cppOnTheNextLooperPass() throws Exception {
        LibraryLoaderActivity.ll();
        // Checked before the looper runs, so the test fails if the library is already mapped when
        // the call returns.
        assertFalse(il2cppMapped());
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(il2cppMapped());
    }

    @Test
    public void doSmthShowsFiveLongToasts() {
        Application application = RuntimeEnvironment.getApplication();
        LibraryLoaderActivity.DoSmth(application);
        assertEquals(5, shadowOf(application).getShownToasts().size());
        for (Toast toast : shadowOf(application).getShownToasts())
            assertEquals(Toast.LENGTH_LONG, toast.getDuration());
        // Only the most recent toast's text is checked for being non-empty.
        assertFalse(ShadowToast.getTextOfLatestToast().isEmpty());
    }
}
