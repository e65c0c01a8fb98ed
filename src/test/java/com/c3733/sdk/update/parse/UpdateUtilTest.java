/*
 * Pins UpdateUtil's rules for reading a server answer, a jar's version and a stored uuid.
 */
package com.c3733.sdk.update.parse;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateUtilTest {

    @Test
    public void answerRules() {
        // A code of 0 counts as failure whatever msg says.
        assertFalse(new UpdateUtil("{\"code\":0,\"msg\":\"bad request\"}").isSuccess());
        // A code of 1 without a data field is success with nothing to act on, so CheckCallback
        // starts no download.
        assertFalse(new UpdateUtil("{\"code\":1,\"msg\":\"ok\"}").hasData());
    }

    @Test
    public void jarWithoutPropertiesHasNoVersion() throws Exception {
        File jar = File.createTempFile("core", ".jar");
        ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(jar));
        // A jar with only classes.dex and no properties entry yields null rather than a Version.
        zip.putNextEntry(new ZipEntry("classes.dex"));
        zip.close();
        assertNull(UpdateUtil.readVersion(jar.getAbsolutePath()));
    }

    @Test
    public void uuidIsKept() {
        Context context = RuntimeEnvironment.getApplication();
        // Two calls on the same context return the same uuid, so the first one is kept rather than
        // made anew.
        assertEquals(UpdateUtil.getOrCreateUuid(context), UpdateUtil.getOrCreateUuid(context));
    }
}
