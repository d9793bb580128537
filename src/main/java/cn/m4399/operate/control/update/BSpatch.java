/*
 * Rebuilds a newer APK from an older APK and a bsdiff patch using jbsdiff. Both inputs are read
 * fully into memory, and the result is streamed into the output path. Read, decompression and
 * header errors are logged and reported as false.
 */
package cn.m4399.operate.control.update;

import cn.m4399.recharge.utils.common.FtnnLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;

import io.sigpipe.jbsdiff.InvalidHeaderException;
import io.sigpipe.jbsdiff.Patch;

import org.apache.commons.compress.compressors.CompressorException;

/**
 * 增量更新：用 bsdiff 补丁把旧 APK 合成新 APK
 */
public class BSpatch {

    private static final String TAG = "BSpatch";

    /**
     * @return 合成成功返回 true
     */
    public boolean applyPatch(String olderApk, String patchFile, String newerApk) {
        // The output file is opened before the inputs are read, and try-with-resources closes it
        // on both the success path and the failure path.
        try (OutputStream out = new FileOutputStream(newerApk)) {
            byte[] older = Files.readAllBytes(new File(olderApk).toPath());
            byte[] patch = Files.readAllBytes(new File(patchFile).toPath());
            Patch.patch(older, patch, out);
            return true;
        } catch (IOException | CompressorException | InvalidHeaderException e) {
            FtnnLog.e(TAG, "Unable to merge " + patchFile + " into " + olderApk + ": " + e);
            return false;
        }
    }
}
