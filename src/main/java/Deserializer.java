/*
 * Declares readers for a flag, a value and a record from a DataInputStream, each given a type and
 * count, plus a check on a payload type and index.
 */
import java.io.DataInputStream;
import java.io.IOException;

public interface Deserializer {
	boolean readFlag(DataInputStream in, int type, int count) throws IOException;

	Object readValue(DataInputStream in, int type, int count, int pass) throws IOException;

	boolean readRecord(DataInputStream in, String path, int type, int count, int pass, int version) throws IOException;

	boolean accepts(int payloadType, int index);
}
