/*
 * Holds one result's display strings and image path, all filled by set and read as package fields
 * by the adapter.
 */
package tormemex.corp.truepng.jpg.results;

public class ResultItem {
    String originalSize, format, compressedSize, saving, path;

    public void set(String originalSize, String format, String compressedSize, String saving, String path) {
        this.originalSize = originalSize;
        this.format = format;
        this.compressedSize = compressedSize;
        this.saving = saving;
        this.path = path;
    }
}
