package bravelio.http;

/**
 * A picture sent with a new status: its file name and its bytes.
 */
public class ImageItem {
    private String name;
    private byte[] content;

    public ImageItem(String name, byte[] content) {
        this.name = name;
        this.content = content;
    }

    public String getName() {
        return name;
    }

    public byte[] getContent() {
        return content;
    }

    /**
     * True when the bytes start with the GIF signature "GIF8"; false for null or shorter data.
     */
    public static boolean isGIF(byte[] data) {
        return data != null && data.length >= 4 && data[0] == 'G' && data[1] == 'I' && data[2] == 'F' && data[3] == '8';
    }
}
