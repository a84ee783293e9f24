/*
 * Mutable holder for a video's file path and name; only the path has a getter.
 */
package prirorex.utils;

public class VideoItem {

    private String path;
    private String name;

    public String getPath() {
        return path;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPath(String path) {
        this.path = path;
    }


}
