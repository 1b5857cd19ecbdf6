package com.taobao.weex.bug;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import unnamed.PreferenceUtils;
import unnamed.WeexCacheManager;

/** A page from the server's bundle is read from the local bundle when that holds the same file. */
@RunWith(RobolectricTestRunner.class)
public class WeexPagePathsTest {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    @Test
    public void aPageInTheLocalBundleIsReadFromThere() throws Exception {
        // The local relative path mirrors the part of the remote URL after "/dist/".
        File page = new File(folder.getRoot(), "weex/views/mine/feedback.js");
        page.getParentFile().mkdirs();
        page.createNewFile();
        PreferenceUtils.getInstance().putString(WeexCacheManager.INSTANCE.getWeexCodePathKey(), folder.getRoot().getPath());

        assertEquals("file://" + page.getPath(),
                WeexPagePaths.getInstance().resolvePath("https://cdn.example/app/dist/weex/views/mine/feedback.js"));
        // payList.js is not in the local bundle, so its URL comes back unchanged.
        assertEquals("https://cdn.example/app/dist/weex/views/home/payList.js",
                WeexPagePaths.getInstance().resolvePath("https://cdn.example/app/dist/weex/views/home/payList.js"));
        // A URL without the dist segment is also returned as it is.
        assertEquals("https://cdn.example/app/weex/views/home/payList.js",
                WeexPagePaths.getInstance().resolvePath("https://cdn.example/app/weex/views/home/payList.js"));
    }
}
