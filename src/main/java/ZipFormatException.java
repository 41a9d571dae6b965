import java.io.IOException;

public final class ZipFormatException extends IOException {

    public ZipFormatException(String message) {
        super(message);
    }
}
