/*
 * Stand-in for the maker's upload client (its server can't be had): it stores the file under the
 * folder that the system property upload.dir names (a temporary folder by default), as
 * <catalog>/<file name>, and returns the stored file's URI, or "Failure" when it can't be stored.
 */
package com.ly.utils.upload;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class UploadClient {
    public String logUploadFile(String type, String employeeNum, String date, String fcatalog,
                                String token, String filePath) {
        File source = new File(filePath);
        File dir = new File(System.getProperty("upload.dir",
                System.getProperty("java.io.tmpdir") + "/melvilio-uploads"), fcatalog);
        File target = new File(dir, source.getName());
        try {
            dir.mkdirs();
            Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
            return target.toURI().toString();
        } catch (IOException e) {
            return "Failure";
        }
    }
}
