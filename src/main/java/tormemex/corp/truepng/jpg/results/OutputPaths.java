/*
 * Holds the fixed output folder path: a TruePng_Jpg directory under the external storage root.
 */
package tormemex.corp.truepng.jpg.results;

import android.os.Environment;

public class OutputPaths {

    private static final String storageDir = Environment.getExternalStorageDirectory().getPath();
    public static final String outputDir = storageDir + "/TruePng_Jpg";


}
