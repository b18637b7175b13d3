// Stand-in for SiliCompressor (com.iceteck.silicompressorr), which no registry serves and whose
// video transcoder needs Android's MediaCodec. compressVideo copies the video unchanged into the
// destination directory and returns the copy's path, or the source path when copying fails (no
// re-encode is possible on this JVM).
package com.iceteck.silicompressorr;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class SiliCompressor {

    public SiliCompressor(Context context) {
    }

    public String compressVideo(String videoFilePath, String destinationDir) throws URISyntaxException {
        File dest = new File(destinationDir, "VIDEO_" + System.currentTimeMillis() + ".mp4");
        try {
            Files.copy(new File(videoFilePath).toPath(), dest.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            return videoFilePath;
        }
        return dest.getAbsolutePath();
    }
}
