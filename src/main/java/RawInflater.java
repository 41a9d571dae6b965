import java.util.zip.Inflater;

// Inflater of the JDK; nowrap true reads raw deflate data, as zip entries hold it.
public final class RawInflater extends Inflater {

    public RawInflater(boolean nowrap) {
        super(nowrap);
    }
}
