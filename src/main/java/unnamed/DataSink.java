package unnamed;

/** Recipient of data that is delivered in chunks. */
public interface DataSink {

  /** Get the key/object being worked on by this sink. */
  public String getKey();

  /** This is what's called to process data as it arrives. */
  public void setData(byte[][] tileData);

  /** Notify the sink that the transfer has finished. */
  public void close();
}
