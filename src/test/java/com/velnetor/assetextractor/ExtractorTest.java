/*
 * Checks Extractor against the assets under "bundles": a direct copy of one asset, a batch copy
 * that reports progress and then an outcome to Unity, and a recursive folder copy. Each test reads
 * back the messages UnityPlayer recorded for the "Ext" object. SdkTestBase clears that record
 * before each test. The nested shadow makes asset listing return only the first path segment, so a
 * folder walk sees "sub" rather than "sub/b.txt".
 */
package com.velnetor.assetextractor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import com.unity3d.player.UnityPlayer;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowArscAssetManager14;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import testsupport.SdkTestBase;

@Config(shadows = ExtractorTest.AndroidAssetList.class)
public class ExtractorTest extends SdkTestBase {
    /**
     * Android's AssetManager.list names the files and folders directly under the path; Robolectric's lists a
     * nested file as "sub/b.txt" when the APK has no folder entries (aapt writes none).
     */
    @Implements(value = AssetManager.class, minSdk = 34)
    public static class AndroidAssetList extends ShadowArscAssetManager14 {
        /**
         * Each name is cut at its first "/" and the set drops the repeats this makes, keeping
         * listing order; "a.txt", "sub/b.txt", "sub/c.txt" becomes "a.txt", "sub".
         */
        @Implementation
        protected static String[] nativeList(long ptr, String path) throws java.io.IOException {
            Set<String> names = new LinkedHashSet<>();
            for (String name : ShadowArscAssetManager14.nativeList(ptr, path)) {
                names.add(name.split("/")[0]);
            }
            return names.toArray(new String[0]);
        }
    }

    /**
     * A fresh folder for each test, so files written by one test never meet the next.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void extractCopiesOneAsset() throws Exception {
        // The parent folders "x/y" do not exist yet, so the first extract has to create them.
        File out = new File(tmp.getRoot(), "x/y/a.txt");
        assertTrue(Extractor.extract("bundles/a.txt", out.getPath()));
        assertEquals("alpha", read(out));
        // The old content is longer than "alpha", so the second extract passes only if it replaces
        // the file whole instead of leaving the old tail after "alpha".
        Files.write(out.toPath(), "a longer old content".getBytes());
        assertTrue(Extractor.extract("bundles/a.txt", out.getPath()));
        assertEquals("alpha", read(out));
        // A missing asset yields false rather than an exception.
        assertFalse(Extractor.extract("bundles/none.txt", new File(tmp.getRoot(), "none.txt").getPath()));
    }

    @Test
    public void extractToFolderAsyncReportsProgressThenOutcome() throws Exception {
        String dst = tmp.getRoot().getPath();
        // Two assets, so each one handled adds 1/2 to the progress value sent as "OnProgress".
        Extractor.extractToFolderAsync(new String[]{"bundles/a.txt", "bundles/sub/b.txt"}, dst,
                "Ext", "OnProgress", "OnSucceed", "OnFailed");
        waitForUnity("OnSucceed");
        assertEquals(Arrays.asList("OnProgress:0.5", "OnProgress:1.0", "OnSucceed:"), messages());
        assertEquals("beta", read(new File(dst, "bundles/sub/b.txt")));
        UnityPlayer.clearMessages();
        // The missing names sit on both sides of one good asset. Progress still moves for all
        // three, and the failure text lists the missing names in call order, joined by commas.
        Extractor.extractToFolderAsync(new String[]{"no1.txt", "bundles/a.txt", "no2.txt"}, dst,
                "Ext", "OnProgress", "OnSucceed", "OnFailed");
        waitForUnity("OnFailed");
        // One third and two thirds, written as Java prints a double.
        assertEquals(Arrays.asList("OnProgress:0.3333333333333333", "OnProgress:0.6666666666666666",
                "OnProgress:1.0", "OnFailed:no1.txt,no2.txt"), messages());
    }

    @Test
    public void extractAllAssetBundleCopiesFolderRecursively() throws Exception {
        File dst = tmp.getRoot();
        // The callback names come in a different order here: success and failure before progress.
        Extractor.extractAllAssetBundle("bundles", dst.getPath(), "Ext", "OnSucceed", "OnFailed", "OnProgress");
        waitForUnity("OnSucceed");
        // Here progress is two counts rather than a fraction, and both rise together from "1,1" to
        // "2,2" over the two files.
        assertEquals(Arrays.asList("OnProgress:1,1", "OnProgress:2,2", "OnSucceed:"), messages());
        assertEquals("alpha", read(new File(dst, "bundles/a.txt")));
        assertEquals("beta", read(new File(dst, "bundles/sub/b.txt")));
    }

    @Test
    public void extractAllAssetBundleReportsFailedWrites() throws Exception {
        File dst = tmp.getRoot();
        // A plain file named "bundles" sits where the folder copy needs a directory, so the writes
        // under it fail.
        assertTrue(new File(dst, "bundles").createNewFile());
        Extractor.extractAllAssetBundle("bundles", dst.getPath(), "Ext", "OnSucceed", "OnFailed", "OnProgress");
        waitForUnity("OnFailed");
        // On failure, no success message is sent at all.
        assertNull(unity("OnSucceed"));
    }

    /**
     * Each recorded message is read as [object, method, text]. Only those sent to "Ext" are kept,
     * as "method:text".
     */
    private static List<String> messages() {
        List<String> list = new ArrayList<>();
        for (String[] message : UnityPlayer.getMessages()) {
            if ("Ext".equals(message[0])) {
                list.add(message[1] + ":" + message[2]);
            }
        }
        return list;
    }

    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), "UTF-8");
    }
}
